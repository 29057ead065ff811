import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside licence check that the menus consult. It always refuses: the extra
 * content is never available, so the menus without it are the ones shown. Nothing turns it on.
 */
public final class LicenseCheck {

    static void init(MIDlet midlet, Display display, int width, int height) {
    }

    static boolean isAvailable() {
        return false;
    }

    static int getMode() {
        return 0;
    }

    static void open(String text, int mode) {
    }

    // Any key leaves the refused screen back to the main menu.
    static boolean handleKey(int targetScreen) {
        return targetScreen != 0;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }
}

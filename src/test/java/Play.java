import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game as GloftSHFA makes it, painted one frame at a time by the test instead of by its own
 * thread, with keys pressed as the phone sends them.
 */
final class Play {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;

    static Game game;
    static Image screen = Image.createImage(128, 160);

    /** A first start: no saved game, then what Game.start() does, less its thread. */
    static Game start() throws Exception {
        try {
            RecordStore.deleteRecordStore("Shrek3");
        } catch (Exception none) {
        }
        return restart();
    }

    /** A start that keeps the saved game, as running the program again does. */
    static Game restart() throws Exception {
        Game.midlet = new GloftSHFA();
        game = new Game();
        for (String step : new String[] {"initObjects", "initFrameBuffer"}) {
            Method m = Game.class.getDeclaredMethod(step);
            m.setAccessible(true);
            m.invoke(null);
        }
        Game.loadProgress = 0;
        Game.screenId = 1;
        return game;
    }

    static void paint(int frames) {
        for (int i = 0; i < frames; i++) {
            game.paint(screen.getGraphics());
        }
    }

    /** One press and release, a frame each; the last press is taken as over 100 ms ago. */
    static void press(int... keyCodes) {
        for (int key : keyCodes) {
            Game.prevKeyTime = 0;
            game.keyPressed(key);
            paint(1);
            game.keyReleased(key);
            paint(1);
        }
    }

    /** Through the logos, the text and the sound prompt (sound off), to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        paint(122);
        press(FIRE, FIRE);
    }

    /** The main menu with a saved game: slot 1 has reached the given level. */
    static void toMainMenuWithSave(int levelReached) throws Exception {
        start();
        byte[] record = new byte[34];
        record[0] = 1;
        record[1] = (byte) levelReached;
        record[2] = 4;
        record[3] = 3;
        RecordStore store = RecordStore.openRecordStore("Shrek3", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        paint(122);
        press(FIRE, FIRE);
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Shrek3", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}

/*
 * Builds a sprite record by hand, loads it through Sprite.load from Game.dataStream, and has a
 * GameObject draw it into a 32x32 image. The colours then show where it drew and which mirrored
 * image it used. spriteFrames holds a red-left image and its green-left mirror, so the left half's
 * colour tells which of the two was used. setUp has to run before loadSprite and draw, since it
 * sets the frames, the target graphics and the camera they use.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class SpriteTest {
    private static final int RED = 0xff0000;
    private static final int GREEN = 0x00ff00;
    private static final int WHITE = 0xffffff;

    private Image screen;

    private void setUp() {
        // One 8x8 image, left half red and right half green, with its mirrored copy.
        Game.spriteFrames = new Image[][] {{halves(RED, GREEN), halves(GREEN, RED)}};
        // A new mutable image starts white, and the WHITE asserts depend on that for pixels the
        // sprite does not cover.
        screen = Image.createImage(32, 32);
        Game.currentGraphics = screen.getGraphics();
        // With the camera at 0,0, world pixels and screen pixels are the same.
        Game.cameraX = 0;
        Game.cameraY = 0;
    }

    private static Image halves(int left, int right) {
        Image img = Image.createImage(8, 8);
        Graphics g = img.getGraphics();
        g.setColor(left);
        g.fillRect(0, 0, 4, 8);
        g.setColor(right);
        g.fillRect(4, 0, 4, 8);
        return img;
    }

    // One frame, the whole image, hanging 4 px left of and 8 px above the origin.
    private static Sprite loadSprite() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(8);
        out.writeShort(8);
        out.writeShort(-4);
        out.writeShort(-8);
        out.write(new byte[] {0, 0});
        out.writeShort(1);
        out.write(new byte[] {-4, -8, 4, 0});
        out.writeShort(1);
        out.write(new byte[] {0, 0, 0, 0});
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(5);
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(256);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // Sprite.load reads from Game.dataStream rather than taking a stream argument.
        Game.dataStream = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Sprite sprite = new Sprite();
        sprite.load();
        // Nothing may be left over, or the next record read from a shared stream would begin at
        // the wrong byte.
        assertEquals("the whole record is read", 0, Game.dataStream.available());
        return sprite;
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns the alpha in the top byte, so it is masked off to compare plain RGB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void objectDrawsItsFrameFromTheLoadedRecord() throws Exception {
        setUp();
        GameObject obj = new GameObject();
        obj.sprite = loadSprite();
        obj.spriteIndex = 0;
        obj.seqIndex = 0;
        // Shifted left by 8, this is pixel 10. With the frame's offsets of -4 and -8, the 8x8
        // frame covers x 6..13 and y 12..19, red on 6..9 and green on 10..13.
        obj.posX = 10 << 8;
        obj.posY = 20 << 8;

        obj.draw();
        assertEquals(RED, pixel(6, 12));
        assertEquals(GREEN, pixel(13, 19));
        assertEquals("clipped to the frame", WHITE, pixel(5, 12));
        assertEquals("clipped to the frame", WHITE, pixel(14, 19));

        obj.flipped = true;
        // The mirrored image covers the same 8x8 area, so the second draw replaces every pixel of
        // the first.
        obj.draw();
        assertEquals(GREEN, pixel(6, 12));
        assertEquals(RED, pixel(13, 19));
        assertEquals(WHITE, pixel(14, 12));
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data of one object type: frames cut from one image of Game.spriteFrames, the body
 * and attack box of each frame, the sequences of frames and the motion each sequence starts with.
 *
 * Record layout, read from Game's data stream (big-endian):
 * s8 image (index into Game.spriteFrames), s16 F frames,
 * F x (s16 x, s16 y, s16 width, s16 height) the frame's rectangle in the image,
 * F x (s16 offsetX, s16 offsetY) the rectangle's top-left corner from the object's origin,
 * F x 2 bytes frameBoxIndex (body box, attack box),
 * s16 B, B x 4 bytes bodyBoxes, s16 A, A x 4 bytes attackBoxes (left, top, right, bottom),
 * s16 S sequences, S x (s16 n, n x s16 entry: ticks in bits 0-5, frame in bits 6-15),
 * S bytes motionIndex (row of the motion table each sequence starts with),
 * s16 M, M x 4 x s16 motionTable (velX, velY, accelX, accelY).
 */
final class Sprite {
    // A clip band set by GameObject.draw for the next frame only, in the same y as the frame.
    static boolean clipEnabled;
    static int clipTop;
    static int clipBottom;
    static boolean drawFlag;

    private int image;
    private short[] frameRects;
    private short[] frameOffsets;
    byte[] frameBoxIndex;
    byte[] bodyBoxes;
    byte[] attackBoxes;
    short[] sequenceLengths;
    short[][] sequenceFrames;
    byte[] motionIndex;
    short[] motionTable;

    void load()
            throws Exception {
        image = Game.readByte();
        int count = Game.readShort();
        frameRects = readShorts(count * 4);
        frameOffsets = readShorts(count * 2);
        frameBoxIndex = new byte[count * 2];
        Game.readFully(frameBoxIndex);
        bodyBoxes = new byte[Game.readShort() * 4];
        Game.readFully(bodyBoxes);
        attackBoxes = new byte[Game.readShort() * 4];
        Game.readFully(attackBoxes);
        count = Game.readShort();
        sequenceLengths = new short[count];
        sequenceFrames = new short[count][];
        for (int i = 0; i < count; i++) {
            sequenceLengths[i] = Game.readShort();
            sequenceFrames[i] = readShorts(sequenceLengths[i]);
        }
        // One motion row per sequence, so this array is sized by the sequence count read above and
        // has no count of its own.
        motionIndex = new byte[count];
        Game.readFully(motionIndex);
        // The count here is in rows; each row is four shorts, so 3 rows read 12 values.
        motionTable = readShorts(Game.readShort() * 4);
    }

    private static short[] readShorts(int count)
            throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = Game.readShort();
        }
        return values;
    }

    /**
     * Draws a frame with its origin at (x, y). Mirrored frames come from the mirrored image, where
     * the columns run from the right edge, and their offset is mirrored about x. A clip band set
     * by the caller applies to this frame only.
     */
    void drawFrame(int variant, int frame, int x, int y, boolean flip) {
        Graphics g = Game.currentGraphics;
        int srcX = frameRects[frame * 4];
        int srcY = frameRects[frame * 4 + 1];
        int w = frameRects[frame * 4 + 2];
        int h = frameRects[frame * 4 + 3];
        int dx = x + frameOffsets[frame * 2];
        int dy = y + frameOffsets[frame * 2 + 1];
        Image img;
        if (flip) {
            img = Game.spriteFrames[image][1];
            // The mirrored image runs its columns from the right edge. For example, in a 64-wide
            // image a frame at x 10 and width 8 starts at 64 - 10 - 8 = 46.
            srcX = img.getWidth() - srcX - w;
            // The offset is mirrored about x. With x 50, offset 3 and width 8, the frame spans 39
            // to 47: it ends 3 left of the origin, where it used to start 3 to the right.
            dx = x - frameOffsets[frame * 2] - w;
        } else {
            img = Game.spriteFrames[image][0];
        }
        // Clipped to the frame and to the phone's 128 x 160 screen; the world is drawn translated
        // down below the HUD, so it cannot spill over it.
        int left = Math.max(dx, 0);
        int right = Math.min(dx + w, 128);
        int top = Math.max(dy, 0);
        // For example, with the world translated down by 16, nothing is drawn below world y 144.
        int bottom = Math.min(dy + h, 160 - g.getTranslateY());
        if (clipEnabled) {
            // Cleared before the empty-frame check, so a band set for a frame that draws nothing
            // still does not carry over to the next one.
            clipEnabled = false;
            top = Math.max(top, clipTop);
            bottom = Math.min(bottom, clipBottom);
        }
        if (right <= left || bottom <= top) {
            return;
        }
        g.setClip(left, top, right - left, bottom - top);
        // Anchor 20 is TOP | LEFT. The whole image is placed so the frame's source rectangle lands
        // at (dx, dy), and the clip shows only that rectangle.
        g.drawImage(img, dx - srcX, dy - srcY, 20);
    }
}

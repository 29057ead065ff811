/*
 * Drives Game's key handling directly: keyPressed and keyReleased are called as the phone would
 * call them, and frame runs the private updateKeys step that turns keyState into the per-frame
 * results of isKeyPressed, isKeyDown and tapKeys. Each test starts a fresh game with Play.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Keys: the phone's codes to masks, presses and releases, and the edges seen a frame at a time. */
@RunWith(Phone.class)
public class InputTest {

    private static void frame() throws Exception {
        Play.call(Game.class, "updateKeys");
    }

    private static void press(int keyCode) {
        // Clearing the time of the last press keeps this press out of the 100 ms window in which
        // presses are dropped.
        Game.prevKeyTime = 0;
        Play.game.keyPressed(keyCode);
    }

    @Test
    public void aPressIsNewForOneFrameAndHeldUntilReleased() throws Exception {
        Play.start();
        press(Play.FIRE);
        frame();
        // 0x40000 is the mask the fire key maps to, as keyCodesMapToMasks lists.
        assertTrue(Game.isKeyPressed(0x40000));
        assertTrue(Game.isKeyDown(0x40000));
        frame();
        assertFalse("new only on the first frame", Game.isKeyPressed(0x40000));
        assertTrue(Game.isKeyDown(0x40000));
        Play.game.keyReleased(Play.FIRE);
        frame();
        assertFalse(Game.isKeyDown(0x40000));
    }

    @Test
    public void theSameKeyAgainWithinFourFramesIsADoubleTap() throws Exception {
        Play.start();
        // Right maps to mask 8. Here the second press is seen two updates after the first; for the
        // left arrow below the gap is four updates.
        press(Play.RIGHT);
        frame();
        Play.game.keyReleased(Play.RIGHT);
        frame();
        press(Play.RIGHT);
        frame();
        assertEquals(8, Game.tapKeys);
        frame();
        assertEquals("reported once", 0, Game.tapKeys);
        Play.game.keyReleased(Play.RIGHT);
        frame();
        press(Play.LEFT);
        frame();
        Play.game.keyReleased(Play.LEFT);
        for (int i = 0; i < 3; i++) {
            frame();
        }
        press(Play.LEFT);
        frame();
        assertEquals("four frames on is too late", 0, Game.tapKeys);
    }

    @Test
    public void pressesWithin100MsAreDroppedAndReplaceTheHeldKey() throws Exception {
        Play.start();
        press(Play.LEFT);
        // prevKeyTime is not cleared, so this press comes within 100 ms of the left one and is
        // dropped.
        Play.game.keyPressed(Play.RIGHT);
        assertEquals("the second press came too soon", 4, Game.keyState);
        Thread.sleep(110);
        Play.game.keyPressed(Play.RIGHT);
        // 8 rather than 12: the right arrow replaces the held left instead of adding to it.
        assertEquals("one key at a time", 8, Game.keyState);
    }

    @Test
    public void releasingClearsTheKeyAndWhatWasHeld() throws Exception {
        Play.start();
        press(Play.LEFT);
        frame();
        // Fire was never pressed, yet its release clears the whole state.
        Play.game.keyReleased(Play.FIRE);
        assertEquals("the held left went with it", 0, Game.keyState);
    }

    @Test
    public void keyCodesMapToMasks() throws Exception {
        Play.start();
        int[][] pairs = {
            {-6, 0x20000}, {-7, 0x10000}, {-5, 0x40000}, {-1, 1}, {-2, 2}, {-3, 4}, {-4, 8},
            {'2', 65}, {'8', 2}, {'4', 4}, {'6', 8}, {'5', 0x40200}, {'1', 32}, {'3', 128},
            {'7', 0x800}, {'9', 0x2000}, {'0', 16}, {'*', 0x4000}, {'#', 0x8000}, {'x', 0},
        };
        for (int[] pair : pairs) {
            press(pair[0]);
            assertEquals("key " + pair[0], pair[1], Game.keyState);
        }
    }
}

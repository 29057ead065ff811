/*
 * Checks the start-up order painted one frame at a time: the first frame loads strings and sounds,
 * the second loads global data, then come the logo, the scrolling text, the sound prompt, the
 * splash screen and the main menu. A second test checks that Game.readFully keeps reading until
 * its buffer is full, and leaves the stream just past what it took.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartTest {

    @Test
    public void startLoadsAndShowsLogosTextPromptSplashThenMenu() throws Exception {
        Play.start();
        Play.paint(1);
        assertEquals("strings and sounds loaded", 0, Game.screenId);
        assertEquals("PRESS FIRE", Game.strings[0]);
        Play.paint(1);
        assertEquals("global data loaded in the first frame", 100, Game.loadProgress);
        assertEquals("the logo on white", 0xffffff, Play.pixel(2, 2));
        // Sixty frames move from the logo to the scrolling text, and sixty more bring up the sound
        // prompt.
        Play.paint(60);
        assertEquals("the scrolling text on black", 0, Play.pixel(2, 2));
        Play.paint(60);
        // UP moves to yes before FIRE confirms, which turns sound on and moves to screen 15.
        Play.press(Play.UP, Play.FIRE);
        assertTrue("the prompt's choice was yes", Game.soundOn);
        assertEquals(15, Game.screenId);
        Play.press(Play.FIRE);
        assertEquals("the main menu", 7, Game.screenId);
    }

    @Test
    public void dataIsReadWholeFromAStreamThatGivesAByteAtATime() throws Exception {
        Play.start();
        // This stream returns at most one byte per read. readFully has to loop until it has all
        // three, since a single read would fill only buf[0].
        Game.dataStream = new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, 1);
            }
        });
        byte[] buf = new byte[3];
        Game.readFully(buf);
        assertArrayEquals(new byte[] {1, 2, 3}, buf);
        // readByte then returning 4 shows that exactly three bytes were taken.
        assertEquals("the next read starts after them", 4, Game.readByte());
    }
}

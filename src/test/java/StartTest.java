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
        Play.paint(60);
        assertEquals("the scrolling text on black", 0, Play.pixel(2, 2));
        Play.paint(60);
        Play.press(Play.UP, Play.FIRE);
        assertTrue("the prompt's choice was yes", Game.soundOn);
        assertEquals(15, Game.screenId);
        Play.press(Play.FIRE);
        assertEquals("the main menu", 7, Game.screenId);
    }
}

/*
 * Works the main menu by key presses through Play, which paints a frame after each press and after
 * each release, then checks the screen, selection, sound state or saved record that each action
 * leaves. Play.toMainMenu starts with no save, so the second entry is sound; toMainMenuWithSave
 * first writes slot 1, and the second entry becomes continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The jobs of the main menu: the menu itself, sound, help and about, reset, exit, the code. */
@RunWith(Phone.class)
public class MenuTest {

    @Test
    public void menuWrapsAndFollowsTheSave() throws Exception {
        Play.toMainMenu();
        assertEquals(0, Game.menuIndex);
        Play.press(Play.UP, Play.FIRE);
        assertEquals("up from the top wraps to the last entry, exit", 3, Game.screenId);

        // Slot 1 records level 2 as reached, so continue shows and is selected first.
        Play.toMainMenuWithSave(2);
        assertEquals("a save selects continue", 1, Game.menuIndex);
        Play.press(Play.FIRE);
        assertEquals("continue", 34, Game.lastCommand);
        assertEquals("the slot screen", 21, Game.screenId);
    }

    @Test
    public void soundEntryPlaysTheMenuTrackAndStops() throws Exception {
        Play.toMainMenu();
        // Without a save the second entry is sound; the intro left it off, so fire turns it on.
        Play.press(Play.DOWN, Play.FIRE);
        assertTrue(Game.soundOn);
        assertEquals("the menu track plays", 0, Game.playingTrack);
        // Fire on the same entry turns sound off again and stops the player, so no track is
        // playing, shown as -1.
        Play.press(Play.FIRE);
        assertFalse(Game.soundOn);
        assertEquals("the player stopped", -1, Game.playingTrack);
    }

    @Test
    public void helpPagesAndAboutShowsTheVersion() throws Exception {
        Play.toMainMenu();
        Play.press(Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals("help", 22, Game.screenId);
        // Left soft turns help to its next page, which scrolls the text down.
        Play.press(Play.LEFT_SOFT);
        assertTrue("the second page", Game.textScrollY > 0);
        Play.press(Play.RIGHT_SOFT, Play.UP, Play.UP, Play.FIRE);
        assertEquals("about", 6, Game.screenId);
        String version = Game.midlet.getAppProperty("MIDlet-Version");
        // The version comes from the manifest that Phone reads in as the descriptor, so the about
        // text must start with the build's own version.
        assertTrue(Game.strings[82], Game.strings[82].startsWith("VERSION " + version + "|"));
        // Right soft leaves about for screen 7, the same screen that the no answer to exit returns
        // to.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(7, Game.screenId);
    }

    @Test
    public void resetWipesTheSaveAndDropsContinue() throws Exception {
        Play.toMainMenuWithSave(3);
        // With a save, the fourth entry asks to reset progress.
        Play.press(Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals("reset progress", 61, Game.screenId);
        // Left soft answers yes.
        Play.press(Play.LEFT_SOFT);
        assertEquals(7, Game.screenId);
        byte[] record = Play.savedRecord();
        // Byte 0 of record 1 stays 1, and byte 1, where toMainMenuWithSave writes the level
        // reached, is back to 0.
        assertEquals(1, record[0]);
        assertEquals("the slot is empty", 0, record[1]);
        // With the level cleared continue is gone, so the second entry toggles sound again.
        Play.press(Play.DOWN, Play.FIRE);
        assertTrue("the second entry is sound again", Game.soundOn);
    }

    @Test
    public void exitAsksThenEndsTheLoop() throws Exception {
        Play.toMainMenu();
        // Right soft answers no to the exit question.
        Play.press(Play.UP, Play.FIRE, Play.RIGHT_SOFT);
        assertEquals("no goes back", 7, Game.screenId);
        // Left soft answers yes. Play runs no game thread, so the test checks the flag instead of
        // a loop that has ended.
        Play.press(Play.UP, Play.FIRE, Play.LEFT_SOFT);
        assertTrue(Game.exitRequested);
    }

    @Test
    public void hiddenCodeTogglesTestMode() throws Exception {
        Play.toMainMenu();
        // Typed on the main menu with one press and one release for each character.
        int[] code = {'1', '1', '0', '6', '8', '8', '*', '#'};
        Play.press(code);
        assertTrue(Game.testMode);
        // The two 8s moved the selection down to the third entry, select level.
        Play.press(Play.FIRE, Play.FIRE);
        assertEquals("every level is listed", 8, Game.screenId);
        // Test mode also raises the progress and the player's lives and health to these values.
        assertEquals(7, Game.levelReached);
        assertEquals(9, GameObject.lives);
        assertEquals(5, GameObject.maxHealth);
        // Two backs return to the main menu, where the same code turns test mode off again.
        Play.press(Play.RIGHT_SOFT, Play.RIGHT_SOFT);
        Play.press(code);
        assertFalse(Game.testMode);
    }
}

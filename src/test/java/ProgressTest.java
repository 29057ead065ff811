/*
 * Covers progress across levels: the boss on the last level, what finishing the game writes, how
 * continue and level select choose a level, and reloading after a restart. Each test starts from a
 * Play helper, either with a save or a fresh game, and reads progress back with Play.savedRecord.
 * Continue starts at levelReached minus one: a save at 6 gives levelIndex 5, and one at 3 gives
 * levelIndex 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The jobs that span levels: the boss, finishing the game, continue, level select, saving. */
@RunWith(Phone.class)
public class ProgressTest {

    @Test
    public void bossFightsWithPatternsAndFallsToSixHits() throws Exception {
        assertTrue(Play.toBossInTestMode());
        assertEquals(5, Game.levelIndex);
        assertEquals("six pips", 6, GameObject.boss.health);
        boolean seeker = false;
        boolean shot = false;
        // Ten frames of fighting are played per round, for up to 150 rounds while play continues.
        // Any round in which a summoned seeker or a thrown shot exists sets its flag.
        for (int i = 0; i < 150 && Game.screenId == 10; i++) {
            Play.fightBoss(10);
            seeker |= Play.find(12) != null;
            shot |= Play.find(17) != null;
        }
        assertTrue("it throws", shot);
        assertTrue("it summons", seeker);
        // Screen 19 is the same screen a finishing scene leads to in PlayTest.
        assertEquals("beaten, the level ends", 19, Game.screenId);
    }

    @Test
    public void finishingTheGameShowsTheEndAndOpensTheSecondSlot() throws Exception {
        Play.toMainMenuWithSave(6, 5);
        Play.press(Play.FIRE, Play.FIRE);
        assertTrue(Play.paintUntil(10, 300));
        assertEquals(5, Game.levelIndex);
        // fightBoss is given a long run of frames, and the end screen must follow within 100
        // frames.
        Play.fightBoss(3000);
        assertTrue(Play.paintUntil(51, 100));
        Play.press(Play.FIRE);
        assertEquals("the ending", 29, Game.screenId);
        Play.press(Play.FIRE);
        assertEquals("the second slot is open", 60, Game.screenId);
        Play.press(Play.FIRE);
        assertEquals(7, Game.screenId);
        byte[] record = Play.savedRecord();
        // Stage byte 0 rises to 2 the first time the first slot finishes, and byte 1 is capped at
        // 7 (see SaveTest).
        assertEquals(2, record[0]);
        assertEquals("finished", 7, record[1]);
    }

    @Test
    public void continueResumesTheHighestLevelReached() throws Exception {
        Play.toMainMenuWithSave(3);
        Play.press(Play.FIRE, Play.FIRE);
        assertTrue(Play.paintUntil(10, 300));
        assertEquals(2, Game.levelIndex);
    }

    @Test
    public void levelSelectListsTheLevelsReached() throws Exception {
        Play.toMainMenuWithSave(3);
        // DOWN and FIRE open level select, and FIRE picks the first slot.
        Play.press(Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals(8, Game.screenId);
        // With levels up to 3 reached, three DOWNs run through the three entries and wrap back to
        // 0.
        Play.press(Play.DOWN, Play.DOWN, Play.DOWN);
        assertEquals("three levels listed, the selection wraps", 0, Game.menuIndex);
        Play.press(Play.DOWN, Play.FIRE);
        assertTrue(Play.paintUntil(10, 300));
        assertEquals(1, Game.levelIndex);
    }

    @Test
    public void aLevelPlayedFromTheListKeepsTheSlotsStats() throws Exception {
        Play.toMainMenuWithSave(3, 5);
        // The third FIRE picks the first entry of the list, level one.
        Play.press(Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE);
        assertTrue(Play.paintUntil(10, 300));
        assertTrue(Play.finishFirstLevel(150));
        byte[] record = Play.savedRecord();
        // Byte 3 still holds the 5 the save was made with, so finishing from the list keeps the
        // slot's stats and does not reset them.
        assertEquals("the health it had", 5, record[3]);
        assertEquals("the best score of level one", 50, record[6]);
    }

    @Test
    public void progressOutlivesARestartOfTheProgram() throws Exception {
        Play.newGame();
        assertTrue(Play.finishFirstLevel(200));
        Play.press(Play.FIRE);
        // restartToMainMenu starts the program again, so the values that follow come only from the
        // stored record.
        Play.restartToMainMenu();
        assertEquals("continue is offered", 1, Game.menuIndex);
        Play.press(Play.FIRE, Play.FIRE);
        assertTrue(Play.paintUntil(10, 300));
        assertEquals("the second level", 1, Game.levelIndex);
        // The life and coins picked up in level one were saved as the slot's start values for
        // level two.
        assertEquals("with the life picked up", 5, GameObject.lives);
        assertEquals("and the coins", 5, GameObject.collected);
    }
}

/*
 * Reads and writes the 34-byte save record through Game's save methods, called by reflection where
 * needed, and checks the result with Play.savedRecord. Byte 0 is the stage. The first slot starts
 * at byte 1 and the second at byte 17. Each slot holds the level reached, starting lives, starting
 * max health and starting coins, then twelve bytes of two-byte big-endian best scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The save record: 34 bytes, a stage byte and two slots of 16. */
@RunWith(Phone.class)
public class SaveTest {

    @Test
    public void resetSlotStartsAFreshSlot() throws Exception {
        Play.start();
        Game.saveSlot = 1;
        // Filling the record with 9 shows which bytes resetSlot touches and which it leaves alone.
        java.util.Arrays.fill(Game.saveData, (byte) 9);
        Play.call(Game.class, "resetSlot");
        assertEquals("the second slot starts with 3 lives", 3, Game.startLives);
        assertEquals(3, Game.startMaxHealth);
        assertEquals(1, Game.levelReached);
        // Bytes 21 to 32 are the second slot's twelve best-score bytes, and they are cleared.
        for (int i = 21; i < 33; i++) {
            assertEquals("its best scores are cleared", 0, Game.saveData[i]);
        }
        assertEquals("the first slot is untouched", 9, Game.saveData[5]);
    }

    @Test
    public void progressIsWrittenAtTheSlotAndTheBestScoreKept() throws Exception {
        Play.start();
        Play.call(Game.class, "saveRecords", false);
        Game.saveSlot = 1;
        Game.saveEnabled = true;
        Game.progressStage = 2;
        Game.levelReached = 3;
        Game.startLives = 5;
        Game.startMaxHealth = 4;
        Game.startCollected = 42;
        Game.levelIndex = 2;
        Game.bestScore = 0;
        Game.scoreTotal = 1234;
        Play.call(Game.class, "saveProgress");
        byte[] record = Play.savedRecord();
        // Stage 2 goes to byte 0. Level 3, lives 5, max health 4 and coins 42 go to the second
        // slot's bytes 17 to 20.
        assertArrayEquals(new byte[] {2, 3, 5, 4, 42}, new byte[] {record[0], record[17], record[18], record[19], record[20]});
        // 1234 is 0x04D2, so byte 23 is 4 and byte 24 is 0xD2, which reads back as -46. Masking
        // with 0xff gives 210, and 4 << 8 | 210 is 1234.
        assertEquals("the best of the level just finished, big-endian", 1234, (record[23] & 0xff) << 8 | record[24] & 0xff);
        Game.scoreTotal = 100;
        Play.call(Game.class, "saveProgress");
        Game.levelIndex = 1;
        // Reading back with levelIndex 1 gets the best written when levelIndex was 2, along with
        // the stored coins.
        Play.call(Game.class, "loadRecords", false);
        assertEquals("a lower score does not replace the best", 1234, Game.bestScore);
        assertEquals(42, Game.startCollected);
    }

    @Test
    public void finishingCapsTheLevelAndStagesUpOnceForTheFirstSlot() throws Exception {
        Play.start();
        Game.saveSlot = 0;
        Game.progressStage = 1;
        Game.levelReached = 6;
        Game.levelIndex = 5;
        // Finishing levelIndex 5 raises levelReached from 6 to 7 and the first slot's stage from 1
        // to 2.
        Play.call(Game.class, "finishLevel");
        assertEquals(7, Game.levelReached);
        assertEquals("the first finish stages up", 2, Game.progressStage);
        assertEquals(-1, Game.levelMarker);
        Game.levelIndex = 5;
        // A second finish leaves levelReached at 7 and the stage at 2, and sets levelMarker to a
        // positive value instead of -1.
        Play.call(Game.class, "finishLevel");
        assertEquals("capped", 7, Game.levelReached);
        assertEquals("only once", 2, Game.progressStage);
        assertTrue(Game.levelMarker > 0);
        Game.saveSlot = 1;
        Game.progressStage = 1;
        Game.levelIndex = 5;
        Play.call(Game.class, "finishLevel");
        assertEquals("the second slot does not", 1, Game.progressStage);
    }

    @Test
    public void resetProgressWipesAllButStageOne() throws Exception {
        Play.toMainMenuWithSave(4);
        assertTrue(Game.hasSave);
        Play.call(Game.class, "resetProgress");
        byte[] record = Play.savedRecord();
        // Only the stage byte keeps a value, reset to 1, and every other byte is zeroed.
        assertEquals(1, record[0]);
        for (int i = 1; i < record.length; i++) {
            assertEquals(0, record[i]);
        }
        assertFalse(Game.hasSave);
    }

    @Test
    public void aSlotHasASaveWhenItsLevelIsPositive() throws Exception {
        Play.start();
        java.util.Arrays.fill(Game.saveData, (byte) 0);
        assertFalse((Boolean) Play.call(Game.class, "checkSaveData"));
        Game.saveData[17] = 1;
        assertTrue("the second slot counts too", (Boolean) Play.call(Game.class, "checkSaveData"));
        // The level byte is read signed, so 0xFF counts as -1 and is not a save.
        Game.saveData[17] = -1;
        assertFalse((Boolean) Play.call(Game.class, "checkSaveData"));
    }

    @Test
    public void theSecondSlotOpensAtStageTwo() throws Exception {
        Play.toMainMenu();
        Play.press(Play.FIRE, Play.DOWN);
        assertEquals("locked at stage one", 0, Game.menuIndex);
        // RIGHT_SOFT leaves the slot menu, so the stage change is read when the menu is opened
        // again.
        Play.press(Play.RIGHT_SOFT);
        Game.saveData[0] = 2;
        Play.press(Play.FIRE, Play.DOWN);
        assertEquals(21, Game.screenId);
        assertEquals("open at stage two", 1, Game.menuIndex);
    }
}

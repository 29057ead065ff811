/*
 * Plays the first level, or the boss fight reached through the test-mode code, and checks the
 * game's rules from outside: Play places the player, walks it and paints frames, while the tests
 * read or set the statics of Game and GameObject. Positions carry 8 fraction bits, so map pixel x
 * is stored as x << 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the objects live by: damage, pickups, checkpoints, scenes and the boss's patterns. */
@RunWith(Phone.class)
public class ObjectRulesTest {

    @Test
    public void damageCostsAPipThenALifeWithACooldownBetween() throws Exception {
        Play.newGame();
        GameObject player = GameObject.player;
        // Stands the player at map x 460, on floor that hurts.
        player.posX = 460 << 8;
        int[] hits = new int[3];
        int pips = player.health;
        // Records the frame of each of the first three health changes, giving up after 80 frames.
        for (int frame = 0, hit = 0; frame < 80 && hit < 3; frame++) {
            Play.paint(1);
            if (player.health != pips) {
                pips = player.health;
                hits[hit++] = frame;
            }
        }
        // A gap of at least 20 frames shows that the hits did not land every frame while the
        // player stayed on the floor.
        assertTrue("the floor hurts, but not again while the player blinks", hits[1] - hits[0] >= 20);
        assertTrue(hits[2] - hits[1] >= 20);
        assertEquals("the last pip costs a life", 3, GameObject.lives);
        assertEquals(205, player.nextState);
    }

    @Test
    public void everyHundredthCoinGivesALife() throws Exception {
        Play.newGame();
        // One coin short of 100: the coin before x 80 brings the count to 100, which becomes a
        // life and sets the count back to 0.
        GameObject.collected = 99;
        Play.placePlayer(70, 159);
        Play.walkTo(80, 20);
        assertEquals(0, GameObject.collected);
        assertEquals(5, GameObject.lives);
        // The coin still adds its small score even though it also gave a life.
        assertEquals("ten points a coin, still", 1, GameObject.smallScoreCount);
    }

    @Test
    public void aCheckpointStoresTheLevelThatADeathRollsBackTo() throws Exception {
        Play.newGame();
        Play.placePlayer(530, 159);
        // Walking from x 530 past 552 reaches the checkpoint, which stores the state of that
        // moment.
        Play.walkTo(552, 30);
        int coins = GameObject.collected;
        int chaser = 15;
        // Slot 15 holds the chaser; releasing its object after the checkpoint makes a change that
        // the rollback must undo.
        Play.slot(chaser).release(false);
        GameObject.collected = coins + 7;
        // From (508, 150) play reaches screen 24 within 60 frames, and left soft there goes back
        // to the checkpoint.
        Play.placePlayer(508, 150);
        Play.paintUntil(24, 60);
        Play.press(Play.LEFT_SOFT);
        assertEquals("the coins since are gone", coins, GameObject.collected);
        assertEquals("the life is not given back", 3, GameObject.lives);
        Play.paint(3);
        assertTrue("the chaser beaten since is back", Game.objectSlots[chaser] >= 0);
    }

    @Test
    public void aTriggerRunsItsSceneOnceAndEndSequenceClearsIt() throws Exception {
        Play.newGame();
        int trigger = 1;
        // Walking to x 60 touches the trigger in level slot 1, which starts scene 0.
        Play.walkTo(60, 30);
        assertEquals(0, Game.activeSequence);
        assertEquals(trigger, Game.sequenceTriggerSlot);
        assertSame(Play.slot(trigger), Game.sequenceTrigger);
        // 35 frames are enough for the scene to run and for its end to clear the sequence state.
        Play.paint(35);
        assertEquals(-1, Game.activeSequence);
        assertEquals(-1, Game.sequenceTriggerSlot);
        assertNull(Game.sequenceTrigger);
        assertEquals("the trigger is gone", -1, Game.objectSlots[trigger]);
        // Walking back and over the spot again must not restart the scene, since the trigger's
        // slot is now empty.
        Play.walkTo(40, 30);
        Play.walkTo(70, 30);
        assertEquals("and does not come back", -1, Game.activeSequence);
    }

    @Test
    public void theBossStepsThroughItsPatternTable() throws Exception {
        assertTrue(Play.toBossInTestMode());
        GameObject boss = GameObject.boss;
        // Pattern set 0 at index 12: nextPattern moves to the next entry, and from 12 that is
        // entry 0.
        GameObject.patternSet = 0;
        GameObject.patternIndex = 12;
        Play.call(boss, "nextPattern");
        assertEquals("the table wraps", 0, GameObject.patternIndex);
        assertEquals("to a charge", 6, boss.seqIndex);
        assertEquals(20, GameObject.chargeTimer);
        Play.call(boss, "nextPattern");
        assertEquals(1, GameObject.patternIndex);
        assertEquals(0, boss.seqIndex);
        assertEquals("with the entry's wait", 1, GameObject.waitTicks);
        // advancePattern jumps straight to the given index and clears the wait.
        Play.call(boss, "advancePattern", 8);
        assertEquals(8, GameObject.patternIndex);
        assertEquals(0, GameObject.waitTicks);
    }

    @Test
    public void theLastHitOnTheBossEndsTheLevel() throws Exception {
        assertTrue(Play.toBossInTestMode());
        GameObject boss = GameObject.boss;
        // Waits up to 200 frames for the boss to rest: sequence 0, at y 207, after its first
        // pattern entry.
        for (int i = 0; i < 200 && !(boss.seqIndex == 0 && boss.posY >> 8 == 207 && GameObject.patternIndex > 0); i++) {
            Play.paint(1);
        }
        // With one health left, the next hit is the last.
        boss.health = 1;
        // 20 map pixels to the boss's left, at its height.
        Play.placePlayer((boss.posX >> 8) - 20, 207);
        // Fire held for 6 frames lands the attack; sequence 11 is the defeat, and the stats
        // screen, 19, must follow within 100 frames.
        Play.hold(Play.FIRE, 6);
        assertEquals("defeated", 11, boss.seqIndex);
        assertTrue(Play.paintUntil(19, 100));
    }
}

/*
 * Drives the game through the Play helpers under the Phone runner: keys are pressed, frames are
 * painted, then Game's and GameObject's static fields are checked. Each test starts from a Play
 * helper that reaches the main menu or a fresh first level, so it does not depend on the state
 * left by another test. Positions are kept shifted left by 8, so posX >> 8 is the pixel column.
 * placePlayer takes pixels and returns the player. paintUntil's first argument matches the screen
 * ids asserted elsewhere, where 10 is play, and it returns true once that screen is reached within
 * the frame count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The jobs of play on the first level, which holds one of each thing. */
@RunWith(Phone.class)
public class PlayTest {

    @Test
    public void newGameAsksBeforeOverwritingThenLoadsTheFirstLevel() throws Exception {
        // A save is already present, so starting a new game must ask before overwriting it. The
        // last assert shows the record's level byte dropping back to 1.
        Play.toMainMenuWithSave(2);
        // At this save's stage DOWN cannot reach the second slot, so the selection stays on the
        // first.
        Play.press(Play.UP, Play.FIRE, Play.DOWN);
        assertEquals("the second slot is locked", 0, Game.menuIndex);
        Play.press(Play.FIRE);
        assertEquals("overwrite?", 34, Game.screenId);
        Play.press(Play.LEFT_SOFT);
        assertEquals("loading", 9, Game.screenId);
        // The level name screen has to appear within 100 frames. The next assert passes the name
        // itself as the failure message, so a wrong name shows up in the report.
        assertTrue(Play.paintUntil(30, 100));
        assertTrue(Game.levelNames[7], Game.levelNames[7].startsWith("THE MEADOW"));
        assertTrue(Play.paintUntil(10, 100));
        assertEquals(0, Game.levelIndex);
        assertEquals(32, GameObject.player.posX >> 8);
        // Byte 1 of the record holds the level reached, so a fresh first slot is written as level
        // 1 as soon as the game starts.
        assertEquals(1, Play.savedRecord()[1]);
    }

    @Test
    public void twoDrawnLayersCanShareATileSet() throws Exception {
        Play.toMainMenu();
        Play.press(Play.FIRE, Play.FIRE);
        // The loop pauses loading at progress step 41. That lets the second layer's tile-set id be
        // changed after it is read but before its image size is taken.
        for (int i = 0; i < 100 && Game.loadProgress != 41; i++) {
            Play.paint(1);
        }
        // Both drawn layers now name the same tile set, so the load must reuse one image for both.
        Game.tileSetIds[1] = Game.tileSetIds[0];
        assertTrue(Play.paintUntil(10, 300));
        assertEquals("the second layer gets the shared image's size", Game.tileSizes[0], Game.tileSizes[1]);
    }

    @Test
    public void playerRunsJumpsAndIsHeldByWallsAndGround() throws Exception {
        Play.newGame();
        GameObject player = GameObject.player;
        // Twelve frames of LEFT from the start column 32 are enough to reach the wall, which holds
        // the player at 20.
        Play.hold(Play.LEFT, 12);
        assertEquals("the left wall", 20, player.posX >> 8);
        assertEquals("the ground", 159, player.posY >> 8);
        // Y grows downward, so a jump of three frames must lift the player at least 19 pixels
        // above the ground at 159.
        Play.hold(Play.UP, 3);
        assertTrue("in the air", player.posY >> 8 < 140);
        Play.paint(12);
        assertEquals("landed", 159, player.posY >> 8);
        Play.walkTo(200, 200);
        // The plateau is 8 pixels higher than the ground, 151 against 159, and the player reaches
        // it by walking rather than jumping.
        assertEquals("up the slope onto the plateau", 151, player.posY >> 8);
        assertTrue("the camera follows", Game.cameraX > 100);
        assertEquals("the HUD's lives icon", 0x20a020, Play.pixel(4, 4));
    }

    @Test
    public void pickupsCountAndShowInTheHud() throws Exception {
        Play.newGame();
        // The walk from column 32 to 236 passes five coins, a life and a health pickup. Lives go
        // from 4 to 5, and the health pickup raises the maximum and fills it to 4.
        Play.walkTo(236, 300);
        assertEquals("five coins", 5, GameObject.collected);
        assertEquals(5, GameObject.smallScoreCount);
        assertEquals("an extra life", 5, GameObject.lives);
        assertEquals("more health", 4, GameObject.maxHealth);
        assertEquals(4, GameObject.player.health);
        Play.placePlayer(436, 159);
        Play.walkTo(478, 100);
        // Health is compared before and after the crossing: the floor takes health and the pickup
        // restores it, so the net result is the maximum again.
        assertEquals("the floor hurt, the health pickup healed", 4, GameObject.player.health);
        Play.placePlayer(770, 127);
        int hidden = 18;
        // A negative entry in objectSlots means this level slot has no live object yet.
        assertTrue(Game.objectSlots[hidden] < 0);
        Play.walkTo(792, 50);
        assertTrue("the reveal spawned the hidden life", Game.objectSlots[hidden] >= 0);
    }

    @Test
    public void enemiesHurtAndAreBeaten() throws Exception {
        Play.newGame();
        GameObject player = Play.placePlayer(352, 159);
        Play.paint(20);
        // Twenty frames next to the follower are enough for it to attack once.
        assertEquals("the follower's attack costs a pip", 2, player.health);
        Play.paint(30);
        // Six frames of FIRE attack the follower. The thirty frames after that let it be removed,
        // so find returns null.
        Play.hold(Play.FIRE, 6);
        Play.paint(30);
        assertNull("the follower is beaten and gone", Play.find(5));
        Play.placePlayer(600, 159);
        GameObject chaser = Play.find(14);
        int x = chaser.posX;
        Play.paint(5);
        // The raw fixed-point posX is compared, so even a sub-pixel move counts as patrolling.
        assertTrue("the chaser patrols", chaser.posX != x);
        Play.placePlayer(660, 159);
        boolean shot = false;
        // Each frame is checked rather than only the last one, so a shot that appears and is gone
        // before the loop ends still counts.
        for (int i = 0; i < 30; i++) {
            Play.paint(1);
            shot |= Play.find(11) != null;
        }
        assertTrue("the seeker shoots", shot);
        // The player is dropped from 120, above the seeker, so the fall lands on it. The bounce
        // sequence only has to be seen in one of the ten frames.
        Play.placePlayer(692, 120);
        boolean bounced = false;
        for (int i = 0; i < 10; i++) {
            Play.paint(1);
            bounced |= GameObject.player.seqIndex == 11;
        }
        assertTrue("a stomp bounces", bounced);
        Play.paint(5);
        assertNull("and beats the seeker", Play.slot(16));
    }

    @Test
    public void springBlockPlatformsBarsRopeAndTrapWork() throws Exception {
        Play.newGame();
        GameObject player = Play.placePlayer(730, 159);
        Play.walkTo(745, 20);
        // Walking onto the spring switches the player to sequence 10. The ten frames of RIGHT that
        // follow carry it onto the ledge at 127.
        assertEquals("the spring", 10, player.seqIndex);
        Play.hold(Play.RIGHT, 10);
        assertEquals("up on the ledge", 127, player.posY >> 8);
        Play.placePlayer(884, 159);
        // The jump is made under the block, so the player strikes it from below and it drops an
        // item.
        Play.hold(Play.UP, 3);
        Play.paint(12);
        assertNotNull("the block broke and dropped its item", Play.find(2));
        Play.placePlayer(996, 144);
        Play.paint(12);
        // Twelve frames of standing on the platform at 144 put it into sequence 2, which the
        // message calls falling.
        assertEquals("the platform falls", 2, Play.slot(22).seqIndex);
        Play.placePlayer(1092, 159);
        Play.hold(Play.UP, 4);
        // nextState is checked right after the key is held, so it shows the state being entered.
        assertEquals("hanging from the bar", 207, player.nextState);
        Play.placePlayer(1250, 159);
        Play.hold(Play.UP, 2);
        assertEquals("sliding down the rope", 208, player.nextState);
        int x = player.posX;
        Play.paint(3);
        // While the player slides down the rope, its x shrinks over three frames.
        assertTrue(player.posX < x);
        // placePlayer returns the player, which is taken again here so that health is read after
        // the move.
        player = Play.placePlayer(905, 159);
        int health = player.health;
        Play.walkTo(920, 20);
        Play.paint(15);
        assertEquals("the trap struck", health - 1, player.health);
    }

    @Test
    public void checkpointIsWhereADeathResumes() throws Exception {
        Play.newGame();
        Play.placePlayer(530, 159);
        Play.walkTo(552, 30);
        // A reached checkpoint shows sequence 1.
        assertEquals("the checkpoint is reached", 1, Play.find(1).seqIndex);
        Play.placePlayer(508, 150);
        // The player is placed over the pit at 508, so it falls and screen 24 must appear within
        // 60 frames.
        assertTrue("fell into the pit", Play.paintUntil(24, 60));
        Play.press(Play.LEFT_SOFT);
        assertEquals(10, Game.screenId);
        // The resume column is 548, the checkpoint's stored position rather than the 552 the walk
        // reached.
        assertEquals(548, GameObject.player.posX >> 8);
        assertFalse("facing right, as when it was reached", GameObject.player.flipped);
    }

    @Test
    public void deathsCostLivesUntilGameOverRestartsTheLevel() throws Exception {
        Play.newGame();
        // Lives start at 4, and each death shows one fewer: 3, 2, 1, 0. After the fourth death
        // LEFT_SOFT restarts the level instead of resuming.
        for (int lives = 3; lives >= 0; lives--) {
            Play.placePlayer(508, 150);
            assertTrue(Play.paintUntil(24, 60));
            assertEquals(lives, GameObject.lives);
            Play.press(Play.LEFT_SOFT);
        }
        assertEquals("the level restarted with the slot's lives", 4, GameObject.lives);
        assertEquals(32, GameObject.player.posX >> 8);
        Play.placePlayer(508, 150);
        Play.paintUntil(24, 60);
        // After a death RIGHT_SOFT leaves for the main menu, while LEFT_SOFT would continue.
        Play.press(Play.RIGHT_SOFT);
        assertEquals("to the main menu", 7, Game.screenId);
    }

    @Test
    public void scenesShowMessagesCanBeSkippedAndEndTheLevel() throws Exception {
        Play.newGame();
        Play.walkTo(60, 30);
        int cameraX = 0;
        for (int i = 0; i < 6; i++) {
            Play.paint(1);
            // The largest camera x over six frames is kept, since the scene pans toward the coins
            // and may pan back.
            cameraX = Math.max(cameraX, Game.cameraX);
        }
        assertTrue("the letterbox", Game.showSeqPanel);
        assertTrue("the camera moved to the coins", cameraX > 30);
        // The first character of messageText is '0' for this scene and '1' for the later one,
        // which tells the two apart.
        assertEquals('0', Game.messageText.charAt(0));
        Play.press(Play.LEFT_SOFT);
        assertEquals("skipped", -1, Game.activeSequence);
        Play.placePlayer(1316, 159);
        Play.walkTo(1334, 20);
        Play.paint(10);
        assertEquals('1', Game.messageText.charAt(0));
        Play.press(Play.LEFT_SOFT);
        // The activeSequence check follows the key press directly, so the scene must ignore the
        // skip key.
        assertTrue("this one cannot be skipped", Game.activeSequence >= 0);
        assertTrue("the scene ends the level", Play.paintUntil(19, 120));
    }

    @Test
    public void levelEndShowsStatsThenTheNextLevel() throws Exception {
        Play.newGame();
        assertTrue(Play.finishFirstLevel(150));
        // The score works out as 5 coins × 10 = 50, and as the first result it also becomes the
        // best.
        assertEquals("five coins, ten points each", 50, Game.scoreTotal);
        assertEquals(50, Game.bestScore);
        Play.press(Play.LEFT_SOFT);
        // LEFT_SOFT leaves the stats, and the next level must finish loading within 300 frames.
        assertTrue(Play.paintUntil(10, 300));
        assertEquals(1, Game.levelIndex);
        byte[] record = Play.savedRecord();
        assertEquals("level two reached", 2, record[1]);
        // Byte 6 is the low byte of level one's best in the first slot, so 50 fits in it alone.
        assertEquals("best score of level one", 50, record[6]);
    }

    @Test
    public void pauseMenuResumesRestartsAndLeaves() throws Exception {
        Play.newGame();
        Play.placePlayer(200, 151);
        Play.press(Play.LEFT_SOFT);
        assertEquals("paused", 11, Game.screenId);
        Play.press(Play.FIRE);
        assertEquals("resumed", 10, Game.screenId);
        // Pressing DOWN once from the top of the pause menu and then FIRE reaches the restart
        // prompt.
        Play.press(Play.LEFT_SOFT, Play.DOWN, Play.FIRE);
        assertEquals("restart?", 12, Game.screenId);
        Play.press(Play.LEFT_SOFT);
        assertEquals(10, Game.screenId);
        assertEquals("back at the start", 32, GameObject.player.posX >> 8);
        // From the restart entry, two UPs reach the quit entry. At the confirm prompt UP then FIRE
        // picks yes.
        Play.press(Play.LEFT_SOFT, Play.UP, Play.UP, Play.FIRE);
        assertEquals("to the main menu?", 28, Game.screenId);
        Play.press(Play.UP, Play.FIRE);
        assertEquals(7, Game.screenId);
    }

    @Test
    public void comingBackFromTheBackgroundPauses() throws Exception {
        Play.newGame();
        // A hide followed by a show stands for the program going to the background and back. The
        // pause takes effect on the next painted frame.
        Play.game.hideNotify();
        Play.game.showNotify();
        Play.paint(1);
        assertEquals(11, Game.screenId);
    }
}

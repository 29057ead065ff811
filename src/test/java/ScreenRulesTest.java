/*
 * Calls the shared screen routines directly: menu selection, paged text, the camera and the cell
 * mask of a box on a map cut into 128-pixel cells. Private methods are reached through Play.call
 * with the given arguments. The map in use is eleven cells wide, 1408 pixels, and the expected
 * masks number cells row by row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Menus, text paging, the camera and the map's cells of 128 pixels. */
@RunWith(Phone.class)
public class ScreenRulesTest {

    @Test
    public void menuSelectionWrapsBothWaysAndSkipsTheTitle() throws Exception {
        Play.start();
        Game.menuIndex = 0;
        Game.newKeys = 1;
        // From index 0 the move goes back and wraps to the last entry, 5. Index 0 is the first
        // entry, not the title.
        assertTrue((Boolean) Play.call(Game.class, "handleMenuInput", 7));
        assertEquals("six entries and a title", 5, Game.menuIndex);
        Game.newKeys = 2;
        // With newKeys 2 the move goes forward, so from 5 it wraps back to 0.
        Play.call(Game.class, "handleMenuInput", 7);
        assertEquals(0, Game.menuIndex);
    }

    @Test
    public void drawTextLeavesWhereTheNextPageStarts() throws Exception {
        Play.toMainMenu();
        Game.currentGraphics = Play.screen.getGraphics();
        Play.call(Game.class, "drawText", "AB|CD|EF", 0, 64, 0, 1, 2, 26, true, 1);
        // In "AB|CD|EF", characters 0 to 5 are "AB|CD|", so after two lines the next page begins
        // at 6 with "EF".
        assertEquals("two lines drawn, the third is next", 6, Game.textScrollX);
        Play.call(Game.class, "drawText", "AB|CD|EF", 6, 64, 0, 1, 2, 26, true, 1);
        assertEquals("the end", 0, Game.textScrollX);
        Play.call(Game.class, "drawText", "HELLO THERE WORLD", 0, 64, 0, 1, 1, 8, false, 1);
        // "HELLO " ends at index 5. The next line starts at 6, the T of "THERE", so the break
        // falls after the last space that fits.
        assertEquals("wrapped after the last space", 6, Game.textScrollX);
    }

    @Test
    public void theCameraStaysInTheMapAndHonoursALimitOnce() throws Exception {
        Play.newGame();
        GameObject player = Play.placePlayer(10, 159);
        Game.updateCamera(false);
        // At x 10 the camera would go left of the map, so it is held at 0.
        assertEquals(0, Game.cameraX);
        assertEquals("the map's height less the view, less one", 192 - 145, Game.cameraY);
        player.posX = 1400 << 8;
        Game.updateCamera(false);
        // 1408 - 129 is 1279, the furthest right the camera goes in an 11-cell map.
        assertEquals(1408 - 129, Game.cameraX);
        player.posX = 100 << 8;
        Game.clampMinX = 500;
        Game.updateCamera(false);
        // The limit overrides the centring, which would have given 100 - 64 = 36.
        assertEquals("held at the limit", 500 - 64, Game.cameraX);
        Game.updateCamera(false);
        // clampMinX has been used up, so the same call now centres the player at 100 - 64 = 36.
        assertEquals("for one frame", 36, Game.cameraX);
    }

    @Test
    public void boxesMarkTheCellsTheyTouch() throws Exception {
        Play.newGame();
        // The box runs x 130..300 and y 0..100, which covers columns 1 and 2 of row 0, so the mask
        // is bits 1 and 2, giving 6.
        assertEquals(6L, Play.call(Game.class, "cellMaskFor", new short[] {130, 0, 300, 100}));
        assertEquals("a row is eleven cells", 1L << 11, Play.call(Game.class, "cellMaskFor", new short[] {0, 130, 10, 140}));
        // x 1300..2100 is held to the last column, 10, and y 150..600 to the last row, 1, so the
        // only bit is 1 × 11 + 10 = 21.
        assertEquals("clamped to the map", 1L << 21, Play.call(Game.class, "cellMaskFor", new short[] {1300, 150, 2100, 600}));
    }
}

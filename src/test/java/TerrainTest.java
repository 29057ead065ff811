/*
 * Tests the game's terrain probing on tiny hand-drawn collision maps. Each test calls Play.start
 * and then map(), which writes cell bytes and map sizes into GameObject's static collision fields.
 * It then runs probeGround or resolveTerrain on the shared body and reads the static flags and
 * offsets that GameObject leaves behind. Those results are overwritten by every call, so each
 * assertion checks the call just before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The collision cells under, beside and above a body box, on small maps of 8-pixel cells. */
@RunWith(Phone.class)
public class TerrainTest {
    private final GameObject body = new GameObject();

    // '.' empty, '#' 10, '=' 8, '^' 11, 'X' 14, '_' 7, 'd' 'e' a slope falling right (2, 3),
    // 'u' 'v' one rising right (3, 2, mirrored).
    private static void map(String... rows) {
        // The width comes from the first row, so every row must be at least as long; a shorter row
        // throws in charAt.
        int w = rows[0].length();
        byte[] cells = new byte[w * rows.length];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < w; c++) {
                // The values line up index for index with the legend string below; a character
                // outside it gives indexOf -1 and an out-of-bounds index.
                int[] values = {0, 10, 8, 11, 14, 7, 2, 3, 0x83, 0x82};
                // Cells are stored row by row, so in a 4-wide map row 4, column 0 is index 16.
                cells[r * w + c] = (byte) values[".#=^X_deuv".indexOf(rows[r].charAt(c))];
            }
        }
        GameObject.collisionData = cells;
        GameObject.collisionStride = w;
        GameObject.collisionRows = rows.length;
        // The stage size is in pixels at 8 per cell: 4 columns by 5 rows gives 32 by 40.
        GameObject.stageWidth = w * 8;
        GameObject.stageHeight = rows.length * 8;
    }

    // A box 8 wide and 16 tall with its feet at (x, y), looked at facing right and falling.
    private void probe(int x, int y, boolean facingLeft) throws Exception {
        // The box spans x-4..x+4 and y-16..y, so probe(16, 31) passes {12, 15, 20, 31}.
        Play.call(body, "probeGround", new short[] {(short) (x - 4), (short) (y - 16), (short) (x + 4), (short) y}, facingLeft, 0);
    }

    @Test
    public void feetOnTheFloorStand() throws Exception {
        Play.start();
        map("....", "....", "....", "....", "####");
        // Feet at 31 sit on the last pixel row of cell row 3 (24..31), right above the floor row
        // starting at 32.
        probe(16, 31, false);
        assertTrue(GameObject.groundAhead);
        probe(16, 28, false);
        assertFalse("three pixels above it", GameObject.groundAhead);
    }

    @Test
    public void aSolidCellAheadIsAWallOnlyWhenFacingIt() throws Exception {
        Play.start();
        map("....", "..#.", "..#.", "....", "####");
        // The box spans 8..16, and its right edge reaches column 2, which starts at pixel 16.
        probe(12, 31, false);
        assertTrue(GameObject.wallAhead);
        probe(12, 31, true);
        assertFalse(GameObject.wallAhead);
    }

    @Test
    public void aSolidCellAboveIsACeiling() throws Exception {
        Play.start();
        map("..#.", "....", "....", "....", "####");
        probe(20, 31, false);
        assertFalse(GameObject.ledgeAhead);
        // At feet 23 the box top is 7, inside the solid top row (0..7); at 31 the top is 15, clear
        // of it.
        probe(20, 23, false);
        assertTrue(GameObject.ledgeAhead);
    }

    @Test
    public void aOneWayFloorHoldsFromAboveOnly() throws Exception {
        Play.start();
        map("....", "....", "....", "====", "....", "####");
        probe(16, 23, false);
        assertTrue("standing on it", GameObject.groundAhead);
        probe(16, 26, false);
        assertFalse("feet inside its row", GameObject.groundAhead);
        short[] box = {12, 0, 20, 16};
        Play.call(body, "resolveTerrain", new short[] {16, 4, 16, 4}, box, true);
        assertEquals("a rising box passes", 0, GameObject.offsetY);
    }

    @Test
    public void slopeCellsGiveTheSurfaceDepth() throws Exception {
        Play.start();
        map("deuv", "__..", "....");
        assertEquals(1, Play.call(GameObject.class, "findSlope", 0, 2));
        assertEquals(5, Play.call(GameObject.class, "findSlope", 1, 10));
        assertEquals("mirrored", 7, Play.call(GameObject.class, "findSlope", 2, 18));
        assertEquals(3, Play.call(GameObject.class, "findSlope", 3, 26));
        assertEquals("fill under a slope", -7, Play.call(GameObject.class, "findSlope", 4, 2));
        assertEquals("not a slope", 10000, Play.call(GameObject.class, "findSlope", 6, 4));
        map("....", "....", "deuv", "####");
        // The slope lies in row 2 (pixels 16..23), and x 4 falls in its first cell, 'd'.
        probe(4, 17, false);
        assertTrue("feet on the slope's surface", GameObject.groundFound && GameObject.groundAhead);
    }

    @Test
    public void hurtingAndDeadlyFloors() throws Exception {
        Play.start();
        map("....", "....", "....", "^^XX");
        // Feet at 23 stand on row 3; the box 4..12 covers only the two hurting cells.
        probe(8, 23, false);
        assertTrue(GameObject.floorHazard);
        assertFalse(GameObject.ceilingHit);
        // The box 20..28 lies over the deadly cells in columns 2 and 3.
        probe(24, 23, false);
        assertTrue("the deadly cell", GameObject.ceilingHit);
        map("....", "....", "....", "....");
        // With no floor, feet at 31 reach the map's last pixel row.
        probe(16, 31, false);
        assertTrue("the bottom of the map", GameObject.ceilingHit);
    }

    @Test
    public void theMapEdgeIsSolid() throws Exception {
        Play.start();
        map("....", "....", "....", "####");
        // Columns past either side of the 4-wide map both read as 15.
        assertEquals(15, Play.call(GameObject.class, "collisionAt", -1, 0));
        assertEquals(15, Play.call(GameObject.class, "collisionAt", 4, 0));
        probe(4, 23, true);
        assertTrue("the left edge is a wall", GameObject.wallAhead);
        short[] box = {-3, 8, 5, 23};
        Play.call(body, "resolveTerrain", null, box, true);
        assertEquals("pushed back in", 4 << 8, GameObject.offsetX);
        // This clears the map only for the rest of this test; every test builds its own map.
        GameObject.collisionData = null;
        assertEquals("no map, no walls", 0, Play.call(GameObject.class, "collisionAt", -1, 0));
        probe(16, 23, false);
        assertFalse("and no ground", GameObject.groundAhead);
    }
}

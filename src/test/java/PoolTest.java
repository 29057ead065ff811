/*
 * Checks the fixed pool of forty GameObjects through Game's slot arrays. Used slots form a list
 * from usedHead linked both ways by nextSlot and prevSlot, and free slots form a list from
 * freeHead through nextSlot. Both lists end at a negative index. findObjectSlot maps either a
 * level slot number or a dynamic object's handle to its pool slot, and returns -1 for a handle
 * whose object has been freed. Each test begins with Play.newGame, so the pool already holds the
 * first level's objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pool of forty objects: its two linked lists, level slots and dynamic handles. */
@RunWith(Phone.class)
public class PoolTest {

    // Walks the used list both ways and the free list; every slot is on exactly one of them.
    private static void assertListsHold() {
        boolean[] seen = new boolean[40];
        int used = 0;
        int prev = -1;
        for (int i = Game.usedHead; i >= 0; i = Game.nextSlot[i]) {
            // Each used slot's prevSlot must name the slot walked just before it, and -1 for the
            // head.
            assertEquals("back link of " + i, prev, Game.prevSlot[i]);
            seen[i] = true;
            prev = i;
            used++;
        }
        // The walk's count must equal objectCount, which catches a used list cut short.
        assertEquals(Game.objectCount, used);
        for (int i = Game.freeHead; i >= 0; i = Game.nextSlot[i]) {
            assertTrue("slot " + i + " on both lists", !seen[i]);
            seen[i] = true;
        }
        for (int i = 0; i < 40; i++) {
            // A slot seen on neither list would be lost to the pool for good.
            assertTrue("slot " + i + " on no list", seen[i]);
        }
    }

    @Test
    public void allocAndFreeKeepTheListsLinked() throws Exception {
        Play.newGame();
        assertListsHold();
        GameObject first = Game.allocObject(-1, true);
        // Each allocation is pushed on the used head, so first ends up between second and the
        // level objects. Freeing it then unlinks from the middle of the list.
        GameObject second = Game.allocObject(-1, true);
        assertEquals("pushed on the used list's head", second.index, Game.usedHead);
        assertListsHold();
        int slot = first.index;
        assertNotNull("freed from the middle of the used list", Game.freeObject(slot));
        assertListsHold();
        assertEquals("and pushed on the free list's head", slot, Game.freeHead);
    }

    @Test
    public void poolHoldsFortyObjects() throws Exception {
        Play.newGame();
        // The loop fills the pool, counting the level's own objects, up to forty.
        while (Game.objectCount < 40) {
            assertNotNull(Game.allocObject(-1, true));
        }
        assertNull("no forty-first", Game.allocObject(-1, true));
        assertListsHold();
    }

    @Test
    public void handlesOfFreedObjectsGoStale() throws Exception {
        Play.newGame();
        assertEquals("a level slot maps to its object", Game.objectSlots[0], Game.findObjectSlot(0));
        GameObject shot = Game.allocObject(-1, true);
        int handle = shot.bank;
        int slot = shot.index;
        // Dynamic handles sit below -63, apart from the non-negative level slot numbers that
        // findObjectSlot also accepts.
        assertTrue(handle < -63);
        assertEquals(slot, Game.findObjectSlot(handle));
        Game.freeObject(slot);
        assertEquals("stale once freed", -1, Game.findObjectSlot(handle));
        GameObject again = Game.allocObject(-1, true);
        // The freed slot went to the free head, and allocation takes from there, so the next
        // object gets the same slot.
        assertEquals("the same slot is reused", slot, again.index);
        // The old handle still maps to nothing, which shows the handle carries more than the slot
        // index.
        assertEquals("under a new generation", -1, Game.findObjectSlot(handle));
        assertEquals(slot, Game.findObjectSlot(again.bank));
    }

    @Test
    public void despawnRefusesProtectedAndScriptedObjects() throws Exception {
        Play.newGame();
        GameObject coin = Play.slot(2);
        coin.flags |= 0x10;
        assertNull("flag 0x10 keeps it", Game.freeObject(coin.index));
        // The flag is cleared again before the next case, so that refusal comes from the running
        // scene alone.
        coin.flags &= ~0x10;
        coin.animIndex = 0;
        Game.activeSequence = 0;
        assertNull("a running scene keeps its actors", Game.freeObject(coin.index));
        Game.activeSequence = -1;
        assertNotNull(Game.freeObject(coin.index));
        assertEquals("its level slot is empty again", -1, Game.objectSlots[2]);
    }

    @Test
    public void releasingTheNextVisitedObjectMovesTheWalkOn() throws Exception {
        Play.newGame();
        GameObject coin = Play.slot(2);
        int after = Game.nextSlot[coin.index];
        // tempNext holds the slot that updateWorld will visit next. Releasing that object has to
        // move tempNext on, so the walk does not follow the freed slot's links.
        Game.tempNext = coin.index;
        coin.release(false);
        assertEquals("updateWorld will visit the one after it", after, Game.tempNext);
        // Byte 3 of the object's entry in levelData gets bit 2, which keeps the released object
        // from coming back.
        assertTrue("a released level object is marked dead", (Game.levelData[Game.levelOffsets[2] + 3] & 2) != 0);
    }
}

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game as GloftSHFA makes it, painted one frame at a time by the test instead of by its own
 * thread, with keys pressed as the phone sends them.
 */
final class Play {
    /**
     * The phone's key codes for the soft keys, fire and the arrows; digit, '*' and '#' keys are
     * sent as their characters instead.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static Game game;
    /**
     * Every frame paints onto this one 128 by 160 image, so pixel() reads back the last frame
     * painted.
     */
    static Image screen = Image.createImage(128, 160);

    /** A first start: no saved game, then what Game.start() does, less its thread. */
    static Game start() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null rather than an empty array when no store exists.
        for (int i = 0; stores != null && i < stores.length; i++) {
            // A failed save leaves the store open, and an open store cannot be deleted.
            RecordStore.openRecordStore(stores[i], false).closeRecordStore();
            RecordStore.deleteRecordStore(stores[i]);
        }
        return restart();
    }

    /** A start that keeps the saved game, as running the program again does. */
    static Game restart() throws Exception {
        Game.midlet = new GloftSHFA();
        game = new Game();
        call(Game.class, "initObjects");
        call(Game.class, "initFrameBuffer");
        // Screen 1 with nothing loaded is where painting begins; the intro follows from there
        // without the game's own thread.
        Game.loadProgress = 0;
        Game.screenId = 1;
        return game;
    }

    static void paint(int frames) {
        for (int i = 0; i < frames; i++) {
            game.paint(screen.getGraphics());
        }
    }

    /** One press and release, a frame each; the last press is taken as over 100 ms ago. */
    static void press(int... keyCodes) {
        for (int key : keyCodes) {
            // Zero makes the game take this press as over 100 ms after the previous one, so
            // presses a frame apart all count.
            Game.prevKeyTime = 0;
            game.keyPressed(key);
            // A painted frame between press and release lets the game see the key down.
            paint(1);
            game.keyReleased(key);
            paint(1);
        }
    }

    /** A first start, to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        throughIntro();
    }

    /** Through the logos, the text and the sound prompt (sound off), to the main menu. */
    private static void throughIntro() {
        // 122 frames run through the logos and the text; the two presses answer the sound prompt
        // and leave it for the main menu.
        paint(122);
        press(FIRE, FIRE);
    }

    /** The hidden code on the main menu, then the last level from the level list; true once it plays. */
    static boolean toBossInTestMode() throws Exception {
        toMainMenu();
        // Digits and symbols go in as chars, which are their own key codes.
        press('1', '1', '0', '6', '8', '8', '*', '#');
        // Into the level list; UP from its first entry wraps to the last level.
        press(FIRE, FIRE, UP, FIRE);
        // Screen 10 is play; loading a level can take up to 300 frames.
        return paintUntil(10, 300);
    }

    /** The program run again, keeping its saved game, to the main menu. */
    static void restartToMainMenu() throws Exception {
        restart();
        throughIntro();
    }

    /** The main menu with a saved game: slot 1 has reached the given level. */
    static void toMainMenuWithSave(int levelReached) throws Exception {
        toMainMenuWithSave(levelReached, 3);
    }

    static void toMainMenuWithSave(int levelReached, int health) throws Exception {
        start();
        byte[] record = new byte[34];
        // Byte 0 is the stage, and 1 keeps the second slot locked. Slot one is bytes 1 to 16:
        // level reached (1-based), lives, health, then coins and best scores.
        record[0] = 1;
        record[1] = (byte) levelReached;
        record[2] = 4;
        record[3] = (byte) health;
        // The game's loader creates its store; the record then takes the place of its first one.
        call(Game.class, "saveRecords", false);
        RecordStore store = gameStore();
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        throughIntro();
    }

    /** The store that the game has created, under the name the game gave it. */
    static RecordStore gameStore() throws Exception {
        // The game keeps a single store and start() deleted every other, so the first listed is
        // the game's.
        return RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = gameStore();
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** New game in the first slot, through the loading and intro screens, to play. */
    static void newGame() throws Exception {
        toMainMenu();
        press(FIRE, FIRE);
        paintUntil(10, 300);
    }

    /**
     * Walks the start of the first level up to the given x, then from next to the end scene's
     * trigger into it; true when the scene ended the level on the stats screen.
     */
    static boolean finishFirstLevel(int walkTo) {
        walkTo(walkTo, 300);
        placePlayer(1316, 159);
        walkTo(1334, 20);
        // Screen 19 is the stats screen.
        return paintUntil(19, 120);
    }

    /** Paints until the given screen shows; false if it does not within the frames. */
    static boolean paintUntil(int screen, int frames) {
        // Checked before painting, so no frame is painted if the screen already shows.
        for (int i = 0; i < frames && Game.screenId != screen; i++) {
            paint(1);
        }
        return Game.screenId == screen;
    }

    /** Holds a key down for the given frames, then lets it go. */
    static void hold(int keyCode, int frames) {
        Game.prevKeyTime = 0;
        game.keyPressed(keyCode);
        paint(frames);
        game.keyReleased(keyCode);
        paint(1);
    }

    /**
     * Walks until the player's x passes the given one, pressing the arrow again whenever a
     * scene or a hit has cleared it; at most the given frames.
     */
    static void walkTo(int x, int frames) {
        // Positions are fixed point with 8 fraction bits: posX 8192 is x 32. The direction is
        // fixed once, and the walk ends once x is reached or passed.
        int key = GameObject.player.posX >> 8 < x ? RIGHT : LEFT;
        for (int i = 0; i < frames && (key == RIGHT ? GameObject.player.posX >> 8 < x : GameObject.player.posX >> 8 > x); i++) {
            // Pressed again only when no key is held, so a held arrow is not pressed anew each
            // frame.
            if (Game.keyState == 0) {
                Game.prevKeyTime = 0;
                game.keyPressed(key);
            }
            paint(1);
        }
        game.keyReleased(key);
        paint(1);
    }

    /**
     * Puts the player at (x, y) in map pixels, as if it had walked there, with the camera on it
     * as after a spawn.
     */
    static GameObject placePlayer(int x, int y) {
        GameObject player = GameObject.player;
        // Map pixels into the 8-bit fixed point that positions use.
        player.posX = x << 8;
        player.posY = y << 8;
        Game.updateCamera(false);
        Game.fullRedraw = true;
        paint(2);
        return player;
    }

    /** The live object of a level record, or null. */
    static GameObject slot(int levelSlot) {
        // objectSlots maps a level record to a pool index, negative when no object of that record
        // is live.
        int index = Game.objectSlots[levelSlot];
        return index < 0 ? null : Game.objects[index];
    }

    static GameObject find(int type) {
        // Walks the used list from its head, the most recently allocated object, so the first
        // match is the newest; a negative next ends it.
        for (int i = Game.usedHead; i >= 0; i = Game.nextSlot[i]) {
            if (Game.objects[i].typeId == type) {
                return Game.objects[i];
            }
        }
        return null;
    }

    /**
     * Fights the boss as a player would: steps away from falling rocks, jumps over shots, keeps
     * away from the boss while it moves, walks up to a summoned seeker or to the resting boss, turns to face it and attacks.
     * Stops when play ends or after the frames.
     */
    static void fightBoss(int frames) {
        for (int i = 0; i < frames && Game.screenId == 10; i++) {
            GameObject player = GameObject.player;
            // Type 12 is the summoned seeker, 17 the boss's shot, 11 the seeker's, 16 a falling
            // rock.
            GameObject seeker = find(12);
            GameObject goal = seeker != null && seeker.health > 0 ? seeker : GameObject.boss;
            int key = 0;
            GameObject shot = find(17);
            if (shot == null) {
                shot = find(11);
            }
            GameObject rock = find(16);
            // Positive when the shot is left of the player; multiplied by velX, it is positive
            // only while the shot moves toward the player. 1000 keeps "no shot" out of range.
            int away = shot == null ? 1000 : player.posX - shot.posX >> 8;
            if (rock != null && Math.abs(rock.posX - player.posX >> 8) < 20 && player.nextState == 201) {
                key = rock.posX < player.posX ? RIGHT : LEFT;
            } else if (shot != null && away * shot.velX > 0 && Math.abs(away) < 48) {
                // A shot coming: stand, then jump over it when it is close, and hold the jump.
                key = player.seqIndex == 0 && Math.abs(away) < 20 || player.nextState == 203 ? UP : 0;
            } else if (goal != null && player.nextState == 201) {
                int dx = goal.posX - player.posX >> 8;
                // The boss can be approached only at seqIndex 0; a seeker always can.
                boolean open = goal == seeker || goal.seqIndex == 0;
                if (!open && Math.abs(dx) < 40) {
                    key = dx > 0 ? LEFT : RIGHT;
                } else if (!open) {
                    key = 0;
                } else if (Math.abs(dx) > 24 || dx > 0 == player.flipped) {
                    key = dx > 0 ? RIGHT : LEFT;
                } else {
                    key = FIRE;
                }
            }
            // Each frame's key is pressed and released around a single frame, so every frame
            // counts as a new press.
            if (key != 0) {
                Game.prevKeyTime = 0;
                game.keyPressed(key);
            }
            paint(1);
            if (key != 0) {
                game.keyReleased(key);
            }
        }
    }

    /** Runs one of the game's private methods on a class or an object, as its own code does. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method, invoked with no instance.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // Matched by name and argument count only; the first such declared method wins.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so the test fails on the game's own exception, not on the
                    // reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A private field of the game's classes. */
    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}

/*
 * Runs the whole game on one full-screen canvas. run() asks for a repaint about every 100 ms and
 * waits for paint to finish. paint samples the keys once and then acts on screenId, a state
 * machine whose cases draw menus, load data a step at a time and, on screen 10, advance and draw
 * the level. The level world is a pool of 40 GameObjects kept in two linked lists that share the
 * nextSlot and prevSlot arrays; updateWorld spawns objects for level-data records whose boxes
 * enter the camera rectangle and frees them when they leave, while sequences script chosen actors.
 * Tiles are painted into a wrapping back buffer only where the view uncovers new ones, resources
 * come through one shared chunked dataStream with compact image records rebuilt into PNG bytes,
 * and progress lives in a 34-byte record in a RecordStore.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas
        implements Runnable {

    /**
     * Must be set before the constructor runs: the constructor and loadStringTable read
     * application properties through it, and loadGlobalStep passes it to LicenseCheck.init.
     */
    public static GloftSHFA midlet = null;
    /**
     * Eight key masks that must be pressed in this exact order, one per frame step, to complete
     * the pattern checked in checkTestModeCode.
     */
    final int[] testModeKeys = {0x20, 32, 0x10, 8, 2, 2, 0x4000, 0x8000};
    /**
     * Index into testModeKeys of the next key the pattern expects; checkTestModeCode moves it on
     * for a match and puts it back to 0 after the eighth match or after any other fresh press.
     */
    static int testModeKeyIndex;
    /**
     * Allows one page turn of a long level intro on screen 30; screen 9 sets it back to true on
     * every loading tick, so each level gets its own single turn.
     */
    private boolean introCanTurnPage = true;
    /**
     * Per-class byte tables read by lookupParam: each row is one column and is indexed by class
     * id. loadGlobalStep fills rows 0 to 4 from the /c stream, each with columnCount entries.
     */
    static byte[][] classParams = new byte[6][];
    /**
     * One int per class id, returned by lookupParam when the column argument is negative.
     */
    static int[] classAttributes;
    /**
     * Highest sprite index: sprites and spriteFrames get lastSpriteSlot + 1 entries, and
     * spriteCount takes this value so screen 9 can drop the entry at that index once a level has
     * loaded.
     */
    static int lastSpriteSlot;
    /**
     * Sprites from this index up belong to one level: loadLevelStep loads them from /ab when the
     * level's bit in levelSpriteMasks is set, and unloadLevel drops them again.
     */
    static int firstLevelSprite;
    /**
     * The same split for spriteFrames: entries from this index up come from /ib for each level and
     * are dropped by unloadLevel, while loadGlobalStep fills the entries from 0 once from /ia.
     */
    static int firstLevelImage;
    /**
     * Number of entries in tileImages, so every sheet id a map layer names must be below it.
     */
    static int tileImageCount;
    static int levelCount;
    /**
     * Per level, the number appended to "/m" to name the map resource that loadLevelStep opens.
     */
    static byte[] levelMaps;
    static byte[] levelFlagBytes;
    /**
     * Per-level 64-bit masks: bit i of levelSpriteMasks[level] asks for sprite i and bit i of
     * levelImageMasks[level] for spriteFrames entry i, so those indices must stay below 64.
     */
    static long[] levelSpriteMasks;
    static long[] levelImageMasks;
    /**
     * A third 64-bit mask per level, read from /c right after the other two.
     */
    static long[] levelEndMasks;
    /**
     * Text table from chunk 0 of /t; menus, footers and screens refer to entries by fixed index,
     * and string 82 has the version put in by loadStringTable.
     */
    static String[] strings;
    static Sprite[] sprites;
    /**
     * Images per slot: entry 0 is the image as stored and, for compact records, entry 1 its
     * horizontal mirror built by loadMirroredImage; a chunk holding a complete image file gets a
     * single entry.
     */
    static Image[][] spriteFrames;
    static int hudSprite;
    static int statsSprite;
    /**
     * Tile sheets by id, each with the normal image at 0 and the mirrored one at 1; drawTileRegion
     * picks between them by the top bit of the tile byte.
     */
    static Image[][] tileImages;
    /**
     * Whether the blinking badge on the main menu has been seen; stored in save byte 0x21 and set
     * the first time screen 33 opens.
     */
    static boolean newShown = false;
    /**
     * Fixed pool of 40 objects created once; a slot number from 0 to 39 names the same GameObject
     * instance for the rest of the run.
     */
    static GameObject[] objects;
    /**
     * Forward links shared by two lists: a slot is either in the used list starting at usedHead or
     * in the free list starting at freeHead, never in both, and -1 ends a list.
     */
    static short[] nextSlot;
    /**
     * Backward links of the same two lists, so freeObject can unlink a slot from the middle of the
     * used list without walking it.
     */
    static short[] prevSlot;
    /**
     * First live slot, or -1 when nothing is live; allocObject pushes new objects at the front, so
     * the used walk visits the newest object first.
     */
    static int usedHead;
    /**
     * First free slot, or -1 when all 40 are in use, which makes allocObject return null.
     */
    static int freeHead;
    /**
     * Links of the draw list that drawWorld rebuilds every frame from the visible live objects;
     * entries are only meaningful during that frame.
     */
    static short[] drawNext;
    /**
     * The next live slot, saved by updateWorld before each object updates, so the walk can go on
     * even if that update frees the object and relinks its slot into the free list.
     */
    static int tempNext;
    /**
     * Negative handle per slot for objects not tied to level data, -(slot + 64 * n) with n
     * starting at 1. Negating and masking with 0x3f gives the slot back, and each free subtracts
     * 64 so an older handle stops matching: slot 5 starts at -69 (69 & 63 = 5), and after one free
     * it is -133 (133 & 63 = 5), so -69 no longer finds it.
     */
    static int[] freeHandles;
    static int objectCount;
    /**
     * Number of map layers in the current level, read as the first byte of the map resource.
     */
    static int tileSetCount;
    /**
     * Per layer, the id of the tileImages sheet the layer draws from.
     */
    static int[] tileSetIds;
    /**
     * Layer sizes in tiles; drawTileRegion, cellMaskFor and updateCamera all use layer 0's size
     * for the whole map.
     */
    static int[] tileCountsX;
    static int[] tileCountsY;
    /**
     * One byte per tile, row-major: bit 7 marks a mirrored tile, the low seven bits pick the tile
     * in the sheet, and 127 means nothing is drawn there.
     */
    static byte[][] tileData;
    /**
     * Tiles per row of each layer's sheet, that is, the sheet width divided by 8; layer 2 never
     * gets a value because it is never drawn.
     */
    static int[] tileSizes;
    /**
     * Layer sizes in pixels, eight per tile; layer 0's values bound the camera and the cell grid.
     */
    static int[] tilePixelWidths;
    static int[] tilePixelHeights;
    /**
     * While false, drawMapTiles paints the view black instead of copying tiles.
     */
    static boolean mapLoaded;
    /**
     * Asks updateViewport to paint every visible tile into the back buffer on its next call;
     * restoreLevel sets it after rebuilding a level.
     */
    static boolean fullRedraw;
    /**
     * Inclusive tile range currently painted in the back buffer; updateViewport compares it with
     * the range the camera needs and paints only the difference.
     */
    static int viewLeftTile;
    static int viewRightTile;
    static int viewTopTile;
    static int viewBottomTile;
    /**
     * Back buffer size, 136 by 168 pixels: 17 tile columns and 21 tile rows, room for the 17
     * columns and 19 rows updateViewport keeps painted. Tile (x, y) lives at (8x mod 136, 8y mod
     * 168), so the buffer wraps in both directions.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Tile cache while playing; menus and splash screens also use it as an off-screen page that
     * paint copies to the display.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    /**
     * Set by updateViewport when it painted anything this frame.
     */
    static boolean viewChanged;
    /**
     * World-pixel bounds of the tile range held in the back buffer, refreshed whenever viewChanged
     * is set.
     */
    static int clipLeft;
    static int clipRight;
    static int clipTop;
    static int clipBottom;
    /**
     * Number of scripted sequences in the level, read by loadLevelStep.
     */
    static int sequenceCount;
    /**
     * Per sequence, the tick count at which updateWorld ends it.
     */
    static short[] sequenceLengths;
    static byte[] sequenceActorCounts;
    /**
     * Per sequence, the level-slot ids of its actors; the actor at position i gets animIndex i
     * while the sequence runs.
     */
    static short[][] sequenceActors;
    /**
     * Per sequence and actor, the script bytes, eight per step.
     */
    static byte[][][] sequenceData;
    /**
     * Sequence running or about to start, -1 for none; when it is set while sequenceTick is below
     * 0, the next updateWorld starts it.
     */
    static int activeSequence;
    /**
     * Ticks run in the active sequence, -1 before it starts; startActiveSequence holds it at 0
     * while creating the actors and then sets 1.
     */
    static int sequenceTick = -1;
    /**
     * Script clock, three units per tick: it is 3 right after the start and grows by 3 on each
     * later updateWorld.
     */
    static int sequenceTime;
    /**
     * Level slot of the object that triggered the sequence; endSequence releases the object found
     * through it.
     */
    static int sequenceTriggerSlot;
    static GameObject sequenceTrigger;
    /**
     * Shows the letterbox bars of drawScrollArea during a sequence; while it is set, updateWorld
     * wipes the keys every frame.
     */
    static boolean showSeqPanel;
    /**
     * Camera target candidates for the current frame and their costs; a candidate replaces the
     * best only with a lower cost, and since the best cost starts each frame at 0, only negative
     * costs can override following the player.
     */
    static int bestX;
    static int bestY;
    static int bestXCost;
    static int bestYCost;
    /**
     * One-shot horizontal limits for the view centre in world pixels; updateCamera applies each at
     * most once and then puts it back to its open value.
     */
    static int clampMinX;
    static int clampMaxX;
    /**
     * Top-left corner of the view in world pixels.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Smoothed camera velocity in pixels per frame, carried between frames in smooth mode.
     */
    static int cameraVelX;
    static int cameraVelY;
    /**
     * Camera rectangle as {left, top, right, bottom}, 128 by 144 pixels; updateWorld spawns and
     * frees objects by their overlap with it.
     */
    static short[] viewRect = new short[4];
    /**
     * Number of object records in levelData, and the length of the per-slot arrays below.
     */
    static int levelSlotCount;
    /**
     * Object records packed back to back; as read here each has a class id in bytes 0-1, flags in
     * bytes 2-3 and a box in bytes 10-17, and its size is 18 plus twice the class's column-0
     * parameter.
     */
    static byte[] levelData;
    /**
     * Start of each record in levelData; being shorts, offsets above 32767 would turn negative, so
     * levelData must stay under that size.
     */
    static short[] levelOffsets;
    /**
     * Chunk of /t holding this level's strings, or negative when the level has none.
     */
    static int levelNameIndex;
    /**
     * This level's strings; screen 30 takes its intro text from here.
     */
    static String[] levelNames;
    /**
     * Current level counted from 0; 6 means the last level has been completed.
     */
    static int levelIndex;
    /**
     * Save slot in use, 0 or 1; it selects the 16-byte block of saveData starting at 1 + 16 *
     * saveSlot.
     */
    static int saveSlot;
    /**
     * Per level slot, the pool slot of its live object, or -1 when none is live.
     */
    static short[] objectSlots;
    /**
     * Per level slot, the 128-pixel map cells its box touches, from cellMaskFor.
     */
    static long[] objectCellMasks;
    /**
     * Checkpoint copy of levelData, written by snapshotState and copied back by restoreLevel.
     */
    static byte[] levelDataSaved;
    /**
     * Copy of levelData as loaded, copied back by restartLevel to rebuild the level from scratch.
     */
    static byte[] levelDataInitial;
    /**
     * Stats the level starts with; they are stored in the slot and put back by restartLevel.
     */
    static int startCollected;
    static int startLives;
    static int startMaxHealth;
    /**
     * Toggled by the key pattern on the main menu; it opens every level with full stats and keeps
     * finishLevel from saving.
     */
    static boolean testMode = false;
    /**
     * Set for level-select play without saving: a finished level then moves straight on to the
     * next one.
     */
    static boolean advanceLevel = false;
    /**
     * Set when the level is complete; screen 10 then scores, saves and leaves the level.
     */
    static boolean levelDone;
    /**
     * Rows the world view is moved down on screen, leaving a strip above it for the HUD;
     * restoreLevel sets 16.
     */
    static int viewOffsetY;
    /**
     * Screen shake: while shakeTicks counts down, updateCamera moves the view by shakeDir pixels,
     * flipping its sign every frame.
     */
    static boolean shaking = false;
    static int shakeTicks = 0;
    static int shakeDir = 4;
    /**
     * Height of the black bars drawWorld lays over the view; 0 draws none.
     */
    static int blackBarHeight;
    /**
     * First phase of the two-step exit: run() leaves its loop once this is set and then calls
     * exitGame a second time.
     */
    static boolean exitRequested;
    /**
     * While set, run() stops asking for repaints and just yields.
     */
    public static boolean paintPaused;
    /**
     * Handshake with run(): set before each repaint request and cleared at the end of paint, so
     * run() waits for one frame to finish before asking for the next.
     */
    public static boolean paintDone;
    /**
     * Highest level opened in the slot, counted from 1; it becomes 7 after the last level and
     * reads 0 in a slot never played.
     */
    static int levelReached;
    /**
     * Whether either slot has progress, as decided by checkSaveData.
     */
    static boolean hasSave;
    /**
     * Whether this run records progress; the level-select path turns it off.
     */
    static boolean saveEnabled;
    /**
     * Stored in save byte 0: 1 on a fresh record, raised by finishLevel up to 2 when slot 0
     * completes all levels.
     */
    static int progressStage;
    /**
     * Index of the level just completed, or -1 when that completion raised the progress stage,
     * which makes screen 29 go on to screen 60.
     */
    static int levelMarker;
    /**
     * Score of the last finished level: 10 per small pickup, 1000 per big one and 2000 per bonus.
     */
    static int scoreTotal;
    /**
     * Best stored score for the level, replaced by scoreTotal when saving if lower.
     */
    static int bestScore;
    /**
     * Held open only while saveRecords runs.
     */
    static RecordStore recordStore;
    /**
     * Save record of 34 bytes: byte 0 is the progress stage, bytes 1-16 and 17-32 are the two
     * slots (level reached, lives, max health, collected, then six big-endian best scores of 2
     * bytes), and byte 0x21 is the badge flag.
     */
    static byte[] saveData = new byte[0x22];
    /**
     * The one open resource stream; every read helper goes through it, so only one resource can be
     * read at a time and setInput closes the previous one.
     */
    static DataInputStream dataStream;
    /**
     * Index of the next chunk or layer the current loading stage handles; stages that loop on it
     * reset it first.
     */
    static int loadIndex;
    /**
     * Bytes of chunk data already consumed after the table, so loadLevelStep knows how far to skip
     * to reach the next wanted chunk.
     */
    static int chunkPos;
    static int chunkCount;
    /**
     * chunkCount + 1 entries: entry 0 is 0 and entry i + 1 is where chunk i ends, both counted
     * from the end of the table.
     */
    static int[] chunkOffsets;
    /**
     * Key masks held as of the last updateKeys call; isKeyDown reads it.
     */
    static int prevKeys;
    /**
     * Masks that went down between the last two updateKeys calls; isKeyPressed reads it.
     */
    static int newKeys;
    /**
     * Holds a mask for one frame when that mask is pressed twice within four frames.
     */
    static int tapKeys;
    static int tapCandidate;
    /**
     * Frames since tapCandidate was pressed.
     */
    static int tapAge;
    /**
     * Raw mask from key events, set by keyPressed and cleared by keyReleased; updateKeys samples
     * it once per paint.
     */
    static int keyState;
    /**
     * Times of the last accepted and the last received key press, used by the 100 ms debounce in
     * keyPressed.
     */
    static long prevKeyTime = 0L;
    static long lastKeyTime = 0L;
    /**
     * Trig tables of 33, 65 and 65 shorts, read from /c by loadGlobalStep.
     */
    static short[] sineTable = new short[33];
    static short[] cosTable = new short[65];
    static short[] tanTable = new short[65];
    static Random random = new Random();
    /**
     * Scratch values for turning one image record into PNG bytes, filled by readImageInfo and
     * computeImageSizes; they describe one image at a time, so image building cannot be
     * interleaved.
     */
    static int imageWidth = 0;
    static int imageHeight = 0;
    static int bitDepth = 0;
    static int paletteSize = 0;
    static int transparentFlag = 0;
    static int scanlineSize = 0;
    static int transparencySize = 0;
    static int bufferSize = 0;
    static int infoSize = 0;
    static int bufferOffset = 0;
    /**
     * 256-entry CRC-32 table, built on first use by initCrcTable.
     */
    static int[] crcTable;
    /**
     * PNG bytes being built; bufferOffset is the next write position in it.
     */
    static byte[] imageBuffer = null;
    /**
     * Sound setting from the start prompt and the menus; while false, playSound returns at once.
     */
    static boolean soundOn;
    /**
     * Track started last, or -1 after stopSound; screen 10 checks it against tracks 6 and 7.
     */
    static int playingTrack = -1;
    /**
     * Track started most recently, kept after stopping; playSound replays it without releasing its
     * player.
     */
    static int lastTrack = -1;
    private static Player currentPlayer = null;
    /**
     * One MIDI player per chunk of /sou, indexed by track number.
     */
    private static Player[] players;
    /**
     * Pixels between text lines in drawText and the level list.
     */
    static int lineSpacing = 9;
    /**
     * Menu contents as string ids; the last entry is the title that drawMenu puts in the header,
     * so a menu of n entries shows n - 1 items. On screen 7 entry 43 may be rewritten in place to
     * 83 or 84.
     */
    static final int[] pauseMenu = {2, 3, 9, 38, 32, 40, 42};
    static final int[] mainMenuContinueExtra = {33, 34, 35, 43, 9, 73, 38, 39, 40, 32};
    static final int[] mainMenuNoSaveExtra = {33, 43, 9, 38, 39, 40, 32};
    static final int[] mainMenuSavedExtra = {33, 35, 43, 9, 73, 38, 39, 40, 32};
    static final int[] mainMenuSaved = {33, 35, 9, 73, 38, 39, 40, 32};
    static final int[] mainMenuContinue = {33, 34, 35, 9, 73, 38, 39, 40, 32};
    static final int[] mainMenuNoSave = {33, 9, 38, 39, 40, 32};
    static final int[] slotMenu = {46, 47, 45};
    static final int[] levelIntroTexts = {7, 1, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1};
    /**
     * Character index where the current page of text starts.
     */
    static int textScrollY;
    /**
     * Set by drawText to where the next page begins, or 0 when the text ended; screens copy it
     * into textScrollY to turn a page.
     */
    static int textScrollX;
    /**
     * Four colour versions of the font, built from one record with palettes 0 to 3; the font
     * argument of drawText picks one.
     */
    static Image[] fontImages;
    /**
     * Four bytes per glyph: x and y in the font image, then width and height.
     */
    static byte[] fontMetrics;
    /**
     * Eight (dx, dy) pairs around a point; drawing a string once at each in font 0 and then on top
     * in another font outlines it.
     */
    static final int[] textOffsets = {-1, 0, 1, 0, 0, 1, 0, -1, -1, 1, -1, -1, 1, -1, 1, 1};
    /**
     * Nonzero makes drawHud redraw and then clear it; 0x1111 is the value used to force that
     * redraw.
     */
    static int dirtyFlags;
    /**
     * Tells the current screen to repaint its static content; set by setScreen and showNotify and
     * cleared by the screen once drawn.
     */
    static boolean repaintNeeded = false;
    /**
     * Percent loaded, 0 to 100, for the running load; it also selects the next step inside
     * loadGlobalStep and loadLevelStep.
     */
    static int loadProgress = 0;
    /**
     * Screen that paint runs; it starts at 1 so the first paint loads strings and sounds.
     */
    static int screenId = 1;
    /**
     * Screen that confirmation and help screens return to.
     */
    static int lastScreenId;
    /**
     * String id of the last command accepted by handleMenuAction; the slot screen reads it to tell
     * a new game (33), a continue (34) and level select (35) apart.
     */
    static int lastCommand;
    /**
     * Paints since the last setScreen, 1 on a screen's first paint.
     */
    static int screenTicks = 0;
    /**
     * Sprite whose frame 5 marks the end of the loading bar.
     */
    static int loadingSprite;
    /**
     * Message shown in the status bar during play; while it is set only objects of type 0 animate
     * and update, and its first character picks a portrait.
     */
    static String messageText;
    static int savedMenuIndex = -1;
    /**
     * Selected entry of the current screen's menu.
     */
    static int menuIndex;
    /**
     * Whether the title tune has been started, so setScreen(7) does not start it again; cleared
     * when a level starts loading.
     */
    static boolean introDone = false;
    /**
     * Target of the drawing helpers: the display graphics inside paint, or backGraphics while a
     * screen prepares a page off screen.
     */
    static Graphics currentGraphics;
    /**
     * Guards paint against running twice at once.
     */
    static boolean painting;
    static boolean pauseHandled;
    static boolean restartAsked;
    /**
     * Set while the skip prompt of a sequence is shown; screen 10 clears it once sequenceTick is 0
     * or below.
     */
    static boolean pendingAction = false;
    /**
     * Fire key sampled once per frame by screen 10 before the world updates.
     */
    static boolean firePressed;
    /**
     * Level music state: musicStarted once the level track was requested, loadingMusic after a
     * pause so the track restarts, musicReady once the player has settled.
     */
    static boolean musicStarted = false;
    static boolean loadingMusic = false;
    static boolean musicReady = false;
    /**
     * -1 until global loading sets it to lastSpriteSlot.
     */
    static int spriteCount = -1;
    /**
     * Animation position of the sequence bars: scrollDir -1 closes them, 1 opens them, 0 holds
     * them open at position 0.
     */
    static int scrollPos;
    static int scrollDir;
    /**
     * With the bars nearly closed, shows string 27 in the middle of the screen.
     */
    static boolean scrollFlag;
    static int rewardMode;

    // column >= 0 reads a per-class byte table, otherwise the int table
    static int lookupParam(int id, int column) {
        if (column >= 0) {
            return classParams[column][id];
        }
        return classAttributes[id];
    }

    /**
     * Builds the pool once from start(); resetObjects must run before the first allocation, since
     * it is what builds the free list.
     */
    private static void initObjects() {
        objects = new GameObject[40];
        nextSlot = new short[40];
        prevSlot = new short[40];
        drawNext = new short[40];
        freeHandles = new int[40];
        for (int i = 0; i < 40; i++) {
            objects[i] = new GameObject();
        }
    }

    /**
     * Puts every slot back in the free list in the order 0, 1, ..., 39 and empties the used list
     * without calling despawn; each object is reset and its handle set back to -(i + 64).
     */
    private static void resetObjects() {
        objectCount = 0;
        for (int i = 0; i < 40; i++) {
            nextSlot[i] = (short) (i + 1);
            prevSlot[i] = (short) (i - 1);
            objects[i].index = -1;
            objects[i].reset();
            freeHandles[i] = -i - 64;
        }
        prevSlot[0] = -1;
        // The loop gives slot 0 a backward link of -1 already, but slot 39 a forward link of 40,
        // which this line cuts.
        nextSlot[39] = -1;
        usedHead = -1;
        freeHead = 0;
    }

    /**
     * Takes the slot at the head of the free list, so the most recently freed slot is reused
     * first. A level slot is refused if it already has a live object or has attribute 2, unless
     * stateMode is set, which getOrCreateObject uses to force an object into being; a negative
     * levelSlot makes a dynamic object. The object's spawn must also agree. On null (pool full or
     * refused) the lists are untouched.
     */
    static GameObject allocObject(int levelSlot, boolean stateMode) {
        short slot;

        slot = (short) freeHead;
        if (slot < 0) {
            return null;
        }
        if ((levelSlot < 0 || stateMode || (!(objectSlots[levelSlot] >= 0) && !hasAttribute(levelSlot, 2))) && objects[slot].spawn(slot, levelSlot)) {
            if (levelSlot >= 0) {
                objectSlots[levelSlot] = slot;
            } else {
                // A dynamic object keeps its handle in bank, which findObjectSlot and freeObject
                // later tell from a level slot by its sign.
                levelSlot = objects[slot].bank = freeHandles[slot];
            }
            // Unlinks the slot from the free list head and pushes it onto the used list head.
            freeHead = nextSlot[slot];
            if (freeHead >= 0) {
                prevSlot[freeHead] = -1;
            }
            nextSlot[slot] = (short) usedHead;
            if (usedHead >= 0) {
                prevSlot[usedHead] = slot;
            }
            usedHead = slot;
            objectCount++;
            // For dynamic objects levelSlot now holds the negative handle, so activate() runs only
            // for objects that come from level data; create() activates dynamic ones itself.
            if (levelSlot >= 0) {
                objects[slot].activate();
            }
            return objects[slot];
        } else {
            return null;
        }
    }

    /**
     * Frees only when despawn agrees; otherwise returns null and nothing changes. A level object
     * loses its mapping so updateWorld can spawn it again later, and a dynamic object's handle
     * moves on by 64 so stale handles miss. The slot goes to the front of the free list and the
     * reset object is returned.
     */
    static GameObject freeObject(int slot) {
        if (objects[slot].despawn()) {
            int bank = objects[slot].bank;
            if (bank >= 0) {
                objectSlots[bank] = -1;
            } else {
                freeHandles[slot] -= 64;
            }
            if (prevSlot[slot] >= 0) {
                nextSlot[prevSlot[slot]] = nextSlot[slot];
            } else {
                usedHead = nextSlot[slot];
            }
            if (nextSlot[slot] >= 0) {
                prevSlot[nextSlot[slot]] = prevSlot[slot];
            }
            prevSlot[slot] = -1;
            nextSlot[slot] = (short) freeHead;
            if (freeHead >= 0) {
                prevSlot[freeHead] = (short) slot;
            }
            freeHead = slot;
            objectCount--;
            objects[slot].reset();
            return objects[slot];
        } else {
            return null;
        }
    }

    /**
     * Gives the pool slot for a level slot (non-negative) or a handle (negative), or -1. For
     * handle -133, 133 & 0x3f = 5, and it finds slot 5 only while freeHandles[5] is still -133.
     */
    static int findObjectSlot(int slot) {
        if (slot >= 0) {
            return objectSlots[slot];
        }
        int id = -slot & 0x3f;
        if (slot == freeHandles[id]) {
            return id;
        } else {
            return -1;
        }
    }

    /**
     * Gives the live object for a level slot or handle; a level slot with no live object is
     * allocated in stateMode even when off screen and has flag 2 cleared, while an unknown handle
     * gives null.
     */
    static GameObject getOrCreateObject(int id) {
        int slot;

        slot = findObjectSlot(id);
        if (slot < 0) {
            if (id >= 0) {
                GameObject obj;
                obj = allocObject(id, true);
                obj.clearFlags(2);
                return obj;
            } else {
                return null;
            }
        } else {
            return objects[slot];
        }
    }

    private static void initFrameBuffer() {
        screenWidth = 136;
        screenHeight = 168;
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        DirectUtils.getDirectGraphics(backGraphics);
    }

    /**
     * Drops the map layer arrays and the collision data when a level is unloaded.
     */
    private static void clearMapArrays() {
        tileCountsX = null;
        tileCountsY = null;
        tilePixelWidths = null;
        tilePixelHeights = null;
        GameObject.collisionData = null;
        tileData = null;
        tileSizes = null;
        tileSetIds = null;
    }

    /**
     * Works out the tile range the camera needs, columns left to left + 16 and rows top to top +
     * 18 inclusive, and paints into the back buffer only tiles not in the previous range. Columns
     * are handled first across the new row range, then rows across the new column range. Moving
     * from columns 10-26 to 11-27 paints just column 27.
     */
    private static void updateViewport(int cameraX, int cameraY) {
        boolean wasFull;
        int right;
        int bottom;

        wasFull = fullRedraw;
        fullRedraw = false;
        int left;
        left = cameraX / 8;
        right = left + 16;
        int top;
        top = cameraY / 8;
        bottom = top + 18;
        viewChanged = false;
        // On a full redraw the whole range is painted and stored first, so the two checks below
        // then find nothing left to do.
        if (wasFull) {
            drawTileRegion(left, top, right, bottom);
            viewLeftTile = left;
            viewTopTile = top;
            viewRightTile = right;
            viewBottomTile = bottom;
            viewChanged = true;
        }
        if (viewLeftTile != left || viewRightTile != right) {
            // horizontal scroll: redraw newly exposed columns
            int x0;
            int x1;
            if (viewLeftTile < left) {
                // Scrolling right paints from one past the old right edge to the new one;
                // scrolling left paints from the new left edge to one before the old one.
                x0 = viewRightTile + 1;
                x1 = right;
            } else {
                x0 = left;
                x1 = viewLeftTile - 1;
            }
            drawTileRegion(x0, top, x1, bottom);
            viewLeftTile = left;
            viewRightTile = right;
            viewChanged = true;
        }
        if (viewTopTile != top || viewBottomTile != bottom) {
            // vertical scroll: redraw newly exposed rows
            int y0;
            int y1;
            if (viewTopTile < top) {
                y0 = viewBottomTile + 1;
                y1 = bottom;
            } else {
                y0 = top;
                y1 = viewTopTile - 1;
            }
            drawTileRegion(left, y0, right, y1);
            viewTopTile = top;
            viewBottomTile = bottom;
            viewChanged = true;
        }
        // Tiles 11 to 27, for example, give clipLeft 88 and clipRight 224.
        if (viewChanged) {
            clipLeft = viewLeftTile << 3;
            clipRight = (viewRightTile + 1) << 3;
            clipTop = viewTopTile << 3;
            clipBottom = (viewBottomTile + 1) << 3;
        }
    }

    /**
     * Copies the 128 by 144 view at world position (offsetX, offsetY) out of the wrapping back
     * buffer, in two or four pieces when it crosses the buffer's right or bottom edge. For offsetX
     * 120 without vertical wrap, x0 is 120 and x1 is 248 mod 136 = 112, so 16 columns from buffer
     * x 120 go to screen x 0 and 112 columns from buffer x 0 go to screen x 16.
     */
    private static void drawMapTiles(Graphics g, int offsetX, int offsetY) {
        int x0;
        int y0;
        int x1;
        int y1;

        if (!mapLoaded) {
            g.setColor(0);
            g.setClip(0, 0, 128, 144);
            g.fillRect(0, 0, 128, 144);
            return;
        }
        x0 = offsetX % screenWidth;
        y0 = offsetY % screenHeight;
        x1 = (offsetX + 128) % screenWidth;
        y1 = (offsetY + 144) % screenHeight;
        // x1 > x0 means no horizontal wrap, which is possible because the view (128) is narrower
        // than the buffer (136); rows compare 144 against 168 the same way.
        if (x1 > x0) {
            if (y1 > y0) {
                drawViewRegion(g, x0, y0, 128, 144, 0, 0);
            } else {
                drawViewRegion(g, x0, y0, 128, 144 - y1, 0, 0);
                drawViewRegion(g, x0, 0, 128, y1, 0, 144 - y1);
            }
        } else if (y1 > y0) {
            drawViewRegion(g, x0, y0, 128 - x1, 144, 0, 0);
            drawViewRegion(g, 0, y0, x1, 144, 128 - x1, 0);
        } else {
            drawViewRegion(g, x0, y0, 128 - x1, 144 - y1, 0, 0);
            drawViewRegion(g, x0, 0, 128 - x1, y1, 0, 144 - y1);
            drawViewRegion(g, 0, y0, x1, 144 - y1, 128 - x1, 0);
            drawViewRegion(g, 0, 0, x1, y1, 128 - x1, 144 - y1);
        }
    }

    /**
     * The clip limits the draw to the destination rectangle, and the whole buffer is placed so
     * that (srcX, srcY) lands on (destX, destY); anchor 20 is TOP | LEFT.
     */
    private static void drawViewRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(backBuffer, destX - srcX, destY - srcY, 20);
    }

    /**
     * Paints columns left..right and rows top..bottom into the back buffer at their wrapped
     * positions, clamped to the map. Each layer except 2 is drawn over the previous ones through
     * an 8 by 8 clip. Every layer is indexed with layer 0's width, so drawn layers must share
     * layer 0's size.
     */
    private static void drawTileRegion(int left, int top, int right, int bottom) {
        int tileY;
        int screenY;
        int tileX;
        int screenX;

        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= tileCountsX[0]) {
            right = tileCountsX[0] - 1;
        }
        if (bottom >= tileCountsY[0]) {
            bottom = tileCountsY[0] - 1;
        }
        // Wrapped buffer position of the first tile; px and screenY wrap again as the loops cross
        // the buffer edge.
        screenX = (left << 3) % screenWidth;
        screenY = (top << 3) % screenHeight;
        for (tileY = top; tileY <= bottom; tileY++) {
            int px = screenX;
            for (tileX = left; tileX <= right; tileX++) {
                int idx = tileCountsX[0] * tileY + tileX;
                for (int n = 0; n < tileSetCount; n++) {
                    if (n != 2) {
                        int raw = tileData[n][idx] & 0xff;
                        int flip = 0;
                        if ((raw & 0x80) != 0) {
                            flip = 2;
                        }
                        int val = raw & 0x7f;
                        if (val != 127) {
                            // Tile number to sheet position: with 16 tiles per sheet row, tile 18
                            // sits at x 16, y 8.
                            int y = (val / tileSizes[n]) << 3;
                            int x = (val % tileSizes[n]) << 3;
                            Image img;
                            if (flip == 2) {
                                img = tileImages[tileSetIds[n]][1];
                                // The mirrored sheet is flipped as a whole, so the column is
                                // reflected: in a 128-pixel-wide sheet, x 16 becomes 128 - 16 - 8
                                // = 104.
                                x = img.getWidth() - x - 8;
                            } else {
                                img = tileImages[tileSetIds[n]][0];
                            }
                            backGraphics.setClip(px, screenY, 8, 8);
                            backGraphics.drawImage(img, px - x, screenY - y, 20);
                        }
                    }
                }
                px += 8;
                if (px >= screenWidth) {
                    px -= screenWidth;
                }
            }
            screenY += 8;
            if (screenY >= screenHeight) {
                screenY -= screenHeight;
            }
        }
    }

    /**
     * Linear search; an actor listed in several sequences gives the lowest-numbered one, and -1
     * means it is in none.
     */
    static int findSequenceForActor(int actorId) {
        for (int i = 0; i < sequenceCount; i++) {
            for (int j = 0; j < sequenceActorCounts[i]; j++) {
                if (sequenceActors[i][j] == actorId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts activeSequence: clears animIndex on every live object so only the actors run scripts,
     * then gets or creates each actor, even off screen, and gives it its position and frame 0
     * before its first script step. sequenceTrigger must already be set, because its value 0x12 is
     * read at the end.
     */
    private static void startActiveSequence() {
        for (int idx = usedHead; idx >= 0; idx = nextSlot[idx]) {
            objects[idx].animIndex = -1;
        }
        // sequenceTick and sequenceTime are 0 while the actors run their first step and become 1
        // and 3 afterwards.
        sequenceTick = 0;
        sequenceTime = 0;
        messageText = null;
        for (int i = 0; i < sequenceActorCounts[activeSequence]; i++) {
            int id = sequenceActors[activeSequence][i];
            GameObject obj = getOrCreateObject(id);
            obj.animIndex = i;
            obj.frameIndex = 0;
            obj.playScript();
        }
        sequenceTick = 1;
        sequenceTime = 3;
        // Bit 0 of the trigger's value 0x12 set means this sequence shows no letterbox bars.
        if ((sequenceTrigger.readValue(0x12) & 1) == 0) {
            showSeqPanel = true;
        }
    }

    /**
     * Tears down the running sequence and releases the object that triggered it. dirtyFlags
     * 0x1111 forces the HUD to redraw in full.
     */
    private static void endSequence() {
        activeSequence = -1;
        sequenceTick = -1;
        int slot;
        // The trigger is found again through its level slot, so it is released only if that slot
        // still has a live object.
        slot = objectSlots[sequenceTriggerSlot];
        if (slot >= 0) {
            objects[slot].release(false);
        }
        sequenceTriggerSlot = -1;
        sequenceTrigger = null;
        showSeqPanel = false;
        messageText = null;
        pauseHandled = true;
        // Only a player that took part in the sequence, with animIndex 0 or more, is settled back.
        if (GameObject.player.animIndex >= 0) {
            GameObject.player.settle(0);
        }
        dirtyFlags = 0x1111;
    }

    /**
     * The message's first character must be a digit: 0 to 2 pick a portrait frame, other digits
     * show none, and a non-digit throws NumberFormatException, which paint catches. The text is
     * drawn on a 20-row bar from textScrollY, in up to two lines of about 21 characters.
     */
    private static void drawStatusBar(String txt) {
        fillFrame(0, 0, 128, 20, 0, 4605510);
        int val;
        val = Integer.parseInt(txt.substring(0, 1));
        if (val >= 0 && val < 3) {
            sprites[hudSprite].drawFrame(0, val, 0, 2, false);
        }
        sprites[lookupParam(8, 1)].drawFrame(0, 47, 118, 2, false);
        drawText(txt, textScrollY, 69, 2, 1, 2, 21, false, 1);
    }

    /**
     * Clears the candidates and the one-shot clamps; restoreLevel runs it so a rebuilt level
     * starts by following the player.
     */
    private static void resetCameraTargets() {
        clampMinX = 0;
        clampMaxX = 0x7fffffff;
        bestXCost = 0;
        bestYCost = 0;
        bestX = -1;
        bestY = -1;
    }

    /**
     * Keeps the cheapest candidate of the frame; during a boss fight updateWorld submits x 110 at
     * cost -5.
     */
    static void considerX(int candX, int cost) {
        if (cost < bestXCost) {
            bestXCost = cost;
            bestX = candX;
        }
    }

    static void considerY(int candY, int cost) {
        if (cost < bestYCost) {
            bestYCost = cost;
            bestY = candY;
        }
    }

    /**
     * Steers the camera toward the best candidate when its cost is negative, otherwise toward the
     * player (posX has 8 fraction bits, hence >> 8) plus the camera offset, 12 rows lower; taking
     * off 64 and 72 makes that the view centre. Smooth mode adds the old velocity and divides by 4
     * across and 6 down: from 100 pixels away with no velocity X gets 100 / 4 = 25, capped to 10,
     * and 8 pixels away with velocity 10 gives 18 / 4 = 4. Candidates are cleared at the end, so
     * they must be resubmitted each frame.
     */
    static void updateCamera(boolean smooth) {
        int targetX;
        int targetY;

        targetX = bestXCost < 0 ? bestX : (GameObject.player.posX >> 8) + GameObject.cameraOffsetX;
        targetY = bestYCost < 0 ? bestY : (GameObject.player.posY >> 8) + GameObject.cameraOffsetY + 12;
        targetX = targetX - 64;
        if (targetX < 0) {
            targetX = 0;
        }
        // The last left edge allowed is map width - 129, so for these bounds to be non-negative
        // the map must be at least 129 pixels wide and 145 high.
        if (targetX >= tilePixelWidths[0] - 128) {
            targetX = tilePixelWidths[0] - 128 - 1;
        }
        targetY = targetY - 72;
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY >= tilePixelHeights[0] - 144) {
            targetY = tilePixelHeights[0] - 144 - 1;
        }
        if (smooth) {
            cameraVelX = targetX - cameraX + cameraVelX;
            cameraVelY = targetY - cameraY + cameraVelY;
            cameraVelX /= 4;
            cameraVelY /= 6;
            if (cameraVelX < -10) {
                cameraVelX = -10;
            }
            if (cameraVelX > 10) {
                cameraVelX = 10;
            }
            cameraX += cameraVelX;
            cameraY += cameraVelY;
        } else {
            cameraX = targetX;
            cameraY = targetY;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        // The clamps act on the view centre, cameraX + 64, and each is reset once it has taken
        // effect.
        if (cameraX + 64 < clampMinX) {
            cameraX = clampMinX - 64;
            clampMinX = 0;
        }
        if (cameraX + 64 > clampMaxX) {
            cameraX = clampMaxX - 64;
            clampMaxX = 0x7fffffff;
        }
        // While shaking, the view moves by 4 pixels up or down on alternate frames until
        // shakeTicks drops below 0, kept inside the map.
        if (shaking) {
            shaking = --shakeTicks >= 0;
            shakeDir = -shakeDir;
            cameraY += shakeDir;
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY >= tilePixelHeights[0] - 144) {
                cameraY = tilePixelHeights[0] - 144 - 1;
            }
        }
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 128);
        viewRect[3] = (short) (cameraY + 144);
        bestXCost = 0;
        bestYCost = 0;
        bestX = -1;
        bestY = -1;
    }

    /**
     * Starts the slot over: level 1 reached, level 0 next, new-game stats with 4 lives in slot 0
     * and 3 in slot 1, and the six stored best scores zeroed; for slot 1, k is 21 and bytes 21 to
     * 32 are cleared. The other slot fields are written later by saveProgress.
     */
    private static void resetSlot() {
        int k;

        levelReached = 1;
        levelIndex = 0;
        startLives = 4 - saveSlot;
        startMaxHealth = 3;
        startCollected = 0;
        bestScore = 0;
        k = 1 + 16 * saveSlot + 4;
        for (int i = 0; i < 6; i++) {
            saveData[k + i * 2 + 1] = 0;
            saveData[k + i * 2] = 0;
        }
    }

    /**
     * Takes a checkpoint: each live object first stores its flags, limited to the bits in
     * 0x300000ff, as value 2, and only then are levelData and the counters copied to their saved
     * versions.
     */
    static void snapshotState() {
        for (int i = usedHead; i >= 0; i = nextSlot[i]) {
            objects[i].writeValue(2, objects[i].flags & 0x300000ff);
        }
        System.arraycopy(levelData, 0, levelDataSaved, 0, levelData.length);
        GameObject.savedLives = GameObject.lives;
        GameObject.savedMaxHealth = GameObject.maxHealth;
        GameObject.savedCollected = GameObject.collected;
        GameObject.savedSmallScoreCount = GameObject.smallScoreCount;
        GameObject.savedBigScoreCount = GameObject.bigScoreCount;
        GameObject.savedBonusScoreCount = GameObject.bonusScoreCount;
        GameObject.savedCountdown = GameObject.countdown;
        GameObject.savedLevelFlags = GameObject.levelFlags;
        GameObject.savedLevelCounter = GameObject.levelCounter;
    }

    /**
     * Rebuilds the level as loaded: empties the pool, releases players left in state 300
     * (prefetched), copies the pristine level data back and resets stats to the level's start
     * values. The checkpoint taken at the end makes a later death return to the level start;
     * restoreLevel must follow to set up the rest.
     */
    private static void restartLevel() {
        resetObjects();
        musicStarted = false;
        loadingMusic = false;
        musicReady = false;
        for (int i = 0; i < 8; i++) {
            if (players[i] != null && players[i].getState() == 300) {
                players[i].deallocate();
            }
        }
        System.arraycopy(levelDataInitial, 0, levelData, 0, levelData.length);
        GameObject.lives = startLives;
        GameObject.maxHealth = startMaxHealth;
        GameObject.collected = startCollected;
        GameObject.smallScoreCount = 0;
        GameObject.bigScoreCount = 0;
        GameObject.bonusScoreCount = 0;
        GameObject.levelFlags = 0;
        GameObject.levelCounter = 0;
        GameObject.pendingObject = null;
        GameObject.countdown = 20;
        snapshotState();
    }

    /**
     * Rolls objects and counters back to the last checkpoint and clears all sequence and camera
     * state; the lives are not rolled back, so a death costs one. It then runs one update so
     * objects in view spawn before the first frame.
     */
    private static void restoreLevel() {
        resetObjects();
        GameObject.levelFlags = 0;
        GameObject.levelCounter = 0;
        GameObject.pendingObject = null;
        GameObject.countdown = 20;
        System.arraycopy(levelDataSaved, 0, levelData, 0, levelData.length);
        GameObject.maxHealth = GameObject.savedMaxHealth;
        GameObject.collected = GameObject.savedCollected;
        GameObject.smallScoreCount = GameObject.savedSmallScoreCount;
        GameObject.bigScoreCount = GameObject.savedBigScoreCount;
        GameObject.bonusScoreCount = GameObject.savedBonusScoreCount;
        GameObject.countdown = GameObject.savedCountdown;
        GameObject.levelFlags = GameObject.savedLevelFlags;
        GameObject.levelCounter = GameObject.savedLevelCounter;
        GameObject.resetStatics();
        GameObject.player = null;
        GameObject.boss = null;
        levelDone = false;
        messageText = null;
        activeSequence = -1;
        sequenceTick = -1;
        sequenceTriggerSlot = -1;
        sequenceTrigger = null;
        showSeqPanel = false;
        scrollDir = 0;
        // Cell masks are recomputed from the restored boxes, since levelData has just been rolled
        // back.
        for (int i = 0; i < levelSlotCount; i++) {
            objectSlots[i] = -1;
            readActorBox(i, GameObject.tempBox);
            objectCellMasks[i] = cellMaskFor(GameObject.tempBox);
        }
        mapLoaded = true;
        fullRedraw = true;
        dirtyFlags = 0x1111;
        viewOffsetY = 16;
        shaking = false;
        shakeTicks = 0;
        shakeDir = 4;
        blackBarHeight = 0;
        resetCameraTargets();
        updateWorld();
        System.gc();
    }

    /**
     * Advances the world one frame: each live object advances its animation and then runs its
     * sequence script or its update, the active sequence starts or ticks, every level slot is
     * spawned or freed against the view, and the camera and back buffer follow.
     */
    private static void updateWorld() {
        boolean seqActive;
        GameObject obj;

        seqActive = sequenceTick >= 0 && activeSequence >= 0;
        if (seqActive && showSeqPanel) {
            // During a sequence with the bars shown, input is wiped every frame so the player
            // cannot act.
            resetKeys();
        }
        for (int idx = usedHead; idx >= 0; idx = tempNext) {
            tempNext = nextSlot[idx];
            obj = objects[idx];
            // While a message is shown, only type 0 objects animate and update; actors in a
            // sequence still run their scripts.
            if (messageText == null || obj.typeId == 0) {
                obj.advanceFrame();
            }
            if (seqActive && obj.animIndex >= 0) {
                obj.playScript();
            } else if (messageText == null || obj.typeId == 0) {
                obj.update();
            }
        }
        if (activeSequence >= 0) {
            if (sequenceTick < 0) {
                startActiveSequence();
            } else {
                sequenceTime += 3;
                sequenceTick++;
                // A sequence of length 40 ends on the updateWorld where sequenceTick reaches 40.
                if (sequenceTick >= sequenceLengths[activeSequence]) {
                    endSequence();
                }
            }
        }
        for (int i = 0; i < levelSlotCount; i++) {
            int offset = levelOffsets[i] + 2;
            // Record flags from bytes 2-3: bit 0x4 keeps the object alive wherever it is, and bit
            // 0x2 keeps it from spawning when its box comes into view. Without either, an object
            // lives only while it overlaps the view, tested with readActorBox before spawning and
            // with the live object's hitBox before freeing.
            int flags = levelData[offset] << 8 | levelData[offset + 1] & 0xff;
            int slot;
            if ((slot = objectSlots[i]) < 0) {
                if ((flags & 0x4) != 0 || (flags & 0x2) == 0 && rectsOverlap(viewRect, readActorBox(i, GameObject.tempBox))) {
                    allocObject(i, false);
                }
            } else if ((flags & 0x4) == 0 && !rectsOverlap(viewRect, objects[slot].hitBox)) {
                freeObject(slot);
            }
        }

        if (GameObject.boss != null) {
            considerX(110, -5);
        }
        // The camera moves first so updateViewport paints the tiles for this frame's position.
        updateCamera(true);
        updateViewport(cameraX, cameraY);
    }

    /**
     * Records completion of a level. levelReached goes up by one, capped at 7. Slot 0
     * finishing all levels raises the progress stage once per stage, up to 2. A negative marker
     * signals that stage-up to the end screens.
     */
    private static void finishLevel() {
        levelIndex++;
        levelMarker = levelIndex;
        levelReached++;
        if (levelReached > 6) {
            levelReached = 7;
        }
        if (levelReached > 6 && saveSlot == 0 && progressStage < 2) {
            progressStage++;
            levelMarker = -1;
        }
        if (!testMode) {
            saveProgress();
        }
    }

    /**
     * Builds a sorted list through drawNext of objects with flag bit 8 and a non-negative
     * drawOrder. Ascending drawOrder means higher values are drawn later, on top. An object is
     * inserted before existing entries of equal value.
     */
    private static void drawWorld(Graphics g) {
        int head;
        head = -1;
        // build a depth-sorted draw list of the visible objects
        for (int i = usedHead; i >= 0; i = nextSlot[i]) {
            int fc;
            // Flag bit 8 marks an object as drawn; the top two flag bits are masked off first.
            if ((fc = objects[i].drawOrder) >= 0 && (objects[i].flags & 0x3fffffff & 8) == 8) {
                int prev;
                int node;

                prev = -1;
                node = head;
                // Walks to the first entry whose drawOrder is not below fc and links the object in
                // front of it.
                while (node >= 0 && objects[node].drawOrder < fc) {
                    prev = node;
                    node = drawNext[node];
                }
                if (prev < 0) {
                    head = i;
                } else {
                    drawNext[prev] = (short) i;
                }
                drawNext[i] = (short) node;
            }
        }
        // Tiles go down first so every object draws over them.
        drawMapTiles(g, cameraX, cameraY);
        int cur;
        for (cur = head; cur >= 0; cur = drawNext[cur]) {
            objects[cur].draw();
        }
        tempNext = cur;
        // Drawn in the translated view space and clipped to its 144 rows: the top bar covers rows
        // 0 to blackBarHeight - 1, and the bottom bar starts at row 160 - blackBarHeight, so it
        // shows only once the height passes 16.
        if (blackBarHeight > 0) {
            g.setColor(0);
            g.setClip(0, 0, 128, 144);
            g.fillRect(0, 0, 128, blackBarHeight);
            g.fillRect(0, 160 - blackBarHeight, 128, blackBarHeight);
        }
    }

    /**
     * Reads bytes 10-17 of the record as four signed big-endian shorts, {left, top, right, bottom}
     * in world pixels, into box, and returns box.
     */
    static short[] readActorBox(int slot, short[] box) {
        int offset;

        offset = levelOffsets[slot];
        offset = offset + 10;
        box[0] = (short) (levelData[offset + 0] << 8 | levelData[offset + 1] & 0xff);
        box[1] = (short) (levelData[offset + 2] << 8 | levelData[offset + 3] & 0xff);
        box[2] = (short) (levelData[offset + 4] << 8 | levelData[offset + 5] & 0xff);
        box[3] = (short) (levelData[offset + 6] << 8 | levelData[offset + 7] & 0xff);
        return box;
    }

    /**
     * True when every requested bit is set: for a slot without a live object the stored record
     * flags are tested, counting only bits in 0x300000ff; for a live object its own flags without
     * the top two bits. A flags argument of 0 is always true.
     */
    private static boolean hasAttribute(int slot, int flags) {
        int objIdx;
        int offset;
        int val;
        int mask;
        int need;

        objIdx = findObjectSlot(slot);
        if (objIdx < 0) {
            offset = levelOffsets[slot];
            offset = offset + 2;
            val = levelData[offset] << 8 | levelData[offset + 1] & 0xff;
            mask = val & flags & 0x300000ff;
            need = flags & 0x300000ff;
            if (mask == need) {
                return true;
            } else {
                return false;
            }
        }
        mask = objects[objIdx].flags & 0x3fffffff & flags;
        need = flags & 0x3fffffff;
        if (mask == need) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One bit per 128 by 128 pixel cell of the map, row by row. A 512 by 256 map has 4 columns and
     * 2 rows; a box from (100, 10) to (300, 140) covers columns 0 to 2 in rows 0 and 1, which sets
     * bits 0-2 and 4-6, giving 0x77. Parts of the box outside the map are clamped away, and the
     * map may have at most 64 cells.
     */
    private static long cellMaskFor(short[] box) {
        long mask = 0L;
        int maxCol = tilePixelWidths[0] - 1 >> 7;
        int maxRow = tilePixelHeights[0] - 1 >> 7;
        int right = box[2] >> 7;
        if (right > maxCol) {
            right = maxCol;
        }
        int bottom = box[3] >> 7;
        if (bottom > maxRow) {
            bottom = maxRow;
        }
        int top = box[1] >> 7;
        if (top < 0) {
            top = 0;
        }
        int left = box[0] >> 7;
        if (left < 0) {
            left = 0;
        }
        int rowStride = maxCol + 1;
        long rowBit = 1L << (top * rowStride);
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                mask |= rowBit << x;
            }
            rowBit <<= rowStride;
        }
        return mask;
    }

    /**
     * Needs midlet set, since an application property is read through it; switches the canvas to
     * full-screen mode.
     */
    public Game() {
        String vendor;
        vendor = midlet.getAppProperty("MIDlet-Vendor");
        if (vendor != null) {
            vendor.indexOf("ExampleSoft");
        }
        setFullScreenMode(true);
    }

    /**
     * Sets up the pool and the back buffer before the game thread starts, because that thread's
     * first repaint already reaches paint on screen 1.
     */
    final void start() {
        initObjects();
        initFrameBuffer();
        loadProgress = 0;
        screenId = 1;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Two phases: a call from paint only sets exitRequested; run() then leaves its loop and calls
     * this again, which destroys the MIDlet from the game thread.
     */
    private static void exitGame() {
        if (!exitRequested) {
            exitRequested = true;
            return;
        }
        midlet.notifyDestroyed();
    }

    /**
     * Frame loop: requests a repaint, then waits until paint has cleared paintDone and 100 ms have
     * passed since the last frame, so frames come at most about ten times a second. If the clock
     * goes backwards, the time wait ends at once.
     */
    public final void run() {
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            if (paintPaused) {
                Thread.yield();
            } else {
                paintDone = true;
                repaint();
                while (paintDone || System.currentTimeMillis() - last < 100 && System.currentTimeMillis() >= last) {
                    Thread.yield();
                }
                last = System.currentTimeMillis();
            }
        }
        exitGame();
    }

    /**
     * With overwrite, saveData is written over record 1; without it, record 1 is read into
     * saveData, or a new record with progress stage 1 is added when the store is empty. hasSave is
     * then recomputed and the store closed. Any exception ends the call quietly before hasSave is
     * recomputed.
     */
    private static void saveRecords(boolean overwrite) {
        try {
            if (overwrite) {
                recordStore = RecordStore.openRecordStore("Shrek3", true);
                recordStore.setRecord(1, saveData, 0, saveData.length);
            } else {
                recordStore = RecordStore.openRecordStore("Shrek3", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, saveData, 0);
                } else {
                    saveData[0] = 1;
                    recordStore.addRecord(saveData, 0, saveData.length);
                }
            }
            hasSave = checkSaveData();
            recordStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * In test mode the save is ignored and every level is open with maximum
     * stats. Otherwise the slot's stats and this level's best score are loaded.
     */
    private static void loadRecords(boolean newGame) {
        if (newGame) {
            saveRecords(false);
        }
        if (testMode) {
            progressStage = 2;
            levelReached = 7;
            GameObject.lives = 9;
            GameObject.maxHealth = 5;
            if (GameObject.player != null) {
                GameObject.player.health = 5;
            }
            GameObject.collected = 0;
            bestScore = 0;
            return;
        } else {
            progressStage = saveData[0];
            levelReached = saveData[1 + 16 * saveSlot];
            startLives = saveData[1 + 16 * saveSlot + 1];
            startMaxHealth = saveData[1 + 16 * saveSlot + 2];
            startCollected = saveData[1 + 16 * saveSlot + 3];
            // Best score of this level, big-endian at 5 + 16 * slot + 2 * levelIndex; slot 1 at
            // level 2 reads bytes 25 and 26.
            bestScore = ((saveData[5 + 16 * saveSlot + levelIndex * 2] & 0xff) << 8) + (saveData[5 + 16 * saveSlot + levelIndex * 2 + 1] & 0xff);
            newShown = saveData[0x21] == 1;
            return;
        }
    }

    /**
     * Stores the slot's stats when saving is on, raises bestScore to scoreTotal if higher, stores
     * the badge flag and writes the record. By the time it runs levelIndex already names the next
     * level, so levelIndex - 1 is the one just finished and its score lands where loadRecords
     * reads it: finishing level 2 in slot 1 writes bytes 25 and 26.
     */
    private static void saveProgress() {
        if (saveEnabled) {
            saveData[0] = (byte) progressStage;
            saveData[1 + 16 * saveSlot] = (byte) levelReached;
            saveData[1 + 16 * saveSlot + 1] = (byte) startLives;
            saveData[1 + 16 * saveSlot + 2] = (byte) startMaxHealth;
            saveData[1 + 16 * saveSlot + 3] = (byte) startCollected;
        }
        if (bestScore < scoreTotal) {
            bestScore = scoreTotal;
        }
        // At level index 0 no level has been finished, so no score is written.
        if (levelIndex > 0) {
            saveData[1 + 16 * saveSlot + 4 + (levelIndex - 1) * 2] = (byte) (bestScore >> 8 & 0xff);
            saveData[1 + 16 * saveSlot + 4 + (levelIndex - 1) * 2 + 1] = (byte) (bestScore & 0xff);
        }
        saveData[0x21] = newShown ? (byte) 1 : (byte) 0;
        saveRecords(true);
    }

    /**
     * flagOnly stores just the badge flag; otherwise the full progress is saved.
     */
    private static void commitSave(boolean flagOnly) {
        if (flagOnly) {
            saveData[0x21] = newShown ? (byte) 1 : (byte) 0;
            saveRecords(true);
        } else {
            saveProgress();
        }
    }

    /**
     * Clears both slots and the badge flag, sets progress stage 1 and writes the record;
     * afterwards no save is reported.
     */
    private static void resetProgress() {
        saveData[0] = 1;
        progressStage = 1;
        for (int i = 1; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveRecords(true);
        hasSave = false;
    }

    /**
     * Bytes 1 and 17 are the levels reached of slots 0 and 1; either above 0 counts as a save.
     */
    private static boolean checkSaveData() {
        if (saveData[1] > 0 || saveData[17] > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes any open stream and drops the chunk table before taking the new stream;
     * setInput(null) just closes the current one.
     */
    private static void setInput(DataInputStream input)
            throws Exception {
        if (dataStream != null) {
            chunkOffsets = null;
            dataStream.close();
        }
        dataStream = input;
    }

    /**
     * Reads the table at the head of the stream: a short count, then count ints giving where each
     * chunk ends, measured from the end of the table. It also resets the chunk walk to position 0
     * and index 0.
     */
    private static void readChunkTable()
            throws Exception {
        chunkPos = 0;
        loadIndex = 0;
        chunkCount = readShort();
        chunkOffsets = new int[chunkCount + 1];
        chunkOffsets[0] = 0;
        for (int i = 1; i < chunkCount + 1; i++) {
            chunkOffsets[i] = readInt();
        }
    }

    // skips bytes by reading them into a scratch buffer
    private static void readBlock(long bytes)
            throws Exception {
        byte[] buf;

        // The whole skip length is allocated at once, so a skip costs that much memory for a
        // moment.
        buf = new byte[(int) bytes];
        readFully(buf);
    }

    static byte readByte()
            throws Exception {
        return dataStream.readByte();
    }

    static void readFully(byte[] buf)
            throws Exception {
        dataStream.readFully(buf);
    }

    static short readShort()
            throws Exception {
        return dataStream.readShort();
    }

    /**
     * Big-endian signed short; the low byte is masked so its sign does not spread into the high
     * byte.
     */
    static short makeShort(byte b1, byte b2) {
        return (short) (b1 << 8 | b2 & 0xff);
    }

    private static int readInt()
            throws Exception {
        return dataStream.readInt();
    }

    private static long readLong()
            throws Exception {
        return dataStream.readLong();
    }

    static void resetKeys() {
        prevKeys = 0;
        newKeys = 0;
        tapKeys = 0;
        tapCandidate = 0;
        tapAge = 0;
        keyState = 0;
    }

    private static int currentKeys() {
        return keyState;
    }

    /**
     * Called once per paint. newKeys gets the masks that are down now but were not last frame. A
     * fresh press equal to the previous one within 4 frames becomes a tap: press at frame 10,
     * release, press again at frame 13, and tapKeys holds that mask on frame 13 only. Any other
     * press starts a new candidate.
     */
    private static void updateKeys() {
        int cur;

        cur = currentKeys();
        newKeys = ~prevKeys & cur;
        prevKeys = cur;
        tapAge++;
        if (newKeys != 0) {
            if (tapCandidate != 0 && tapAge < 4 && tapCandidate == newKeys) {
                tapKeys = newKeys;
                tapCandidate = 0;
                return;
            } else {
                tapAge = 0;
                tapKeys = 0;
                tapCandidate = newKeys;
                return;
            }
        }
        if (tapKeys != 0) {
            tapKeys = 0;
        }
    }

    /**
     * Tests the held state from the last updateKeys, not the raw event state.
     */
    static boolean isKeyDown(int key) {
        if ((prevKeys & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True on any fresh press this frame.
     */
    private static boolean anyKeyPressed() {
        if (newKeys != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when any bit of key was newly pressed this frame, so a combined mask such as 0x60000
     * accepts either of its bits.
     */
    static boolean isKeyPressed(int key) {
        if ((newKeys & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A press within 100 ms of the last accepted one is dropped: presses at 1000 and 1050 ms count
     * once, and one at 1120 ms counts again. The new mask replaces keyState, so only the latest
     * key is seen as held.
     */
    protected final void keyPressed(int key) {
        int mapped;

        lastKeyTime = System.currentTimeMillis();
        if (lastKeyTime - prevKeyTime < 100L) {
            return;
        }
        prevKeyTime = lastKeyTime;
        mapped = mapKey(key);
        keyState = mapped;
    }

    /**
     * Clears the released key's mask and also every mask that was held last frame.
     */
    protected final void keyReleased(int key) {
        int mapped;

        mapped = mapKey(key);
        keyState &= ~(mapped | prevKeys);
    }

    /**
     * Maps a key code to a game mask: each pair of cases, a negative code and a small positive
     * one, shares a mask, and the number keys '0' to '9' with '*' and '#' (codes 48-57, 42, 35)
     * get their own. '5' gives 0x40200, the 0x40000 bit plus 0x200, and '2' gives 65, bit 1 plus
     * 64; unlisted codes give 0.
     */
    private static int mapKey(int key) {
        switch (key) {
            case -6:
            case 21:
                return 0x20000;

            case -7:
            case 22:
                return 0x10000;

            case -5:
            case 20:
                return 0x40000;

            case -4:
            case 5:
                return 8;

            case -1:
            case 1:
                return 1;

            case -3:
            case 2:
                return 4;

            case -2:
            case 6:
                return 2;

            case 48:
                return 16;

            case 50:
                return 65;

            case 53:
                return 0x40200;

            case 54:
                return 8;

            case 56:
                return 2;

            case 42:
                return 0x4000;

            case 35:
                return 0x8000;

            case 55:
                return 0x800;

            case 57:
                return 0x2000;

            case 52:
                return 4;

            case 49:
                return 32;

            case 51:
                return 128;
        }
        return 0;
    }

    /**
     * Overlap test for {left, top, right, bottom} rectangles with exclusive right and bottom
     * edges, so boxes that only touch do not overlap: (0, 0, 10, 10) and (10, 0, 20, 10) give
     * false. A rectangle with zero width never overlaps anything.
     */
    static boolean rectsOverlap(short[] a, short[] b) {
        if (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shifts both x edges by dx and both y edges by dy, in place.
     */
    static void moveRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Integer from min to max inclusive: randomInt(0, 6) gives 0 to 6.
     */
    private static int randomInt(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Builds the PNG bytes and decodes them; any failure gives null instead of an exception.
     */
    private static Image loadImage(byte[] data, int offset) {
        Image img;
        try {
            imageBuffer = null;
            decodeImage(data, offset);
            img = Image.createImage(imageBuffer, 0, imageBuffer.length);
            imageBuffer = null;
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as loadImage for the mirrored image, but failures are thrown to the caller.
     */
    private static Image loadMirroredImage(byte[] data, int offset)
            throws Exception {
        Image img;

        imageBuffer = null;
        decodeMirroredImage(data, offset, -1);
        img = Image.createImage(imageBuffer, 0, imageBuffer.length);
        imageBuffer = null;
        return img;
    }

    /**
     * Seq 0 gives the image with the record's own palette. For seq above 0 the palette at offset +
     * 4 is saved, overwritten with palette number seq stored past the image data at offset + 4 +
     * frameLen + 16 + paletteSize * seq, the image is built, and the original palette is put back
     * so the same buffer serves the next call; loadGlobalStep builds the four font colours this
     * way.
     */
    private static Image loadImageWithPalette(byte[] data, int offset, int seq)
            throws Exception {
        int rowBytes;
        int frameLen;
        byte[] pal;
        Image img;

        if (seq <= 0) {
            return loadImage(data, offset);
        }
        readImageInfo(data, offset);
        rowBytes = (imageWidth * bitDepth + 7) / 8;
        frameLen = (rowBytes + 1) * imageHeight;
        pal = new byte[paletteSize];
        System.arraycopy(data, offset + 4, pal, 0, paletteSize);
        System.arraycopy(data, offset + 4 + frameLen + 16 + paletteSize * seq, data, offset + 4, paletteSize);
        img = loadImage(data, offset);
        System.arraycopy(pal, 0, data, offset + 4, paletteSize);
        return img;
    }

    /**
     * Record layout: a 4-byte info word, then the palette (paletteSize bytes), then the raw filtered
     * scanlines (scanlineSize bytes), then 8 bytes of trailing checksums that writeImageEnd copies.
     */
    private static void decodeImage(byte[] data, int offset) {
        int pos;
        int w;
        int h;

        pos = offset;
        readImageInfo(data, pos);
        w = imageWidth;
        h = imageHeight;
        // Sizes come first, because writeImageHeader allocates imageBuffer from bufferSize.
        computeImageSizes(w, h, bitDepth, paletteSize, transparentFlag);
        pos = pos + 4;
        writeImageHeader(data, w, h, bitDepth, paletteSize, pos, transparentFlag, scanlineSize);
        pos = pos + paletteSize;
        // The scanlines go in uncompressed as one stored deflate block, whose 16-bit length limits
        // scanlineSize to 65535 bytes.
        System.arraycopy(data, pos, imageBuffer, bufferOffset, scanlineSize);
        writeImageEnd(scanlineSize, data, pos + scanlineSize);
    }

    // builds the image with every pixel row mirrored horizontally
    private static void decodeMirroredImage(byte[] data, int offset, int rows) {
        int pos;
        int w;
        int h;

        pos = offset;
        readImageInfo(data, pos);
        w = imageWidth;
        // A negative rows count means the stored height.
        h = rows < 0 ? imageHeight : rows;
        computeImageSizes(w, h, bitDepth, paletteSize, transparentFlag);
        pos = pos + 4;
        writeImageHeader(data, w, h, bitDepth, paletteSize, pos, transparentFlag, scanlineSize);
        pos = pos + paletteSize;
        // shift is the base-2 log of the bit depth (0 to 3 for 1, 2, 4 and 8 bits), so x << shift
        // is pixel x's bit position within its row.
        int rowBytes = (w * bitDepth + 7) / 8;
        int shift = 0;
        while (1 << shift < bitDepth) {
            shift++;
        }
        byte shiftBack = (byte) (8 - bitDepth);
        // For 4 bits: shiftBack 4, maskHigh 0xF0 and maskLow 0x0F.
        byte maskHigh = (byte) (255 << shiftBack);
        byte maskLow = (byte) ~(255 << bitDepth);
        int rowOff = 0;
        for (int y = 0; y < h; y++) {
            // Each row's filter byte is copied unchanged; moving pixels within the row gives a
            // true mirror only when that byte is 0, since other PNG filters depend on neighbouring
            // bytes.
            imageBuffer[bufferOffset + rowOff] = data[pos + rowOff];
            rowOff++;
            for (int x = 0; x < w; x++) {
                int bitPos = x << shift;
                int srcIdx = rowOff + (bitPos >> 3);
                byte src = data[pos + srcIdx];
                int bitOff = bitPos & 7;
                // Pixel x is read out and written at position w - 1 - x. With 4 bits and w = 10,
                // pixel 1 is the low nibble of byte 0; it goes to pixel 8, the high nibble of byte
                // 4, and the mask 0x0F keeps that byte's low nibble.
                byte val = (byte) ((src & maskHigh >> bitOff) >> shiftBack - bitOff);
                bitPos = w - x - 1;
                bitPos = bitPos << shift;
                int dstIdx = rowOff + (bitPos >> 3);
                byte dst = imageBuffer[bufferOffset + dstIdx];
                int bitOff2 = bitPos & 7;
                byte mask = (byte) (255 << 8 - bitOff2 | 255 >> bitOff2 + bitDepth);
                dst &= mask;
                val = (byte) ((val & maskLow) << shiftBack - bitOff2);
                imageBuffer[bufferOffset + dstIdx] = (byte) (dst | val);
            }
            rowOff += rowBytes;
        }
        // The mirrored scanlines need their own checksums, so the pair is read 8 bytes after the
        // pair decodeImage uses.
        writeImageEnd(scanlineSize, data, pos + scanlineSize + 8);
    }

    // writes PNG signature, IHDR, PLTE, optional tRNS and the IDAT header
    private static void writeImageHeader(byte[] data, int w, int h, int bpp, int paletteLen, int offset, int transparent, int scanlineLen) {
        int crc;
        int lenLE;

        imageBuffer = new byte[bufferSize];
        bufferOffset = 0;
        // The eight signature bytes.
        writeBits(-1991225785, 4);
        writeBits(218765834, 4);
        // IHDR: length 13, type, width, height, bit depth, then four bytes giving colour type 3
        // (indexed, matching the palette chunk) and zero compression, filter and interlace.
        writeBits(13, 4);
        writeBits(1229472850, 4);
        writeBits(w, 4);
        writeBits(h, 4);
        writeBits(bpp, 1);
        writeBits(0x03000000, 4);
        // CRC over bytes 12 to 28, the chunk type and 13 data bytes after the 8-byte signature and
        // 4-byte length.
        crc = crc32(-1, imageBuffer, 12, 17);
        writeBits(crc, 4);
        // Palette chunk: length and type, then the palette bytes copied from the record.
        writeBits(paletteLen, 4);
        writeBits(1347179589, 4);
        System.arraycopy(data, offset, imageBuffer, bufferOffset, paletteLen);
        bufferOffset += paletteLen;
        // The palette chunk's type starts at byte 37: 8 signature bytes, the 25-byte IHDR chunk
        // and its own 4-byte length; the CRC covers the type and the palette.
        crc = crc32(-1, imageBuffer, 37, paletteLen + 4);
        writeBits(crc, 4);
        // Transparent images get a transparency chunk that makes palette entry 0 transparent.
        if (transparent != 0) {
            writeTransparencyChunk(1);
        }
        // IDAT length: 11 + scanlineLen counts the 3 bytes written next, the 4 length bytes below,
        // the scanlines and the 4-byte checksum writeImageEnd copies first.
        writeBits(11 + scanlineLen, 4);
        writeBits(1229209940, 4);
        writeBits(7904257, 3);
        // Deflate stored blocks give the length little-endian followed by its one's complement.
        // For example scanlineLen = 48 (0x0030) is written as 30 00 CF FF.
        lenLE = (scanlineLen << 8 | scanlineLen >> 8 & 0xff) & 0xffff;
        writeBits(lenLE, 2);
        writeBits(~lenLE, 2);
    }

    /**
     * Moves past the scanline bytes already in place, appends the record's two stored checksums
     * that close the compressed stream and the IDAT chunk, and ends the file with an empty closing
     * chunk and its fixed CRC.
     */
    private static void writeImageEnd(int len, byte[] data, int offset) {
        int crc1;
        int crc0;

        crc0 = readBits(data, offset, 4);
        bufferOffset += len;
        writeBits(crc0, 4);
        crc1 = readBits(data, offset + 4, 4);
        writeBits(crc1, 4);
        writeBits(0, 4);
        writeBits(1229278788, 4);
        writeBits(-1371381630, 4);
    }

    /**
     * Unpacks the 32-bit info word: bit 30 transparency, bits 26-29 bit depth, bits 17-25 width
     * and 8-16 height (each up to 511), and the low byte the palette entries minus one, so 15
     * means 16 entries or 48 bytes.
     */
    private static void readImageInfo(byte[] buf, int off) {
        int flags;
        flags = readBits(buf, off, 4);
        transparentFlag = flags >> 30 & 1;
        bitDepth = flags >> 26 & 0xf;
        paletteSize = ((flags & 0xff) + 1) * 3;
        imageHeight = flags >> 8 & 0x1ff;
        imageWidth = flags >> 17 & 0x1ff;
    }

    /**
     * scanlineSize is the raw scanline size including one filter byte per row. For example w=10 at 4
     * bpp gives 5 bytes per row, so 8 rows need 48. bufferSize adds the signature, every chunk's
     * overhead, and the zlib wrapper.
     */
    private static int computeImageSizes(int w, int h, int bpp, int paletteLen, int transparent) {
        int rowBytes = (w * bpp + 7) / 8;
        transparencySize = transparent == 0 ? 0 : 13;
        scanlineSize = (rowBytes + 1) * h;
        // With a 48-byte palette, no transparency and 48 scanline bytes: 33 + 60 + 0 + 71 + 12 =
        // 176 bytes, where 33 is the signature and header chunk and each other chunk adds 12 bytes
        // of length, type and CRC.
        bufferSize = 33 + (paletteLen + 12) + transparencySize + (scanlineSize + 11 + 12) + 12;
        infoSize = 33 + paletteLen + 12 + transparencySize + 4;
        return rowBytes;
    }

    /**
     * Writes the low `bytes` bytes of val, most significant first, at bufferOffset and advances
     * it.
     */
    private static void writeBits(int val, int bytes) {
        while (bytes > 0) {
            imageBuffer[bufferOffset++] = (byte) (val >> (bytes - 1) * 8);
            bytes--;
        }
    }

    /**
     * Table-driven CRC-32 as PNG uses it, started from -1 by callers and complemented at the end.
     * The signed shift is adjusted to act as an unsigned one: for a negative crc, clearing bit 31,
     * shifting right by 8 and setting bit 23 equals crc >>> 8.
     */
    private static int crc32(int crc, byte[] data, int offset, int len) {
        initCrcTable();
        for (int i = 0; i < len; i++) {
            int tmp;
            if (crc >= 0) {
                tmp = crc >> 8;
            } else {
                tmp = (crc ^ 0x80000000) >> 8 | 0x00800000;
            }
            int idx = (crc ^ data[offset + i]) & 0xFF;
            crc = crcTable[idx] ^ tmp;
        }
        return ~crc;
    }

    /**
     * Writes a transparency chunk of len alpha values, all 255 except the last, which is 0; its
     * CRC covers the type and the values from start.
     */
    private static void writeTransparencyChunk(int len) {
        writeBits(len, 4);
        int start = bufferOffset;
        writeBits(1951551059, 4);
        for (int i = 0; i < len - 1; i++) {
            writeBits(0xff, 1);
        }
        writeBits(0, 1);
        int crc = crc32(-1, imageBuffer, start, len + 4);
        writeBits(crc, 4);
    }

    /**
     * Reads `bytes` bytes as a big-endian unsigned value; four bytes can come out negative as an
     * int.
     */
    private static int readBits(byte[] buf, int off, int bytes) {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            v <<= 8;
            v |= buf[off + i] & 0xFF;
        }
        return v;
    }

    /**
     * Builds the table once; later calls return at once.
     */
    private static void initCrcTable() {
        if (crcTable != null) return;
        crcTable = new int[256];

        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    // c = 0xEDB88320 ^ (c >>> 1)
                    int shifted = (c >> 1) >= 0 ? (c >> 1) : (c >> 1) ^ 0x80000000;
                    c = 0xEDB88320 ^ shifted;
                } else {
                    c = (c >> 1) >= 0 ? (c >> 1) : (c >> 1) ^ 0x80000000;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Starts a track from the beginning. Replaying the last track only stops the player; a
     * different track also releases the previous one. On screen 10, once level music has been
     * asked for but is not ready, only tracks 6 and 7 get through. Players in state 100 or 200
     * (unrealized, realized) are brought to prefetched before start, and failures are ignored.
     */
    static void playSound(int track) {
        if (!soundOn) {
            return;
        }
        if (musicStarted && !musicReady && track != 6 && track != 7 && screenId == 10) {
            return;
        }
        if (track == lastTrack) {
            stopSound(-1);
        } else {
            stopSound(-2);
        }
        if (players == null || track < 0 || players[track] == null) {
            return;
        }
        try {
            currentPlayer = players[track];
            if (currentPlayer.getState() == 100) {
                currentPlayer.realize();
                currentPlayer.prefetch();
                System.out.println("1");
            } else if (currentPlayer.getState() == 200) {
                currentPlayer.prefetch();
                System.out.println("2");
            }
            currentPlayer.start();
            playingTrack = track;
            lastTrack = track;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops the current player, and mode -2 also releases it. With no current player the call
     * fails on null and is ignored, leaving playingTrack as it was.
     */
    private static void stopSound(int mode) {
        try {
            currentPlayer.stop();
            if (mode == -2) {
                currentPlayer.deallocate();
            }
            currentPlayer = null;
            playingTrack = -1;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads all of /sou at once, then makes a MIDI player from each chunk without its first byte:
     * with chunk ends 0, 100, 250, track 0 is bytes 1-99 and track 1 bytes 101-249. An error
     * leaves the later entries null, and playSound skips tracks without a player.
     */
    private static void loadSounds() {
        Player player;
        DataInputStream input;

        try {
            input = new DataInputStream("".getClass().getResourceAsStream("/sou"));
            setInput(input);
            readChunkTable();
            players = new Player[chunkCount];
            byte[] all = new byte[chunkOffsets[chunkCount]];
            int[] offsets = chunkOffsets;
            readFully(all);
            setInput(null);
            System.gc();

            for (int i = 0; i < chunkCount; i++) {
                int len = offsets[i + 1] - offsets[i] - 1;
                byte[] data = new byte[len];
                System.arraycopy(all, offsets[i] + 1, data, 0, len);
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                players[i] = player;
            }

            System.gc();
            playingTrack = -1;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws from (x1, y1) to (mx, my) in c1 and on to (x2, y2) in c2; the loading bar uses white
     * up to the marker and black after it.
     */
    private static void drawLine(int x1, int y1, int x2, int y2, int mx, int my, int c1, int c2) {
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(c1);
        currentGraphics.drawLine(x1, y1, mx, my);
        currentGraphics.setColor(c2);
        currentGraphics.drawLine(mx, my, x2, y2);
    }

    /**
     * Draws up to maxLines lines from charIndex, lineSpacing apart. With byChar lines end at '|';
     * otherwise each line takes about lineLen characters and breaks after the last space, '.',
     * '?', '!' or '-' found by stepping back. Lines above y 0 are skipped but counted, and drawing
     * stops past y 160. textScrollX ends at the first undrawn line, or 0 when the text ended.
     * "HELLO WORLD AGAIN" with lineLen 8 tries index 8, steps back to the space at 5, draws "HELLO
     * " and continues at 6.
     */
    private static void drawText(String text, int charIndex, int x, int y, int align, int maxLines, int lineLen, boolean byChar, int font) {
        currentGraphics.setClip(0, 0, 128, 160);
        int end = charIndex;
        int len = text.length();
        while (maxLines > 0) {
            maxLines--;
            if (byChar) {
                while (end < len && text.charAt(end) != '|') {
                    end++;
                }
            } else {
                end += lineLen;
                if (end < len) {
                    while (end > charIndex && text.charAt(end) != ' ' && text.charAt(end) != '.' && text.charAt(end) != '?' && text.charAt(end) != '!' && text.charAt(end) != '-') {
                        end--;
                    }
                    if (end > charIndex) {
                        end++;
                    }
                } else {
                    end = len;
                }
            }

            if (y > 160) {
                return;
            }
            if (y >= 0) {
                drawGlyphs(text, charIndex, end, x, y, align, font);
            }
            if (end != len) {
                textScrollX = end;
                y += lineSpacing;
                // In '|' mode the separator itself is skipped.
                if (byChar) {
                    end++;
                    textScrollX++;
                }
                charIndex = end;
            } else {
                textScrollX = 0;
                return;
            }
        }
        textScrollX = charIndex;
    }

    /**
     * Draws text[off, len) in upper case with one font image. It first measures the string (glyph
     * width + 1 each, 3 for a space, 4 for a character not in the font) and shifts x: align 8
     * right-aligns, align 1 centres, anything else draws from x. Glyph bottoms sit on row y + 7,
     * or y + 8 for '@' and glyph 68.
     */
    private static void drawGlyphs(String text, int off, int len, int x, int y, int align, int font) {
        text = text.substring(off, len).toUpperCase();
        int count = text.length();
        int w = 0;
        for (int i = 0; i < count; i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                w += 3;
                continue;
            }
            int idx = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u011e\u015e\u0130\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0143\u010c\u011a\u0158\u0160\u0164\u010e\u00dd\u017d\u0147\u016e".indexOf(c);
            if (idx >= 0) {
                w += fontMetrics[(idx << 2) + 2] + 1;
            } else {
                w += 4;
            }
        }

        if ((align & 8) != 0) {
            x -= w;
        } else if ((align & 1) != 0) {
            x -= w / 2;
        }

        for (int i = 0; i < count; i++) {
            char c = text.charAt(i);
            int idx;
            if (c == ' ') {
                x += 3;
                continue;
            }
            idx = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u011e\u015e\u0130\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0143\u010c\u011a\u0158\u0160\u0164\u010e\u00dd\u017d\u0147\u016e".indexOf(c);
            if (idx < 0) {
                x += 4;
            } else {
                if (c == '@' || idx == 68) {
                    currentGraphics.setClip(x, y + 8 - (fontMetrics[(idx << 2) + 3] & 0xff), fontMetrics[(idx << 2) + 2] & 0xff, fontMetrics[(idx << 2) + 3] & 0xff);
                    currentGraphics.drawImage(fontImages[font], x - (fontMetrics[idx << 2] & 0xff), y - (fontMetrics[(idx << 2) + 1] & 0xff) + 8 - (fontMetrics[(idx << 2) + 3] & 0xff), 20);
                } else {
                    currentGraphics.setClip(x, y + 7 - (fontMetrics[(idx << 2) + 3] & 0xff), fontMetrics[(idx << 2) + 2] & 0xff, fontMetrics[(idx << 2) + 3] & 0xff);
                    currentGraphics.drawImage(fontImages[font], x - (fontMetrics[idx << 2] & 0xff), y - (fontMetrics[(idx << 2) + 1] & 0xff) + 7 - (fontMetrics[(idx << 2) + 3] & 0xff), 20);
                }
                x += fontMetrics[(idx << 2) + 2] + 1;
            }
        }
    }

    /**
     * Counts lines the way drawText wraps, without drawing, but breaks only after a space or '-';
     * screen 30 uses it to centre the intro. The count is at least 1.
     */
    private static int wrapLineCount(String text, int position, int maxChars, boolean byChar) {
        int end = position;
        int len = text.length();
        int count = 0;

        while (true) {
            if (byChar) {
                while (end < len && text.charAt(end) != '|') {
                    end++;
                }
            } else {
                end += maxChars;
                if (end < len) {
                    while (end > position && text.charAt(end) != ' ' && text.charAt(end) != '-') {
                        end--;
                    }
                    if (end > position) {
                        end++;
                    }
                } else {
                    end = len;
                }
            }

            count++;
            if (end == len) {
                return count;
            }
            if (byChar) {
                end++;
            }
            position = end;
        }
    }

    /**
     * Header bar of 13 rows with a line on row 12 and the title centred on one line.
     */
    private static void drawHeader(int textId) {
        currentGraphics.setColor(3629056);
        currentGraphics.fillRect(0, 0, 128, 13);
        currentGraphics.setColor(15466249);
        currentGraphics.drawLine(0, 12, 128, 12);
        drawText(strings[textId], 0, 64, 2, 1, 1, 26, false, 1);
    }

    /**
     * Draws a menu whose last entry is the header title. Items are centred in 133 rows, 11 apart:
     * with 6 items the first is at (133 - 66) / 2 + 11 + 5 = 49. On a full repaint each item is
     * first outlined from the eight textOffsets; then the selected item is drawn in font 2 (font 0
     * for entries 43, 83 and 84) and the rest in font 1, or font 3 while the slot screen is
     * locked.
     */
    private static void drawMenu(int[] items) {
        int x;
        int y;
        int total;

        total = items.length - 1;
        if (repaintNeeded) {
            drawHeader(items[total]);
        }
        String text;
        for (int i = 0; i < total; i++) {
            y = (133 - total * 11) / 2;
            y = y + (i + 1) * 11;
            y = y + 5;
            text = strings[items[i]];
            x = 64;
            // Moves the long license entry left to leave room for the badge while it is still
            // shown.
            if (!newShown && (items[i] == 43 || items[i] == 84) && screenId == 7 && LicenseCheck.isAvailable() && text.length() >= 20) {
                x = 56;
            }
            if (items[i] == 9) {
                // The sound entry shows its current on or off state.
                text = new StringBuffer().append(text).append(" : ").append(strings[soundOn ? 12 : 13]).toString();
            }
            int p;
            if (repaintNeeded) {
                for (p = 0; p < 8; p++) {
                    if (items[i] != 43 && items[i] != 83 && items[i] != 84) {
                        drawText(text, 0, x + textOffsets[p * 2], y + textOffsets[p * 2 + 1], 1, 1, 26, false, 0);
                    } else {
                        drawText(text, 0, x + textOffsets[p * 2], y + textOffsets[p * 2 + 1], 1, 1, 26, false, 2);
                    }
                }

            }
            if (i == menuIndex && (items[i] == 43 || items[i] == 83 || items[i] == 84)) {
                drawText(text, 0, x, y, 1, 1, 26, false, 0);
                continue;
            }
            if (i == menuIndex) {
                drawText(text, 0, x, y, 1, 1, 26, false, 2);
                continue;
            }
            if (screenId == 21) {
                if (saveData[0] != 2 && menuIndex == 0 || menuIndex == 0 && saveData[17] <= 0 && lastCommand != 33) {
                    drawText(text, 0, x, y, 1, 1, 26, false, 3);
                } else {
                    drawText(text, 0, x, y, 1, 1, 26, false, 1);
                }
            } else {
                drawText(text, 0, x, y, 1, 1, 26, false, 1);
            }
        }
    }

    private static void drawFooter(String rightLabel, String leftLabel) {
        drawFooterText(rightLabel, leftLabel);
    }

    /**
     * Footer bar on rows 150-159: the left label drawn from x 2 and the right label right-aligned
     * to x 126.
     */
    private static void drawFooterText(String rightLabel, String leftLabel) {
        currentGraphics.setClip(0, 150, 128, 10);
        currentGraphics.setColor(3629056);
        currentGraphics.fillRect(0, 150, 128, 10);
        drawGlyphs(leftLabel, 0, leftLabel.length(), 2, 152, 4, 1);
        drawGlyphs(rightLabel, 0, rightLabel.length(), 126, 152, 8, 1);
    }

    /**
     * Moves the selection with mask 1 (back) and 2 (forward), wrapping round; itemCount includes
     * the title, hence the decrement. Returns true when the selection moved. On screen 21 the list
     * is locked at entry 0 when the progress stage is not 2, or when slot 1's level byte is 0 or
     * less outside a new game.
     */
    private static boolean handleMenuInput(int itemCount) {
        itemCount--;
        if (screenId == 21 && (saveData[0] != 2 && menuIndex == 0 || menuIndex == 0 && saveData[17] <= 0 && lastCommand != 33)) {
            return false;
        }
        if (isKeyPressed(1)) {
            menuIndex = menuIndex - 1;
            if (menuIndex < 0) {
                menuIndex = itemCount - 1;
            }
            return true;
        }
        if (isKeyPressed(2)) {
            menuIndex = menuIndex + 1;
            if (menuIndex >= itemCount) {
                menuIndex = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * On either confirm mask runs the command of the selected entry's string id: 33-35 open the
     * slot screen, 2 resumes play, 3 asks to restart, 9 toggles sound, and others open their
     * screens. The main menu position is kept in savedMenuIndex.
     */
    private static void handleMenuAction(int cmd) {
        if (isKeyPressed(0x60000)) {
            if (screenId == 7) {
                savedMenuIndex = menuIndex;
            }
            screenTicks = -1;
            lastCommand = cmd;
            switch (cmd) {
                case 33:
                case 34:
                case 35:
                    menuIndex = 1;
                    setScreen(21);
                    break;

                case 32:
                    setScreen(28);
                    break;

                case 2:
                    dirtyFlags = 0x1111;
                    setScreen(10);
                    break;

                case 3:
                    restartAsked = true;
                    setScreen(12);
                    break;

                case 73:
                    setScreen(61);
                    break;

                case 9:
                    soundOn = !soundOn;
                    if (soundOn) {
                        if (screenId == 7) {
                            // Turning sound on plays the title tune on the main menu and track 3
                            // elsewhere.
                            playSound(0);
                        } else {
                            playSound(3);
                        }
                    } else {
                        stopSound(-2);
                    }
                    break;

                case 39:
                    setScreen(6);
                    break;

                case 40:
                    System.gc();
                    setScreen(3);
                    break;
                case 38:
                    setScreen(22);
                    break;
                case 43:
                case 83:
                case 84:
                    setScreen(33);
                    break;
            }
        }
    }

    /**
     * Fills rows y + 1 to y + h - 2 with fill and draws border lines on the top and bottom rows.
     */
    private static void fillFrame(int x, int y, int w, int h, int fill, int border) {
        currentGraphics.setClip(x, y, w, h);
        currentGraphics.setColor(fill);
        currentGraphics.fillRect(x, y + 1, w, h - 2);
        currentGraphics.setColor(border);
        currentGraphics.drawLine(x, y, x + w, y);
        currentGraphics.drawLine(x, y + h - 1, x + w, y + h - 1);
    }

    private static void resetDirty() {
        dirtyFlags = 0x1111;
    }

    static void markDirty(int bits) {
        dirtyFlags |= bits;
    }

    /**
     * Redraws the HUD only when dirtyFlags is nonzero: lives, the collected count on levels 0-4
     * without a boss, six boss health pips, and the player's health. dirtyFlags is then cleared,
     * so code that changes these values must mark it again.
     */
    private static void drawHud() {
        Sprite spr;

        spr = sprites[hudSprite];
        if (dirtyFlags == 0) {
            return;
        }
        spr.drawFrame(0, 3, 0, 0, false);
        spr.drawFrame(0, 0, 1, 0, false);
        drawText(new StringBuffer().append("X").append(GameObject.lives).toString(), 0, 16, 4, 4, 2, 28, false, 1);
        if (levelIndex < 5 && GameObject.boss == null) {
            spr.drawFrame(0, 6, 77, 0, false);
            drawText(new StringBuffer().append("X").append(GameObject.collected).toString(), 0, 87, 4, 4, 2, 28, false, 1);
        }
        if (GameObject.boss != null) {
            spr.drawFrame(0, 2, 64, 0, false);
            for (int i = 0; i < 6; i++) {
                // Six boss pips, filled for each point of the boss's health.
                spr.drawFrame(0, i < GameObject.boss.health ? 4 : 7, 87 + i * 6 - 5, 5, false);
            }
        }
        drawLives();
        dirtyFlags = 0;
    }

    /**
     * One pip per point of maxHealth, filled up to the player's health, 6 pixels apart from x 26;
     * with fewer than 6 they sit at y 5 rather than 3. maxHealth 3 with health 2 gives filled pips
     * at x 26 and 32 and an empty one at 38.
     */
    private static void drawLives() {
        Sprite spr;

        int i, x;
        spr = sprites[hudSprite];
        x = 3;
        if (GameObject.maxHealth < 6) {
            x += 2;
        }
        for (i = 0; i < GameObject.maxHealth; i++) {
            spr.drawFrame(0, i < GameObject.player.health ? 4 : 7, 31 + i * 6 - 5, x, false);
        }
    }

    /**
     * Builds the level score sheet in currentGraphics: each count, its unit value (1000, 10, 2000)
     * and product, a red rule, then scoreTotal and bestScore.
     */
    private static void drawStats() {
        Sprite spr;

        spr = sprites[statsSprite];
        clearScreen();
        drawText(strings[25], 0, 64, 10, 1, 2, 28, false, 2);
        spr.drawFrame(0, 2, 15, 40, false);
        spr.drawFrame(0, 0, 15, 70, false);
        spr.drawFrame(0, 5, 15, 100, false);
        spr.drawFrame(0, 2, 15, 40, false);
        spr.drawFrame(0, 0, 15, 70, false);
        drawText(String.valueOf(GameObject.bigScoreCount), 0, 30, 30, 4, 2, 28, false, 0);
        drawText("X 1000", 0, 55, 30, 4, 2, 28, false, 0);
        drawText(String.valueOf(GameObject.bigScoreCount * 1000), 0, 115, 30, 8, 2, 28, false, 0);
        drawText(String.valueOf(GameObject.smallScoreCount), 0, 30, 60, 4, 2, 28, false, 0);
        drawText("X 10", 0, 55, 60, 4, 2, 28, false, 0);
        drawText(String.valueOf(GameObject.smallScoreCount * 10), 0, 115, 60, 8, 2, 28, false, 0);
        drawText(String.valueOf(GameObject.bonusScoreCount), 0, 30, 90, 4, 2, 28, false, 0);
        drawText("X 2000", 0, 55, 90, 4, 2, 28, false, 0);
        drawText(String.valueOf(GameObject.bonusScoreCount * 2000), 0, 115, 90, 8, 2, 28, false, 0);
        fillScreenRows(currentGraphics, 0xff0000, 115, 2);
        drawText(strings[23], 0, 15, 120, 4, 2, 28, false, 0);
        drawText(String.valueOf(scoreTotal), 0, 115, 120, 8, 2, 28, false, 0);
        drawText(strings[24], 0, 15, 130, 4, 2, 28, false, 0);
        drawText(String.valueOf(bestScore), 0, 115, 130, 8, 2, 28, false, 0);
    }

    /**
     * Stops playback while the canvas is hidden, keeping the player allocated.
     */
    protected final void hideNotify() {
        stopSound(-1);
    }

    /**
     * Back on screen: forces full redraws; during play with a living player and no message it
     * pauses on screen 11, and on the main menu or title screen it restarts the title tune once
     * introDone is set. Keys are cleared so a key held across the switch does not act.
     */
    protected final void showNotify() {
        repaintNeeded = true;
        dirtyFlags = 0x1111;
        if (screenId == 28) {
            menuIndex = 1;
        }
        if (screenId == 10 && messageText == null && GameObject.player.health != 0) {
            musicStarted = false;
            setScreen(11);
        } else if (screenId != 7 && screenId != 15) {
            if (screenId == 0 && screenTicks >= 120) {
                menuIndex = 1;
            }
        } else if (introDone) {
            playSound(0);
        }
        resetKeys();
        System.gc();
    }

    /**
     * Switches screens: resets text paging, keys and the tick count and sets repaintNeeded, then
     * does the entry work some targets need. menuIndex usually returns to 0; the main menu selects
     * entry 1 when a save exists, and moves to or from the exit screen (3) keep the index.
     */
    static void setScreen(int nextScreen) {
        textScrollX = 0;
        textScrollY = 0;
        resetKeys();
        repaintNeeded = true;
        if (nextScreen == 21) {
            menuIndex = 0;
        } else if (nextScreen == 7) {
            levelIndex = 0;
            if (!introDone) {
                playSound(0);
            }
            introDone = true;
            menuIndex = hasSave ? 1 : 0;
        } else if (nextScreen != 3 && screenId != 3) {
            menuIndex = 0;
        }
        if (nextScreen == 28) {
            menuIndex = 1;
        }
        // A switch from the death prompt (24) to the pause screen (11) is refused, after the
        // resets above have already happened.
        if (screenId == 24 && nextScreen == 11) {
            return;
        }
        // Entering the loading screen draws the level title page into the back buffer, which
        // screen 9 copies every tick under the tip and bar.
        if (nextScreen == 9) {
            stopSound(0);
            levelMarker = levelIndex;
            introDone = false;
            currentGraphics = backGraphics;
            clearScreen();
            drawText(strings[49 + levelIndex], 0, 64, 10, 1, 1, 128, false, 0);
            drawText(strings[55 + levelIndex], 0, 64, 18, 1, 2, 128, true, 1);
            drawText(strings[48], 0, 64, 130, 1, 2, 128, true, 0);
        }
        // Entering the license screen marks the badge as seen and saves just that flag the first
        // time.
        if (nextScreen == 33) {
            stopSound(-1);
            if (!newShown) {
                newShown = true;
                commitSave(true);
            }
            LicenseCheck.open(strings[44], 0);
        }

        if (nextScreen != 24) {
            if (nextScreen == 19) {
                playSound(1);
            } else if (nextScreen == 34) {
                currentGraphics = backGraphics;
                clearScreen();
                drawText(strings[7], 0, 64, 80, 1, 4, 22, false, 2);
            } else if (nextScreen == 11) {
                stopSound(-2);
            }
        }
        screenId = nextScreen;
        screenTicks = 0;
    }

    // key sequence on the main menu toggles the test mode
    private void checkTestModeCode() {
        if (isKeyPressed(testModeKeys[testModeKeyIndex])) {
            // The post-increment compares the old index, so the eighth match (index 7) completes
            // the pattern, which toggles test mode only on the main menu.
            if (testModeKeyIndex++ >= 7) {
                testModeKeyIndex = 0;
                if (screenId == 7) {
                    testMode = !testMode;
                    repaintNeeded = true;
                }
            }
        } else if (anyKeyPressed()) {
            testModeKeyIndex = 0;
        }
    }

    /**
     * Runs one frame of the current screen. Re-entry is refused and keys are sampled once; any
     * exception is printed and ends the frame, and painting and paintDone are cleared in every
     * case so run() can move on.
     */
    protected final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        currentGraphics = g;
        screenTicks++;
        updateKeys();
        try {
            switch (screenId) {
                case 0: {
                    fillScreenRows(g, 0, 0, 160);
                    int total = 100;
                    // All global loading happens inside the first paint of screen 0, one step per
                    // loop pass.
                    while (loadProgress < total) {
                        loadProgress = loadGlobalStep();
                    }
                    // draw splash/logo at specific tick milestones
                    if (screenTicks < 30) {
                        // Timeline: ticks 1-29 show the first logo and 30-59 the second, each
                        // built once into the back buffer; 60-119 page through string 70 every 20
                        // ticks; from 120 the sound prompt is shown.
                        if (screenTicks == 1) {
                            Image logo = Image.createImage("/logo.png");
                            fillScreenRows(backGraphics, 0xFFFFFF, 0, 160);
                            backGraphics.drawImage(logo, 64, 80, 3);
                        }
                        g.drawImage(backBuffer, 0, 0, 20);
                    } else if (screenTicks < 60) {
                        if (screenTicks == 30) {
                            Image logo2 = Image.createImage("/dreamworks.png");
                            fillScreenRows(backGraphics, 0, 0, 160);
                            backGraphics.drawImage(logo2, 64, 80, 3);
                        }
                        g.drawImage(backBuffer, 0, 0, 20);
                    } else if (screenTicks < 120) {
                        // textScrollX was left by the last drawText at the start of the next page.
                        if ((screenTicks - 60) % 20 == 0) {
                            textScrollY = textScrollX;
                        }
                        drawText(strings[70], textScrollY, 64, 20, 1, 12, 26, true, 1);
                        menuIndex = 1;
                    } else if (screenTicks >= 120) {
                        // sound on/off prompt
                        fillScreenRows(backGraphics, 0, 0, 160);
                        fillFrame(0, 50, 128, 60, -13148160, -4466345);
                        drawText(strings[5], 0, 64, 66, 1, 20, 26, false, 1);

                        // Mask 3, either direction key, switches between the two answers.
                        if (isKeyPressed(3)) {
                            menuIndex = 1 - menuIndex;
                        }

                        // yes/no labels
                        for (int i = 0; i < 2; i++) {
                            // The selected answer is drawn in font 2 and the other in font 1;
                            // menuIndex 0 selects the first answer, string 12, and the triangles
                            // mark it from both sides.
                            drawText(strings[12 + i], 0, 64, 80 + i * 8, 1, 20, 26, false, menuIndex == 0 ? 2 - i : 1 + i);
                            int ty0 = menuIndex == 0 ? 81 : 89;
                            int ty1 = menuIndex == 0 ? 87 : 95;
                            g.setClip(0, 0, 128, 160);
                            g.setColor(0xCE0000);
                            g.fillTriangle(42, ty0, 42, ty1, 48, menuIndex == 0 ? 84 : 92);
                            g.fillTriangle(82, ty0, 82, ty1, 76, menuIndex == 0 ? 84 : 92);
                        }
                        drawFooter(strings[21], strings[22]);
                        // confirm selection
                        if (isKeyPressed(0x60000)) {
                            // Answer 0 turns sound on; loadProgress goes back to 0 so level
                            // loading later starts from the beginning.
                            soundOn = menuIndex == 0;
                            loadProgress = 0;
                            setScreen(15);
                        }
                    }
                    break;
                }
                case 1:
                    // The first paint loads text and sounds in one go before the splash timeline.
                    loadStringTable();
                    loadSounds();
                    setScreen(0);
                    screenTicks = 0;
                    break;
                case 3:
                    // Exit confirmation: left soft exits and right soft returns; coming from the
                    // main menu the text may use two lines.
                    if (repaintNeeded) {
                        if (lastScreenId == 7) {
                            clearScreen();
                            drawText(strings[4], 0, 64, 80, 1, 2, 26, false, 0);
                        } else {
                            clearScreen();
                            drawText(strings[4], 0, 64, 80, 1, 1, 26, false, 0);
                        }
                        repaintNeeded = false;
                    }
                    drawFooter(strings[13], strings[12]);
                    if (isKeyPressed(0x20000)) {
                        exitGame();
                    } else if (isKeyPressed(0x10000)) {
                        menuIndex = 0;
                        setScreen(lastScreenId);
                    }
                    break;
                case 6:
                    // Info pages: the first tick and each left-soft press draw the next page off
                    // screen from where the last one stopped.
                    if (screenTicks == 1 || isKeyPressed(0x20000)) {
                        textScrollY = textScrollX;
                        currentGraphics = backGraphics;
                        clearScreen();
                        drawText(strings[82], textScrollY, 64, 28, 1, 11, 26, true, 0);
                        currentGraphics = g;
                        repaintNeeded = true;
                    }
                    if (repaintNeeded) {
                        repaintNeeded = false;
                        currentGraphics.drawImage(backBuffer, 0, 0, 20);
                    }
                    drawFooter(strings[17], strings[18]);
                    if (isKeyPressed(0x10000)) {
                        setScreen(7);
                    }
                    break;
                case 7: {
                    int[] menu;

                    int mask = 0;
                    boolean hasLast = false;
                    // Slot 0 with level 1-6 at progress stage 1 or 2, or slot 1 with level 1-6 at
                    // stage 2, selects the menus that include the continue entry (34).
                    if (saveData[1] > 0 && saveData[1] <= 6 && (saveData[0] == 1 || saveData[0] == 2) || saveData[17] > 0 && saveData[17] <= 6 && saveData[0] == 2) {
                        hasLast = true;
                    }

                    if (hasLast) {
                        mask = 1;
                    }

                    boolean licensed;
                    licensed = LicenseCheck.isAvailable();

                    if (hasSave) {
                        if (mask == 0) {
                            if (licensed) {
                                menu = mainMenuSavedExtra;
                            } else {
                                menu = mainMenuSaved;
                            }
                        } else if (licensed) {
                            menu = mainMenuContinueExtra;
                        } else {
                            menu = mainMenuContinue;
                        }
                    } else if (licensed) {
                        menu = mainMenuNoSaveExtra;
                    } else {
                        menu = mainMenuNoSave;
                    }

                    checkTestModeCode();
                    // Test mode always offers the continue menu.
                    if (testMode) {
                        menu = LicenseCheck.isAvailable() ? mainMenuContinueExtra : mainMenuContinue;
                    }
                    // Entry 43 is rewritten in the shared menu array to 83 or 84 unless the
                    // license mode is 2, and keeps that value on later frames; the title at the
                    // end is left alone.
                    for (int i = 0; i < menu.length - 1; i++) {
                        if (menu[i] != 43 || LicenseCheck.getMode() == 2) {
                            continue;
                        }
                        if (LicenseCheck.getMode() == 1) {
                            menu[i] = 83;
                        } else {
                            menu[i] = 84;
                        }
                    }
                    showSeqPanel = false;
                    if (handleMenuInput(menu.length) || repaintNeeded) {
                        g.setClip(0, 0, 128, 160);
                        if (repaintNeeded) {
                            clearScreen();
                        }
                        drawMenu(menu);
                        repaintNeeded = false;
                    }
                    // position of the "new" badge
                    int mode;
                    // Badge row: entry 1 when the license entry is second in the list, otherwise
                    // entry 3; y matches drawMenu's position for that entry plus 1.
                    if (menu[1] == 43 || menu[1] == 84 || menu[1] == 83) {
                        mode = 1;
                    } else {
                        mode = 3;
                    }
                    int idx = mode;
                    int y = (133 - (menu.length - 1) * 11) / 2;
                    y = y + (idx + 1) * 11;
                    y = y + 5;
                    y = y + 1;

                    // The badge patch is cleared each frame, and (screenTicks & 4) == 0 shows the
                    // image for 4 ticks and hides it for 4.
                    if (!newShown && screenId == 7 && LicenseCheck.isAvailable()) {
                        currentGraphics.setClip(109, y - 1, 19, 10);
                        currentGraphics.setColor(10663762);
                        currentGraphics.fillRect(0, 0, 128, 160);
                        if ((screenTicks & 4) == 0) {
                            try {
                                Image img;
                                img = Image.createImage("/new.png");
                                currentGraphics.drawImage(img, 107, y, 0);
                            } catch (Exception ex) {
                            }
                        }
                    }
                    boolean oldSnd = soundOn;
                    drawFooter(strings[21], strings[22]);
                    // handleMenuAction may toggle sound, which changes the sound entry's text and
                    // so needs a redraw.
                    handleMenuAction(menu[menuIndex]);
                    if (oldSnd != soundOn) {
                        repaintNeeded = true;
                    }
                    lastScreenId = 7;
                    break;
                }
                case 8: {
                    int count;

                    // Only the first six of the levels reached are listed.
                    if ((count = levelReached) > 6) {
                        count = 6;
                    }
                    // The level list is built off screen on the first tick, each label outlined
                    // and centred vertically: with 6 levels it starts at y (160 - 54) / 2 = 53.
                    if (screenTicks == 1) {
                        currentGraphics = backGraphics;
                        clearScreen();
                        drawHeader(41);
                        for (int i = 0; i < count; i++) {
                            int sy = (160 - count * lineSpacing) / 2;
                            int yy = sy + i * lineSpacing;
                            for (int p = 0; p < 8; p++) {
                                drawText(new StringBuffer().append(strings[1]).append(" ").append(i + 1).toString(), 0, 64 + textOffsets[p * 2], yy + textOffsets[p * 2 + 1], 1, 1, 26,
                                        false, 0);
                            }

                            drawText(new StringBuffer().append(strings[1]).append(" ").append(i + 1).toString(), 0, 64, yy, 1, 1, 26, true, 1);
                        }

                        currentGraphics = g;
                    }
                    // handleMenuInput removes one for a title, so count + 1 gives count selectable
                    // levels; the selected label is redrawn on top in font 2.
                    if (handleMenuInput(count + 1) || repaintNeeded) {
                        repaintNeeded = false;
                        g.setClip(0, 0, 128, 160);
                        g.drawImage(backBuffer, 0, 0, 20);
                        int sy = (160 - count * lineSpacing) / 2;
                        int yy = sy + menuIndex * lineSpacing;
                        String label = new StringBuffer().append(strings[1]).append(" ").append(menuIndex + 1).toString();
                        for (int p = 0; p < 8; p++) {
                            drawText(label, 0, 64 + textOffsets[p * 2], yy + textOffsets[p * 2 + 1],
                                    1, 1, 26, false, 0);
                        }
                        drawText(label,
                                0, 64, yy, 1, 1, 26, true, 2);
                    }
                    drawFooter(strings[17], strings[22]);

                    // Confirm plays the selected level, loading its stored best score when saving
                    // is on; right soft goes back to the slot screen.
                    if (isKeyPressed(0x60000)) {
                        levelIndex = menuIndex;
                        if (saveEnabled) {
                            loadRecords(false);
                        }
                        setScreen(9);
                        lastScreenId = 8;
                    } else if (isKeyPressed(0x10000)) {
                        menuIndex = 0;
                        setScreen(21);
                    }
                    break;
                }
                case 9: {
                    introCanTurnPage = true;
                    // One loading step per paint, over the title page setScreen(9) drew into the
                    // back buffer.
                    loadLevelStep(levelIndex);
                    currentGraphics.drawImage(backBuffer, 0, 0, 20);

                    // loading tip text
                    if (screenTicks % 30 == 1) {
                        // A new tip from strings 63-69 every 30 ticks.
                        textScrollY = randomInt(0, 6);
                    }
                    drawText(strings[63 + textScrollY], 0, 64, 50, 1, 10, 22, false, 0);
                    // Bar length in pixels: 50 % gives 64, and 100 % is pulled back to 112 so the
                    // marker sprite at barWidth + 7 stays on screen.
                    int barWidth = loadProgress * 128 / 100;
                    if (barWidth == 128) {
                        barWidth = barWidth - 16;
                    }
                    drawLine(0, 150, 128, 150, barWidth + 7, 150, 0xffffff, 0);
                    sprites[loadingSprite].drawFrame(0, 5, barWidth + 7, 157, true);

                    // Level ready: the entry at spriteCount is dropped and the intro screen
                    // follows.
                    if (loadProgress >= 100) {
                        loadProgress = 0;
                        sprites[spriteCount] = null;
                        spriteFrames[spriteCount] = null;
                        resetKeys();
                        setScreen(30);
                    }
                    break;
                }
                case 10: {
                    boolean inSequence;

                    // Level music counts as ready once it was started, no restart is pending in
                    // loadingMusic, and the player is gone or in state 300 (prefetched).
                    if (!musicReady && (playingTrack == 6 || playingTrack == 7)) {
                        if (musicStarted && (currentPlayer == null || currentPlayer.getState() == 300) && !loadingMusic) {
                            musicReady = true;
                        } else {
                            musicReady = false;
                        }
                    }

                    // Levels 0-2 use track 6 and 3-5 track 7; after a pause (loadingMusic) the
                    // track is started again unless it is already ready.
                    switch (levelIndex) {
                        case 0:
                        case 1:
                        case 2:
                            if (!musicStarted) {
                                playSound(6);
                                musicStarted = true;
                            }
                            if (loadingMusic) {
                                if (!musicReady) {
                                    playSound(6);
                                }
                                loadingMusic = false;
                            }
                            break;

                        case 3:
                        case 4:
                        case 5:
                            if (!musicStarted) {
                                playSound(7);
                                musicStarted = true;
                            }
                            if (loadingMusic) {
                                if (!musicReady) {
                                    playSound(7);
                                }
                                loadingMusic = false;
                            }
                            break;
                        default:
                            break;
                    }

                    // Keys are read before updateWorld so objects see this frame's presses.
                    firePressed = isKeyPressed(0x40000);
                    boolean leftSoftPressed;

                    leftSoftPressed = isKeyPressed(0x20000);
                    inSequence = activeSequence >= 0;
                    updateWorld();
                    // The world is drawn shifted down by viewOffsetY and the shift is undone for
                    // the HUD.
                    g.translate(0, viewOffsetY);
                    drawWorld(g);
                    g.translate(0, -viewOffsetY);
                    // refresh the HUD once a finished sequence has no message left
                    if (pauseHandled && messageText == null) {
                        pauseHandled = false;
                        dirtyFlags = 0x1111;
                    }
                    drawHud();
                    if (GameObject.player.health != 0) {
                        sprites[hudSprite].drawFrame(0, 5, 7, 158, false);
                    }
                    if (showSeqPanel) {
                        drawScrollArea();
                    }
                    if (messageText != null) {
                        drawStatusBar(messageText);
                    }
                    // skip prompt during a skippable sequence
                    if (sequenceTrigger != null && sequenceTrigger.readValue(0x12) == 0 && inSequence) {
                        drawFooter(strings[21], strings[15]);
                        pendingAction = true;
                        // Left soft during a skippable sequence ends it at once.
                        if (leftSoftPressed) {
                            endSequence();
                            pendingAction = false;
                        }
                    }
                    if (pendingAction && sequenceTick <= 0) {
                        pendingAction = false;
                    }
                    // Left soft outside a sequence pauses the game; loadingMusic makes the level
                    // music start again on return.
                    if (leftSoftPressed && !inSequence && GameObject.player.health != 0) {
                        loadingMusic = true;
                        setScreen(11);
                        break;
                    }
                    // Level finished: scoreTotal uses the same unit values as the stats sheet. A
                    // saving run stores the end stats as the next level's start and records
                    // progress; level-select play moves on by one and saves.
                    if (levelDone) {
                        levelDone = false;
                        scoreTotal = GameObject.smallScoreCount * 10 + GameObject.bigScoreCount * 1000 + GameObject.bonusScoreCount * 2000;
                        if (saveEnabled && !testMode) {
                            startCollected = GameObject.collected;
                            startLives = GameObject.lives;
                            startMaxHealth = GameObject.maxHealth;
                            finishLevel();
                        }
                        if (advanceLevel) {
                            levelIndex++;
                            saveProgress();
                        }
                        unloadLevel();
                        // After the last level (index 6) the ending screen follows, otherwise the
                        // stats sheet.
                        if (levelIndex == 6) {
                            setScreen(51);
                            break;
                        }
                        setScreen(19);
                    }

                    break;
                }
                case 11: {
                    boolean oldSnd;

                    oldSnd = soundOn;
                    // Pause menu, handled like the main menu; changing sound forces a redraw.
                    if (handleMenuInput(pauseMenu.length) || repaintNeeded) {
                        if (repaintNeeded) {
                            clearScreen();
                        }
                        drawMenu(pauseMenu);
                        repaintNeeded = false;
                    }
                    drawFooter(strings[21], strings[22]);
                    handleMenuAction(pauseMenu[menuIndex]);
                    if (oldSnd != soundOn) {
                        repaintNeeded = true;
                    }
                    lastScreenId = 11;
                    break;
                }
                case 12:
                    if (restartAsked) {
                        clearScreen();
                        drawText(strings[20], 0, 64, 80, 1, 1, 28, false, 0);
                        drawFooter(strings[13], strings[12]);
                        // Left soft clears restartAsked, so the next paint falls through to the
                        // restart below; right soft goes back to the pause menu.
                        if (isKeyPressed(0x20000)) {
                            restartAsked = false;
                            break;
                        }
                        if (isKeyPressed(0x10000)) {
                            restartAsked = false;
                            setScreen(11);
                        }
                        break;
                    }
                    // Reached once the restart is confirmed: restarting here rebuilds the level from
                    // scratch.
                    restartLevel();
                    restoreLevel();
                    resetKeys();
                    resetDirty();
                    setScreen(10);
                    break;
                case 15:
                    // Title page drawn once off screen while the title tune starts; the prompt
                    // blinks 3 ticks on and 3 off, and 0x40000 opens the main menu.
                    if (screenTicks == 1) {
                        currentGraphics = backGraphics;
                        clearScreen();
                        Image splash = Image.createImage("/splash.png");
                        backGraphics.drawImage(splash, 64, 80, 3);
                        drawText("\u00a9 2010 ExampleSoft", 0, 65, 151, 1, 20, 26, false, 3);
                        currentGraphics = g;
                        playSound(0);
                        introDone = true;
                    }

                    g.drawImage(backBuffer, 0, 0, 20);
                    if (screenTicks % 6 < 3) {
                        drawText(strings[0], 0, 64, 70, 1, 20, 26, false, 2);
                    }

                    if (isKeyPressed(0x40000)) {
                        setScreen(7);
                    }
                    break;
                case 19: {
                    boolean lastLevel = false;
                    if (levelIndex >= 6) {
                        lastLevel = true;
                    }

                    if (screenTicks == 1) {
                        currentGraphics = backGraphics;
                        drawStats();
                        currentGraphics = g;
                    }
                    g.drawImage(backBuffer, 0, 0, 0);
                    drawFooter(strings[17], strings[!saveEnabled && !lastLevel ? 21 : 18]);
                    // Confirm goes on to the next level only when saving is on, loading its
                    // records first; right soft returns to the main menu.
                    if (isKeyPressed(0x60000)) {
                        if (saveEnabled) {
                            loadRecords(false);
                            setScreen(9);
                        }

                    } else if (isKeyPressed(0x10000)) {
                        setScreen(7);
                    }
                    break;
                }
                case 21: {
                    int menu[];
                    menu = slotMenu;
                    if (testMode) {
                        menu = slotMenu;
                        repaintNeeded = true;
                    }
                    if (screenTicks == 1) {
                        currentGraphics = backGraphics;
                        clearScreen();
                        drawMenu(menu);
                        currentGraphics = g;
                    }
                    // Each redraw after a move also makes the selected entry the save slot and
                    // loads its records, so the checks below see that slot.
                    if (handleMenuInput(menu.length) || repaintNeeded) {
                        repaintNeeded = false;
                        g.setClip(0, 0, 128, 160);
                        g.drawImage(backBuffer, 0, 0, 20);
                        drawMenu(menu);
                        if (!repaintNeeded) {
                            saveSlot = menuIndex;
                            loadRecords(false);
                        }
                    }
                    // Confirm is offered for entry 0, or at progress stage 2 when the slot has
                    // progress or a new game is starting.
                    if (saveData[0] == 2 && (levelReached != 0 || lastCommand == 33) || menuIndex == 0) {
                        drawFooter(strings[17], strings[22]);
                        if (isKeyPressed(0x60000)) {
                            saveEnabled = true;
                            advanceLevel = false;
                            // New game: a slot with progress asks before overwriting (screen 34);
                            // an empty slot is reset and level 0 loads.
                            if (lastCommand == 33) {
                                if (levelReached > 0) {
                                    setScreen(34);
                                    break;
                                }
                                resetSlot();
                                setScreen(9);
                                break;
                            }
                            // Continue resumes at the last level reached; a slot at 7 after
                            // finishing every level goes to level 5, and a slot at 0 does nothing.
                            if (lastCommand == 34) {
                                if (levelReached == 0) {
                                    break;
                                }
                                levelIndex = levelReached - 1;
                                if (levelIndex == 6) {
                                    levelIndex--;
                                }
                                loadRecords(false);
                                setScreen(9);
                            } else if (lastCommand == 35) {
                                saveEnabled = false;
                                if (!testMode) {
                                    advanceLevel = true;
                                }
                                menuIndex = 0;
                                startLives = 4 - saveSlot;
                                startCollected = 0;
                                startMaxHealth = 3;
                                startCollected = 0;
                                setScreen(8);
                            }
                        }
                    } else {
                        drawFooter(strings[17], strings[21]);
                    }
                    if (isKeyPressed(0x10000)) {
                        setScreen(lastScreenId);
                        menuIndex = 0;
                    }
                    break;
                }
                case 22:
                    // Help page; left soft sets screenTicks to 0 so the next tick copies
                    // textScrollX and shows the next page.
                    if (screenTicks == 1) {
                        textScrollY = textScrollX;
                        repaintNeeded = true;
                    }
                    if (repaintNeeded) {
                        repaintNeeded = false;
                        clearScreen();
                        drawHeader(38);
                        drawText(strings[61], textScrollY, 64, 35, 1, 11, 26, true, 0);
                    }
                    drawFooter(strings[17], strings[18]);
                    if (isKeyPressed(0x10000)) {
                        setScreen(lastScreenId);
                        break;
                    }
                    if (isKeyPressed(0x20000)) {
                        screenTicks = 0;
                    }
                    break;
                case 24:
                    // Death prompt. With no lives left string 71 is added and a retry rebuilds the
                    // level from its start stats before restoring; otherwise the retry resumes
                    // from the checkpoint with the player's facing restored. Right soft leaves the
                    // level for the main menu.
                    fillScreenRows(g, 0, 0, 160);
                    if (GameObject.lives <= 0) {
                        drawText(strings[71], 0, 64, 65, 1, 20, 20, false, 1);
                    }
                    drawText(strings[GameObject.lives <= 0 ? 72 : 20], 0, 64, 80, 1, 20, 20, false, 1);

                    drawFooter(strings[13], strings[12]);
                    if (isKeyPressed(0x20000)) {
                        if (GameObject.lives <= 0) {
                            restartLevel();
                        }
                        restoreLevel();
                        resetKeys();
                        resetDirty();
                        if (GameObject.lives > 0) {
                            GameObject.player.flipped = GameObject.playerFlipped;
                        }
                        setScreen(10);

                    } else if (isKeyPressed(0x10000)) {
                        unloadLevel();
                        setScreen(7);
                    }
                    break;
                case 28:
                    // Quit confirmation drawn once per repaint, with the same two-answer layout as
                    // the sound prompt.
                    if (repaintNeeded) {
                        clearScreen();
                        fillFrame(0, 40, 128, 70, -13148160, -4466345);
                        drawText(strings[6], 0, 64, 46, 1, 20, 26, false, 1);

                        for (int i = 0; i < 2; i++) {
                            drawText(strings[12 + i], 0, 64, 80 + i * 8, 1, 20, 26, false, menuIndex == 0 ? 2 - i : 1 + i);
                            int ty0 = menuIndex != 0 ? 89 : 81;
                            int ty1 = menuIndex != 0 ? 95 : 87;
                            g.setClip(0, 0, 128, 160);
                            g.setColor(0xce0000);
                            g.fillTriangle(42, ty0, 42, ty1, 48, menuIndex != 0 ? 92 : 84);
                            g.fillTriangle(82, ty0, 82, ty1, 76, menuIndex != 0 ? 92 : 84);
                        }
                        repaintNeeded = false;
                    }
                    // Select with answer 0 quits to the main menu, otherwise returns to the pause
                    // menu; direction keys switch answers.
                    if (isKeyPressed(0x40000)) {
                        if (menuIndex == 0) {
                            repaintNeeded = true;
                            unloadLevel();
                            setScreen(7);
                        } else {
                            setScreen(11);
                        }
                    } else if (isKeyPressed(3)) {
                        repaintNeeded = true;
                        menuIndex = 1 - menuIndex;
                    }
                    break;

                case 29:
                    if (repaintNeeded) {
                        repaintNeeded = false;
                        clearScreen();
                        drawText(strings[27], 0, 64, 50, 1, 10, 26, false, 0);
                    }
                    drawFooter(strings[21], strings[18]);
                    if (isKeyPressed(0x60000)) {
                        // A negative levelMarker, set when the progress stage rose, shows screen
                        // 60 first.
                        if (levelMarker < 0) {
                            setScreen(60);
                        } else if (LicenseCheck.isAvailable()) {
                            setScreen(40);
                        } else {
                            setScreen(7);
                        }
                    }
                    break;
                case 30: {
                    String intro;
                    if (screenTicks == 1) {
                        // The first tick builds the level state: restartLevel then restoreLevel.
                        restartLevel();
                        restoreLevel();
                        resetDirty();
                    }
                    // Level intro text id, read from every other entry of levelIntroTexts.
                    intro = levelNames[levelIntroTexts[levelIndex * 2]];
                    // Every 120 ticks, and on the first, the page from textScrollY is drawn
                    // centred: 5 lines need 45 rows, so it starts at y (160 - 45) / 2 = 57; at
                    // most 11 lines are shown.
                    if (screenTicks % 120 == 1) {
                        textScrollY = textScrollX;
                        fillScreenRows(currentGraphics, 0, 0, 160);
                        int len = wrapLineCount(intro, textScrollY, 22, false);
                        if (len >= 11) {
                            len = 11;
                        }
                        int h = len * lineSpacing;
                        drawText(intro, textScrollY, 64, (160 - h) / 2, 1, 11, 22, false, 1);
                        repaintNeeded = false;
                    }
                    // A repaint request redraws the page from the top at y 10 with up to 12 lines.
                    if (repaintNeeded) {
                        fillScreenRows(currentGraphics, 0, 0, 160);
                        drawText(intro, textScrollY, 64, 10, 1, 12, 22, false, 1);
                        repaintNeeded = false;
                    }
                    drawFooter(strings[21], strings[15]);
                    // Long intros (over 210 chars) get one page turn at tick 60 or on key 0x200.
                    // Clearing introCanTurnPage stops a second turn.
                    if (screenTicks > 1 && introCanTurnPage && intro.length() > 210 && (isKeyPressed(512) || screenTicks == 60)) {
                        screenTicks = 0;
                        introCanTurnPage = false;
                    }
                    // Play starts after 60 ticks or on left soft.
                    if (isKeyPressed(0x20000) || screenTicks > 60) {
                        textScrollY = 0;
                        setScreen(10);
                    }
                    break;
                }
                case 33:
                    handleKeysMenu();
                    LicenseCheck.paint(currentGraphics);
                    break;
                case 34:
                    // Overwrite confirmation over the page setScreen(34) drew; left soft resets
                    // the slot, saves and loads level 0, right soft returns to the main menu.
                    if (repaintNeeded) {
                        repaintNeeded = false;
                        currentGraphics.drawImage(backBuffer, 0, 0, 20);
                    }
                    drawFooter(strings[13], strings[12]);
                    if (isKeyPressed(0x10000)) {
                        setScreen(7);
                    } else if (isKeyPressed(0x20000)) {
                        resetSlot();
                        saveProgress();
                        setScreen(9);
                    }
                    break;
                case 40:
                    fillScreenRows(currentGraphics, 0, 0, 160);
                    drawText(strings[81], 0, 64, 50, 1, 4, 26, false, 1);
                    drawFooter(strings[21], strings[22]);
                    if (isKeyPressed(0x20000)) {
                        setScreen(33);
                    }
                    break;
                case 50:
                    if (repaintNeeded) {
                        currentGraphics = backGraphics;
                        currentGraphics = g;
                        repaintNeeded = false;
                    }
                    g.drawImage(backBuffer, 0, 0, 20);
                    drawFooter(strings[17], strings[18]);
                    if (isKeyPressed(0x10000)) {
                        setScreen(7);
                        break;
                    }
                    if (isKeyPressed(0x20000)) {
                        // Right soft switches saveSlot between 0 and 1.
                        saveSlot = (saveSlot + 1) % 2;
                        repaintNeeded = true;
                    }
                    break;
                case 51:
                    if (repaintNeeded) {
                        repaintNeeded = false;
                        clearScreen();
                        drawText(strings[76], 0, 64, 18, 1, 11, 26, false, 0);
                    }
                    drawFooter(strings[21], strings[18]);
                    if (isKeyPressed(0x60000)) {
                        setScreen(29);
                    }
                    break;
                case 60:
                    if (screenTicks == 1) {
                        currentGraphics = backGraphics;
                        clearScreen();
                        drawText(strings[28], 0, 64, 30, 1, 10, 26, false, 2);
                        drawText(strings[30], 0, 64, 50, 1, 10, 26, false, 0);
                        drawText(strings[29], 0, 64, 80, 1, 10, 26, false, 0);
                        currentGraphics = g;
                    }
                    g.drawImage(backBuffer, 0, 0, 0);
                    drawFooter(strings[21], strings[18]);
                    if (isKeyPressed(0x60000)) {
                        if (LicenseCheck.isAvailable()) {
                            setScreen(40);
                        } else {
                            setScreen(7);
                        }
                        break;
                    }
                    break;
                case 61:
                    if (screenTicks == 1) {
                        currentGraphics = backGraphics;
                        clearScreen();
                        drawText(strings[74], 0, 64, 53, 1, 10, 26, true, 0);
                        currentGraphics = g;
                    }
                    g.drawImage(backBuffer, 0, 0, 0);
                    drawFooter(strings[13], strings[12]);
                    // Left soft wipes all saved progress; right soft returns without change.
                    if (isKeyPressed(0x20000)) {
                        resetProgress();
                        setScreen(7);
                        menuIndex = 0;
                        savedMenuIndex = -1;
                        break;
                    }
                    if (isKeyPressed(0x10000)) {
                        setScreen(7);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        painting = false;
        paintDone = false;
    }

    /**
     * Fills the whole 128 by 160 screen with the menu background colour.
     */
    private static void clearScreen() {
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(10663762);
        currentGraphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Reads string table number index from /t: skips to its chunk, reads a short count and that
     * many UTF strings, then closes the stream.
     */
    private static String[] loadStrings(int index)
            throws Exception {
        DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/t"));
        setInput(input);
        readChunkTable();
        readBlock(chunkOffsets[index]);
        short count = readShort();
        String[] list = new String[count];
        for (int i = 0; i < count; i++) {
            list[i] = dataStream.readUTF();
        }
        setInput(null);
        return list;
    }

    /**
     * Loads the main table and puts the MIDlet-Version property in place of "X.X.X" in string 82,
     * the text shown on screen 6.
     */
    private static void loadStringTable()
            throws Exception {
        System.gc();
        strings = loadStrings(0);
        String ver = midlet.getAppProperty("MIDlet-Version");
        String s = strings[82];
        int idx = s.indexOf("X.X.X");
        if (idx < 0) {
            s.indexOf("|\u041d\u041e\u041c\u0415");
        } else {
            s = new StringBuffer().append(s.substring(0, idx)).append(ver).append(s.substring(idx + 5, s.length())).toString();
        }
        strings[82] = s;
    }

    /**
     * One step of global loading per call, chosen by loadProgress: ticks up to 5 (starting
     * LicenseCheck at 5), records and the /c class and trig tables, the fonts, one /ia image per
     * call up to 60, one /aa sprite per call up to 98, then 100. An exception leaves loadProgress
     * as it was, so the caller repeats the step.
     */
    private static int loadGlobalStep() {
        DataInputStream input;

        try {
            if (loadProgress < 5) {
                loadProgress++;
                if (loadProgress == 5) {
                    LicenseCheck.init(midlet, GloftSHFA.display, 128, 160);
                }
            } else if (loadProgress < 7) {
                loadRecords(true);
                input = new DataInputStream("".getClass().getResourceAsStream("/c"));
                setInput(input);
                byte columnCount = readByte();
                for (int i = 0; i < 5; i++) {
                    classParams[i] = new byte[columnCount];
                    readFully(classParams[i]);
                }
                classAttributes = new int[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    classAttributes[i] = readInt();
                }
                lastSpriteSlot = readByte();
                firstLevelSprite = readByte();
                firstLevelImage = readByte();
                tileImageCount = readByte();
                levelCount = readByte();
                levelMaps = new byte[levelCount];
                levelFlagBytes = new byte[levelCount];
                levelSpriteMasks = new long[levelCount];
                levelImageMasks = new long[levelCount];
                levelEndMasks = new long[levelCount];
                readFully(levelMaps);
                readFully(levelFlagBytes);
                for (int i = 0; i < levelCount; i++) {
                    levelSpriteMasks[i] = readLong();
                }
                for (int i = 0; i < levelCount; i++) {
                    levelImageMasks[i] = readLong();
                }
                for (int i = 0; i < levelCount; i++) {
                    levelEndMasks[i] = readLong();
                }

                for (int i = 0; i < 33; i++) {
                    sineTable[i] = readShort();
                }
                for (int i = 0; i < 65; i++) {
                    cosTable[i] = readShort();
                }
                for (int i = 0; i < 65; i++) {
                    tanTable[i] = readShort();
                }

                setInput(null);

                loadProgress = 7;
            } else if (loadProgress < 8) {
                loadProgress = 8;
            } else if (loadProgress < 9) {
                fontImages = new Image[4];

                setInput(new DataInputStream("".getClass().getResourceAsStream("/font.bin")));
                readBlock(4L);
                byte[] fontBuf;
                fontBuf = new byte[readInt()];
                readFully(fontBuf);
                for (int i = 0; i < 4; i++) {
                    fontImages[i] = loadImageWithPalette(fontBuf, 0, i);
                }
                setInput(new DataInputStream("".getClass().getResourceAsStream("/font.anim")));
                readBlock(2L);
                short count = readShort();
                fontMetrics = new byte[count * 4];
                readFully(fontMetrics);

                spriteCount = lastSpriteSlot;
                hudSprite = lookupParam(3, 1);
                statsSprite = lookupParam(2, 1);
                sprites = new Sprite[lastSpriteSlot + 1];
                spriteFrames = new Image[lastSpriteSlot + 1][];
                tileImages = new Image[tileImageCount][];
                setInput(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                readChunkTable();
                loadProgress = 9;
            } else if (loadProgress < 60) {
                loadTileImage(loadIndex, loadIndex);

                // Each chunk adds the remaining distance divided by the chunks left, so the last
                // one lands exactly on 60: from 9 with 17 chunks left it adds 3, and with one
                // chunk left it adds all of 60 - loadProgress.
                loadProgress += (60 - loadProgress) / (chunkCount - loadIndex++);
            } else if (loadProgress < 61) {
                setInput(null);
                loadProgress = 61;
            } else if (loadProgress < 62) {
                input = new DataInputStream("".getClass().getResourceAsStream("/aa"));
                setInput(input);
                readChunkTable();
                loadProgress = 62;
            } else if (loadProgress < 98) {
                sprites[loadIndex] = new Sprite();
                sprites[loadIndex].load();
                // Same stepping toward 98, one sprite per call in chunk order.
                loadProgress += (98 - loadProgress) / (chunkCount - loadIndex++);
            } else if (loadProgress < 100) {
                setInput(null);
                loadIndex = 0;
                loadingSprite = lookupParam(2, 1);

                loadProgress = 100;
            }
            System.gc();
            (new StringBuffer()).append("Loading global data progress: ").append(loadProgress).toString();
        } catch (Exception e) {
        }
        return loadProgress;
    }

    /**
     * One step of level loading per call, chosen by loadProgress like loadGlobalStep: level images
     * from /ib, sprites from /ab, map layers from /m, tile sheets from /l, the level record and
     * sequences from /s, level strings, record offsets and the collision map. An exception leaves
     * loadProgress as it was, so the step is repeated.
     */
    private static int loadLevelStep(int level) {
        DataInputStream input;

        try {
            if (loadProgress < 1) {
                loadProgress = 1;
            } else if (loadProgress < 2) {
                unloadLevel();
                if (firstLevelSprite == lastSpriteSlot) {
                    loadProgress = 33;
                }

                input = new DataInputStream("".getClass().getResourceAsStream("/ib"));
                setInput(input);
                readChunkTable();
                loadProgress = 2;
            } else if (loadProgress < 20) {
                int idx = loadIndex + firstLevelImage;
                // Only chunks whose bit is set are loaded: readBlock skips from chunkPos to the
                // chunk's start, and chunkPos then moves to its end; if chunk 0 is skipped and
                // chunk 1 starts at 300, 300 bytes are skipped. Each loaded chunk must be read
                // completely for chunkPos to match the stream.
                if ((levelImageMasks[levelIndex] & 1L << idx) != 0L) {
                    readBlock(chunkOffsets[loadIndex] - chunkPos);

                    loadTileImage(idx, loadIndex);
                    chunkPos = chunkOffsets[loadIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (chunkCount - loadIndex++);
            } else if (loadProgress < 21) {
                setInput(null);
                loadProgress = 21;
            } else if (loadProgress < 22) {
                input = new DataInputStream("".getClass().getResourceAsStream("/ab"));
                setInput(input);
                readChunkTable();
                loadProgress = 22;
            } else if (loadProgress < 32) {
                int idx = loadIndex + firstLevelSprite;
                if ((levelSpriteMasks[levelIndex] & 1L << idx) != 0L) {
                    readBlock(chunkOffsets[loadIndex] - chunkPos);

                    sprites[idx] = new Sprite();
                    sprites[idx].load();
                    chunkPos = chunkOffsets[loadIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (chunkCount - loadIndex++);
            } else if (loadProgress < 33) {
                setInput(null);
                loadProgress = 33;
            } else if (loadProgress < 34) {
                input = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/m").append(levelMaps[level]).toString()));
                setInput(input);
                loadProgress = 34;
            } else if (loadProgress < 35) {
                tileSetCount = readByte();
                tileSetIds = new int[tileSetCount];
                tileCountsX = new int[tileSetCount];
                tileCountsY = new int[tileSetCount];
                tileData = new byte[tileSetCount][];
                tilePixelWidths = new int[tileSetCount];
                tilePixelHeights = new int[tileSetCount];
                tileSizes = new int[tileSetCount];

                loadProgress = 35;
                loadIndex = 0;
            } else if (loadProgress < 40) {
                int idx = loadIndex;
                // Layer header: sheet id, width and height in tiles, then width times height tile
                // bytes.
                tileSetIds[idx] = readByte();
                tileCountsX[idx] = readShort();
                tileCountsY[idx] = readShort();
                tilePixelWidths[idx] = tileCountsX[idx] * 8;
                tilePixelHeights[idx] = tileCountsY[idx] * 8;
                int size = tileCountsX[idx] * tileCountsY[idx];
                tileData[idx] = new byte[size];
                readFully(tileData[idx]);
                loadProgress += (40 - loadProgress) / (tileSetCount - loadIndex++);
            } else if (loadProgress < 41) {
                setInput(null);
                loadProgress = 41;
            } else if (loadProgress < 42) {
                loadIndex = 0;
                loadProgress = 42;
            } else if (loadProgress < 61) {
                int layer = loadIndex;
                // Layer 2 gets no sheet. A sheet shared by several layers is loaded once; each /l
                // resource holds one byte and four more that are skipped, an int length and a
                // compact image record.
                if (layer != 2) {
                    int imageId = tileSetIds[layer];
                    if (tileImages[imageId] == null) {
                        input = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/l").append(imageId).toString()));
                        setInput(input);
                        readByte();
                        readBlock(4L);

                        byte[] buf;
                        buf = new byte[readInt()];
                        readFully(buf);
                        setInput(null);

                        tileImages[imageId] = new Image[2];
                        tileImages[imageId][0] = loadImage(buf, 0);
                        tileImages[imageId][1] = loadMirroredImage(buf, 0);
                    }
                    // A 128-pixel-wide sheet gives 16 tiles per row.
                    tileSizes[layer] = tileImages[imageId][0].getWidth() / 8;
                }
                loadProgress += (61 - loadProgress) / (tileSetCount - loadIndex++);
            } else if (loadProgress < 65) {
                loadIndex = 0;
                loadProgress = 65;
            } else if (loadProgress < 66) {
                loadProgress = 66;
            } else if (loadProgress < 67) {
                input = new DataInputStream("".getClass().getResourceAsStream("/s"));
                setInput(input);
                readChunkTable();
                // Chunk number level of /s holds this level's record.
                readBlock(chunkOffsets[level]);

                loadProgress = 67;
            } else if (loadProgress < 73) {
                // Two leading shorts are read past.
                readShort();
                readShort();

                levelNameIndex = readByte();
                levelSlotCount = readShort();
                levelData = new byte[readInt()];
                readFully(levelData);
                loadProgress = 73;
            } else if (loadProgress < 80) {
                // Sequence block: a count; per sequence its length and actor count; per actor its
                // slot id, its step count and 8 bytes per step.
                sequenceCount = readByte();
                sequenceLengths = new short[sequenceCount];
                sequenceActorCounts = new byte[sequenceCount];
                sequenceActors = new short[sequenceCount][];
                sequenceData = new byte[sequenceCount][][];
                for (int i = 0; i < sequenceCount; i++) {
                    sequenceLengths[i] = readShort();
                    byte count = readByte();
                    sequenceActorCounts[i] = count;
                    sequenceActors[i] = new short[count];
                    sequenceData[i] = new byte[count][];

                    for (int j = 0; j < count; j++) {
                        sequenceActors[i][j] = readShort();

                        byte steps = readByte();
                        sequenceData[i][j] = new byte[steps * 8];
                        readFully(sequenceData[i][j]);
                    }
                }
                loadProgress = 80;
            } else if (loadProgress < 81) {
                setInput(null);
                loadProgress = 81;
            } else if (loadProgress < 85) {
                if (levelNameIndex >= 0) {
                    levelNames = loadStrings(levelNameIndex);
                }
                loadProgress = 85;
            } else if (loadProgress < 88) {
                // The loaded bytes are kept as the pristine copy before anything changes
                // levelData.
                levelDataSaved = new byte[levelData.length];
                levelDataInitial = new byte[levelData.length];
                System.arraycopy(levelData, 0, levelDataInitial, 0, levelData.length);
                levelOffsets = new short[levelSlotCount];
                objectSlots = new short[levelSlotCount];
                objectCellMasks = new long[levelSlotCount];
                short offset = 0;
                // Each record is 18 bytes plus twice the column-0 parameter of the class in its
                // bytes 0-1: a class with 3 takes 24 bytes.
                for (int i = 0; i < levelSlotCount; i++) {
                    levelOffsets[i] = offset;
                    int j = offset + 0;
                    int flags;
                    flags = levelData[j] << 8 | levelData[j + 1] & 0xff;
                    int tileCount;
                    tileCount = lookupParam(flags, 0);
                    offset += 18 + tileCount + tileCount;
                }

                loadProgress = 88;
            } else if (loadProgress < 100) {
                GameObject.loadCollisionMap();
                loadProgress = 100;
            }
            System.gc();
            (new StringBuffer()).append("loading level ").append(loadProgress).append("%, : ").toString();
        } catch (Exception e) {
        }
        return loadProgress;
    }

    /**
     * Drops all level data and per-level images and sprites, but keeps global ones below
     * firstLevelSprite and firstLevelImage.
     */
    private static void unloadLevel() {
        levelData = null;
        levelOffsets = null;
        objectSlots = null;
        objectCellMasks = null;
        levelDataSaved = null;
        levelDataInitial = null;
        blackBarHeight = 0;
        int i;

        sequenceLengths = null;
        sequenceActorCounts = null;
        sequenceActors = null;
        sequenceData = null;
        activeSequence = -1;
        sequenceTick = -1;
        sequenceTriggerSlot = -1;
        showSeqPanel = false;
        levelNames = null;
        messageText = null;
        // Both loops start below lastSpriteSlot, whose entry screen 9 clears.
        for (i = lastSpriteSlot - 1; i >= firstLevelSprite; i--) {
            sprites[i] = null;
        }
        for (i = lastSpriteSlot - 1; i >= firstLevelImage; i--) {
            if (spriteFrames[i] != null) {
                for (int s = spriteFrames[i].length - 1; s >= 0; s--) {
                    spriteFrames[i][s] = null;
                }
                spriteFrames[i] = null;
            }
        }
        clearMapArrays();
        // Every tile sheet is dropped; none are kept between levels.
        for (i = tileImageCount - 1; i >= 0; i--) {
            if (tileImages[i] != null) {
                tileImages[i][0] = null;
                tileImages[i][1] = null;
                tileImages[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Reads one image chunk into spriteFrames[slot]. A leading 0 byte marks a compact record (4
     * bytes skipped, an int length, then the record) and gives the normal and mirrored images; any
     * other byte means the rest of the chunk, chunkOffsets[idx + 1] - chunkOffsets[idx] - 1 bytes,
     * is a complete image file for createImage.
     */
    private static void loadTileImage(int slot, int idx)
            throws Exception {
        byte type;

        int i;
        type = readByte();
        if (type == 0) {
            i = 1;
        } else {
            i = 0;
        }
        if (i != 0) {
            readBlock(4L);
            byte[] buf;
            buf = new byte[readInt()];
            readFully(buf);
            spriteFrames[slot] = new Image[2];
            spriteFrames[slot][0] = loadImage(buf, 0);
            spriteFrames[slot][1] = loadMirroredImage(buf, 0);
            return;
        }
        byte[] buf;
        buf = new byte[chunkOffsets[idx + 1] - chunkOffsets[idx] - 1];
        readFully(buf);

        spriteFrames[slot] = new Image[1];
        spriteFrames[slot][0] = Image.createImage(buf, 0, buf.length);
    }

    /**
     * Draws the sequence letterbox: scrollDir -1 closes it by 2 a frame, 1 opens it by 1 a frame,
     * 0 holds it open. The bars grow from 18 and 16 rows at step 0 to 81 each at step 8, which
     * covers the screen; at step 4 they are 18 + 31 = 49 and 16 + 32 = 48. Edge lines are drawn
     * until fully closed, and string 27 shows when scrollFlag is set past position 32.
     */
    private static void drawScrollArea() {
        int stage, cap;
        stage = 0;
        cap = 0;
        if (scrollDir == 1) {
            scrollPos--;
            if (scrollPos < 0) {
                scrollPos = 0;
                scrollDir = 0;
            }
            scrollFlag = false;
        } else if (scrollDir == -1) {
            scrollPos += 2;
            if (scrollPos > 8) {
                stage = 1;
            }
            if (scrollPos > 32) {
                cap = 1;
            }
        } else {
            scrollPos = 0;
            scrollFlag = false;
        }

        int step = scrollPos > 8 ? 8 : scrollPos;
        int yTop = 18 + step * 63 / 8;
        int yBottom = 16 + step * 65 / 8;
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, yTop);
        currentGraphics.fillRect(0, 160 - yBottom, 128, yBottom);

        if (step != 8) {
            currentGraphics.setColor(4276545);
            currentGraphics.drawLine(0, yTop, 128, yTop);
            currentGraphics.drawLine(0, 160 - yBottom - 1, 128, 160 - yBottom - 1);
            currentGraphics.setColor(6974058);
            currentGraphics.drawLine(0, yTop + 1, 128, yTop + 1);
            currentGraphics.drawLine(0, 160 - yBottom - 2, 128, 160 - yBottom - 2);
        }

        if (scrollFlag && stage != 0 && cap != 0) {
            drawText(strings[27], 0, 64, 80, 1, 1, 26, false, 0);
        }
    }

    /**
     * Fills full-width rows top to top + height - 1 in the given colour, clipped to them.
     */
    private static void fillScreenRows(Graphics g, int color, int top, int height) {
        g.setClip(0, top, 128, height);
        g.setColor(color);
        g.fillRect(0, top, 128, height);
    }

    /**
     * Turns the first matching press, in the order checked, into a code for
     * LicenseCheck.handleKey, 0 when none; when handleKey returns true the title tune plays and
     * the main menu comes back.
     */
    private static void handleKeysMenu() {
        int targetScreen;

        targetScreen = 0;

        if (isKeyPressed(0x0040)) {
            targetScreen = 21;
        } else if (isKeyPressed(0x0100)) {
            targetScreen = 23;
        } else if (isKeyPressed(0x0200)) {
            targetScreen = 25;
        } else if (isKeyPressed(0x0400)) {
            targetScreen = 24;
        } else if (isKeyPressed(0x1000)) {
            targetScreen = 32;
        } else if (isKeyPressed(0x60000)) {
            targetScreen = 25;
        } else if (isKeyPressed(0x10000)) {
            targetScreen = 26;
        } else if (isKeyPressed(0x01)) {
            targetScreen = 21;
        } else if (isKeyPressed(0x02)) {
            targetScreen = 32;
        } else if (isKeyPressed(0x04)) {
            targetScreen = 23;
        } else if (isKeyPressed(0x08)) {
            targetScreen = 24;
        }

        if (LicenseCheck.handleKey(targetScreen)) {
            playSound(0);
            setScreen(7);
        }
    }
}

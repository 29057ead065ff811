import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes every resource file the game opens, in the layouts its loaders read (see the loaders in
 * Game.java). All art is flat-colour placeholders, all sound a few MIDI notes.
 *
 * Run by the build: java tools/MakeData.java src/main/java/Game.java target/classes
 */
public class MakeData {

    // Colours of the shared 16-colour palette; entry 0 is transparent.
    static final int[] PALETTE = {
        0x000000, 0x101010, 0x404040, 0x808080, 0xffffff, 0xd02020, 0x20a020, 0x2050d0,
        0xf0d020, 0xa040c0, 0x30c0d0, 0xf08020, 0x804020, 0x60e060, 0xf0a0c0, 0x202860,
    };
    /**
     * These are indexes into PALETTE. Entry 0 is transparent, so it has no name here and fills
     * every sheet pixel that no frame covers.
     */
    static final int DARK = 1, GREY = 2, LIGHT = 3, WHITE = 4, RED = 5, GREEN = 6, BLUE = 7,
            YELLOW = 8, PURPLE = 9, CYAN = 10, ORANGE = 11, BROWN = 12, LIME = 13, PINK = 14,
            NAVY = 15;

    // The first 69 characters of the game's glyph string; the other 79 get no glyph.
    static final String CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9";
    /**
     * The font metrics table holds this many 4-byte entries, indexed by a character's position in
     * CHARSET.
     */
    static final int GLYPH_COUNT = 148;

    // The sprites in the order of /aa; all of them are global, so every level has every type.
    static final int HUD_SPRITE = 0, ITEM_SPRITE = 1, PLAYER_SPRITE = 2, EFFECT_SPRITE = 3, FOLLOWER_SPRITE = 4,
            CHASER_SPRITE = 5, SEEKER_SPRITE = 6, SPRING_SPRITE = 7, BLOCK_SPRITE = 8, PLATFORM_SPRITE = 9,
            TRAP_SPRITE = 10, FLAG_SPRITE = 11, SHOT_SPRITE = 12, BOSS_SPRITE = 13, ROCK_SPRITE = 14;
    /**
     * SpriteData.box compares boxes by content, so any all-zero box reuses index 0 of the attack
     * and motion tables, which the SpriteData constructor seeds.
     */
    static final int[] NO_BOX = {0, 0, 0, 0};
    static final int[] STILL = {0, 0, 0, 0};

    public static void main(String[] args) throws IOException {
        String gameSource = new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8");
        File out = new File(args[1]);
        out.mkdirs();
        // One sheet holds the frames of every sprite. It can only be packed (line ia below) after
        // all fifteen sprites have added their frames.
        Sheet sheet = new Sheet();
        byte[][] sprites = {
            hudSprite(sheet), itemSprite(sheet), playerSprite(sheet), effectSprite(sheet), followerSprite(sheet),
            chaserSprite(sheet), seekerSprite(sheet), springSprite(sheet), blockSprite(sheet), platformSprite(sheet),
            trapSprite(sheet), flagSprite(sheet), shotSprite(sheet), bossSprite(sheet), rockSprite(sheet),
        };
        // Level i becomes map file m<i>, string chunk 1 + i and level chunk i. bytes(1 + i)
        // records the number of its own string chunk.
        Level[] levels = {levelOne(), levelTwoToFive(1), levelTwoToFive(2), levelTwoToFive(3), levelTwoToFive(4),
            bossLevel()};
        byte[][] strings = new byte[1 + levels.length][];
        strings[0] = globalStrings();
        byte[][] levelChunks = new byte[levels.length][];
        for (int i = 0; i < levels.length; i++) {
            strings[1 + i] = stringTable(levels[i].texts);
            levelChunks[i] = levels[i].bytes(1 + i);
            write(out, "m" + i, levels[i].map());
        }
        write(out, "t", chunks(strings));
        // The counts are fifteen global sprites, one global image (the sheet) and six levels.
        write(out, "c", classTable(sprites.length, 1, levels.length));
        writeFont(out);
        write(out, "ia", chunks(imageChunk(sheet.pack())));
        write(out, "aa", chunks(sprites));
        // Nothing is loaded per level: one empty chunk each, as the level loader needs a table.
        write(out, "ib", chunks(new byte[0]));
        write(out, "ab", chunks(new byte[0]));
        write(out, "s", chunks(levelChunks));
        writeTileSets(out);
        write(out, "sou", chunks(sounds()));
        writeNamedImages(out, gameSource);
    }

    // ---------------------------------------------------------------- files and chunks

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    /** A chunk table: s16 count, then the end offset of each chunk as s32, then the chunks. */
    static byte[] chunks(byte[]... parts) throws IOException {
        Out o = new Out();
        o.writeShort(parts.length);
        // Offsets are cumulative and count from the first chunk byte. For example, parts of 3 and
        // 5 bytes give count 2, then 3 and 8.
        int end = 0;
        for (byte[] p : parts) {
            end += p.length;
            o.writeInt(end);
        }
        for (byte[] p : parts) {
            o.write(p);
        }
        return o.bytes();
    }

    /**
     * DataOutputStream writes big-endian. bytes() reads back the ByteArrayOutputStream the stream
     * was built on.
     */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    // ---------------------------------------------------------------- strings

    /** A string table chunk: s16 count, then each string as modified UTF-8. */
    static byte[] stringTable(String[] strings) throws IOException {
        Out o = new Out();
        o.writeShort(strings.length);
        for (String s : strings) {
            // Null gaps become empty strings, so every later string keeps its index. writeUTF
            // fails on a string longer than 65535 encoded bytes.
            o.writeUTF(s == null ? "" : s);
        }
        return o.bytes();
    }

    static byte[] globalStrings() throws IOException {
        // The index is the id the game looks a string up by. Ids left unset are written as empty
        // strings.
        String[] s = new String[85];
        s[0] = "PRESS FIRE";
        s[1] = "LEVEL";
        s[2] = "RESUME";
        s[3] = "RESTART LEVEL";
        s[4] = "REALLY QUIT THE GAME?";
        s[5] = "TURN THE SOUND ON?";
        s[6] = "QUIT TO THE MAIN MENU?";
        s[7] = "THIS SLOT HOLDS A SAVED GAME. A NEW GAME WILL ERASE IT. GO ON?";
        s[9] = "SOUND";
        s[12] = "YES";
        s[13] = "NO";
        s[15] = "SKIP";
        s[17] = "BACK";
        s[18] = "NEXT";
        s[20] = "START AGAIN?";
        s[21] = "";
        s[22] = "SELECT";
        s[23] = "SCORE";
        s[24] = "BEST";
        s[25] = "LEVEL COMPLETE!";
        s[27] = "THE JOURNEY IS OVER. THANK YOU FOR PLAYING!";
        s[28] = "WELL DONE!";
        s[29] = "THE SECOND SAVE SLOT IS NOW OPEN.";
        s[30] = "YOU HAVE FINISHED THE GAME.";
        s[32] = "MAIN MENU";
        s[33] = "NEW GAME";
        s[34] = "CONTINUE";
        s[35] = "SELECT LEVEL";
        s[38] = "HELP";
        s[39] = "ABOUT";
        s[40] = "EXIT";
        s[41] = "SELECT LEVEL";
        s[42] = "PAUSED";
        s[43] = "EXTRAS";
        s[44] = "EXTRAS";
        s[45] = "CHOOSE A SLOT";
        s[46] = "SLOT 1";
        s[47] = "SLOT 2";
        s[48] = "LOADING|PLEASE WAIT";
        s[49] = "THE MEADOW";
        s[50] = "THE CAVES";
        s[51] = "THE FOREST";
        s[52] = "THE RIVER";
        s[53] = "THE CASTLE";
        s[54] = "THE TOWER";
        s[55] = "LEVEL 1|FIND THE WAY OUT";
        s[56] = "LEVEL 2|OVER THE WALL";
        s[57] = "LEVEL 3|UNDER THE TREES";
        s[58] = "LEVEL 4|ACROSS THE WATER";
        s[59] = "LEVEL 5|AT THE GATE";
        s[60] = "LEVEL 6|THE LAST FIGHT";
        s[61] = "RUN: LEFT AND RIGHT|JUMP: UP, 1 OR 3|CROUCH: DOWN|ATTACK: FIRE OR 5|ROLL: 7 OR 9"
                + "|PAUSE: LEFT SOFT KEY||EVERY 100 COINS GIVE|AN EXTRA LIFE.|||JUMP ON ENEMIES OR HIT"
                + "|THEM TO BEAT THEM.|TOUCH A FLAG TO KEEP|YOUR PLACE IN A LEVEL.|REACH THE END OF"
                + "|EACH LEVEL TO GO ON.";
        s[63] = "COLLECT 100 COINS FOR AN EXTRA LIFE.";
        s[64] = "A FLAG KEEPS YOUR PLACE WHEN YOU FALL.";
        s[65] = "HOLD UP FOR A HIGHER JUMP.";
        s[66] = "ROLL WITH 7 OR 9 TO PASS UNDER LOW WALLS.";
        s[67] = "PRESS DOWN IN THE AIR TO STOMP.";
        s[68] = "BREAK BOXES TO FIND WHAT THEY HIDE.";
        s[69] = "RED FLOORS HURT. BLACK PITS ARE DEADLY.";
        s[70] = "LONG AGO, IN A LAND|FAR AWAY, A HERO SET|OUT ON A JOURNEY|ACROSS SIX LANDS.|"
                + "|COINS TO FIND, FOES TO|BEAT, AND AT THE END|A TOWER TO CLIMB.";
        s[71] = "GAME OVER";
        s[72] = "START THE LEVEL AGAIN?";
        s[73] = "RESET PROGRESS";
        s[74] = "ERASE ALL SAVED|PROGRESS?||THIS CANNOT BE UNDONE.";
        s[76] = "YOU HAVE BEATEN THE KEEPER OF THE TOWER AND THE LANDS ARE SAFE AGAIN.";
        s[81] = "MORE TO COME SOON.";
        s[82] = "VERSION X.X.X||A PLATFORM GAME FOR|MIDP 2.0 PHONES.||ART AND SOUND ARE|PLACEHOLDERS.";
        s[83] = "EXTRAS";
        s[84] = "EXTRAS";
        return stringTable(s);
    }

    // ---------------------------------------------------------------- class table

    // Per type: parameter count, sprite index, draw depth, behaviour, attributes.
    static final int[][] CLASSES = {
        {0, PLAYER_SPRITE, 5, 1, 0}, {0, FLAG_SPRITE, 1, 4, 0}, {1, ITEM_SPRITE, 3, 7, 0},
        {0, HUD_SPRITE, -1, 6, 0}, {1, -1, -1, 4, 0}, {2, FOLLOWER_SPRITE, 4, 2, 0x3034},
        {0, SPRING_SPRITE, 2, 3, 0}, {1, BLOCK_SPRITE, 2, 3, 0x8f0}, {0, HUD_SPRITE, -1, 6, 0},
        {0, EFFECT_SPRITE, 6, 11, 0}, {0, PLATFORM_SPRITE, 2, 3, 0xa0}, {0, SHOT_SPRITE, 4, 3, 0},
        {0, SEEKER_SPRITE, 4, 2, 0x3024}, {0, TRAP_SPRITE, 2, 3, 0}, {1, CHASER_SPRITE, 4, 2, 0x7034},
        {0, BOSS_SPRITE, 4, 10, 0x4}, {0, ROCK_SPRITE, 4, 3, 0}, {0, SHOT_SPRITE, 4, 3, 0},
    };

    static byte[] classTable(int sprites, int images, int levels) throws IOException {
        // The row index is the type. Column 0, the parameter count, also sizes each level record
        // in Level.add.
        int[][] rows = CLASSES;
        int spriteMax = Math.max(sprites, images) + 1;
        Out o = new Out();
        // Each of the four byte columns is written whole, for all 18 types, before the next one.
        // writeByte keeps the low 8 bits, so -1 is stored as 0xff.
        o.writeByte(rows.length);
        for (int c = 0; c < 4; c++) {
            for (int[] row : rows) {
                o.writeByte(row[c]);
            }
        }
        // The fifth byte column is unused; then the attribute bits.
        o.write(new byte[rows.length]);
        for (int[] row : rows) {
            o.writeInt(row[4]);
        }
        // Per-level sprites and images start after the global ones; slot spriteMax stays unused.
        o.writeByte(spriteMax);
        o.writeByte(sprites);
        o.writeByte(images);
        o.writeByte(2);
        o.writeByte(levels);
        // Level l gets id l, and one zero byte per level follows.
        for (int l = 0; l < levels; l++) {
            o.writeByte(l);
        }
        o.write(new byte[levels]);
        // Sprite and image masks are 0: every sprite and image is global. The third row is unused.
        for (int i = 0; i < levels * 3; i++) {
            o.writeLong(0);
        }
        // Sine of a quarter turn, cosine of a half turn and tangent of -45..45 degrees, 8.8.
        for (int i = 0; i <= 32; i++) {
            o.writeShort((int) Math.round(Math.sin(i * Math.PI / 64) * 256));
        }
        // 65 cosines over 0..180 degrees, from 256 down to -256.
        for (int i = 0; i <= 64; i++) {
            o.writeShort((int) Math.round(Math.cos(i * Math.PI / 64) * 256));
        }
        // 65 tangents from -45 to 45 degrees: i = 0 gives -256, i = 32 gives 0 and i = 64 gives
        // 256.
        for (int i = 0; i <= 64; i++) {
            o.writeShort((int) Math.round(Math.tan((i - 32) * Math.PI / 128) * 256));
        }
        return o.bytes();
    }

    // ---------------------------------------------------------------- packed images

    /**
     * The packed image record the game turns into a PNG: info word, palette, raw scanlines with
     * filter 0, Adler-32 and IDAT CRC of the plain rows, then of the mirrored rows, then any extra
     * palettes.
     */
    static byte[] packImage(int w, int h, int bits, int[] palette, boolean transparent, int[] pixels, int[][] extraPalettes)
            throws IOException {
        Out o = new Out();
        // Bit 30 holds transparency, bits 26..29 the bits per pixel, 17..25 the width, 8..16 the
        // height and 0..7 the palette size minus one. So width and height must stay below 512, and
        // a palette holds 1..256 colours. The 256-wide sheet with 16 colours gives 1 << 30 | 4 <<
        // 26 | 256 << 17 | h << 8 | 15.
        o.writeInt((transparent ? 1 << 30 : 0) | bits << 26 | w << 17 | h << 8 | palette.length - 1);
        writePalette(o, palette);
        byte[] plain = scanlines(w, h, bits, pixels, false);
        o.write(plain);
        o.write(checksums(plain));
        // Checksums are stored for both row orders, but the pixel data itself is stored only once,
        // unmirrored.
        o.write(checksums(scanlines(w, h, bits, pixels, true)));
        for (int[] p : extraPalettes) {
            writePalette(o, p);
        }
        return o.bytes();
    }

    static void writePalette(Out o, int[] palette) throws IOException {
        for (int c : palette) {
            // writeByte keeps the low 8 bits, so the three shifts give red, green and blue.
            o.writeByte(c >> 16);
            o.writeByte(c >> 8);
            o.writeByte(c);
        }
    }

    static byte[] scanlines(int w, int h, int bits, int[] pixels, boolean mirrored) {
        // Each row is a 0 filter byte followed by the pixels, packed from the high bit down. At 4
        // bits, x = 1 lands at bit 4 and is shifted by 8 - 4 - 4 = 0 into the low nibble.
        int rowBytes = (w * bits + 7) / 8;
        byte[] rows = new byte[h * (rowBytes + 1)];
        for (int y = 0; y < h; y++) {
            int row = y * (rowBytes + 1);
            for (int x = 0; x < w; x++) {
                int v = pixels[y * w + (mirrored ? w - 1 - x : x)];
                int bit = x * bits;
                // Values are ORed in without a mask, so each must be below 1 << bits or it spills
                // into its neighbour.
                rows[row + 1 + bit / 8] |= v << (8 - bits - bit % 8);
            }
        }
        return rows;
    }

    static byte[] checksums(byte[] rows) throws IOException {
        Adler32 adler = new Adler32();
        adler.update(rows);
        int len = rows.length;
        Out idat = new Out();
        idat.writeBytes("IDAT");
        // The IDAT body is a zlib stream: header 78 9c, then one stored deflate block (final bit
        // set, type 0) carrying its length and the length's complement, both little-endian. One
        // stored block holds at most 65535 bytes, so the rows must fit: the 256-wide 4-bit sheet
        // allows 65535 / 129 = 508 rows.
        idat.write(new byte[] {0x78, (byte) 0x9c, 1, (byte) len, (byte) (len >> 8), (byte) ~len, (byte) (~len >> 8)});
        idat.write(rows);
        idat.writeInt((int) adler.getValue());
        CRC32 crc = new CRC32();
        // The PNG CRC covers the chunk type and the data but not the length, so "IDAT" is written
        // ahead of the body.
        crc.update(idat.bytes());
        Out o = new Out();
        o.writeInt((int) adler.getValue());
        o.writeInt((int) crc.getValue());
        return o.bytes();
    }

    /** An image chunk of type 0: type byte, 4 ignored bytes, s32 length, packed record. */
    static byte[] imageChunk(byte[] record) throws IOException {
        Out o = new Out();
        o.writeByte(0);
        o.writeInt(0);
        o.writeInt(record.length);
        o.write(record);
        return o.bytes();
    }

    // ---------------------------------------------------------------- sprites

    /**
     * One sprite sheet: every frame is a flat-colour box with a dark outline, or a diagonal line,
     * packed on shelves.
     */
    static final class Sheet {
        static final int WIDTH = 256;
        static final int BOX = 0, RISING = 1;
        final List<int[]> boxes = new ArrayList<>();
        int x;
        int y;
        int shelf;

        // Returns the frame's top-left corner in the sheet.
        int[] add(int w, int h, int colour, int shape) {
            // This is shelf packing. A frame that would pass the right edge starts a new row below
            // the tallest frame of the current row. Frames must be at most 256 wide, because the
            // check only moves to a new row.
            if (x + w > WIDTH) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            int[] box = {x, y, w, h, colour, shape};
            boxes.add(box);
            x += w;
            shelf = Math.max(shelf, h);
            return box;
        }

        byte[] pack() throws IOException {
            // The sheet is as tall as the last row reaches.
            int h = y + shelf;
            int[] pixels = new int[WIDTH * h];
            for (int[] b : boxes) {
                for (int j = 0; j < b[3]; j++) {
                    for (int i = 0; i < b[2]; i++) {
                        int v;
                        if (b[5] == RISING) {
                            // This draws a two-pixel line from the bottom-left corner to the
                            // top-right one. For the 96 x 24 rope, i = 0 gives row 23 and i = 95
                            // gives 23 - 95 * 24 / 96 = 0, so the line climbs one row every 4 px.
                            int line = b[3] - 1 - i * b[3] / b[2];
                            v = j == line || j == line - 1 ? b[4] : 0;
                        } else {
                            boolean edge = i == 0 || j == 0 || i == b[2] - 1 || j == b[3] - 1;
                            // Frames 2 px or less in either direction get no outline, so the 1 x 1
                            // blank in colour 0 stays transparent.
                            v = edge && b[2] > 2 && b[3] > 2 ? DARK : b[4];
                        }
                        pixels[(b[1] + j) * WIDTH + b[0] + i] = v;
                    }
                }
            }
            return packImage(WIDTH, h, 4, PALETTE, true, pixels, new int[0][]);
        }
    }

    /** A sprite record in the layout Sprite.load reads. */
    static final class SpriteData {
        final Sheet sheet;
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> bodies = new ArrayList<>();
        final List<int[]> attacks = new ArrayList<>();
        final List<int[]> sequences = new ArrayList<>();
        final List<Integer> motionRows = new ArrayList<>();
        final List<int[]> motion = new ArrayList<>();

        SpriteData(Sheet sheet) {
            this.sheet = sheet;
            // Index 0 of the attack and motion tables is always the zero box, so frames and
            // sequences without one share it. Bodies are not seeded, so body index 0 is whichever
            // box is used first.
            attacks.add(NO_BOX);
            motion.add(STILL);
        }

        /** A w x h box whose top-left corner is (offsetX, offsetY) from the origin. */
        int frame(int w, int h, int offsetX, int offsetY, int colour, int[] body, int[] attack) {
            return frame(w, h, offsetX, offsetY, colour, Sheet.BOX, body, attack);
        }

        int frame(int w, int h, int offsetX, int offsetY, int colour, int shape, int[] body, int[] attack) {
            int[] box = sheet.add(w, h, colour, shape);
            // Each frame holds sheet x, y, width and height, origin offsets, body index and attack
            // index.
            frames.add(new int[] {box[0], box[1], w, h, offsetX, offsetY, box(bodies, body), box(attacks, attack)});
            return frames.size() - 1;
        }

        // A frame that draws the same picture as another, with other boxes.
        int sameFrame(int frame, int[] body, int[] attack) {
            // The copy points at the same sheet area, so it uses no sheet space.
            int[] f = frames.get(frame).clone();
            f[6] = box(bodies, body);
            f[7] = box(attacks, attack);
            frames.add(f);
            return frames.size() - 1;
        }

        /**
         * Boxes with equal content share one index.
         */
        static int box(List<int[]> boxes, int[] box) {
            for (int i = 0; i < boxes.size(); i++) {
                if (java.util.Arrays.equals(boxes.get(i), box)) {
                    return i;
                }
            }
            boxes.add(box);
            return boxes.size() - 1;
        }

        /** Sequence number seq: frames with their ticks, and the motion it starts with. */
        void sequence(int seq, int[] motionValues, int... frameAndTicks) {
            // Sequences not given are filled with frame 0 for 1 tick and motion row 0, so
            // numbering may skip. The shot sprite, for example, defines only 4 and 12, and the
            // chaser leaves out 2.
            while (sequences.size() <= seq) {
                sequences.add(new int[] {0, 1});
                motionRows.add(0);
            }
            sequences.set(seq, frameAndTicks);
            motionRows.set(seq, box(motion, motionValues));
        }

        byte[] bytes() throws IOException {
            // A sprite with no sequences, such as the HUD, still gets one: frame 0 for 1 tick.
            if (sequences.isEmpty()) {
                sequence(0, STILL, 0, 1);
            }
            Out o = new Out();
            // After a 0 byte and the s16 frame count, the rects, the offsets and the box indexes
            // each form their own block over all frames.
            o.writeByte(0);
            o.writeShort(frames.size());
            for (int[] f : frames) {
                o.writeShort(f[0]);
                o.writeShort(f[1]);
                o.writeShort(f[2]);
                o.writeShort(f[3]);
            }
            for (int[] f : frames) {
                o.writeShort(f[4]);
                o.writeShort(f[5]);
            }
            for (int[] f : frames) {
                // Box indexes are bytes, so each box table holds at most 256 distinct boxes.
                o.writeByte(f[6]);
                o.writeByte(f[7]);
            }
            writeBoxes(o, bodies);
            writeBoxes(o, attacks);
            o.writeShort(sequences.size());
            for (int[] seq : sequences) {
                o.writeShort(seq.length / 2);
                for (int i = 0; i < seq.length; i += 2) {
                    // Each entry is frame << 6 | ticks, so ticks must stay below 64. For example,
                    // frame 2 for 8 ticks is 136.
                    o.writeShort(seq[i] << 6 | seq[i + 1]);
                }
            }
            for (int row : motionRows) {
                // Each sequence gets one motion row index, stored as a byte, so there are at most
                // 256 motion rows.
                o.writeByte(row);
            }
            o.writeShort(motion.size());
            for (int[] m : motion) {
                for (int v : m) {
                    o.writeShort(v);
                }
            }
            return o.bytes();
        }

        static void writeBoxes(Out o, List<int[]> boxes) throws IOException {
            o.writeShort(boxes.size());
            for (int[] b : boxes) {
                for (int v : b) {
                    // Each coordinate is a byte and must lie in -128..127. The rope's 96 and 24
                    // fit.
                    o.writeByte(v);
                }
            }
        }
    }

    /**
     * The HUD (type 3, and type 8 for its frame 47): 0 lives icon and first portrait, 1 second
     * portrait, 2 boss icon and third portrait, 3 the bar, 4 and 7 full and empty pips, 5 the
     * pause icon, 6 the pickup icon, 47 the "more" mark of the message bar.
     */
    static byte[] hudSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        s.frame(14, 14, 0, 0, GREEN, NO_BOX, NO_BOX);
        s.frame(14, 14, 0, 0, BLUE, NO_BOX, NO_BOX);
        s.frame(14, 14, 0, 0, PURPLE, NO_BOX, NO_BOX);
        s.frame(128, 16, 0, 0, NAVY, NO_BOX, NO_BOX);
        s.frame(5, 5, 0, 0, RED, NO_BOX, NO_BOX);
        s.frame(7, 7, 0, -8, WHITE, NO_BOX, NO_BOX);
        s.frame(8, 8, 0, 2, YELLOW, NO_BOX, NO_BOX);
        s.frame(5, 5, 0, 0, GREY, NO_BOX, NO_BOX);
        int blank = s.frame(1, 1, 0, 0, 0, NO_BOX, NO_BOX);
        // Frames 9 to 46 reuse the blank picture, so the mark lands at index 47 without using
        // sheet space.
        while (s.frames.size() < 47) {
            s.sameFrame(blank, NO_BOX, NO_BOX);
        }
        s.frame(6, 6, 0, 6, WHITE, NO_BOX, NO_BOX);
        return s.bytes();
    }

    /**
     * The pickups (type 2): frames 0 coin, 1 health, 2 more health, 3 reveal, 5 extra life, which
     * is also the marker of the loading bar. Sequence k is pickup kind k.
     */
    static byte[] itemSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-4, -8, 4, 0};
        int coin = s.frame(8, 8, -4, -8, YELLOW, body, NO_BOX);
        int health = s.frame(8, 8, -4, -8, RED, body, NO_BOX);
        int more = s.frame(8, 8, -4, -8, PINK, body, NO_BOX);
        int reveal = s.frame(8, 8, -4, -8, CYAN, body, NO_BOX);
        // A copy of the coin fills frame 4, so the extra life becomes frame 5.
        s.sameFrame(coin, body, NO_BOX);
        int life = s.frame(8, 8, -4, -8, LIME, body, NO_BOX);
        s.sequence(0, STILL, coin, 4);
        s.sequence(1, STILL, health, 4);
        s.sequence(2, STILL, life, 4);
        s.sequence(3, STILL, more, 4);
        s.sequence(4, STILL, reveal, 4);
        return s.bytes();
    }

    /**
     * The player (type 0), origin at the feet, facing right. Speeds are 8.8 pixels a tick: walking
     * starts at 2 and gathers to the cap of 6, a jump starts at 12 upwards.
     */
    static byte[] playerSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-4, -22, 4, 0};
        int[] low = {-4, -12, 4, 0};
        int[] ball = {-4, -10, 4, 0};
        int[] reach = {4, -18, 14, -6};
        int stand = s.frame(10, 22, -5, -22, GREEN, body, NO_BOX);
        int step = s.frame(10, 21, -5, -21, LIME, body, NO_BOX);
        int strike = s.frame(18, 22, -5, -22, YELLOW, body, reach);
        int jump = s.frame(10, 22, -5, -23, LIME, body, NO_BOX);
        int dead = s.frame(22, 8, -11, -8, GREY, body, NO_BOX);
        int hurt = s.frame(10, 22, -5, -22, RED, body, NO_BOX);
        int crouch = s.frame(10, 12, -5, -12, GREEN, low, NO_BOX);
        int roll = s.frame(10, 10, -5, -10, LIME, ball, NO_BOX);
        // Hanging, the body reaches up to the bar, which is 27 px above the feet.
        int[] reachUp = {-4, -28, 4, 0};
        int hang = s.frame(8, 28, -4, -28, GREEN, reachUp, NO_BOX);
        int win = s.frame(10, 22, -5, -22, YELLOW, body, NO_BOX);
        int slide = s.frame(14, 20, -7, -20, CYAN, body, NO_BOX);
        int[] walk = {512, 0, 128, 0};
        // These are 8.8 values: -3072 / 256 gives the jump's 12 px a tick upwards.
        int[] rise = {0, -3072, 0, 1024};
        int[] dash = {1024, 0, 0, 0};
        s.sequence(0, STILL, stand, 8);
        s.sequence(1, walk, step, 3, stand, 3);
        s.sequence(2, dash, strike, 6);
        s.sequence(3, rise, jump, 8);
        s.sequence(4, STILL, dead, 12);
        s.sequence(5, STILL, stand, 3);
        s.sequence(6, new int[] {-512, -1024, 0, 512}, hurt, 6);
        s.sequence(7, new int[] {0, 0, 0, 1024}, jump, 4);
        s.sequence(8, STILL, crouch, 4);
        s.sequence(9, dash, slide, 4);
        s.sequence(10, new int[] {0, -5120, 0, 1024}, jump, 8);
        s.sequence(11, new int[] {0, -2560, 0, 1024}, jump, 8);
        s.sequence(12, new int[] {0, 2048, 0, 512}, roll, 8);
        s.sequence(13, STILL, stand, 4);
        s.sequence(14, STILL, stand, 4);
        s.sequence(15, STILL, strike, 4);
        s.sequence(16, STILL, strike, 4);
        s.sequence(17, STILL, strike, 4);
        s.sequence(18, dash, roll, 3, s.sameFrame(roll, ball, NO_BOX), 3);
        s.sequence(19, STILL, win, 10);
        s.sequence(20, rise, jump, 8);
        s.sequence(21, STILL, hang, 4);
        s.sequence(22, STILL, hang, 4);
        s.sequence(23, walk, hang, 3, s.sameFrame(hang, reachUp, NO_BOX), 3);
        s.sequence(24, STILL, hang, 3);
        s.sequence(25, STILL, hang, 3);
        s.sequence(26, STILL, hang, 4);
        s.sequence(27, STILL, hang, 4);
        return s.bytes();
    }

    /** Effects (type 9): 0..2 after a pickup, 3 the attack trail, 4 a jump, 5 and 6 landings. */
    static byte[] effectSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        s.sequence(0, STILL, s.frame(6, 6, -3, -16, YELLOW, NO_BOX, NO_BOX), 6);
        s.sequence(1, STILL, s.frame(6, 6, -3, -16, RED, NO_BOX, NO_BOX), 6);
        s.sequence(2, STILL, s.frame(6, 6, -3, -16, LIME, NO_BOX, NO_BOX), 6);
        s.sequence(3, STILL, s.frame(4, 14, 6, -18, WHITE, NO_BOX, NO_BOX), 6);
        s.sequence(4, STILL, s.frame(10, 3, -5, -3, LIGHT, NO_BOX, NO_BOX), 4);
        s.sequence(5, STILL, s.frame(14, 3, -7, -3, LIGHT, NO_BOX, NO_BOX), 4);
        s.sequence(6, STILL, s.frame(22, 4, -11, -4, WHITE, NO_BOX, NO_BOX), 6);
        return s.bytes();
    }

    /** The follower (type 5), facing left: 0 idle, 1 attack, 2 dead, 3 dying, 4 hurt. */
    static byte[] followerSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-6, -18, 6, 0};
        int idle = s.frame(12, 18, -6, -18, ORANGE, body, NO_BOX);
        int windUp = s.frame(12, 18, -6, -18, YELLOW, body, NO_BOX);
        int strike = s.frame(22, 18, -16, -18, ORANGE, body, new int[] {-16, -14, -6, -4});
        s.sequence(0, STILL, idle, 8);
        s.sequence(1, STILL, windUp, 4, strike, 4, idle, 2);
        s.sequence(2, STILL, s.frame(14, 4, -7, -4, BROWN, NO_BOX, NO_BOX), 10);
        s.sequence(3, STILL, s.frame(12, 12, -6, -12, GREY, NO_BOX, NO_BOX), 6);
        // One tick of hurt: a hit during it restarts it, so the hit that takes the last point is
        // always the one that starts dying.
        s.sequence(4, STILL, s.frame(12, 18, -6, -18, RED, body, NO_BOX), 1);
        return s.bytes();
    }

    /** The chaser (type 14), facing left: 0 patrol, 1 attack, 3 hurt, 4 dying, 5 dead. */
    static byte[] chaserSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-6, -14, 6, 0};
        int walk = s.frame(12, 14, -6, -14, BROWN, body, NO_BOX);
        int strike = s.frame(20, 14, -14, -14, ORANGE, body, new int[] {-14, -12, -6, -2});
        s.sequence(0, new int[] {-256, 0, 0, 0}, walk, 4, s.frame(12, 13, -6, -13, BROWN, body, NO_BOX), 4);
        s.sequence(1, STILL, s.frame(12, 14, -6, -14, YELLOW, body, NO_BOX), 4, strike, 4, strike, 4);
        s.sequence(3, STILL, s.frame(12, 14, -6, -14, RED, body, NO_BOX), 1);
        s.sequence(4, STILL, s.frame(12, 8, -6, -8, GREY, NO_BOX, NO_BOX), 6);
        s.sequence(5, STILL, s.frame(14, 4, -7, -4, BROWN, NO_BOX, NO_BOX), 10);
        return s.bytes();
    }

    /** The seeker (type 12): 0 start, 1 aim (a shot at its end), 2 hurt, 3 dead. */
    static byte[] seekerSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-6, -16, 6, 0};
        int stand = s.frame(12, 16, -6, -16, CYAN, body, NO_BOX);
        s.sequence(0, STILL, stand, 1);
        s.sequence(1, STILL, stand, 12, s.frame(12, 16, -6, -16, BLUE, body, NO_BOX), 12);
        s.sequence(2, STILL, s.frame(12, 16, -6, -16, RED, body, NO_BOX), 1);
        s.sequence(3, STILL, s.frame(12, 4, -6, -4, GREY, NO_BOX, NO_BOX), 10);
        return s.bytes();
    }

    /** The spring (type 6): 0 idle, 1 fired. */
    static byte[] springSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-6, -6, 6, 0};
        s.sequence(0, STILL, s.frame(12, 6, -6, -6, YELLOW, body, NO_BOX), 8);
        s.sequence(1, STILL, s.frame(12, 12, -6, -12, ORANGE, body, NO_BOX), 6);
        return s.bytes();
    }

    /** The breakable block (type 7): 1 and 3 break, every other sequence is the whole block. */
    static byte[] blockSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-8, -16, 8, 0};
        int whole = s.frame(16, 16, -8, -16, BROWN, body, NO_BOX);
        int cracked = s.frame(16, 16, -8, -16, ORANGE, body, NO_BOX);
        int bits = s.frame(12, 6, -6, -6, BROWN, NO_BOX, NO_BOX);
        for (int seq = 0; seq <= 10; seq++) {
            if (seq == 1 || seq == 3) {
                s.sequence(seq, STILL, cracked, 3, bits, 3);
            } else {
                s.sequence(seq, STILL, whole, 8);
            }
        }
        return s.bytes();
    }

    /**
     * The platforms (type 10), origin at the top: 0 and 4 wait, 1 and 5 shake, 2 and 6 fall, 3
     * breaks; 7 a platform to drop through, 8 a bar to hang from, 9 a bar to climb along, 10 a
     * rope to slide down (its box is 96 x 24, a slope of 1 in 4, rising to the right).
     */
    static byte[] platformSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-12, 0, 12, 6};
        int[] fall = {0, 0, 0, 256};
        int plank = s.frame(24, 6, -12, 0, BROWN, body, NO_BOX);
        int shaken = s.frame(24, 6, -11, 1, BROWN, body, NO_BOX);
        int grey = s.frame(24, 6, -12, 0, LIGHT, body, NO_BOX);
        int greyShaken = s.frame(24, 6, -11, 1, LIGHT, body, NO_BOX);
        int[] bar = {-16, 0, 16, 4};
        s.sequence(0, STILL, plank, 8);
        s.sequence(1, STILL, plank, 2, shaken, 2);
        s.sequence(2, fall, plank, 8);
        s.sequence(3, STILL, s.frame(24, 2, -12, 2, BROWN, NO_BOX, NO_BOX), 6);
        s.sequence(4, STILL, grey, 8);
        s.sequence(5, STILL, grey, 2, greyShaken, 2);
        s.sequence(6, fall, grey, 8);
        s.sequence(7, STILL, s.frame(24, 4, -12, 0, PINK, new int[] {-12, 0, 12, 4}, NO_BOX), 8);
        s.sequence(8, STILL, s.frame(32, 4, -16, 0, GREY, bar, NO_BOX), 8);
        s.sequence(9, STILL, s.frame(32, 4, -16, 0, ORANGE, bar, NO_BOX), 8);
        s.sequence(10, STILL, s.frame(96, 24, 0, 0, WHITE, Sheet.RISING, new int[] {0, 0, 96, 24}, NO_BOX), 8);
        return s.bytes();
    }

    /** The trap (type 13): 0 dormant, 1 waiting, 2 winding up, 3 striking. */
    static byte[] trapSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-8, -4, 8, 0};
        int spikes = s.frame(16, 4, -8, -4, GREY, body, NO_BOX);
        s.sequence(0, STILL, spikes, 8);
        s.sequence(1, STILL, spikes, 8);
        s.sequence(2, STILL, s.frame(16, 8, -8, -8, ORANGE, body, NO_BOX), 8);
        s.sequence(3, STILL, s.frame(16, 18, -8, -18, RED, body, new int[] {-8, -18, 8, 0}), 6);
        return s.bytes();
    }

    /** The checkpoint (type 1): 0 not reached, 1 reached. */
    static byte[] flagSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        s.sequence(0, STILL, s.frame(4, 24, -2, -24, GREY, NO_BOX, NO_BOX), 8);
        s.sequence(1, STILL, s.frame(12, 24, -2, -24, GREEN, NO_BOX, NO_BOX), 8);
        return s.bytes();
    }

    /** Shots, flying left unless mirrored: 4 the seeker's (type 11), 12 the boss's (type 17). */
    static byte[] shotSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        s.sequence(4, new int[] {-512, 0, 0, 0}, s.frame(6, 4, -3, -12, PINK, new int[] {-3, -12, 3, -8}, NO_BOX), 4);
        s.sequence(12, new int[] {-768, 0, 0, 0}, s.frame(8, 6, -4, -14, PURPLE, new int[] {-4, -14, 4, -8}, NO_BOX), 4);
        return s.bytes();
    }

    /**
     * The boss (type 15): 0 idle, the only time it can be hit; 2 throw, 3 choose a side, 4 dash, 5
     * summon, 6 charge, 7 drop a rock, 10 hurt, 11 defeated. Touching it hurts while it dashes or
     * charges.
     */
    static byte[] bossSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        int[] body = {-12, -30, 12, 0};
        s.sequence(0, STILL, s.frame(24, 30, -12, -30, PURPLE, body, NO_BOX), 20);
        s.sequence(2, STILL, s.frame(28, 30, -16, -30, PURPLE, body, NO_BOX), 8);
        s.sequence(3, STILL, s.frame(24, 30, -12, -30, NAVY, body, NO_BOX), 6);
        int dash = s.frame(26, 28, -13, -28, PINK, body, body);
        s.sequence(4, STILL, dash, 2, s.sameFrame(dash, body, body), 2);
        s.sequence(5, STILL, s.frame(24, 32, -12, -32, BLUE, body, NO_BOX), 10);
        s.sequence(6, STILL, s.frame(24, 30, -12, -30, RED, body, body), 4);
        s.sequence(7, STILL, s.frame(24, 30, -12, -30, ORANGE, body, NO_BOX), 8);
        s.sequence(10, STILL, s.frame(24, 30, -12, -30, WHITE, body, NO_BOX), 8);
        s.sequence(11, STILL, s.frame(30, 10, -15, -10, GREY, NO_BOX, NO_BOX), 12);
        return s.bytes();
    }

    /** The boss's rock (type 16): 8 falling, 9 crashing, which hurts. */
    static byte[] rockSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(sheet);
        s.sequence(8, STILL, s.frame(8, 8, -4, -8, GREY, new int[] {-4, -8, 4, 0}, NO_BOX), 4);
        s.sequence(9, STILL, s.frame(16, 6, -8, -6, RED, new int[] {-8, -6, 8, 0}, NO_BOX), 8);
        return s.bytes();
    }

    // ---------------------------------------------------------------- levels

    /**
     * A level: its collision map drawn as characters, its records, its scenes and its strings.
     * '.' empty, '#' solid (10), '=' one-way floor (8), '^' hurts (11), 'X' kills (14), '_' fill
     * under a slope (7); 'u' and 'v' a slope rising to the right (3 then 2, mirrored), 'd' and
     * 'e' one falling to the right (2 then 3).
     */
    static final class Level {
        static final String CELLS = ".#=^X_uvde";
        /**
         * CELLS, VALUES and TILES are parallel arrays. A character's position in CELLS picks its
         * collision value and its landscape tile, and '_' draws as plain earth (tile 1).
         */
        static final int[] VALUES = {0, 10, 8, 11, 14, 7, 0x83, 0x82, 2, 3};
        static final int[] TILES = {0, 1, 3, 4, 5, 1, 6, 7, 8, 9};
        final int width;
        final int height;
        final char[][] cells;
        final List<int[]> records = new ArrayList<>();
        final List<int[][]> scenes = new ArrayList<>();
        String[] texts;

        Level(int width, int height) {
            this.width = width;
            this.height = height;
            cells = new char[height][width];
            // Only characters in CELLS may be used. Any other makes indexOf return -1 in map(),
            // and the lookup then throws.
            fill(0, 0, width - 1, height - 1, '.');
        }

        void fill(int col0, int row0, int col1, int row1, char cell) {
            for (int r = row0; r <= row1; r++) {
                for (int c = col0; c <= col1; c++) {
                    cells[r][c] = cell;
                }
            }
        }

        void set(int col, int row, char cell) {
            cells[row][col] = cell;
        }

        /** Ground from the given row down, and walls at both ends. */
        void ground(int row) {
            // The walls are two cells thick at each end.
            fill(0, row, width - 1, height - 1, '#');
            fill(0, 0, 1, height - 1, '#');
            fill(width - 2, 0, width - 1, height - 1, '#');
        }

        /** A record; returns its level slot. The box is where it spawns, or what touches it. */
        int add(int type, int flags, int seq, int x, int y, int[] box, int... params) {
            // A record's length is 9 plus the type's parameter count. More params than that throw
            // in arraycopy; fewer leave zeros.
            int[] r = new int[9 + CLASSES[type][0]];
            int[] head = {type, flags, seq, x, y, box[0], box[1], box[2], box[3]};
            System.arraycopy(head, 0, r, 0, head.length);
            System.arraycopy(params, 0, r, head.length, params.length);
            // The slot is the record's position in the list, which other records and scenes refer
            // to.
            records.add(r);
            return records.size() - 1;
        }

        /** A shown object at (x, y) that spawns when the area around it comes into view. */
        int thing(int type, int seq, int x, int y, int... params) {
            // This gives flags 8 and a 64 x 64 box running from 48 px above the point to 16 px
            // below it.
            return add(type, 8, seq, x, y, new int[] {x - 32, y - 48, x + 32, y + 16}, params);
        }

        /** A scene trigger: a column at x that the player walks into. */
        int trigger(int x, int options) {
            // This makes an 8 px column the full height of the map: type 4 with sequence -1.
            return add(4, 0, -1, x, 8 * height - 8, new int[] {x, 0, x + 8, 8 * height}, options);
        }

        /**
         * A scene: its length in ticks, then for each actor its slot and its rows of key, action,
         * text, x, y and flags.
         */
        void scene(int length, int slot, int[]... rows) {
            int[][] scene = new int[1 + rows.length][];
            scene[0] = new int[] {length, slot};
            System.arraycopy(rows, 0, scene, 1, rows.length);
            scenes.add(scene);
        }

        byte[] bytes(int textChunk) throws IOException {
            Out data = new Out();
            for (int[] r : records) {
                for (int v : r) {
                    // Every record value is an s16, so coordinates must fit in -32768..32767.
                    data.writeShort(v);
                }
            }
            byte[] recordBytes = data.bytes();
            Out o = new Out();
            // The layout is two zero s16s, the string chunk number, the record count, the records'
            // byte length, the records, then the scenes.
            o.writeShort(0);
            o.writeShort(0);
            o.writeByte(textChunk);
            o.writeShort(records.size());
            o.writeInt(recordBytes.length);
            o.write(recordBytes);
            o.writeByte(scenes.size());
            for (int[][] scene : scenes) {
                o.writeShort(scene[0][0]);
                o.writeByte(1);
                o.writeShort(scene[0][1]);
                o.writeByte(scene.length - 1);
                for (int i = 1; i < scene.length; i++) {
                    int[] row = scene[i];
                    o.writeByte(row[0]);
                    o.writeByte(row[1]);
                    // The text index is a byte, so -1 is stored as 0xff.
                    o.writeByte(row[2]);
                    o.writeShort(row[3]);
                    o.writeShort(row[4]);
                    o.writeByte(row[5]);
                }
            }
            return o.bytes();
        }

        /**
         * The map: layer 0 the landscape (tile set 0, drawn from the collision cells), layer 1
         * grass over it (tile set 1), layer 2 the collision cells.
         */
        byte[] map() throws IOException {
            Out o = new Out();
            o.writeByte(3);
            for (int layer = 0; layer < 3; layer++) {
                o.writeByte(layer == 1 ? 1 : 0);
                o.writeShort(width);
                o.writeShort(height);
                for (int r = 0; r < height; r++) {
                    for (int c = 0; c < width; c++) {
                        int cell = CELLS.indexOf(cells[r][c]);
                        // Row 0 is never open, so the top row never shows grass-topped earth.
                        boolean open = r > 0 && cells[r - 1][c] == '.';
                        if (layer == 0) {
                            // Solid earth with an empty cell above it draws as tile 2, earth with
                            // grass.
                            o.writeByte(cell == 1 && open ? 2 : TILES[cell]);
                        } else if (layer == 1) {
                            // Grass goes on empty cells just above '#', skipping every third
                            // column. A flower goes where c % 5 == 1, e.g. columns 1 and 11;
                            // column 6 is skipped. 127 means no tile.
                            boolean grass = cell == 0 && r + 1 < height && cells[r + 1][c] == '#' && c % 3 != 0;
                            o.writeByte(grass ? c % 5 == 1 ? 1 : 0 : 127);
                        } else {
                            o.writeByte(VALUES[cell]);
                        }
                    }
                }
            }
            return o.bytes();
        }
    }

    static final int ACTION_NONE = 9, ACTION_CLEAR = 10, ACTION_OPEN = 12, ACTION_END = 18, ACTION_CAMERA = 20;

    // A row of a trigger's track: key, action, text (or -1), position, flags.
    static int[] row(int key, int action, int text, int x, int y) {
        return new int[] {key, action, text, x, y, 0};
    }

    /**
     * The first level holds one of each thing: ground, walls, a slope, a one-way floor, a floor
     * that hurts and a pit that kills, every pickup, every enemy, a spring, a block to break, every
     * platform, a trap, a checkpoint, a scene that can be skipped and the scene that ends it.
     */
    static Level levelOne() {
        // 176 x 24 cells is 1408 x 192 px. ground(20) puts the floor top at y 160, so things at y
        // 159 stand on it.
        Level l = new Level(176, 24);
        l.ground(20);
        // The slope rises over columns 20 and 21 to the plateau of row 19 (top at y 152), and d
        // and e at columns 31 and 32 lead back down. '_' replaces the ground under each slope.
        l.set(20, 19, 'u');
        l.set(21, 19, 'v');
        l.fill(20, 20, 21, 20, '_');
        l.fill(22, 19, 30, 19, '#');
        // The plateau's edge cells only stop a fall, so the body's leading edge can step up on them.
        l.set(22, 19, '_');
        l.set(30, 19, '_');
        l.set(31, 19, 'd');
        l.set(32, 19, 'e');
        l.fill(31, 20, 32, 20, '_');
        l.fill(36, 17, 42, 17, '=');
        l.fill(50, 18, 51, 19, '#');
        l.fill(56, 20, 58, 20, '^');
        // This cuts a pit three cells wide whose bottom row is deadly.
        l.fill(62, 20, 64, 22, '.');
        l.fill(62, 23, 64, 23, 'X');
        l.fill(96, 16, 104, 19, '#');
        l.add(0, 0x0c, 0, 32, 159, new int[] {0, 0, 64, 160});
        int welcome = l.trigger(56, 0);
        for (int i = 0; i < 5; i++) {
            l.thing(2, 0, 84 + 12 * i, 159, -1);
        }
        // y 151 is on the plateau, one pixel above its top at 152.
        l.thing(2, 2, 196, 151, -1);
        l.thing(2, 3, 228, 151, -1);
        for (int i = 0; i < 3; i++) {
            l.thing(2, 0, 304 + 12 * i, 135, -1);
        }
        l.thing(2, 1, 480, 159, -1);
        l.thing(5, 0, 372, 159, 0, -1);
        l.add(1, 8, 0, 548, 159, new int[] {544, 100, 552, 160});
        l.add(14, 8, 0, 612, 159, new int[] {540, 100, 660, 176}, 40);
        l.thing(12, 0, 692, 159);
        l.thing(6, 0, 744, 159);
        // This record's slot is the parameter of the reveal pickup (sequence 4) on the next line.
        int hidden = l.add(2, 0x0a, 2, 828, 127, new int[] {796, 80, 860, 144}, -1);
        l.thing(2, 4, 788, 127, hidden);
        l.thing(7, 6, 884, 136, 1);
        l.thing(13, 1, 932, 159);
        l.thing(10, 0, 996, 144);
        l.thing(10, 7, 1044, 140);
        l.thing(10, 8, 1092, 116);
        l.thing(10, 9, 1140, 116);
        l.add(10, 8, 10, 1184, 112, new int[] {1176, 64, 1288, 160});
        int end = l.trigger(1332, 2);
        l.scene(32, welcome, row(0, ACTION_OPEN, -1, 60, 150), row(2, ACTION_CAMERA, -1, 110, 140),
                row(4, ACTION_NONE, 0, 60, 150), row(30, ACTION_CLEAR, -1, 60, 150));
        l.scene(48, end, row(0, ACTION_OPEN, -1, 1336, 150), row(2, ACTION_CAMERA, -1, 1230, 120),
                row(4, ACTION_NONE, 1, 1336, 150), row(24, ACTION_NONE, 2, 1336, 150),
                row(44, ACTION_CLEAR, -1, 1336, 150), row(46, ACTION_END, -1, 1336, 150));
        // The scenes show texts 0, 1 and 2. Four empty strings put the last text at index 7.
        l.texts = new String[] {"0WELCOME! THIS SCENE CAN BE SKIPPED WITH THE LEFT SOFT KEY.",
            "1YOU HAVE CROSSED THE WHOLE MEADOW.", "0THE CAVES ARE NEXT. ON WE GO!", "", "", "", "",
            "THE MEADOW IS FULL OF COINS AND FOES. RUN, JUMP, ROLL AND CLIMB TO ITS FAR END."};
        return l;
    }

    /**
     * Levels two to five: a short walk with coins and a hill to jump, and one harmless thing each
     * (a spring over a wall, a block to break, a checkpoint, a platform), to the end scene.
     */
    static Level levelTwoToFive(int level) {
        // 40 cells is 320 px. The end trigger at x 272 stands before the right wall, which starts
        // at x 304.
        Level l = new Level(40, 24);
        l.ground(20);
        l.fill(16, 18, 18, 19, '#');
        l.add(0, 0x0c, 0, 32, 159, new int[] {0, 0, 64, 160});
        for (int i = 0; i < 3; i++) {
            l.thing(2, 0, 80 + 12 * i, 159, -1);
        }
        if (level == 1) {
            // This adds a wall four cells high, with the spring before it at x 196 (column 24).
            l.fill(26, 16, 27, 19, '#');
            l.thing(6, 0, 196, 159);
        } else if (level == 2) {
            l.thing(7, 6, 220, 136, 1);
        } else if (level == 3) {
            l.add(1, 8, 0, 220, 159, new int[] {216, 100, 224, 160});
        } else {
            l.thing(10, 0, 220, 144);
        }
        int end = l.trigger(272, 2);
        // Level 1 stores its texts end first, so the end scene's text index is 0 there and 1
        // elsewhere.
        int message = level == 1 ? 0 : 1;
        l.scene(30, end, row(0, ACTION_OPEN, -1, 276, 150), row(2, ACTION_NONE, message, 276, 150),
                row(26, ACTION_CLEAR, -1, 276, 150), row(28, ACTION_END, -1, 276, 150));
        String[] intros = {
            "DEEP IN THE CAVES THE COINS STILL SHINE. A SPRING LEADS OVER THE WALL.",
            "THE FOREST PATH IS SHORT. SOMETHING HIDES IN THE BOX.",
            "BY THE RIVER A FLAG KEEPS YOUR PLACE.",
            "THE CASTLE GATE IS CLOSE, AND THE TOWER BEHIND IT.",
        };
        String[] ends = {"1OUT OF THE CAVES AT LAST.", "0THE FOREST IS BEHIND US.", "1ACROSS THE RIVER!",
            "0THE TOWER STANDS AHEAD."};
        l.texts = level == 1 ? new String[] {ends[0], intros[0]} : new String[] {intros[level - 1], ends[level - 1]};
        return l;
    }

    /**
     * The last level: the arena that the boss code's fixed coordinates describe, x 46 to 162 for
     * the player, the centre at 112 and the ground at 207, on a floor of 10.
     */
    static Level bossLevel() {
        // 26 x 30 cells is 208 x 240 px. ground(26) puts the floor top at y 208, so feet at 207
        // stand on it, and the walls leave x 40..167 open.
        Level l = new Level(26, 30);
        l.ground(26);
        l.fill(0, 0, 4, 29, '#');
        l.fill(21, 0, 25, 29, '#');
        l.add(0, 0x0c, 0, 60, 207, new int[] {0, 0, 64, 208});
        l.add(15, 0x0c, 0, 112, 160, new int[] {40, 0, 168, 240});
        l.thing(2, 3, 52, 207, -1);
        l.thing(2, 1, 156, 207, -1);
        l.texts = new String[] {"THE KEEPER OF THE TOWER WAITS. HIT IT WHILE IT RESTS, AND KEEP AWAY WHILE IT MOVES."};
        return l;
    }

    // ---------------------------------------------------------------- tile sets

    static final int[] TILE_PALETTE = {
        0x88c8f0, 0x7a4a20, 0x5a3414, 0x30a030, 0xc89050, 0xd02020, 0xf08020, 0x101010, 0x909090,
        0x60d060,
    };

    /**
     * Tile set 0 (opaque): 0 sky, 1 earth, 2 earth with grass, 3 a plank, 4 a floor that hurts, 5 a
     * deadly pit; 6 to 9 the slope cells u, v, d and e. Tile set 1 (transparent): 0 grass, 1 a
     * flower. Each file: one ignored byte, 4 ignored bytes, s32 length, packed record.
     */
    static void writeTileSets(File out) throws IOException {
        // Tiles are laid eight to a 64 px row, tile t at (t % 8 * 8, t / 8 * 8). So tile 9 sits at
        // (8, 8).
        int[] land = new int[64 * 16];
        for (int t = 0; t < 10; t++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    land[(t / 8 * 8 + y) * 64 + t % 8 * 8 + x] = tilePixel(t, x, y);
                }
            }
        }
        int[] grass = new int[16 * 8];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // These are two 8 x 8 tiles side by side: grass on the left, and a flower at x 12
                // on the right.
                grass[y * 16 + x] = y >= 4 && (x + y) % 3 == 0 ? 3 : 0;
                grass[y * 16 + 8 + x] = y == 3 && x == 4 ? 5 : y > 3 && x == 4 ? 9 : 0;
            }
        }
        writeTileSet(out, "l0", packImage(64, 16, 4, TILE_PALETTE, false, land, new int[0][]));
        writeTileSet(out, "l1", packImage(16, 8, 4, TILE_PALETTE, true, grass, new int[0][]));
    }

    static int tilePixel(int tile, int x, int y) {
        int surface;
        switch (tile) {
            case 0:
                return 0;
            case 1:
                return (x * 3 + y * 5) % 7 == 0 ? 2 : 1;
            case 2:
                return y < 2 ? 3 : (x * 3 + y * 5) % 7 == 0 ? 2 : 1;
            case 3:
                return y < 3 ? y == 2 ? 2 : 4 : 0;
            case 4:
                return (x + y) % 4 == 0 ? 6 : 5;
            case 5:
                return y < 3 && Math.abs(x % 4 - 2) < y ? 8 : 7;
            case 6:
                // In a slope tile, rows above the surface are sky, then come two rows of grass,
                // then earth. u goes from surface 8 at x 0 to 4 at x 7 and v from 4 to 0, so both
                // rise to the right; d goes from 0 to 3 and e from 4 to 7.
                surface = 4 + (8 - x) / 2;
                break;
            case 7:
                surface = (8 - x) / 2;
                break;
            case 8:
                surface = x / 2;
                break;
            default:
                surface = 4 + x / 2;
                break;
        }
        return y < surface ? 0 : y < surface + 2 ? 3 : 1;
    }

    static void writeTileSet(File out, String name, byte[] record) throws IOException {
        Out o = new Out();
        // This uses the same framing as imageChunk: a 0 byte, four ignored bytes, the length, then
        // the record.
        o.writeByte(0);
        o.writeInt(0);
        o.writeInt(record.length);
        o.write(record);
        write(out, name, o.bytes());
    }

    // ---------------------------------------------------------------- font

    /**
     * A 3x5 font (M and W are 5 wide, N is 4): one row of glyphs, 1 bit a pixel, entry 0
     * transparent. The four palettes are the four text colours: dark, white, yellow and grey.
     */
    static final String[] GLYPHS = {
        "0", "###/#.#/#.#/#.#/###", "1", ".#./##./.#./.#./###", "2", "###/..#/###/#../###",
        "3", "###/..#/.##/..#/###", "4", "#.#/#.#/###/..#/..#", "5", "###/#../###/..#/###",
        "6", "###/#../###/#.#/###", "7", "###/..#/..#/.#./.#.", "8", "###/#.#/###/#.#/###",
        "9", "###/#.#/###/..#/###", "A", ".#./#.#/###/#.#/#.#", "B", "##./#.#/##./#.#/##.",
        "C", ".##/#../#../#../.##", "D", "##./#.#/#.#/#.#/##.", "E", "###/#../##./#../###",
        "F", "###/#../##./#../#..", "G", ".##/#../#.#/#.#/.##", "H", "#.#/#.#/###/#.#/#.#",
        "I", "###/.#./.#./.#./###", "J", "..#/..#/..#/#.#/.#.", "K", "#.#/#.#/##./#.#/#.#",
        "L", "#../#../#../#../###", "M", "#...#/##.##/#.#.#/#...#/#...#", "N", "#..#/##.#/#.##/#..#/#..#",
        "O", ".#./#.#/#.#/#.#/.#.", "P", "##./#.#/##./#../#..", "Q", ".#./#.#/#.#/##./.##",
        "R", "##./#.#/##./#.#/#.#", "S", ".##/#../.#./..#/##.", "T", "###/.#./.#./.#./.#.",
        "U", "#.#/#.#/#.#/#.#/###", "V", "#.#/#.#/#.#/#.#/.#.", "W", "#...#/#...#/#.#.#/##.##/#...#",
        "X", "#.#/#.#/.#./#.#/#.#", "Y", "#.#/#.#/.#./.#./.#.", "Z", "###/..#/.#./#../###",
        "!", "#/#/#/./#", "?", "###/..#/.#./.../.#.", ".", "././././#", ",", "../../../.#/#.",
        "'", "#/#/././.", "\"", "#.#/#.#/.../.../...", "-", ".../.../###/.../...", "+", ".../.#./###/.#./...",
        ":", "./#/./#/.", "(", ".#/#./#./#./.#", ")", "#./.#/.#/.#/#.", "/", "..#/..#/.#./#../#..",
        "\u00a9", ".###./#.#.#/##..#/#.#.#/.###.",
    };

    static void writeFont(File out) throws IOException {
        // Glyphs sit in rows 6 px apart; metrics hold positions as bytes, so rows stay narrow.
        int width = 128;
        // There are four rows of 6 px: 5 for a glyph and 1 between rows.
        int h = 6 * 4;
        int[] pixels = new int[width * h];
        byte[] metrics = new byte[GLYPH_COUNT * 4];
        int x = 0;
        int y = 0;
        for (int g = 0; g < GLYPHS.length; g += 2) {
            String[] rows = GLYPHS[g + 1].split("/");
            int w = rows[0].length();
            // Glyphs are packed left to right with a 1 px gap, wrapping at 128.
            if (x + w > width) {
                x = 0;
                y += 6;
            }
            // Every glyph key must be in CHARSET, or indexOf gives -1 and the metrics write
            // throws. Every row of a glyph must be as wide as its first row.
            int idx = CHARSET.indexOf(GLYPHS[g]);
            metrics[idx * 4] = (byte) x;
            metrics[idx * 4 + 1] = (byte) y;
            metrics[idx * 4 + 2] = (byte) w;
            metrics[idx * 4 + 3] = (byte) rows.length;
            for (int j = 0; j < rows.length; j++) {
                for (int i = 0; i < w; i++) {
                    pixels[(y + j) * width + x + i] = rows[j].charAt(i) == '#' ? 1 : 0;
                }
            }
            x += w + 1;
        }
        // Characters with no glyph draw nothing and advance 4 px, as unknown ones do.
        for (int i = 0; i < GLYPH_COUNT; i++) {
            if (metrics[i * 4 + 3] == 0) {
                metrics[i * 4 + 2] = 3;
            }
        }
        // Each palette has two entries for 1 bit a pixel: 0 the transparent background, 1 the ink.
        int[][] palettes = {{0, 0x000000}, {0, 0xffffff}, {0, 0xffe040}, {0, 0x909090}};
        byte[] record = packImage(width, h, 1, palettes[0], true, pixels,
                new int[][] {palettes[1], palettes[2], palettes[3]});
        Out o = new Out();
        o.writeInt(0);
        o.writeInt(record.length);
        o.write(record);
        write(out, "font.bin", o.bytes());
        o = new Out();
        o.writeShort(0);
        o.writeShort(GLYPH_COUNT);
        o.write(metrics);
        write(out, "font.anim", o.bytes());
    }

    // ---------------------------------------------------------------- sounds

    /**
     * Eight tracks: 0 menu, 1 level end, 2 spring, 3 pickup, 4 hit, 5 hurt, 6 and 7 level music.
     * Each chunk is one ignored byte and a format 0 MIDI file.
     */
    static byte[][] sounds() throws IOException {
        int[][] tunes = {
            {60, 64, 67, 72, 67, 64}, {67, 72, 76, 79}, {60, 72}, {84, 88}, {48, 43}, {52, 46, 40},
            {60, 62, 64, 65, 67, 65, 64, 62}, {57, 60, 64, 60, 57, 55, 57, 52},
        };
        byte[][] chunks = new byte[tunes.length][];
        for (int t = 0; t < tunes.length; t++) {
            Out track = new Out();
            // At delta 0 comes a program change on the first channel: program 80 for the six
            // effects, 0 for the two level tunes.
            track.write(new byte[] {0, (byte) 0xc0, (byte) (t < 6 ? 80 : 0)});
            for (int note : tunes[t]) {
                // Each note is a note on at velocity 100, then a note off 48 ticks later, which is
                // half a beat at 96 ticks a beat. Deltas are one-byte variable-length numbers, so
                // they must stay below 128.
                track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
            }
            // This is the end-of-track meta event.
            track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
            byte[] events = track.bytes();
            Out o = new Out();
            o.writeByte(0);
            o.writeBytes("MThd");
            // The MThd chunk has length 6, format 0, one track and 96 ticks a quarter note.
            o.writeInt(6);
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(96);
            o.writeBytes("MTrk");
            o.writeInt(events.length);
            o.write(events);
            chunks[t] = o.bytes();
        }
        return chunks;
    }

    // ---------------------------------------------------------------- plain images

    /** Every PNG that the game opens by name gets a flat placeholder of the same name. */
    static void writeNamedImages(File out, String gameSource) throws IOException {
        // Only literal createImage("/....png") calls in Game.java are found. A name built at run
        // time gets no file.
        Matcher m = Pattern.compile("createImage\\(\"/([^\"]+\\.png)\"\\)").matcher(gameSource);
        while (m.find()) {
            String name = m.group(1);
            // Names starting with "new" get a 19 x 10 red badge; all others get a 96 x 48 panel.
            boolean badge = name.startsWith("new");
            BufferedImage img = new BufferedImage(badge ? 19 : 96, badge ? 10 : 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(badge ? 0xd02020 : 0x4060a0));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(new Color(0x203050));
            g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
            g.dispose();
            ImageIO.write(img, "png", new File(out, name));
        }
    }
}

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
    static final int DARK = 1, GREY = 2, LIGHT = 3, WHITE = 4, RED = 5, GREEN = 6, BLUE = 7,
            YELLOW = 8, PURPLE = 9, CYAN = 10, ORANGE = 11, BROWN = 12, LIME = 13, PINK = 14,
            NAVY = 15;

    // The first 69 characters of the game's glyph string; the other 79 get no glyph.
    static final String CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9";
    static final int GLYPH_COUNT = 148;

    public static void main(String[] args) throws IOException {
        String gameSource = new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8");
        File out = new File(args[1]);
        out.mkdirs();
        Sheet sheet = new Sheet();
        List<byte[]> sprites = new ArrayList<>();
        sprites.add(hudSprite(sheet));
        sprites.add(itemSprite(sheet));
        int images = 1;
        int spriteCount = sprites.size();
        write(out, "t", chunks(globalStrings()));
        write(out, "c", classTable(spriteCount, images));
        writeFont(out);
        write(out, "ia", chunks(imageChunk(sheet.pack())));
        write(out, "aa", chunks(sprites.toArray(new byte[0][])));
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
            o.writeUTF(s == null ? "" : s);
        }
        return o.bytes();
    }

    static byte[][] globalStrings() throws IOException {
        String[] s = new String[85];
        s[0] = "PRESS FIRE";
        s[1] = "LEVEL";
        s[2] = "RESUME";
        s[3] = "RESTART LEVEL";
        s[4] = "DO YOU REALLY WANT TO QUIT THE GAME?";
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
        s[56] = "LEVEL 2|MIND THE GAPS";
        s[57] = "LEVEL 3|UNDER THE TREES";
        s[58] = "LEVEL 4|ACROSS THE WATER";
        s[59] = "LEVEL 5|UP THE WALLS";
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
        return new byte[][] {stringTable(s)};
    }

    // ---------------------------------------------------------------- class table

    static byte[] classTable(int sprites, int images) throws IOException {
        // Columns: parameter count, sprite index, draw depth, behaviour, unused.
        int[][] rows = new int[18][];
        for (int t = 0; t < rows.length; t++) {
            rows[t] = new int[] {0, -1, -1, 0, 0};
        }
        rows[2] = new int[] {0, ITEM_SPRITE, 3, 7, 0};
        rows[3] = new int[] {0, HUD_SPRITE, -1, 6, 0};
        rows[8] = new int[] {0, HUD_SPRITE, -1, 6, 0};
        int[] attributes = new int[rows.length];
        int levels = 6;
        int spriteMax = Math.max(sprites, images) + 1;
        Out o = new Out();
        o.writeByte(rows.length);
        for (int c = 0; c < 5; c++) {
            for (int[] row : rows) {
                o.writeByte(row[c]);
            }
        }
        for (int a : attributes) {
            o.writeInt(a);
        }
        o.writeByte(spriteMax);
        o.writeByte(sprites);
        o.writeByte(images);
        o.writeByte(1);
        o.writeByte(levels);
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
        for (int i = 0; i <= 64; i++) {
            o.writeShort((int) Math.round(Math.cos(i * Math.PI / 64) * 256));
        }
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
        o.writeInt((transparent ? 1 << 30 : 0) | bits << 26 | w << 17 | h << 8 | palette.length - 1);
        writePalette(o, palette);
        byte[] plain = scanlines(w, h, bits, pixels, false);
        o.write(plain);
        o.write(checksums(plain));
        o.write(checksums(scanlines(w, h, bits, pixels, true)));
        for (int[] p : extraPalettes) {
            writePalette(o, p);
        }
        return o.bytes();
    }

    static void writePalette(Out o, int[] palette) throws IOException {
        for (int c : palette) {
            o.writeByte(c >> 16);
            o.writeByte(c >> 8);
            o.writeByte(c);
        }
    }

    static byte[] scanlines(int w, int h, int bits, int[] pixels, boolean mirrored) {
        int rowBytes = (w * bits + 7) / 8;
        byte[] rows = new byte[h * (rowBytes + 1)];
        for (int y = 0; y < h; y++) {
            int row = y * (rowBytes + 1);
            for (int x = 0; x < w; x++) {
                int v = pixels[y * w + (mirrored ? w - 1 - x : x)];
                int bit = x * bits;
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
        idat.write(new byte[] {0x78, (byte) 0x9c, 1, (byte) len, (byte) (len >> 8), (byte) ~len, (byte) (~len >> 8)});
        idat.write(rows);
        idat.writeInt((int) adler.getValue());
        CRC32 crc = new CRC32();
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

    /** One sprite sheet: every frame is a flat-colour box with a dark outline, on shelves. */
    static final class Sheet {
        static final int WIDTH = 256;
        final List<int[]> boxes = new ArrayList<>();
        int x;
        int y;
        int shelf;

        // Returns the frame's top-left corner in the sheet.
        int[] add(int w, int h, int colour) {
            if (x + w > WIDTH) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            int[] box = {x, y, w, h, colour};
            boxes.add(box);
            x += w;
            shelf = Math.max(shelf, h);
            return box;
        }

        byte[] pack() throws IOException {
            int h = y + shelf;
            int[] pixels = new int[WIDTH * h];
            for (int[] b : boxes) {
                for (int j = 0; j < b[3]; j++) {
                    for (int i = 0; i < b[2]; i++) {
                        boolean edge = i == 0 || j == 0 || i == b[2] - 1 || j == b[3] - 1;
                        pixels[(b[1] + j) * WIDTH + b[0] + i] = edge && b[2] > 2 && b[3] > 2 ? DARK : b[4];
                    }
                }
            }
            return packImage(WIDTH, h, 4, PALETTE, true, pixels, new int[0][]);
        }
    }

    /** A sprite record in the layout Sprite.load reads. */
    static final class SpriteData {
        final int image;
        final Sheet sheet;
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> bodies = new ArrayList<>();
        final List<int[]> attacks = new ArrayList<>();
        final List<int[]> sequences = new ArrayList<>();
        final List<Integer> motionRows = new ArrayList<>();
        final List<int[]> motion = new ArrayList<>();

        SpriteData(int image, Sheet sheet) {
            this.image = image;
            this.sheet = sheet;
            attacks.add(new int[] {0, 0, 0, 0});
            motion.add(new int[] {0, 0, 0, 0});
        }

        /** A w x h frame whose top-left corner is (offsetX, offsetY) from the origin. */
        int frame(int w, int h, int offsetX, int offsetY, int colour, int[] body, int[] attack) {
            int[] box = sheet.add(w, h, colour);
            frames.add(new int[] {box[0], box[1], w, h, offsetX, offsetY, box(bodies, body), attack == null ? 0 : box(attacks, attack)});
            return frames.size() - 1;
        }

        // A frame that draws the same picture as another, with other boxes.
        int sameFrame(int frame, int[] body, int[] attack) {
            int[] f = frames.get(frame).clone();
            f[6] = box(bodies, body);
            f[7] = attack == null ? 0 : box(attacks, attack);
            frames.add(f);
            return frames.size() - 1;
        }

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
            while (sequences.size() <= seq) {
                sequences.add(new int[] {0, 1});
                motionRows.add(0);
            }
            sequences.set(seq, frameAndTicks);
            motionRows.set(seq, box(motion, motionValues));
        }

        byte[] bytes() throws IOException {
            if (sequences.isEmpty()) {
                sequence(0, new int[] {0, 0, 0, 0}, 0, 1);
            }
            Out o = new Out();
            o.writeByte(image);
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
                o.writeByte(f[6]);
                o.writeByte(f[7]);
            }
            writeBoxes(o, bodies);
            writeBoxes(o, attacks);
            o.writeShort(sequences.size());
            for (int[] s : sequences) {
                o.writeShort(s.length / 2);
                for (int i = 0; i < s.length; i += 2) {
                    o.writeShort(s[i] << 6 | s[i + 1]);
                }
            }
            for (int row : motionRows) {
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
            if (boxes.isEmpty()) {
                boxes.add(new int[] {0, 0, 0, 0});
            }
            o.writeShort(boxes.size());
            for (int[] b : boxes) {
                for (int v : b) {
                    o.writeByte(v);
                }
            }
        }
    }

    static final int HUD_SPRITE = 0;
    static final int ITEM_SPRITE = 1;
    static final int[] NO_BOX = {0, 0, 0, 0};

    /**
     * The HUD (type 3, and type 8 for its frame 47): 0 lives icon and first portrait, 1 second
     * portrait, 2 boss icon and third portrait, 3 the bar, 4 and 7 full and empty pips, 5 the
     * pause icon, 6 the pickup icon, 47 the "more" mark of the message bar.
     */
    static byte[] hudSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(0, sheet);
        s.frame(14, 14, 0, 0, GREEN, NO_BOX, null);
        s.frame(14, 14, 0, 0, BLUE, NO_BOX, null);
        s.frame(14, 14, 0, 0, PURPLE, NO_BOX, null);
        s.frame(128, 16, 0, 0, NAVY, NO_BOX, null);
        s.frame(5, 5, 0, 0, RED, NO_BOX, null);
        s.frame(7, 7, 0, -8, WHITE, NO_BOX, null);
        s.frame(8, 8, 0, 2, YELLOW, NO_BOX, null);
        s.frame(5, 5, 0, 0, GREY, NO_BOX, null);
        int blank = s.frame(1, 1, 0, 0, 0, NO_BOX, null);
        while (s.frames.size() < 47) {
            s.sameFrame(blank, NO_BOX, null);
        }
        s.frame(6, 6, 0, 6, WHITE, NO_BOX, null);
        return s.bytes();
    }

    /**
     * The pickups (type 2): frames 0 coin, 1 health, 2 more health, 3 reveal, 5 extra life, which
     * is also the marker of the loading bar. Sequence k is pickup kind k.
     */
    static byte[] itemSprite(Sheet sheet) throws IOException {
        SpriteData s = new SpriteData(0, sheet);
        int[] body = {-4, -8, 4, 0};
        int coin = s.frame(8, 8, -4, -8, YELLOW, body, null);
        int health = s.frame(8, 8, -4, -8, RED, body, null);
        int more = s.frame(8, 8, -4, -8, PINK, body, null);
        int reveal = s.frame(8, 8, -4, -8, CYAN, body, null);
        s.sameFrame(coin, body, null);
        int life = s.frame(8, 8, -4, -8, LIME, body, null);
        int[] still = {0, 0, 0, 0};
        s.sequence(0, still, coin, 4);
        s.sequence(1, still, health, 4);
        s.sequence(2, still, life, 4);
        s.sequence(3, still, more, 4);
        s.sequence(4, still, reveal, 4);
        return s.bytes();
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
        int h = 6 * 4;
        int[] pixels = new int[width * h];
        byte[] metrics = new byte[GLYPH_COUNT * 4];
        int x = 0;
        int y = 0;
        for (int g = 0; g < GLYPHS.length; g += 2) {
            String[] rows = GLYPHS[g + 1].split("/");
            int w = rows[0].length();
            if (x + w > width) {
                x = 0;
                y += 6;
            }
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
            track.write(new byte[] {0, (byte) 0xc0, (byte) (t < 6 ? 80 : 0)});
            for (int note : tunes[t]) {
                track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
            }
            track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
            byte[] events = track.bytes();
            Out o = new Out();
            o.writeByte(0);
            o.writeBytes("MThd");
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
        Matcher m = Pattern.compile("createImage\\(\"/([^\"]+\\.png)\"\\)").matcher(gameSource);
        while (m.find()) {
            String name = m.group(1);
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

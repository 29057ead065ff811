/*
 * Checks the game's private image loaders, reached through Play.call, on one small hand-built
 * record. record builds the bytes the loaders read, checksums supplies the Adler-32 and CRC values
 * the record carries for its plain and its mirrored rows, and pixels reads each decoded image back
 * as ARGB, so each test compares colours pixel by pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Packed image records turned into PNG images, plain, mirrored and in other palettes. */
@RunWith(Phone.class)
public class ImageTest {
    private static final int RED = 0xff0000;
    private static final int GREEN = 0x00ff00;
    private static final int BLUE = 0x0000ff;

    /**
     * A 3 x 2 record at 2 bits a pixel, palette red, green, blue: rows 0 1 2 and 2 1 0, with the
     * checksums of its plain and its mirrored rows, and one extra palette of blue, red, green.
     */
    private static byte[] record(boolean transparent) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Bit 30 is set only for the transparency test; the other shifted fields are the same in
        // every record.
        out.writeInt((transparent ? 1 << 30 : 0) | 2 << 26 | 3 << 17 | 2 << 8 | 2);
        // Palette entries take three bytes each, red, green, blue: 0xff 0 0 is red, then green,
        // then blue.
        out.write(new byte[] {-1, 0, 0, 0, -1, 0, 0, 0, -1});
        // Each row is a PNG filter byte 0 and one pixel byte read two bits at a time from the top:
        // 0x18 is 00 01 10 00, pixels 0 1 2 and a spare pair, and 0x90 is 10 01 00 00, pixels 2 1
        // 0.
        byte[] rows = {0, 0x18, 0, (byte) 0x90};
        out.write(rows);
        out.write(checksums(rows));
        // Mirroring reverses each row, so the two pixel bytes swap places and need checksums of
        // their own.
        out.write(checksums(new byte[] {0, (byte) 0x90, 0, 0x18}));
        // The extra palette, in the same three-byte form: blue, red, green.
        out.write(new byte[] {0, 0, -1, -1, 0, 0, 0, -1, 0});
        return bytes.toByteArray();
    }

    // The Adler-32 of the rows, and the CRC of the IDAT chunk the game builds around them.
    private static byte[] checksums(byte[] rows) throws Exception {
        Adler32 adler = new Adler32();
        adler.update(rows);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(idat);
        out.writeBytes("IDAT");
        // A zlib header, then one stored deflate block: 1 marks it final and uncompressed, then
        // the length and its complement, low byte first, so 4 row bytes give 04 00 FB FF. The
        // one-byte length holds only while rows is under 256 bytes.
        out.write(new byte[] {0x78, (byte) 0x9c, 1, (byte) rows.length, 0, (byte) ~rows.length, -1});
        out.write(rows);
        out.writeInt((int) adler.getValue());
        CRC32 crc = new CRC32();
        // As in PNG, the CRC covers the chunk type and its data but not its length.
        crc.update(idat.toByteArray());
        ByteArrayOutputStream pair = new ByteArrayOutputStream();
        DataOutputStream pairOut = new DataOutputStream(pair);
        pairOut.writeInt((int) adler.getValue());
        pairOut.writeInt((int) crc.getValue());
        return pair.toByteArray();
    }

    private static int[] pixels(Image img) {
        int[] argb = new int[img.getWidth() * img.getHeight()];
        // getRGB fills the array row by row, so index i is pixel (i % width, i / width).
        img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return argb;
    }

    @Test
    public void recordsDecodePlainAndMirrored() throws Exception {
        Play.start();
        int[] plain = pixels((Image) Play.call(Game.class, "loadImage", record(false), 0));
        assertEquals(6, plain.length);
        // The expected colours in row order: red, green, blue, then blue, green, red.
        int[] rgb = {RED, GREEN, BLUE, BLUE, GREEN, RED};
        for (int i = 0; i < 6; i++) {
            assertEquals("plain pixel " + i, 0xff000000 | rgb[i], plain[i]);
        }
        int[] mirrored = pixels((Image) Play.call(Game.class, "loadMirroredImage", record(false), 0));
        for (int i = 0; i < 6; i++) {
            // Mirroring reverses each row of three: i / 3 * 3 is the row's first index and 2 - i %
            // 3 counts from its right end, so pixel 0 expects index 2, blue, and pixel 4 expects
            // index 4, green.
            assertEquals("mirrored pixel " + i, 0xff000000 | rgb[i / 3 * 3 + 2 - i % 3], mirrored[i]);
        }
    }

    @Test
    public void theFlagMakesEntryZeroTransparent() throws Exception {
        Play.start();
        int[] argb = pixels((Image) Play.call(Game.class, "loadImage", record(true), 0));
        // The top byte is alpha, and pixel 0 uses palette entry 0.
        assertEquals("entry 0 is see-through", 0, argb[0] >>> 24);
        assertEquals("the others are not", 0xff, argb[1] >>> 24);
    }

    @Test
    public void alternatePalettesRecolourAndLeaveTheRecordAlone() throws Exception {
        Play.start();
        byte[] data = record(false);
        byte[] before = data.clone();
        // The last argument picks palette 1, the extra one, in place of the record's own.
        int[] argb = pixels((Image) Play.call(Game.class, "loadImageWithPalette", data, 0, 1));
        assertEquals("entry 0 of palette 1", 0xff0000ff, argb[0]);
        // Pixel 1 uses entry 1, which is red in palette 1 where the record's own palette has
        // green.
        assertEquals(0xffff0000, argb[1]);
        // before was cloned ahead of the call, so any write into data by the loader shows up here.
        assertTrue("the record is as it was", java.util.Arrays.equals(before, data));
        Play.toMainMenu();
        // The first two bytes of Game.fontMetrics, read unsigned, are the x and y of the pixel
        // sampled in each of the four font images.
        int[] metrics = {Game.fontMetrics[0] & 0xff, Game.fontMetrics[1] & 0xff};
        java.util.HashSet<Integer> inks = new java.util.HashSet<Integer>();
        for (int font = 0; font < 4; font++) {
            int[] ink = new int[1];
            Game.fontImages[font].getRGB(ink, 0, 1, metrics[0], metrics[1], 1, 1);
            inks.add(ink[0]);
        }
        // The set keeps one copy of each colour, so a size of four means no two fonts share that
        // pixel's colour.
        assertEquals("the shipped font draws in four colours", 4, inks.size());
    }
}

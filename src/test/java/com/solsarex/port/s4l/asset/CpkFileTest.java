/*
 * Builds a CPK archive by hand and checks that CpkFile lists and reads it. The helpers make the
 * three kinds of entry the archive holds: a stored file, a CRILAYLA-packed one and one XORed with
 * a keystream, plus the @UTF tables that describe them. The test writes a top table at 0 and a TOC
 * at 0x800, places the files after the TOC, and compares the paths, sizes and contents it reads
 * back.
 */
package com.solsarex.port.s4l.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpkFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The 256 leading bytes and the body that {@link #crilayla()} packs. */
    private static byte[] unpacked() {
        // 0x100 bytes counting 0 to 255, then 306 bytes repeating "abc", 562 bytes in all.
        byte[] out = new byte[0x100 + 306];
        for (int i = 0; i < 0x100; i++) out[i] = (byte) i;
        for (int i = 0; i < 306; i++) out[0x100 + i] = (byte) "abc".charAt(i % 3);
        return out;
    }

    /**
     * CRILAYLA: the body is coded from its end: three literals, then one back reference of 303
     * bytes at distance 3, whose length takes every extension step (3, 7, 31, 255 and 4).
     */
    private static byte[] crilayla() {
        StringBuilder bits = new StringBuilder();
        // Literals go in last byte first: the body ends in 'c' because 305 % 3 is 2, so the order
        // is c, b, a, each after a 0 flag bit.
        for (char c : new char[] {'c', 'b', 'a'}) bits.append('0').append(field(c, 8));
        // A 1 flag and a 13-bit distance field of 0 select distance 3. The length fields 3, 7, 31
        // and 255 are each all ones, which carries on to the next field, and the final 4 ends it:
        // 300 plus 3 makes 303.
        bits.append('1').append(field(0, 13)).append(field(3, 2)).append(field(7, 3))
                .append(field(31, 5)).append(field(255, 8)).append(field(4, 8));
        while (bits.length() % 8 != 0) bits.append('0');
        // 27 literal bits and 40 reference bits make 67, padded to 72, so the stream is 9 bytes.
        byte[] stream = new byte[bits.length() / 8];
        // The stream is read backwards: its first byte sits at its end.
        for (int i = 0; i < stream.length; i++)
            stream[stream.length - 1 - i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        // The 8-byte magic, the unpacked body size 306, the stream length, the stream, then the
        // 0x100 leading bytes stored raw: 16 + 9 + 256 = 281 bytes.
        ByteBuffer b = ByteBuffer.allocate(16 + stream.length + 0x100).order(ByteOrder.LITTLE_ENDIAN);
        b.put("CRILAYLA".getBytes(StandardCharsets.US_ASCII)).putInt(306).putInt(stream.length)
                .put(stream).put(unpacked(), 0, 0x100);
        return b.array();
    }

    /**
     * Zero-padded binary of value, width digits wide; a value that needs more digits makes repeat
     * throw on the negative count.
     */
    private static String field(int value, int width) {
        String s = Integer.toBinaryString(value);
        return "0".repeat(width - s.length()) + s;
    }

    /** An @UTF table whose columns are all stored per row. */
    private static byte[] utf(String[] names, int[] types, Object[][] rows) {
        // The pool keeps first-use order, so each distinct string is written once and every later
        // use gets the same offset.
        Map<String, Integer> pool = new LinkedHashMap<>();
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        java.util.function.Function<String, Integer> intern = s -> pool.computeIfAbsent(s, k -> {
            int at = strings.size();
            strings.writeBytes((k + "\0").getBytes(StandardCharsets.UTF_8));
            return at;
        });
        // Interned first so that "<NULL>" sits at offset 0, the value of the 0 written into the
        // header below.
        intern.apply("<NULL>");
        int rowLength = 0;
        // U64 cells take 8 bytes and every other type 4, so the TOC below has rows of 4 + 4 + 4 +
        // 4 + 8 = 24 bytes.
        for (int type : types) rowLength += type == CpkFile.Utf.U64 ? 8 : 4;
        // Offsets count from the byte after the 8-byte "@UTF" and size lead: a 24-byte header,
        // then one type byte and a 4-byte name offset per column.
        int rowsOffset = 24 + 5 * names.length;
        // ByteBuffer defaults to big-endian, so the cells and the header are big-endian even
        // though the CPK around them is little-endian.
        ByteBuffer cells = ByteBuffer.allocate(rowLength * rows.length);
        for (Object[] row : rows) {
            for (int c = 0; c < types.length; c++) {
                // Row strings are interned before the column names, so they come first in the
                // pool.
                if (types[c] == CpkFile.Utf.STRING) cells.putInt(intern.apply((String) row[c]));
                else if (types[c] == CpkFile.Utf.U64) cells.putLong((Long) row[c]);
                else cells.putInt((Integer) row[c]);
            }
        }
        int[] nameAt = new int[names.length];
        for (int c = 0; c < names.length; c++) nameAt[c] = intern.apply(names[c]);
        int stringsOffset = rowsOffset + cells.capacity();
        // The size written after "@UTF" leaves out the 8-byte lead, hence size - 8.
        int size = 8 + stringsOffset + strings.size();
        ByteBuffer b = ByteBuffer.allocate(size);
        b.put("@UTF".getBytes(StandardCharsets.US_ASCII)).putInt(size - 8)
                .putInt(rowsOffset).putInt(stringsOffset).putInt(size - 8).putInt(0)
                .putShort((short) names.length).putShort((short) rowLength).putInt(rows.length);
        // Each column's byte joins the per-row storage flag to its type.
        for (int c = 0; c < names.length; c++) b.put((byte) (CpkFile.Utf.PERROW | types[c])).putInt(nameAt[c]);
        b.put(cells.array()).put(strings.toByteArray());
        return b.array();
    }

    /** A 32-bit xorshift128 keystream over the seed words, applied to {@code plain}. */
    private static byte[] encipher(byte[] plain) {
        int[] s = {209231308, -1864820681, -844094257, 1491826173};
        // Works on a copy, so the caller's array stays the plaintext the test compares against;
        // words are read and written little-endian.
        ByteBuffer out = ByteBuffer.wrap(plain.clone()).order(ByteOrder.LITTLE_ENDIAN);
        // Only whole 4-byte words are XORed, so a tail of 1 to 3 bytes would stay plain; the
        // 40-byte input has none.
        for (int at = 0; at + 4 <= plain.length; at += 4) {
            int key;
            // The first four keystream words are the seed words unchanged.
            if (at < 16) {
                key = s[at / 4];
            } else {
                // Each later word advances the four-word state: the new word is appended and the
                // oldest dropped.
                int t = s[0] ^ (s[0] << 11);
                key = s[3] ^ (s[3] >>> 19) ^ t ^ (t >>> 8);
                s = new int[] {s[1], s[2], s[3], key};
            }
            out.putInt(at, out.getInt(at) ^ key);
        }
        return out.array();
    }

    @Test
    public void listsAndReadsPlainCrilaylaAndEncipheredFiles() throws IOException {
        byte[] plain = "plain file".getBytes(StandardCharsets.US_ASCII);
        byte[] packed = crilayla();
        // 40 bytes, the "NUCC" magic and then i * 7; encipher XORs the first word with a nonzero
        // seed, so the stored bytes no longer start with the magic.
        byte[] nucc = new byte[40];
        System.arraycopy("NUCC".getBytes(StandardCharsets.US_ASCII), 0, nucc, 0, 4);
        for (int i = 4; i < nucc.length; i++) nucc[i] = (byte) (i * 7);
        byte[] ciphered = encipher(nucc);

        int content = 0x400; // file data starts this far after the table of contents
        int string = CpkFile.Utf.STRING, u32 = CpkFile.Utf.U32, u64 = CpkFile.Utf.U64;
        // Paths differ in case, slash direction and surrounding slashes, and the expected list has
        // them lowercased, joined with '/' and trimmed. The packed entry's FileSize is its 281
        // stored bytes and its ExtractSize the 562 it unpacks to.
        byte[] toc = utf(new String[] {"DirName", "FileName", "FileSize", "ExtractSize", "FileOffset"},
                new int[] {string, string, u32, u32, u64}, new Object[][] {
                    {"Data\\Ui", "Plain.BIN", plain.length, plain.length, (long) content},
                    {"/data/ui/", "packed.xfbin", packed.length, unpacked().length, (long) content + 0x100},
                    {"", "nucc.xfbin", ciphered.length, ciphered.length, (long) content + 0x300}});
        // TocOffset and ContentOffset are both 0x800, so each FileOffset lands at 0x800 +
        // FileOffset whichever base the reader adds it to.
        byte[] top = utf(new String[] {"TocOffset", "ContentOffset"}, new int[] {u64, u64},
                new Object[][] {{0x800L, 0x800L}});

        // 0x1000 bytes: the top table below 0x800, the TOC from 0x800, and the files at 0xC00,
        // 0xD00 and 0xF00.
        ByteBuffer cpk = ByteBuffer.allocate(0x800 + content + 0x400).order(ByteOrder.LITTLE_ENDIAN);
        // Each table sits in a 16-byte chunk: a 4-byte magic, a 0, the table length little-endian,
        // and another 0.
        cpk.put("CPK ".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(top.length).putInt(0).put(top);
        cpk.position(0x800);
        cpk.put("TOC ".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(toc.length).putInt(0).put(toc);
        cpk.position(0x800 + content).put(plain);
        cpk.position(0x800 + content + 0x100).put(packed);
        cpk.position(0x800 + content + 0x300).put(ciphered);
        File file = tmp.newFile("data.cpk");
        Files.write(file.toPath(), cpk.array());

        try (CpkFile archive = new CpkFile(file)) {
            assertEquals(3, archive.count());
            assertEquals(Arrays.asList("data/ui/plain.bin", "data/ui/packed.xfbin", "nucc.xfbin"),
                    Arrays.asList(archive.path(0), archive.path(1), archive.path(2)));
            assertArrayEquals(plain, archive.read(archive.find("data/ui/plain.bin")));
            int at = archive.find("data/ui/packed.xfbin");
            // Reports the unpacked 562 bytes, not the 281 stored ones.
            assertEquals(unpacked().length, archive.extractSize(at));
            assertArrayEquals(unpacked(), archive.read(at));
            // The enciphered entry must come back as the original bytes, so read has to undo the
            // keystream.
            assertArrayEquals(nucc, archive.read(archive.find("nucc.xfbin")));
        }
    }
}

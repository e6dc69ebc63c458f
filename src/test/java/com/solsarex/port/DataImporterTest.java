/*
 * Tests DataImporter's ZIP handling directly on a FileChannel. readEntries lists the entries,
 * isFile skips folder entries, and extract writes each file under the game folder without the
 * leading "Game/" and returns an error string, or null when the file is written. The cases are a
 * round trip of stored and deflated bodies, a flipped stored byte failing CRC32 with no file or
 * ".part" left behind, broken deflate data leaving no ".part", and names that climb out with ".."
 * through slashes or backslashes being refused.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataImporterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] STORED = "stored body".getBytes(StandardCharsets.US_ASCII);
    /**
     * "deflated deflated deflated" is 26 ASCII bytes, so the body is 1,300 bytes of repeated text;
     * deflate shrinks it, so its bytes in the ZIP differ from the text, unlike STORED.
     */
    private static final byte[] DEFLATED = "deflated deflated deflated".repeat(50).getBytes(StandardCharsets.US_ASCII);

    /** A ZIP with a root folder "Game/", one deflated and one stored file, and {@code extra} names. */
    private File zip(String... extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // A folder entry; isFile rejects it, so extractAll never passes it to extract.
            z.putNextEntry(new ZipEntry("Game/"));
            // The default method is DEFLATED, so ZipOutputStream works out the size and CRC of
            // this entry itself.
            z.putNextEntry(new ZipEntry("Game/data/big.bin"));
            z.write(DEFLATED);
            ZipEntry stored = new ZipEntry("Game/small.txt");
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(STORED.length);
            CRC32 crc = new CRC32();
            crc.update(STORED);
            stored.setCrc(crc.getValue());
            z.putNextEntry(stored);
            z.write(STORED);
            for (String name : extra) {
                z.putNextEntry(new ZipEntry(name));
                // Each extra name gets a one-byte body, enough to make it a file entry that
                // extract must judge.
                z.write(1);
            }
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /** Extracts every file entry the way the import does; returns the error of each. */
    private static List<String> extractAll(File zip, File game) throws IOException {
        List<String> errors = new ArrayList<>();
        try (FileChannel ch = FileChannel.open(zip.toPath(), StandardOpenOption.READ)) {
            List<DataImporter.Entry> entries = DataImporter.readEntries(ch);
            // The running byte total is kept in a one-element array so successive extract calls
            // can all add to it.
            long[] written = {0};
            for (DataImporter.Entry e : entries) {
                if (!DataImporter.isFile(e)) continue;
                // The progress callback ignores updates and never cancels, so only the data
                // decides each result.
                String error = DataImporter.extract(ch, e, game, written, 0, new DataImporter.Progress() {
                    public void onProgress(long done, long total, String name) { }
                    public boolean cancelled() { return false; }
                });
                if (error != null) errors.add(error);
            }
        }
        return errors;
    }

    @Test
    public void extractsStoredAndDeflatedFilesWithoutTheRootFolder() throws IOException {
        File game = tmp.newFolder("game");
        assertEquals(new ArrayList<String>(), extractAll(zip(), game));
        assertArrayEquals(DEFLATED, Files.readAllBytes(new File(game, "data/big.bin").toPath()));
        assertArrayEquals(STORED, Files.readAllBytes(new File(game, "small.txt").toPath()));
        // Exactly two names, "data" and "small.txt", show that the "Game" folder itself was not
        // recreated.
        assertEquals(2, game.list().length);
    }

    @Test
    public void damagedDataFailsTheCrcAndLeavesNoFile() throws IOException {
        File zip = zip();
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The stored body's text is found by byte offset and its first byte is flipped, so the
        // size still matches and only the CRC32 check can catch it.
        int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("stored body");
        bytes[at] ^= 1;
        Files.write(zip.toPath(), bytes);
        File game = tmp.newFolder("game");

        List<String> errors = extractAll(zip, game);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("CRC32"));
        assertFalse(new File(game, "small.txt").exists());
        // The ".part" name is checked as well, so a half-written file is not left behind under a
        // second name.
        assertFalse(new File(game, "small.txt.part").exists());
    }

    @Test
    public void damagedCompressedDataLeavesNoPartFile() throws IOException {
        File zip = zip();
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The first deflate byte after the local header's name: block type 3 does not exist.
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("Game/data/big.bin") + 17] |= 6;
        Files.write(zip.toPath(), bytes);
        File game = tmp.newFolder("game");

        List<String> errors = extractAll(zip, game);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("damaged data"));
        assertFalse(new File(game, "data/big.bin.part").exists());
    }

    @Test
    public void anEntryClimbingOutOfTheFolderIsRefused() throws IOException {
        // The game folder sits two levels below the temporary root (a/game), so
        // "Game/../../evil.txt", once "Game/" is removed, would land exactly at the root, where
        // the asserts look.
        File game = tmp.newFolder("a", "game");
        // The second name uses backslashes, so both separator forms must be refused; each adds one
        // error.
        List<String> errors = extractAll(zip("Game/../../evil.txt", "Game/..\\..\\evil2.txt"), game);
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("invalid filename"));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil2.txt").exists());
    }
}

/*
 * Tests DataDownload from start to finish against a local HTTPS FileHost that serves ZIP parts
 * from a temporary folder. The first test checks that a paused download resumes with a Range
 * request from the bytes it kept, then installs every part's entries into the game folder. The
 * second test checks that a part whose stored CRC32 does not match is refused and removed. Each
 * test gets a fresh host in @Before and closes it in @After. start and stop must run in pairs,
 * because start changes the process-wide HTTPS socket factory and the "s4l.data.host" property,
 * and stop clears that property.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File served;
    /**
     * Set fresh before each test, so no host or request log carries over between tests.
     */
    private FileHost host;

    @Before
    public void startHost() throws Exception {
        // The folder the host serves; a part written here as "game-1.zip" is what item(1,
        // "game-1.zip") downloads.
        served = tmp.newFolder("host");
        host = start(served);
    }

    @After
    public void stopHost() {
        stop(host);
    }

    /** Starts the file host stand-in on the folder and points DataDownload at it. */
    static FileHost start(File folder) throws Exception {
        // Port 0 is passed rather than a fixed number, and the real port is read back through
        // port() for the property below.
        FileHost host = new FileHost(folder, 0);
        // The default factory applies to every HttpsURLConnection in the process, so
        // DataDownload's own connections accept this host's certificate without changes to
        // DataDownload.
        HttpsURLConnection.setDefaultSSLSocketFactory(host.trustingFactory());
        System.setProperty("s4l.data.host", "127.0.0.1:" + host.port());
        return host;
    }

    static void stop(FileHost host) {
        // The property is cleared first, so nothing later in the process is sent to a host that is
        // about to close.
        System.clearProperty("s4l.data.host");
        host.close();
    }

    /** An item as the built-in plan gives it: the part's page on the file host. */
    static DataDownload.Item item(int n, String name) {
        // The path carries "id<n>x" and the file name; for example item(1, "game-1.zip") ends in
        // "/id1x/game-1.zip/file", which the resume test's request pattern matches.
        return new DataDownload.Item(n, name, "", "",
                "https://www.mediafire.com/file_premium/id" + n + "x/" + name + "/file");
    }

    /** A ZIP part of stored entries (name, then String or byte[] body) under a root folder "Game/". */
    static void part(File file, Object... namesAndBodies) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
            // at i + 1.
            for (int i = 0; i < namesAndBodies.length; i += 2) {
                Object b = namesAndBodies[i + 1];
                byte[] body = b instanceof byte[] ? (byte[]) b : ((String) b).getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry("Game/" + namesAndBodies[i]);
                // A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream
                // throws ZipException; stored bodies sit in the file byte for byte, which lets the
                // corrupt test find its text and flip a bit.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(body.length);
                CRC32 crc = new CRC32();
                crc.update(body);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(body);
            }
        }
        Files.write(file.toPath(), bytes.toByteArray());
    }

    /**
     * The one-element array is a flag shared by the caller and the anonymous listener. When
     * pausing is asked for, the first "Downloading" update with done < all sets it, and
     * cancelled() reports it from then on.
     */
    private static DataDownload.Listener listener(boolean[] cancel, boolean pauseWhileDownloading) {
        return new DataDownload.Listener() {
            @Override public void update(int item, int total, String action, DataDownload.Item data, long done, long all) {
                if (pauseWhileDownloading && action.equals("Downloading") && done < all) cancel[0] = true;
            }
            @Override public boolean cancelled() { return cancel[0]; }
        };
    }

    @Test
    public void downloadsAndInstallsZipPartsResumingAPausedOneWithRange() throws Exception {
        // 1 << 20 is 1,048,576 seeded random bytes, so the pause can come before the part is
        // complete, which the assertion after it checks.
        byte[] exe = new byte[1 << 20];
        new Random(4).nextBytes(exe);
        part(new File(served, "game-1.zip"), "NSUNS4.exe", exe);
        part(new File(served, "game-2.zip"), "data/disc/data1.cpk", "disc data");
        List<DataDownload.Item> items = Arrays.asList(item(1, "game-1.zip"), item(2, "game-2.zip"));
        File root = tmp.newFolder("game");
        File work = new File(root, "_baixando");
        // Progress is reported (and a pause seen) at most every 250 ms of the clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));

        // Each run gets its own cancel array, so the resumed run below starts with cancelled()
        // false.
        assertThrows(DataDownload.Paused.class, () -> new DataDownload(root, work).run(items, listener(new boolean[1], true)));
        // The partial bytes live in work as "<part>.baixando"; their count must be above zero and
        // below the full part's size.
        long kept = new File(work, "game-1.zip.baixando").length();
        assertTrue(kept > 0 && kept < new File(served, "game-1.zip").length());

        // A new run, as after the app was stopped, goes on from the kept bytes.
        new DataDownload(root, work).run(items, listener(new boolean[1], false));
        // The host logs each request as text, and the pattern needs the Range to start exactly at
        // the kept count, for example "Range: bytes=65536-" when 65536 bytes were kept.
        assertTrue(host.requests.stream().anyMatch(r -> r.matches("GET /\\w+/id1x/game-1\\.zip Range: bytes=" + kept + "-")));
        assertArrayEquals(exe, Files.readAllBytes(new File(root, "NSUNS4.exe").toPath()));
        assertArrayEquals("disc data".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(root, "data/disc/data1.cpk").toPath()));
        // The ".ok" file marks part 2 as finished, while the downloaded game-1.zip itself is no
        // longer in work.
        assertTrue(new File(work, "game-2.zip.ok").isFile());
        assertFalse(new File(work, "game-1.zip").exists());
        assertTrue(LauncherActivity.isGameDirectory(root.getPath()));
    }

    @Test
    public void corruptPartIsRefusedByItsCrcAndDroppedForANewDownload() throws Exception {
        File zip = new File(served, "game-1.zip");
        part(zip, "NSUNS4.exe", "the game executable");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // ISO_8859_1 maps each byte to one char, so indexOf returns a byte offset into the ZIP.
        int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("the game executable");
        // Flipping the lowest bit of one body byte keeps the size but changes the CRC32.
        bytes[at + 4] ^= 1;
        Files.write(zip.toPath(), bytes);
        File root = tmp.newFolder("game");
        File work = new File(root, "_baixando");

        IOException refused = assertThrows(IOException.class,
                () -> new DataDownload(root, work).run(Arrays.asList(item(1, "game-1.zip")), listener(new boolean[1], false)));
        // The message is passed as the assertion text as well, so a failure shows what was thrown
        // instead.
        assertTrue(refused.getMessage(), refused.getMessage().contains("CRC32 mismatch"));
        // A refused part installs nothing and leaves neither the part nor its ".ok" marker in
        // work.
        assertFalse(new File(root, "NSUNS4.exe").exists());
        assertFalse(new File(work, "game-1.zip").exists());
        assertFalse(new File(work, "game-1.zip.ok").exists());
    }
}

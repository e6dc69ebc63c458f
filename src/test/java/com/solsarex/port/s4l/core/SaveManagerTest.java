/*
 * Takes one game folder's save through SaveManager: writing a first save, swapping in a second
 * that backs up the first, then restoring that backup. Each step checks the live save's contents,
 * the backups' contents, and which file latestBackup returns. It also checks that restore uses up
 * the backup it read and leaves no .novo file behind.
 */
package com.solsarex.port.s4l.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * US-ASCII bytes so the text read back compares exactly.
     */
    private static ByteArrayInputStream save(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    @Test
    public void swapsInBacksUpAndRestoresTheSave() throws IOException {
        File game = tmp.newFolder("game");
        // The game's own folder spelling is kept.
        File saveData = new File(game, "SaveData");
        assertTrue(saveData.mkdir());
        String folder = game.getPath();

        // No save yet: nothing to back up, the save is written.
        assertNull(SaveManager.replace(folder, save("first")));
        // replace creates remote/STORM4.S inside the existing SaveData folder.
        File storm = new File(saveData, "remote/STORM4.S");
        assertEquals("first", read(storm));
        assertNull(SaveManager.latestBackup(folder));

        // Swapping in another save keeps the current one as a backup.
        File backup = SaveManager.replace(folder, save("second"));
        assertNotNull(backup);
        // Backups go into an anteriores folder inside SaveData.
        assertEquals(new File(saveData, "anteriores"), backup.getParentFile());
        assertEquals("first", read(backup));
        assertEquals("second", read(storm));
        assertEquals(backup, SaveManager.latestBackup(folder));

        // Restoring brings the backup back, backs up the current save and uses the source up.
        File kept = SaveManager.restore(folder, backup);
        assertEquals("first", read(storm));
        assertEquals("second", read(kept));
        assertFalse(backup.exists());
        // The backup made during restore is now the newest.
        assertEquals(kept, SaveManager.latestBackup(folder));
        assertFalse(new File(storm.getPath() + ".novo").exists());
    }
}

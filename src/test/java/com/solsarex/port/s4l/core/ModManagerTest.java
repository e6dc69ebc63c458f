/*
 * Checks ModManager's import of user mods into app storage with a Robolectric application context.
 * One case wraps a mod under a top folder in a zip and checks that only its data folder is copied,
 * renamed to lower case beside a mod.json, and that the listing shows its name and file count. The
 * other hands over a folder that looks like the game itself and expects it refused with no mod
 * recorded.
 */
package com.solsarex.port.s4l.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void importsTheDataFolderOfAWrappedZip() throws IOException {
        // The zip's file name gives the mod's name, and its id gets a user_ prefix with spaces
        // turned to underscores.
        File zip = tmp.newFile("My Mod.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("My Mod/readme.txt"));
            z.write('r');
            // Data_Win32 in the zip is stored as data_win32.
            z.putNextEntry(new ZipEntry("My Mod/Data_Win32/ui/a.xfbin"));
            z.write(new byte[] {1, 2, 3});
            z.putNextEntry(new ZipEntry("My Mod/Data_Win32/b.xfbin"));
            z.write(4);
        }

        ModManager.Mod mod = ModManager.importZip(context, Uri.fromFile(zip), zip.getName());

        assertEquals("user_My_Mod", mod.id);
        File folder = ModManager.folder(context, mod.id);
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(folder, "data_win32/ui/a.xfbin").toPath()));
        assertTrue(new File(folder, "data_win32/b.xfbin").isFile());
        assertEquals(2, folder.list().length); // data_win32 and mod.json; the readme stays out
        List<ModManager.Mod> listed = ModManager.imported(context);
        assertEquals(1, listed.size());
        assertEquals("My Mod", listed.get(0).name);
        // The count covers the two files in the data folder; the readme outside it is neither
        // copied nor counted.
        assertEquals("Imported by you: 2 files.", listed.get(0).detail);
    }

    @Test
    public void refusesTheGameFolder() throws IOException {
        File game = tmp.newFolder("Storm4");
        assertTrue(new File(game, "data_win32").mkdir());
        Files.write(new File(game, "data_win32/a.cpk").toPath(), new byte[] {1});
        // With the executable beside a data folder, importFolder must fail with that exact message
        // and record nothing.
        Files.write(new File(game, "NSUNS4.exe").toPath(), new byte[] {'M', 'Z'});

        try {
            ModManager.importFolder(context, game);
            fail();
        } catch (IOException expected) {
            assertEquals("this is the game folder, not a mod folder", expected.getMessage());
        }
        assertTrue(ModManager.imported(context).isEmpty());
    }
}

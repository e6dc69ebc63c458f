/*
 * Checks that LsfgSupport.importDll turns away a picked file that does not start with "MZ". The
 * Lossless.dll already in the app's external "lsfg" folder must stay byte for byte, and no other
 * file may be left beside it.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LsfgSupportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importDllRefusesAFileThatIsNotADllAndKeepsTheOldOne() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getExternalFilesDir(null), "lsfg");
        folder.mkdirs();
        // The kept DLL is 1,000,001 bytes and starts with "MZ", so it differs from the picked file
        // in both size and header.
        byte[] old = new byte[1_000_001];
        old[0] = 'M';
        old[1] = 'Z';
        Files.write(new File(folder, "Lossless.dll").toPath(), old);
        // As big as a real DLL, but without the "MZ" every PE starts with.
        File picked = tmp.newFile("Lossless.dll");
        Files.write(picked.toPath(), Arrays.copyOf(new byte[] {'P', 'K'}, 2_000_000));

        // A non-null result is what this call returns when it refuses the file.
        assertNotNull(LsfgSupport.importDll(context, Uri.fromFile(picked)));

        // A single name in the folder means that no partial or temporary copy of the picked file
        // remains.
        assertArrayEquals(new String[] {"Lossless.dll"}, folder.list());
        assertArrayEquals(old, Files.readAllBytes(new File(folder, "Lossless.dll").toPath()));
    }
}

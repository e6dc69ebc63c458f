/*
 * Checks IniFile.merge by writing a small file into a JUnit temporary folder, merging, and
 * comparing the whole rewritten text. The cases cover keys inside a named section, a section that
 * has to be added, and a file with no sections, which together fix line endings, section-name
 * matching and where new keys land.
 */
package com.solsarex.port.s4l.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds an insertion-ordered map from alternating key and value arguments, so appended keys
     * come out in a fixed order.
     */
    private static Map<String, String> values(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void mergesIntoItsSectionKeepingEverythingElse() throws IOException {
        File ini = tmp.newFile("config.ini");
        Files.write(ini.toPath(), ("; game settings\n[other]\nwidth=1\n[ScreenSetting]\nwidth=800\n"
                + "# keep me\nodd line\n[sound]\nvolume=7\n").getBytes(StandardCharsets.UTF_8));

        IniFile.merge(ini, "screenSetting", values("width", "1920", "height", "1080"));

        // The section is found regardless of case and keeps the file's spelling, height goes after
        // the section's last line, and every line is rewritten with CRLF.
        assertEquals("; game settings\r\n[other]\r\nwidth=1\r\n[ScreenSetting]\r\nwidth=1920\r\n"
                + "# keep me\r\nodd line\r\nheight=1080\r\n[sound]\r\nvolume=7\r\n", read(ini));
    }

    @Test
    public void aMissingSectionIsAddedAtTheEnd() throws IOException {
        File ini = tmp.newFile("config.ini");
        Files.write(ini.toPath(), "[sound]\nvolume=7\n".getBytes(StandardCharsets.UTF_8));

        IniFile.merge(ini, "screenSetting", values("width", "1920"));

        // The new section takes the spelling passed in.
        assertEquals("[sound]\r\nvolume=7\r\n[screenSetting]\r\nwidth=1920\r\n", read(ini));
    }

    @Test
    public void aFileWithoutSectionsGetsSpacedKeys() throws IOException {
        File ini = new File(tmp.getRoot(), "naruto.ini");
        Files.write(ini.toPath(), "# launcher\nshow_stats = 0\nplayer1=all\n".getBytes(StandardCharsets.UTF_8));

        IniFile.merge(ini, null, values("show_stats", "1", "env.STORM4_FPS", "60"));

        // With a null section, LF endings and the existing spaced form are kept, and the new key
        // is appended as key = value.
        assertEquals("# launcher\nshow_stats = 1\nplayer1=all\nenv.STORM4_FPS = 60\n", read(ini));
    }
}

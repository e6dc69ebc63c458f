/*
 * Checks that LogReport.write turns a folder of game logs into a single report file. The report
 * holds a header line, a session summary worked out from the "fps" and "pior quadro" lines, the
 * exit reasons file if there is one, and the game log with consecutive repeats merged. Both tests
 * compare the whole report text, so any change to wording, rounding or section order in LogReport
 * must be made here too.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class LogReportTest {
    /**
     * Gives each test an empty log folder, which is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overwrites any existing file with the text encoded as UTF-8.
     */
    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void summarisesTheSessionAndMergesRepeatedLines() throws IOException {
        File logs = tmp.getRoot();
        // Worked numbers for the expected summary: the fps samples 30.0 and 24.0 give an average
        // of 27.0 and a minimum of 24.0, and the frame counters 150 and 300 lie 150 apart. Only
        // the 1250 ms worst frame is over 1 s. CPU times of 20 and 30 average 25.0. Clocks of 1800
        // and 1600 give 1700, and 2000 and 2200 give 2100. Only the first sample carries a "teto"
        // limit, so the count is 1 of 2. The expected log omits "starting thread 3" and "in use
        // bytes = 123". With the latter gone, the three "loading stage" lines become consecutive
        // and merge into one "(x3)" line.
        write(new File(logs, "storm4.log"), "starting thread 3\n"
                + "fps 30.0 (quadro 150)\n"
                + "fps 24.0 (quadro 300)\n"
                + "pior quadro 1250.0 ms, 3 acima de 25 ms, CPU da principal 20.0 ms por quadro,"
                + " clock c4 1800 c7 2000 MHz (teto c4 1500 de 2000, c7 1800 de 2400)\n"
                + "pior quadro 40.0 ms, 1 acima de 25 ms, CPU da principal 30.0 ms por quadro,"
                + " clock c4 1600 c7 2200 MHz\n"
                + "loading stage\nloading stage\nin use bytes = 123\nloading stage\n");
        write(new File(logs, "exit_reasons.txt"), "exit: signal 9\n");
        // Plants an old report in the report folder so the listing check can show that writing
        // leaves only the new report there.
        File old = new File(logs, LogReport.FOLDER + "/old.txt");
        old.getParentFile().mkdirs();
        write(old, "old");

        // The second argument becomes the first line of the report.
        File report = LogReport.write(logs, "Launcher 270");

        assertTrue(report.getName().startsWith(LogReport.PREFIX));
        assertArrayEquals(new String[] {report.getName()}, report.getParentFile().list());
        assertEquals("Launcher 270\n== Session summary ==\n"
                + "FPS: average 27.0, minimum 24.0 (2 samples of 150 frames)\n"
                + "FPS over the session: 30 24\n"
                + "Worst frame: 1250 ms; freezes longer than 1 s: 1\n"
                + "Main thread CPU: 25.0 ms per frame on average, including game worker waits"
                + " (33 ms = 30 FPS limit, 16.7 ms = 60 FPS)\n"
                + "Average clock: core 4 1700 MHz, core 7 2100 MHz\n"
                + "CPU THROTTLED BY SYSTEM (temperature) in 1 of 2 samples; lowest limit:"
                + " core 4 1500 of 2000 MHz, core 7 1800 of 2400 MHz\n"
                + "\n== Recent game exit reasons ==\nexit: signal 9\n"
                + "\n== Game log (consecutive duplicates merged) ==\n"
                + "fps 30.0 (quadro 150)\nfps 24.0 (quadro 300)\n"
                + "pior quadro 1250.0 ms, 3 acima de 25 ms, CPU da principal 20.0 ms por quadro,"
                + " clock c4 1800 c7 2000 MHz (teto c4 1500 de 2000, c7 1800 de 2400)\n"
                + "pior quadro 40.0 ms, 1 acima de 25 ms, CPU da principal 30.0 ms por quadro,"
                + " clock c4 1600 c7 2200 MHz\n"
                + "loading stage   (x3)\n",
                new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aSessionWithoutFramesIsReportedAsACrash() throws IOException {
        // A log with no fps or frame lines at all.
        write(new File(tmp.getRoot(), "storm4.log"), "vulkan: device lost\n");

        File report = LogReport.write(tmp.getRoot(), "h");

        // The summary becomes the crash sentence, and because no exit_reasons.txt exists, that
        // section is missing entirely.
        assertEquals("h\n== Session summary ==\n"
                + "The game did not render any frames (crashed or froze at startup).\n"
                + "\n== Game log (consecutive duplicates merged) ==\nvulkan: device lost\n",
                new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
    }
}

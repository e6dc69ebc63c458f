/*
 * Builds a plain-text session report from `storm4.log` in the given log folder and returns the
 * written file, or null when that log is absent. `write` reads the whole log into memory, then
 * writes the caller's header, a summary that `summary` computes by matching FPS and worst-frame
 * lines with regular expressions, the contents of `exit_reasons.txt` when it exists, and finally
 * the log itself. In that last section noise lines are dropped and runs of identical lines are
 * collapsed through `flush`. Each successful call empties the report folder first, so only the
 * newest report remains there.
 */
package com.solsarex.port;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LogReport {
    static final String PREFIX = "Storm4-log_";
    static final String FOLDER = "relatorios";

    /**
     * Used with `matches()`, so the whole line must fit one of the two alternatives: memory
     * counter lines or thread start messages.
     */
    private static final Pattern NOISE = Pattern.compile(
            "^(max system bytes|system bytes|in use bytes)\\s*=.*"
                    + "|^(starting|started) thread \\d+.*");
    /**
     * Used with `find()`, but `^` still ties the match to the start of the line; group 1 is the
     * FPS value that the summary averages.
     */
    private static final Pattern FPS = Pattern.compile("^fps ([\\d.]+) \\(quadro (\\d+)\\)");
    /**
     * Groups: 1 worst frame in ms, 2 frames over 25 ms, 3 main-thread CPU ms per frame, 4 and 5
     * the two clock readings in MHz.
     */
    private static final Pattern WORST = Pattern.compile(
            "^pior quadro ([\\d.]+) ms, (\\d+) acima de 25 ms,"
                    + " CPU da principal ([\\d.]+) ms por quadro, clock c4 (\\d+) c7 (\\d+) MHz");
    /**
     * Searched anywhere in a line that already matched WORST; groups are the current limit and the
     * maximum for c4, then the same for c7.
     */
    private static final Pattern CEILING = Pattern.compile(
            "\\(teto c4 (\\d+) de (\\d+), c7 (\\d+) de (\\d+)\\)");

    private LogReport() {
    }

    /** Generates the report for the current session. Returns the created file (or {@code null}). */
    static File write(File logFolder, String fixedHeader) throws IOException {
        // Returns before touching the report folder, so old reports survive when there is no log.
        File stormLog = new File(logFolder, "storm4.log");
        if (!stormLog.isFile()) {
            return null;
        }
        File folder = new File(logFolder, FOLDER);
        folder.mkdirs();
        // Removes every entry of the report folder; `listFiles` gives null when the folder could
        // not be created.
        File[] old = folder.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        // Each run of characters outside the allowed set becomes one dash, e.g. "Ab Cd" and "X 1"
        // give "Ab-Cd-X-1".
        String version = (Build.MANUFACTURER + "-" + Build.MODEL).replaceAll("[^A-Za-z0-9._-]+", "-");
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date());
        File report = new File(folder, PREFIX + version + "_" + date + ".txt");

        // The lines are kept in a list because they are scanned twice, once for the summary and
        // once for the merged dump.
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(stormLog))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        StringBuilder sb = new StringBuilder(fixedHeader).append('\n').append(summary(lines));
        File exits = new File(logFolder, "exit_reasons.txt");
        if (exits.isFile()) {
            sb.append("\n== Recent game exit reasons ==\n")
                    .append(new String(Files.readAllBytes(exits.toPath()), StandardCharsets.UTF_8));
        }
        sb.append("\n== Game log (consecutive duplicates merged) ==\n");
        // Run-length merge: `pending` is the line of the current run and `count` its length. Noise
        // lines are skipped before the comparison, so "a", "a", noise, "a", "b" produce "a   (x3)"
        // followed by "b".
        String pending = null;
        int count = 0;
        for (String line : lines) {
            if (NOISE.matcher(line).matches()) {
                continue;
            }
            if (line.equals(pending)) {
                count++;
            } else {
                flush(sb, pending, count);
                pending = line;
                count = 1;
            }
        }
        // Emits the last run; when the log is empty or every line was noise, `pending` is still
        // null and nothing is written.
        flush(sb, pending, count);
        Files.write(report.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return report;
    }

    private static void flush(StringBuilder sb, String line, int count) {
        // Null means no run has started yet.
        if (line == null) {
            return;
        }
        sb.append(line);
        if (count > 1) {
            sb.append("   (x").append(count).append(')');
        }
        sb.append('\n');
    }

    private static String summary(List<String> lines) {
        List<Float> fps = new ArrayList<>();
        List<Float> worst = new ArrayList<>();
        List<Float> cpu = new ArrayList<>();
        List<Integer> c4 = new ArrayList<>();
        List<Integer> c7 = new ArrayList<>();
        int[] bestCeiling = null;
        int throttled = 0;
        int freezes = 0;
        for (String line : lines) {
            Matcher m = FPS.matcher(line);
            // A line that matches FPS is never tested against WORST.
            if (m.find()) {
                fps.add(Float.parseFloat(m.group(1)));
                continue;
            }
            m = WORST.matcher(line);
            if (m.find()) {
                float w = Float.parseFloat(m.group(1));
                worst.add(w);
                // A worst frame above 1000 ms counts as a freeze of more than one second.
                if (w > 1000f) {
                    freezes++;
                }
                cpu.add(Float.parseFloat(m.group(3)));
                c4.add(Integer.parseInt(m.group(4)));
                c7.add(Integer.parseInt(m.group(5)));
                Matcher c = CEILING.matcher(line);
                if (c.find()) {
                    throttled++;
                    int[] t = {
                            Integer.parseInt(c.group(1)), Integer.parseInt(c.group(2)),
                            Integer.parseInt(c.group(3)), Integer.parseInt(c.group(4))};
                    // Keeps the sample with the lowest combined limit, and the earlier one on
                    // ties, e.g. 1800 + 2000 = 3800 loses to 1500 + 2100 = 3600.
                    if (bestCeiling == null || t[0] + t[2] < bestCeiling[0] + bestCeiling[2]) {
                        bestCeiling = t;
                    }
                }
            }
        }
        StringBuilder s = new StringBuilder("== Session summary ==\n");
        // Without any FPS sample only this line is returned, even when worst-frame lines were
        // found.
        if (fps.isEmpty()) {
            return s.append("The game did not render any frames (crashed or froze at startup).\n")
                    .toString();
        }
        float sum = 0;
        float min = Float.MAX_VALUE;
        for (float v : fps) {
            sum += v;
            min = Math.min(min, v);
        }
        s.append(String.format(Locale.US, "FPS: average %.1f, minimum %.1f"
                + " (%d samples of 150 frames)%n", sum / fps.size(), min, fps.size()));
        StringBuilder trail = new StringBuilder();
        // Each sample is rounded to a whole number and separated by a space, e.g. 29.6 and 30.2
        // give "30 30".
        for (int i = 0; i < fps.size(); i++) {
            trail.append(i == 0 ? "" : " ").append(String.format(Locale.US, "%.0f", fps.get(i)));
        }
        s.append("FPS over the session: ").append(trail).append('\n');
        if (!worst.isEmpty()) {
            float maxW = 0;
            for (float v : worst) {
                maxW = Math.max(maxW, v);
            }
            float avgCpu = 0;
            for (float v : cpu) {
                avgCpu += v;
            }
            // The sums are integers, so the averages below truncate, e.g. 1800 and 1801 average to
            // 1800.
            int avgC4 = 0;
            int avgC7 = 0;
            // `c4` and `c7` always receive values together, so they have the same size.
            for (int i = 0; i < c4.size(); i++) {
                avgC4 += c4.get(i);
                avgC7 += c7.get(i);
            }
            s.append(String.format(Locale.US,
                    "Worst frame: %.0f ms; freezes longer than 1 s: %d%n", maxW, freezes));
            s.append(String.format(Locale.US, "Main thread CPU: %.1f ms per frame on average,"
                            + " including game worker waits (33 ms = 30 FPS limit, 16.7 ms = 60 FPS)%n",
                    avgCpu / cpu.size()));
            s.append(String.format(Locale.US, "Average clock: core 4 %d MHz, core 7 %d MHz%n",
                    avgC4 / c4.size(), avgC7 / c7.size()));
            // `throttled` is counted among the WORST lines, which is why it is reported against
            // `worst.size()`.
            if (throttled > 0 && bestCeiling != null) {
                s.append(String.format(Locale.US, "CPU THROTTLED BY SYSTEM (temperature) in %d of"
                                + " %d samples; lowest limit: core 4 %d of %d MHz, core 7 %d of %d MHz%n",
                        throttled, worst.size(), bestCeiling[0], bestCeiling[1],
                        bestCeiling[2], bestCeiling[3]));
            }
        }
        return s.toString();
    }
}

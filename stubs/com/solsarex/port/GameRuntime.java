/*
 * Stand-in for the native PC-game runtime (not part of this project). The real runtime runs the
 * game from its folder, reads config.ini and the launch ini's keys (the env.NAME entries as
 * environment) and draws the game into the activity's surface. This stand-in runs no game: it
 * keeps a frame loop at the launch ini's frame rate (env.STORM4_FPS), draws a plain frame that
 * shows it is running and the input it receives, reports per-frame stats, and appends the lines
 * the launcher's log report parses (LogReport) to the game log, storm4.log in the log folder.
 */
package com.solsarex.port;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;

public final class GameRuntime {
    /** Stats per frame, on the runtime's thread: [0] FPS, [1] CPU %, [2] CPU MHz, [3] GPU %,
     * [4] unused, [5] presented frames per game frame, [6] presented FPS, [7] frame ms. */
    public interface Stats {
        void onFrame(float[] values);
    }

    /** Frames per log sample, as the log report counts them. */
    static final int SAMPLE = 150;

    private final File gameDirectory;
    private final String module;
    private final Map<String, String> launch;
    private final File log;
    private final Stats stats;
    private final int fps;
    private final int presented;

    private final Object lock = new Object();
    private Surface surface;
    private boolean paused;
    private boolean running;
    private Thread thread;

    private final int[] touch = new int[7];
    private volatile String lastKey = "";
    private volatile long frames;

    public GameRuntime(File gameDirectory, String module, Map<String, String> launch,
            File logFolder, Stats stats) {
        this.gameDirectory = gameDirectory;
        this.module = module;
        this.launch = launch;
        this.log = new File(logFolder, "storm4.log");
        this.stats = stats;
        fps = number(launch.get("env.STORM4_FPS"), 30);
        String fg = launch.get("env.STORM4_FG");
        presented = fg != null && fg.endsWith("x") ? number(fg.substring(0, fg.length() - 1), 1) : 1;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Math.max(1, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Starts the session: a fresh game log and the frame loop. */
    public void start() {
        File folder = log.getParentFile();
        if (folder != null) folder.mkdirs();
        log.delete();
        append("stand-in runtime: module " + module + ", folder " + gameDirectory
                + ", " + fps + " fps, driver "
                + (empty(launch.get("env.STORM4_GPU_DRIVER_LIBRARY")) ? "system"
                : launch.get("env.STORM4_GPU_DRIVER_LIBRARY")));
        running = true;
        thread = new Thread(this::loop, "game-runtime");
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public void setSurface(Surface surface) {
        synchronized (lock) {
            this.surface = surface;
        }
    }

    public void setTouch(int jump, int attack, int skill, int crouch, int up, int left,
            int right) {
        synchronized (touch) {
            int[] now = {jump, attack, skill, crouch, up, left, right};
            System.arraycopy(now, 0, touch, 0, 7);
        }
    }

    /** The touch state as the game reads it: jump, attack, skill, crouch, up, left, right. */
    public int[] touch() {
        synchronized (touch) {
            return touch.clone();
        }
    }

    public void key(int keyCode, boolean down) {
        lastKey = (down ? "down " : "up ") + keyCode;
    }

    public void pause() {
        synchronized (lock) {
            paused = true;
        }
        append("paused");
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        append("resumed");
    }

    /** The game's own back handling; this stand-in has no menu to go back to, so it returns
     * false and the activity leaves the game. */
    public boolean back() {
        append("back pressed: leaving the game");
        return false;
    }

    public long frames() {
        return frames;
    }

    /** Ends the session; waits for the frame loop to stop. */
    public void stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        try {
            if (thread != null) thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        append("session ended after " + frames + " frames");
    }

    private void loop() {
        long period = 1_000_000_000L / fps;
        long next = System.nanoTime();
        long sampleStart = next;
        long second = next;
        int secondFrames = 0;
        float shownFps = 0;
        float worst = 0;
        int slow = 0;
        long workSum = 0;
        long lastBegin = 0;
        float[] values = new float[8];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        while (true) {
            synchronized (lock) {
                while (running && paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    next = System.nanoTime();
                    sampleStart = next;
                    second = next;
                    secondFrames = 0;
                    lastBegin = 0;
                }
                if (!running) return;
            }
            long begin = System.nanoTime();
            draw(paint, shownFps);
            long end = System.nanoTime();
            long n = ++frames;
            secondFrames++;
            // Start to start; the first frame counts as one period.
            float frameMs = (lastBegin == 0 ? period : begin - lastBegin) / 1e6f;
            lastBegin = begin;
            worst = Math.max(worst, frameMs);
            if (frameMs > 25f) slow++;
            workSum += end - begin;
            if (end - second >= 1_000_000_000L) {
                shownFps = secondFrames * 1e9f / (end - second);
                second = end;
                secondFrames = 0;
            }
            values[0] = shownFps;
            values[1] = Math.min(100f, 100f * (end - begin) / period);
            values[2] = mhz(7, "scaling_cur_freq");
            values[3] = -1f;
            values[5] = presented;
            values[6] = shownFps * presented;
            values[7] = frameMs;
            stats.onFrame(values.clone());
            if (n % SAMPLE == 0) {
                float sampleFps = SAMPLE * 1e9f / (end - sampleStart);
                append(String.format(Locale.US, "fps %.1f (quadro %d)", sampleFps, n));
                append(String.format(Locale.US, "pior quadro %.1f ms, %d acima de 25 ms,"
                                + " CPU da principal %.2f ms por quadro, clock c4 %d c7 %d MHz%s",
                        worst, slow, workSum / 1e6f / SAMPLE, mhz(4, "scaling_cur_freq"),
                        mhz(7, "scaling_cur_freq"), ceiling()));
                sampleStart = end;
                worst = 0;
                slow = 0;
                workSum = 0;
            }
            // A late frame skips the ticks it missed, so frames stay on the period's grid.
            next += period;
            long now = System.nanoTime();
            while (next <= now) next += period;
            synchronized (lock) {
                long wait;
                while (running && !paused && (wait = next - System.nanoTime()) > 0) {
                    try {
                        lock.wait(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void draw(Paint paint, float shownFps) {
        synchronized (lock) {
            if (surface == null || !surface.isValid()) return;
            Canvas canvas;
            try {
                canvas = surface.lockCanvas(null);
            } catch (RuntimeException e) {
                return;
            }
            int w = canvas.getWidth(), h = canvas.getHeight();
            canvas.drawColor(0xFF101820);
            // A bar that sweeps once a second shows the frames advancing.
            paint.setColor(0xFF2E7D32);
            float x = (frames % fps) / (float) fps * w;
            canvas.drawRect(x, h - h / 40f, x + w / 20f, h, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(h / 18f);
            int[] t = touch();
            String[] lines = {
                    "Game runtime stand-in (no game is run)",
                    "module " + module + "  folder " + gameDirectory,
                    String.format(Locale.US, "frame %d  %.0f fps", frames, shownFps),
                    "touch jump " + t[0] + " attack " + t[1] + " skill " + t[2]
                            + " crouch " + t[3] + " up " + t[4] + " left " + t[5]
                            + " right " + t[6],
                    "key " + lastKey};
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], w / 20f, h / 6f + i * h / 12f, paint);
            }
            surface.unlockCanvasAndPost(canvas);
        }
    }

    /** A core's clock from sysfs, 0 where the system does not tell. */
    private static int mhz(int core, String name) {
        File f = new File("/sys/devices/system/cpu/cpu" + core + "/cpufreq/" + name);
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            return Integer.parseInt(r.readLine().trim()) / 1000;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The system's clock limits when below the cores' maxima, as the log report reads them. */
    private static String ceiling() {
        int c4 = mhz(4, "scaling_max_freq"), m4 = mhz(4, "cpuinfo_max_freq");
        int c7 = mhz(7, "scaling_max_freq"), m7 = mhz(7, "cpuinfo_max_freq");
        if (c4 == 0 || c7 == 0 || (c4 >= m4 && c7 >= m7)) return "";
        return String.format(Locale.US, " (teto c4 %d de %d, c7 %d de %d)", c4, m4, c7, m7);
    }

    private synchronized void append(String line) {
        try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
            out.println(line);
        } catch (IOException ignored) {
        }
    }

    /** The flat launch ini: "key=value" lines; later lines win. */
    public static Map<String, String> readIni(File file) {
        Map<String, String> values = new java.util.LinkedHashMap<>();
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith(";") && !line.startsWith("[")) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // No launch ini: the runtime runs on its defaults.
        }
        return values;
    }
}

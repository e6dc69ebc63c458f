package com.solsarex.port.s4l.director;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Option;
import com.solsarex.port.s4l.gl.StageView;

/**
 * Stand-in director used when no real scene is in the build. It switches the stage
 * environment per entry, reports accent colours and runs completion callbacks after
 * short delays; everything else does nothing.
 */
public class NullDirector implements SceneDirector {

    /** intro length when not instant */
    private static final long INTRO_MS = 400L;

    private StageView stage;

    private Runnable pending;
    private final Handler main = new Handler(
            Looper.getMainLooper());

    /** entry id, stage environment index, accent colour */
    private static final Object[][] ENTRIES = {
            { "jogar",      0,   0xFFFF7A1A },
            { "online",     4,   0xFF2BD9C4 },
            { "graficos",   1,   0xFF8A6BFF },
            { "desempenho", 2,   0xFFFFD23A },
            { "tela",       3,   0xFFE0263C },
            { "controles",  4,   0xFF3AA8FF },
            { "mods",       5,   0xFFA05BE0 },
            { "save",       6,   0xFF6FCB4A },
            { "driver",     7,   0xFFFF5A2A },
            { "sistema",    7,   0xFFE23B2E }
    };

    /**
     * A null or unknown id never fails: it falls back to the first row, so it gets the "jogar"
     * environment and accent.
     */
    private static Object[] entry(String id) {
        for (Object[] e : ENTRIES) if (e[0].equals(id)) return e;
        return ENTRIES[0];
    }

    @Override public void attach(Activity host, StageView stage, LauncherCore core) {
        this.stage = stage;
    }

    @Override public void setLayout(boolean wide, float[] x, float[] y) {
        // nothing to place
    }

    @Override public void setListener(Listener l) { /* nothing here emits these events */ }

    @Override public void playIntro(String tile, boolean instant, Runnable onDone) {
        // The environment always switches at once here; only the callback delay depends on
        // instant.
        showEntry(tile, true);
        later(onDone, instant ? 0L : INTRO_MS);
    }

    @Override public void showEntry(String tile, boolean instant) {
        if (stage != null) {
            // Non-instant switches take 0.6 s. Two ids can share an environment index, such as
            // "online" and "controles" both using 4.
            stage.setEnvironment(((Integer) entry(tile)[1]), instant ? 0f : 0.6f);
            stage.poke();
        }
    }

    @Override public void enterSection(String id) { }

    @Override public void leaveSection() { }

    @Override public void playStart(Runnable onDone) { later(onDone, 250L); }

    @Override public void onOptionFocused(Option option) { }

    @Override public void onOptionChanged(Option option) { }

    @Override public void sound(int id) { /* every id is accepted and none make a sound */ }

    @Override public int accentColor(String tile) {
        // Every accent is a 32-bit ARGB value with full alpha.
        return (Integer) entry(tile)[2];
    }

    @Override public String characterName(String id) {
        return null;
    }

    @Override public void setSoundEnabled(boolean on) { }

    @Override public void orbit(float yDeg, float pDeg) { }

    @Override public void skip() {
        // Clearing pending before running lets the callback call later() again. The new post is
        // made after the removal, so it survives.
        Runnable waiting = pending;
        if (waiting == null) return;
        pending = null;
        main.removeCallbacksAndMessages(null);
        waiting.run();
    }

    @Override public void onPause() { }

    @Override public void onResume() { }

    @Override public void trimMemory() { }

    /**
     * After release no queued callback runs, and showEntry does nothing because stage is null.
     */
    @Override public void release() {
        main.removeCallbacksAndMessages(null);
        pending = null;
        stage = null;
    }

    /** one waiter at a time: a second request replaces the first */
    private void later(Runnable r, long ms) {
        // A null callback posts nothing and leaves any earlier waiter in place.
        if (r == null) return;
        pending = r;
        main.postDelayed(new Runnable() {
            @Override public void run() {
                // Identity check: a waiter replaced by a newer request, or already run by skip,
                // finds pending changed and is dropped.
                if (NullDirector.this.pending == r) { NullDirector.this.pending = null; r.run(); }
            }
        }, ms);
    }
}

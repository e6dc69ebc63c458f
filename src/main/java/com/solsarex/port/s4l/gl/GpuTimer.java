package com.solsarex.port.s4l.gl;

import android.opengl.GLES30;

import java.util.Arrays;

/**
 * GPU time per pass of the stage, from GL_EXT_disjoint_timer_query. begin(n) closes the open
 * query and starts the one for pass n; frameEnd closes the last and collects the frames whose
 * results have arrived. Results are read a few frames late, so nothing waits on the GPU. GL thread
 * only, apart from setEnabled and the read-only fields.
 */
final class GpuTimer {
    /** The passes, by the index Stage and PostChain hand to begin. */
    static final String[] NAMES = {
            "shadow", "reflection", "scene", "half", "bloom", "composite", "spare", "final", "submit"};

    private static final int STAGES = 9;
    /** Frames that may be in flight before their results are read. */
    private static final int RING = 4;
    private static final int GL_TIME_ELAPSED_EXT = 0x88BF;
    private static final int GL_GPU_DISJOINT_EXT = 0x8FBB;
    /** Weight of the newest frame in the smoothed values. */
    private static final float SMOOTH = 0.1f;

    /** True when the context has the timer extension. */
    boolean available;
    /** Frames dropped: disjoint, or still not done when their slot came round again. */
    int rejected;
    /** Smoothed milliseconds per pass, indexed like NAMES. */
    final float[] ms = new float[STAGES];
    /** Sum of ms; 0 = unknown. */
    float totalMs;

    private volatile boolean enabled = true;
    private final int[] queries = new int[RING * STAGES];
    /** Per ring slot: bit n set when pass n has a query. */
    private final int[] used = new int[RING];
    private final boolean[] pending = new boolean[RING];
    private int frame;
    private int open = -1;
    private boolean seen;
    private final int[] value = new int[1];
    private final float[] sample = new float[STAGES];

    /** Makes the queries in the current context; old ids died with the old one. */
    void create(String glExtensions) {
        available = glExtensions != null && glExtensions.contains("GL_EXT_disjoint_timer_query");
        open = -1;
        frame = 0;
        seen = false;
        Arrays.fill(used, 0);
        Arrays.fill(pending, false);
        Arrays.fill(ms, 0f);
        totalMs = 0f;
        if (available) {
            GLES30.glGenQueries(queries.length, queries, 0);
            // Clears a disjoint flag left from before.
            GLES30.glGetIntegerv(GL_GPU_DISJOINT_EXT, value, 0);
        }
    }

    void setEnabled(boolean on) {
        enabled = on;
    }

    /** Closes the open query, if any, and starts timing pass stage. */
    void begin(int stage) {
        close();
        if (!available || !enabled) return;
        // A pass is timed once a frame; a second begin only closes the one before.
        if ((used[frame] & (1 << stage)) != 0) return;
        GLES30.glBeginQuery(GL_TIME_ELAPSED_EXT, queries[frame * STAGES + stage]);
        used[frame] |= 1 << stage;
        open = stage;
    }

    private void close() {
        if (open < 0) return;
        GLES30.glEndQuery(GL_TIME_ELAPSED_EXT);
        open = -1;
    }

    /** Ends the frame: closes the last query, then reads the frames that are done. */
    void frameEnd() {
        close();
        if (!available) return;
        if (used[frame] != 0) pending[frame] = true;
        frame = (frame + 1) % RING;
        GLES30.glGetIntegerv(GL_GPU_DISJOINT_EXT, value, 0);
        boolean disjoint = value[0] != 0;
        // Oldest first, so the smoothing sees frames in order.
        for (int k = 0; k < RING; k++) {
            int slot = (frame + k) % RING;
            if (!pending[slot]) continue;
            if (disjoint) {
                drop(slot);
            } else if (done(slot)) {
                collect(slot);
            } else if (slot == frame) {
                // Its slot is needed for the next frame.
                drop(slot);
            }
        }
        if (!enabled && !pending()) {
            Arrays.fill(ms, 0f);
            totalMs = 0f;
            seen = false;
        }
    }

    private boolean pending() {
        for (boolean p : pending) if (p) return true;
        return false;
    }

    private boolean done(int slot) {
        for (int s = 0; s < STAGES; s++) {
            if ((used[slot] & (1 << s)) == 0) continue;
            GLES30.glGetQueryObjectuiv(queries[slot * STAGES + s], GLES30.GL_QUERY_RESULT_AVAILABLE, value, 0);
            if (value[0] == 0) return false;
        }
        return true;
    }

    private void collect(int slot) {
        for (int s = 0; s < STAGES; s++) {
            sample[s] = 0f;
            if ((used[slot] & (1 << s)) == 0) continue;
            GLES30.glGetQueryObjectuiv(queries[slot * STAGES + s], GLES30.GL_QUERY_RESULT, value, 0);
            sample[s] = (value[0] & 0xffffffffL) * 1e-6f;
        }
        float total = 0f;
        for (int s = 0; s < STAGES; s++) {
            ms[s] = seen ? ms[s] + (sample[s] - ms[s]) * SMOOTH : sample[s];
            total += ms[s];
        }
        seen = true;
        totalMs = total;
        used[slot] = 0;
        pending[slot] = false;
    }

    private void drop(int slot) {
        rejected++;
        used[slot] = 0;
        pending[slot] = false;
    }
}

/*
 * Synthesizes six short mono menu sounds at 22050 Hz and plays them from static-mode AudioTracks.
 * The constructor starts a low-priority worker that renders each buffer with synth and stages it
 * into a track. play does nothing until that worker sets ready, and keeps doing nothing if
 * building fails. The volatile flags ready and released let release() and the worker agree on
 * freeing the tracks, whichever finishes last. All noise comes from one xorshift generator whose
 * state carries over from one sound to the next.
 */
package com.solsarex.port.s4l.scene;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * The menu's six sounds, synthesized once on a worker thread into short PCM
 * buffers and played back from static AudioTracks.
 */
final class MenuSounds {

    private static final int COUNT = 6, RATE = 22050;

    private final AudioTrack[] tracks = new AudioTrack[COUNT];
    /**
     * Each side sets its own flag before reading the other's: release() sets released then checks
     * ready, and build() sets ready then checks released. At least one of them therefore calls
     * free().
     */
    private volatile boolean ready, released;
    private volatile boolean enabled = true;

    MenuSounds() {
        Thread t = new Thread(new Runnable() { @Override public void run() { build(); }}, "s4l-sounds");
        t.setPriority(Thread.MIN_PRIORITY + 1);
        t.start();
    }

    void setEnabled(boolean on) { enabled = on; }

    /**
     * Indices 0 to 5 select the sounds rendered by synth. Out-of-range values, a disabled player,
     * a build still in progress or released tracks all return silently.
     */
    void play(int which) {
        if (!enabled || !ready || released || which < 0 || which >= COUNT) return;
        AudioTrack t = tracks[which];
        if (t == null) return;
        try {
            // A static track has to be stopped and rewound with reloadStaticData before it can
            // replay from the start, so a rapid repeat restarts the sound instead of being
            // dropped.
            if (t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) t.stop();
            t.reloadStaticData();
            t.play();
        } catch (IllegalStateException ignored) {}
    }

    /** Free the tracks; if they are still being built, the worker frees them when done. */
    void release() {
        // Setting the flag first lets a worker that is still building see it and free the tracks
        // itself.
        released = true;
        if (ready) free();
    }

    /**
     * Synchronized and nulling each slot, so overlapping or repeated calls from release() and the
     * worker release each track once.
     */
    private synchronized void free() {
        for (int i = 0; i < COUNT; i++) {
            AudioTrack t = tracks[i];
            if (t != null) {
                try { t.release(); } catch (Throwable ignored) {}
                tracks[i] = null;
            }
        }
    }

    /* ----- worker build: render the PCMs, then stage them into AudioTracks ---- */

    private void build() {
        // Each track's buffer is sized to its exact PCM length, at two bytes per 16-bit mono
        // sample.
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            AudioFormat fmt = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();
            for (int i = 0; i < COUNT; i++) {
                short[] pcm = synth(i);
                AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(fmt)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length * 2)
                    .build();
                // In static mode the whole buffer is written once here and replayed by play().
                t.write(pcm, 0, pcm.length);
                t.setVolume(0.55f);
                tracks[i] = t;
            }
            // Set only after all six tracks exist, so play() never sees a partly filled array as
            // ready.
            ready = true;
            /* release() may have landed while we were building — free what we made */
            if (released) free();
        } catch (Throwable t) {
            Log.w("s4l", "menu sounds: " + t);
            // Releases whatever tracks were made before the failure; ready stays false, so play()
            // stays silent from then on.
            free();
        }
    }

    /* ----- procedural renders -------------------------------------------------- */

    private int seed = 0x2545F491;
    /**
     * Xorshift32 step; the low 16 bits map to [-1, 1). Because seed is an instance field advanced
     * by every sound, each sound's noise depends on the sounds rendered before it.
     */
    private float noise() {
        int x = seed; x ^= x << 13; x ^= x >>> 17; x ^= x << 5; seed = x;
        return ((x & 0xFFFF) / 32768f) - 1f;
    }

    /** A struck drum: a pitch-dropping sine body plus a short noise click. */
    private void drum(float[] b, int at, float dur, float fStart, float fDrop,
            float decayBody, float amp, float click) {
        // Clips the strike at the buffer end so a late start cannot write past it.
        int n = Math.min(b.length - at, (int) (dur * RATE));
        double phase = 0;
        float clickLp = 0;
        for (int i = 0; i < n; i++) {
            float t = (float) i / RATE;
            // Pitch glides from fStart + fDrop down to fStart with a 1/26 s time constant; case 1
            // starts near 153 Hz and settles toward 58 Hz.
            float f = fStart + fDrop * (float) Math.exp(-t * 26f);
            // Accumulating phase keeps the wave continuous while the frequency changes.
            phase += 2 * Math.PI * f / RATE;
            float body = (float) Math.sin(phase) * (float) Math.exp(-t * decayBody);
            // One-pole low-pass that dulls the noise click before its 70/s decay.
            clickLp += (noise() - clickLp) * 0.25f;
            float click01 = clickLp * (float) Math.exp(-t * 70f) * click;
            // A 40-sample ramp, about 1.8 ms, softens the onset; the result is added, so strikes
            // mix into existing content.
            float fade = Math.min(1f, i / 40f);
            b[at + i] += (body + click01) * amp * fade;
        }
    }

    /**
     * Buffer lengths set durations at 22050 Hz: 1102 is about 50 ms, 11025 is 0.5 s, 4410 is 0.2 s
     * and 33075 is 1.5 s.
     */
    private short[] synth(int which) {
        float[] b;
        switch (which) {
            case 0: {
                /* a short tick: differenced noise plus a quick 2100 Hz ping, ~50ms */
                b = new float[1102];
                float lp = 0;
                for (int i = 0; i < b.length; i++) {
                    float t = (float) i / RATE;
                    float n = noise();
                    // Subtracting the previous sample high-passes the noise, giving the tick its
                    // brightness.
                    float hi = n - lp; lp = n;
                    float env = (float) Math.exp(-t * 130f);
                    b[i] = hi * 0.22f * env + (float) Math.sin(t * 2.0 * Math.PI * 2100.0) * 0.12f * (float) Math.exp(-t * 180f);
                }
                break;
            }
            case 1: {
                b = new float[11025];
                drum(b, 0, 0.50f, 58f, 95f, 8.5f, 0.95f, 0.5f);
                break;
            }
            case 2: {
                b = new float[5733];
                drum(b, 0, 0.26f, 105f, 70f, 17f, 0.6f, 0.3f);
                break;
            }
            case 3: {
                /* a whoosh: band-limited noise swelling and fading */
                b = new float[4410];
                float lp = 0;
                float slow = 0;
                for (int i = 0; i < b.length; i++) {
                    // Half-sine over the buffer; it both opens the low-pass and, squared, shapes
                    // the loudness.
                    float shape = (float) Math.sin((float) i / b.length * Math.PI);
                    lp += (noise() - lp) * (0.08f + 0.3f * shape);
                    // Subtracting a slower follower from lp removes low content, leaving a band of
                    // noise.
                    slow += (lp - slow) * 0.05f;
                    b[i] = (lp - slow) * shape * shape * 0.3f;
                }
                break;
            }
            case 4: {
                /* a low strike under a four-partial bell at 587 Hz */
                b = new float[33075];
                drum(b, 0, 0.60f, 52f, 110f, 6.5f, 0.9f, 0.6f);
                // Partials land near 587, 1620, 3170 and 5242 Hz; higher partials are quieter and
                // decay faster.
                float[] mult = {1f, 2.76f, 5.4f, 8.93f};
                float[] w = {0.3f, 0.17f, 0.09f, 0.045f};
                float[] dec = {2.4f, 3.6f, 5.5f, 8.0f};
                for (int i = 0; i < b.length; i++) {
                    float t = (float) i / RATE;
                    float v = 0;
                    // The bell runs the full 1.5 s, outlasting the 0.6 s strike beneath it.
                    for (int h = 0; h < 4; h++)
                        v += (float) Math.sin(t * 2.0 * Math.PI * 587.0 * mult[h]) * w[h] * (float) Math.exp(-t * dec[h]);
                    b[i] += v * Math.min(1f, i / 30f);
                }
                break;
            }
            default: {
                /* two quick low strikes */
                b = new float[7056];
                drum(b, 0, 0.14f, 82f, 30f, 24f, 0.6f, 0.2f);
                // The second strike starts at sample 2866 while the first runs to 3087, so they
                // overlap briefly; it ends at 6835, inside the 7056-sample buffer.
                drum(b, 2866, 0.18f, 70f, 26f, 22f, 0.6f, 0.2f);
                break;
            }
        }
        short[] s = new short[b.length];
        /* a short linear fade-out at the end, then soft clipping */
        int edge = Math.min(b.length, 220);
        for (int i = 0; i < b.length; i++) {
            float v = b[i];
            if (i >= b.length - edge) v *= (float) (b.length - 1 - i) / edge;
            // tanh soft-clips overloads, and dividing by 1.2 restores roughly unity gain for small
            // values, so quiet parts pass almost unchanged.
            float o = (float) Math.tanh(v * 1.2f);
            s[i] = (short) Math.max(-32767, Math.min(32767, Math.round(o / 1.2f * 32767f)));
        }
        return s;
    }
}

package com.solsarex.port.s4l.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The title theme of the menu, taken from the game's {@code data/sound/pc/bgm.awb}
 * and played on a worker thread while the menu is in front.
 *
 * <p>Silence is always the default. The theme only plays while it is enabled,
 * the menu is in front, audio focus is held and no other music is playing;
 * otherwise it fades out and decodes nothing until the conditions are met
 * again. The extracted track is kept in the cache directory and prepared
 * again when the game's file changes or the cache is deleted.
 */
public final class MenuMusic {
    private static final String TAG = "s4l";

    /** Upper bound for a track or file held in memory. */
    private static final int MAX_TRACK_BYTES = 16 * 1024 * 1024;
    private static final float FADE_IN_SECONDS = 1.6f;
    private static final float FADE_OUT_SECONDS = 0.35f;
    /** Samples per channel in one HCA block. */
    private static final int SAMPLES_PER_BLOCK = 1024;

    private final Context context;
    private final AudioManager audioManager;
    private final Object lock = new Object();

    // Shared between threads, always under `lock`.
    private File gameFolder;
    private int folderVersion;
    private boolean enabled = true;
    private boolean front;
    private boolean focusLost;
    private boolean released;
    private float volume = 0.2f;
    private float fadeOutSeconds = FADE_OUT_SECONDS;
    private AudioFocusRequest focusRequest;
    private Thread worker;

    public MenuMusic(final Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Informs a change of game folder (invalidates what was prepared for the old one). */
    public void setGameFolder(final File folder) {
        synchronized (this.lock) {
            // This comparison treats null correctly. Bumping the version makes a playing worker
            // leave play() and load the new folder.
            if (folder == null ? this.gameFolder != null : !folder.equals(this.gameFolder)) {
                this.gameFolder = folder;
                this.folderVersion++;
                wake();
            }
        }
    }

    /** Turns playback on or off (user option). */
    public void setEnabled(final boolean on) {
        synchronized (this.lock) {
            this.enabled = on;
            // Resetting the fade here undoes a shorter fade left behind by pause() or a focus
            // loss.
            this.fadeOutSeconds = FADE_OUT_SECONDS;
            wake();
        }
    }

    /** Sets the volume of the title theme, clamped to [0, 1]. */
    public void setVolume(final float level) {
        synchronized (this.lock) {
            this.volume = Math.max(0f, Math.min(1f, level));
        }
    }

    /** Asks for the theme to come in: the menu is in front again. */
    public void resume() {
        synchronized (this.lock) {
            this.front = true;
            this.focusLost = false;
            this.fadeOutSeconds = FADE_OUT_SECONDS;
            wake();
        }
    }

    /** Takes the theme out immediately, in a fast fade, when the menu leaves the scene. */
    public void pause() {
        synchronized (this.lock) {
            this.front = false;
            // A short fade is used so the theme is gone almost as soon as the menu leaves.
            this.fadeOutSeconds = 0.12f;
            this.lock.notifyAll();
        }
    }

    /**
     * Takes the theme out with a fade over the given number of seconds
     * (at least 0.05).
     */
    public void fadeOut(final float seconds) {
        synchronized (this.lock) {
            this.front = false;
            this.fadeOutSeconds = Math.max(0.05f, seconds);
            this.lock.notifyAll();
        }
    }

    /** Releases the audio output and ends the decoding thread. */
    public void release() {
        synchronized (this.lock) {
            this.released = true;
            this.lock.notifyAll();
        }
    }

    /**
     * This is called with the lock held. It starts a thread only if none is running, and notifyAll
     * wakes a worker that is waiting in play().
     */
    private void wake() {
        if (this.released) {
            return;
        }
        // A lost focus does not block starting a thread; work() asks for focus itself.
        if (this.worker == null && this.enabled && this.front && this.gameFolder != null) {
            this.worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (; ; ) {
                            final int version = work();
                            synchronized (MenuMusic.this.lock) {
                                // The worker runs work() again only when the folder changed during
                                // a pass while the theme is still wanted. The same version, a
                                // release, a lost wish or a null folder ends the thread.
                                if (MenuMusic.this.released || !wanted() || MenuMusic.this.gameFolder == null
                                        || MenuMusic.this.folderVersion == version) {
                                    break;
                                }
                            }
                        }
                    } catch (final Throwable t) {
                        Log.w(TAG, "menu music: stopped, " + t);
                    } finally {
                        // The finally block runs on every exit, errors included. Focus is given
                        // back, and clearing the worker lets a later wake() start a fresh thread.
                        abandonFocus();
                        synchronized (MenuMusic.this.lock) {
                            MenuMusic.this.worker = null;
                        }
                    }
                }
            }, "s4l-music");
            this.worker.start();
        }
        this.lock.notifyAll();
    }

    private boolean wanted() {
        return this.enabled && this.front && !this.released && !this.focusLost;
    }

    // ---------- Worker thread ----------

    /**
     * A full play-through cycle, or until a relevant change. Returns the
     * folder version that was audible (or attempted).
     */
    private int work() throws Exception {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        final File folder;
        final int version;
        synchronized (this.lock) {
            folder = this.gameFolder;
            version = this.folderVersion;
        }
        if (folder == null) {
            return version;
        }

        final long start = System.nanoTime();
        final byte[] hca = loadTheme(folder);
        if (hca == null) {
            return version;
        }
        // This waits up to two seconds for other music to stop before playing.
        if (!quietAround()) {
            Log.i(TAG, "menu music: other audio is playing, staying quiet");
            return version;
        }
        final Hca probe = new Hca(hca, 0, hca.length);

        // Only blocks the data really holds are counted, so decodeBlock never reads past the end
        // of the array even if the header claims more.
        final int blockCount = Math.min(probe.blockCount, (hca.length - probe.headerSize) / probe.blockSize);
        if (blockCount < 8) {
            throw new IOException("stream of " + blockCount + " blocks");
        }
        // The encoder delay (prepended padding) and the encoder padding
        // (closing padding) are not part of the theme: playback starts at the
        // former and, without a loop, ends at the latter.
        final long delay = probe.encoderDelay;
        final long padding = probe.encoderPadding;
        final long total = blockCount * (long) SAMPLES_PER_BLOCK;
        long loopStart = delay;
        long loopEnd = total - padding;
        if (probe.loop && probe.loopEndBlock < blockCount) {
            final long s = (long) probe.loopStartBlock * SAMPLES_PER_BLOCK + probe.loopStartDelay;
            final long e = (long) (probe.loopEndBlock + 1) * SAMPLES_PER_BLOCK - probe.loopEndPadding;
            // The header loop is used only if it starts at or after the delay, lasts more than one
            // second of samples, and ends inside the stream. For example, at 44100 Hz with start
            // block 2 and delay 100, s is 2148, and with end block 99 and padding 24, e is 102376.
            if (s >= delay && e > s + probe.sampleRate && e <= total) {
                loopStart = s;
                loopEnd = e;
            }
        }

        // Focus first, only then the output.
        if (!requestFocus()) {
            return version;
        }
        final int channels = probe.channels;
        final int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        final int minimum = AudioTrack.getMinBufferSize(probe.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
        int bufferBytes = minimum > 0 ? minimum * 2 : 0;
        // The buffer is never shorter than 200 ms. For example, 48000 Hz stereo gives 9600 frames
        // times 4 bytes, which is 38400 bytes.
        bufferBytes = Math.max(bufferBytes, probe.sampleRate / 5 * channels * 2); // at least 200 ms
        final AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(probe.sampleRate)
                        .setChannelMask(mask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufferBytes)
                .build();

        Log.i(TAG, String.format(Locale.US, "menu music: ready in %d ms, %.1f s, loop %.1f..%.1f s",
                (System.nanoTime() - start) / 1_000_000L,
                (float) (total - padding - delay) / probe.sampleRate,
                (float) (loopStart - delay) / probe.sampleRate,
                (float) (loopEnd - delay) / probe.sampleRate));

        try {
            play(probe, hca, blockCount, track, delay, loopStart, loopEnd, version);
        } finally {
            try {
                track.pause();
                track.flush();
            } catch (final IllegalStateException ignored) {
            }
            track.release();
        }
        return version;
    }

    private boolean quietAround() throws InterruptedException {
        if (this.audioManager == null) {
            return true;
        }
        // Waits up to eight quarters of a second for other music to stop.
        for (int q = 0; q < 8; q++) {
            if (!this.audioManager.isMusicActive()) {
                return true;
            }
            Thread.sleep(250);
            synchronized (this.lock) {
                if (this.released) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Writes the stream into the {@link AudioTrack} one block at a time,
     * applying the fade and looping between {@code loopStart} and
     * {@code loopEnd}. While the menu should be silent it stops the output
     * and waits; it returns on release or on a folder change.
     */
    private void play(final Hca hca, final byte[] data, final int blockCount, final AudioTrack track,
                      final long delay, final long loopStart, final long loopEnd, final int version)
            throws InterruptedException {
        final int channels = hca.channels;
        final float[][] block = new float[channels][SAMPLES_PER_BLOCK];
        final short[] chunk = new short[channels * SAMPLES_PER_BLOCK];
        int decodedBlock = -1;
        boolean sequential = false;
        boolean playing = false;
        float gain = 0f;
        // Playback begins after the encoder delay. Later wraps go to loopStart.
        long sample = delay;
        for (; ; ) {
            final boolean resume;
            final float target;
            final float fadeOut;
            synchronized (this.lock) {
                if (this.released || this.folderVersion != version) {
                    return;
                }
                // The output stops only once the fade has reached zero, so a pause is always heard
                // as a fade and never as a cut.
                if (!wanted() && gain <= 0f) {
                    if (playing) { // faded to silence: stop the output
                        track.pause();
                        playing = false;
                    }
                    // Focus is not held while silent. It is asked for again on the resume path
                    // below.
                    abandonFocus();
                    while (!this.released && this.folderVersion == version && !wanted()) {
                        this.lock.wait();
                    }
                    if (this.released || this.folderVersion != version) {
                        return;
                    }
                    resume = true;
                } else {
                    resume = false;
                }
                // The user volume is scaled by the stream's own volume.
                target = wanted() ? this.volume * hca.volume : 0f;
                fadeOut = this.fadeOutSeconds;
            }
            if (resume) {
                if (!quietAround() || !requestFocus()) {
                    synchronized (this.lock) {
                        // Clearing front makes the next pass wait again instead of retrying at
                        // once.
                        this.front = false; // there is no audible moment: wait for the next resume()
                    }
                }
                continue;
            }
            if (!playing) {
                track.play();
                playing = true;
            }
            final int wanted = (int) (sample / SAMPLES_PER_BLOCK);
            if (wanted >= blockCount) { // past the last block: wrap around
                sample = loopStart;
                continue;
            }
            if (wanted != decodedBlock) {
                // Sequential blocks keep the decoder state. After a reset, the block before the
                // wanted one is decoded and thrown away so the wanted block starts from its real
                // context. Block 0 has no predecessor.
                if (!(sequential && wanted == decodedBlock + 1)) {
                    // First block or jump: reset the decoder and decode the
                    // block just before to rebuild its context.
                    hca.reset();
                    if (wanted > 0) {
                        hca.decodeBlock(data, hca.headerSize + (wanted - 1) * hca.blockSize, block);
                    }
                }
                hca.decodeBlock(data, hca.headerSize + wanted * hca.blockSize, block);
                decodedBlock = wanted;
                sequential = true;
            }
            final int offset = (int) (sample - decodedBlock * (long) SAMPLES_PER_BLOCK);
            // The count stops at the end of the decoded block or at loopEnd, whichever comes
            // first. For example, with loopEnd 102376 and sample 102000 in block 99, the count is
            // 376.
            final int count = (int) (Math.min((decodedBlock + 1) * (long) SAMPLES_PER_BLOCK, loopEnd) - sample);
            if (count <= 0) { // the loop point falls right with this block: wrap around
                sample = loopStart;
                continue;
            }

            // Fade: linear up to the target, exponential down.
            final float firstStep = 1f / (hca.sampleRate * FADE_IN_SECONDS);
            final float lastStep = 1f / (hca.sampleRate * fadeOut);
            int pos = 0;
            for (int i = 0; i < count; i++) {
                if (gain < target) {
                    // The fade-in is linear, with a step sized so that a target of at least 0.05
                    // is reached in FADE_IN_SECONDS. At 44100 Hz that is 70560 samples.
                    gain = Math.min(target, gain + Math.max(target, 0.05f) * firstStep);
                } else if (gain > target) {
                    // Each sample removes 3/(rate*fadeOut) of the gain, so after fadeOut seconds
                    // about e^-3, roughly 5%, is left. Below 0.05 the step stops shrinking, which
                    // closes the tail linearly.
                    gain = Math.max(target, gain - Math.max(gain, 0.05f) * lastStep * 3f);
                    // The remaining tiny gain is snapped to zero so the silence check above can
                    // see the fade as finished.
                    if (gain < 4.0e-4f && target == 0f) {
                        gain = 0f;
                    }
                }
                for (int ch = 0; ch < channels; ch++) {
                    final float v = block[ch][offset + i] * gain * 32767f;
                    // The sample is clamped to the 16-bit range because a float above 32767 would
                    // wrap when cast to short.
                    chunk[pos++] = (short) (v > 32767f ? 32767f : (v < -32768f ? -32768f : v));
                }
            }
            // A blocking write paces this loop at the playback rate, so the lock is checked about
            // once per block.
            final int written = track.write(chunk, 0, pos, AudioTrack.WRITE_BLOCKING);
            if (written < 0) {
                throw new IllegalStateException("AudioTrack.write " + written);
            }
            sample += count;
            // Reaching loopEnd wraps to loopStart. Without a valid header loop that is the delay,
            // so the whole theme repeats.
            if (sample >= loopEnd) {
                sample = loopStart;
            }
        }
    }

    // ---------- Audio focus ----------

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            synchronized (MenuMusic.this.lock) {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    MenuMusic.this.focusLost = false;
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Any loss, ducking included, fades the theme out quickly.
                    MenuMusic.this.focusLost = true;
                    // Any focus loss uses a quick 0.2 s fade. setEnabled and resume restore the
                    // default fade.
                    MenuMusic.this.fadeOutSeconds = 0.2f;
                }
                MenuMusic.this.lock.notifyAll();
            }
        }
    };

    private boolean requestFocus() {
        if (this.audioManager == null) {
            return true;
        }
        synchronized (this.lock) {
            // Focus that is already held is reused rather than asked for twice.
            if (this.focusRequest != null) {
                return true;
            }
        }
        final AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(this.focusListener)
                .build();
        final boolean granted = this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        synchronized (this.lock) {
            if (granted) {
                // Only a granted request is kept, so abandonFocus gives back exactly what was
                // obtained.
                this.focusRequest = request;
            }
        }
        return granted;
    }

    private void abandonFocus() {
        final AudioFocusRequest request;
        synchronized (this.lock) {
            request = this.focusRequest;
            this.focusRequest = null;
        }
        if (request != null && this.audioManager != null) {
            this.audioManager.abandonAudioFocusRequest(request);
        }
    }

    // ---------- Theme preparation, in internal-storage cache ----------

    private byte[] loadTheme(final File folder) {
        final File dir = new File(this.context.getCacheDir(), "s4l");
        final File cache = new File(dir, "tema_do_menu.hca");
        final File mark = new File(dir, "tema_do_menu.txt");
        GameMusic.Source source;
        try {
            source = GameMusic.findAwb(folder, this.report);
        } catch (final Throwable t) {
            Log.w(TAG, "menu music: looking for the game's music, " + t);
            source = null;
        }
        if (source == null) {
            Log.i(TAG, "menu music: this game folder has no data/sound/pc/bgm.awb");
            return null;
        }
        try {
            // The cache counts as valid only while the source path, length, modification time,
            // offset and size all match. Changing the trailing tag discards every older cache.
            final String stamp = source.file.getAbsolutePath() + "|" + source.file.length() + "|"
                    + source.file.lastModified() + "|" + source.offset + "|" + source.size + "|v1";
            // A cache of 4096 bytes or less, or one above the memory limit, is never trusted.
            if (cache.isFile() && mark.isFile() && cache.length() > 4096 && cache.length() <= MAX_TRACK_BYTES
                    && stamp.equals(new String(readAll(mark), StandardCharsets.UTF_8))) {
                final byte[] hca = readAll(cache);
                // The cached bytes are also checked as a theme, and anything else is extracted
                // again.
                if (GameMusic.isTheme(hca, 0, hca.length)) {
                    return hca;
                }
            }
            final byte[] hca = GameMusic.extractTheme(source, this.report);
            if (hca == null) {
                Log.i(TAG, "menu music: the title theme was not found among the game's tracks");
                return null;
            }
            try { // If writing the cache fails, play from memory anyway
                dir.mkdirs();
                // The track is written to a temporary file and then renamed, so a half-written
                // file never sits under the cache name. The mark is written only after the rename
                // succeeds.
                final File tmp = new File(dir, "tema_do_menu.tmp");
                try (final FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(hca);
                }
                if (tmp.renameTo(cache) || (cache.delete() && tmp.renameTo(cache))) {
                    try (final FileOutputStream out = new FileOutputStream(mark)) {
                        out.write(stamp.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (final IOException e) {
                Log.w(TAG, "menu music: cache not written, " + e);
            }
            return hca;
        } catch (final Throwable t) {
            Log.w(TAG, "menu music: reading the game's music, " + t);
            return null;
        } finally {
            // Once a source is found it is closed on every path, including the early returns.
            source.close();
        }
    }

    private static byte[] readAll(final File file) throws IOException {
        final long fileLength = file.length();
        // The size is checked before allocating, which also keeps the int cast in range.
        if (fileLength > MAX_TRACK_BYTES) {
            throw new IOException(file.getName() + " is too large");
        }
        final byte[] buffer = new byte[(int) fileLength];
        try (final FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            // One read may return fewer bytes than asked, so it loops until the buffer is full.
            // End of stream before that is an error.
            while (offset < buffer.length) {
                final int read = in.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    throw new IOException(file.getName() + " ended early");
                }
                offset += read;
            }
        }
        return buffer;
    }

    private final GameMusic.Report report = new GameMusic.Report() {
        @Override
        public void say(final String line) {
            Log.i(TAG, "menu music: " + line);
        }
    };
}

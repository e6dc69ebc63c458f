package com.solsarex.port.s4l.gl;

import android.util.Log;

import com.solsarex.port.s4l.anim.ClipBaker;
import com.solsarex.port.s4l.asset.CharacterBaker;
import com.solsarex.port.s4l.asset.CharacterCache;
import com.solsarex.port.s4l.asset.GameFiles;
import com.solsarex.port.s4l.model.CharacterData;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads characters from the player's game folder on one worker thread, in the order asked: from
 * the {@code .s4lc} cache when it holds the character, else baked from the game files (loose
 * files, then the archives) and written to the cache. Other jobs given to {@link #run} share the
 * worker and its order.
 */
public class CharacterLoader {

    private static final String TAG = "s4l";

    /** Called on the worker thread. */
    public interface Callback {
        /** {@code source} is {@code "cache"} for a warm load, else where the file was found. */
        void onLoaded(String code, CharacterData data, String source);

        void onFailed(String code, String reason);

        void onProgress(String code, String source, float fraction);
    }

    private final File gameDir;
    private final File cacheDir;
    private final ExecutorService worker;
    private volatile boolean closed;
    /** The game files, opened by the first cold load and kept for the next ones. */
    private volatile GameFiles files;

    public CharacterLoader(File gameDir, File cacheDir) {
        this.gameDir = gameDir;
        this.cacheDir = cacheDir;
        worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "s4l-loader");
                    t.setDaemon(true);
                    return t;
                });
    }

    /** Queues the load of a four-letter character code. */
    public void load(final String code, final Callback cb) {
        run(() -> work(code, cb));
    }

    /** Queues a job behind the loads already asked for. */
    public void run(final Runnable job) {
        if (closed) return;
        try {
            worker.execute(() -> {
                if (closed) return;
                try {
                    job.run();
                } catch (RuntimeException e) {
                    Log.w(TAG, "loader: job failed: " + e);
                }
            });
        } catch (RejectedExecutionException e) {
            // Closed meanwhile.
        }
    }

    /** Stops the worker, drops what is still queued and closes the game files. */
    public void close() {
        closed = true;
        worker.shutdownNow();
        GameFiles files = this.files;
        if (files != null) {
            try {
                files.close();
            } catch (IOException ignored) {
                // Closing anyway.
            }
        }
    }

    /** Deletes every cached character, in turn with the queued jobs. */
    public void clearCache() {
        run(() -> {
            File[] cached = cacheFolder().listFiles();
            if (cached == null) return;
            for (File file : cached) {
                if (file.getName().endsWith(".s4lc")) file.delete();
            }
        });
    }

    private File cacheFolder() {
        return new File(cacheDir, "s4l");
    }

    private void work(final String code, final Callback cb) {
        CharacterBaker.Options options = new CharacterBaker.Options();
        File cached = new File(cacheFolder(), CharacterCache.fileName(code, options));
        try {
            CharacterData data = CharacterCache.load(cached);
            if (data != null) {
                cb.onLoaded(code, data, "cache");
                return;
            }
            if (files == null) {
                files = new GameFiles(gameDir);
                if (closed) {
                    files.close();
                    return;
                }
            }
            final String source = files.origin(CharacterBaker.path(code));
            if (source == null) {
                cb.onFailed(code, "no " + CharacterBaker.path(code) + " in the game folder");
                return;
            }
            // The body takes most of the time; the clips fill the last part.
            data = CharacterBaker.bake(files, code, options,
                    (name, fraction) -> cb.onProgress(code, source, fraction * 0.85f));
            try {
                ClipBaker.addClips(files, data, options.clips, new ClipBaker.Options(),
                        (name, fraction) -> cb.onProgress(code, source, 0.85f + fraction * 0.15f));
            } catch (IOException e) {
                // The character still stands without its clips.
                Log.w(TAG, "loader: " + code + " clips: " + e);
            }
            if (closed) return;
            try {
                CharacterCache.save(data, cached);
            } catch (IOException e) {
                Log.w(TAG, "loader: " + code + " not cached: " + e);
            }
            cb.onLoaded(code, data, source);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            if (!closed) cb.onFailed(code, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}

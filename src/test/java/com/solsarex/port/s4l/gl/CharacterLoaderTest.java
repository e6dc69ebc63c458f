/*
 * Drives CharacterLoader against a temporary game folder that CharacterFiles fills and a temporary
 * cache folder. Each load reports through a Result, and the test thread blocks on its queue
 * because the answer comes from the loader's worker. A first load reads the loose files, reports
 * progress and leaves one .s4lc file in cache/s4l. A fresh loader over the same folders then
 * answers from that cache with no progress. A missing character fails, and the worker still serves
 * the next load.
 */
package com.solsarex.port.s4l.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsarex.port.s4l.model.CharacterData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CharacterLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File game, cache;
    private CharacterLoader loader;

    /** What one load reported: the sources of its progress, then how it ended. */
    static final class Result implements CharacterLoader.Callback {
        /**
         * A blocking queue lets the test thread wait for the callback; a failure stores null data
         * and puts the reason where the source would be.
         */
        final LinkedBlockingQueue<Object[]> end = new LinkedBlockingQueue<>();
        final List<String> progress = new ArrayList<>();

        @Override public void onLoaded(String code, CharacterData data, String source) {
            end.add(new Object[] {code, data, source});
        }
        @Override public void onFailed(String code, String reason) {
            end.add(new Object[] {code, null, reason});
        }
        @Override public void onProgress(String code, String source, float fraction) {
            // Progress may be added from the loader's thread while the test reads the list, hence
            // the lock.
            synchronized (progress) { progress.add(source); }
        }

        Object[] await() throws InterruptedException {
            // Waits at most 20 seconds, so a loader that never answers fails the test rather than
            // hanging it.
            Object[] r = end.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer from the loader", r);
            return r;
        }
    }

    @Before public void setUp() throws Exception {
        game = tmp.newFolder("game");
        cache = tmp.newFolder("cache");
        loader = new CharacterLoader(game, cache);
    }

    @After public void tearDown() {
        // Each test's loader is closed, including the one the cache test replaces midway.
        loader.close();
    }

    private Object[] load(String code) throws InterruptedException {
        Result r = new Result();
        loader.load(code, r);
        return r.await();
    }

    @Test public void firstLoadBakesAndCachesNextIsWarm() throws Exception {
        CharacterFiles.write(game, 200);
        Result cold = new Result();
        loader.load("abcd", cold);
        Object[] r = cold.await();
        // The texture is stored alpha first (255, red, 0, 0), so reading 200 at index 0 shows the
        // loader reorders it with red first.
        assertEquals("(loose)", r[2]);
        CharacterData data = (CharacterData) r[1];
        assertEquals(2, data.bones.length);
        assertEquals(1, data.meshes.length);
        assertEquals(200, data.textures[0].rgba.get(0) & 0xFF);
        assertEquals(0, data.materials[data.meshes[0].material].diffuse);
        // Role 1 is filled by the looping three-frame animation from the ...bod1i file.
        assertNotNull(data.clipOfRole(1));
        assertEquals(1f, data.height, 1e-4f);
        assertTrue(cold.progress.contains("(loose)"));
        File[] cached = new File(cache, "s4l").listFiles((d, n) -> n.endsWith(".s4lc"));
        assertEquals(1, cached.length);

        // Closing and building a new loader shows the cache lives on disk and not in the old
        // loader's memory.
        loader.close();
        loader = new CharacterLoader(game, cache);
        Result warm = new Result();
        loader.load("abcd", warm);
        r = warm.await();
        assertEquals("cache", r[2]);
        data = (CharacterData) r[1];
        assertEquals(200, data.textures[0].rgba.get(0) & 0xFF);
        // The clip comes back from the cache with its 3 frames intact.
        assertEquals(3, data.clipOfRole(1).frameCount);
        // A warm load reports no progress at all.
        assertTrue(warm.progress.isEmpty());
    }

    @Test public void missingCharacterIsReported() throws Exception {
        CharacterFiles.write(game, 200);
        Object[] r = load("wxyz");
        assertEquals("wxyz", r[0]);
        assertEquals(null, r[1]);
        // The reason names the file that was looked for, so the failure points at the missing
        // path.
        assertTrue(String.valueOf(r[2]), String.valueOf(r[2]).contains("data/spc/wxyzbod1.xfbin"));
        // The worker goes on with the next load.
        assertEquals("(loose)", load("abcd")[2]);
    }
}

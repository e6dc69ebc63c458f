package com.solsarex.port.s4l.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solsarex.port.s4l.gl.CharacterFiles;
import com.solsarex.port.s4l.gl.CharacterLoader;
import com.solsarex.port.s4l.model.CharacterData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The director's cache stamp, run on the loader as the director starts it, drops stale characters. */
@RunWith(RobolectricTestRunner.class)
public class DirectorStampTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts a loader as the director does, loads the test character, and returns {source, red}. */
    private static Object[] start(File game, File cache, boolean forget) throws Exception {
        Method stamp = Director.class.getDeclaredMethod("stampJob", File.class, File.class);
        stamp.setAccessible(true);
        CharacterLoader loader = new CharacterLoader(game, cache);
        try {
            loader.run((Runnable) stamp.invoke(null, game, cache));
            if (forget) loader.clearCache();
            LinkedBlockingQueue<Object[]> end = new LinkedBlockingQueue<>();
            loader.load(CharacterFiles.CODE, new CharacterLoader.Callback() {
                @Override public void onLoaded(String code, CharacterData data, String source) {
                    end.add(new Object[] {source, data.textures[0].rgba.get(0) & 0xFF});
                }
                @Override public void onFailed(String code, String reason) {
                    end.add(new Object[] {reason, -1});
                }
                @Override public void onProgress(String code, String source, float fraction) { }
            });
            Object[] r = end.poll(20, TimeUnit.SECONDS);
            assertNotNull(r);
            return r;
        } finally {
            loader.close();
        }
    }

    @Test public void changedGameFilesDropTheCachedCharacters() throws Exception {
        File game = tmp.newFolder("game"), cache = tmp.newFolder("cache");
        CharacterFiles.write(game, 200);
        assertEquals("(loose)", start(game, cache, false)[0]);
        assertEquals("cache", start(game, cache, false)[0]);

        // The character file is replaced, which changes its folder.
        File spc = new File(game, "data/spc");
        long before = spc.lastModified();
        new File(spc, CharacterFiles.CODE + "bod1.xfbin").delete();
        CharacterFiles.write(game, 50);
        spc.setLastModified(before + 5000);
        Object[] r = start(game, cache, false);
        assertEquals("(loose)", r[0]);
        assertEquals(50, r[1]);
        assertEquals("cache", start(game, cache, false)[0]);
        // Forgetting empties the cache too.
        assertEquals("(loose)", start(game, cache, true)[0]);
    }
}

/*
 * Two end-to-end checks on the director. The first runs the director's private stamp job on a
 * CharacterLoader before each load; it shows a changed data/spc folder, or clearCache, sends the
 * next load back to the loose files, and that the load after is served from the cache again. The
 * second builds a Robolectric activity with all-files access, a game folder holding the listed
 * executable, and only the second character of the play entry. It then waits until the director
 * summons that character by name.
 */
package com.solsarex.port.s4l.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solsarex.port.s4l.gl.CharacterFiles;
import com.solsarex.port.s4l.gl.CharacterLoader;
import com.solsarex.port.s4l.model.CharacterData;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;

import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Settings;
import com.solsarex.port.s4l.director.SceneDirector;
import com.solsarex.port.s4l.gl.StageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The director stands a menu entry's character; its cache stamp drops stale characters. */
@RunWith(RobolectricTestRunner.class)
public class DirectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts a loader as the director does, loads the test character, and returns {source, red}. */
    private static Object[] start(File game, File cache, boolean forget) throws Exception {
        // stampJob is private; getDeclaredMethod and setAccessible let the test call it exactly as
        // the director would.
        Method stamp = Director.class.getDeclaredMethod("stampJob", File.class, File.class);
        stamp.setAccessible(true);
        CharacterLoader loader = new CharacterLoader(game, cache);
        try {
            // The stamp job runs on the loader before the load, so the cache is checked or dropped
            // before the character is looked up.
            loader.run((Runnable) stamp.invoke(null, game, cache));
            // Forgetting clears the cache after stamping, so the load must bake again.
            if (forget) loader.clearCache();
            LinkedBlockingQueue<Object[]> end = new LinkedBlockingQueue<>();
            loader.load(CharacterFiles.CODE, new CharacterLoader.Callback() {
                @Override public void onLoaded(String code, CharacterData data, String source) {
                    // Returns the first texture byte, the red written into the test character, so
                    // a stale cached copy would show its old red.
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
            // Every loader is closed, even when an assertion fails, because each call makes a new
            // one over the same folders.
            loader.close();
        }
    }

    @Test public void changedGameFilesDropTheCachedCharacters() throws Exception {
        File game = tmp.newFolder("game"), cache = tmp.newFolder("cache");
        CharacterFiles.write(game, 200);
        // The first start bakes from the loose files and the second finds them in the cache.
        assertEquals("(loose)", start(game, cache, false)[0]);
        assertEquals("cache", start(game, cache, false)[0]);

        // The character file is replaced, which changes its folder.
        File spc = new File(game, "data/spc");
        long before = spc.lastModified();
        new File(spc, CharacterFiles.CODE + "bod1.xfbin").delete();
        CharacterFiles.write(game, 50);
        // The folder time is set 5 seconds later so it surely differs from the time stamped
        // earlier.
        spc.setLastModified(before + 5000);
        Object[] r = start(game, cache, false);
        assertEquals("(loose)", r[0]);
        // The reload carries the new red of 50, not the cached 200.
        assertEquals(50, r[1]);
        assertEquals("cache", start(game, cache, false)[0]);
        // Forgetting empties the cache too.
        assertEquals("(loose)", start(game, cache, true)[0]);
    }

    @Test public void enteringAnEntryStandsItsCharacter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The player has given the launcher access to all files.
        Shadows.shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File game = tmp.newFolder("game");
        // The game executable, by the name the game files list gives it.
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("arquivos_jogo.txt")))) {
            // Each line of the list holds a path after its first space; only the .exe entries are
            // created, as empty files.
            for (String line; (line = list.readLine()) != null; ) {
                String path = line.substring(line.indexOf(' ') + 1);
                if (path.endsWith(".exe")) new File(game, path).createNewFile();
            }
        }
        // The game lacks the first character the play entry lists, and has the second.
        CharacterFiles.write(game, Cast.entry(SceneDirector.ENTRY_PLAY).codes[1], 200);
        // The director reads the game folder from this preference.
        activity.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("gameDirectory", game.getAbsolutePath()).commit();

        final String[] summoned = new String[2];
        Director director = new Director();
        director.attach(activity, new StageView(activity), new LauncherCore(activity));
        director.setListener(new SceneDirector.Listener() {
            @Override public void summoned(String id, String name) {
                summoned[1] = name;
                // The name is stored before the id, and the wait loop tests only the id, so the
                // name is in place once the id appears.
                summoned[0] = id;
            }
            @Override public void characterFailed(String id, String reason) { }
            @Override public void summoning(String id, String name, float p) { }
        });
        director.showEntry(SceneDirector.ENTRY_PLAY, true);
        // Up to 400 rounds of 50 ms, about 20 seconds; idling the main looper runs the callbacks
        // posted to it.
        for (int i = 0; i < 400 && summoned[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(SceneDirector.ENTRY_PLAY, summoned[0]);
        // The summoned name must be the one Cast gives the second code.
        assertEquals(Cast.nameOf(Cast.entry(SceneDirector.ENTRY_PLAY).codes[1]), summoned[1]);
        // Releasing the director ends its work before the test's folders are removed.
        director.release();
    }
}

/*
 * Tests GameLanguage against a game folder built on disk. available lists the codes of the text
 * languages on offer, write turns the stored text and voice choices into env.STORM4_IDIOMA and
 * env.STORM4_VOZ entries, and textLine describes the text in use. A stored text whose
 * dataRegion.cpk is missing falls back to English in both write and textLine.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLanguageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("naruto", Context.MODE_PRIVATE);

    @Test
    public void offersOnlyTheTextsInTheGameFolderAndWritesTheOneInUse() throws IOException {
        File game = tmp.getRoot();
        for (String folder : new String[] {"spa", "ger"}) {
            // A language counts only if data/launch/<folder>/dataRegion.cpk exists; an empty file
            // is enough.
            File region = new File(game, "data/launch/" + folder + "/dataRegion.cpk");
            region.getParentFile().mkdirs();
            region.createNewFile();
        }
        new File(game, "data/launch/fre").mkdirs(); // a folder without its file offers nothing
        String folder = game.getPath();

        // Code 1 is offered with no folder at all, and spa and ger add two more; the fre folder
        // has no file, so 3 is missing.
        assertArrayEquals(new int[] {1, 2, 4}, GameLanguage.available(folder));

        Map<String, String> environment = new HashMap<>();
        // commit() stores the choices at once, so write reads text 4 and voice 2, written out as
        // "german" and "jp".
        preferences.edit().putInt(GameLanguage.KEY_TEXT, 4).putInt(GameLanguage.KEY_VOICE, 2).commit();
        GameLanguage.write(preferences, folder, environment);
        assertEquals("german", environment.get("env.STORM4_IDIOMA"));
        assertEquals("jp", environment.get("env.STORM4_VOZ"));

        // A stored text whose files are gone falls back to English.
        preferences.edit().putInt(GameLanguage.KEY_TEXT, 3).commit();
        GameLanguage.write(preferences, folder, environment);
        assertEquals("english", environment.get("env.STORM4_IDIOMA"));
        assertEquals("English (the game folder has no text files for French).",
                GameLanguage.textLine(preferences, folder));
    }
}

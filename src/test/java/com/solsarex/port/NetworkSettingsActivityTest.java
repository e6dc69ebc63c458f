/*
 * Drives NetworkSettingsActivity through views found by their text or hint. It checks what each
 * change leaves in SharedPreferences and in the naruto.ini that LauncherCore.writeSettings
 * produces. Edits take effect with no save step, since the ini is read straight after setText or a
 * click. Results that come from background work are awaited with waitFor, which keeps idling the
 * main looper.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsActivityTest {
    private SharedPreferences prefs;

    @Before
    public void defaults() {
        // Mode 0 is MODE_PRIVATE. ensureDefaults seeds the network defaults before each test.
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Settings.PREFERENCES, 0);
        NetworkSettingsActivity.ensureDefaults(prefs);
    }

    @Test
    public void onlineSettingsChangedOnScreenReachTheLaunchIni() throws Exception {
        NetworkSettingsActivity screen = Robolectric.setupActivity(NetworkSettingsActivity.class);
        ((EditText) find(screen.getWindow().getDecorView(), "Official server"))
                .setText(" 127.0.0.1:7777 ");
        Map<String, String> ini = launchIni();
        assertEquals("1", ini.get("env.S4L_ONLINE"));
        assertEquals("127.0.0.1:7777", ini.get("env.S4L_ONLINE_SERVER"));
        assertEquals("", ini.get("env.S4L_ONLINE_TICKET"));

        // Clicking the "ON" switch turns online off: the label becomes "OFF" and both online keys
        // are written empty.
        find(screen.getWindow().getDecorView(), "ON").performClick();
        assertNotNull(find(screen.getWindow().getDecorView(), "OFF"));
        ini = launchIni();
        assertEquals("", ini.get("env.S4L_ONLINE"));
        assertEquals("", ini.get("env.S4L_ONLINE_SERVER"));
    }

    /** Writes the launch ini as the launcher does before a launch, and reads it back. */
    static Map<String, String> launchIni() throws IOException {
        // A plain Activity supplies the same preferences and files folders. A real game folder is
        // stored first so writeSettings has a game directory to write for.
        Activity launcher = Robolectric.setupActivity(Activity.class);
        File game = new File(launcher.getFilesDir(), "game");
        game.mkdirs();
        launcher.getSharedPreferences(Settings.PREFERENCES, 0).edit()
                .putString("gameDirectory", game.getPath()).commit();
        new LauncherCore(launcher).writeSettings();
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(
                new File(launcher.getExternalFilesDir(null), "naruto.ini").toPath())) {
            // Splits at the first '=' and trims both sides. Lines with no '=' or starting with '='
            // are skipped, and a repeated key keeps its last value.
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return values;
    }

    @Test
    public void emptyOnlineNameFallsBackToTheSettingsDefault() {
        NetworkSettingsActivity screen = Robolectric.setupActivity(NetworkSettingsActivity.class);
        View root = screen.getWindow().getDecorView();
        EditText name = (EditText) find(root, Settings.ONLINE_NAME_DEFAULT);
        // Surrounding whitespace is trimmed, and the inner run of space, tab and space collapses
        // to one space.
        name.setText("  Player \t One ");
        assertEquals("Player One", prefs.getString(Settings.KEY_ONLINE_NAME, null));
        // A no-break space between spaces counts as blank, so an empty string is stored. Reading
        // the name then falls back to ONLINE_NAME_DEFAULT, and the label shows it.
        name.setText(" \u00a0 ");
        assertEquals("", prefs.getString(Settings.KEY_ONLINE_NAME, null));
        assertEquals(Settings.ONLINE_NAME_DEFAULT,
                new LauncherCore(Robolectric.setupActivity(Activity.class)).onlinePlayerName());
        assertNotNull(find(root, "Shown as " + Settings.ONLINE_NAME_DEFAULT));
    }

    @Test
    public void ticketRequestWithoutSealShowsTheDenial() {
        NetworkSettingsActivity screen = Robolectric.setupActivity(NetworkSettingsActivity.class);
        View root = screen.getWindow().getDecorView();
        // Without a seal the request is denied. The test waits until Selo records a denial and
        // that exact text is on screen, and the ticket stays empty.
        find(root, "Request ticket").performClick();
        waitFor(() -> Selo.lastDenial() != null && find(root, Selo.lastDenial()) != null);
        Map<String, String> env = new HashMap<>();
        NetworkSettingsActivity.writeEnvironment(prefs, env);
        assertEquals("", env.get("env.S4L_ONLINE_TICKET"));
    }

    /** The first TextView (EditText included) showing this text or hint. */
    static TextView find(View view, String text) {
        // Depth-first and pre-order: a view is checked before its children, and the first exact
        // match of text or hint wins. Returns null when nothing matches.
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (text.equals(t.getText().toString())
                    || (t.getHint() != null && text.equals(t.getHint().toString()))) return t;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier done) {
        // Up to 200 rounds of 25 ms, about 5 s of sleep. Each round first runs queued main-looper
        // tasks, so callbacks posted from worker threads get a chance to run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}

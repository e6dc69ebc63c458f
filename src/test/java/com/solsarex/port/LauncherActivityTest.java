/*
 * Tests LauncherActivity under Robolectric on an 800 by 360 dp landscape screen. Each test starts
 * with an OpenGL ES 3.0 device configuration, online play off and the controls intro marked as
 * seen, so the launcher opens instead of being sent elsewhere. The tests cover first run going to
 * ControlsIntroActivity, the classic menu opened through an "s4lReason" extra, each option kind
 * writing its setting, switching to the 3D launcher, and PLAY starting NarutoActivity once a
 * folder built from the arquivos_jogo.txt manifest has been checked. The helpers walk the view
 * tree for texts, tagged option rows and labelled views.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solsarex.port.s4l.core.Settings;
import com.solsarex.port.s4l.core.StageGuard;
import com.solsarex.port.s4l.ui.PalcoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class LauncherActivityTest {
    private Context context;
    private SharedPreferences prefs;
    private ActivityController<LauncherActivity> running;

    @Before public void offline() {
        // No online ticket is asked for; the update check goes to the loopback address pom.xml sets.
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(NetworkSettingsActivity.KEY_ONLINE, false)
                .putBoolean(ControlsIntroActivity.KEY_SEEN, true).commit();
        ConfigurationInfo gles3 = new ConfigurationInfo();
        // 0x30000 is how reqGlEsVersion encodes OpenGL ES 3.0, with the major version in the upper
        // 16 bits.
        gles3.reqGlEsVersion = 0x30000;
        shadowOf(context.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles3);
    }

    @After public void leave() {
        if (running != null) running.pause().stop().destroy();
    }

    private LauncherActivity open(Intent intent) {
        running = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        // Idling the main looper runs work posted during setup, so the views are complete when a
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return running.get();
    }

    private Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, LauncherActivity.class);
    }

    private LauncherActivity classic() {
        // The reason text is shown in the menu; stageFailureNoticeOpensTheClassicMenu looks for
        // it.
        return open(home().putExtra("s4lReason", "The 3D launcher could not open."));
    }

    /**
     * Collects the text of every TextView depth first, one per line, so a test can search
     * everything on screen at once.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** The first view of the given class in the option's row. */
    private static <T extends View> T in(LauncherActivity activity, String option, Class<T> kind) {
        // Option rows are tagged with their setting key; this returns the first view of the asked
        // class inside that row, or null.
        return first(activity.getWindow().getDecorView().findViewWithTag(option), kind);
    }

    private static <T extends View> T first(View view, Class<T> kind) {
        if (kind.isInstance(view)) return kind.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * A DOWN and an UP at the same time and x, halfway down the view, make a tap; each event is
     * recycled after dispatch.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test public void firstRunShowsTheControlsIntroThatComesBackHereWithTheLightPreset() {
        // Clearing the preferences also removes the KEY_SEEN flag set in @Before, so this open
        // counts as a first run.
        prefs.edit().clear().commit();
        Intent next = shadowOf(open(home())).getNextStartedActivity();
        assertEquals(ControlsIntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ControlsIntroActivity.EXTRA_THEN_LAUNCHER, false));
        // The intro stores its choices; the first launch's Light preset stays beside them.
        View intro = Robolectric.buildActivity(ControlsIntroActivity.class, next).setup().get()
                .getWindow().getDecorView();
        ControlsIntroActivityTest.text(intro, "Skip").performClick();
        ControlsIntroActivityTest.text(intro, "Start").performClick();
        assertFalse(ControlsIntroActivity.wanted(prefs));
        // Settings is built with a supplier that gives a 1600 by 720 screen; preset 0 must still
        // be current after the intro.
        assertEquals(0, new Settings(prefs, () -> new int[] {1600, 720}).currentPreset());
    }

    @Test public void stageFailureNoticeOpensTheClassicMenu() {
        LauncherActivity activity = classic();
        assertFalse(activity.isFinishing());
        String shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("The 3D launcher could not open."));
        for (String section : new String[] {"ONLINE", "GRAPHICS", "PERFORMANCE", "DISPLAY", "CONTROLS", "SYSTEM"})
            assertTrue(section, shown.contains(section));
    }

    @Test public void everyOptionTypeChangesItsSetting() {
        LauncherActivity activity = classic();
        SegmentedSelector shadows = in(activity, "shadows", SegmentedSelector.class);
        // A tap at 90% of the width lands on the last segment, so menu_shadows becomes
        // SHADOW_NAMES.length - 1.
        tap(shadows, shadows.getWidth() * 0.9f);
        assertEquals(Settings.SHADOW_NAMES.length - 1, prefs.getInt("menu_shadows", 0));

        TriggerSwitch stats = in(activity, "stats", TriggerSwitch.class);
        boolean was = prefs.getBoolean("menu_stats", true);
        tap(stats, stats.getWidth() / 2f);
        // The default of the second read is the old value, so the check passes only if the tap
        // stored the opposite value.
        assertEquals(!was, prefs.getBoolean("menu_stats", was));

        SeekBar scale = in(activity, "res_scale", SeekBar.class);
        int before = prefs.getInt(Settings.KEY_NATIVE_SCALE, Settings.RES_SCALE_DEFAULT);
        // DPAD_RIGHT steps the SeekBar up, and its listener must store a larger scale than before.
        scale.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(prefs.getInt(Settings.KEY_NATIVE_SCALE, 0) > before);

        action(activity, "touch_tutorial").performClick();
        assertEquals(ControlsIntroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void the3dLauncherChoiceLeavesTheClassicMenu() {
        // Choosing classic beforehand makes a plain launcher intent open the classic menu with its
        // notice.
        StageGuard.setClassic(context, true);
        LauncherActivity activity = open(home());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("You selected the classic launcher."));
        action(activity, "launcher_3d").performClick();
        assertEquals(PalcoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(StageGuard.useClassic(context));
    }

    @Test public void playOnAReadyFolderStartsTheGame() throws Exception {
        File game = new File(context.getFilesDir(), "game");
        try (BufferedReader manifest = new BufferedReader(new InputStreamReader(
                context.getAssets().open("arquivos_jogo.txt"), "UTF-8"))) {
            // Each manifest line is "<size> <path>"; for example "12 data/a.bin" creates
            // data/a.bin with a length of 12 bytes.
            for (String line; (line = manifest.readLine()) != null; ) {
                File file = new File(game, line.substring(line.indexOf(' ') + 1));
                file.getParentFile().mkdirs();
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    out.setLength(Long.parseLong(line.substring(0, line.indexOf(' '))));
                }
            }
        }
        // The gameDirectory preference points the launcher at the prepared folder, and it must
        // come back as the intent's extra.
        prefs.edit().putString("gameDirectory", game.getPath()).commit();
        LauncherActivity activity = classic();
        labelled(activity.getWindow().getDecorView(), "PLAY").performClick();
        Intent started = null;
        // The game files are checked on a worker thread before the game starts.
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(NarutoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(game.getPath(), started.getStringExtra("gameDirectory"));
    }

    /**
     * contentEquals compares the CharSequence text; the first match found depth first is returned.
     */
    private static View labelled(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static View action(LauncherActivity activity, String option) {
        // The row's first child is its head, and its last child is the button that runs the
        // option's action.
        ViewGroup head = (ViewGroup) ((ViewGroup) activity.getWindow().getDecorView().findViewWithTag(option)).getChildAt(0);
        return head.getChildAt(head.getChildCount() - 1);
    }
}

/*
 * Robolectric tests that drive the app's entry path end to end: a home-screen intent starts
 * LauncherActivity, the test reads the activity it hands off to, then builds that PalcoActivity
 * from the same intent. The @Before step fakes a device with OpenGL ES 3, pauses frame callbacks
 * and seeds preferences, and every test depends on it. Helpers find the PalcoView in the window's
 * view tree and send key presses, and the tests check menu state, whether each activity finishes
 * and which activity it starts next.
 */
package com.solsarex.port.s4l.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.s4l.core.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The qualifiers give every test a landscape screen 800 dp wide and 360 dp high, and native
 * graphics mode lets views draw for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PalcoActivityTest {
    private Context context;

    @Before public void device() {
        context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles3 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 reports OpenGL
        // ES 3.0 to code that asks ActivityManager for the device configuration.
        gles3.reqGlEsVersion = 0x30000;
        shadowOf(context.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles3);
        // With the choreographer paused, frame callbacks run only as the main looper's clock
        // moves, as it does in fromHomeScreen's one-second idle.
        ShadowChoreographer.setPaused(true);
        // The launcher's update check stays on this machine.
        System.setProperty("s4l.update.api", "http://127.0.0.1:9");
        // Intro seen and online off, so the home entry goes straight to the 3D launcher.
        context.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("s4_tutorial_botoes", true).putBoolean("s4_online", false).commit();
    }

    /**
     * Depth-first search over the view tree that returns the first PalcoView it meets, or null
     * when the tree holds none.
     */
    private static PalcoView menu(View view) {
        if (view instanceof PalcoView) return (PalcoView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PalcoView found = menu(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, LauncherActivity.class).putExtra("intro", false);
    }

    private PalcoActivity fromHomeScreen() {
        return fromHomeScreen(home());
    }

    /**
     * The launcher must pass intro=false on to PalcoActivity and finish itself. The one-second
     * idle afterwards lets posted and delayed main-thread work run, so the menu is laid out before
     * the test inspects it.
     */
    private PalcoActivity fromHomeScreen(Intent home) {
        LauncherActivity entry = Robolectric.buildActivity(LauncherActivity.class, home).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(PalcoActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("intro", true));
        assertTrue(entry.isFinishing());
        PalcoActivity palco = Robolectric.buildActivity(PalcoActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return palco;
    }

    /**
     * Sends both halves of a press, down then up, so handlers that act on either edge see a whole
     * key press.
     */
    private static void press(PalcoActivity palco, int key) {
        palco.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        palco.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test public void homeScreenEntryOpensTheMenuOverTheStage() {
        PalcoActivity palco = fromHomeScreen();
        assertFalse(palco.isFinishing());
        PalcoView view = menu(palco.getWindow().getDecorView());
        assertTrue(view != null && view.isShown());
        // A fresh start shows the top-level menu, with no section open.
        assertFalse(view.inSection());
        // Opening the menu must not start any further activity.
        assertNull(shadowOf(palco).getNextStartedActivity());
    }

    @Test public void keysAndPadMoveThroughTheMenu() {
        PalcoActivity palco = fromHomeScreen();
        PalcoView view = menu(palco.getWindow().getDecorView());
        // Down to the next entry, then in: its section opens, and the pad mode follows the keys.
        press(palco, KeyEvent.KEYCODE_DPAD_DOWN);
        press(palco, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(view.inSection());
        // A game-pad key press switches the view into pad mode.
        assertTrue(view.padMode());
        press(palco, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(view.inSection());
    }

    @Test public void systemPageChoiceOpensTheClassicLauncherForLaterStarts() {
        PalcoActivity palco = fromHomeScreen(home().putExtra("open", "sistema"));
        // Up from the first row wraps to the last one, the classic launcher choice.
        press(palco, KeyEvent.KEYCODE_DPAD_UP);
        press(palco, KeyEvent.KEYCODE_BUTTON_A);
        // Picking the classic launcher ends the 3D activity and starts LauncherActivity in its
        // place.
        assertTrue(palco.isFinishing());
        Intent classic = shadowOf(palco).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), classic.getComponent().getClassName());
        // A later start from the home screen stays in the classic launcher.
        LauncherActivity later = Robolectric.buildActivity(LauncherActivity.class, home()).setup().get();
        assertFalse(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test public void stageFailureOpensTheClassicLauncherWithItsNotice() {
        Intent fail = new Intent(context, PalcoActivity.class).putExtra("fail", true)
                .putExtra("intro", false).putExtra("gameDirectory", "/sdcard/game");
        // The fail extra makes PalcoActivity give up during setup, before any menu is shown.
        PalcoActivity palco = Robolectric.buildActivity(PalcoActivity.class, fail).setup().get();
        assertTrue(palco.isFinishing());
        Intent classic = shadowOf(palco).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), classic.getComponent().getClassName());
        assertTrue(classic.getStringExtra("s4lReason").contains("classic launcher"));
        // The forwarded intent drops fail and intro but keeps gameDirectory, so the classic
        // launcher opens on the same game folder.
        assertFalse(classic.hasExtra("fail"));
        assertFalse(classic.hasExtra("intro"));
        assertEquals("/sdcard/game", classic.getStringExtra("gameDirectory"));
        // The notice keeps the classic launcher from bouncing back to 3D.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, classic)
                .setup().get();
        assertFalse(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}

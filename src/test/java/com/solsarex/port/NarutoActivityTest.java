/*
 * Runs NarutoActivity under Robolectric on an 800x360 dp landscape screen with native graphics,
 * started with the same extras as play() sets. Input is read back through activity.runtime.touch()
 * as seven ints: jump, attack, skill, crouch, up, left, right. Each test keeps its
 * ActivityController in running so that leave() can tear it down. Tests that tear the activity
 * down themselves set running to null so it is not destroyed twice.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.solsarex.port.s4l.core.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NarutoActivityTest {
    private Context context;
    private SharedPreferences prefs;
    private ActivityController<NarutoActivity> running;

    /**
     * Forces the classic style before every test so the controls are a TouchControlsView. commit()
     * writes at once, before the activity reads the style.
     */
    @Before public void classicStyle() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putInt(GameControls.KEY_STYLE, GameControls.STYLE_CLASSIC).commit();
    }

    @After public void leave() {
        if (running != null) running.pause().stop().destroy();
    }

    /** As LauncherCore starts it. */
    private NarutoActivity play() {
        Intent intent = new Intent(context, NarutoActivity.class);
        intent.putExtra("gameDirectory", new File(context.getFilesDir(), "game").getPath());
        intent.putExtra("module", "storm4");
        // setup() drives the activity to resumed and visible, and idling the main looper then runs
        // the work it posted.
        running = Robolectric.buildActivity(NarutoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return running.get();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer with metaState 0, delivered through dispatchTouchEvent just as the view tree
        // would deliver it.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Opens the Shadow menu from its emblem and picks a row. */
    private static void pickShadow(ShadowPanel shadow, int row) {
        View menu = shadow.getChildAt(0);
        View emblem = shadow.getChildAt(1);
        tap(emblem, emblem.getWidth() / 2f, emblem.getHeight() / 2f);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The card is 286 units tall with its margin; rows of 46 start 76 units down.
        float u = menu.getMeasuredHeight() / 286f;
        tap(menu, 40 * u, 76 * u + 46 * u * (row + 0.5f));
    }

    @Test public void playShowsSurfaceControlsStatsAndShadow() {
        NarutoActivity activity = play();
        assertTrue(activity.surface.isShown());
        assertTrue(activity.controls instanceof TouchControlsView);
        assertTrue(activity.controls.view().isShown());
        assertTrue(activity.stats.isShown());
        assertTrue(activity.shadow.getChildAt(1).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test public void touchButtonsReachTheRuntime() {
        NarutoActivity activity = play();
        TouchControlsView controls = (TouchControlsView) activity.controls;
        touch(controls, MotionEvent.ACTION_DOWN, controls.centerX(TouchControlsView.JUMP),
                controls.centerY(TouchControlsView.JUMP));
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0}, activity.runtime.touch());
        touch(controls, MotionEvent.ACTION_UP, controls.centerX(TouchControlsView.JUMP),
                controls.centerY(TouchControlsView.JUMP));
        assertArrayEquals(new int[7], activity.runtime.touch());
        // Up-left on the pad holds both directions; the centre holds none.
        float r = controls.radius(TouchControlsView.PAD) * 0.7f;
        float x = controls.centerX(TouchControlsView.PAD), y = controls.centerY(TouchControlsView.PAD);
        touch(controls, MotionEvent.ACTION_DOWN, x - r, y - r);
        assertArrayEquals(new int[]{0, 0, 0, 0, 1, 1, 0}, activity.runtime.touch());
        touch(controls, MotionEvent.ACTION_MOVE, x, y);
        assertArrayEquals(new int[7], activity.runtime.touch());
    }

    @Test public void shadowMenuTogglesStatsAndEditsAKeptLayout() {
        NarutoActivity activity = play();
        // Row 0 hides the stats and stores false under KEY_STATS.
        pickShadow(activity.shadow, 0);
        assertFalse(activity.stats.isShown());
        assertFalse(prefs.getBoolean(Settings.KEY_STATS, true));

        // Moves the main looper clock on one second so that any work delayed by up to a second
        // runs before the menu is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Row 1 switches the controls into layout editing.
        pickShadow(activity.shadow, 1);
        TouchControlsView controls = (TouchControlsView) activity.controls;
        assertTrue(controls.isEditing());
        float x = controls.centerX(TouchControlsView.JUMP), y = controls.centerY(TouchControlsView.JUMP);
        touch(controls, MotionEvent.ACTION_DOWN, x, y);
        // Drags Jump 200 px left and 100 px up.
        touch(controls, MotionEvent.ACTION_MOVE, x - 200, y - 100);
        touch(controls, MotionEvent.ACTION_UP, x - 200, y - 100);
        // Pressing in edit mode sends no input.
        assertArrayEquals(new int[7], activity.runtime.touch());
        // Destroying the activity and starting a fresh one proves that the moved layout and the
        // hidden stats were both stored, within a tolerance of 2 px.
        running.pause().stop().destroy();

        NarutoActivity again = play();
        TouchControlsView kept = (TouchControlsView) again.controls;
        assertEquals(x - 200, kept.centerX(TouchControlsView.JUMP), 2f);
        assertEquals(y - 100, kept.centerY(TouchControlsView.JUMP), 2f);
        assertFalse(again.stats.isShown());
    }

    @Test public void playedSessionLogIsSummarisedAndDriverTrialEnds() throws Exception {
        File ext = context.getExternalFilesDir(null);
        // This ini sets a frame rate and a custom GPU driver library, which makes play() create
        // the driver trial marker.
        try (FileWriter ini = new FileWriter(new File(ext, "naruto.ini"))) {
            ini.write("env.STORM4_FPS = 60\nenv.STORM4_GPU_DRIVER_LIBRARY = vulkan.custom.so\n");
        }
        NarutoActivity activity = play();
        File marker = new File(ext, S4lBridge.driverTrialMarker());
        assertTrue(marker.isFile());
        // Polls every 100 ms for up to 15 s until the runtime has drawn GameRuntime.SAMPLE frames.
        // The marker is expected to be gone after that.
        long end = System.currentTimeMillis() + 15_000;
        while (activity.runtime.frames() < GameRuntime.SAMPLE && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Runs main-thread work posted by the game thread before the marker is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(marker.exists());
        running.pause().stop().destroy();
        // Already destroyed here, so leave() must skip it.
        running = null;

        // What the launcher's "send log" writes and shares.
        File report = S4lBridge.writeLogReport(ext, "header");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("FPS: average"));
        assertTrue(text, text.contains("Worst frame:"));
    }

    @Test public void broughtBackWithoutExtrasUsesTheStoredFolderOrLeaves() {
        // With no extras and no stored game folder, the activity finishes at once.
        running = Robolectric.buildActivity(NarutoActivity.class,
                new Intent(context, NarutoActivity.class)).setup();
        assertTrue(running.get().isFinishing());
        running = null;
        // Once a game folder is stored, the same bare intent keeps the activity open and creates a
        // runtime.
        prefs.edit().putString(Settings.KEY_GAME_DIRECTORY, "/sdcard/game").commit();
        running = Robolectric.buildActivity(NarutoActivity.class,
                new Intent(context, NarutoActivity.class)).setup();
        assertFalse(running.get().isFinishing());
        assertNotEquals(null, running.get().runtime);
    }
}

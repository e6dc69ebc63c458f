package com.solsarex.port;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import com.solsarex.port.s4l.core.Settings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app as the home screen does (ACTION_MAIN/CATEGORY_LAUNCHER to
 * LauncherActivity), follows each activity it starts, runs the main looper a few seconds, prints
 * the screen's texts and writes target/start.png. Extras come from -Dextras=key=value,key=value
 * (true/false become booleans, whole numbers ints). The device it plays has OpenGL ES 3.0 (which
 * Robolectric can't draw) and a player who has seen the controls intro; -Dfirstrun=true starts
 * from fresh settings instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startsFromTheHomeScreen() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        android.content.pm.ConfigurationInfo gles3 = new android.content.pm.ConfigurationInfo();
        gles3.reqGlEsVersion = 0x30000;
        Shadows.shadowOf(context.getSystemService(android.app.ActivityManager.class))
                .setDeviceConfigurationInfo(gles3);
        // Frames come only as the clock moves, so the stage's frame loop can't spin the looper.
        ShadowChoreographer.setPaused(true);
        // The launcher's update check goes to this machine unless -Ds4l.update.api names a source.
        if (System.getProperty("s4l.update.api") == null) {
            System.setProperty("s4l.update.api", "http://127.0.0.1:9");
        }
        if (!Boolean.getBoolean("firstrun")) {
            context.getSharedPreferences(Settings.PREFERENCES, android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean(ControlsIntroActivity.KEY_SEEN, true).commit();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        for (int hops = 0; hops < 8; hops++) {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            System.out.println("start: " + activity.getClass().getSimpleName() + " -> "
                    + next.getComponent().getShortClassName());
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        // Three seconds of frames, one frame period at a time.
        for (int frame = 0; frame < 180; frame++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        System.out.println("start: showing " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        assertFalse(activity.isFinishing());
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screen written to " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}

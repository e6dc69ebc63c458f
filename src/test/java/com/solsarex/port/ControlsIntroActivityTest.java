/*
 * Robolectric tests, on a landscape 800x360 dp screen, of ControlsIntroActivity's pages: a fight
 * preview, a scene preview and a choice between the Shinobi and classic touch controls. One test
 * pages through with the launcher extra set and checks the stored style, wanted() and the launcher
 * start. The other skips straight to the choice without that extra. Helpers find views by type and
 * by visible text, and read the preview's private mode by reflection.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsarex.port.s4l.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class ControlsIntroActivityTest {

    /**
     * Walks depth-first, root included, and ignores visibility. It returns out so a call can be
     * used inline.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), type, out);
        }
        return out;
    }

    static TextView text(View root, String text) {
        // Only VISIBLE views match, so a hidden view with the same text is passed over. The
        // AssertionError makes a bare text(...) call an assertion that the text is shown.
        for (TextView view : find(root, TextView.class, new ArrayList<>())) {
            if (text.contentEquals(view.getText()) && view.getVisibility() == View.VISIBLE) return view;
        }
        throw new AssertionError("no " + text);
    }

    private static int mode(ShinobiControlsView view) throws Exception {
        // The field is read by name, so renaming mode fails at run time, not at compile time.
        Field mode = ShinobiControlsView.class.getDeclaredField("mode");
        mode.setAccessible(true);
        return mode.getInt(view);
    }

    @Test
    public void threePagesPreviewBothStylesAndStoreTheChoiceThenTheLauncher() throws Exception {
        ActivityController<ControlsIntroActivity> controller = Robolectric.buildActivity(
                ControlsIntroActivity.class, new Intent().putExtra(
                        ControlsIntroActivity.EXTRA_THEN_LAUNCHER, true)).setup();
        ControlsIntroActivity activity = controller.get();
        SharedPreferences preferences = activity.getSharedPreferences(Settings.PREFERENCES, 0);
        // wanted is true before any choice is stored and false after Start, as checked below.
        assertTrue(ControlsIntroActivity.wanted(preferences));
        View root = activity.getWindow().getDecorView();

        // Page 1: a fight with the Shinobi controls.
        text(root, "Battle mode");
        List<ShinobiControlsView> shown = find(root, ShinobiControlsView.class, new ArrayList<>());
        // find ignores visibility, so exactly one preview means no hidden preview is left in the
        // tree either.
        assertEquals(1, shown.size());
        assertEquals(ShinobiControlsView.MODE_FIGHT, mode(shown.get(0)));
        // Back on the first page stays when the launcher follows.
        activity.onBackPressed();
        // With EXTRA_THEN_LAUNCHER set, Back on the first page leaves the activity open.
        assertFalse(activity.isFinishing());

        // Page 2: a scene, showing only the button it asks for.
        text(root, "Next").performClick();
        text(root, "Story mode");
        shown = find(root, ShinobiControlsView.class, new ArrayList<>());
        assertEquals(1, shown.size());
        assertEquals(ShinobiControlsView.MODE_SCENE, mode(shown.get(0)));
        // Runs whatever the scene page posted to the main looper before the next click.
        ShadowLooper.idleMainLooper();

        // Page 3: one card per style.
        text(root, "Next").performClick();
        text(root, "Choose your buttons");
        assertEquals(1, find(root, ShinobiControlsView.class, new ArrayList<>()).size());
        assertEquals(1, find(root, TouchControlsView.class, new ArrayList<>()).size());
        ((View) text(root, "CLASSIC").getParent()).performClick();
        // The CLASSIC card is the label's parent, so the click above goes to the card rather than
        // the label; Start then stores that choice.
        text(root, "Start").performClick();

        assertEquals(GameControls.STYLE_CLASSIC, preferences.getInt(GameControls.KEY_STYLE, -1));
        assertFalse(ControlsIntroActivity.wanted(preferences));
        // Because the launcher extra was set, Start launches LauncherActivity with ACTION_MAIN and
        // finishes the intro.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipGoesToTheChoiceAndSaveStartsNothing() {
        ControlsIntroActivity activity = Robolectric.buildActivity(ControlsIntroActivity.class)
                .setup().get();
        View root = activity.getWindow().getDecorView();
        // Without the extra, Skip jumps to the choice page, whose button reads Save. Saving an
        // untouched choice stores STYLE_SHINOBI, and a null next intent shows that nothing is
        // launched.
        text(root, "Skip").performClick();
        text(root, "Choose your buttons");
        text(root, "Save").performClick();
        SharedPreferences preferences = activity.getSharedPreferences(Settings.PREFERENCES, 0);
        assertEquals(GameControls.STYLE_SHINOBI, preferences.getInt(GameControls.KEY_STYLE, -1));
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}

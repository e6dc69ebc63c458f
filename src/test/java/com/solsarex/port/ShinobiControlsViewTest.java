/*
 * Tests ShinobiControlsView on its own at 1600x720 px, recording each onState call, and then
 * inside NarutoActivity. Taps hit fixed pixel spots, so moving a button in the view means updating
 * the coordinates here. The skill value is a bit mask, 1 shifted by a GameButtonArt constant; item
 * buttons use bits from COUNT upward. The tests cover fight buttons and the stick, support and
 * item buttons decided by the watcher, and the button set of each mode.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShinobiControlsViewTest {
    /** The last onState: jump, attack, skill, crouch, up, left, right. */
    private int[] state = new int[7];
    private ShinobiControlsView controls;

    @Before
    public void setUp() {
        // Each call replaces state with a new array, and stretch changes are ignored.
        controls = new ShinobiControlsView(RuntimeEnvironment.getApplication(),
                new TouchControlsView.Listener() {
                    @Override public void onState(int jump, int attack, int skill, int crouch,
                            int up, int left, int right) {
                        state = new int[] {jump, attack, skill, crouch, up, left, right};
                    }
                    @Override public void onStretch(boolean active) {}
                });
        // Laying out with no parent gives the view its size, so the pixel spots below map onto the
        // 1600x720 layout.
        controls.layout(0, 0, 1600, 720);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Calls onTouchEvent directly, skipping dispatch through a parent.
        controls.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Checks the pressed state, then checks that lifting the finger clears all seven values.
     */
    private void tap(float x, float y, int[] expected) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        assertArrayEquals(expected, state);
        touch(MotionEvent.ACTION_UP, x, y);
        assertArrayEquals(new int[7], state);
    }

    @Test
    public void fightButtonsAndStickReachTheListener() {
        // Jump (A) sits right of centre at the foot; Attack (B) above it.
        tap(1260, 640, new int[] {1, 0, 0, 0, 0, 0, 0});
        tap(1400, 540, new int[] {0, 1, 0, 0, 0, 0, 0});
        // LB support portrait and the "up" item button.
        tap(1260, 330, new int[] {0, 0, 1 << GameButtonArt.LB, 0, 0, 0, 0});
        tap(230, 188, new int[] {0, 0, 1 << GameButtonArt.COUNT, 0, 0, 0, 0});
        // The stick pushed right and down.
        touch(MotionEvent.ACTION_DOWN, 230, 520);
        touch(MotionEvent.ACTION_MOVE, 330, 600);
        assertArrayEquals(new int[] {0, 0, 0, 1, 0, 0, 1}, state);
        touch(MotionEvent.ACTION_UP, 330, 600);
        assertArrayEquals(new int[7], state);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theGameRunsThemWithTheHelpBarWatcher() {
        // "/nowhere" is not a real game folder, yet the activity still starts with these controls
        // and a watcher.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NarutoActivity.class)
                .putExtra("gameDirectory", "/nowhere").putExtra("module", "storm4");
        ActivityController<NarutoActivity> running =
                Robolectric.buildActivity(NarutoActivity.class, intent).setup();
        NarutoActivity activity = running.get();
        // The help-bar tick is not let run: the host's SurfaceView has no Surface to copy.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.controls instanceof ShinobiControlsView);
        assertNotNull(activity.watcher);
        controls = (ShinobiControlsView) activity.controls;
        // unit scales the 720-unit design height to pixels. Jump at width − 340 units and 640
        // units matches (1260, 640) at 1600 × 720.
        float unit = controls.getHeight() / 720f;
        touch(MotionEvent.ACTION_DOWN, controls.getWidth() - 340 * unit, 640 * unit);
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0}, activity.runtime.touch());
        touch(MotionEvent.ACTION_UP, controls.getWidth() - 340 * unit, 640 * unit);
        assertArrayEquals(new int[7], activity.runtime.touch());
        running.pause().stop().destroy();
    }

    @Test
    public void theWatcherDecidesWhichSupportAndItemButtonsShow() throws Exception {
        // A 44x44 face for the LB support only; RB is reported as having no support.
        Bitmap face = Bitmap.createBitmap(44, 44, Bitmap.Config.ARGB_8888);
        // As HelpBarWatcher does, from its own thread.
        Thread watcher = new Thread(() -> {
            controls.updateSupportFaces(true, face, false, null);
            controls.updateItemPictures(new boolean[] {false, true, false, false}, new Bitmap[4]);
        });
        watcher.start();
        // join() makes sure both updates are finished before the taps read the buttons.
        watcher.join();
        tap(1260, 330, new int[] {0, 0, 1 << GameButtonArt.LB, 0, 0, 0, 0});
        // Without a support face, RB's spot gives no input. In the item array only index 1 is
        // true, so the first item's spot is dead and the second item answers with bit COUNT + 1.
        tap(1520, 420, new int[7]);
        tap(230, 188, new int[7]);
        tap(168, 250, new int[] {0, 0, 1 << (GameButtonArt.COUNT + 1), 0, 0, 0, 0});
        // Forgotten (out of a fight, or copies failing): the plain buttons are back.
        controls.forgetSupportFaces();
        controls.forgetItemPictures();
        // After forgetting, RB and the first item answer again with their plain bits.
        tap(1520, 420, new int[] {0, 0, 1 << GameButtonArt.RB, 0, 0, 0, 0});
        tap(230, 188, new int[] {0, 0, 1 << GameButtonArt.COUNT, 0, 0, 0, 0});
    }

    @Test
    public void modesOfferOnlyTheirButtons() {
        // The scene prompt at (1360, 470) reports whatever mask setScenePrompt was given, here RT.
        // START sits at (1480, 60).
        controls.setMode(ShinobiControlsView.MODE_SCENE);
        // No Jump in a scene, and no prompt until the scene asks for one.
        tap(1260, 640, new int[7]);
        tap(1360, 470, new int[7]);
        controls.setScenePrompt(1 << GameButtonArt.RT);
        tap(1360, 470, new int[] {0, 0, 1 << GameButtonArt.RT, 0, 0, 0, 0});
        tap(1480, 60, new int[] {0, 0, 1 << GameButtonArt.START, 0, 0, 0, 0});

        controls.setMode(ShinobiControlsView.MODE_MENU);
        // In menu mode the spot that was Attack in a fight reports jump.
        tap(1400, 540, new int[] {1, 0, 0, 0, 0, 0, 0});
        // Anywhere else is START while no help bar is seen.
        tap(800, 300, new int[] {0, 0, 1 << GameButtonArt.START, 0, 0, 0, 0});

        // Leaving a mode lets go of what was held there.
        controls.setMode(ShinobiControlsView.MODE_FIGHT);
        // Jump is held down when the mode changes, and the change alone must release it.
        touch(MotionEvent.ACTION_DOWN, 1260, 640);
        controls.setMode(ShinobiControlsView.MODE_MENU);
        assertArrayEquals(new int[7], state);
    }
}

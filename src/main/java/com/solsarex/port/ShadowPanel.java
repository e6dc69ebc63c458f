/*
 * Provides a small round emblem that can be dragged anywhere over the screen and a pop-up menu
 * that opens from it. A tap on the emblem opens or closes the menu. A drag moves the emblem and
 * saves its position in the shared preferences. Menu rows toggle the stats display through Screen,
 * flip the touch-with-controller preference and run its callback, run onTap, or hide the emblem; a
 * later tap on the hidden emblem restores it. dispatchTouchEvent lets downs outside the emblem and
 * menu pass through, and a down outside an open menu closes it and consumes the rest of that
 * gesture. wake, fade and the delayed menu close all run on one main-thread Handler.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.solsarex.port.s4l.ui.InkMenuView;

final class ShadowPanel extends FrameLayout {

    /**
     * The panel reads and toggles the stats display through this interface in showMenu and pick.
     */
    interface Screen {
        boolean isStatsShown();
        boolean isStretched();
        void setStatsShown(boolean show);
        void setStretched(boolean stretch);
    }

    /**
     * Row indices received by pick and passed to setOn and change; they follow the order of the
     * label array given to the menu in the constructor.
     */
    private static final int ROW_STATS = 0;
    private static final int ROW_EDIT  = 1;
    private static final int ROW_TOUCH = 2;
    private static final int ROW_HIDE  = 3;

    // true = "Touch + controller" (touch buttons stay visible with a controller);
    // false = "Controller only" (hide touch buttons when a controller is present).
    static final String KEY_TOUCH_WITH_CONTROLLER = "touch_with_controller";
    /**
     * Emblem position in panel coordinates; a stored value below 0 (the default -1) makes
     * placeEmblem use the default corner.
     */
    private static final String KEY_EMBLEM_X = "shadow_emblem_x_v2";
    private static final String KEY_EMBLEM_Y = "shadow_emblem_y_v2";
    /**
     * When true the emblem is drawn at alpha 0 but stays laid out and touchable, so a tap on the
     * same spot can restore it.
     */
    private static final String KEY_EMBLEM_HIDDEN = "shadow_emblem_hidden";

    /**
     * Emblem opacity just after any interaction, and after 10 s without one.
     */
    private static final float ALPHA_AWAKE = 0.55f;
    private static final float ALPHA_REST = 0.20f;

    private static final int PURPLE = 0xFFA43CFF;

    private final Runnable onTap;
    private final Runnable onTouchWithController;
    private final Screen screen;
    private final SharedPreferences preferences;

    private final InkMenuView menu;
    private final ImageView emblem;

    /**
     * Goes false as soon as hideMenu starts, while the menu itself stays visible for another 150
     * ms.
     */
    private boolean menuOpen;
    /**
     * Set when a down outside closed the menu, so the moves and up of that same gesture are
     * consumed and do not reach anything else.
     */
    private boolean swallowing;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 650 ms after a toggle so the new state shows before closing; showMenu and hideMenu
     * remove it so a stale close cannot shut a reopened menu.
     */
    private final Runnable closeMenu = this::hideMenu;
    private final Runnable fade = new Runnable() {
        @Override public void run() {
            emblem.animate().alpha(hidden() ? 0f : ALPHA_REST).setDuration(400).start();
        }
    };

    ShadowPanel(Activity activity, Runnable onTap, Runnable onTouchWithController, Screen screen,
            SharedPreferences prefs) {
        super(activity);
        this.onTap = onTap;
        this.onTouchWithController = onTouchWithController;
        this.screen = screen;
        this.preferences = prefs;

        menu = new InkMenuView(activity, PURPLE, "Shadow", "影",
                new String[]{"Show FPS", "Edit buttons", "Touch + controller", "Hide Shadow"},
                new boolean[]{true, false, true, false});
        // Stays GONE, taking no space or touches, until showMenu measures and places it.
        menu.setVisibility(GONE);
        menu.setListener(this::pick);
        addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        emblem = new ImageView(activity);
        emblem.setImageResource(R.drawable.shadow_ll);
        emblem.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(0xCC0B0812);
        badge.setStroke(dp(1.5f), PURPLE);
        emblem.setBackground(badge);
        int pad = dp(2);
        emblem.setPadding(pad, pad, pad, pad);
        addView(emblem, new LayoutParams(dp(30), dp(30)));
        emblem.setOnTouchListener(new EmblemDrag());
        // Deferred because placement reads getWidth and getHeight, which are 0 until the panel has
        // been laid out.
        post(this::placeEmblem);
        wake();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();
        final boolean down = e.getActionMasked() == MotionEvent.ACTION_DOWN;
        // Hit tests use getX/getY, which include the translation set by setX/setY, so they follow
        // the dragged emblem and the placed menu.
        final boolean onEmblem = x >= emblem.getX() && x <= emblem.getX() + emblem.getWidth()
                && y >= emblem.getY() && y <= emblem.getY() + emblem.getHeight();
        final boolean onMenu = menuOpen && x >= menu.getX() && x <= menu.getX() + menu.getWidth()
                && y >= menu.getY() && y <= menu.getY() + menu.getHeight();
        // A new down ends swallowing and is handled normally below; any other event is consumed,
        // and up or cancel ends the swallowed gesture.
        if (swallowing) {
            if (down) {
                swallowing = false;
            } else {
                if (e.getActionMasked() == MotionEvent.ACTION_UP
                        || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    swallowing = false;
                }
                return true;
            }
        }
        // A down outside an open menu only closes it; it is consumed so it does not also act on
        // what lies behind.
        if (down && menuOpen && !onEmblem && !onMenu) {
            hideMenu();
            swallowing = true;
            return true;
        }
        // Returning false for a down outside both children means the panel does not take this
        // gesture, so touches reach whatever lies behind it.
        if (down && !onEmblem && !onMenu) {
            return false;
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Cancels a running fade so it cannot overwrite the alpha set here, then restarts the 10 s
     * timer; a hidden emblem stays at 0.
     */
    void wake() {
        emblem.animate().cancel();
        emblem.setAlpha(hidden() ? 0f : ALPHA_AWAKE);
        handler.removeCallbacks(fade);
        handler.postDelayed(fade, 10_000);
    }

    private boolean hidden() {
        return preferences.getBoolean(KEY_EMBLEM_HIDDEN, false);
    }

    private void placeEmblem() {
        float savedX = preferences.getFloat(KEY_EMBLEM_X, -1f);
        float savedY = preferences.getFloat(KEY_EMBLEM_Y, -1f);
        // Default is the top-right corner inset by 4.5% of the height; for a 2400x1080 panel and a
        // 60 px emblem, x = 2400 - 60 - 48.6 = 2291.4 and y is about 1.7.
        float defaultX = getWidth() - emblem.getWidth() - getHeight() * 0.045f;
        float defaultY = getHeight() * 0.0016f;
        boolean useDefault = savedX < 0 || savedY < 0;
        float x = useDefault ? defaultX : savedX;
        float y = useDefault ? defaultY : savedY;
        // Clamping keeps a saved position on screen when the panel has since changed size.
        emblem.setX(Math.max(0, Math.min(x, getWidth() - emblem.getWidth())));
        emblem.setY(Math.max(0, Math.min(y, getHeight() - emblem.getHeight())));
        requestTransparentRegion(emblem);
    }

    private void showMenu() {
        handler.removeCallbacks(closeMenu);
        menu.setOn(ROW_STATS, screen.isStatsShown());
        menu.setOn(ROW_TOUCH, preferences.getBoolean(KEY_TOUCH_WITH_CONTROLLER, false));
        // UNSPECIFIED specs yield the menu's natural size, needed before placing it because a GONE
        // view has no layout size.
        menu.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        float w = menu.getMeasuredWidth();
        float h = menu.getMeasuredHeight();
        float margin = menu.margin();
        // Right-aligns the menu with the emblem and puts it 4 dp below, shifted by the menu's own
        // margin on each axis.
        float x = emblem.getX() + emblem.getWidth() - w + margin;
        float y = emblem.getY() + emblem.getHeight() + dp(4) - margin;
        // If the menu would run past the bottom it flips above the emblem instead; the clamps
        // below keep it on screen either way.
        if (y + h > getHeight()) y = emblem.getY() - dp(4) - h + margin;
        x = Math.max(0, Math.min(x, getWidth() - w));
        y = Math.max(0, Math.min(y, getHeight() - h));
        menu.setX(x);
        menu.setY(y);
        menu.setVisibility(VISIBLE);
        // Emblem centre in the menu's own coordinates, clamped to the menu bounds, given to open
        // as its origin point.
        float originX = Math.max(0, Math.min(emblem.getX() + emblem.getWidth() / 2f - x, w));
        float originY = Math.max(0, Math.min(emblem.getY() + emblem.getHeight() / 2f - y, h));
        menu.open(originX, originY);
        menuOpen = true;
        requestTransparentRegion(menu);
    }

    private void hideMenu() {
        handler.removeCallbacks(closeMenu);
        // The pending auto-close is removed before the early return, so it is cancelled even when
        // the menu is already closed.
        if (!menuOpen) return;
        menuOpen = false;
        menu.close();
        handler.postDelayed(() -> {
            // Rechecks menuOpen so a reopen within the 150 ms keeps the menu visible.
            if (!menuOpen) menu.setVisibility(GONE);
        }, 150);
    }

    private void pick(int row) {
        if (row == ROW_STATS) {
            boolean on = !screen.isStatsShown();
            screen.setStatsShown(on);
            menu.change(ROW_STATS, on);
            handler.postDelayed(closeMenu, 650);
        } else if (row == ROW_HIDE) {
            hideMenu();
            // The emblem drops to alpha 0 only when wake runs at the end of pick.
            preferences.edit().putBoolean(KEY_EMBLEM_HIDDEN, true).apply();
            Toast.makeText(getContext(),
                    "Shadow hidden. Tap the same corner to bring it back.",
                    Toast.LENGTH_LONG).show();
        } else if (row == ROW_EDIT) {
            hideMenu();
            onTap.run();
        } else {
            // "Touch + controller" toggle
            boolean wasOn = preferences.getBoolean(KEY_TOUCH_WITH_CONTROLLER, false);
            boolean on = !wasOn;
            // Saved before onTouchWithController runs, so the callback can read the new value from
            // the preferences.
            preferences.edit().putBoolean(KEY_TOUCH_WITH_CONTROLLER, on).apply();
            Toast.makeText(getContext(),
                    on ? "Touch + controller: keep touch buttons visible when a controller is connected."
                       : "Controller only: hide touch buttons when a controller is connected.",
                    Toast.LENGTH_SHORT).show();
            onTouchWithController.run();
            menu.change(ROW_TOUCH, on);
            handler.postDelayed(closeMenu, 650);
        }
        wake();
    }

    /**
     * Uses raw screen coordinates for the deltas so they are unaffected by the emblem moving under
     * the finger.
     */
    private final class EmblemDrag implements View.OnTouchListener {
        private float startX, startY, downRawX, downRawY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    startX = v.getX();
                    startY = v.getY();
                    downRawX = e.getRawX();
                    downRawY = e.getRawY();
                    wake();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downRawX;
                    float dy = e.getRawY() - downRawY;
                    // Manhattan distance against 8 dp: at density 2, dx = 10 px and dy = 8 px give
                    // 18 > 16, so a drag starts and stays one until the next down.
                    if (Math.abs(dx) + Math.abs(dy) > dp(8)) dragging = true;
                    if (dragging) {
                        float x = Math.max(0, Math.min(startX + dx, getWidth() - v.getWidth()));
                        float y = Math.max(0, Math.min(startY + dy, getHeight() - v.getHeight()));
                        v.setX(x);
                        v.setY(y);
                        requestTransparentRegion(v);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    // A drag only saves its position; a tap on a hidden emblem only restores it
                    // and does not open the menu.
                    if (dragging) {
                        preferences.edit()
                                .putFloat(KEY_EMBLEM_X, v.getX())
                                .putFloat(KEY_EMBLEM_Y, v.getY())
                                .apply();
                    } else if (hidden()) {
                        preferences.edit().putBoolean(KEY_EMBLEM_HIDDEN, false).apply();
                        Toast.makeText(getContext(), "Shadow restored.", Toast.LENGTH_SHORT).show();
                    } else if (menuOpen) {
                        hideMenu();
                    } else {
                        showMenu();
                    }
                    wake();
                    return true;
            }
            // Other actions, cancel included, are consumed without a change, so a cancelled drag
            // leaves the emblem moved but does not save the position.
            return true;
        }
    }

    /**
     * Converts dp to whole pixels, e.g. 30 dp at density 2.75 gives 82.5, rounded to 83.
     */
    private int dp(float d) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                getResources().getDisplayMetrics()));
    }
}

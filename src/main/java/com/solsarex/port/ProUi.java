/*
 * Builds the views shared by the Pro screens: a dark window, a two-column settings layout laid
 * over a ProBackdrop, outlined buttons, styled text and rounded backgrounds. screen calls setup
 * first, then builds the intro column and the scrolling list and makes the backdrop the content
 * view. button builds on text, outlined and pressable, and sizes pass through dp so they scale
 * with screen density.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared look of the "Pro" screens: faces, text, rounded backgrounds, press feedback and layout. */
final class ProUi {
    /**
     * Built once when the class loads and shared by the views that use them.
     */
    static final Typeface CONDENSED = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    static final Typeface DISPLAY = Typeface.create("sans-serif", Typeface.BOLD);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);

    private ProUi() {
    }

    /** Dark, full-screen window with the Pro background behind the content. */
    static void setup(Activity activity) {
        Window window = activity.getWindow();
        // The bars and the decor view take the same colour, so no lighter band shows around or
        // behind the content.
        window.setStatusBarColor(0xFF07090D);
        window.setNavigationBarColor(0xFF07090D);
        window.getDecorView().setBackgroundColor(0xFF07090D);
    }

    /**
     * Sets up a Pro settings screen: the intro column (counter, title, about, then the buttons at
     * its foot) beside the scrolling {@code list}, over the backdrop, which is returned for the
     * activity's resume and pause.
     */
    static ProBackdrop screen(Activity activity, String counter, String title, String about,
                              LinearLayout list, View... buttons) {
        setup(activity);
        ProBackdrop backdrop = new ProBackdrop(activity, R.raw.pro_backdrop, true, 0.42f);
        LinearLayout content = new LinearLayout(activity);
        content.setPadding(dp(activity, 22), dp(activity, 22), dp(activity, 22), dp(activity, 22));
        LinearLayout intro = new LinearLayout(activity);
        intro.setOrientation(LinearLayout.VERTICAL);
        TextView counterView = text(activity, counter, 11f, 0xFFFFA04D, CONDENSED);
        counterView.setLetterSpacing(.14f);
        intro.addView(counterView);
        intro.addView(text(activity, title, 26f, 0xFFF2F4F8, DISPLAY));
        LinearLayout.LayoutParams aboutParams = new LinearLayout.LayoutParams(-1, -2);
        aboutParams.topMargin = dp(activity, 8);
        intro.addView(text(activity, about, 14f, 0xFF9AA3B2, REGULAR), aboutParams);
        // This zero-height spacer with weight 1 takes the column's spare height, which pushes the
        // buttons added after it to the column's foot.
        intro.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1f));
        for (View button : buttons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.topMargin = dp(activity, 8);
            intro.addView(button, params);
        }
        // Width 0 with weights 0.42 and 0.58 splits the row's width between intro and list in that
        // ratio. The row itself keeps LinearLayout's default horizontal orientation.
        content.addView(intro, new LinearLayout.LayoutParams(0, -1, 0.42f));
        // Forced to vertical so the caller's rows stack, whatever orientation the list had before.
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        content.addView(scroll, new LinearLayout.LayoutParams(0, -1, 0.58f));
        backdrop.addContent(content, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(backdrop);
        return backdrop;
    }

    /** An outlined, pressable button of the Pro screens. */
    static TextView button(Context context, String label) {
        TextView view = text(context, label, 14f, 0xFFF2F4F8, MEDIUM);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 18), dp(context, 10), dp(context, 18), dp(context, 10));
        // Rounded fill with a thin, translucent white outline. A new drawable is made for each
        // button, so buttons share no drawable state.
        view.setBackground(outlined(0xFF1A2030, dp(context, 22), dp(context, 1), 0x1FFFFFFF));
        pressable(view);
        return view;
    }

    static TextView text(Context context, String text, float sizeSp, int color, Typeface face) {
        TextView view = new TextView(context);
        view.setText(text);
        // The size is in sp, so it also follows the user's font scale setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(face);
        return view;
    }

    /**
     * Returns a new GradientDrawable on each call, which lets outlined cast the result and add a
     * stroke to it.
     */
    static Drawable rounded(int color, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    static Drawable outlined(int fill, int radiusPx, int strokePx, int strokeColor) {
        GradientDrawable drawable = (GradientDrawable) rounded(fill, radiusPx);
        drawable.setStroke(strokePx, strokeColor);
        return drawable;
    }

    /** Dims and shrinks the view slightly while it is pressed. */
    static void pressable(View view) {
        // setOnTouchListener replaces any touch listener already set on the view.
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            boolean down = action == MotionEvent.ACTION_DOWN;
            // UP and CANCEL both restore the view, so a cancelled gesture doesn't leave it dimmed
            // and shrunk.
            if (down || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(down ? 0.7f : 1f);
                v.setScaleX(down ? 0.97f : 1f);
                v.setScaleY(down ? 0.97f : 1f);
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false;
        });
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 22dp is 60.5 pixels and becomes 61.
     */
    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

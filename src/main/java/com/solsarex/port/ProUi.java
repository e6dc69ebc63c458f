package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/** Shared look of the "Pro" screens: faces, text, rounded backgrounds and press feedback. */
final class ProUi {
    static final Typeface CONDENSED = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    static final Typeface DISPLAY = Typeface.create("sans-serif", Typeface.BOLD);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);

    private ProUi() {
    }

    /** Dark, full-screen window with the Pro background behind the content. */
    static void setup(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(0xFF07090D);
        window.setNavigationBarColor(0xFF07090D);
        window.getDecorView().setBackgroundColor(0xFF07090D);
    }

    static TextView text(Context context, String text, float sizeSp, int color, Typeface face) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(face);
        return view;
    }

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
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            boolean down = action == MotionEvent.ACTION_DOWN;
            if (down || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(down ? 0.7f : 1f);
                v.setScaleX(down ? 0.97f : 1f);
                v.setScaleY(down ? 0.97f : 1f);
            }
            return false;
        });
    }

    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

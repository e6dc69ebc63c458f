/*
 * Builds a small, bold, letter-spaced single-line label with a trailing arrow that responds to
 * clicks, and leaves its placement on a screen to static native entry points. attach() sends a
 * FrameLayout root to a() and every other root to b() after a cast to LinearLayout, so a root of
 * any other type throws ClassCastException out of attach(). If the native side cannot be linked,
 * the UnsatisfiedLinkError is logged and the screen carries on without the label. The click,
 * window-insets and layout-change callbacks are native, as are p and the string source d, so the
 * Java side only sets up the view's appearance.
 */
package com.solsarex.port.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import np.dcc.protect.EntryPoint;

/** A compact website link label. */
public final class WebsiteLinkView extends TextView implements View.OnClickListener, View.OnApplyWindowInsetsListener, View.OnLayoutChangeListener {
    static {
        // Runs once when the class is initialized, before any constructor, static method or native
        // method of the class can be used.
        EntryPoint.stub(21);
    }

    private int lastInsetTop, lastInsetBottom;

    /**
     * Private, so only code of this class creates instances. The text is d(labelCodes) followed by
     * two spaces and an up-right arrow; the content description reuses d(labelCodes) without the
     * arrow and adds ", open website".
     */
    private WebsiteLinkView(Activity activity) {
        super(activity);
        setText(d(labelCodes) + "  \u2197");
        // setTextSize(float) takes scaled pixels, so the label follows the user's font size
        // setting.
        setTextSize(10.5f);
        setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        setLetterSpacing(0.12f);
        setTextColor(0xffdfb27e);
        // The shadow radius and its downward offset go through p, and the shadow colour is black
        // at alpha 0xCC.
        setShadowLayer(p(2f), 0, p(1f), 0xcc000000);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setPadding(p(6f), 0, p(6f), 0);
        setContentDescription(d(labelCodes) + ", open website");
        setOnClickListener(this);
        // Focusable, so the link can be reached and activated without touch.
        setFocusable(true);
        TypedValue ripple = new TypedValue();
        // resolveAttribute returns false when the theme lacks the borderless selectable
        // background, and the view then keeps no background.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true))
            setBackgroundResource(ripple.resourceId);
    }

    /**
     * Adds the link to a FrameLayout root through a, or to a LinearLayout root through b. Without
     * the protector's native library they are not registered: the link is then left out and the
     * screen opens without it.
     */
    public static void attach(Activity activity, android.view.ViewGroup root) {
        try {
            if (root instanceof FrameLayout) a(activity, (FrameLayout) root);
            else b(activity, (LinearLayout) root);
        } catch (UnsatisfiedLinkError e) {
            // Only this error is caught and logged as a warning; other exceptions still leave
            // attach().
            android.util.Log.w("naruto", "website link: " + e);
        }
    }

    /** Adds the link to a FrameLayout root. */
    public static native void a(Activity activity, FrameLayout root);
    /** Adds the link to a LinearLayout root. */
    public static native void b(Activity activity, LinearLayout root);
    /**
     * The constructor registers this view as its own click listener, so taps arrive in this native
     * method.
     */
    @Override public native void onClick(View view);
    @Override public native WindowInsets onApplyWindowInsets(View view, WindowInsets insets);
    @Override public native void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);
    private native void e();
    /** Converts dp to pixels. */
    private native int p(float dp);

    private static final int[] keyBytes = {0xb6, 0x77, 0x44, 0x10, 0x55, 0x59, 0x42, 0x05, 0x1a, 0x31, 0x51, 0xcb, 0x8c, 0x57, 0xea, 0x8e};
    private static final int[] shiftBytes = {0x60, 0x8c, 0x48, 0x09, 0xdf, 0x4d, 0x35, 0x51, 0xba, 0x8b, 0xec, 0xa5, 0xb3, 0xcc, 0x91, 0xb0};
    private static final int[] labelCodes = {0x63, 0x04, 0xe2, 0x80, 0xbf, 0x74, 0xe2, 0xea, 0xa0, 0x49, 0x3a, 0x3a, 0xb5, 0x7f, 0x49, 0xef};
    private static final int[] payloadCodes = {0x3d, 0x27, 0xe9, 0xde, 0x6e, 0x3e, 0x1a, 0x76, 0xf0, 0xca, 0xb1, 0x4b, 0x1c, 0x91, 0xa3, 0x95, 0xba, 0xeb, 0x4e, 0xdb, 0x96, 0x27, 0x2e, 0x3e, 0xee, 0x07, 0x74, 0xcb, 0x92, 0xfd, 0x6b, 0x12};

    private static native byte[] c(int[] codes, int key);
    private static native String d(int[] codes);
}

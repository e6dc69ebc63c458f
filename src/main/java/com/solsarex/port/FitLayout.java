/*
 * Lays out only its first child, measured at full width with unbounded height, and shrinks it by
 * one uniform scale when it is taller than the space offered. The scale is at least 0.5, and the
 * child is centred vertically. onMeasure computes the scale field and onLayout applies it, so
 * layout depends on the preceding measure pass.
 */
package com.solsarex.port;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its first child at natural height and shrinks it uniformly (down to half)
 * when the available height is insufficient, centering it vertically.
 */
public class FitLayout extends ViewGroup {
    /**
     * Written by onMeasure and read by onLayout; 1 means no shrinking.
     */
    private float scale = 1f;
    public FitLayout(Context context) { super(context); setClipChildren(false); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (child == null || child.getVisibility() == GONE) {
            setMeasuredDimension(width, height);
            return;
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measures the natural height at the exact available width.
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        int natural = child.getMeasuredHeight();
        scale = 1f;
        if (height > 0 && natural > height) {
            // Example: height 800, natural 1000 gives scale 0.8, and the child is re-measured at
            // width/0.8 so it still spans the full width after scaling; a ratio below 0.5 is
            // clamped, and the child then overflows unclipped.
            scale = Math.max(0.5f, height / (float) natural);
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(width / scale), MeasureSpec.EXACTLY), unspecified);
        }
        setMeasuredDimension(width, height > 0 ? height : Math.round(child.getMeasuredHeight() * scale));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0); if (child == null) return;
        int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
        child.layout(0, 0, width, height);
        // Scaling pivots on the top-left corner, so the vertical translation alone decides the
        // centring; it is 0 when the scaled child is taller than the view.
        child.setPivotX(0f); child.setPivotY(0f);
        child.setScaleX(scale); child.setScaleY(scale);
        child.setTranslationY(Math.max(0f, ((bottom - top) - height * scale) / 2f));
    }
}

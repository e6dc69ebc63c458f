/*
 * Draws a two-state toggle from a position value where 0 is off and 1 is on, while the on field
 * holds the logical state. A release of a touch flips on, plays haptic feedback, animates position
 * with an overshoot and notifies the listener; setOn animates without overshoot and without
 * notifying. Each frame blends the track, edge, knob and core colors by the clamped position.
 */
package com.solsarex.port;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/** Two-state neon switch drawn with canvas: a capsule track with glow and
 *  edge, and a knob with a core that slides between the ends, with an
 *  overshoot when tapped. */
public class TriggerSwitch extends View {

    public interface Listener {
        void onChanged(boolean on);
    }

    private final float density;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path diamond = new Path();
    private boolean on;
    /**
     * Can go past 0 or 1 while the overshoot runs; onDraw clamps it before use.
     */
    private float position;
    private Listener listener;

    public TriggerSwitch(Context context, boolean initialOn) {
        super(context);
        on = initialOn;
        position = initialOn ? 1f : 0f;
        density = context.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.FILL);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1f, 1.2f * density));
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(5f * density);
        knob.setStyle(Paint.Style.FILL);
        core.setStyle(Paint.Style.FILL);
    }

    public void setListener(Listener value) {
        listener = value;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean value) {
        // Setting the current value does nothing, and this path never calls the listener.
        if (on == value) return;
        on = value;
        slideTo(value ? 1f : 0f, 280, null);
    }

    private void slideTo(float target, long duration, OvershootInterpolator interpolator) {
        // The animation starts from the current position, so a slide begun mid-animation continues
        // from where the knob is.
        ValueAnimator animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration(duration);
        if (interpolator != null) animator.setInterpolator(interpolator);
        animator.addUpdateListener(anim -> {
            position = (float) anim.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Ignores the parent's measure specs and always asks for 54 by 30 dp.
        setMeasuredDimension((int) (54 * density), (int) (30 * density));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Toggling happens on release; returning true for every event, ACTION_DOWN included, is
        // what lets the view receive the later ACTION_UP.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            on = !on;
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            slideTo(on ? 1f : 0f, 280, new OvershootInterpolator(1.6f));
            if (listener != null) listener.onChanged(on);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Clamped so an overshoot value such as 1.08 draws as fully on.
        float progress = Math.max(0f, Math.min(1f, position));

        // Capsule track
        float pad = 4 * density;
        // Inset 4 dp at the sides and 5 dp top and bottom; at the measured 54 by 30 dp this gives
        // a 46 by 20 dp capsule with a 10 dp end radius.
        rect.set(pad, pad + density, width - pad, height - pad - density);
        float radius = rect.height() / 2f;
        // Glow is skipped when the switch is almost off.
        if (progress > 0.02f) {
            glow.setColor(NbStyle.fade(NbStyle.NEON, 0.30f * progress));
            canvas.drawRoundRect(rect, radius, radius, glow);
        }
        track.setColor(NbStyle.blend(NbStyle.trackOff, NbStyle.mid, progress));
        canvas.drawRoundRect(rect, radius, radius, track);
        edge.setColor(NbStyle.blend(NbStyle.fade(NbStyle.textDim, 0.67f),
                NbStyle.edgeOn, progress));
        canvas.drawRoundRect(rect, radius, radius, edge);

        // Knob travels between the capsule's rounded ends
        float inset = radius;
        float domeRadius = rect.height() / 2f - 2f * density;
        // The knob center runs from left + radius to right - radius. With the 46 dp capsule
        // starting at 4 dp, the travel is 26 dp, so progress 0.5 gives 4 + 10 + 13 = 27 dp, the
        // middle. The dome radius is 10 - 2 = 8 dp.
        float domeX = rect.left + inset + (rect.width() - inset * 2) * progress;
        float centerY = height / 2f;

        // Dome
        knob.setColor(NbStyle.blend(0xFF6B5A7A, 0xFF1A0A00, progress));
        canvas.drawCircle(domeX, centerY, domeRadius, knob);
        core.setColor(NbStyle.blend(NbStyle.coreOff, NbStyle.hot, progress));
        canvas.drawCircle(domeX, centerY, domeRadius * 0.38f, core);
    }
}

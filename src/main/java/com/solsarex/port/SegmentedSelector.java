/*
 * Draws a row of equal-width segments inside a slanted track, each with a label and an optional
 * hint, and lets the user pick one by tapping. A tap or setSelectedQuiet updates the selected
 * index at once. The float highlight then animates toward that index with a slight overshoot, and
 * onDraw places the highlighted cell and blends text colors from it. onSizeChanged must run before
 * drawing, because it sizes the text and builds the track path and gradient shaders that onDraw
 * reuses. Only a tap notifies the listener.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

public class SegmentedSelector extends View {

    public interface Listener { void onSelected(int idx); }

    private final String[] labels;
    private final String[] hints;
    /**
     * Base hint color per segment, indexed like labels, so it needs at least labels.length
     * entries. When null, a fixed default color is used.
     */
    private int hintColors[];
    private boolean compact;
    /**
     * Zero or less means onMeasure picks a default height from hints and compact.
     */
    private float heightDp;
    private float labelSp = 14.5f;
    private float hintSp = 10.5f;
    private int selected;
    /**
     * Fractional position of the drawn cell, trailing selected during the animation. For example,
     * 1.5 puts the cell halfway between segments 1 and 2.
     */
    private float highlight;
    private Listener listener;
    private final float density;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), trackEdge = new Paint(Paint.ANTI_ALIAS_FLAG),
            divider = new Paint(Paint.ANTI_ALIAS_FLAG),
            fill = new Paint(Paint.ANTI_ALIAS_FLAG), sheen = new Paint(Paint.ANTI_ALIAS_FLAG),
            glow = new Paint(Paint.ANTI_ALIAS_FLAG),
            edge = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG),
            hint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trackPath = new Path(), cut = new Path();

    /**
     * labels must be non-null, since its length sets the segment count. A non-null hints array
     * switches to two-line text and needs at least as many entries. highlight starts equal to
     * selected, so nothing animates at first.
     */
    public SegmentedSelector(Context c, String[] labels, String[] hints, int selected) {
        super(c);
        this.labels = labels;
        this.hints = hints;
        this.selected = selected;
        highlight = selected;
        density = c.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.FILL);
        trackEdge.setStyle(Paint.Style.STROKE);
        trackEdge.setStrokeWidth(Math.max(1f, density));
        trackEdge.setColor(NbStyle.TRACK_EDGE);
        divider.setStyle(Paint.Style.STROKE);
        divider.setStrokeWidth(Math.max(1f, density * .8f));
        divider.setColor(0x60FFB347);
        fill.setStyle(Paint.Style.FILL);
        sheen.setStyle(Paint.Style.FILL);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeJoin(Paint.Join.ROUND);
        glow.setStrokeWidth(5f * density);
        glow.setColor(NbStyle.fade(NbStyle.glowc, .27f));
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeJoin(Paint.Join.MITER);
        edge.setStrokeWidth(Math.max(1f, density * 1.2f));
        edge.setColor(NbStyle.edgeOn);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        label.setLetterSpacing(0.05f);
        hint.setTextAlign(Paint.Align.CENTER);
        hint.setTypeface(Typeface.create("sans-serif-condensed", hints != null ? Typeface.BOLD : Typeface.NORMAL));
    }

    public void setListener(Listener l) { listener = l; }

    /**
     * Only redraws, because colors do not change the size.
     */
    public void setHintColors(int colors[]) {
        hintColors = colors;
        invalidate();
    }

    /**
     * Relayouts, because compact changes the measured height.
     */
    public void setCompact(boolean c) {
        compact = c;
        requestLayout();
    }

    public void setLook(float heightDp, float labelSp, float hintSp) {
        this.heightDp = heightDp;
        this.labelSp = labelSp;
        this.hintSp = hintSp;
        requestLayout();
        // A relayout at the same size may not call onSizeChanged, so it is called directly to
        // recompute text sizes and shaders once the view has a width.
        if (getWidth() > 0) onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    public int getSelected() { return selected; }

    /**
     * Clamps into range first, so 7 with three labels becomes 2. An unchanged index returns
     * without animating. Unlike a tap, the listener is never called.
     */
    public void setSelectedQuiet(int i) {
        i = Math.max(0, Math.min(labels.length - 1, i));
        if (i == selected) return;
        android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(highlight, i);
        a.setDuration(320);
        a.setInterpolator(new android.view.animation.OvershootInterpolator(1.1f));
        a.addUpdateListener(va -> {
            highlight = (float) va.getAnimatedValue();
            invalidate();
        });
        a.start();
        selected = i;
    }

    @Override
    protected void onMeasure(int w, int h) {
        // Width is the spec size as given. The default height is 50dp with hints (42 compact) and
        // 38dp without (32 compact). For example, hints at density 2 and not compact gives 100 px.
        float def = heightDp > 0 ? heightDp : (hints != null ? (compact ? 42 : 50) : (compact ? 32 : 38));
        setMeasuredDimension(MeasureSpec.getSize(w), (int) (def * density));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            // Segment index from x. With width 300 and 3 labels each slot is 100 px, so x=250
            // gives 2. The clamp covers a release outside the view.
            int i = (int) (e.getX() / (getWidth() / (float) labels.length));
            i = Math.max(0, Math.min(labels.length - 1, i));
            if (i != selected) {
                select(i);
                performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }
        // Returning true for every event keeps the gesture coming to this view, so the final
        // ACTION_UP arrives.
        return true;
    }

    /**
     * The caller has already ruled out the current index. The listener runs after selected is set,
     * so getSelected inside the callback returns the new index.
     */
    private void select(int i) {
        android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(highlight, i);
        a.setDuration(320);
        a.setInterpolator(new android.view.animation.OvershootInterpolator(1.1f));
        a.addUpdateListener(va -> {
            highlight = (float) va.getAnimatedValue();
            invalidate();
        });
        a.start();
        selected = i;
        if (listener != null) listener.onSelected(i);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Shrink the text (down to 60%) so the widest label or hint fits its slot.
        boolean many = labels.length > 4;
        // More than four segments take 1sp off both sizes. maxW is the slot width minus 18dp. For
        // example, w=600 with 3 labels at density 2 gives 164 px. Widest text of 205 px scales by
        // 0.8, but 400 px would need 0.41 and is held at 0.6. A non-positive maxW skips shrinking.
        float ls = labelSp - (many ? 1f : 0f), hs = hintSp - (many ? 1f : 0f);
        float labelPx = ls * density;
        float hintPx = hs * density;
        float maxW = (float) w / labels.length - 18 * density;
        label.setTextSize(labelPx);
        hint.setTextSize(hintPx);
        float need = 0;
        for (String s : labels) need = Math.max(need, label.measureText(s));
        if (hints != null) for (String s : hints) need = Math.max(need, hint.measureText(s));
        if (maxW > 0 && need > maxW) {
            float k = Math.max(0.6f, maxW / need);
            label.setTextSize(labelPx * k);
            hint.setTextSize(hintPx * k);
        }
        // The chamfer is 20% of the height. The top edge starts p in from the left and the bottom
        // ends p short of the right, so h=100 makes a 20 px slant.
        float p = .2f * h;
        trackPath.reset();
        trackPath.moveTo(p, 0);
        trackPath.lineTo(w, 0);
        trackPath.lineTo(w - p, h);
        trackPath.lineTo(0, h);
        trackPath.close();
        // Gradients span the height, so they are rebuilt on every size change.
        track.setShader(new LinearGradient(0, 0, 0, h, new int[]{NbStyle.TRACK1, NbStyle.TRACK2}, null,
                Shader.TileMode.CLAMP));
        fill.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{NbStyle.hot, NbStyle.mid, NbStyle.dark}, new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP));
        sheen.setShader(new LinearGradient(0, 0, 0, h * .5f, new int[]{0x40FFFFFF, 0x00FFFFFF}, null,
                Shader.TileMode.CLAMP));
    }

    // Slanted cell shape matching the track's chamfer.
    private void cutShape(RectF r, float slant, Path out) {
        // Reuses the caller's path instead of allocating one each frame.
        out.reset();
        out.moveTo(r.left + slant, r.top);
        out.lineTo(r.right, r.top);
        out.lineTo(r.right - slant, r.bottom);
        out.lineTo(r.left, r.bottom);
        out.close();
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float cw = w / labels.length, p = .2f * h;
        c.drawPath(trackPath, track);
        c.drawPath(trackPath, trackEdge);
        for (int i = 1; i < labels.length; i++) {
            float dx = i * cw;
            // Dividers sit on slot boundaries, shifted half a chamfer each way so they lean with
            // the track, running from 18% to 82% of the height.
            c.drawLine(dx + .5f * p, h * .18f, dx - .5f * p, h * .82f, divider);
        }
        // The slant is taken on the inner height, so the cell's sides stay parallel to the
        // track's. The overshoot can push the cell briefly past the last or first slot.
        float pad = 3 * density, slant = .2f * (h - 2 * pad);
        RectF cell = new RectF(highlight * cw + pad * .6f, pad, (highlight + 1) * cw - pad * .6f, h - pad);
        cutShape(cell, slant, cut);
        // The glow stroke goes first, so the fill covers its inner half. The sheen and edge then
        // go on top.
        c.drawPath(cut, glow);
        c.drawPath(cut, fill);
        c.drawPath(cut, sheen);
        c.drawPath(cut, edge);
        for (int i = 0; i < labels.length; i++) {
            // t is 1 for a segment right under the cell and falls linearly to 0 one slot away. For
            // example, highlight 1.25 gives segment 1 t=0.75, segment 2 t=0.25, and all others 0.
            float cx = cw * (i + .5f), t = Math.max(0, 1f - Math.abs(highlight - i));
            label.setColor(NbStyle.blend(NbStyle.LABEL_OFF, NbStyle.onText, t)); // LABEL_OFF to NbStyle.onText
            if (hints != null) {
                int base = hintColors != null ? hintColors[i] : 0xFF8F8370;
                // The hint color moves from its base toward an onText and LABEL_OFF mix as the
                // cell arrives.
                hint.setColor(NbStyle.blend(base, NbStyle.blend(NbStyle.onText, NbStyle.LABEL_OFF, .35f), t));
                c.drawText(labels[i], cx, (h * .47f), label);
                c.drawText(hints[i], cx, (h * .83f), hint);
            } else {
                // Subtracting the average of ascent and descent centers the glyphs vertically,
                // since drawText positions the baseline.
                c.drawText(labels[i], cx, h / 2f - (label.descent() + label.ascent()) / 2f, label);
            }
        }
    }
}

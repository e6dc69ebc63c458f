/*
 * Paints a neon-styled hexagonal button. onBoundsChange builds the outline, inner line and cut
 * paths and the gradient shaders each time the bounds change. draw only reuses those cached
 * objects: it paints three glow strokes, then the fill, sheen, inner line, cuts and rim, in that
 * order. setPulse and setPressedLook change the glow strength and ask for a redraw, and the
 * pressed look replaces the pulse with full strength.
 */
package com.solsarex.port;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** The button drawn as a hexagonal shape: a vertical {@link NbStyle} gradient fill,
 *  a glossy top, a layered neon glow, an inset inner line, three small cut
 *  triangles near the bottom right and a gradient rim. */
final class NbButtonDrawable extends Drawable {

    private final float unit;
    /**
     * Inset of 9 units on every side. The widest glow stroke is 15 units wide and centred on the
     * outline, so 7.5 units spill outward and still fit inside the bounds.
     */
    final float margin;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private final Path innerLine = new Path();
    private final Path cuts = new Path();

    /**
     * Glow strength, used as a multiplier on the glow alphas. With the default 0.5 the outer pass
     * has alpha factor 0.05 + 0.05 = 0.10.
     */
    private float pulse = 0.5f;
    private boolean pressed;

    NbButtonDrawable(float unit) {
        this.unit = unit;
        this.margin = 9f * unit;

        fill.setStyle(Paint.Style.FILL);
        sheen.setStyle(Paint.Style.FILL);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1f, 1.6f * unit));
        edge.setStrokeJoin(Paint.Join.MITER);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeJoin(Paint.Join.ROUND);
        inner.setStyle(Paint.Style.STROKE);
        inner.setStrokeWidth(Math.max(1f, 1.0f * unit));
        inner.setColor(0x80401400);
        cuts.setFillType(Path.FillType.WINDING);
    }

    void setPulse(float p) {
        pulse = p;
        invalidateSelf();
    }

    void setPressedLook(boolean on) {
        pressed = on;
        invalidateSelf();
    }

    @Override protected void onBoundsChange(Rect b) {
        float l = b.left + margin, t = b.top + margin, r = b.right - margin, bo = b.bottom - margin;
        // skew is the horizontal run of each slanted side, 46% of the height. For a height of 100
        // the top and bottom corners sit 46 in from the left and right tips.
        float h = bo - t, mid = (t + bo) / 2f, skew = h * 0.46f;

        shape.reset();
        shape.moveTo(l + skew, t);
        shape.lineTo(r - skew, t);
        shape.lineTo(r, mid);
        shape.lineTo(r - skew, bo);
        shape.lineTo(l + skew, bo);
        shape.lineTo(l, mid);
        shape.close();

        // The fill goes from hot at the top through mid and dark to deep at the bottom, with dark
        // reached at 80% of the height.
        fill.setShader(new LinearGradient(0, t, 0, bo,
                new int[]{NbStyle.hot, NbStyle.mid, NbStyle.dark, NbStyle.deep},
                new float[]{0f, 0.45f, 0.80f, 1f}, Shader.TileMode.CLAMP));
        sheen.setShader(new LinearGradient(0, t, 0, t + h * 0.5f,
                new int[]{0x40FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        edge.setShader(new LinearGradient(l, 0, r, 0,
                new int[]{NbStyle.glowc, NbStyle.pale, NbStyle.glowc},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));

        // mg keeps the inner line mg inside the top and bottom edges and 1.5·mg inside the side
        // tips. The top and bottom corners also move 0.4·mg inward.
        float mg = unit * 3.6f;
        innerLine.reset();
        innerLine.moveTo(l + skew + mg * 0.4f, t + mg);
        innerLine.lineTo(r - skew - mg * 0.4f, t + mg);
        innerLine.lineTo(r - mg * 1.5f, mid);
        innerLine.lineTo(r - skew - mg * 0.4f, bo - mg);
        innerLine.lineTo(l + skew + mg * 0.4f, bo - mg);
        innerLine.lineTo(l + mg * 1.5f, mid);
        innerLine.close();

        cuts.reset();
        // Three cuts start at 70% of the width and are spaced 7 units apart. Each has a 3.2-unit
        // base on the inner line's bottom and an apex 1.2 units in, at 20% of the height above it.
        float cx = l + (r - l) * 0.70f;
        for (int k = 0; k < 3; k++) {
            float x = cx + k * unit * 7f;
            cuts.moveTo(x, bo - mg);
            cuts.lineTo(x + unit * 3.2f, bo - mg);
            cuts.lineTo(x + unit * 1.2f, bo - mg - h * 0.20f);
            cuts.close();
        }
    }

    @Override public void draw(Canvas canvas) {
        // The path stays empty until bounds have been set, so nothing is drawn before then.
        if (shape.isEmpty()) return;
        // A pressed button always glows at full strength, whatever the current pulse.
        float i = pressed ? 1f : pulse;
        // The glow passes go from widest and faintest to narrowest and brightest. At i = 1 their
        // alpha factors are 0.15, 0.26 and 0.50.
        glow.setColor(NbStyle.fade(NbStyle.NEON, 0.05f + i * 0.10f));
        glow.setStrokeWidth(unit * 15f);
        canvas.drawPath(shape, glow);
        glow.setColor(NbStyle.fade(NbStyle.NEON, 0.10f + i * 0.16f));
        glow.setStrokeWidth(unit * 9f);
        canvas.drawPath(shape, glow);
        glow.setColor(NbStyle.fade(NbStyle.NEON, 0.22f + i * 0.28f));
        glow.setStrokeWidth(unit * 4.5f);
        canvas.drawPath(shape, glow);

        canvas.drawPath(shape, fill);
        canvas.drawPath(shape, sheen);
        canvas.drawPath(innerLine, inner);
        // The inner paint is switched to a fainter fill for the cuts and then restored. Without
        // the restore, the next frame would fill the inner line instead of stroking it.
        inner.setStyle(Paint.Style.FILL);
        inner.setColor(0x40401400);
        canvas.drawPath(cuts, inner);
        inner.setStyle(Paint.Style.STROKE);
        inner.setColor(0x80401400);
        // The rim is drawn last so it sits on top of the fill, sheen and glow.
        canvas.drawPath(shape, edge);
    }

    /**
     * Alpha and colour filters are ignored, and the drawable always reports itself as translucent.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter c) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

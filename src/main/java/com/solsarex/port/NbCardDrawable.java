/*
 * Paints a rounded card panel with a wooden rod on each side. onBoundsChange computes the panel
 * and rod rectangles, the corner radii and the shaders. draw then paints the optional glow, the
 * panel fill, sheen and border, and finally the rods over the panel's side edges. The strong flag
 * chooses a three-colour gradient, a brighter sheen, an edgeOn border and a two-pass neon glow.
 * setPulse scales that glow and asks for a redraw.
 */
package com.solsarex.port;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** The rounded card surface with striped rods on its left and right edges;
 *  strong cards also get a pulsing neon glow around the panel. */
final class NbCardDrawable extends Drawable {

    private final float unit;
    private final boolean strong;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rod = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rodEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panel = new RectF();
    private final RectF left = new RectF();
    private final RectF right = new RectF();

    private float radius;
    private float rodRadius;
    /**
     * Starts at 1, so a strong card shows full glow until setPulse is called.
     */
    private float pulse = 1f;

    /** @param strong true for the glowing, brighter panel look */
    NbCardDrawable(float unit, boolean strong) {
        this.unit = unit;
        this.strong = strong;

        fill.setStyle(Paint.Style.FILL);
        sheen.setStyle(Paint.Style.FILL);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(Math.max(1f, 1.4f * unit));
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeJoin(Paint.Join.ROUND);
        rod.setStyle(Paint.Style.FILL);
        rodEdge.setStyle(Paint.Style.STROKE);
        rodEdge.setStrokeWidth(Math.max(1f, 1.3f * unit));
        rodEdge.setColor(NbStyle.WOOD_EDGE);
    }

    void setPulse(float p) {
        pulse = p;
        invalidateSelf();
    }

    /** The horizontal space the rods reserve on each side of a card. */
    static float rodInset(float unit) {
        // The rods are 7 units wide, so a 4-unit inset lets each rod cover the panel's outer 3
        // units and hide its side border.
        return 4f * unit;
    }

    @Override protected void onBoundsChange(Rect b) {
        float pad = rodInset(unit);
        // The panel is inset 2 units at the top and bottom, while each rod reaches from the
        // bounds' top to its bottom.
        float l = b.left + pad, t = b.top + 2f * unit, r = b.right - pad, bo = b.bottom - 2f * unit;
        float h = bo - t;
        panel.set(l, t, r, bo);
        radius = 4f * unit;
        float rw = 7f * unit;
        // Half the rod width as the radius gives each rod fully rounded ends.
        rodRadius = rw / 2f;
        // Here t - 2·unit equals b.top and bo + 2·unit equals b.bottom.
        left.set(b.left, t - 2f * unit, b.left + rw, bo + 2f * unit);
        right.set(b.right - rw, t - 2f * unit, b.right, bo + 2f * unit);

        // The two arrays have different lengths, which works because null positions spread the
        // colours evenly.
        int[] g = strong
                ? new int[]{NbStyle.strong0, NbStyle.strong1, NbStyle.strong2}
                : new int[]{NbStyle.PANEL1, NbStyle.PANEL2};
        fill.setShader(new LinearGradient(0, t, 0, bo, g, null, Shader.TileMode.CLAMP));
        sheen.setShader(new LinearGradient(0, t, 0, t + h * 0.55f,
                new int[]{strong ? 0x30FFFFFF : 0x12FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        border.setColor(strong ? NbStyle.edgeOn : 0xFF3A2A18);
        // The stripes run light, dark, light, dark, light at 0, 0.3, 0.5, 0.7 and 1 of the panel
        // height. CLAMP carries the end colour into the rod parts above and below the panel.
        rod.setShader(new LinearGradient(0, t, 0, bo,
                new int[]{NbStyle.WOOD, NbStyle.WOOD_DARK, NbStyle.WOOD, NbStyle.WOOD_DARK, NbStyle.WOOD},
                new float[]{0f, 0.3f, 0.5f, 0.7f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override public void draw(Canvas canvas) {
        // The panel stays empty until bounds are set, so draw does nothing before then.
        if (panel.isEmpty()) return;
        if (strong) {
            // The wide faint pass is drawn before the narrow brighter one. At pulse 1 their alpha
            // factors are 0.22 and 0.34.
            glow.setColor(NbStyle.fade(NbStyle.NEON, 0.10f + pulse * 0.12f));
            glow.setStrokeWidth(unit * 7f);
            canvas.drawRoundRect(panel, radius, radius, glow);
            glow.setColor(NbStyle.fade(NbStyle.NEON, 0.18f + pulse * 0.16f));
            glow.setStrokeWidth(unit * 3f);
            canvas.drawRoundRect(panel, radius, radius, glow);
        }
        canvas.drawRoundRect(panel, radius, radius, fill);
        canvas.drawRoundRect(panel, radius, radius, sheen);
        canvas.drawRoundRect(panel, radius, radius, border);
        // The rods are drawn after the border so they lie over the panel's left and right edges.
        canvas.drawRoundRect(left, rodRadius, rodRadius, rod);
        canvas.drawRoundRect(left, rodRadius, rodRadius, rodEdge);
        canvas.drawRoundRect(right, rodRadius, rodRadius, rod);
        canvas.drawRoundRect(right, rodRadius, rodRadius, rodEdge);
    }

    /**
     * Alpha and colour filters are ignored, and the drawable always reports itself as translucent.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter c) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

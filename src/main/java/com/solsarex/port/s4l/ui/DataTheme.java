package com.solsarex.port.s4l.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

/**
 * Ink & gold theme components, all drawn programmatically:
 *
 * <ul>
 *   <li>{@link Backdrop}: a dark gradient field with one ink wash, a slow
 *       gold dial, and leaves drifting down.</li>
 *   <li>{@link Title}: a hand-brush heading on a stroke of ink.</li>
 *   <li>{@link InkProgress}: a horizontal ink-stroke progress bar.</li>
 *   <li>{@link #button}: a label styled over a single ink stroke.</li>
 * </ul>
 */
public final class DataTheme {
    private DataTheme() {}

    // WARN == GOLD: one gold tone.
    public static final int ORANGE = 0xFFE8731F;
    public static final int BONE   = 0xFFF4EEE2;
    public static final int MUTED  = 0xFFC9C5BD;
    public static final int FAINT  = 0xFF9A8F80;
    public static final int WARN   = 0xFFFFB347;
    public static final int GOLD   = 0xFFFFB347;

    public static Typeface body()         { return Ui.body(); }
    public static Typeface bodyBold()     { return Ui.bodyBold(); }
    public static Typeface condensedBold(){ return Ui.condensedBold(); }

    /** The animated page backdrop. */
    public static View backdrop(Context ctx) { return new Backdrop(ctx); }

    /** A screen heading painted in the hand-brush face on a soft ink column. */
    public static View title(Context ctx, String text, float sizeSp) {
        return new Title(ctx, text, sizeSp);
    }

    /** An ink-stroke progress bar; {@link InkProgress#setFraction} sets the
     *  filled portion. */
    public static InkProgress progress(Context ctx) { return new InkProgress(ctx); }

    /** Style a label in place as an ink-stroke button. */
    public static void button(TextView t, boolean primary, int seed) {
        // Spacing and shadow are set in pixels from density; the text size stays in sp.
        float d = t.getResources().getDisplayMetrics().density;
        // Condensed caps; primary reads as bone, secondary a touch quieter.
        t.setTypeface(Ui.condensedBold());
        t.setAllCaps(true);
        t.setLetterSpacing(0.10f);
        t.setTextSize(primary ? 17f : 15f);
        t.setTextColor(primary ? DataTheme.BONE : DataTheme.MUTED);
        // The shadow has a 3dp radius, offset 1dp down.
        t.setShadowLayer(3f * d, 0f, d, 0xCC000000);
        t.setGravity(Gravity.CENTER);
        // At density 2 this is 52px horizontal and 30px vertical.
        int ph = Math.round(26f * d), pv = Math.round(15f * d);
        t.setPadding(ph, pv, ph, pv);
        // Each label gets its own drawable; the seed picks the ink stroke variant.
        t.setBackground(new InkButton(primary, seed, d));
        t.setClickable(true);
    }

    // -----------------------------------------------------------------
    // Backdrop: gradient sky, one ink wash, a slow dial, falling leaves.
    // -----------------------------------------------------------------

    private static final class Backdrop extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path leaf = new Path();

        private Shader sky, glow, scrim;
        private int shaderW, shaderH;

        // Leaves: position/velocity in unit space + per-leaf character.
        private static final int N = 16;
        private final float[] x = new float[N], y = new float[N], vy = new float[N];
        private final float[] sway = new float[N], phase = new float[N], rot = new float[N];
        private final float[] spin = new float[N], size = new float[N];
        private final int[] tint = new int[N];
        private float clock;
        private long last;

        Backdrop(Context ctx) {
            super(ctx);
            line.setStyle(Paint.Style.STROKE);
            // A petal pointed at both ends.
            leaf.moveTo(0f, -1f);
            leaf.quadTo(0.95f, -0.15f, 0f, 1f);
            leaf.quadTo(-0.95f, -0.15f, 0f, -1f);

            // The fixed seed gives every backdrop the same starting layout of leaves.
            Random r = new Random(7);
            for (int i = 0; i < N; i++) {
                x[i] = r.nextFloat();
                y[i] = r.nextFloat(); // seeded across the whole run, not all at top
                // Fall speed is 0.018..0.048 view heights per second, so a leaf takes roughly 21
                // to 56 seconds per screen.
                vy[i] = 0.018f + r.nextFloat() * 0.03f;
                sway[i] = 0.02f + r.nextFloat() * 0.04f;
                phase[i] = r.nextFloat() * 6.28f;
                rot[i] = r.nextFloat() * 360f;
                // Spin is within ±45 degrees per second.
                spin[i] = (r.nextFloat() - 0.5f) * 90f;
                size[i] = 0.6f + r.nextFloat() * 0.9f;
                // Every third leaf is orange.
                tint[i] = (i % 3 == 0) ? ORANGE : 0xFFC93022;
            }
        }

        /**
         * Shaders are rebuilt only when the view size changes.
         */
        private void shaders() {
            int w = getWidth(), h = getHeight();
            if (w == shaderW && h == shaderH && sky != null) return;
            shaderW = w;
            shaderH = h;
            // Sky: dark gradient top to bottom.
            sky = new LinearGradient(0, 0, 0, h,
                    new int[]{0xFF4A220C, 0xFF2A140A, 0xFF0E0A0B},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            // Bloom near the top, fading to fully transparent.
            glow = new RadialGradient(w * 0.62f, h * 0.04f, Math.max(w, h) * 0.75f,
                    new int[]{0xF0FFB347, 0x99D9631A, 0x00000000}, new float[]{0f, 0.38f, 1f},
                    Shader.TileMode.CLAMP);
            // A darkening scrim, deepest at the bottom.
            scrim = new LinearGradient(0, 0, 0, h,
                    new int[]{0x40000000, 0x66000000, 0xAA000000},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Reset the clock so the first frame after reattaching uses 16ms instead of the whole
            // detached time.
            last = 0; // no jump after a reattach
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float dens = getResources().getDisplayMetrics().density;

            long now = SystemClock.uptimeMillis();
            // A stall is capped at 50ms, so leaves never jump more than one frame's worth.
            float dt = last == 0 ? 0.016f : Math.min(0.05f, (now - last) / 1000f);
            last = now;
            clock += dt;

            shaders();

            paint.setShader(sky);
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(glow);
            canvas.drawRect(0, 0, w, h, paint);
            // The shader is cleared so later fills use their own color; a leftover shader would
            // override the leaf tints.
            paint.setShader(null);

            // The ink wash: one quiet enso stroke.
            float bw = Math.max(w, h) * 0.95f;
            // The square is as wide as the larger side, centred at 58% height, so it overhangs the
            // view.
            rect.set(w * 0.5f - bw * 0.5f, h * 0.58f - bw * 0.5f,
                    w * 0.5f + bw * 0.5f, h * 0.58f + bw * 0.5f);
            Ink.field(canvas, Ink.enso(), rect, ORANGE, 0.25f, 0.10f);

            // The dial: two thin gold rings and ticks in slow rotation.
            float cx = w * 0.5f, cy = h * 0.60f;
            float R = Math.min(w, h) * 0.44f;
            line.setColor(GOLD); line.setAlpha(70);
            line.setStrokeWidth(1.6f * dens);
            canvas.drawCircle(cx, cy, R, line);
            line.setAlpha(45);
            canvas.drawCircle(cx, cy, R * 0.86f, line);
            canvas.save();
            // At 4 degrees per second the dial turns once every 90 seconds.
            canvas.rotate(clock * 4f, cx, cy);
            line.setAlpha(60);
            // 36 ticks of 10 degrees make a full circle; every third, 30 degrees apart, is long.
            for (int i = 0; i < 36; i++) {
                float tick = (i % 3 == 0) ? 0.075f : 0.035f;
                canvas.drawLine(cx, cy - R, cx, cy - R * (1f - tick), line);
                canvas.rotate(10f, cx, cy);
            }
            // Undoes both the dial rotation and the 360 degrees added by the tick loop.
            canvas.restore();

            // Scrim so content over the busy art stays comfortable.
            paint.setShader(scrim);
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            // Leaves: fall, drift, and tumble.
            for (int i = 0; i < N; i++) {
                y[i] += vy[i] * dt;
                rot[i] += spin[i] * dt;
                // Leaves respawn just above the top at a random x, so positions after the first
                // wrap differ between runs.
                if (y[i] > 1.08f) { y[i] = -0.08f; x[i] = (float) Math.random(); }
                float px = (x[i] + (float) Math.sin(clock * 0.9f + phase[i]) * sway[i]) * w;
                float py = y[i] * h;
                // The leaf path spans ±1, so at size 1 and density 2 it is 18px from tip to centre
                // and 60% as wide.
                float s = size[i] * 9f * dens;
                paint.setColor(tint[i]);
                paint.setAlpha(i % 2 == 0 ? 190 : 120);
                canvas.save();
                canvas.translate(px, py);
                canvas.rotate(rot[i]);
                canvas.scale(s * 0.6f, s);
                canvas.drawPath(leaf, paint);
                canvas.restore();
            }

            // Schedules the next frame, so the backdrop redraws continuously while it is drawn.
            postInvalidateOnAnimation();
        }
    }

    // -----------------------------------------------------------------
    // Brush headings — rasterized once, reused everywhere.
    // -----------------------------------------------------------------

    private static final class Title extends View {
        private final String text;
        private final float sizeDp;
        private final RectF rect = new RectF();

        Title(Context ctx, String t, float sizeSp) {
            super(ctx);
            // Locale.ROOT keeps the uppercase mapping independent of the device language.
            text = t.toUpperCase(Locale.ROOT);
            sizeDp = sizeSp;
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            float d = getResources().getDisplayMetrics().density;
            // The same cache key is used in onDraw, so measuring builds the mask that drawing
            // reuses.
            BrushText.Glyphs g = BrushText.get(text, sizeDp * d, BrushText.TITLE);
            // Height is the text's ascent plus descent plus 30dp. Width falls back to 100px when
            // unconstrained.
            int h = Math.round(g.ascent + g.descent + 30f * d);
            setMeasuredDimension(resolveSize(100, wSpec), h);
        }

        @Override protected void onDraw(Canvas canvas) {
            float d = getResources().getDisplayMetrics().density;
            int w = getWidth(), h = getHeight();
            BrushText.Glyphs g = BrushText.get(text, sizeDp * d, BrushText.TITLE);
            float avail = w - 40f * d;
            // The heading only shrinks to fit 20dp margins. For example, 300px available and a
            // 400px run give 0.75.
            float scale = Math.min(1f, avail / Math.max(1f, g.width));

            // A soft column of ink so the hand strokes sit on the art without
            // sitting in a box.
            float tw = g.width * scale;
            rect.set(-10f * d, h * 0.12f, tw + 70f * d, h * 0.92f);
            Ink.field(canvas, Ink.stroke(1), rect,
                    Ui.mix(ORANGE, 0xFF000000, 0.12f), 0.25f, 0.92f);

            // Centres the ascent-descent box in the band from 12% to 92% of the height.
            float baseline = h * 0.12f + (h * 0.80f + g.ascent - g.descent) * 0.5f;
            BrushText.draw(canvas, g, 18f * d, baseline, scale, DataTheme.BONE, 1f, 1f, 0.90f);
        }
    }

    // -----------------------------------------------------------------
    // The ink wash bar.
    // -----------------------------------------------------------------

    public static final class InkProgress extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private float fraction;

        InkProgress(Context ctx) {
            super(ctx);
            track.setColor(0x66000000);
        }

        /** Fill fraction, clamped to 0..1 — redraws only on visible change. */
        public void setFraction(float f) {
            // A NaN input stays NaN here and fails the change test below, so the fraction is left
            // unchanged.
            f = Math.max(0f, Math.min(1f, f));
            // Changes of 0.0005 or less do not redraw.
            if (Math.abs(f - fraction) > 0.0005f) { fraction = f; invalidate(); }
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            float d = getResources().getDisplayMetrics().density;
            setMeasuredDimension(resolveSize(100, wSpec), Math.round(34f * d));
        }

        @Override protected void onDraw(Canvas canvas) {
            float d = getResources().getDisplayMetrics().density;
            float w = getWidth(), h = getHeight();
            // The track fills the middle 40% of the height.
            rect.set(0, h * 0.30f, w, h * 0.70f);
            canvas.drawRoundRect(rect, 6f * d, 6f * d, track);
            Ink.field(canvas, Ink.stroke(0), rect, 0xFF3A2A20, 0.26f, 0.55f);
            if (fraction > 0.001f) {
                float x = w * fraction;
                // The fill stroke is laid out at full width and only clipped to the fraction, so
                // its shape does not squash as it grows.
                rect.set(-6f * d, h * 0.08f, 6f * d + w, h * 0.92f);
                int save = canvas.save();
                canvas.clipRect(0, 0, x, h);
                Ink.field(canvas, Ink.stroke(2), rect, ORANGE, 0.23f, 1.0f);
                canvas.restoreToCount(save);
            }
        }
    }

    // -----------------------------------------------------------------
    // Buttons: a single stroke of ink behind the label.
    // -----------------------------------------------------------------

    private static final class InkButton extends Drawable {
        private final boolean primary;
        private final int variant;
        private final float density;
        private final RectF rect = new RectF();
        private boolean pressed;

        InkButton(boolean primary, int variant, float density) {
            this.primary = primary;
            this.variant = variant;
            this.density = density;
        }

        @Override public void draw(Canvas canvas) {
            rect.set(getBounds());
            float d = density;
            // The stroke reaches a little past the bounds.
            rect.inset(-14f * d * 0.35f, -14f * d * 0.25f);
            // The stroke IS the button; pressing lightens it toward white.
            // Primary is orange, secondary dark brown.
            int fill;
            float fillMix;
            if (primary) {
                fill = ORANGE; fillMix = pressed ? 0.20f : 0.05f;
            } else {
                fill = 0xFF2A1C14; fillMix = pressed ? 0.12f : 0f;
            }
            int col = Ui.mix(fill, Ui.WHITE, fillMix);
            float vig = primary ? 1f : 0.92f;
            Ink.field(canvas, Ink.stroke(variant), rect, col, 0.24000001f, vig);

        }

        /**
         * Reports a change, and redraws, only when the pressed state flips.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean p = false;
            for (int s : states) if (s == android.R.attr.state_pressed) p = true;
            if (p != pressed) { pressed = p; invalidateSelf(); return true; }
            return false;
        }

        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Without this the view would not pass press states to the drawable.
         */
        @Override public boolean isStateful() { return true; }
    }
}

package com.solsarex.port.s4l.ui;

import static com.solsarex.port.s4l.ui.Ui.clamp01;
import static com.solsarex.port.s4l.ui.Ui.fbm;
import static com.solsarex.port.s4l.ui.Ui.hash;
import static com.solsarex.port.s4l.ui.Ui.lerp;
import static com.solsarex.port.s4l.ui.Ui.noise;
import static com.solsarex.port.s4l.ui.Ui.smooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Procedural ink sources. Each one is an alpha field, built once in white
 * and drawn with a wetness colour filter.
 */
final class Ink {
    static final float WET = 0.20f;

    private static final Bitmap[] strokes = new Bitmap[3];
    private static Bitmap enso, wash, paper, stamp, splash;

    private Ink() {}

    /** A brush stroke: pointed at the left tip, breaking into dry streaks toward the right end. */
    static Bitmap stroke(int variant) {
        // Maps any int, including negatives, to 0..2. For example, -1 gives 2.
        int v = ((variant % 3) + 3) % 3;
        if (strokes[v] != null) return strokes[v];
        int seed = 31 + v * 17;
        int w = 448, h = 112;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            float cy = (y + 0.5f) / h * 2 - 1;
            for (int x = 0; x < w; x++) {
                float t = (x + 0.5f) / w;
                float width = 0.80f - t * 0.12f + (noise(3.3f * t, 0.5f, seed) - 0.5f) * 0.22f;
                float bristle = noise(2.1f * t, 9.5f, seed) - 0.5f;
                float band = 1 - Math.abs(cy - bristle * 0.12f) / width;
                if (band <= 0) continue;
                float load = noise(4.5f * t + 0.35f * cy, 21f * cy, seed + 3);
                float streak = load - 0.5f;
                band = smooth(0, 0.34f, band + 0.2f * streak);
                // the ink runs out toward the right end
                float wet = 1 - smooth(0.28f, 1f, t) * smooth(0.42f, 0.7f, load) * 0.92f;
                float edge = 1 - smooth(0.8f, 1f, t + streak * 0.34f);          // brush lifts off at the right end
                float tip = smooth(0, 0.045f, t + streak * 0.05f);
                float grain = 0.9f + 0.10f * noise(60f * t, 46f * cy, seed + 5);   // dry rough bristles
                int a = (int) (255 * clamp01(band * wet * edge * tip * grain));
                // Only alpha matters here, because the filter replaces RGB.
                px[y * w + x] = (a << 24) | (a << 16) | (a << 8) | a;
            }
        }
        strokes[v] = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        return strokes[v];
    }

    /** A brushed ring (ensō) that thins out toward the end of the stroke. */
    static Bitmap enso() {
        if (enso != null) return enso;
        int w = 384, h = 128;
        int cx = w / 2, cy = h / 2;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
                float ang = (float) (Math.atan2(dy / 46.08f, dx / 174.72f) / (Math.PI * 2));
                // Rotates where the stroke starts, then wraps the value back into [0, 1).
                ang -= 0.36f; ang -= (float) Math.floor(ang);                 // stroke position along the ring, 0..1
                float wobble = 0.05f * ang + 1 + (noise(3f * ang, 4f, 77) - 0.5f) * 0.03f;
                float nx = dx / (174.72f * wobble), ny = dy / (wobble * 46.08f);
                float r = (float) Math.sqrt(nx * nx + ny * ny);
                // Skipping the centre keeps r away from zero before it is used as a divisor.
                if (r < 0.20f) continue;
                // The divisors are the squares of the ellipse radii 174.72 and 46.08. This is the
                // gradient of r per pixel without the wobble, so dividing by it turns the distance
                // from r = 1 into pixels.
                float cm = (float) Math.sqrt(nx * nx / 30527.078f + ny * ny / 2123.3665f) / r; // radius change per pixel
                float band = Math.abs(r - 1) / cm;
                float brush = lerp(11.5f, 4.2f, smooth(0, 0.9f, ang));
                float b = 1 - band / (brush * (0.85f + 0.30f * noise(9 * ang, 1, 77)));
                if (b <= 0) continue;
                float n = noise(9 * ang, (r - 1) * 34f, 79);
                b = smooth(0, 0.45f, b + 0.25f * (n - 0.5f));
                float wet = 1 - smooth(0.35f, 0.95f, ang) * smooth(0.45f, 0.72f, n) * 0.90f;
                float tip = 1 - smooth(0.88f, 0.95f, ang + (n - 0.5f) * 0.06f);
                float origin = smooth(0, 0.015f, ang);
                int a = (int) (255 * clamp01(b * wet * tip * origin));
                px[y * w + x] = (a << 24) | (a << 16) | (a << 8) | a;
            }
        }
        enso = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        return enso;
    }

    /** A dark wash that fades out toward the right and softens at the top edge. */
    static Bitmap wash() {
        if (wash != null) return wash;
        int n = 256;
        int[] px = new int[n * n];
        for (int y = 0; y < n; y++) {
            float cy = (y + 0.5f) / n;
            for (int x = 0; x < n; x++) {
                float cx = (x + 0.5f) / n;
                float cloud = 1 - smooth(0.1f, 1f, cx + 0.3f * (fbm(2.2f * cx, 3.1f * cy, 5) - 0.5f));
                float w = (float) Math.pow(cloud, 1.15f) * (0.93f + 0.07f * noise(1.5f * cx, 38f * cy, 6));
                w *= smooth(0, 0.1f, cy + 0.05f * (noise(5 * cx, 2f, 5) - 0.5f));
                // One level of hash noise in either direction breaks up banding in the 8-bit
                // alpha.
                w += (hash(x, y, 5) - 0.5f) * (2f / 255f);
                int a = (int) (255 * clamp01(w));
                // Integer division scales the channels down to (11, 10, 16) at a = 255.
                px[y * n + x] = (a << 24) | ((a * 11 / 255) << 16) | ((a * 10 / 255) << 8) | (a * 16 / 255);
            }
        }
        wash = Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888);
        return wash;
    }

    /** Seamless paper texture with soft mottling, fibres and rare dark specks. */
    static Bitmap paper() {
        if (paper != null) return paper;
        int n = 256, r = 236, g = 222, b = 190;
        int[] px = new int[n * n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                float u = 8f * x / n, v = 8f * y / n;
                // u and v run over 0..8, one full period, so the tile wraps across its 256 pixels.
                float broad = tile(u, v, 8, 91, 1, 1);
                // 0.6u spans 0..4.8 and 9v spans 0..72, which are exactly this tile's periods, so
                // the fibres wrap too.
                float flecks = tile(0.6f * u, 9f * v, 4.8f, 72f, 94);
                // About 0.25% of pixels get a speck at 82% brightness.
                float foxing = hash(x, y, 100) > 0.9975f ? 0.82f : 1f;
                float lit = (0.93f + 0.07f * broad - 0.05f * smooth(0.62f, 0.9f, flecks)) * foxing;
                px[y * n + x] = 0xff000000 | ((int) (r * lit) << 16) | ((int) (g * lit) << 8) | (int) (b * lit);
            }
        }
        paper = Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888);
        return paper;
    }

    /** Square seamless tile of period w; the last two arguments are unused. */
    private static float tile(float u, float v, float w, int seed, float vMul, float drift) {
        return tile(u, v, w, w, seed);
    }

    /** Blends four shifted fbm samples so the result wraps with period w by h. */
    private static float tile(float u, float v, float w, float h, int seed) {
        // At u = w the weight reaches 1 and n10 samples fbm at u - w = 0, which equals n00 at u =
        // 0. The same holds for v, so the opposite edges match.
        float ft = u / w;
        float n00 = fbm(u, v, seed), n10 = fbm(u - w, v, seed);
        float n01 = fbm(u, v - h, seed), n11 = fbm(u - w, v - h, seed);
        return lerp(lerp(n00, n10, ft), lerp(n01, n11, ft), v / h);
    }

    /** A worn seal outline: a soft line around a rounded rectangle. */
    static Bitmap stamp() {
        if (stamp != null) return stamp;
        int w = 256, h = 96, cx = w / 2, cy = h / 2, arm = 107, stroke = 16;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Signed distance to a box with half-extents 107 by 27. The line is centred at
                // 11.5 px outside it, and its outer edge at 16 px stays inside the 128 by 48
                // half-size.
                float dx = Math.abs(x + 0.5f - cx) - arm, dy = Math.abs(y + 0.5f - cy) - 27;
                float sd = (float) Math.sqrt(Math.max(dx, 0) * Math.max(dx, 0) + Math.max(dy, 0) * Math.max(dy, 0))
                    + Math.min(Math.max(dx, dy), 0);
                float cut = 1 - Math.abs(sd - stroke + 4.5f) / 4.5f;    // line 4.5px either side of its centre
                if (cut <= 0) continue;
                float wear = (smooth(0.25f, 0.6f, fbm(x * 0.045f, 0.045f * y, 55)) * 0.45f + 0.55f)
                    * (noise(x * 0.7f, y * 0.7f, 56) * 0.2f + 0.8f);
                float a = clamp01(smooth(0, 0.5f, cut) * wear);
                int c = (int) (255 * a);
                px[y * w + x] = (c << 24) | (c << 16) | (c << 8) | c;
            }
        }
        stamp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        return stamp;
    }

    /** A single ink splash with a ragged rim and spatter. */
    static Bitmap splash() {
        if (splash != null) return splash;
        int n = 192;
        int[] px = new int[n * n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                float cx = (x + 0.5f) / n * 2 - 1;
                float cy = (y + 0.5f) / n * 2 - 1;
                float r = (float) Math.sqrt(cx * cx + cy * cy);
                float lobe = noise((float) Math.atan2(cy, cx) * 3.2f + 10, 0.5f, 23);
                float rim = 0.42f + 0.4f * lobe * lobe;
                float body = 1 - smooth(0.55f * rim, rim, r);
                float tail = smooth(0.62f, 0.8f, noise(cx * 9, cy * 9, 27)) * (1 - smooth(0.55f, 0.98f, r)) * smooth(0.45f, 0.8f, lobe);
                float a = clamp01(Math.max(body, tail));
                int c = (int) (255 * a);
                px[y * n + x] = (c << 24) | (c << 16) | (c << 8) | c;
            }
        }
        splash = Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888);
        return splash;
    }

    /* ——— the blit ——————————————————————————————————————————————— */

    private static final Paint fieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    static {
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Draws a white ink field stretched to dst at {@code alpha}, coloured
     * {@code color}. The filter sets RGB to the colour and maps alpha to
     * GAIN * (a - wetness * 255), so wetter fields keep only their densest ink.
     * Nothing is drawn when alpha is near zero or wetness near one.
     */
    static void field(Canvas c, Bitmap ink, RectF dst, int color, float wetness, float alpha) {
        if (alpha <= 0.004f || wetness >= 0.99f) return;
        fieldPaint.setColorFilter(filter(color, wetness));
        if (alpha < 0.995f) {
            // A separate layer is used only for partial alpha, so alpha is applied to the filtered
            // result as a whole. Near-full alpha draws directly.
            int layer = c.saveLayerAlpha(dst.left, dst.top, dst.right, dst.bottom, (int) (alpha * 255));
            c.drawBitmap(ink, null, dst, fieldPaint);
            c.restoreToCount(layer);
        } else {
            c.drawBitmap(ink, null, dst, fieldPaint);
        }
    }

    /** The same ink field used as an eraser: clears the canvas where the field is dense enough. */
    static void hole(Canvas c, Bitmap ink, RectF dst, float strength) {
        // strength works as the wetness threshold, so higher values erase only where the field is
        // densest. Unlike field, this method has no early return.
        holePaint.setColorFilter(filter(0xffffff, strength));
        c.drawBitmap(ink, null, dst, holePaint);
    }

    private static final HashMap<Long, ColorMatrixColorFilter> filters = new HashMap<>();

    private static final float GAIN = 7;
    private static final float[] mtx = new float[20];

    /**
     * Filters are cached by wetness step (0..50, stored above bit 24) and the colour's low 24
     * bits, so the colour's alpha byte never affects the result.
     */
    private static ColorMatrixColorFilter filter(int color, float wetness) {
        int step = Math.round(clamp01(wetness) * 50);     // wetness quantised so filters can be cached
        long key = ((long) step << 24) | (color & 0xffffffL);
        ColorMatrixColorFilter f = filters.get(key);
        if (f != null) return f;
        // The cache is emptied outright once it passes 600 entries, so it never holds more than
        // 601 filters.
        if (filters.size() > 600) filters.clear();
        float aMul = step / 50f;
        // mtx and the filters map are shared static state, reused by every call.
        Arrays.fill(mtx, 0);
        // Rows 0 to 2 have zero multipliers and only these offsets, so output RGB is always the
        // given colour and the field's own RGB is ignored.
        mtx[4] = (color >> 16) & 0xff;
        mtx[9] = (color >> 8) & 0xff;
        mtx[14] = color & 0xff;
        mtx[18] = GAIN;
        // Alpha becomes GAIN * a - GAIN * 255 * aMul. At wetness 0.2 (step 10) the offset is -357,
        // so a <= 51 vanishes and a >= 88 is fully opaque.
        mtx[19] = -GAIN * (255 * aMul);
        f = new ColorMatrixColorFilter(mtx);
        filters.put(key, f);
        return f;
    }
}

/*
 * Centralises the splash screen's drawing helpers: lazily cached typefaces, a measured fit for the
 * brush face, easing curves, ARGB colour arithmetic and hash-based value noise. Each typeface
 * getter builds its face on the first call and keeps it in a static field. face() tries Roboto
 * from /system/fonts through roboto() and otherwise falls back to a named system family.
 * brushFit() rasterizes a reference word in brush() through measure(), turns the measured stem and
 * advance into a horizontal scale and an outline width, and caches that pair. Both the brush face
 * and its fit stay cached until resetBrush(), so it must be called after changing the lab
 * switches.
 */
package com.solsarex.port.s4l.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;

/**
 * Shared look for the splash: Roboto typefaces from /system/fonts, the
 * brush-face fit, and the easing, colour and noise helpers.
 */
final class Ui {
    private Ui() {}

    // ---- palette ---------------------------------------------------------
    static final int BONE      = 0xFFF4EEE2;
    static final int INK       = 0xFF0B0A10;
    static final int STAMP_RED = 0xFFE23B2E;

    /**
     * Each palette colour is a packed ARGB int whose alpha byte is 0xFF, so alpha() and mix()
     * start from full opacity.
     */
    static final int PAPER_INK = 0xFF1C1512;
    static final int DIM       = 0xFFC9C5BD;
    static final int WHITE     = 0xFFFFFFFF;

    // Brush face (Roboto Black Italic or a lab-substituted family) and the
    // reference metrics its fit is solved against: the measured stem and
    // advance of "HAMBURGEFONSTIV" decide the horizontal scale and how much
    // outline stroke to paint.
    static final float BRUSH_STEM = 0.1667f;
    static final float BRUSH_ADVANCE = 9.342f;
    static final float BRUSH_GROW = 0.80f;
    static final float BRUSH_SQUEEZE = 0.76f;   // default scale
    private static final String BRUSH_WORD = "HAMBURGEFONSTIV";

    /**
     * Built on first call and cached; a set labBrushFamily is created in italic, otherwise Roboto
     * weight 900, width 100 with the italic axis on, then Roboto-BlackItalic.ttf, then
     * sans-serif-black italic.
     */
    static Typeface brush() {
        if (brush == null) {
            brush = labBrushFamily != null
                    ? Typeface.create(labBrushFamily, Typeface.ITALIC)
                    : face(900, 100, true, "Roboto-BlackItalic.ttf",
                    "sans-serif-black", Typeface.ITALIC);
        }
        return brush;
    }

    /**
     * Read only when brush() builds the face, so a change takes effect after resetBrush().
     */
    static String labBrushFamily = null;   // lab: alternative brush family
    /**
     * When true the measurement is still taken and logged, but the default {0.76, 0} is kept.
     */
    static boolean labNoBrushFit = false;  // lab: force the default fit

    /** {squeeze, outline} for the current brush face, measured once (until
     *  resetBrush) by rasterizing the word. */
    static float[] brushFit() {
        // The stored result, including the default after a failed measurement, is reused, so a
        // failure is not retried until resetBrush().
        float[] f = brushFit;
        if (f != null) return f;
        f = new float[] {BRUSH_SQUEEZE, 0f};
        try {
            final float[] m = measure(brush());
            // Rejects a blank rasterization (stem at most 0.01, which includes 0 when no ink runs
            // were found) and an advance under one font size.
            if (!labNoBrushFit && m[0] > 0.01f && m[1] > 1f) {
                // The word has 15 letters, so adv is 15 x 0.80 = 12; stemAtGrow is the reference
                // stem at the default scale, 0.127, times those 12, about 1.52.
                float adv = BRUSH_WORD.length() * BRUSH_GROW;
                float stemAtGrow = adv * (BRUSH_STEM * BRUSH_SQUEEZE);
                // Solves for the scale at which the measured advance minus 12 stems matches the
                // reference's 9.342 x 0.76 - 1.52 = 5.58: with a measured stem of 0.12 and an
                // advance of 8.5 it gives 5.58 / (8.5 - 1.44) = 0.79. The divisor is kept at 0.5
                // or more, and the result is clamped to 0.60..1.0.
                float squeeze = clamp(
                        (BRUSH_ADVANCE * BRUSH_SQUEEZE - stemAtGrow)
                                / Math.max(0.5f, m[1] - adv * m[0]),
                        0.60f, 1.0f);
                // The outline adds the stem width the scaled face lacks against the reference stem
                // 0.127: in the example, 0.127 - 0.12 x 0.79 = 0.032. A thicker face gives a
                // negative value, which is clamped to 0, and the outline is capped at 0.085.
                float outline = clamp(BRUSH_STEM * BRUSH_SQUEEZE - m[0] * squeeze, 0f, 0.085f);
                // Near-default results snap to the exact default; with scale 0.79 the gap of 0.03
                // exceeds 0.02, so no snap happens.
                if (Math.abs(squeeze - BRUSH_SQUEEZE) < 0.02f
                        && outline < 0.008f) {
                    squeeze = BRUSH_SQUEEZE;     // already fits — exact default
                    outline = 0f;
                }
                f = new float[] {squeeze, outline};
            }
            Log.i("s4l", "brush face: stem " + m[0] + " advance " + m[1]
                    + " -> scale " + f[0] + " outline " + f[1]
                    + (labBrushFamily != null
                    ? " (lab family " + labBrushFamily + ")" : ""));
        } catch (Throwable t) {
            Log.w("s4l", "brush face: could not be measured", t);
        }
        brushFit = f;
        return f;
    }

    /**
     * Clears both caches together, so the next brushFit() measures the face rebuilt from the
     * current lab settings.
     */
    static void resetBrush() {
        brush = null;
        brushFit = null;
    }

    /** Median stem width and word advance (fractions of the font size),
     *  the stems sampled from two bands of the rendered word. */
    private static float[] measure(Typeface tf) {
        // Text is drawn at 120 px, so dividing pixel lengths by 120 gives fractions of the font
        // size: a run of 15 px becomes a stem of 0.125.
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(tf);
        p.setTextSize(120f);
        p.setColor(WHITE);
        final float adv = p.measureText(BRUSH_WORD);
        // Ascent measured on a neutral cap; bitmap padded by 60 px left and
        // right, 30 px above and below.
        final Rect capR = new Rect();
        p.getTextBounds("H", 0, 1, capR);
        // getTextBounds gives the cap's top as a negative offset above the baseline, so its
        // negation is the cap height; the floor of 8 keeps each sampling band at least one row
        // tall.
        final int ascent = Math.max(8, -capR.top);
        final int pad = 60;
        final int w = (int) Math.ceil(adv) + 2 * pad;
        final int h = ascent + pad;
        // The baseline sits 30 px below the bitmap top, leaving 30 px above the cap and 30 px
        // below the baseline.
        final int baseline = ascent + pad / 2;
        final Bitmap bmp = Bitmap
                .createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bmp)
                .drawText(BRUSH_WORD, pad, baseline, p);
        final int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        bmp.recycle();

        // Bin n counts ink runs of n px, and longer runs all land in bin 119. Bin 0 stays empty
        // because only runs of at least 1 px are recorded.
        final int[] hist = new int[120];
        int samples = 0;
        int run = 0;
        // Two horizontal bands above the baseline; the length of each
        // opaque run is counted as one stem sample.
        for (int band = 0; band < 2; band++) {
            // With a cap height of 86 and a baseline at 116, band 0 covers rows 85 to 98 (0.36 to
            // 0.20 of the cap height) and band 1 covers rows 47 to 60 (0.80 to 0.64).
            final int y0Abs = baseline
                    - Math.round(ascent * (band == 0 ? 0.36f : 0.80f));
            final int y1Abs = baseline
                    - Math.round(ascent * (band == 0 ? 0.20f : 0.64f));
            for (int y = Math.max(0, y0Abs); y < y1Abs && y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // A pixel counts as ink when its alpha is over 127, so anti-aliased edge
                    // pixels split between ink and background.
                    if ((px[y * w + x] >>> 24) > 127) {
                        run++;
                    } else if (run > 0) {
                        hist[Math.min(119, run)]++;
                        samples++;
                        run = 0;
                    }
                }
                // A run still open at the row's end is dropped, not recorded; the 60 px side
                // padding keeps glyph runs away from that edge.
                run = 0;                      // never join across rows
            }
        }
        // Median run length over both bands.
        int stemAt = 0;
        // The median is the smallest length whose cumulative count reaches half the samples: with
        // 10 samples, the shortest being 3 of 14 px and 4 of 15 px, the count first reaches half
        // at 15, so the stem is 0.125. With no samples the stem stays 0, which brushFit() rejects.
        if (samples > 0) {
            int acc = 0;
            for (int l = 0; l < 120; l++) {
                acc += hist[l];
                if (acc * 2 >= samples) { stemAt = l; break; }
            }
        }
        return new float[] {stemAt / 120f, adv / 120f};
    }

    static Typeface mono() {
        if (mono == null) mono = Typeface.create("monospace", Typeface.NORMAL);
        return mono;
    }

    static Typeface kanji() {
        if (kanji == null) kanji = Typeface.create("serif", Typeface.BOLD);
        return kanji;
    }

    // ---- cached typefaces -------------------------------------------------
    private static Typeface condensed, condensedBold, body, bodyBold,
            brush, mono, kanji;
    /**
     * Null until the first brushFit() and again after resetBrush().
     */
    private static float[] brushFit;

    /** Roboto instance from /system/fonts: the variable font when present
     *  (weight, width and italic axes), else the named static file. */
    private static Typeface roboto(int wght, int wdth, boolean italic,
                                   String fallbackName) {
        // Anything thrown while reading or building ends in null, so face() falls back to a system
        // family.
        try {
            final File var = new File("/system/fonts/Roboto-Regular.ttf");
            // File.length() is 0 for a missing file. A size over 1,000,000 bytes is taken as the
            // variable font; for the brush the settings read 'wght' 900, 'wdth' 100, 'ital' 1.
            if (var.length() > 1_000_000L) {
                final Typeface.Builder b = new Typeface.Builder(var)
                        .setFontVariationSettings("'wght' " + wght
                                + ", 'wdth' " + wdth + ", 'ital' "
                                + (italic ? 1 : 0))
                        .setWeight(wght)
                        .setItalic(italic);
                final Typeface tf = b.build();
                if (tf != null) return tf;
            }
            final File fb = new File("/system/fonts/" + fallbackName);
            // A length above 0 serves as the existence check; the static file gets only the weight
            // and italic flags, with no variation axes.
            if (fb.length() > 0) {
                final Typeface tf = new Typeface.Builder(fb)
                        .setWeight(wght).setItalic(italic).build();
                if (tf != null) return tf;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Typeface face(int wght, int wdth, boolean italic,
                                 String fallbackName, String fallbackFamily,
                                 int fallbackStyle) {
        final Typeface tf = roboto(wght, wdth, italic, fallbackName);
        // The family fallback uses fallbackStyle instead of the numeric weight, so condensedBold()
        // can end as sans-serif-condensed in bold.
        return tf != null ? tf : Typeface.create(fallbackFamily, fallbackStyle);
    }

    /** Medium condensed face. */
    static Typeface condensed() {
        if (condensed == null) condensed = face(500, 75, false,
                "RobotoCondensed-Medium.ttf", "sans-serif-condensed-medium",
                Typeface.NORMAL);
        return condensed;
    }

    static Typeface condensedBold() {
        if (condensedBold == null) condensedBold = face(700, 75, false,
                "RobotoCondensed-Bold.ttf", "sans-serif-condensed",
                Typeface.BOLD);
        return condensedBold;
    }

    static Typeface body() {
        if (body == null) body = face(500, 100, false,
                "Roboto-Medium.ttf", "sans-serif-medium", Typeface.NORMAL);
        return body;
    }

    static Typeface bodyBold() {
        if (bodyBold == null) bodyBold = face(700, 100, false,
                "Roboto-Bold.ttf", "sans-serif", Typeface.BOLD);
        return bodyBold;
    }

    // ---- easing ----------------------------------------------------------
    static float smooth(float a, float b, float t) {
        // t is mapped from [a, b] onto [0, 1], clamped, then eased as 3t² - 2t³: smooth(100, 300,
        // 150) gives t = 0.25 and a result of 0.15625.
        t = clamp01((t - a) / (b - a));
        return t * t * (3 - 2 * t);
    }

    static float outCubic(float t) {
        // Mirrored cubic that starts fast and settles: at 0.5 it gives 0.875, while outQuint below
        // gives 0.96875.
        t = 1 - clamp01(t);
        return 1 - t * t * t;
    }

    static float outQuint(float t) {
        t = 1 - clamp01(t);
        return 1 - t * t * t * t * t;
    }

    static float inCubic(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    static float outBack(float t) {
        // Overshoots past 1 and then returns to exactly 1 at t = 1: at t = 0.8 it gives 1 -
        // 2.70158 x 0.008 + 1.70158 x 0.04 = 1.046.
        final float c1 = 1.70158f, c3 = c1 + 1f;
        t = clamp01(t) - 1;
        return 1 + c3 * t * t * t + c1 * t * t;
    }

    /** Progress of a stage that started at startMs. */
    static float span(long now, long startMs, float dur) {
        // A start time of 0 or less counts as finished and returns 1. Otherwise start 1000, now
        // 1300 and dur 600 give 0.5.
        return startMs <= 0 ? 1f : clamp01((now - startMs) / dur);
    }

    /** Frame-rate-independent approach toward a target (rate = 1/sec). */
    static float approach(float v, float target, float rate, float dts) {
        // Each call closes the fraction 1 - e^(-rate x dts) of the gap, so splitting a time span
        // into more frames gives the same result; rate 4 over 0.25 s closes 63%. Within 0.0005 of
        // the target it snaps there.
        v += (target - v) * (1f - (float) Math.exp(-rate * dts));
        return Math.abs(target - v) < 0.0005f ? target : v;
    }

    // ---- colour ----------------------------------------------------------
    static int mix(int c1, int c2, float t) {
        // Every channel, alpha included, is interpolated and truncated. >>> makes alpha 0xFF read
        // as 255, so halfway from 0xFF000000 to 0xFFFFFFFF gives 127.5 per channel, which
        // truncates to 0xFF7F7F7F.
        t = clamp01(t);
        final int a = (int) ((c1 >>> 24) + (((c2 >>> 24) - (c1 >>> 24)) * t));
        final int r = (int) ((c1 >> 16 & 0xFF) + (((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * t));
        final int g = (int) ((c1 >> 8 & 0xFF) + (((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * t));
        final int b = (int) ((c1 & 0xFF) + (((c2 & 0xFF) - (c1 & 0xFF)) * t));
        return a << 24 | r << 16 | g << 8 | b;
    }

    static int alpha(int color, float a) {
        // Scales the existing alpha rather than replacing it: alpha(BONE, 0.5) gives 0x7FF4EEE2,
        // and a colour at alpha 0 stays at 0.
        return ((int) (clamp01(a) * (color >>> 24))) << 24 | (color & 0xFFFFFF);
    }

    static int bright(int c, float minLum) {
        final float r = (c >> 16 & 0xFF) / 255f;
        final float g = (c >> 8 & 0xFF) / 255f;
        final float b = (c & 0xFF) / 255f;
        // Rec. 709 weights are applied to the raw channel values, without gamma linearisation.
        final float lum = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        if (lum >= minLum) return c | 0xFF000000;
        // Every channel moves toward white by the fraction k, so the luminance becomes lum + k(1 -
        // lum) = minLum, less integer truncation; alpha is forced opaque on both paths.
        final float k = (minLum - lum) / Math.max(0.001f, 1 - lum);
        return (int) ((r + (1 - r) * k) * 255) << 16
                | (int) ((g + (1 - g) * k) * 255) << 8
                | (int) ((b + (1 - b) * k) * 255) | 0xFF000000;
    }

    // ---- noise -----------------------------------------------------------
    static float hash(int x, int y, int s) {
        // Int products wrap modulo 2^32, and the xor-shifts fold high bits down; the low 24 bits
        // over 2^24 give a value in [0, 1).
        int h = x * 374761393 + y * 668265263 + s * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    static float noise(float x, float y, int s) {
        // floor keeps the cell right for negatives: x = -0.25 lies in cell -1 with fx = 0.75.
        final int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        final float fx = x - ix, fy = y - iy;
        final float sx = fx * fx * (3 - 2 * fx), sy = fy * fy * (3 - 2 * fy);
        final float a = hash(ix, iy, s), b = hash(ix + 1, iy, s);
        final float c = hash(ix, iy + 1, s), d = hash(ix + 1, iy + 1, s);
        // A bilinear blend of the four corner hashes with smoothstepped weights stays within [0,
        // 1) and equals the corner hash at integer points.
        return a + (b - a) * sx + (c - a) * sy + (a - b - c + d) * sx * sy;
    }

    static float fbm(float x, float y, int s) {
        // Three octaves at frequencies 1, 2.1 and 4.3 with seeds s, s + 7 and s + 13; the weights
        // sum to 1.00, so the result stays in [0, 1).
        return noise(x, y, s) * 0.57f + noise(x * 2.1f, y * 2.1f, s + 7) * 0.29f
                + noise(x * 4.3f, y * 4.3f, s + 13) * 0.14f;
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}

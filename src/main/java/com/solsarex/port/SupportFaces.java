package com.solsarex.port;

import android.graphics.Bitmap;

import java.util.Arrays;

/** Analyzes the panels of a supporting-pick sheet: whether a panel holds a
 *  face, and whether its support ring is still there. */
final class SupportFaces {
    /**
     * Size of the panel image; pixels are read row-major as y * WIDE + x, so every array passed in
     * must be at least WIDE * TALL long.
     */
    static final int WIDE = 88, TALL = 52;
    /** Square crop size around the face */
    static final int SIDE = 44, LEFT = 80, TOP = 88;

    private static final float[] CENTER_X = {23.699997f, 62.699997f};
    private static final float CENTER_Y = 25.800003f;
    /** Face radius in the extracted image */
    private static final float FACE = 19.3f;
    /** Ring radius */
    private static final float RING = 20.6f;

    private SupportFaces() {}

    /**
     * Weighted brightness on a 0..255 scale with weights 3:6:1 out of 10; pure red gives 765 / 10
     * = 76 and white gives 255.
     */
    private static int light(int argb) {
        return (((argb >> 16) & 0xFF) * 3 + ((argb >> 8) & 0xFF) * 6 + (argb & 0xFF)) / 10;
    }

    /** A face is present when the ring band around this panel is markedly
     *  darker than the face disc inside it. */
    static boolean present(int[] pixels, int index) {
        float cx = CENTER_X[index];
        // Angles are in y-down image space, so 30..150 degrees sweeps the lower part of the ring;
        // stepping by 3 uses 30..123 or 55..148, 32 angles each.
        int stepStart = index == 0 ? 30 : 55, stepEnd = index == 0 ? 125 : 150;
        int[] ring = new int[(stepEnd - stepStart) / 3 + 1];
        int count = 0;
        for (int angle = stepStart; angle <= stepEnd; angle += 3) {
            // Panel 0 skips 42..60 degrees, leaving 25 samples; ringThere keeps them.
            if (index == 0 && angle >= 40 && angle <= 62) continue;
            double rad = Math.toRadians(angle);
            int darkest = 255;
            // Darkest of three radii 0.8 px apart, so a slightly shifted ring still registers.
            for (int r = -1; r <= 1; r++) {
                float distance = RING + r * 0.8f;
                int x = Math.round(cx + distance * (float) Math.cos(rad));
                int y = Math.round(CENTER_Y + distance * (float) Math.sin(rad));
                // An off-image sample means no face rather than a partial verdict.
                if (x < 0 || y < 0 || x >= WIDE || y >= TALL) return false;
                darkest = Math.min(darkest, light(pixels[y * WIDE + x]));
            }
            ring[count++] = darkest;
        }
        // Odd offsets within radius 13 give fewer than 196 samples, so 200 slots always suffice;
        // every offset stays inside the image for both panels.
        int[] disc = new int[200];
        int samples = 0;
        for (int dy = -13; dy <= 13; dy += 2)
            for (int dx = -13; dx <= 13; dx += 2) {
                if (dx * dx + dy * dy > 13 * 13) continue;
                disc[samples++] = light(
                        pixels[Math.round(CENTER_Y + dy) * WIDE + Math.round(cx + dx)]);
            }
        Arrays.sort(disc, 0, samples);
        int discMax = disc[samples / 2];
        // Threshold for ring samples, scaled from the disc's median light
        float ringLevel = Math.min(95f, discMax * 0.62f + 8f);
        int bright = 0;
        for (int i = 0; i < count; i++) if (ring[i] < ringLevel) bright++;
        int[] sorted = Arrays.copyOf(ring, count);
        Arrays.sort(sorted);
        int ringTyp = sorted[count / 2];
        // Most of the band must be under the threshold, with enough contrast to the disc
        return bright >= count * 0.8f && discMax - ringTyp >= 18 && discMax >= 32;
    }

    /** A ring is still there when at least half of the band around this
     *  panel's face is dark. */
    static boolean ringThere(int[] pixels, int index) {
        float cx = CENTER_X[index];
        int stepStart = index == 0 ? 30 : 55, stepEnd = index == 0 ? 125 : 150;
        int bright = 0, count = 0;
        for (int angle = stepStart; angle <= stepEnd; angle += 3) {
            double rad = Math.toRadians(angle);
            int darkest = 255;
            for (int r = -1; r <= 1; r++) {
                float distance = RING + r * 0.8f;
                int x = Math.round(cx + distance * (float) Math.cos(rad));
                int y = Math.round(CENTER_Y + distance * (float) Math.sin(rad));
                if (x < 0 || y < 0 || x >= WIDE || y >= TALL) return false;
                darkest = Math.min(darkest, light(pixels[y * WIDE + x]));
            }
            count++;
            if (darkest < 75) bright++;
        }
        // Unlike present, the threshold is a fixed 75 and half the band suffices.
        return bright >= count * 0.5f;
    }

    /** A square face crop with the rim fading to transparency. */
    static Bitmap cut(int[] sheet, int index) {
        float cx = CENTER_X[index];
        int[] pixels = new int[SIDE * SIDE];
        float middle = (SIDE - 1) / 2f;
        for (int y = 0; y < SIDE; y++)
            for (int x = 0; x < SIDE; x++) {
                float distance = (float) Math.hypot(x - middle, y - middle);
                // Fully opaque out to 18.0 px from the middle, fading to transparent at 19.3 px;
                // pixels beyond stay 0, fully transparent.
                float alpha = Math.max(0f, Math.min(1f, (FACE - distance) / 1.3f));
                if (alpha <= 0f) continue;
                // Source coordinates are clamped to the sheet edges; with middle 21.5, panel 0
                // reads from column 2 and panel 1 from column 41.
                int sx = Math.max(0, Math.min(WIDE - 1, Math.round(cx - middle + x)));
                int sy = Math.max(0, Math.min(TALL - 1, Math.round(CENTER_Y - middle + y)));
                // The source alpha byte is dropped and replaced by the rim fade.
                pixels[y * SIDE + x] = (Math.round(alpha * 255) << 24)
                        | (sheet[sy * WIDE + sx] & 0xFFFFFF);
            }
        return Bitmap.createBitmap(pixels, SIDE, SIDE, Bitmap.Config.ARGB_8888);
    }
}

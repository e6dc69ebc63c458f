package com.solsarex.port.s4l.ui;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "Calligraphic" text: TrueType glyphs rasterized once into an alpha mask
 * (softened with a small blur mask filter) and then scuffed with fbm noise so
 * the strokes read as dry-brush ink rather than system type.
 *
 * Masks are cached per style, size and text, and scaled onto the canvas at
 * draw time with a single {@code drawBitmap}.
 */
final class BrushText {
    private BrushText() {}

    static final int TITLE = 0;   // hand-brush face
    static final int KANJI = 1;   // firm, solid, square
    static final int STAMP = 2;   // ink stamp: heavy condensed with hand roughness

    /**
     * Caps the glyph cache at 90 entries; each entry holds one or two bitmaps sized to its text.
     */
    private static final int LIMIT = 90;
    private static final boolean DROPS = false; // ink drips/splatters off

    // Access-ordered LRU, bounded to LIMIT entries.
    private static final LinkedHashMap<String, Glyphs> cache =
            new LinkedHashMap<String, Glyphs>(64, 0.75f, true) {
                // The map is access-ordered, so this drops the entry used least recently once a
                // put pushes the size past LIMIT.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Glyphs> eldest) {
                    return size() > LIMIT;
                }
            };

    /** One style/size worth of glyphs: an alpha mask laid out with per-glyph
     *  advances. A sibling {@code shadow} mask (its blurred halo) is drawn
     *  first in black, behind the text. */
    static final class Glyphs {
        Bitmap mask;
        Bitmap shadow;
        float ascent, descent;  // positive
        float width;            // total run advance
        float size;
        float pad;              // texture padding
    }

    /**
     * Empties the cache; later get() calls rebuild masks on demand.
     */
    static void clear() {
        Iterator<Glyphs> it = cache.values().iterator();
        while (it.hasNext()) { it.next(); it.remove(); }
    }

    /**
     * get() reorders the access-ordered map even on a hit, so lookups also modify it.
     */
    static Glyphs get(String s, float sizePx, int style) {
        // Sizes are rounded and floored at 8px: 13.4 and 12.6 both key as 13, and anything under
        // 7.5 keys as 8.
        int px = Math.max(8, Math.round(sizePx));
        String key = style + "|" + px + "|" + s;
        Glyphs g = cache.get(key);
        if (g == null) {
            g = make(s, px, style);
            cache.put(key, g);
        }
        return g;
    }

    /** Width a string will occupy at this size/style. */
    static float width(String s, float sizePx, int style) {
        return get(s, sizePx, style).width;
    }

    /** Draw at (x, baseline) on the text baseline. {@code scale} stretches the
     *  mask; {@code sweep} (0..1) reveals the text left-to-right behind a hard
     *  clip edge; {@code edge} is the shadow strength. */
    static void draw(Canvas c, Glyphs g, float x, float baseline, float scale,
                     int color, float alpha, float sweep, float edge) {
        // Below about 1/255 alpha, or with nothing swept, nothing visible would be drawn.
        if (alpha <= 0.004f || sweep <= 0.001f) return;
        // The mask carries pad pixels on every side, so its box starts pad*scale left of x and
        // above the ascent.
        float l = x - g.pad * scale;
        float t = baseline - (g.ascent + g.pad) * scale;
        float w = g.mask.getWidth() * scale;
        float h = g.mask.getHeight() * scale;
        // Partial sweep: clip so the text is revealed left-to-right.
        int restore = -1;
        // A sweep of 0.999 or more counts as complete and skips the save/clip.
        if (sweep < 0.999f) {
            restore = c.save();
            c.clipRect(l, t, l + w * sweep, t + h);
        }
        // dst and the draw paint are shared statics, so draw() must not run on two threads at
        // once.
        RectF rf = dst;
        rf.set(l, t, l + w, t + h);
        if (edge > 0f && g.shadow != null) {
            // Black halo behind the strokes.
            draw.setColor(0xFF000000);
            // Shadow alpha is alpha*edge, for example 1.0 * 0.90 gives 229.
            draw.setAlpha((int) (Ui.clamp01(alpha * edge) * 255f));
            c.drawBitmap(g.shadow, null, rf, draw);
        }
        draw.setColor(0xFF000000 | (color & 0x00FFFFFF));
        // The color's own alpha multiplies the requested alpha: 0x80 color alpha at alpha 1 gives
        // 128.
        draw.setAlpha((int) (Ui.clamp01(alpha) * 255f * ((color >>> 24) / 255f)));
        c.drawBitmap(g.mask, null, rf, draw);
        // Restores only when the partial-sweep clip was saved.
        if (restore >= 0) c.restoreToCount(restore);
    }

    // ---------------------------------------------------------------------

    private static final RectF dst = new RectF();
    private static final Paint draw = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private static Glyphs make(String s, int px, int style) {
        float size = px;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTextSize(size);
        p.setColor(Ui.WHITE);
        float rough = 1f;
        float outline = 0f; // extra advance for the thickened strokes
        if (style == KANJI) {
            p.setTypeface(Ui.kanji());
            // Firm, not fragile: keep the strokes solid, every joint fully inked.
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            // At 40px this adds a 1.4px stroke around every glyph.
            p.setStrokeWidth(size * 0.035f);
            p.setStrokeJoin(Paint.Join.ROUND);
            rough = 0f;
            // No per-glyph jitter for KANJI; only the shared erosion below applies.
        } else if (style == STAMP) {
            // Stamp: a heavy condensed face with reduced hand jitter.
            p.setTypeface(Ui.condensedBold());
            p.setLetterSpacing(0.10f);
            rough = 0.4f;
        } else {
            p.setTypeface(Ui.brush());
            // Per-font fit: [0] horizontal text scale, [1] stroke width as a
            // fraction of the text size (0 for none).
            float[] pf = Ui.brushFit();
            p.setTextScaleX(pf[0]);
            p.setTextSkewX(-0.06f);
            if (pf[1] > 0f) {
                p.setStyle(Paint.Style.FILL_AND_STROKE);
                p.setStrokeWidth(pf[1] * size);
                p.setStrokeJoin(Paint.Join.ROUND);
                outline = pf[1] * size * 0.8f;
            }
        }
        // A touch of spread on every edge so the scuff has material to bite into.
        float blur = Math.max(0.6f, size * 0.022f);
        // The blur radius grows with size, 0.88px at 40px, and never drops below 0.6px.
        p.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));

        Paint.FontMetrics fm = p.getFontMetrics();

        // Per-glyph advances: each glyph is drawn separately with its own pose.
        int n = s.length();
        float[] w = new float[n];
        p.getTextWidths(s, w);
        if (outline > 0f) {
            // Since outline is added to every advance, glyph centres and the run width grow with
            // it.
            for (int i = 0; i < n; i++) w[i] += outline; // keep the thicker ink from colliding
        }
        float track = style == TITLE ? -size * 0.012f : 0f;
        float total = 0f;
        for (int i = 0; i < n; i++) total += w[i] + track;
        // The last glyph has no following gap, so one track is taken back. An empty string still
        // gets a width of at least 1.
        total = Math.max(1f, total - track);

        Glyphs g = new Glyphs();
        g.size = size;
        // Room for jitter, blur and the shadow halo around the run; 40px gives 12.
        g.pad = (float) Math.ceil(size * 0.30f);
        // KANJI keeps the font metrics; the other faces use tightened ones.
        g.ascent = (style == KANJI) ? -fm.ascent : -fm.ascent * 0.8f;
        g.descent = (style == KANJI) ? fm.descent : fm.descent * 0.45f;
        g.width = total;

        // Example: 40px text with total 100 gives a 124px-wide mask.
        int bw = (int) Math.ceil(total + 2f * g.pad);
        int bh = (int) Math.ceil(g.ascent + g.descent + 2f * g.pad);
        Bitmap mask = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas mc = new Canvas(mask);

        // The seed depends only on text and style, so a rebuilt mask gets the same jitter and
        // noise at any size.
        int seed = s.hashCode() * 31 + style;
        float x = g.pad;
        float baseline = g.pad + g.ascent;
        char[] one = new char[1];
        for (int i = 0; i < n; i++) {
            one[0] = s.charAt(i);
            // Spaces are not drawn but still advance the pen.
            if (one[0] != ' ') {
                // Hand jitter: small per-glyph pose so the word is not
                // perfectly printed.
                float tilt = (Ui.hash(i, 1, seed) - 0.5f) * 4.4f * rough;
                float lift = (Ui.hash(i, 2, seed) - 0.5f) * size * 0.07f * rough;
                float pop = 1f + (Ui.hash(i, 3, seed) - 0.5f) * 0.09f * rough;
                mc.save();
                // Translating to the glyph centre makes rotate and scale pivot there; drawText
                // then shifts back by half the advance.
                mc.translate(x + w[i] * 0.5f, baseline + lift);
                mc.rotate(tilt);
                mc.scale(pop, pop);
                mc.drawText(one, 0, 1, -w[i] * 0.5f, 0f, p);
                mc.restore();
            }
            x += w[i] + track;
        }

        // Bake the ink texture into the mask's alpha once: fbm noise scuffs
        // the glyph edges, and a coarse noise field carves breaks into the
        // strokes.
        int[] px2 = new int[bw * bh];
        // The pixels are copied out before recycling; the ARGB mask is not used afterwards.
        mask.getPixels(px2, 0, bw, 0, 0, bw, bh);
        mask.recycle();
        byte[] tex = new byte[bw * bh];
        float wear = (style == KANJI) ? 0.20f : (style == STAMP ? 0.46f : 0.36f);
        float hole = (style == KANJI) ? 0.12f : (style == STAMP ? 0.55f : 0.8f);
        float inv = 1f / size;
        for (int ty = 0; ty < bh; ty++) {
            float v = (ty - g.pad) * inv;
            for (int tx = 0; tx < bw; tx++) {
                int idx = ty * bw + tx;
                int ink = px2[idx] >>> 24;
                // Fully transparent pixels keep the array's default of 0.
                if (ink == 0) continue;
                // u and v are in text-size units from the padded origin, so the noise features
                // scale with the glyphs.
                float u = (tx - g.pad) * inv;
                float a = ink / 255f;
                float nscuff = (Ui.fbm(u * 11f, v * 11f, seed) - 0.5f) * wear;
                // The scuff shifts the blurred coverage before the 0.40..0.60 band remaps it, so
                // the noise moves the edge.
                a = Ui.smooth(0.40f, 0.60f, a + nscuff);
                float n1 = Ui.noise(u * 1.7f + v * 0.3f, v * 16f, seed + 5);
                float n2 = Ui.noise(u * 0.55f, v * 1.7f, seed + 9);
                float breks = Ui.smooth(0.62f, 0.78f, n1) * Ui.smooth(0.40f, 0.68f, n2) * hole;
                // For STAMP this replaces the breaks computed from n1 and n2.
                if (style == STAMP) {
                    // Stamps carve broad fbm clefts instead.
                    breks = Ui.smooth(0.56f, 0.74f, Ui.fbm(u * 4.5f, v * 4.5f, seed + 5)) * hole;
                }
                a *= 1f - breks;
                // Clamped first so the byte cast stays within 0..255; readers mask it back with &
                // 0xFF.
                tex[idx] = (byte) (Ui.clamp01(a) * 255f);
            }
        }
        // The byte array is copied row by row as w bytes per row.
        g.mask = alphaBitmap(tex, bw, bh);

        // Shadow: a blurred copy of the mask, sized off the text size.
        if (style != KANJI) { // no shadow for KANJI
            // The shadow radius is 10% of the size with a minimum of 2 (4 at 40px). KANJI never
            // gets a shadow bitmap.
            byte[] shadowTex = blur(tex, bw, bh, Math.max(2, Math.round(size * 0.10f)));
            g.shadow = alphaBitmap(shadowTex, bw, bh);
        }
        return g;
    }

    private static Bitmap alphaBitmap(byte[] alpha, int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(alpha));
        return bmp;
    }

    /** Two rounds of separable box blur (~Gaussian) over the mask alpha,
     *  then doubled: the soft shadow under each stroke. Paid once per cache
     *  entry. */
    private static byte[] blur(byte[] src, int w, int h, int r) {
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        // Bytes are read unsigned.
        for (int i = 0; i < a.length; i++) a[i] = src[i] & 0xFF;
        for (int pass = 0; pass < 2; pass++) { // two separable passes ~ gaussian
            boxH(a, b, w, h, r);
            boxV(b, a, w, h, r);
        }
        byte[] out = new byte[w * h];
        for (int i = 0; i < out.length; i++) {
            // Strengthen the halo: soft edges, solid core.
            out[i] = (byte) Math.min(255, a[i] * 2);
        }
        return out;
    }

    private static void boxH(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w, acc = 0;
            // Prime the window over -r..r, repeating the edge pixel where it runs off the row.
            for (int k = -r; k <= r; k++) acc += in[row + Math.min(w - 1, Math.max(0, k))];
            for (int x = 0; x < w; x++) {
                out[row + x] = acc / div;
                // Slide the window: add the pixel entering on the right and drop the one leaving
                // on the left. Both are clamped to the row.
                acc += in[row + Math.min(w - 1, x + r + 1)] - in[row + Math.max(0, x - r)];
            }
        }
    }

    private static void boxV(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int x = 0; x < w; x++) {
            int acc = 0;
            // Same running sum down each column, with clamped edge rows.
            for (int k = -r; k <= r; k++) acc += in[Math.min(h - 1, Math.max(0, k)) * w + x];
            for (int y = 0; y < h; y++) {
                out[y * w + x] = acc / div;
                acc += in[Math.min(h - 1, y + r + 1) * w + x] - in[Math.max(0, y - r) * w + x];
            }
        }
    }
}

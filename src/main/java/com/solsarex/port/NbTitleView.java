package com.solsarex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Random;

/**
 * Animated title wordmark: a small kana line, the title words drawn as neon
 * signs, and a subtitle framed by gradient rules with small diamonds.
 *
 * Each word is rendered once into two bitmaps -- a blurred glow and a crisp
 * tube -- and both are drawn every frame with a slow breathing alpha and an
 * occasional flicker burst per word.
 */
public class NbTitleView extends View {

    /**
     * Sizes the bitmap, position and flicker arrays. WORDS.length must not exceed it, and level is
     * initialised with exactly three entries.
     */
    private static final int MAX_WORDS = 3;    // at most three words per title

    private final String[] WORDS;
    private final int[] WORD_COLORS;
    private final String SUBTITLE, KANA;

    private final Paint kanaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spritePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gem = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path diamond = new Path();
    private final float density;
    private final Typeface face;
    private final boolean fakeSkew;

    private float textSize, pad, blockHeight, subSize, subWidth, subX, subtitleBaseline, ruleY;
    private Shader ruleLeft, ruleRight;
    private final Bitmap[] glow = new Bitmap[MAX_WORDS], tube = new Bitmap[MAX_WORDS];
    private final float[] wordX = new float[MAX_WORDS];
    private float kanaSize, kanaBlock, titleTop, totalHeight;
    private long lastFrame;
    private float time;
    /**
     * Per-word flicker state: when the next burst starts, when the current one ends,
     * and the current brightness level (1 when steady).
     */
    private final float[] nextFlicker = new float[MAX_WORDS], flickerEnd = new float[MAX_WORDS];
    private final float[] level = {1f, 1f, 1f};
    /**
     * A fixed seed makes the flicker timing repeat the same sequence on every launch.
     */
    private final Random random = new Random(17);

    public NbTitleView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        // Title set depends on the build id and NbStyle.mode.
        if ("storm4pc".equals("storm4pc")) {
            WORDS = new String[]{"Storm", "4"};
            WORD_COLORS = new int[]{0xFFFF7A1A, 0xFF3FB6FF};
            SUBTITLE = "NARUTO SHIPPUDEN \u00b7 NATIVE PC PORT";
            KANA = "\u75be\u98a8\u4f1d \u30ca\u30eb\u30c8";  // 疾風伝 ナルト
        } else if (NbStyle.mode == 1) {
            WORDS = "storm4".equals("storm4pc")
                ? new String[]{"Storm", "4 MOD"}
                : new String[]{"Storm", "Revolution"};
            WORD_COLORS = new int[]{0xFFFFF4EA, 0xFFFF2A4D};
            SUBTITLE = "NARUTO SHIPPUDEN";
            KANA = "\u75be\u98a8\u4f1d \u30ca\u30eb\u30c8";  // 疾風伝 ナルト
        } else {
            WORDS = new String[]{"Naruto", "×", "Boruto"};
            WORD_COLORS = new int[]{0xFFFF7A1A, 0xFFFFF1D6, 0xFF3FB6FF};
            SUBTITLE = "STORM CONNECTIONS";
            KANA = "ナルト × ボルト";
        }

        kanaPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        kanaPaint.setTextAlign(Paint.Align.CENTER);
        kanaPaint.setLetterSpacing(0.45f);
        kanaPaint.setColor(NbStyle.EMBER);
        kanaPaint.setShadowLayer(6 * density, 0, 0, NbStyle.fade(NbStyle.NEON, 0.8f));

        StringBuilder row = new StringBuilder();
        // TEXT is the words joined by single spaces. onSizeChanged finds each word's offset inside
        // it.
        for (int i = 0; i < WORDS.length; i++) row.append(i > 0 ? " " : "").append(WORDS[i]);
        TEXT = row.toString();

        // Cursive when the device really has it (it measures differently from sans-serif);
        // otherwise black sans-serif with a fake skew.
        Typeface script = Typeface.create("cursive", Typeface.BOLD);
        Paint probe = new Paint();
        probe.setTextSize(100);
        probe.setTypeface(script);
        float scriptWidth = probe.measureText(TEXT);
        probe.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // At 100 px, a gap over 1 px means cursive resolved to its own font. Equal widths mean it
        // fell back to sans-serif.
        boolean scriptTook = Math.abs(scriptWidth - probe.measureText(TEXT)) > 1;
        face = scriptTook ? script : Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC);
        fakeSkew = !scriptTook;

        subPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        subPaint.setColor(NbStyle.BONE);
        subPaint.setLetterSpacing(0.42f);
        subPaint.setShadowLayer(3 * density, 0, density, 0xCC000000);

        rule.setStyle(Paint.Style.STROKE);
        rule.setStrokeWidth(Math.max(1f, 1.1f * density));
        gem.setStyle(Paint.Style.FILL);
        gem.setColor(NbStyle.EMBER);

        // The first burst for each word starts 1.5 to 4.5 s in. flickerEnd stays 0, so the first
        // due check in onDraw schedules the burst.
        for (int i = 0; i < WORDS.length; i++) nextFlicker[i] = 1.5f + random.nextFloat() * 3f;
    }

    private final String TEXT;
    private Paint textPaint(float size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(face);
        p.setTextSize(size);
        if (fakeSkew) p.setTextSkewX(-0.26f);
        return p;
    }

    /**
     * Sizes the title to 90% of the width, clamped to 20-68dp, and derives the
     * rest of the geometry so onMeasure can reserve the vertical space before layout.
     */
    private void compute(int w) {
        // For example, w = 1000 px and density 2.5 give fitWidth 900. If TEXT measures 300 at size
        // 100, the fit is 300 px, which is clamped to 68dp = 170 px.
        float fitWidth = w * 0.9f;
        textSize = Math.max(20 * density, Math.min(68 * density,
            100f * fitWidth / Math.max(1f, textPaint(100).measureText(TEXT))));
        pad = textSize * 0.26f;
        Paint size = textPaint(textSize);
        // Full glyph height plus one pad above and below. The word bitmaps use this height.
        blockHeight = size.descent() - size.ascent() + pad * 2;
        subSize = Math.max(8 * density, Math.min(11.5f * density, textSize * 0.20f));
        kanaSize = Math.max(9 * density, Math.min(13f * density, textSize * 0.22f));
        kanaBlock = kanaSize * 1.15f;
        // Follows the same chain as subtitleBaseline in onSizeChanged, plus 5dp below the
        // subtitle.
        totalHeight = kanaBlock + blockHeight - pad * 0.5f + subSize + 5 * density;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        compute(w);
        // The height is always totalHeight; the height spec is never consulted.
        setMeasuredDimension(w, (int) Math.ceil(totalHeight));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A zero size leaves the bitmaps as they were. onDraw draws nothing while glow[0] is still
        // null.
        if (width <= 0 || height <= 0) return;
        compute(width);
        Paint measure = textPaint(textSize);
        float capTop = measure.ascent();

        titleTop = kanaBlock;                 // wordmark sits under the small kana line
        kanaPaint.setTextSize(kanaSize);

        float total = measure.measureText(TEXT);
        float x = (width - total) / 2f;
        for (int i = 0; i < WORDS.length; i++) {
            // glow and tube are always allocated together, so tube[i] is non-null whenever glow[i]
            // is.
            if (glow[i] != null) { glow[i].recycle(); tube[i].recycle(); }
            // A word that also appears earlier in TEXT resolves to that earlier occurrence.
            int prefixAt = TEXT.indexOf(WORDS[i]);
            String prefix = TEXT.substring(0, prefixAt);
            float before = prefix.isEmpty() ? 0 : measure.measureText(prefix);
            float word = measure.measureText(WORDS[i]);
            // The bitmap starts one pad left of the glyphs, because renderWord draws the word at x
            // = pad.
            wordX[i] = x + before - pad;
            // The pad margin holds the glow. Blur 0.20 plus half of the 0.11 stroke is 0.255 ×
            // textSize, which fits inside the pad of 0.26 × textSize.
            int bw = (int) Math.ceil(word + pad * 2), bh = (int) Math.ceil(blockHeight);
            glow[i] = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            tube[i] = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            // ascent() is negative, so the baseline lands one full ascent below the top padding.
            renderWord(WORDS[i], WORD_COLORS[i], glow[i], tube[i], pad, pad - capTop);
        }

        subPaint.setTextSize(subSize);
        float maxWidth = width * 0.62f;
        // Drops one letter-spacing step (0.42 × text size) from the measured width. This width
        // drives both the centring and the rule ends.
        float raw = subPaint.measureText(SUBTITLE) - subPaint.getLetterSpacing() * subPaint.getTextSize();
        if (raw > maxWidth) {
            // Shrinks in proportion to fit 62% of the width, then remeasures, because the spacing
            // scales with the size.
            subPaint.setTextSize(subSize * maxWidth / raw);
            raw = subPaint.measureText(SUBTITLE) - subPaint.getLetterSpacing() * subPaint.getTextSize();
        }
        subWidth = raw;
        subX = (width - subWidth) / 2f;
        // Uses the unshrunk subSize, so the baseline stays fixed even when the text was scaled
        // down.
        subtitleBaseline = titleTop + blockHeight - pad * 0.5f + subSize;
        ruleY = subtitleBaseline - subPaint.getTextSize() * 0.36f;
        float ruleGap = 9 * density, ruleEdge = 6 * density;
        // Each rule fades in from the screen edge and is brightest ruleGap away from the subtitle.
        ruleLeft = new LinearGradient(ruleEdge, 0, subX - ruleGap, 0,
            0x00FFB347, 0xFFFFB347, Shader.TileMode.CLAMP);
        ruleRight = new LinearGradient(subX + subWidth + ruleGap, 0, width - ruleEdge, 0,
            0xFFFFB347, 0x00FFB347, Shader.TileMode.CLAMP);
    }

    /**
     * Here level is the word's ARGB colour, not the per-word brightness array of the same name.
     */
    private void renderWord(String word, int level, Bitmap glowBitmap, Bitmap tubeBitmap,
                            float x, float y) {
        Canvas canvas = new Canvas(glowBitmap);
        Paint paint = textPaint(textSize);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xD0050206);                   // dark mass behind the tube
        paint.setStrokeWidth(textSize * 0.11f);
        canvas.drawText(word, x, y, paint);
        paint.setColor(level);                        // coloured glow
        paint.setStrokeWidth(textSize * 0.05f);
        paint.setMaskFilter(new BlurMaskFilter(textSize * 0.20f, BlurMaskFilter.Blur.NORMAL));
        paint.setAlpha(210);
        canvas.drawText(word, x, y, paint);
        canvas.drawText(word, x, y, paint);           // bloom is cumulative as drawn
        paint.setMaskFilter(new BlurMaskFilter(textSize * 0.075f, BlurMaskFilter.Blur.NORMAL));
        paint.setColor(NbStyle.blend(level, 0xFFFFFFFF, 0.25f));
        canvas.drawText(word, x, y, paint);           // bright rim, keeps the hue

        canvas = new Canvas(tubeBitmap);              // crisp copy drawn every frame
        paint = textPaint(textSize);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(level);
        paint.setStrokeWidth(textSize * 0.05f);
        canvas.drawText(word, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(NbStyle.blend(level, 0xFFFFFFFF, 0.82f));   // hot core
        canvas.drawText(word, x, y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long frame = System.nanoTime();
        // The first frame advances by 0. Any gap, such as after the view was hidden, counts as at
        // most 50 ms, so bursts don't all fire at once.
        float dt = lastFrame == 0 ? 0 : Math.min((frame - lastFrame) / 1e9f, 0.05f);
        lastFrame = frame;
        time += dt;

        // Returns before postInvalidateOnAnimation, so no further frames are requested until
        // something else invalidates the view.
        if (glow[0] == null) return;

        canvas.drawText(KANA, getWidth() / 2f, kanaSize * 0.95f, kanaPaint);

        for (int i = 0; i < WORDS.length; i++) {
            float expected = (float) Math.sin(time * 2.2f + i * 1.7f) * 0.06f + 0.94f;    // slow breathing, [0.88,1.0]
            if (time >= nextFlicker[i]) {      // a burst is due: schedule its end and the next one
                if (time >= flickerEnd[i]) {
                    flickerEnd[i] = time + 0.12f + random.nextFloat() * 0.22f;
                    nextFlicker[i] = flickerEnd[i] + (i == WORDS.length - 1
                        ? 1.2f + random.nextFloat() * 2.6f
                        : 3f + random.nextFloat() * 5f);  // the last word flickers more often
                }
            }
            if (time < flickerEnd[i]) {
                // 28 steps per second, offset by the word index so words in a burst together don't
                // go dark in unison.
                int phase = (int) (time * 28f + i);
                level[i] = (phase % 3 == 0) ? 0.28f : 1f;   // dark on every third of 28 steps per second
            } else {
                level[i] = 1f;
            }
            float flicker = expected * level[i];
            // On a dark step the alpha is about 0.94 × 0.28 × 0.55 ≈ 0.145, roughly 36 of 255.
            // Otherwise it follows the breathing value.
            spritePaint.setAlpha((int) (Math.min(1f, flicker * ((level[i] < 1f) ? 0.55f : 1f)) * 255f));
            canvas.drawBitmap(glow[i], wordX[i], titleTop, spritePaint);
            // The solid core fades with its own flickers so the script never turns to
            // a stamped silhouette while the neon gutters.
            spritePaint.setAlpha((int) (Math.min(1f, (level[i] < 1f) ? 0.5f : 1f) * 255f));
            canvas.drawBitmap(tube[i], wordX[i], titleTop, spritePaint);
        }

        // Gradient rules either side of the subtitle, each ending in a small diamond.
        float ruleGap = 9 * density, ruleEdge = 6 * density;
        // These gap and edge values must match the ones used to build ruleLeft and ruleRight in
        // onSizeChanged.
        float lyric1 = subX - ruleGap, lyric2 = subX + subWidth + ruleGap;
        rule.setShader(ruleLeft);
        canvas.drawLine(ruleEdge, ruleY, lyric1, ruleY, rule);
        rule.setShader(ruleRight);
        canvas.drawLine(lyric2, ruleY, getWidth() - ruleEdge, ruleY, rule);
        rule.setShader(null);
        // Each diamond sits 2dp beyond the inner end of its rule, with a half-diagonal of 2.6dp.
        diamond(lyric1 - 2 * density, ruleY, 2.6f * density);
        canvas.drawPath(diamond, gem);
        diamond(lyric2 + 2 * density, ruleY, 2.6f * density);
        canvas.drawPath(diamond, gem);

        canvas.drawText(SUBTITLE, subX, subtitleBaseline, subPaint);
        // Requests the next frame every time, so the animation runs for as long as the view is
        // drawn.
        postInvalidateOnAnimation();
    }

    private void diamond(float cx, float cy, float half) {
        diamond.reset();
        diamond.moveTo(cx, cy - half);
        diamond.lineTo(cx + half, cy);
        diamond.lineTo(cx, cy + half);
        diamond.lineTo(cx - half, cy);
        diamond.close();
    }
}

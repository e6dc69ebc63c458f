/*
 * A custom Android View that draws a popup menu card: a header with a brush title and a spinning
 * star, an optional large sign behind the rows, and numbered rows that end in either an ON/OFF
 * stamp or a chevron. The constructor fixes a size unit and starts a background thread that sizes
 * the card and builds the glyphs. margin(), open() and onMeasure first call ready() to join that
 * thread, while onDraw and onTouchEvent do nothing until titleGlyphs is set. Open, close, press,
 * release and toggle-change timestamps drive time-based easings every frame. onDraw keeps
 * requesting frames while any of them is unfinished, and a touch lifted on a row reports that row
 * to the Listener.
 */
package com.solsarex.port.s4l.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * The in-game ink-brush menu: a card with an ink-wash field behind each pressed row,
 * brush-stamped titles and toggle chips, and an ink field revealed under the header.
 * The card scales out of a pivot point, rows unfurl with staggered reveals, toggles stamp
 * with impact, pressed rows fill like spreading ink.
 */
public final class InkMenuView extends View {
    public interface Listener { void onPick(int row); }

    /** Length of the close fade in milliseconds. */
    public static final int CLOSE_MS = 130;

    private Listener listener;
    private final float u; // dp unit from the real small edge

    private float valueSize, margin, padX, titleX, headH, rowH;
    private float cardW, cardH;
    private LinearGradient body;

    private BrushText.Glyphs titleGlyphs, signGlyphs;
    private BrushText.Glyphs[] rowGlyphs;
    private BrushText.Glyphs stampOn, stampOff;
    private Thread making;

    private final String title, sign;
    private final int accent;

    private final String[] names;
    private final boolean[] toggle;
    private final boolean[] on;
    private final long[] changedAt;

    private int pressed = -1, released = -1;
    private long pressedAt, releasedAt, openedAt, closedAt;
    private float pivotX, pivotY;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final Path star = new Path();

    public InkMenuView(Context ctx, int accentColor, String title, String sign,
                       String[] names, boolean[] toggles) {
        super(ctx);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float dpSmallest = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
        // The unit is density times the smallest screen edge in dp divided by 400, clamped to the
        // range 1 to 1.25; a 360 dp edge gives 0.9, which clamps to 1, and a 480 dp edge gives
        // 1.2.
        u = dm.density * Math.max(1f, Math.min(1.25f, dpSmallest / 400f));
        // Forces the alpha byte to opaque, whatever the caller passed in the high byte.
        accent = 0xFF000000 | accentColor;
        this.title = title.toUpperCase(Locale.ROOT);
        this.sign = sign;
        this.names = new String[names.length];
        for (int i = 0; i < names.length; i++) this.names[i] = names[i].toUpperCase(Locale.ROOT);
        // toggles must have at least as many entries as names, because every row index up to
        // names.length is read from it.
        this.toggle = toggles.clone();
        this.on = new boolean[names.length];
        this.changedAt = new long[names.length];

        // Eight-point star: outer and inner points alternate, with a hole punched in the middle.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            float r = (i & 1) == 0 ? 1.0f : 0.34f;
            if (i == 0) star.moveTo(r * (float) Math.cos(a), r * (float) Math.sin(a));
            else star.lineTo(r * (float) Math.cos(a), r * (float) Math.sin(a));
        }
        star.close();
        // The star is built in unit coordinates and scaled by starSize when drawn; the EVEN_ODD
        // fill leaves the inner circle empty.
        star.addCircle(0, 0, 0.16f, Path.Direction.CCW);
        star.setFillType(Path.FillType.EVEN_ODD);

        // Layout and glyph work runs off the UI thread at minimum priority; ready() joins it
        // before any size is read.
        making = new Thread(this::make, "tinta-do-menu");
        making.setPriority(Thread.MIN_PRIORITY);
        making.start();
    }

    private void make() {
        valueSize = 11.5f * u;
        margin = 14f * u;
        padX = 16f * u;
        titleX = padX + 27f * u;
        headH = 62f * u;
        rowH = 46f * u;

        BrushText.Glyphs title = BrushText.get(this.title, 25f * u, 0);
        BrushText.Glyphs sign = (this.sign == null) ? null : BrushText.get(this.sign, 132f * u, 1);
        BrushText.Glyphs on = BrushText.get("ON", valueSize * 1.12f, 2);
        BrushText.Glyphs off = BrushText.get("OFF", valueSize * 1.12f, 2);
        BrushText.Glyphs[] rows = new BrushText.Glyphs[names.length];
        // The starting width fits the header: title, padding and 64u of room for the star.
        float width = padX + 4f * u + title.width + 64f * u;
        for (int i = 0; i < names.length; i++) {
            rows[i] = BrushText.get(names[i], 17f * u, 0);
            // A toggle row reserves the wider of the ON and OFF stamps plus 20u; any other row
            // reserves 14u for its chevron.
            float valueWidth = toggle[i] ? Math.max(on.width, off.width) + 20f * u : 14f * u;
            width = Math.max(width, titleX + rows[i].width + 20f * u + valueWidth + padX);
        }
        Ink.stroke(0); Ink.stroke(1); Ink.stroke(2); Ink.stamp();
        Ui.condensedBold();
        cardW = Math.max(232f * u, width);
        // With three rows at u = 1 this is 62 + 138 + 12 = 212.
        cardH = headH + names.length * rowH + 12f * u;
        body = new LinearGradient(0, 0, 0, cardH,
                Ui.mix(0xF60B0A10, 0xF6000000 | (accent & 0x00FFFFFF), 0.2f), 0xF60B0A10,
                Shader.TileMode.CLAMP);

        // All glyph fields are assigned together at the end; onDraw and onTouchEvent treat a null
        // titleGlyphs as not yet built.
        stampOn = on; stampOff = off; signGlyphs = sign; rowGlyphs = rows; titleGlyphs = title;
    }

    /* Called on the UI thread right before each use: waits for the background build so no frame
       ever draws a half-built card. */
    private void ready() {
        // Once the thread is gone, making is cleared so later calls return at once.
        Thread thread = making;
        if (thread == null) return;
        boolean broken = false;
        // The loop joins again after an interrupt so the build is always finished; the interrupt
        // is re-raised on the current thread afterwards.
        while (thread.isAlive()) {
            try { thread.join(); } catch (InterruptedException e) { broken = true; }
        }
        making = null;
        if (broken) Thread.currentThread().interrupt();
    }

    public void setListener(Listener l) { listener = l; }

    /** The card's outset inside the view (shadow room included). */
    public float margin() { ready(); return margin; }

    /**
     * setOn clears changedAt, so the state shows without the stamp animation; change stamps the
     * current time so onDraw plays it for 230 ms. Neither calls ready, because the arrays exist
     * from the constructor.
     */
    public void setOn(int row, boolean v) { on[row] = v; changedAt[row] = 0; invalidate(); }

    public void change(int row, boolean v) { on[row] = v; changedAt[row] = SystemClock.uptimeMillis(); invalidate(); }

    /** Starts the unfurl, scaling out of the given point in the view's own coordinates. */
    public void open(float x, float y) {
        ready();
        pivotX = x; pivotY = y;
        // Resetting closedAt lets a closed menu be reopened and accept touches again.
        openedAt = SystemClock.uptimeMillis(); closedAt = 0;
        released = pressed = -1;
        invalidate();
    }

    public void close() {
        // Repeated calls do not restart the fade. A non-zero closedAt also makes onTouchEvent
        // ignore input.
        if (closedAt != 0) return;
        closedAt = SystemClock.uptimeMillis();
        pressed = -1;
        invalidate();
    }

    @Override protected void onMeasure(int ws, int hs) {
        ready();
        // The measure specs are ignored; the view is always the card plus one margin on each side.
        int w = Math.round(cardW + margin * 2), h = Math.round(cardH + margin * 2);
        setMeasuredDimension(w, h);
    }

    private int rowAt(float x, float y) {
        float px = x - margin, py = y - margin;
        // The lower bound uses >= so a touch exactly on the bottom edge cannot yield index
        // names.length. With headH 62 and rowH 46, py 120 gives 58 / 46 = 1.26, so row 1.
        if (px < 0 || px > cardW || py < headH || py >= headH + names.length * rowH) return -1;
        return (int) ((py - headH) / rowH);
    }

    private void letGo() {
        // released keeps the row so its ink can fade out for 190 ms after the press ends.
        released = pressed;
        releasedAt = SystemClock.uptimeMillis();
        pressed = -1;
        invalidate();
    }

    /**
     * Every event is consumed. Sliding off the pressed row releases it without picking, and only
     * an ACTION_UP still on a pressed row calls the listener.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (closedAt > 0 || titleGlyphs == null) return true;
        int row = rowAt(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside any row stores -1, so the later move and up events do nothing.
                pressed = row;
                pressedAt = SystemClock.uptimeMillis();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed >= 0 && row != pressed) letGo();
                break;
            case MotionEvent.ACTION_UP:
                if (pressed >= 0) {
                    int finished = pressed;
                    letGo();
                    if (listener != null) listener.onPick(finished);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressed >= 0) letGo();
                break;
        }
        return true;
    }

    private void label(Canvas cv, String s, float x, float baseline, float size, int rgb, float a, float spacing) {
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(size);
        text.setLetterSpacing(spacing);
        text.setColor(rgb);
        text.setAlpha((int) (Ui.clamp01(a) * 255));
        // The shadow is black, with its alpha in the top byte scaled from the label's alpha.
        text.setShadowLayer(3f * u, 0, u, (int) (Ui.clamp01(a) * 230) << 24);
        cv.drawText(s, x, baseline, text);
    }

    @Override protected void onDraw(Canvas cv) {
        if (titleGlyphs == null) return;
        long now = SystemClock.uptimeMillis();
        // Opening eases over 190 ms and closing runs linearly over 130 ms, the same length as
        // CLOSE_MS; the drawn alpha is their product.
        float open = Ui.outCubic(Ui.span(now, openedAt, 190)),
              shut = closedAt > 0 ? Ui.span(now, closedAt, 130) : 0,
              alpha = open * (1f - shut);
        boolean springing = open < 1f || (closedAt > 0 && shut < 1f);
        // A nearly invisible card is not drawn, but frames keep coming while it is still opening
        // or closing.
        if (alpha <= 0.004f) {
            if (springing) postInvalidateOnAnimation();
            return;
        }
        int at = Ui.bright(accent, 0.62f);

        int save = cv.save();
        cv.translate(margin, margin);
        float grow = Ui.lerp(0.88f, 1f, alpha);
        // The card grows from 0.88 to full size around the pivot, converted into card coordinates.
        cv.scale(grow, grow, pivotX - margin, pivotY - margin);
        boolean fading = alpha < 0.995f;
        // The layer covers the margin too, so the shadows fade along with the card;
        // restoreToCount(save) at the end pops it.
        if (fading) cv.saveLayerAlpha(-margin, -margin, cardW + margin, cardH + margin, (int) (alpha * 255));

        float radius = 14f * u;
        fill.setStyle(Paint.Style.FILL);
        fill.setShader(null);
        // Three shadow rings are drawn from the outermost in, each 2.6u larger and 2u lower, so
        // their alpha of 24 stacks darker toward the card.
        for (int i = 3; i >= 1; i--) {
            float grow2 = i * 2.6f * u;
            rect.set(-grow2, -grow2 + 2 * u, cardW + grow2, cardH + grow2 + 2 * u);
            fill.setColor(0xFF000000); fill.setAlpha(24);
            cv.drawRoundRect(rect, radius + grow2, radius + grow2, fill);
        }
        rect.set(0, 0, cardW, cardH);
        fill.setColor(Ui.WHITE); fill.setShader(body);
        cv.drawRoundRect(rect, radius, radius, fill);
        fill.setShader(null);

        if (signGlyphs != null) {
            int m = cv.save();
            path.reset();
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            cv.clipPath(path);
            // Starting at 84% of the sign's width from the right edge lets the last 16% spill past
            // the card, where the clip trims it.
            float sx = cardW - signGlyphs.width * 0.84f,
                  baseline = headH + (cardH - headH) * 0.5f + signGlyphs.ascent * 0.36f;
            BrushText.draw(cv, signGlyphs, sx, baseline, 1f, Ui.mix(accent, Ui.WHITE, 0.30f),
                    0.13f, 1f, 0f);
            cv.restoreToCount(m);
        }

        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(1.2f * u);
        fill.setColor(accent); fill.setAlpha(120);
        // Insetting by half the 1.2u stroke keeps the border inside the card edge.
        rect.inset(0.6f * u, 0.6f * u);
        cv.drawRoundRect(rect, radius, radius, fill);
        fill.setStyle(Paint.Style.FILL);

        // The header band starts 50 ms after opening and uncovers from left to right over 280 ms
        // through the clip width.
        float head = Ui.outQuint(Ui.span(now, openedAt + 50, 280));
        boolean revealing = springing || head < 1f;
        float baseline = 32f * u + titleGlyphs.ascent * 0.94f * 0.5f;
        float tx = padX + 4f * u;
        rect.set(-9f * u, 32f * u - 24f * u, Math.max(tx + titleGlyphs.width + 70f * u,
                cardW * 0.74f), 32f * u + 25f * u);
        int hv = cv.save();
        cv.clipRect(rect.left, rect.top - 4f * u, rect.left + rect.width() * head, rect.bottom + 4f * u);
        Ink.field(cv, Ink.stroke(0), rect, Ui.mix(Ui.mix(accent, 0xFF000000, 0.14f),
                Ui.WHITE, 0.07f), 0.20f, 1f);
        cv.restoreToCount(hv);
        BrushText.draw(cv, titleGlyphs, tx, baseline, 1f, Ui.BONE, 1f, head, 0.9f);

        // The star spins through 540 degrees, slowing to a stop over 620 ms, and then rests at a
        // 14 degree tilt.
        float beat = 1f - Ui.outCubic(Ui.span(now, openedAt, 620));
        float spin = beat * 540f;
        revealing |= spin > 0.5f;
        float starSize = Math.min(9f * u, titleGlyphs.ascent * 0.94f * 0.42f);
        cv.save();
        cv.translate(tx + titleGlyphs.width + 19f * u, baseline - titleGlyphs.ascent * 0.94f * 0.5f);
        cv.rotate(spin + 14f);
        cv.scale(starSize, starSize);
        fill.setColor(Ui.BONE); fill.setAlpha((int) (head * 255));
        cv.drawPath(star, fill);
        cv.restore();

        for (int i = 0; i < names.length; i++) {
            float top = headH + i * rowH, cy = top + rowH * 0.5f;
            // Rows are staggered 45 ms apart after a 70 ms delay, so row 3 starts at 205 ms; nudge
            // slides each one in from 16u to the left.
            float in = Ui.outCubic(Ui.span(now, openedAt + 70 + i * 45, 230));
            revealing |= in < 1f;
            float nudge = (1f - in) * -16f * u;

            if (i > 0) {
                fill.setColor(Ui.WHITE); fill.setAlpha(20);
                cv.drawRect(padX, top, cardW - padX, top + Math.max(1f, 0.7f * u), fill);
            }

            boolean was = i == pressed;
            float free = Ui.span(now, releasedAt, 190);
            if (was || (i == released && free < 1f)) {
                // A pressed row's ink spreads across in 170 ms at a fixed heat of 0.20; a released
                // row stays full width while its heat rises to 1 over 190 ms, and then it stops
                // drawing.
                float reach = was ? Ui.outQuint(Ui.span(now, pressedAt, 170)) : 1f;
                revealing |= !was || reach < 1f;
                rect.set(-8f * u, top + 1.5f * u, cardW + 6f * u, top + rowH - 1.5f * u);
                int m = cv.save();
                cv.clipRect(rect.left, rect.top, rect.left + rect.width() * reach, rect.bottom);
                float heat = was ? 0.20f : Ui.lerp(0.20f, 1f, free);
                Ink.field(cv, Ink.stroke(i + 1), rect, Ui.mix(accent, 0xFF000000, 0.30f),
                        heat, 0.92f);
                cv.restoreToCount(m);
            }

            // Indexes are always two digits: rows 1 to 9 get a leading zero.
            label(cv, (i < 9 ? "0" : "") + (i + 1), padX + nudge, cy + 3.8f * u, 10.5f * u,
                    was ? Ui.WHITE : Ui.mix(0xFF9A958C, at, 0.55f), 0.90f * in, 0.10f);

            BrushText.Glyphs glyphs = rowGlyphs[i];
            BrushText.draw(cv, glyphs, titleX + nudge, cy + glyphs.ascent * 0.94f * 0.5f,
                    1f, was ? Ui.WHITE : Ui.BONE, in, 1f, 0.9f);

            if (toggle[i]) {
                boolean v = on[i];
                BrushText.Glyphs word = v ? stampOn : stampOff;
                float tt = Ui.span(now, changedAt[i], 230), scale = 1f, punch = 0f;
                // Only turning a toggle on animates: the stamp shrinks from 1.9x with overshoot,
                // fades in over the first 35% of the time, and shakes sideways as sin(40t) decays.
                // Turning off shows at once, but frames still run for the 230 ms.
                if (changedAt[i] > 0 && tt < 1f) {
                    if (v) {
                        scale = Ui.lerp(1.9f, 1f, Ui.outBack(tt));
                        in *= Ui.smooth(0f, 0.35f, tt);
                        punch = (float) Math.sin(40f * tt) * (1f - tt) * 2.5f * u;
                    }
                    revealing = true;
                }
                float w = word.width + 20f * u, h = valueSize * 2.15f;
                int tone = v ? Ui.STAMP_RED : 0xFFBDB8B0;
                cv.save();
                cv.translate(cardW - padX - w * 0.5f + punch, cy);
                // Stamps sit at a -5 degree tilt, centred on the row's right padding.
                cv.rotate(-5f);
                cv.scale(scale, scale);
                rect.set(-w * 0.5f, -h * 0.5f, w * 0.5f, h * 0.5f);
                if (v) {
                    fill.setColor(0xFF140708); fill.setAlpha((int) (in * 190));
                    cv.drawRoundRect(rect, h * 0.2f, h * 0.2f, fill);
                }
                Ink.field(cv, Ink.stamp(), rect, tone, v ? 0.2f : 0.42f, in * (v ? 1f : 0.62f));
                BrushText.draw(cv, word, -word.width * 0.5f, word.ascent * 0.47f, 1f,
                        v ? 0xFFFF5A4A : tone, in * (v ? 1f : 0.72f), 1f, v ? 0.6f : 0.4f);
                cv.restore();
            } else {
                // Rows without a toggle end in a right-pointing chevron that slides in at 40% of
                // the row's nudge.
                float cx = cardW - padX - 5f * u + nudge * 0.4f, s = 5.4f * u;
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(2.2f * u);
                fill.setStrokeCap(Paint.Cap.ROUND);
                fill.setStrokeJoin(Paint.Join.ROUND);
                fill.setColor(was ? Ui.WHITE : 0xFFD9D5CD);
                fill.setAlpha((int) (in * 255));
                path.reset();
                path.moveTo(cx - s * 0.55f, cy - s);
                path.lineTo(cx + s * 0.55f, cy);
                path.lineTo(cx - s * 0.55f, cy + s);
                cv.drawPath(path, fill);
                fill.setStyle(Paint.Style.FILL);
            }
        }
        cv.restoreToCount(save);
        // Frames are requested only while something is still moving, so a settled menu stops
        // redrawing.
        if (revealing) postInvalidateOnAnimation();
    }
}

/*
 * Draws an animated, themed backdrop: a gradient sky, rays turning around a glow point, a slowly
 * counter-rotating spiral, a faint emblem at the lower right, falling leaves, a vignette and an
 * optional full-screen flash. `onSizeChanged` builds unit-sized paths and size-based gradients,
 * and `onDraw` scales those paths into place. `onDraw` advances time by a clamped frame delta and
 * ends with `postInvalidateOnAnimation`, so once the view has a size it redraws on every frame.
 * `setGame` either swaps the theme colours at once or blends them over 900 ms. Any colour or size
 * change sets `themeDirty`, and the shaders are rebuilt lazily at the next draw.
 */
package com.solsarex.port;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

public class NbBackgroundView extends View {
    private static final int LEAVES = 34;
    private static final int RAYS = 26;

    private final Paint sky = new Paint();
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rays = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spiral = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint symbol = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint leaf = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint vignette = new Paint();
    private final Paint flashPaint = new Paint();

    private final Path rayPath = new Path();
    private final Path spiralPath = new Path();
    private final Path symbolPath = new Path();
    private final Path leafPath = new Path();

    /**
     * `current` and `from` are separate Theme instances updated through `set`; `to` only
     * references an entry of `NbStyle.THEMES`.
     */
    private final NbStyle.Theme current;
    private final NbStyle.Theme from;
    private NbStyle.Theme to;
    private ValueAnimator themeAnimator;
    private boolean themeDirty;

    /**
     * The fixed seed gives the same leaf layout each time the view is created.
     */
    private final Random random = new Random(11L);
    /**
     * Per-leaf state: x and y are fractions of the view size, `lvy` is a fraction of the height
     * per second, `lsize` is in pixels, `lphase` in radians, `lrot` in degrees, `lspin` in degrees
     * per second, and `lalpha` is opacity.
     */
    private final float[] lx = new float[LEAVES];
    private final float[] ly = new float[LEAVES];
    private final float[] lvy = new float[LEAVES];
    private final float[] lsize = new float[LEAVES];
    private final float[] lphase = new float[LEAVES];
    private final float[] lrot = new float[LEAVES];
    private final float[] lspin = new float[LEAVES];
    private final float[] lalpha = new float[LEAVES];

    private final float density;
    private int w;
    private int h;
    /**
     * Zero means no frame has been drawn yet, which makes the first frame's delta zero.
     */
    private long lastFrame;
    private float time;
    private float rayAngle;

    private float glowX;
    private float glowY;
    private float glowR;
    private float symbolX;
    private float symbolY;
    private float symbolR;
    private float spiralX;
    private float spiralY;
    private float spiralR;

    /**
     * Flash strength from 1 down to 0; `onDraw` turns it into the overlay's alpha and decays it.
     */
    private float flash;
    private int flashColor = 0xFFFFFFFF;

    public NbBackgroundView(Context context) {
        super(context);
        current = new NbStyle.Theme(NbStyle.THEMES[0]);
        from = new NbStyle.Theme(NbStyle.THEMES[0]);
        to = NbStyle.THEMES[0];
        themeDirty = true;
        density = context.getResources().getDisplayMetrics().density;
        rays.setStyle(Paint.Style.FILL);
        spiral.setStyle(Paint.Style.STROKE);
        spiral.setStrokeCap(Paint.Cap.ROUND);
        symbol.setStyle(Paint.Style.STROKE);
        symbol.setStrokeCap(Paint.Cap.ROUND);
        symbol.setStrokeJoin(Paint.Join.ROUND);
        leaf.setStyle(Paint.Style.FILL);
        // The first leaves are spread over the whole view rather than starting at the top edge.
        for (int i = 0; i < LEAVES; i++) {
            resetLeaf(i, true);
        }
    }

    public void setGame(int game, boolean animate) {
        // The game index is clamped into the theme table, e.g. -1 selects the first theme and a
        // value that is too large selects the last.
        NbStyle.Theme target = NbStyle.THEMES[Math.max(0, Math.min(NbStyle.THEMES.length - 1, game))];
        // Cancelling stops the previous transition so its listener no longer writes into
        // `current`.
        if (themeAnimator != null) {
            themeAnimator.cancel();
        }
        if (!animate) {
            current.set(target);
            to = target;
            themeDirty = true;
            return;
        }
        // Starting from the colours currently shown, even mid-transition, avoids a visible jump
        // when the game changes again quickly.
        from.set(current);
        to = target;
        themeAnimator = ValueAnimator.ofFloat(0f, 1f);
        themeAnimator.setDuration(900);
        themeAnimator.addUpdateListener(anim -> {
            // The animated fraction runs from 0 to 1; no invalidate is needed because `onDraw`
            // already reposts every frame.
            current.set(from, to, (float) anim.getAnimatedValue());
            themeDirty = true;
        });
        themeAnimator.start();
    }

    public void strike() {
        flash = 1f;
        // The colour is taken at strike time, so a theme change during the fade does not alter it.
        flashColor = current.flash;
        invalidate();
    }

    /**
     * With `anywhere` false the leaf respawns just above the top edge. Speeds of 0.035 to 0.085 of
     * the height per second mean a crossing takes about 13 to 31 s; size is 7 to 16 dp, spin is
     * ±45°/s and alpha is 0.25 to 0.75.
     */
    private void resetLeaf(int i, boolean anywhere) {
        lx[i] = random.nextFloat();
        ly[i] = anywhere ? random.nextFloat() : -0.05f;
        lvy[i] = 0.035f + random.nextFloat() * 0.05f;
        lsize[i] = density * (7f + random.nextFloat() * 9f);
        lphase[i] = random.nextFloat() * 6.28f;
        lrot[i] = random.nextFloat() * 360f;
        lspin[i] = (random.nextFloat() - 0.5f) * 90f;
        lalpha[i] = 0.25f + random.nextFloat() * 0.5f;
    }

    @Override
    protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
        w = newW;
        h = newH;
        // The glow sits left of centre, the emblem hangs partly off the bottom-right corner, and
        // the spiral's centre lies above the top edge.
        glowX = w * 0.20f;
        glowY = h * 0.45f;
        glowR = Math.max(w, h) * 0.62f;
        symbolR = h * 0.46f;
        symbolX = w - symbolR * 0.55f;
        symbolY = h - symbolR * 0.35f;
        spiralR = h * 0.70f;
        spiralX = w * 0.52f;
        spiralY = -h * 0.10f;

        rayPath.reset();
        // 1.4 times the larger side reaches beyond every corner from the glow point, so the rays
        // stay off-screen at their tips at any rotation.
        float extent = Math.max(w, h) * 1.4f;
        for (int i = 0; i < RAYS; i++) {
            double a = Math.PI * 2.0 * i / RAYS;
            // Each wedge fills 42% of its 1/26 slice, which leaves dark gaps between the rays.
            double b = a + Math.PI * 2.0 / RAYS * 0.42;
            rayPath.moveTo(0, 0);
            rayPath.lineTo((float) Math.cos(a) * extent, (float) Math.sin(a) * extent);
            rayPath.lineTo((float) Math.cos(b) * extent, (float) Math.sin(b) * extent);
            rayPath.close();
        }

        // A unit spiral of 3.1 turns, with the radius growing from 0.04 to 1 across 161 points; it
        // is scaled by `spiralR` at draw time.
        spiralPath.reset();
        int steps = 160;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double angle = Math.PI * 2.0 * 3.1 * t;
            float radius = (float) (0.04 + t * 0.96);
            float px = (float) Math.cos(angle) * radius;
            float py = (float) Math.sin(angle) * radius;
            if (i == 0) {
                spiralPath.moveTo(px, py);
            } else {
                spiralPath.lineTo(px, py);
            }
        }

        symbolPath.reset();
        // `symbolPath` is only rebuilt here, so the emblem follows `NbStyle.mode` as it stands at
        // the last size change.
        if (NbStyle.mode == 1) {
            NbEmblemView.sharingan(symbolPath, 1f);
        } else {
            NbEmblemView.konoha(symbolPath, 1f);
        }

        leafPath.reset();
        // A pointed oval from -1 to 1 in x and about ±0.31 in y, later stretched to `lsize` by
        // 0.55 × `lsize`.
        leafPath.moveTo(-1f, 0f);
        leafPath.quadTo(-0.3f, -0.62f, 1f, 0f);
        leafPath.quadTo(-0.3f, 0.62f, -1f, 0f);
        leafPath.close();

        // The vignette does not depend on the theme: it is clear inside 55% of its radius and
        // darkens toward the edge.
        vignette.setShader(new RadialGradient(w * 0.5f, h * 0.45f, Math.max(w, h) * 0.75f,
                new int[]{0x00000000, 0x00000000, 0xA0000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // The sky and glow gradients depend on the size, so they must be rebuilt as well.
        themeDirty = true;
    }

    private void rebuildShaders() {
        // Only the gradients and flat colours are cached here; the leaf colours are computed from
        // `current` on every frame.
        NbStyle.Theme t = current;
        sky.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                NbStyle.blend(0xFF120F1C, t.horizon, 0.35f), 0xFF0B0A12, 0xFF070610},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        glow.setShader(new RadialGradient(glowX, glowY, glowR, new int[]{
                NbStyle.fade(t.halo, 0.30f), NbStyle.fade(t.halo, 0.10f), 0x00000000},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        rays.setColor(NbStyle.fade(t.halo, 0.065f));
        spiral.setColor(NbStyle.fade(t.accent, 0.13f));
        symbol.setColor(NbStyle.fade(t.accent, 0.07f));
        themeDirty = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first layout nothing is drawn and no new frame is posted.
        if (w == 0) {
            return;
        }
        long now = System.nanoTime();
        // The delta is capped at 50 ms so that a long pause does not make the leaves or rays jump.
        float dt = lastFrame == 0 ? 0f : Math.min((now - lastFrame) / 1_000_000_000f, 0.05f);
        lastFrame = now;
        time += dt;

        if (themeDirty) {
            rebuildShaders();
        }

        canvas.drawRect(0, 0, w, h, sky);

        // The rays turn 2.2 degrees per second; the spiral turns at 0.4 of that speed in the
        // opposite direction.
        rayAngle += dt * 2.2f;
        canvas.save();
        canvas.translate(glowX, glowY);
        canvas.rotate(rayAngle);
        canvas.drawPath(rayPath, rays);
        canvas.restore();

        canvas.drawRect(0, 0, w, h, glow);

        spiral.setStrokeWidth(density * 7f);
        canvas.save();
        canvas.translate(spiralX, spiralY);
        canvas.rotate(-rayAngle * 0.4f);
        canvas.scale(spiralR, spiralR);
        // The canvas is scaled by `spiralR`, so dividing the stroke width by it keeps the
        // on-screen width at 7 dp.
        spiral.setStrokeWidth(density * 7f / spiralR);
        canvas.drawPath(spiralPath, spiral);
        canvas.restore();

        canvas.save();
        canvas.translate(symbolX, symbolY);
        canvas.scale(symbolR, symbolR);
        // In unit space, so the stroke is 9% of `symbolR`.
        symbol.setStrokeWidth(0.09f);
        canvas.drawPath(symbolPath, symbol);
        canvas.restore();

        for (int i = 0; i < LEAVES; i++) {
            ly[i] += lvy[i] * dt;
            lrot[i] += lspin[i] * dt;
            // A leaf that has fallen past 108% of the height is respawned at the top.
            if (ly[i] > 1.08f) {
                resetLeaf(i, false);
            }
            // Horizontal sway of ±2.5% of the width, repeating about every 4.8 s (2π / 1.3).
            float drift = (float) Math.sin(time * 1.3f + lphase[i]) * 0.025f;
            float sx = (lx[i] + drift) * w;
            float sy = ly[i] * h;
            leaf.setShader(null);
            // `i % 3 / 3f` gives 0, 1/3 or 2/3, so the leaves fall into three colour mixes.
            leaf.setColor(NbStyle.fade(NbStyle.blend(current.rain, current.emberB, i % 3 / 3f), lalpha[i]));
            canvas.save();
            canvas.translate(sx, sy);
            canvas.rotate(lrot[i]);
            canvas.scale(lsize[i], lsize[i] * 0.55f);
            canvas.drawPath(leafPath, leaf);
            canvas.restore();
        }

        canvas.drawRect(0, 0, w, h, vignette);

        // Drawn after the vignette so it covers everything; losing 2.4 per second, a full flash
        // fades in about 0.42 s.
        if (flash > 0.001f) {
            flashPaint.setColor(NbStyle.fade(flashColor, flash * 0.85f));
            canvas.drawRect(0, 0, w, h, flashPaint);
            flash = Math.max(0f, flash - dt * 2.4f);
        }

        postInvalidateOnAnimation();
    }
}

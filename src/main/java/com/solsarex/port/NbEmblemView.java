package com.solsarex.port;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The headband emblem on a forehead plate, drawn entirely with canvas paths.
 * The engraving depends on the mode; the glow, orbit ring and burst follow the
 * current game's accent colour and crossfade when the game changes.
 */
public class NbEmblemView extends View {

    private final float density;
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandEdge = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plateRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint engraving = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint engravingLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tomoe = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint burstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandShinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path symbol = new Path();
    private final Path bandPath = new Path();
    private final Path bandShine = new Path();
    private final Path tomoePath = new Path();
    private final RectF rect = new RectF();

    /**
     * current and from are private copies that each crossfade frame overwrites. to always points
     * into THEMES and is only read, so the shared entries are never changed.
     */
    private final NbStyle.Theme current = new NbStyle.Theme(NbStyle.THEMES[0]);
    private final NbStyle.Theme from = new NbStyle.Theme(NbStyle.THEMES[0]);
    private NbStyle.Theme to = NbStyle.THEMES[0];
    private boolean themeDirty = true;
    private ValueAnimator themeAnimator;

    private float unit;
    private long lastFrame;
    private float time;
    private float ringAngle;
    private float tomoeAngle;

    private float charge;       // 0 idle, 1 = burst instant
    /**
     * Starts past the 0.55 s burst length, so no flash shows before the first spinUp.
     */
    private float burstAge = 9f;

    public NbEmblemView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        band.setStyle(Paint.Style.FILL);
        bandShinePaint.setStyle(Paint.Style.FILL);
        bandShinePaint.setColor(0x14FFFFFF);
        bandEdge.setStyle(Paint.Style.STROKE);
        bandEdge.setStrokeWidth(Math.max(1f, 1.2f * density));
        bandEdge.setColor(0x80000000);
        plate.setStyle(Paint.Style.FILL);
        plateRim.setStyle(Paint.Style.STROKE);
        plateRim.setStrokeJoin(Paint.Join.ROUND);
        rimLight.setStyle(Paint.Style.STROKE);
        rimLight.setColor(0x66FFFFFF);
        engraving.setStyle(Paint.Style.STROKE);
        engraving.setStrokeCap(Paint.Cap.ROUND);
        engraving.setStrokeJoin(Paint.Join.ROUND);
        engraving.setColor(0xFF1D1F26);
        engravingLight.setStyle(Paint.Style.STROKE);
        engravingLight.setStrokeCap(Paint.Cap.ROUND);
        engravingLight.setStrokeJoin(Paint.Join.ROUND);
        engravingLight.setColor(0x55FFFFFF);
        tomoe.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        burstPaint.setStyle(Paint.Style.STROKE);
    }

    // ---------- charge sequence ----------

    /** Charge and burst without a burst callback. */
    public void spinUp(Runnable onEnd) {
        spinUp(null, onEnd);
    }

    /** Spin up to the burst, run onBurst at the burst, then let the charge decay back to rest. */
    public void spinUp(Runnable onBurst, Runnable onEnd) {
        // Each call has its own flag, so every call gets its own burst.
        final boolean[] fired = {false};
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(1350);
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(an -> {
            float t = (float) an.getAnimatedValue();
            // Charge climbs as t^2.4 and reaches exactly 1 at t 0.62 (837 ms); at t 0.31 it is
            // about 0.19. The decay branch then restarts at 0.55, so charge drops sharply at the
            // burst.
            if (t < 0.62f) {
                // accelerating spin + charge light
                charge = (float) Math.pow(t / 0.62f, 2.4);
            } else {
                // The first frame at or past t 0.62 fires the burst, and this animator's own
                // fired flag stops later frames from firing it again.
                if (!fired[0]) {
                    fired[0] = true;
                    burstAge = 0f;
                    if (onBurst != null) onBurst.run();
                }
                // decay: charge falls off quadratically from 0.55 to 0
                float u = (t - 0.62f) / 0.38f;
                charge = 0.55f * (1f - u) * (1f - u);
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                charge = 0f;
                // This also runs when the animator is cancelled. onEnd is run without a null
                // check, so callers must pass one; only onBurst may be null.
                onEnd.run();
            }
        });
        a.start();
    }

    // ---------- theming ----------

    public void setGame(int game, boolean animate) {
        // A game number out of range clamps to the first or last theme.
        game = Math.max(0, Math.min(NbStyle.THEMES.length - 1, game));
        NbStyle.Theme target = NbStyle.THEMES[game];
        // A running crossfade is cancelled first so that only one animator writes to current.
        // Current keeps its half-blended colours, and the next crossfade starts from them.
        if (themeAnimator != null) themeAnimator.cancel();
        if (!animate) {
            current.set(target);
            to = target;
            themeDirty = true;
            return;
        }
        from.set(current);
        to = target;
        themeAnimator = ValueAnimator.ofFloat(0f, 1f);
        themeAnimator.setDuration(650);
        themeAnimator.addUpdateListener(an -> {
            current.set(from, to, (float) an.getAnimatedValue());
            themeDirty = true;
        });
        themeAnimator.start();
    }

    // ---------- symbol paths ----------
    // All shapes are centred paths scaled to the requested radius.

    /** Spiral swirl ending in a leaf tip, plus a short separate stroke. */
    static void konoha(Path p, float r) {
        p.reset();
        // swirl arm spiralling outward
        final int steps = 120;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            // The arm starts straight below the centre and turns 2.3 times. Its radius grows from
            // 0.06 r to 0.66 r, with y squashed to 0.9.
            double ang = Math.PI / 2 + t * (Math.PI * 2 * 2.3);
            double rad = (0.06 + t * 0.60) * r;
            float x = (float) (Math.cos(ang) * rad) * 1.0f;
            float y = (float) (Math.sin(ang) * rad) * 0.9f;
            if (i == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        // extend the swirl into a leaf tip
        p.quadTo(0.55f * r, -0.55f * r, 0.98f * r, -0.95f * r);
        p.quadTo(0.95f * r, -0.45f * r, 0.70f * r, -0.10f * r);
        // short stroke on the lower left
        p.moveTo(-0.62f * r, 0.36f * r);
        p.lineTo(-0.86f * r, 0.60f * r);
    }

    /** REVOLUTION seal: three concentric circles plus three tomoe. */
    static void sharingan(Path p, float r) {
        p.reset();
        p.addCircle(0, 0, 0.92f * r, Path.Direction.CW);   // iris band
        p.addCircle(0, 0, 0.58f * r, Path.Direction.CW);   // pupil ring
        p.addCircle(0, 0, 0.16f * r, Path.Direction.CW);   // pupil centre
        tomoe(p, r);
    }

    /** Three tomoe commas placed on a circle of radius 0.58 r. */
    static void tomoe(Path p, float r) {
        // The commas sit on the pupil ring radius. Because y grows downward, the first is at the
        // top, and the others follow at 120 degree steps.
        final double orbit = 0.58f * r;
        for (int i = 0; i < 3; i++) {
            double ang = -Math.PI / 2 + i * (Math.PI * 2 / 3);
            float cx = (float) (Math.cos(ang) * orbit);
            float cy = (float) (Math.sin(ang) * orbit);
            p.addCircle(cx, cy, 0.13f * r, Path.Direction.CW);
            // short comma tail trailing clockwise
            double tdir = ang + Math.PI / 2;
            double tx = Math.cos(tdir), ty = Math.sin(tdir);
            double ox = Math.cos(ang), oy = Math.sin(ang);
            p.moveTo(cx + (float) (ox * 0.12 * r), cy + (float) (oy * 0.12 * r));
            p.quadTo(cx + (float) (ox * 0.10 * r) + (float) (tx * 0.22 * r),
                    cy + (float) (oy * 0.10 * r) + (float) (ty * 0.22 * r),
                    cx - (float) (ox * 0.04 * r) + (float) (tx * 0.34 * r),
                    cy - (float) (oy * 0.04 * r) + (float) (ty * 0.34 * r));
            p.quadTo(cx - (float) (ox * 0.06 * r) + (float) (tx * 0.18 * r),
                    cy - (float) (oy * 0.06 * r) + (float) (ty * 0.18 * r),
                    cx - (float) (ox * 0.12 * r), cy - (float) (oy * 0.12 * r));
            p.close();
        }
    }

    // ---------- layout + shaders ----------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Everything is laid out around the view centre in units of half the shorter side. A 200
        // by 300 view gives unit 100 and a plate radius of 68.
        float s = Math.min(w, h);
        unit = s / 2f;
        float r = unit * 0.68f;

        // headband: wide dark ribbon across the forehead, ends off-plate
        bandPath.reset();
        // The band spans the full shorter side, which is wider than the plate's outer rim at about
        // 0.78 unit.
        rect.set(-unit * 1.0f, -unit * 0.26f, unit * 1.0f, unit * 0.26f);
        bandPath.addRoundRect(rect, unit * 0.06f, unit * 0.06f, Path.Direction.CW);
        bandShine.reset();
        rect.set(-unit * 0.98f, -unit * 0.22f, unit * 0.98f, -unit * 0.10f);
        bandShine.addRoundRect(rect, unit * 0.05f, unit * 0.05f, Path.Direction.CW);

        // steel plate: light from the upper left
        plate.setShader(new RadialGradient(
                -0.22f * r, -0.28f * r, 1.55f * r,
                new int[]{0xFFEDEFF3, 0xFFB9BEC7, 0xFF7A8089, 0xFF3A3E46},
                new float[]{0f, 0.35f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        plateRim.setStrokeWidth(Math.max(2f, r * 0.05f));
        rimLight.setStrokeWidth(Math.max(1f, 1.2f * density));
        // In REVOLUTION mode onDraw narrows this to 0.05 r.
        engraving.setStrokeWidth(Math.max(2f, r * 0.085f));
        engravingLight.setStrokeWidth(Math.max(1f, r * 0.02f));

        // orbit ring: 36 dash periods around its circumference
        ring.setStrokeWidth(Math.max(1.5f, 1.6f * density));
        float ringR = unit * 0.9f;
        // A whole number of dash periods lets the pattern close without a stub at the seam. With
        // unit 100, ringR is 90, the circumference about 565.5 and one period about 15.7, split
        // 7.1 on and 8.6 off.
        float arc = (float) (2 * Math.PI * ringR / 36f);
        ring.setPathEffect(new DashPathEffect(new float[]{arc * 0.45f, arc * 0.55f}, 0));

        // engraving geometry for the current mode
        tomoePath.reset();
        // The symbol paths are built only here, so a mode change reshapes the engraving at the
        // next size change.
        if (NbStyle.mode == NbStyle.REVOLUTION) {
            sharingan(symbol, r * 0.52f);
            tomoe(tomoePath, r * 0.52f);
            // tomoePath holds the shapes drawn filled; symbol holds the same tomoe plus the
            // circles, drawn as outlines.
            tomoePath.addCircle(0, 0, 0.16f * r * 0.52f, Path.Direction.CW); // filled pupil centre
        } else {
            konoha(symbol, r * 0.55f);
        }
        // The band gradient depends on unit, so the shaders must be rebuilt after a resize.
        themeDirty = true;
    }

    private void rebuildShaders() {
        NbStyle.Theme t = current;
        // theme-tinted outer glow, drawn at radius 1 and scaled in onDraw
        glowPaint.setShader(new RadialGradient(0, 0, 1f,
                new int[]{NbStyle.fade(t.accent, 0.55f), NbStyle.fade(t.accent, 0.18f), 0},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));

        // The band colours follow the mode, not the game theme.
        int bandHot = NbStyle.mode == NbStyle.REVOLUTION ? 0xFF14101A : 0xFF1F2A56;
        int bandLow = NbStyle.mode == NbStyle.REVOLUTION ? 0xFF070509 : 0xFF0E1433;
        band.setShader(new LinearGradient(0, -0.26f * unit, 0, 0.26f * unit,
                new int[]{bandHot, bandLow}, null, Shader.TileMode.CLAMP));
        themeDirty = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // The first frame has a zero step. Steps are capped at 0.05 s so that a long gap between
        // frames does not jump the spin or skip the burst.
        float dt = lastFrame == 0 ? 0f : Math.min((now - lastFrame) / 1_000_000_000f, 0.05f);
        lastFrame = now;
        time += dt;
        // Before layout nothing is drawn and no next frame is scheduled.
        if (unit <= 0f) return;
        if (themeDirty) rebuildShaders();
        NbStyle.Theme t = current;

        // spin speeds: ring 9 deg/s, tomoe 25 deg/s, both boosted up to 10x at full charge
        float spin = 1f + 9f * charge * charge;
        ringAngle += 9f * spin * dt;
        tomoeAngle += 25f * spin * dt;
        burstAge += dt;
        // One breath cycle lasts about 2.4 s.
        float breath = 0.5f + 0.5f * (float) Math.sin(time * 2.6f);

        float r = unit * 0.68f;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);

        // --- theme glow + breath ---
        float glowScale = unit * (0.95f + 0.06f * breath + 0.4f * charge);
        canvas.save();
        canvas.scale(glowScale, glowScale);
        canvas.drawCircle(0, 0, 1f, glowPaint);
        canvas.restore();

        // --- headband, behind the plate ---
        canvas.drawPath(bandPath, band);
        canvas.drawPath(bandShine, bandShinePaint);
        canvas.drawPath(bandPath, bandEdge);

        // --- rotating dashed orbit ring ---
        canvas.save();
        canvas.rotate(ringAngle);
        ring.setColor(NbStyle.fade(NbStyle.blend(t.accent, 0xFFFFFFFF, 0.25f),
                0.55f + 0.35f * charge));
        canvas.drawCircle(0, 0, unit * 0.9f, ring);
        canvas.restore();

        // --- plate: dark raised walls + accent rim + steel face ---
        plateRim.setColor(0xFF1A1A22);
        plateRim.setStrokeWidth(Math.max(2f, r * 0.09f));
        // The dark wall spans 1.0 r to 1.09 r and the accent ring drawn next spans 1.09 r to 1.14
        // r, so the two meet edge to edge around the face.
        canvas.drawCircle(0, 0, r * 1.045f, plateRim);
        plateRim.setColor(NbStyle.blend(t.accent, 0xFFFFFFFF, 0.3f * charge));
        plateRim.setStrokeWidth(Math.max(2f, r * 0.05f));
        canvas.drawCircle(0, 0, r * 1.115f, plateRim);   // outer accent rim ring

        canvas.drawCircle(0, 0, r, plate);
        canvas.drawCircle(0, 0, r * 0.93f, rimLight);    // light catch inside the edge

        // --- engraving ---
        if (NbStyle.mode == NbStyle.REVOLUTION) {
            // red iris disc
            tomoe.setColor(0xFFC8102E);
            // Same radius as the iris band circle in the symbol path: 0.92 of the 0.52 r symbol
            // radius.
            canvas.drawCircle(0, 0, r * 0.52f * 0.92f, tomoe);
            canvas.save();
            canvas.rotate(tomoeAngle);
            // The tomoe paint is shared with the iris disc and the burst flash, so each use sets
            // its colour first.
            tomoe.setColor(0xFF2A0008);
            engraving.setStrokeWidth(Math.max(2f, r * 0.05f));
            // Both paths are drawn inside the rotation, so the tomoe spin with tomoeAngle.
            canvas.drawPath(symbol, engraving);          // circles + tomoe outlines
            canvas.drawPath(tomoePath, tomoe);
            canvas.restore();
        } else {
            canvas.save();
            canvas.translate(0f, r * 0.02f);             // tiny engraved highlight
            canvas.drawPath(symbol, engravingLight);
            canvas.restore();
            canvas.drawPath(symbol, engraving);
        }

        // --- burst flash + shockwave ---
        float burstLen = 0.55f;
        if (burstAge < burstLen) {
            float u = burstAge / burstLen;
            tomoe.setColor(NbStyle.fade(0xFFFFFFFF, 0.95f * (1f - u) * (1f - u)));
            // The flash disc grows from 0.55 to 1.05 unit while fading quadratically. The
            // shockwave ring grows from 0.4 to 1.5 unit and thins to 1 px.
            canvas.drawCircle(0, 0, unit * (0.55f + 0.5f * u), tomoe);
            burstPaint.setColor(NbStyle.fade(t.accent, 1f - u));
            burstPaint.setStrokeWidth(1f + 4f * density * (1f - u));
            canvas.drawCircle(0, 0, unit * (0.4f + 1.1f * u), burstPaint);
        }

        canvas.restore();
        // Redraws every frame even at rest, which keeps the breath and the spin moving.
        postInvalidateOnAnimation();
    }
}

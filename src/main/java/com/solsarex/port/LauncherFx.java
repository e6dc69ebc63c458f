/*
 * Draws short-lived particle effects as a transparent View that takes no touches. play turns one
 * Fx value into a batch of Particle records and may also set a full-view color flash, then starts
 * a frame loop. Each Particle carries its position, velocity, acceleration, size, rotation, life
 * and start delay. Each onDraw advances every particle by the elapsed time, drops those past their
 * life, and renders the rest by kind with one shared Paint and Path. The loop reposts itself until
 * no particles remain and the flash has faded, then stays idle until the next play.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * 軽量のパーティクル FX 層。
 *
 * Canvas の基本図形とパスのみで描き、スプライトやシェーダーは使わない。
 * 自身は常にタッチを透過する（onTouchEvent が false）。
 */
public class LauncherFx extends View {

    /**
     * Effects accepted by play. CHAKRA has no branch of its own and falls into the switch's
     * default case, which draws two blue rings.
     */
    public enum Fx {
        LIGHTNING, LIGHTNING_SOFT, LEAVES, SHURIKEN, RASENGAN, SHARINGAN, BARS, STRETCH,
        WATER, WIND, PUFF, SPARKLE, CROSS_GLINT, DIGITS, SMOKE, CHAKRA,
        FIRE, NINE_TAILS
    }

    /**
     * Particle kinds. draw switches on them to pick a shape, and step also advances the polar
     * angle and radius for SPIRAL only.
     */
    private static final int DOT = 0, LEAF = 1, STAR = 2, RING = 3, BOLT = 4, STREAK = 5,
            TOMOE = 6, TEXT = 7, BAR = 8, ARC = 9, GLINT = 10, SPIRAL = 11;

    /**
     * One animated element. Units are pixels, pixels per second, and degrees for rot and spin,
     * while angle and angleSpeed are radians. delay counts down in seconds before age starts, and
     * the particle is dropped once age reaches life. points is set only for BOLT, and text only
     * for TEXT.
     */
    private static final class Particle {
        int kind;
        float x, y, vx, vy, ax, ay, life, age, size, rot, spin, delay;
        int color;
        String text;
        float[] points;
        float angle, angleSpeed, radius, radiusSpeed, grow;
    }

    /**
     * Live particles. The effect builders append to it, and onDraw removes from it while walking
     * backwards.
     */
    private final ArrayList<Particle> particles = new ArrayList<>();
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Display density, used by dp to turn design sizes into pixels.
     */
    private final float density;
    /**
     * Opacity of the full-view overlay drawn in onDraw, falling by flashDecay per second. An
     * effect that sets it replaces the previous value, color and decay rather than adding to them.
     */
    private float flash;
    private int flashColor = 0xFFFFFFFF;
    private float flashDecay = 2.4f;
    /**
     * Uptime in milliseconds of the previous frame, used to compute the frame step.
     */
    private long last;
    /**
     * True while a frame loop is posted. start sets it, and onDraw clears it when there is nothing
     * left to animate.
     */
    private boolean running;
    private int accent;

    public LauncherFx(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // The view is neither clickable nor focusable, and onTouchEvent declines events, so
        // touches reach the views below.
        setClickable(false);
        setFocusable(false);
        // Ensures onDraw is invoked for this plain View.
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * At density 2, dp(10) is 20 px.
     */
    private float dp(float v) { return v * density; }
    /**
     * Uniform value between a and b. Ranges such as rnd(-1, 1) give both signs, which the jitter
     * and spin values rely on.
     */
    private float rnd(float a, float b) { return a + random.nextFloat() * (b - a); }

    public void setAccent(int color) { accent = color; }

    /** 起点 (x,y) からエフェクトを発火する。発火したその場でアニメーションが走る。 */
    public void play(Fx effect, float x, float y) {
        // getWidth and getHeight are 0 until the view is laid out, so the floor of 1 keeps the
        // width-based builders away from zero.
        int w = Math.max(getWidth(), 1);
        int h = Math.max(getHeight(), 1);
        switch (effect) {
            case LIGHTNING: lightning(x, y, 6, 0.55f, true); break;
            case LIGHTNING_SOFT: lightning(x, y, 2, 0.35f, false); break;
            case LEAVES: leaves(x, y); break;
            case SHURIKEN: shurikens(x, y, w); break;
            case RASENGAN: rasengan(x, y); break;
            case SHARINGAN: sharingan(x, y); break;
            case BARS: bars(w, h, false); break;
            case STRETCH: bars(w, h, true); break;
            case WATER: water(x, y); break;
            case WIND: wind(x, y); break;
            case PUFF: smoke(x, y, 10, 0xFFB8C0CC, 0.7f); break;
            case SPARKLE: sparkle(x, y, 0xFFFFD25A, 18); break;
            case CROSS_GLINT: crossGlint(x, y); break;
            case DIGITS: digits(x, y); break;
            case SMOKE: smoke(x, y, 22, 0xFFE4E8F0, 1.1f); sparkle(x, y, 0xFFFFD25A, 14); break;
            case FIRE: fire(x, y); break;
            case NINE_TAILS: nineTails(x, y); break;
            case CHAKRA:
            default:
                ring(x, y, 0xFF5AB4FF, dp(10), dp(110), 0.6f, 0);
                ring(x, y, 0xFFCFE3FF, dp(6), dp(70), 0.5f, 0.08f);
                break;
        }
        // Particles are added before start, so a new loop finds them on its first frame. If a loop
        // is already running, they simply join it on its next frame.
        start();
    }

    private void start() {
        // last is reset only when starting from idle, so the first frame measures from now and not
        // from the end of the previous run.
        if (!running) {
            running = true;
            last = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        }
    }

    /**
     * Creates a white particle with zero velocity, size and delay and registers it. Callers then
     * fill in the motion fields.
     */
    private Particle add(int kind, float x, float y, float life) {
        Particle p = new Particle();
        p.kind = kind;
        p.x = x;
        p.y = y;
        p.life = life;
        p.color = 0xFFFFFFFF;
        particles.add(p);
        return p;
    }

    private void ring(float x, float y, int color, float startSize, float endSize, float life, float delay) {
        Particle p = add(RING, x, y, life);
        p.color = color;
        p.size = startSize;
        // The growth rate makes size reach endSize exactly when age reaches life. For CHAKRA's
        // first ring, (110 - 10) dp over 0.6 s is about 167 dp per second. The delay is not
        // counted in life, so a delayed ring still grows for its full life.
        p.grow = (endSize - startSize) / life;
        p.delay = delay;
    }

    private void lightning(float x, float y, int bolts, float life, boolean full) {
        int w = Math.max(getWidth(), 1);
        int h = Math.max(getHeight(), 1);
        // full sets a brighter overlay that fades more slowly. 0.55 falling at 2.6 per second
        // lasts about 0.2 s, while 0.20 at 3.5 per second lasts about 0.05 s.
        flash = full ? 0.55f : 0.20f;
        flashColor = 0xFFBFE3FF;
        flashDecay = full ? 2.6f : 3.5f;
        for (int i = 0; i < bolts; i++) {
            float angle = (float) (random.nextFloat() * Math.PI * 2);
            // Full bolts reach 35–75% of the larger view side. Soft bolts stay within 60–140 dp of
            // the origin.
            float reach = full ? rnd(0.35f, 0.75f) * Math.max(w, h) : dp(rnd(60f, 140f));
            float tx = x + (float) Math.cos(angle) * reach;
            // Vertical reach is scaled by 0.7, which flattens the spread.
            float ty = y + (float) Math.sin(angle) * reach * 0.7f;
            Particle b = add(BOLT, x, y, life * rnd(0.7f, 1f));
            b.points = bolt(x, y, tx, ty, dp(full ? 30 : 14), 5);
            b.size = dp(full ? 5 : 3);
            // Bolts start 0.03 s apart, so six full bolts unfold over 0.15 s.
            b.delay = i * 0.03f;
            b.color = 0xFF8FD3FF;
            // About one full bolt in three gets a branch. At depth 5 the polyline has 33 points,
            // or 66 floats. 66 / 4 = 16 is the x index of point 8, roughly a quarter of the way
            // along, so the branch starts on the bolt itself.
            if (full && random.nextInt(3) == 0) {
                int midIndex = b.points.length / 4;
                float mx = b.points[midIndex];
                float my = b.points[midIndex + 1];
                float sub = angle + rnd(-0.9f, 0.9f);
                Particle f = add(BOLT, mx, my, life * 0.7f);
                f.points = bolt(mx, my, mx + (float) Math.cos(sub) * reach * 0.35f,
                        my + (float) Math.sin(sub) * reach * 0.30f, dp(14), 4);
                f.size = dp(3);
                // The branch appears 0.03 s after its parent bolt.
                f.delay = b.delay + 0.03f;
                f.color = 0xFF8FD3FF;
            }
        }
        // Sparks burst in every direction at 120–420 dp per second with no gravity.
        int sparks = full ? 30 : 8;
        for (int i = 0; i < sparks; i++) {
            Particle s = add(DOT, x, y, rnd(0.25f, 0.6f));
            double a = random.nextFloat() * Math.PI * 2;
            float sp = dp(rnd(120f, 420f));
            s.vx = (float) Math.cos(a) * sp;
            s.vy = (float) Math.sin(a) * sp;
            s.size = dp(rnd(1.5f, 3.5f));
            s.color = random.nextBoolean() ? 0xFFFFFFFF : 0xFF8FD3FF;
        }
        ring(x, y, 0xFFCFE3FF, dp(8), dp(full ? 90 : 40), 0.4f, 0);
    }

    /** 稲妻の中点変位で作るギザギザ折れ線（float 配列 [x0,y0,x1,y1,...]）。 */
    private float[] bolt(float x0, float y0, float x1, float y1, float jitter, int depth) {
        // Midpoint displacement. Each pass inserts one point between every neighbouring pair, so
        // for depth 5 the count goes 2, 3, 5, 9, 17, 33.
        ArrayList<float[]> segs = new ArrayList<>();
        segs.add(new float[]{x0, y0});
        segs.add(new float[]{x1, y1});
        for (int d = 0; d < depth; d++) {
            ArrayList<float[]> next = new ArrayList<>();
            for (int i = 0; i + 1 < segs.size(); i++) {
                float[] a = segs.get(i);
                float[] b = segs.get(i + 1);
                float mx = (a[0] + b[0]) / 2;
                float my = (a[1] + b[1]) / 2;
                float dx = b[0] - a[0];
                float dy = b[1] - a[1];
                // The added 0.001 keeps the division defined when both endpoints coincide.
                float len = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
                // Displacement halves on every pass (jitter, jitter/2, jitter/4 …), so later
                // passes add finer kinks without undoing the overall direction.
                float off = rnd(-1f, 1f) * jitter / (1 << d);
                next.add(a);
                // The new point sits on the perpendicular through the midpoint, using the unit
                // normal (-dy, dx)/len scaled by off.
                next.add(new float[]{mx + -dy / len * off, my + dx / len * off});
            }
            // The last point is never the left end of a pair in the loop above, so it is appended
            // here.
            next.add(segs.get(segs.size() - 1));
            segs = next;
        }
        float[] out = new float[segs.size() * 2];
        for (int i = 0; i < segs.size(); i++) {
            out[i * 2] = segs.get(i)[0];
            out[i * 2 + 1] = segs.get(i)[1];
        }
        return out;
    }

    private void leaves(float x, float y) {
        int palette[] = {0xFF4CAF50, 0xFF7BC74D, 0xFF2E8B3A, 0xFFA5D86A};
        int count = 26;
        for (int i = 0; i < count; i++) {
            Particle p = add(LEAF, x, y, rnd(1.1f, 1.7f));
            // Directions step by 0.45 rad plus up to 0.3 rad of noise, so the 26 leaves wrap about
            // 1.9 turns around the origin.
            double a = i * 0.45 + random.nextFloat() * 0.3;
            float sp = dp(rnd(80f, 300f));
            p.vx = (float) Math.cos(a) * sp;
            // An upward kick of 60 dp per second against gravity of 120 dp per second squared
            // makes leaves rise before they fall.
            p.vy = (float) Math.sin(a) * sp - dp(60);
            p.ay = dp(120);
            p.size = dp(rnd(6f, 11f));
            p.rot = rnd(0, 360);
            p.spin = rnd(-420, 420);
            p.color = palette[random.nextInt(palette.length)];
            p.delay = random.nextFloat() * 0.12f;
        }
    }

    private void shurikens(float x, float y, int w) {
        for (int i = 0; i < 3; i++) {
            // Stars enter 30 dp left of the view, one in the row at y and the others 26 dp above
            // and below it. The tap x only places the sparkle.
            Particle s = add(STAR, -dp(30), y + (i - 1) * dp(26), 0.9f);
            float dist = w + dp(80);
            // This speed covers w + 80 dp in 0.85 s. The star ends about 50 dp past the right
            // edge, just before its 0.9 s life runs out.
            s.vx = dist / 0.85f;
            s.vy = (i - 1) * dp(18);
            s.size = dp(i == 1 ? 15 : 11);
            s.spin = 1100;
            s.delay = i * 0.07f;
            s.color = 0xFFDCE6F2;
            // Each trail shares its star's start, velocity and delay, so it moves with the star.
            // STREAK draws backwards from the position along the velocity.
            Particle trail = add(STREAK, -dp(30), s.y, 0.5f);
            trail.vx = s.vx;
            trail.vy = s.vy;
            trail.size = dp(36);
            trail.delay = s.delay;
            trail.color = 0xFF8FD3FF;
        }
        sparkle(x, y, 0xFFDCE6F2, 8);
    }

    private void rasengan(float x, float y) {
        flash = 0.18f;
        flashColor = 0xFF5AB4FF;
        flashDecay = 2.2f;
        // Three rings staggered by 0.1 s, each one smaller than the last.
        ring(x, y, 0xFFBFE3FF, dp(12), dp(150), 0.7f, 0);
        ring(x, y, 0xFF5AB4FF, dp(8), dp(110), 0.7f, 0.10f);
        ring(x, y, 0xFFFFFFFF, dp(4), dp(70), 0.55f, 0.20f);
        int orbs = 46;
        for (int i = 0; i < orbs; i++) {
            // Orbs circle at 7–12 rad per second while their radius grows 90–230 dp per second,
            // tracing outward spirals.
            Particle o = add(SPIRAL, x, y, rnd(0.7f, 1.2f));
            o.angle = rnd(0, (float) Math.PI * 2);
            o.angleSpeed = rnd(7f, 12f);
            o.radius = dp(rnd(2f, 10f));
            o.radiusSpeed = dp(rnd(90f, 230f));
            o.size = dp(rnd(1.5f, 3.5f));
            o.color = random.nextInt(3) == 0 ? 0xFFFFFFFF : 0xFF8FD3FF;
            o.delay = random.nextFloat() * 0.15f;
        }
        Particle core = add(DOT, x, y, 0.5f);
        core.size = dp(26);
        // The core shrinks 30 dp per second, from 26 dp to 11 dp over its 0.5 s life.
        core.grow = -dp(30);
        core.color = 0xFFFFFFFF;
    }

    private void sharingan(float x, float y) {
        flash = 0.22f;
        flashColor = 0xFFFF2A3A;
        flashDecay = 2.8f;
        ring(x, y, 0xFFE21B2C, dp(14), dp(120), 0.8f, 0);
        ring(x, y, 0xFFFF6A5A, dp(8), dp(80), 0.7f, 0.10f);
        for (int i = 0; i < 3; i++) {
            // Three TOMOE spaced 120 degrees apart, turning 520 degrees per second.
            Particle t = add(TOMOE, x, y, 0.95f);
            t.rot = i * 120;
            t.spin = 520;
            t.size = dp(34);
            t.color = 0xFFE21B2C;
        }
        for (int i = 0; i < 4; i++) {
            // Four long glints at 0, 90, 180 and 270 degrees, starting 0.05 s late.
            Particle g = add(GLINT, x, y, 0.7f);
            g.rot = i * 90;
            g.size = dp(70);
            g.color = 0xFFFFFFFF;
            g.delay = 0.05f;
        }
    }

    private void bars(int w, int h, boolean stretch) {
        if (!stretch) {
            for (int i = 0; i < 2; i++) {
                // Two black bars, one for each side. vx only records the side (positive means the
                // left edge), and draw ignores x, so each bar stays attached to its edge. size
                // caps each bar at 12% of the width.
                Particle b = add(BAR, i == 0 ? 0 : w, h / 2f, 0.9f);
                b.size = w * 0.12f;
                b.vx = i == 0 ? 1 : -1;
                b.color = 0xFF000000;
            }
        } else {
            for (int i = 0; i < 7; i++) {
                for (int side = -1; side <= 1; side += 2) {
                    // Seven rows of paired streaks leave the center, placed at 25% to 73% of the
                    // height. One streak moves left and one right, at 0.9 of the width per second.
                    // Lower rows are longer and start later.
                    Particle s = add(STREAK, w / 2f, h * (0.25f + 0.08f * i), 0.7f);
                    s.vx = side * w * 0.9f;
                    s.size = dp(60 + i * 8);
                    s.color = 0xFFCFE3FF;
                    s.delay = i * 0.03f;
                }
            }
        }
    }

    private void water(float x, float y) {
        for (int i = 0; i < 4; i++) {
            // Four rings start 0.1 s apart and reach 90, 114, 138 and 162 dp.
            ring(x, y, 0xFF5AB4FF, dp(6), dp(90 + i * 24), 0.75f, i * 0.10f);
        }
        int drops = 14;
        for (int i = 0; i < drops; i++) {
            Particle d = add(DOT, x, y, rnd(0.45f, 0.8f));
            // Angles center on -π/2, which is straight up because y grows downward, and spread
            // ±1.1 rad. Gravity of 520 dp/s² pulls the drops back down.
            double a = rnd(-1.1f, 1.1f) + -Math.PI / 2;
            float sp = dp(rnd(90f, 260f));
            d.vx = (float) Math.cos(a) * sp;
            d.vy = (float) Math.sin(a) * sp;
            d.ay = dp(520);
            d.size = dp(rnd(2f, 4f));
            d.color = 0xFF8FD3FF;
        }
    }

    private void wind(float x, float y) {
        for (int i = 0; i < 6; i++) {
            Particle a = add(ARC, x, y, rnd(0.5f, 0.75f));
            a.size = dp(rnd(40f, 90f));
            // Six arcs about 60 degrees apart, with up to 10 degrees of noise. They turn together
            // while growing 110 dp per second.
            a.rot = i * 60 + rnd(-10, 10);
            a.spin = 220;
            a.grow = dp(110);
            a.color = 0xFFE8F4FF;
            a.delay = i * 0.04f;
        }
    }

    private void smoke(float x, float y, int puffs, int color, float scale) {
        for (int i = 0; i < puffs; i++) {
            Particle p = add(DOT, x, y, rnd(0.5f, 0.95f));
            double a = random.nextFloat() * Math.PI * 2;
            // scale multiplies speed, size and growth. PUFF uses 10 puffs at 0.7, and SMOKE uses
            // 22 puffs at 1.1.
            float sp = dp(rnd(20f, 150f)) * scale;
            p.vx = (float) Math.cos(a) * sp;
            // Vertical speed is squashed to 80% and lifted by 20 dp per second, so the cloud
            // drifts upward.
            p.vy = (float) Math.sin(a) * sp * 0.8f - dp(20);
            p.size = dp(rnd(8f, 16f)) * scale;
            p.grow = dp(30) * scale;
            p.color = color;
        }
    }

    private void sparkle(float x, float y, int color, int count) {
        for (int i = 0; i < count; i++) {
            // Glints are scattered within ±80 dp horizontally and ±40 dp vertically. rot 45 turns
            // each one into an X.
            Particle g = add(GLINT, x + rnd(-dp(80), dp(80)), y + rnd(-dp(40), dp(40)), rnd(0.5f, 0.9f));
            g.size = dp(rnd(7f, 14f));
            g.rot = 45;
            g.color = color;
            g.delay = random.nextFloat() * 0.3f;
        }
    }

    private void crossGlint(float x, float y) {
        for (int i = 0; i < 5; i++) {
            Particle g = add(GLINT, x + rnd(-dp(70), dp(70)), y + rnd(-dp(30), dp(30)), rnd(0.4f, 0.7f));
            g.size = dp(rnd(10f, 18f));
            // No rotation, so each glint is an upright plus. The five appear 0.05 s apart.
            g.rot = 0;
            g.color = 0xFFFFFFFF;
            g.delay = i * 0.05f;
        }
    }

    private void digits(float x, float y) {
        String[] labels = {"30", "60", "FPS", "24"};
        for (int i = 0; i < labels.length; i++) {
            // Offsets of (i - 1.5) × 34 dp give -51, -17, 17 and 51 dp, which centers the four
            // labels on x.
            Particle t = add(TEXT, x + (i - 1.5f) * dp(34), y, 0.9f);
            t.text = labels[i];
            t.vy = -dp(rnd(60f, 110f));
            t.size = dp(rnd(13f, 19f));
            t.color = 0xFF8FD3FF;
            t.delay = i * 0.07f;
        }
    }

    private void fire(float x, float y) {
        flash = 0.28f;
        flashColor = 0xFFFF8A00;
        flashDecay = 2.8f;
        int[] palette = {0xFFFFD54A, 0xFFFF8A00, 0xFFE8361B, 0xFFFFB347};
        for (int i = 0; i < 40; i++) {
            Particle p = add(DOT, x + rnd(-dp(24), dp(24)), y, rnd(0.6f, 1.1f));
            p.vx = rnd(-dp(70), dp(70));
            p.vy = -dp(rnd(110f, 330f));
            // Negative ay speeds flames upward, while the negative grow shrinks them by 8 dp per
            // second.
            p.ay = -dp(60);
            p.size = dp(rnd(7f, 15f));
            p.grow = -dp(8);
            p.color = palette[random.nextInt(palette.length)];
            p.delay = random.nextFloat() * 0.18f;
        }
        for (int i = 0; i < 16; i++) {
            Particle s = add(DOT, x, y, rnd(0.7f, 1.3f));
            // Embers fan out ±1.3 rad around straight up, then fall back under gravity of 160
            // dp/s².
            double a = rnd(-1.3f, 1.3f) + -Math.PI / 2;
            float sp = dp(rnd(80f, 300f));
            s.vx = (float) Math.cos(a) * sp;
            s.vy = (float) Math.sin(a) * sp;
            s.ay = dp(160);
            s.size = dp(rnd(1.5f, 3f));
            s.color = 0xFFFFE9A8;
        }
        ring(x, y, 0xFFFF8A00, dp(10), dp(120), 0.6f, 0);
    }

    private void nineTails(float x, float y) {
        flash = 0.45f;
        flashColor = 0xFFFF7A00;
        flashDecay = 2.2f;
        ring(x, y, 0xFFFF7A00, dp(14), dp(180), 0.8f, 0);
        ring(x, y, 0xFFE8361B, dp(8), dp(130), 0.7f, 0.10f);
        for (int i = 0; i < 9; i++) {
            Particle b = add(ARC, x, y, rnd(0.7f, 1f));
            b.size = dp(rnd(70f, 130f));
            // Nine arcs 40 degrees apart cover the full circle, alternating two colors.
            b.rot = i * 40 + rnd(-8, 8);
            b.spin = rnd(80f, 160f);
            b.grow = dp(140);
            b.color = (i % 2 == 0) ? 0xFFFFB347 : 0xFFFF7A00;
            b.delay = i * 0.03f;
        }
        for (int i = 0; i < 3; i++) {
            // Three streaks start 70 dp above the origin at -60, -30 and 0 dp horizontally. They
            // move diagonally down and right at equal x and y speeds.
            Particle streak = add(STREAK, x - dp(60) + i * dp(30), y - dp(70), 0.6f);
            streak.vx = dp(520);
            streak.vy = dp(520);
            streak.size = dp(90);
            streak.color = 0xFFFFE9A8;
            streak.delay = 0.1f + i * 0.04f;
        }
        for (int i = 0; i < 26; i++) {
            Particle s = add(DOT, x, y, rnd(0.4f, 0.9f));
            double a = random.nextFloat() * Math.PI * 2;
            float sp = dp(rnd(140f, 460f));
            s.vx = (float) Math.cos(a) * sp;
            s.vy = (float) Math.sin(a) * sp;
            s.size = dp(rnd(2f, 4.5f));
            s.color = random.nextBoolean() ? 0xFFFFD54A : 0xFFFF7A00;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The step is capped at 50 ms, so a stalled frame cannot fling particles or skip whole
        // lifetimes in one jump.
        float dt = Math.min(0.05f, (now - last) / 1000f);
        last = now;

        if (flash > 0.01f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(flashColor);
            // Alpha comes from flash, clamped to 1. A flash of 0.55 gives 140 out of 255.
            paint.setAlpha((int) (Math.min(1f, flash) * 255));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            flash -= dt * flashDecay;
        }

        // Walking backwards lets remove(i) drop a particle without skipping the one after it.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            // A delayed particle neither ages, moves nor draws. Even the frame that pushes delay
            // to zero or below still skips it.
            if (p.delay > 0) {
                p.delay -= dt;
                continue;
            }
            p.age += dt;
            // The particle is removed before stepping, so nothing is drawn at age ≥ life and
            // draw's fade factor stays above zero.
            if (p.age >= p.life) {
                particles.remove(i);
                continue;
            }
            step(p, dt);
            draw(canvas, p);
        }

        // The loop ends only when the list is empty, delayed particles included, and the flash is
        // spent. Otherwise another frame is requested.
        if (particles.isEmpty() && !(flash > 0.01f)) {
            running = false;
        } else {
            postInvalidateOnAnimation();
        }
    }

    private void step(Particle p, float dt) {
        // Velocity is updated first, and the new velocity then moves the position.
        p.vx += p.ax * dt;
        p.vy += p.ay * dt;
        p.x += p.vx * dt;
        p.y += p.vy * dt;
        p.rot += p.spin * dt;
        // Size is floored at zero, so shrinking particles such as the rasengan core or the flames
        // cannot turn negative.
        p.size = Math.max(0f, p.size + p.grow * dt);
        if (p.kind == SPIRAL) {
            p.angle += p.angleSpeed * dt;
            p.radius += p.radiusSpeed * dt;
        }
    }

    private void draw(Canvas canvas, Particle p) {
        // t runs from 0 to just under 1 over the life. a = 1 - t is the fade factor most kinds
        // use.
        float t = p.age / p.life;
        float a = 1f - t;
        // The Paint is shared across particles. Shader, style and color are reset here, and each
        // case sets the stroke width, cap and alpha it needs.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(p.color);
        switch (p.kind) {
            case DOT:
                paint.setAlpha((int) (a * 255 * 0.9f));
                canvas.drawCircle(p.x, p.y, Math.max(p.size, 0.5f), paint);
                break;
            case LEAF: {
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rot);
                // Scaling alpha by 1.6 and clamping it keeps a leaf fully opaque until t = 0.375,
                // after which it fades.
                paint.setAlpha((int) (Math.min(1f, a * 1.6f) * 255));
                path.reset();
                // Two quadratic curves join the tips (0, -size) and (0, size), bulging to either
                // side to form the leaf.
                path.moveTo(0, -p.size);
                path.quadTo(p.size * 0.9f, -p.size * 0.2f, 0, p.size);
                path.quadTo(-p.size * 0.9f, -p.size * 0.2f, 0, -p.size);
                canvas.drawPath(path, paint);
                // A darker central vein whose alpha fades on the same curve as the leaf.
                paint.setColor(0x66000000);
                paint.setAlpha((int) (Math.min(1f, a * 1.6f) * 0x66));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1, p.size * 0.12f));
                canvas.drawLine(0, -p.size * 0.9f, 0, p.size * 0.9f, paint);
                canvas.restore();
                break;
            }
            case STAR: {
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rot);
                paint.setAlpha((int) (Math.min(1f, a * 2f) * 255));
                path.reset();
                int points = 4;
                // Outer points every 90 degrees alternate with inner points 45 degrees later at
                // 32% of size, which gives a four-pointed star.
                for (int i = 0; i < points; i++) {
                    double ang = i * (Math.PI / 2);
                    double ang2 = ang + Math.PI / 4;
                    float ox = (float) Math.cos(ang) * p.size;
                    float oy = (float) Math.sin(ang) * p.size;
                    float ix = (float) Math.cos(ang2) * p.size * 0.32f;
                    float iy = (float) Math.sin(ang2) * p.size * 0.32f;
                    if (i == 0) path.moveTo(ox, oy); else path.lineTo(ox, oy);
                    path.lineTo(ix, iy);
                }
                path.close();
                canvas.drawPath(path, paint);
                paint.setColor(0xFF1A2A44);
                paint.setAlpha((int) (Math.min(1f, a * 2f) * 255));
                canvas.drawCircle(0, 0, p.size * 0.16f, paint);
                canvas.restore();
                break;
            }
            case RING:
                paint.setStyle(Paint.Style.STROKE);
                // The stroke thins from 3.5 dp to 0.5 dp as the ring fades.
                paint.setStrokeWidth(dp(3) * a + dp(0.5f));
                paint.setAlpha((int) (a * 255 * 0.9f));
                canvas.drawCircle(p.x, p.y, p.size, paint);
                break;
            case BOLT: {
                if (p.points == null) break;
                path.reset();
                path.moveTo(p.points[0], p.points[1]);
                // points holds x, y pairs from bolt, so the path visits each pair in turn.
                for (int i = 2; i + 1 < p.points.length; i += 2) {
                    path.lineTo(p.points[i], p.points[i + 1]);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // 経過時間で明滅させる
                float flicker = ((int) (p.age * 40)) % 2 == 0 ? 1f : 0.55f;
                float fa = (1f - t) * flicker;
                // Three passes draw the same path: a wide dim glow, then the colored core, then a
                // thin white center. The flicker factor dims all three together in alternate 25 ms
                // windows, since age × 40 steps once per 1/40 s.
                paint.setStrokeWidth(p.size * 3f);
                paint.setColor(p.color);
                paint.setAlpha((int) (fa * 110));
                canvas.drawPath(path, paint);
                paint.setStrokeWidth(p.size);
                paint.setAlpha((int) (fa * 200));
                canvas.drawPath(path, paint);
                paint.setStrokeWidth(Math.max(1, p.size * 0.4f));
                paint.setColor(0xFFFFFFFF);
                paint.setAlpha((int) (fa * 255));
                canvas.drawPath(path, paint);
                break;
            }
            case STREAK: {
                // Direction of travel, normalized. The line runs size pixels behind the position,
                // and the 0.001 avoids dividing by zero for a streak that is not moving.
                float len = (float) Math.sqrt(p.vx * p.vx + p.vy * p.vy) + 0.001f;
                float nx = p.vx / len;
                float ny = p.vy / len;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(dp(2));
                paint.setAlpha((int) (a * 200));
                canvas.drawLine(p.x, p.y, p.x - nx * p.size, p.y - ny * p.size, paint);
                break;
            }
            case TOMOE: {
                // Each tomoe moves out from 60% to 100% of size from the center as t rises, riding
                // the circle its rotation sweeps.
                float r = p.size * (0.6f + 0.4f * t);
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rot);
                canvas.translate(r, 0);
                paint.setAlpha((int) (Math.min(1f, a * 2.2f) * 255));
                canvas.drawCircle(0, 0, p.size * 0.22f, paint);
                path.reset();
                path.moveTo(0, -p.size * 0.22f);
                path.quadTo(-p.size * 0.35f, -p.size * 0.30f, -p.size * 0.42f, p.size * 0.10f);
                path.quadTo(-p.size * 0.20f, -p.size * 0.05f, 0, p.size * 0.10f);
                path.close();
                canvas.drawPath(path, paint);
                canvas.restore();
                break;
            }
            case TEXT:
                paint.setAlpha((int) (a * 255));
                paint.setTextSize(p.size * 2f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setFakeBoldText(true);
                // Shadow and fake bold are switched off right after drawing, so they do not carry
                // over to later particles through the shared Paint.
                paint.setShadowLayer(dp(4), 0, 0, 0xFF1E5BD8);
                canvas.drawText(p.text, p.x, p.y, paint);
                paint.setShadowLayer(0, 0, 0, 0);
                paint.setFakeBoldText(false);
                break;
            case BAR: {
                // Width ramps up over the first half of life and back down over the second. At t =
                // 0.25, u is 0.5, half of the 12% width. At t = 0.75, a is 0.25 and u is again
                // 0.5.
                float u = t < 0.5f ? t * 2f : a * 2f;
                float w = p.size * u;
                paint.setAlpha(191);
                if (p.vx > 0) canvas.drawRect(0, 0, w, getHeight(), paint);
                else canvas.drawRect(getWidth() - w, 0, getWidth(), getHeight(), paint);
                break;
            }
            case ARC: {
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rot);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // The arc runs from 0.4 to 1.3 of size along the rotated x axis, so growing size
                // pushes it outward.
                paint.setStrokeWidth(dp(3) * a + dp(0.5f));
                paint.setAlpha((int) (a * 220));
                path.reset();
                path.moveTo(p.size * 0.4f, 0);
                path.quadTo(p.size * 0.9f, -p.size * 0.35f, p.size * 1.3f, -p.size * 0.1f);
                canvas.drawPath(path, paint);
                canvas.restore();
                break;
            }
            case GLINT: {
                // Glint length rises to full over the first 40% of life and falls to zero by the
                // end. At t = 0.7 it is 1 - 0.3 / 0.6 = 0.5 of size.
                float s = p.size * (t < 0.4f ? t / 0.4f : 1f - (t - 0.4f) / 0.6f);
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rot);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(Math.max(1, dp(1.8f)));
                paint.setAlpha(255);
                canvas.drawLine(-s, 0, s, 0, paint);
                canvas.drawLine(0, -s, 0, s, paint);
                canvas.restore();
                break;
            }
            case SPIRAL: {
                // Drawn at a polar offset from x, y. SPIRAL particles are given no velocity, so x,
                // y stays at the origin.
                float sx = p.x + (float) Math.cos(p.angle) * p.radius;
                float sy = p.y + (float) Math.sin(p.angle) * p.radius;
                paint.setAlpha((int) (a * 255));
                canvas.drawCircle(sx, sy, Math.max(p.size, 0.5f), paint);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 透過させてタッチ操作を壊さない（クリックターゲットではない）
        return false;
    }
}

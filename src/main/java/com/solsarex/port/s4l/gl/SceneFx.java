package com.solsarex.port.s4l.gl;

import android.opengl.GLES30;

/**
 * The effect layer: the handseal writing circle and smoke puffs drawn into the
 * world, plus the timers for the ink transition and the full-screen flash.
 * Owns its own small timers so the per-frame scene logic can stay declarative
 * ({@link #setInk}, {@link #smoke}, …) instead of stepping clocks.
 *
 * {@link #update} runs once per frame before {@link #drawSeal} and
 * {@link #drawSmoke}.
 */
public final class SceneFx {
    /**
     * Must equal the uBurst[4] and uBurstP[4] array sizes in PUFF_VS, since drawSmoke uploads
     * BURSTS vec4s into each array.
     */
    private static final int BURSTS = 4;
    /**
     * Must equal the 26 in PUFF_VS's gl_InstanceID / 26, which turns an instance index into its
     * burst; drawSmoke draws BURSTS * PUFFS = 104 instances.
     */
    private static final int PUFFS = 26;

    // uPlace: centre x, z, radius, rotation
    private static final String SEAL_VS = """
        #version 300 es
        layout(location=0) in vec2 aPos;
        uniform mat4 uViewProj;
        uniform vec4 uPlace;
        out vec2 vUv;
        void main(){
          vUv = aPos;
          float c = cos(uPlace.w), s = sin(uPlace.w);
          vec2 p = vec2(aPos.x * c - aPos.y * s, aPos.x * s + aPos.y * c) * uPlace.z;
          gl_Position = uViewProj * vec4(uPlace.x + p.x, 0.004, uPlace.y + p.y, 1.0);
        }
        """;

    // The writing circle: frame rings, a swirl, a filled centre and two uneven
    // lines of pseudo-glyphs, revealed outward from the centre as uSeal.x grows.
    // uSeal: progress, opacity, time, glow.
    private static final String SEAL_FS = """
        #version 300 es
        precision highp float;
        in vec2 vUv;
        uniform sampler2D uNoise;
        uniform vec4 uSeal;
        uniform vec3 uAccent;
        out vec4 o;
        float h(vec2 p){ return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }
        float ring(float r, float at, float w, float aa){ return (1.0 - smoothstep(w, w + aa, abs(r - at))); }
        void main(){
          float r = length(vUv);
          if (r > 1.0) discard;
          float aa = fwidth(r) * 1.2;
          float a = atan(vUv.y, vUv.x);
          float ink = ring(r, 0.955, 0.013, aa);
          ink = max(ink, ring(r, 0.905, 0.004, aa));
          ink = max(ink, ring(r, 0.300, 0.011, aa));
          ink = max(ink, ring(r, 0.250, 0.004, aa));
          float swirl = sin(a * 3.0 + r * 30.0 - uSeal.z * 1.5);
          ink = max(ink, smoothstep(0.15, 0.6, swirl) * (1.0 - smoothstep(0.20, 0.215, r)) * smoothstep(0.045, 0.07, r));
          ink = max(ink, (1.0 - smoothstep(0.04, 0.04 + aa, r)));
          float sect = a * 1.9098593 + 6.0;
          float sid = floor(sect);
          float across = (fract(sect) - 0.5) * 0.5236 * r;
          float shortLine = mod(sid, 2.0);
          float r0 = mix(0.345, 0.56, shortLine), r1 = 0.875;
          float halfW = 0.036;
          if (r > r0 && r < r1 && abs(across) < halfW) {
            float along = (r - r0) * 17.0;
            float cell = floor(along);
            vec2 g = vec2(across / halfW * 0.5 + 0.5, fract(along));
            float cid = cell + sid * 37.0;
            float glyph = 0.0;
            for (int i = 0; i < 3; i++) {
              float fi = float(i);
              float row = step(0.42, h(vec2(cid, fi))) * step(abs(g.y - (0.22 + 0.27 * fi)), 0.07) * step(0.08, g.x) * step(g.x, 0.92);
              float col = step(0.5, h(vec2(cid, 7.0 + fi))) * step(abs(g.x - (0.16 + 0.34 * fi)), 0.09) * step(0.12, g.y) * step(g.y, 0.86);
              glyph = max(glyph, max(row, col));
            }
            ink = max(ink, glyph);
          }
          float n = texture(uNoise, vUv * 0.45 + 0.3).r;
          float front = uSeal.x * 1.3;
          float rr = r + (n - 0.5) * 0.22;
          float written = (1.0 - smoothstep(front - 0.05, front, rr));
          float wet = smoothstep(front - 0.3, front, rr) * written;
          float alpha = ink * written * uSeal.y;
          float glow = clamp(wet * 1.4 + uSeal.w, 0.0, 1.0);
          vec3 col = mix(vec3(0.004, 0.003, 0.006), uAccent * 5.0 + vec3(0.6), glow);
          float halo = (1.0 - r) * (1.0 - r) * (wet * 0.5 + uSeal.w * 0.35) * uSeal.y * (1.0 - smoothstep(front - 0.2, front, rr));
          o = vec4(col * alpha + uAccent * halo, alpha);
        }
        """;

    // uBurst: centre xyz, born time w; uBurstP: scale x, life y.
    private static final String PUFF_VS = """
        #version 300 es
        precision highp float;
        layout(location=0) in vec2 aCorner;
        layout(location=1) in vec4 aSeed;
        uniform mat4 uViewProj;
        uniform vec3 uRight, uUp;
        uniform float uTime;
        uniform vec4 uBurst[4];
        uniform vec4 uBurstP[4];
        out vec2 vUv;
        out vec4 vData;
        void main(){
          int b = gl_InstanceID / 26;
          vec4 r = fract(aSeed + float(b) * 0.37);
          float age = (uTime - uBurst[b].w) / uBurstP[b].y;
          if (age < 0.0 || age >= 1.0) { gl_Position = vec4(2.0, 2.0, 2.0, 1.0); return; }
          float scale = uBurstP[b].x;
          vec3 dir = normalize(vec3(r.x * 2.0 - 1.0, r.y * 1.25 - 0.3, r.z * 2.0 - 1.0));
          float e = 1.0 - exp(-age * 7.0);
          vec3 p = uBurst[b].xyz + dir * (e * scale * (0.4 + 0.7 * r.w)) + vec3(0.0, age * 0.3 * scale, 0.0);
          float size = scale * (0.32 + 0.4 * r.w) * (0.45 + 0.75 * e);
          vec3 pos = p + (uRight * aCorner.x + uUp * aCorner.y) * size;
          vUv = aCorner;
          vData = vec4(r.x * 9.0, r.y * 9.0, age, r.w);
          gl_Position = uViewProj * vec4(pos, 1.0);
        }
        """;

    // Noise-edged, opaque discs shaded on the puff's own billboard plane with
    // lit and shaded halves; the edge shrinks as the puff ages.
    private static final String PUFF_FS = """
        #version 300 es
        precision highp float;
        in vec2 vUv;
        in vec4 vData;
        uniform sampler2D uNoise;
        uniform vec3 uLit, uShade;
        out vec4 o;
        void main(){
          vec4 n = texture(uNoise, vUv * 0.17 + vData.xy);
          float age = vData.z;
          float d = length(vUv) + (n.r - 0.5) * 0.75;
          float edge = mix(0.95, 0.0, age * age);
          if (d > edge) discard;
          float lit = smoothstep(-0.04, 0.04, vUv.y * 0.7 + (n.g - 0.5) * 1.1 + 0.12);
          float rimLine = smoothstep(edge - 0.07, edge, d);
          vec3 col = mix(uShade, uLit, lit) * (1.0 - 0.25 * rimLine);
          o = vec4(col, 1.0);
        }
        """;

    private GlUtil.Program seal;
    private GlUtil.Program puff;
    private int sealVao; // ±1 quad
    private int sealViewProj, sealPlace, sealP, sealAccent;
    private int puffViewProj, puffRight, puffUp, puffTime, puffBurst, puffBurstP, puffLit, puffShade;

    private float sealX, sealZ, sealRadius = 1.4f;
    private float sealTurn;          // slow accumulate, for the seal's spin
    private float sealProgress;
    private float sealOpacity;
    private float sealClock = -1f;   // <0 = idle
    private float sealDraw, sealHold, sealFade;
    private float sealFadeFrom, sealFadeClock = -1f, sealFadeSeconds;
    private float sealGlow;          // ready-state breathing

    /**
     * One vec4 per burst, in the layout of uBurst, so glUniform4fv can upload the array as it
     * stands.
     */
    private final float[] burst = new float[BURSTS * 4]; // centre xyz, born
    private final float[] burstP = new float[BURSTS * 4]; // scale, life
    private int burstNext;

    /** cover 0..1, angle of the ink edge. */
    float inkCover;
    float inkAngle;

    /** True while the ink is fading out. */
    boolean inkLeaving;
    private float inkClock = -1f;
    private float inkIn, inkHold, inkOut;
    private Runnable inkCovered;
    private boolean inkCoveredSent;

    final float[] flashColor = new float[3];
    float flashStrength;
    private float flashPeak, flashClock, flashSeconds, flashRise, flashHold;

    private float lastTime;

    void create() {
        // SEAL_FS splits the circle into 12 sectors (a * 6/π, offset by 6 so atan's -π..π maps to
        // 0..12). Sectors alternate short and long glyph lines through mod(sid, 2).
        seal = GlUtil.program("seal", SEAL_VS, SEAL_FS);
        seal.sampler("uNoise", 0);
        sealViewProj = seal.u("uViewProj");
        sealPlace = seal.u("uPlace");
        sealP = seal.u("uSeal");
        sealAccent = seal.u("uAccent");

        puff = GlUtil.program("puff", PUFF_VS, PUFF_FS);
        puff.sampler("uNoise", 0);
        puffViewProj = puff.u("uViewProj");
        puffRight = puff.u("uRight");
        puffUp = puff.u("uUp");
        puffTime = puff.u("uTime");
        puffBurst = puff.u("uBurst");
        puffBurstP = puff.u("uBurstP");
        puffLit = puff.u("uLit");
        puffShade = puff.u("uShade");

        // the seal is a ground disc: ±1 quad, instance parameters in uniforms.
        int[] a = new int[1];
        GLES30.glGenVertexArrays(1, a, 0);
        sealVao = a[0];
        GLES30.glBindVertexArray(sealVao);
        GLES30.glGenBuffers(1, a, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, a[0]);
        // 32 bytes holds 8 floats, which are the four ±1 corners in triangle-strip order.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 32,
                GlUtil.floats(new float[]{-1, -1, -1, 1, 1, -1, 1, 1}), GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 8, 0);
        GLES30.glBindVertexArray(0);

        // idle bursts parked far in the past
        for (int i = 0; i < BURSTS; i++) { burst[i * 4 + 3] = -100; burstP[i * 4 + 1] = 1; }
    }

    // ---- public scene hooks ------------------------------------------------

    /** Arm the seal as a static cue marker (progress = how much is written). */
    public void setSeal(float cx, float cz, float radius, float progress, float opacity) {
        sealX = cx;
        sealZ = cz;
        sealRadius = radius;
        sealProgress = GlUtil.clamp(progress, 0, 1);
        sealOpacity = GlUtil.clamp(opacity, 0, 1);
        // Stops the play and fade timers so update cannot overwrite the values set here.
        sealClock = -1;
        sealFadeClock = -1;
    }

    /** Set how much of the circle is written, stopping any running seal timers. */
    public void setSealProgress(float progress) {
        sealProgress = GlUtil.clamp(progress, 0, 1);
        // A fully faded circle would stay invisible, so progress alone brings it back at full
        // opacity.
        if (sealOpacity <= 0f) sealOpacity = 1f;
        sealClock = -1;
        sealFadeClock = -1;
    }

    /** Hold the current circle and dissolve it over the given seconds. */
    public void fadeSeal(float seconds) {
        // Stops the play timer so it cannot raise opacity again while this fade runs.
        sealClock = -1;
        // The fade starts from whatever opacity is showing now, so it never jumps up first.
        sealFadeFrom = sealOpacity;
        sealFadeSeconds = Math.max(0.01f, seconds);
        sealFadeClock = 0f;
    }

    /** Play the full cue: draw, hold, fade back out. */
    public void playSeal(float cx, float cz, float radius, float draw, float hold, float fade) {
        sealX = cx;
        sealZ = cz;
        sealRadius = radius;
        sealDraw = Math.max(0.01f, draw);
        sealHold = hold;
        sealFade = Math.max(0.01f, fade);
        sealClock = 0f;
        sealFadeClock = -1;
        sealProgress = 0f;
        sealOpacity = 1f;
    }

    /** Puff smoke from a point; the puffs face the camera at draw time. */
    public void smoke(float x, float y, float z, float scale, float life) {
        int b = burstNext;
        // Round robin: a fifth call replaces the oldest burst even if it is still alive.
        burstNext = (burstNext + 1) % BURSTS;
        burst[b * 4] = x;
        burst[b * 4 + 1] = y;
        burst[b * 4 + 2] = z;
        // Stamped with the time of the last update, which is the clock PUFF_VS ages against.
        // Before the first update that time is 0.
        burst[b * 4 + 3] = lastTime;
        burstP[b * 4] = scale;
        // The shader divides by life, so it is kept at 0.1 s or more.
        burstP[b * 4 + 1] = Math.max(0.1f, life);
    }

    public void setInk(float cover, float angle) {
        inkClock = -1;
        inkCover = GlUtil.clamp(cover, 0, 1);
        inkAngle = angle;
        inkLeaving = false;
    }

    /**
     * Build the ink over fadeIn (eased), hold it opaque for hold, fade it out
     * over fadeOut; onCovered fires at full cover. cover is driven while
     * inkClock runs.
     */
    public void playInk(float fadeIn, float hold, float fadeOut, float angle, Runnable onCovered) {
        inkIn = Math.max(0.01f, fadeIn);
        inkHold = hold;
        inkOut = Math.max(0.01f, fadeOut);
        inkAngle = angle;
        inkClock = 0f;
        // Fires once, on the first update where inkClock reaches inkIn.
        inkCovered = onCovered;
        inkCoveredSent = false;
    }

    public void flash(float r, float g, float b, float peak, float seconds) {
        flashColor[0] = r;
        flashColor[1] = g;
        flashColor[2] = b;
        flashPeak = peak;
        flashSeconds = Math.max(0.01f, seconds);
        flashClock = 0f;
        flashRise = 0f;
        flashHold = 0f;
    }

    /** Eased in, held bright, eased out. */
    public void flashIn(float r, float g, float b, float peak, float rise, float hold, float fall) {
        flashColor[0] = r;
        flashColor[1] = g;
        flashColor[2] = b;
        flashPeak = peak;
        flashRise = Math.max(0.01f, rise);
        flashHold = Math.max(0f, hold);
        flashSeconds = flashRise + flashHold + Math.max(0.01f, fall);
        flashClock = 0f;
    }

    /** Start with the ink fully covering, hold it, then retract over fadeOut. */
    public void inkFrom(float holdStart, float fadeOut, float angle) {
        // Kept above zero so a divide by inkIn can never hit 0. Starting inkClock at inkIn skips
        // the build phase entirely.
        inkIn = 0.0001f;
        inkHold = Math.max(0f, holdStart);
        inkOut = Math.max(0.01f, fadeOut);
        inkAngle = angle;
        inkClock = inkIn;
        inkCover = 1f;
        inkLeaving = false;
        inkCovered = null;
        // Marked as sent so update never fires a callback here.
        inkCoveredSent = true; // no callback for an inverted sequence
    }

    /** True while any effect is alive. */
    boolean busy(float time) {
        if (sealClock >= 0 || sealFadeClock >= 0 || inkClock >= 0 || flashStrength > 0) return true;
        for (int b = 0; b < BURSTS; b++) {
            // Same liveness test as drawSmoke, with a burst alive while time - born < life.
            if (time - burst[b * 4 + 3] < burstP[b * 4 + 1]) return true;
        }
        return false;
    }

    // ---- per-frame timers (call once per frame before drawing) ---------------

    void update(float time, float dt) {
        lastTime = time;
        // 0.12 rad/s, so one full turn takes about 52 s.
        sealTurn += dt * 0.12f;

        if (sealClock >= 0) {
            sealClock += dt;
            if (sealClock < sealDraw) {
                sealProgress = GlUtil.smooth(sealClock / sealDraw);
                sealOpacity = 1f;
            } else if (sealClock < sealDraw + sealHold) {
                sealProgress = 1f;
            } else {
                float t = (sealClock - sealDraw - sealHold) / sealFade;
                sealOpacity = 1f - GlUtil.smooth(t);
                // Once the fade ends the timer goes idle. Progress stays at 1, so sealVisible
                // relies on opacity to hide the circle.
                if (t >= 1f) sealClock = -1;
            }
        }
        if (sealFadeClock >= 0) {
            sealFadeClock += dt;
            float t = sealFadeClock / sealFadeSeconds;
            sealOpacity = sealFadeFrom * (1f - GlUtil.smooth(t));
            if (t >= 1f) { sealFadeClock = -1; sealOpacity = 0f; }
        }
        // Only a fully written circle breathes, between 0.25 and 0.65; otherwise it settles at
        // 0.08.
        float glowTarget = sealProgress >= 0.999f ? 0.45f + 0.20f * (float) Math.sin(time * 5.0f) : 0.08f;
        // Exponential approach at rate 6/s. At dt = 1/60 it closes 10% of the gap each frame, and
        // the min stops a long frame from overshooting the target.
        sealGlow += (glowTarget - sealGlow) * Math.min(1f, dt * 6f);

        if (inkClock >= 0) {
            inkClock += dt;
            if (inkClock < inkIn) {
                inkCover = GlUtil.smooth(inkClock / inkIn);
                inkLeaving = false;
            } else if (inkClock < inkIn + inkHold) {
                inkCover = 1f;
            } else {
                float t = (inkClock - inkIn - inkHold) / inkOut;
                inkCover = 1f - GlUtil.smooth(t);
                inkLeaving = true;
                if (t >= 1f) { inkClock = -1; inkCover = 0f; }
            }
            // One long frame can push inkClock past the hold, or past the fade-out, which resets
            // it to -1; the callback still fires on that frame.
            if (!inkCoveredSent && (inkClock >= inkIn || inkClock < 0)) {
                inkCoveredSent = true;
                Runnable r = inkCovered;
                // Cleared before running, so a callback that calls playInk again keeps the new
                // callback it installs.
                inkCovered = null;
                if (r != null) r.run();
            }
        }

        // flashClock and flashSeconds both start at 0, so nothing flashes until flash or flashIn
        // runs.
        if (flashClock < flashSeconds) {
            flashClock += dt;
            // A rise of 0 marks a flash() pulse, because flashIn always sets a rise of at least
            // 0.01.
            if (flashRise > 0f) {
                float fall = flashSeconds - flashRise - flashHold;
                if (flashClock < flashRise) {
                    flashStrength = flashPeak * GlUtil.smooth(flashClock / flashRise);
                } else if (flashClock < flashRise + flashHold) {
                    flashStrength = flashPeak;
                } else if (flashClock < flashSeconds) {
                    float t = (flashClock - flashRise - flashHold) / fall;
                    flashStrength = flashPeak * (1f - GlUtil.smooth(t));
                } else flashStrength = 0f;
            } else {
                float t = flashClock / flashSeconds;
                // Quadratic decay from the peak. With seconds = 0.5 and the clock at 0.25, the
                // strength is peak * 0.25.
                flashStrength = t >= 1f ? 0f : flashPeak * (1f - t) * (1f - t);
            }
        } else flashStrength = 0f;
    }

    // ---- draws --------------------------------------------------------------

    boolean sealVisible() {
        // The small threshold skips drawing once a fade has left the circle practically invisible.
        return sealOpacity > 0.003f && sealProgress > 0f;
    }

    /** Effective seal opacity for callers that gate other hints on it. */
    float sealAmount() { return sealProgress > 0f ? sealOpacity : 0f; }

    void drawSeal(FrameContext c, int noiseTex) {
        if (!sealVisible()) return;
        seal.use();
        GlUtil.bindTexture(0, noiseTex);
        GLES30.glUniformMatrix4fv(sealViewProj, 1, false, c.viewProjection, 0);
        GLES30.glUniform4f(sealPlace, sealX, sealZ, sealRadius, sealTurn);
        // SEAL_FS scales progress by 1.3, and its noise moves the radius by at most ±0.11. At
        // progress 1 the front sits at 1.3, so even r = 1.11 is fully written.
        GLES30.glUniform4f(sealP, sealProgress, sealOpacity, c.time, sealGlow);
        GLES30.glUniform3fv(sealAccent, 1, c.accent, 0);
        // Culling is off so the ground disc draws whichever way its winding faces on screen. It is
        // switched back on afterwards, whatever the state was before.
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        GLES30.glBindVertexArray(sealVao);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        GLES30.glEnable(GLES30.GL_CULL_FACE);
    }

    void drawSmoke(FrameContext c, int noiseTex, int quadVao) {
        boolean alive = false;
        for (int b = 0; b < BURSTS; b++) {
            if (c.time - burst[b * 4 + 3] < burstP[b * 4 + 1]) { alive = true; break; }
        }
        if (!alive) return;
        puff.use();
        GlUtil.bindTexture(0, noiseTex);
        GLES30.glUniformMatrix4fv(puffViewProj, 1, false, c.viewProjection, 0);
        GLES30.glUniform3fv(puffRight, 1, c.cameraRight, 0);
        GLES30.glUniform3fv(puffUp, 1, c.cameraUp, 0);
        GLES30.glUniform1f(puffTime, c.time);
        GLES30.glUniform4fv(puffBurst, BURSTS, burst, 0);
        GLES30.glUniform4fv(puffBurstP, BURSTS, burstP, 0);
        // lit side reads the key and rim light, shade side the sky ambient
        GLES30.glUniform3f(puffLit,
                0.55f + 0.45f * Math.min(1f, c.keyLight[0]) + c.rimLight[0] * 0.08f,
                0.55f + 0.45f * Math.min(1f, c.keyLight[1]) + c.rimLight[1] * 0.08f,
                0.55f + 0.45f * Math.min(1f, c.keyLight[2]) + c.rimLight[2] * 0.08f);
        GLES30.glUniform3f(puffShade,
                0.25f + c.ambientSky[0] * 0.60f,
                0.25f + c.ambientSky[1] * 0.60f,
                0.27f + c.ambientSky[2] * 0.60f);
        GLES30.glBindVertexArray(quadVao);
        // Instances of bursts that are not alive get a clip position of (2,2,2,1), which lies
        // outside the clip volume, so they cost vertex work but no fragments.
        GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLE_STRIP, 0, 4, BURSTS * PUFFS);
    }

}

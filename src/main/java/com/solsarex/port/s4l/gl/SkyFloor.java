/*
 * Draws the sky dome and a wet, reflective floor plane with OpenGL ES 3.0. `create` builds three
 * programs (sky, copy, floor) from shared GLSL strings and builds the floor's quad vertex array.
 * `renderSkyTexture` projects the camera's level forward direction to find the horizon on screen,
 * stores a vertical window in `window`, and renders that slice of sky into `skyTexture`. `drawSky`
 * then either copies that texture to the screen through the same window or evaluates the sky per
 * pixel. `drawFloor` also reads `skyTexture` through `window` for its reflections, so
 * `renderSkyTexture` must run first in a frame for both the floor and the copy path to line up.
 */
package com.solsarex.port.s4l.gl;

import android.opengl.GLES30;
import android.opengl.Matrix;

/**
 * The reflective floor and the sky dome.
 * <p>
 * The sky is either evaluated directly per screen pixel or rendered once into
 * {@link #skyTexture} over a vertical window of the screen around the horizon,
 * which the copy program and the floor's reflections then sample.
 */
final class SkyFloor {
    /**
     * Internal format requested for the sky texture when `colorRenderable` is true; otherwise
     * `GL_RGBA8` is used.
     */
    private static final int R11F_G11F_B10F = 35898;
    private static final int UNIT_NOISE = 0;
    private static final int UNIT_SHADOW = 1;
    private static final int UNIT_REFLECTION = 2;
    private static final int UNIT_SKY = 3;

    /**
     * The fullscreen triangle's Y in [-1, 1] is remapped into `uWindow` before unprojecting at the
     * far plane (z = 1), so a target covering only the window still receives the view directions
     * of that screen slice. For example, with a window of (-0.12, 1.12), `aPos.y` = -1 maps to
     * -0.12 and 1 maps to 1.12. `vDir` is left unnormalized and is normalized in the fragment
     * stage.
     */
    private static final String SKY_VS = """
            #version 300 es
            layout(location=0) in vec2 aPos;
            uniform mat4 uInverse;
            uniform vec3 uEye;
            uniform vec2 uWindow;
            out vec3 vDir;
            void main(){
              vec4 w = uInverse * vec4(aPos.x, mix(uWindow.x, uWindow.y, aPos.y * 0.5 + 0.5), 1.0, 1.0);
              vDir = w.xyz / w.w - uEye;
              gl_Position = vec4(aPos, 1.0, 1.0);
            }
            """;
    /** Sky gradient, stars, sun disc, clouds, pillars and ridges; SKY_LITE drops the costlier terms. */
    private static final String SKY_FUNCTIONS = """
            uniform sampler2D uNoise;
            uniform float uTime;
            uniform vec3 uZenith, uHorizon, uHaze;
            uniform vec3 uSunDir, uSunCol;
            uniform vec4 uSunP;
            uniform vec3 uCloudLit, uCloudDark;
            uniform vec4 uCloudP;
            uniform vec3 uRidgeCol;
            uniform vec4 uRidgeP;
            uniform vec4 uPillarP;
            uniform vec4 uFlash;
            uniform vec3 uFlashCol;
            float hash1(float n){ return fract(sin(n * 12.9898) * 43758.5453); }
            vec3 skyGradient(vec3 d){
              float k = 1.0 - clamp(d.y, 0.0, 1.0);
              float k2 = k * k, k4 = k2 * k2;
              vec3 c = mix(uZenith, uHorizon, k4 * k);
              c += uHaze * (k4 * k4 * k4 * k4);
              float sd = max(dot(d, uSunDir), 0.0);
              float s2 = sd * sd, s8 = s2 * s2 * s2 * s2, s64 = s8 * s8; s64 *= s64 * s64;
              c += uSunCol * (uSunP.y * (0.014 * s8 + 0.1 * s64));
              float fl = max(dot(d, uFlash.xyz), 0.0);
              c += uFlashCol * (uFlash.w * (0.03 + 0.32 * fl * fl * fl));
              return c;
            }
            vec3 sky(vec3 d){
              vec3 c = skyGradient(d);
              float sd = dot(d, uSunDir);
              float up = d.y;
            #ifndef SKY_LITE
              if (uSunP.w > 0.0) {
                vec2 sp = d.xz / (1.0 + abs(up)) * 2.6;
                float s = texture(uNoise, sp).a;
                float s2 = texture(uNoise, sp * 0.37 + 0.5).a;
                float tw = 0.65 + 0.35 * sin(uTime * 2.3 + s2 * 90.0);
                c += vec3(0.85, 0.92, 1.0) * (smoothstep(0.80, 0.97, s) * (0.3 + s2) * tw * uSunP.w * smoothstep(0.02, 0.35, up) * 1.6);
              }
            #endif
              float soft = 0.0008 + (1.0 - uSunP.x) * 0.06;
              float disc = smoothstep(uSunP.x - soft, uSunP.x + soft, sd);
              vec3 discCol = uSunCol;
            #ifndef SKY_LITE
              if (uSunP.z > 0.0 && disc > 0.0) {
                vec3 ax = normalize(cross(uSunDir, vec3(0.0, 1.0, 0.0)));
                vec3 ay = cross(ax, uSunDir);
                vec2 m = vec2(dot(d, ax), dot(d, ay)) / sqrt(max(1.0 - uSunP.x * uSunP.x, 1e-6));
                float seas = textureLod(uNoise, m * 0.19 + 0.37, 0.0).r * 0.7 + textureLod(uNoise, m * 0.55 + 0.11, 0.0).g * 0.3;
                float limb = sqrt(max(1.0 - dot(m, m), 0.0));
                discCol *= mix(1.0, (0.5 + 0.7 * smoothstep(0.38, 0.62, seas)) * (0.5 + 0.5 * limb), uSunP.z);
              }
            #endif
              c = mix(c, discCol, disc);
              if (uCloudP.x > 0.0 && up > -0.05) {
                float inv = 1.0 / (max(up, 0.0) + 0.17);
                vec2 p = d.xz * inv * (uCloudP.z * 0.42);
                vec2 w = vec2(uCloudP.w, uCloudP.w * 0.3) * 0.004;
                float n = texture(uNoise, p + w).r;
            #ifndef SKY_LITE
                float n2 = texture(uNoise, p * 3.1 - w * 1.7 + 0.31).g;
                float dens = n * 0.74 + n2 * 0.26;
            #else
                float dens = n * 0.74 + 0.13;
            #endif
                float th = mix(0.74, 0.34, uCloudP.x);
                float cov = smoothstep(th - uCloudP.y, th + uCloudP.y, dens);
                {
            #ifndef SKY_LITE
                  vec2 ps = uSunDir.xz / (max(uSunDir.y, 0.0) + 0.17) * (uCloudP.z * 0.42);
                  vec2 toSun = normalize(ps - p + 1e-4);
                  float nl = texture(uNoise, p + toSun * 0.022 + w).r * 0.74 + n2 * 0.26;
                  float lit = clamp(0.45 + (dens - nl) * 5.0, 0.0, 1.0);
            #else
                  float lit = 0.45;
            #endif
                  float core = smoothstep(th, th + 0.22, dens);
                  vec3 cc = mix(uCloudDark, uCloudLit, lit * (1.0 - 0.45 * core) + 0.15 * (1.0 - core));
                  float nearSun = max(sd, 0.0); nearSun *= nearSun; nearSun *= nearSun; nearSun *= nearSun;
                  cc += uSunCol * (0.07 * nearSun * (1.0 - core));
                  float fl = max(dot(d, uFlash.xyz), 0.0);
                  cc += uFlashCol * (uFlash.w * (0.3 + 2.6 * fl * fl) * (0.3 + 0.7 * n));
                  float far = 1.0 - clamp(up, 0.0, 1.0); far *= far; far *= far; far *= far;
                  cc = mix(cc, uHorizon + uHaze * 0.5, far * 0.75);
                  c = mix(c, cc, cov * smoothstep(-0.03, 0.10, up));
                }
              }
              float az = atan(d.x, -d.z) * 0.15915494;
              float aa = fwidth(up) * 1.3 + 0.0004;
              vec3 hazeCol = uHorizon + uHaze * 0.37;
              if (uPillarP.x > 0.0) {
                for (int layer = 0; layer < 2; layer++) {
                  float fl = float(layer);
                  float u = az * floor(uPillarP.y * (1.0 - 0.45 * fl)) + fl * 0.37;
                  float id = floor(u), f = abs(fract(u) - 0.5);
                  float r = hash1(id + fl * 57.0);
                  float wdt = uPillarP.z * (0.2 + 0.8 * r) * 0.5 * (1.0 + 0.6 * fl);
                  wdt += 0.10 * exp(-max(up, 0.0) * 16.0) + 0.02 * max(up, 0.0);
                  float top = 0.22 + 2.0 * hash1(id * 3.7 + 1.0 + fl);
                  float m = (1.0 - smoothstep(wdt - fwidth(u) * 0.3, wdt + fwidth(u) * 1.2 + 1e-5, f)) * step(up, top) * step(0.35, r + fl) * uPillarP.x;
                  float hz = mix(0.66, 0.16, fl) * exp(-max(up, 0.0) * 1.6);
                  c = mix(c, mix(uRidgeCol, hazeCol, hz), m);
                }
              }
              if (up < uRidgeP.x * 1.5 + 0.01) {
                float h1 = textureLod(uNoise, vec2(az * uRidgeP.y + uRidgeP.w, uRidgeP.w * 3.1), 0.0).r;
                h1 = pow(clamp(h1 * 1.6 - 0.3, 0.0, 1.0), uRidgeP.z);
                float y1 = uRidgeP.x * (0.5 + 0.95 * h1);
                float m1 = (1.0 - smoothstep(y1 - aa, y1 + aa, up));
                c = mix(c, mix(uRidgeCol, hazeCol, 0.62 + 0.3 * exp(-max(up, 0.0) * 40.0)), m1);
                float h2 = textureLod(uNoise, vec2(az * uRidgeP.y * 2.0 + uRidgeP.w * 1.7, 0.63 + uRidgeP.w), 0.0).g;
                h2 = pow(clamp(h2 * 1.6 - 0.3, 0.0, 1.0), uRidgeP.z);
                float y2 = uRidgeP.x * (0.12 + 0.7 * h2);
                float m2 = (1.0 - smoothstep(y2 - aa, y2 + aa, up));
                c = mix(c, mix(uRidgeCol, hazeCol, 0.2 + 0.6 * exp(-max(up, 0.0) * 60.0)), m2);
              }
              return c;
            }
            """;
    /** Filtered shadow-map lookup and distance fog of the stage. */
    private static final String STAGE_FUNCTIONS = """
            uniform highp sampler2DShadow uShadowMap;
            uniform mat4 uShadowMatrix;
            uniform vec3 uShadowP;
            uniform vec3 uStageEye;
            uniform vec4 uStageFog;
            float stageShadow(vec3 world, float bias){
              if (uShadowP.y < 0.5) return 1.0;
              vec4 sc = uShadowMatrix * vec4(world, 1.0);
              if (sc.x < 0.0 || sc.x > 1.0 || sc.y < 0.0 || sc.y > 1.0 || sc.z > 1.0) return 1.0;
              float z = sc.z - bias;
              float r = uShadowP.x * uShadowP.z;
              float s = texture(uShadowMap, vec3(sc.xy, z)) * 2.0;
              s += texture(uShadowMap, vec3(sc.xy + vec2(-r, -r), z));
              s += texture(uShadowMap, vec3(sc.xy + vec2(r, -r), z));
              s += texture(uShadowMap, vec3(sc.xy + vec2(-r, r), z));
              s += texture(uShadowMap, vec3(sc.xy + vec2(r, r), z));
              s += texture(uShadowMap, vec3(sc.xy + vec2(-1.5 * r, 0.0), z));
              s += texture(uShadowMap, vec3(sc.xy + vec2(1.5 * r, 0.0), z));
              s += texture(uShadowMap, vec3(sc.xy + vec2(0.0, -1.5 * r), z));
              s += texture(uShadowMap, vec3(sc.xy + vec2(0.0, 1.5 * r), z));
              s *= 0.1;
              vec2 e = min(sc.xy, 1.0 - sc.xy);
              return mix(1.0, s, smoothstep(0.0, 0.06, min(e.x, e.y)));
            }
            vec3 stageFog(vec3 colour, vec3 world){
              float d = distance(world, uStageEye);
              return mix(colour, uStageFog.rgb, 1.0 - exp(-d * uStageFog.a));
            }
            """;
    /**
     * The normalized direction gets its colour from `sky`, which is then scaled by a factor
     * between 0.99 and 1.01 taken from the noise alpha channel, repeating every 97 pixels of
     * screen position.
     */
    private static final String SKY_MAIN = """
            in vec3 vDir;
            out vec4 o;
            void main(){
              vec3 c = sky(normalize(vDir));
              float n = texture(uNoise, gl_FragCoord.xy / 97.0).a;
              o = vec4(c * (1.0 + (n - 0.5) * 0.02), 1.0);
            }
            """;
    /**
     * Maps the fullscreen triangle's NDC to 0..1 UVs. The copy fragment stage converts screen Y
     * back to NDC and divides it into the window: with a window of (-0.12, 1.12), the screen top
     * (NDC 1) reads texture v = 1.12 / 1.24 ≈ 0.90.
     */
    private static final String COPY_VS = """
            #version 300 es
            layout(location=0) in vec2 aPos;
            out vec2 vUv;
            void main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 1.0, 1.0); }
            """;
    /** Copies the windowed sky texture onto the full screen. */
    private static final String COPY_FS = """
            #version 300 es
            precision highp float;
            in vec2 vUv;
            uniform sampler2D uSky;
            uniform vec2 uWindow;
            out vec4 o;
            void main(){
              o = vec4(texture(uSky, vec2(vUv.x, (vUv.y * 2.0 - 1.0 - uWindow.x) / (uWindow.y - uWindow.x))).rgb, 1.0);
            }
            """;
    /**
     * The unit quad is scaled by 650 on the y = 0 plane, so the floor covers 1300 by 1300 world
     * units centred on the origin.
     */
    private static final String FLOOR_VS = """
            #version 300 es
            layout(location=0) in vec2 aPos;
            uniform mat4 uViewProj;
            out vec3 vWorld;
            void main(){
              vWorld = vec3(aPos.x * 650.0, 0.0, aPos.y * 650.0);
              gl_Position = uViewProj * vec4(vWorld, 1.0);
            }
            """;
    /**
     * Wet floor: noise-driven puddles and ripples, sky and screen-space
     * reflections, shadows, ink circles around the focus and horizon fog.
     */
    private static final String FLOOR_MAIN = """
            in vec3 vWorld;
            uniform vec3 uEye;
            uniform vec3 uFloorCol, uInkCol;
            uniform vec4 uFloorP;
            uniform vec3 uKeyDir, uKeyCol, uAmbient, uShadowTint;
            uniform sampler2D uRefl;
            uniform sampler2D uSkyTex;
            uniform vec2 uSkyWindow;
            uniform mat4 uViewProj;
            uniform vec3 uReflP;
            uniform vec4 uFocus;
            uniform float uFogDensity;
            out vec4 o;
            float enso(vec2 u, float r, vec2 c, float radius, float weight, float turn){
              if (abs(r - radius) > weight * 1.45) return 0.0;
              float a = u.x * cos(turn) + u.y * sin(turn);
              float body = smoothstep(-0.75, 0.1, a);
              float n = textureLod(uNoise, c * 0.21 + radius, 0.0).b;
              float w = weight * (0.25 + 0.75 * body) * (0.55 + 0.9 * n);
              float dry = smoothstep(0.25, 0.55, textureLod(uNoise, vec2(r * 2.3, a * 0.35) + radius, 1.0).r + body * 0.35);
              return (1.0 - smoothstep(w * 0.35, w, abs(r - radius))) * smoothstep(-0.98, -0.6, a) * dry;
            }
            void main(){
              vec3 toEye = uEye - vWorld;
              float dist = length(toEye);
              vec3 V = toEye / dist;
              vec2 q = vWorld.xz;
              float t = uFloorP.w;
              vec2 c = q - uFocus.xy;
              float r2 = dot(c, c);
              float r = sqrt(r2);
              vec2 u = c / max(r, 1e-3);
              vec4 nA = texture(uNoise, q * 0.037 + vec2(t * 0.003, -t * 0.002));
              vec4 nB = texture(uNoise, q * 0.16 + vec2(-t * 0.012, t * 0.010));
              float puddle = smoothstep(0.15, 0.85, nA.g);
              float calm = 1.0 / (1.0 + dist * 0.09);
              vec2 slope = (nB.rg - 0.5) * 0.9 + (nA.br - 0.5) * 0.5;
              slope *= 0.045 * uFloorP.z * calm * (0.4 + 0.6 * puddle);
              slope += u * (cos(r * 4.2 - t * 1.1) * 0.016 * uFloorP.z * exp(-r * 0.22) * smoothstep(0.3, 1.2, r));
              vec3 N = normalize(vec3(slope.x, 1.0, slope.y));
              float ndv = max(dot(N, V), 0.0);
              float f1 = 1.0 - ndv; float f2 = f1 * f1;
              float gloss = uFloorP.x * (0.72 + 0.28 * puddle);
              float fres = mix(0.22, 1.0, f2 * f2 * f1);
              vec3 R = reflect(-V, N);
              R.y = abs(R.y) + 0.002;
              vec4 rc = uViewProj * vec4(R, 0.0);
              vec2 ruv = rc.xy / max(rc.w, 1e-3);
              ruv = vec2(ruv.x * 0.5 + 0.5, (ruv.y - uSkyWindow.x) / (uSkyWindow.y - uSkyWindow.x));
              vec3 refl = texture(uSkyTex, clamp(ruv, 0.003, 0.997)).rgb;
              if (uReflP.z > 0.5 && r2 < 36.0) {
                vec2 suv = gl_FragCoord.xy * uReflP.xy + slope * 0.7;
                vec4 rr = textureLod(uRefl, suv, 0.0);
                refl = mix(refl, rr.rgb, rr.a);
              }
              float shadow = stageShadow(vWorld, 0.0012);
              float contact = exp(-r2 / (uFocus.z * uFocus.z)) * uFocus.w;
              float ndl = max(dot(N, uKeyDir), 0.0);
              vec3 base = uFloorCol * (0.75 + 0.5 * nA.r) * (uAmbient + uKeyCol * (ndl * shadow));
              vec3 col = mix(base, refl, clamp(fres * gloss, 0.0, 1.0));
              col *= mix(uShadowTint, vec3(1.0), shadow * (1.0 - contact));
              if (uFloorP.y > 0.0 && r < 4.5) {
                float ink = enso(u, r, c, 1.22, 0.040, t * 0.11);
                ink = max(ink, enso(u, r, c, 1.62, 0.012, -t * 0.17 + 2.0) * 0.8);
                ink = max(ink, enso(u, r, c, 2.75, 0.055, t * 0.07 + 4.0) * 0.6);
                ink *= uFloorP.y;
                col = mix(col, uInkCol * 0.25, ink * 0.55) + uInkCol * (ink * 0.9);
              }
              float fog = 1.0 - exp(-dist * uFogDensity);
              vec3 hd = normalize(vec3(-V.x, 0.0, -V.z));
              col = mix(col, skyGradient(vec3(hd.x * 0.998, 0.06, hd.z * 0.998)), fog);
              o = vec4(col, 1.0);
            }
            """;

    /**
     * Colour target shared with the renderer. It is filled by `renderSkyTexture` and sampled on
     * unit 3 by both the copy program and the floor.
     */
    final GlUtil.Target skyTexture = new GlUtil.Target();
    private GlUtil.Program sky;
    private GlUtil.Program copy;
    private GlUtil.Program floor;
    /**
     * Uniform helpers for the sky program and for the floor program, which includes the same sky
     * functions for its fog colour.
     */
    private ShaderLib.SkyUniforms skyU, floorSkyU;
    private ShaderLib.StageUniforms floorStage;
    /**
     * Uniform locations are looked up once in `create` and reused by every draw.
     */
    private int skyInverse, skyEye, floorViewProj, floorEye, floorCol, skyWindow, floorSkyWindow, copyWindow;
    private int floorInk, floorP, floorKeyDir, floorKeyCol, floorAmbient, floorTint, floorRefl, floorFocus,
            floorFogDensity;
    private int floorVao;
    /** Current `[bottom, top]` window of the sky texture in screen NDC Y. */
    final float[] window = {-1f, 1f};
    /**
     * Scratch vectors reused by every call of `renderSkyTexture` for the horizon projection.
     */
    private final float[] horizonIn = new float[4];
    private final float[] horizonOut = new float[4];

    /** Creates the sky, copy and floor programs and the floor quad. */
    void create() {
        // The fragment source gets a version and precision header because the shared function
        // strings carry none. `SKY_LITE` is not defined here, so this program evaluates the full
        // sky.
        sky = GlUtil.program("sky", SKY_VS,
                "#version 300 es\nprecision highp float;\n" + SKY_FUNCTIONS + SKY_MAIN);
        skyU = new ShaderLib.SkyUniforms(sky, 0);
        skyInverse = sky.u("uInverse");
        skyEye = sky.u("uEye");
        skyWindow = sky.u("uWindow");

        copy = GlUtil.program("sky copy", COPY_VS, COPY_FS);
        // Unit 3 is where `drawSky` binds `skyTexture` for the copy path.
        copy.sampler("uSky", 3);
        copyWindow = copy.u("uWindow");
        skyTexture.forget();

        // The floor prepends the sky and stage function strings because its main calls
        // `skyGradient` for fog colour and `stageShadow` for shadows.
        floor = GlUtil.program("floor", FLOOR_VS,
                "#version 300 es\nprecision highp float;\n#define SKY_LITE\n" + SKY_FUNCTIONS + STAGE_FUNCTIONS
                        + FLOOR_MAIN);
        floorSkyU = new ShaderLib.SkyUniforms(floor, 0);
        floorStage = new ShaderLib.StageUniforms(floor, 1);
        // Units 2 and 3 match the binds in `drawFloor`: the reflection texture on 2 and the sky
        // texture on 3.
        floor.sampler("uRefl", 2);
        floor.sampler("uSkyTex", 3);
        floorSkyWindow = floor.u("uSkyWindow");
        floorViewProj = floor.u("uViewProj");
        floorEye = floor.u("uEye");
        floorCol = floor.u("uFloorCol");
        floorInk = floor.u("uInkCol");
        floorP = floor.u("uFloorP");
        floorKeyDir = floor.u("uKeyDir");
        floorKeyCol = floor.u("uKeyCol");
        floorAmbient = floor.u("uAmbient");
        floorTint = floor.u("uShadowTint");
        floorRefl = floor.u("uReflP");
        floorFocus = floor.u("uFocus");
        floorFogDensity = floor.u("uFogDensity");

        // One buffer holds four corners in strip order, (-1,-1), (-1,1), (1,-1), (1,1), which draw
        // as two triangles. That is 8 floats, or 32 bytes, with an 8-byte stride of two floats,
        // fed to attribute 0, the shaders' `aPos`.
        int[] v = new int[1];
        GLES30.glGenVertexArrays(1, v, 0);
        floorVao = v[0];
        GLES30.glBindVertexArray(floorVao);
        GLES30.glGenBuffers(1, v, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, v[0]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 32, GlUtil.floats(new float[]{-1, -1, -1, 1, 1, -1, 1, 1}),
                GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 8, 0);
        // Unbinding the vertex array keeps later buffer and attribute calls elsewhere from
        // changing it.
        GLES30.glBindVertexArray(0);

    }

    /**
     * Draws the floor plane, lit and shadowed, reflecting the sky texture and,
     * when {@code rx} is set, the screen-space reflection texture.
     */
    void drawFloor(Stage stage, FrameContext frame, int waterInk, int rippleSet, boolean rx, float cx, float cy, float halo,
                   float cg, float strength) {
        // Samplers are bound and uniforms set on the floor program after `use()`. The uniforms
        // apply to whichever program is current.
        Environment env = frame.environment;
        floor.use();

        // Unit 0 feeds `uNoise`, whose channels drive the puddles, ripples, ink circles and sky
        // noise.
        GlUtil.bindTexture(0, waterInk);
        // When `rx` is false, unit 2 receives the noise texture instead. The shader then skips
        // `uRefl`, because `uReflP.z` is 0.
        GlUtil.bindTexture(2, rx ? rippleSet : waterInk);
        floorSkyU.apply(env, frame.time, stage.cloudScroll, stage.sunDirection, frame.flashDirection, stage.flash);
        floorStage.apply(frame);
        GLES30.glUniformMatrix4fv(floorViewProj, 1, false, frame.viewProjection, 0);
        // The floor projects each reflected direction through `uViewProj` and remaps its Y with
        // this window into `skyTexture` UVs. The window must therefore describe the texture as
        // rendered this frame.
        GLES30.glUniform2f(floorSkyWindow, window[0], window[1]);
        GlUtil.bindTexture(3, skyTexture.texture);
        GLES30.glUniform3fv(floorEye, 1, frame.eye, 0);
        GLES30.glUniform3fv(floorCol, 1, env.floor, 0);
        GLES30.glUniform3fv(floorInk, 1, env.ink, 0);
        // Packs floor parameters as (gloss, ink strength scaled by `strength`, ripple amplitude,
        // time). The shader draws ink circles only when the second value is above zero, and only
        // within 4.5 units of the focus.
        GLES30.glUniform4f(floorP, env.gloss, env.inkStrength * strength, env.ripple, frame.time);
        GLES30.glUniform3fv(floorKeyDir, 1, frame.keyDirection, 0);
        GLES30.glUniform3fv(floorKeyCol, 1, frame.keyLight, 0);
        // Flash light is added to the ambient sky light, so a flash brightens the floor's unlit
        // parts as well.
        GLES30.glUniform3f(floorAmbient,
                frame.ambientSky[0] + frame.flashLight[0],
                frame.ambientSky[1] + frame.flashLight[1],
                frame.ambientSky[2] + frame.flashLight[2]);
        GLES30.glUniform3fv(floorTint, 1, env.shadowTint, 0);
        // The reciprocal viewport size turns `gl_FragCoord` into reflection-texture UVs. The third
        // component switches screen-space reflection on, and it is blended in only where the
        // squared distance to the focus is below 36, within 6 units.
        GLES30.glUniform3f(floorRefl, 1f / frame.viewportWidth, 1f / frame.viewportHeight, rx ? 1f : 0f);
        // (cx, cy) is the floor-plane centre of the ripples and ink circles. The contact darkening
        // falls off as exp(-r² / halo²) scaled by `cg`: at r = halo it is about 0.37 of `cg`.
        GLES30.glUniform4f(floorFocus, cx, cy, halo, cg);
        GLES30.glUniform1f(floorFogDensity, env.fogDensity);

        // Culling is off for this draw so the quad is not discarded whatever its winding on
        // screen. It is switched back on afterwards, which assumes it was on before the call.
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        GLES30.glBindVertexArray(floorVao);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        GLES30.glEnable(GLES30.GL_CULL_FACE);

    }

    /**
     * Renders the sky into {@link #skyTexture}, covering only a vertical window
     * of the screen from just below the horizon upwards.
     */
    void renderSkyTexture(Stage stage, FrameContext frame, int rippleSet, Camera skyCamera,
                          GlUtil.ScreenTriangle fullscreen, int targetWidth, int targetHeight, int upscale,
                          boolean colorRenderable) {
        // Project the level forward direction to find the horizon's height on screen.
        horizonIn[0] = skyCamera.forward[0];
        // Zeroing Y and w makes the vector a level direction, so projecting it gives the vanishing
        // point of the horizon straight ahead in clip space.
        horizonIn[1] = 0f;
        horizonIn[2] = skyCamera.forward[2];
        horizonIn[3] = 0f;
        Matrix.multiplyMV(horizonOut, 0, skyCamera.viewProjection, 0, horizonIn, 0);
        // When the projected w is not above 1e-4, the horizon is taken as 4, above the screen.
        // Then bottom becomes 1, midpoint becomes 9, and top is clamped to 3.2.
        float sight = horizonOut[3] > 1e-4f ? horizonOut[1] / horizonOut[3] : 4f;
        // The window starts 0.12 NDC below the horizon so the floor's grazing reflections still
        // find sky.
        float bottom = GlUtil.clamp(sight - 0.12f, -1.8f, 1f);
        // The midpoint is never below the screen top. With sight = 0, it gives midpoint 1 and a
        // window of (-0.12, 1.12); with sight = 0.3, it gives midpoint 1.6 and a window of (0.18,
        // 1.72).
        float midpoint = Math.max(1f, sight * 2f + 1f);
        // The top stays at least 0.3 above the bottom, so the window height used below never
        // reaches zero.
        float top = GlUtil.clamp(midpoint + 0.12f, bottom + 0.3f, 3.2f);
        window[0] = bottom;
        window[1] = top;
        // The texture height follows the window's share of the screen height.
        int width = Math.max(16, targetWidth / upscale);
        // For a 1920 by 1080 target, a window of (-0.12, 1.12) and an upscale of 2, the texture is
        // 960 wide by round(1080 × 1.24 × 0.5 / 2) = 335 tall. Each side is at least 16.
        int height = Math.max(16, Math.round(targetHeight * (top - bottom) * 0.5f / upscale));
        skyTexture.ensure(width, height, colorRenderable ? R11F_G11F_B10F : GLES30.GL_RGBA8, 0, true);
        skyTexture.bindFresh();
        // Depth testing is disabled so the fullscreen draw writes every texel of the target. It is
        // re-enabled at the end, which assumes it was on.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        sky.use();
        // Here `rippleSet`, not the floor's texture, supplies `uNoise` on unit 0.
        GlUtil.bindTexture(0, rippleSet);
        skyU.apply(frame.environment, frame.time, stage.cloudScroll, stage.sunDirection, frame.flashDirection, stage.flash);
        // The unprojection uses the sky camera's matrices, so the texture holds directions as seen
        // from `skyCamera`.
        GLES30.glUniformMatrix4fv(skyInverse, 1, false, skyCamera.inverseViewProjection, 0);
        GLES30.glUniform3fv(skyEye, 1, skyCamera.eye, 0);
        // Passing the window makes the fullscreen triangle cover exactly the bottom-to-top slice,
        // so texture v = 0 is NDC `bottom` and v = 1 is NDC `top`.
        GLES30.glUniform2f(skyWindow, bottom, top);
        fullscreen.draw();
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
    }

    /** Draws the sky behind the scene, copied from {@link #skyTexture} or evaluated per pixel. */
    void drawSky(Stage stage, FrameContext frame, int rippleSet, float[] inverseViewProjection, GlUtil.ScreenTriangle fullscreen,
                 boolean trivial) {
        // Depth writes are off while the sky is drawn, so the depth buffer is left unchanged.
        // Writes are restored afterwards.
        GLES30.glDepthMask(false);
        if (trivial) {
            // The copy path only reads `skyTexture` and `window`, so it shows whatever the last
            // `renderSkyTexture` call produced.
            copy.use();
            GlUtil.bindTexture(3, skyTexture.texture);
            GLES30.glUniform2f(copyWindow, window[0], window[1]);
        } else {
            sky.use();
            GlUtil.bindTexture(0, rippleSet);
            skyU.apply(frame.environment, frame.time, stage.cloudScroll, stage.sunDirection, frame.flashDirection,
                    stage.flash);
            // The per-pixel path uses the caller's inverse view-projection and the frame eye
            // rather than the sky camera.
            GLES30.glUniformMatrix4fv(skyInverse, 1, false, inverseViewProjection, 0);
            GLES30.glUniform3fv(skyEye, 1, frame.eye, 0);
            // A window of (-1, 1) makes the vertex stage's remapping the identity, so each pixel
            // unprojects its own screen position.
            GLES30.glUniform2f(skyWindow, -1f, 1f);
        }
        // The same fullscreen triangle serves both paths; only the bound program and its uniforms
        // differ.
        fullscreen.draw();
        GLES30.glDepthMask(true);
    }
}

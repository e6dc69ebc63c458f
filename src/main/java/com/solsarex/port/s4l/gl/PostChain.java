/*
 * Post-processes the scene target into the backbuffer through a fixed order of full-screen
 * triangle passes. create must run on a current GL context first: it resets the targets, reads the
 * float render-target extensions, chooses formats and compiles every program. prepareScene then
 * sizes the scene target the caller draws into, and render reads its colour and depth. render
 * builds a half-resolution copy with the circle of confusion in alpha and, when enabled, a
 * two-pass depth-of-field blur and a bloom pyramid with sun shafts. It merges these in one of four
 * composite variants into an 8-bit target, then draws that to the default framebuffer. Targets are
 * resized through ensure on every frame, and the letterbox amount in bars eases across frames.
 */
package com.solsarex.port.s4l.gl;

import android.opengl.GLES30;

// Post-processing chain: a half-resolution copy carrying the circle of confusion, depth of field, bloom with
// sun shafts, a composite pass (compiled in variants) that tonemaps and grades, and a final pass to the
// backbuffer with upscale/sharpen, vignette, shading, grain, ink transition, flash and letterbox bars.
final class PostChain {

    /**
     * Capacity of the bloom array; render stops earlier when the next level would be under 4
     * pixels on a side. Example with a 960×540 half target: 480×270, 240×135, 120×67, 60×33, so
     * all four levels are built.
     */
    private static final int BLOOM_LEVELS = 4;
    /**
     * Internal format used for the scene and for the bloom and ray targets when
     * GL_EXT_color_buffer_float is reported; it has no alpha channel, so the half target never
     * uses it.
     */
    private static final int R11F_G11F_B10F = 35898;
    /**
     * Only the colour attachment of the default framebuffer is passed to glInvalidateFramebuffer
     * before the final draw.
     */
    private static final int[] BACK = {GLES30.GL_COLOR};   // invalidate list for the backbuffer

    // view depth from the depth buffer and circle of confusion, shared by the half-res and composite passes
    private static final String DEPTH_FS = "uniform vec4 uDofP;\n"
            + "uniform vec2 uClip;\n"
            + "float viewDepth(float z){ return 2.0 * uClip.x * uClip.y / (uClip.y + uClip.x - (2.0 * z - 1.0) * (uClip.y - uClip.x)); }\n"
            + "float cocOf(float vz){\n"
            + "  float d = (vz - uDofP.x) / uDofP.x;\n"
            + "  float c = d > 0.0 ? smoothstep(uDofP.y, uDofP.z, d) : smoothstep(uDofP.y, uDofP.z, -d * 2.2);\n"
            + "  return c * uDofP.w;\n"
            + "}\n";

    // firefly guard: very bright pixels are clamped before they reach the blur and the glow
    private static final String HALF_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uScene;\n"
            + "uniform sampler2D uDepth;\n"
            + DEPTH_FS
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  vec3 c = min(texture(uScene, vUv).rgb, vec3(24.0));\n"
            + "  o = vec4(c, cocOf(viewDepth(texture(uDepth, vUv).r)));\n"
            + "}\n";

    /**
     * Each of the eight fixed offsets is rotated by uBlur.zw and scaled by the centre pixel's own
     * circle of confusion, so the spread grows with blur. Each tap is weighted by its own alpha
     * plus 0.04 and the centre by 1. With every neighbour sharp, the total weight is 1 + 8 × 0.04
     * = 1.32, so sharp pixels leak only a little into blurred ones.
     */
    private static final String DOF_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform vec4 uBlur;\n"   // xy radius (uv), zw rotation cos sin
            + "out vec4 o;\n"
            + "const vec2 K[8] = vec2[8](vec2(0.25, 0.0), vec2(-0.3193, 0.2925), vec2(0.0489, -0.5569), vec2(0.4024, 0.5249),\n"
            + "  vec2(-0.7385, -0.1307), vec2(0.6995, -0.4449), vec2(-0.2340, 0.8705), vec2(-0.4458, -0.8595));\n"
            + "void main(){\n"
            + "  vec4 c = texture(uTex, vUv);\n"
            + "  if (c.a < 0.02) { o = c; return; }\n"   // sharp pixels stay untouched
            + "  vec3 sum = c.rgb;\n"
            + "  float w = 1.0;\n"
            + "  for (int i = 0; i < 8; i++) {\n"
            + "    vec2 k = vec2(K[i].x * uBlur.z - K[i].y * uBlur.w, K[i].x * uBlur.w + K[i].y * uBlur.z);\n"
            + "    vec4 s = texture(uTex, vUv + k * uBlur.xy * c.a);\n"
            + "    float sw = s.a + 0.04;\n"
            + "    sum += s.rgb * sw;\n"
            + "    w += sw;\n"
            + "  }\n"
            + "  o = vec4(sum / w, c.a);\n"   // coverage is kept: the composite needs it
            + "}\n";

    /**
     * Four diagonal taps one half-resolution texel away, each bilinear, average a 4×4 block. A
     * soft knee then scales by brightness. With threshold 1.0 and knee 0.35, br = 1.2 gives soft =
     * 0.55² / 1.4 ≈ 0.216, a factor of 0.216 / 1.2 = 0.18. br = 0.8 gives about 0.016 / 0.8 =
     * 0.02, and anything at 0.65 or below gives 0. The result is capped at 12.
     */
    private static final String BLOOM_PRE_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform vec3 uThreshold;\n"   // x threshold, y knee
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  vec3 c = texture(uTex, vUv + uTexel * vec2(-1.0, -1.0)).rgb + texture(uTex, vUv + uTexel * vec2(1.0, -1.0)).rgb\n"
            + "    + texture(uTex, vUv + uTexel * vec2(-1.0, 1.0)).rgb + texture(uTex, vUv + uTexel * vec2(1.0, 1.0)).rgb;\n"
            + "  c *= 0.25;\n"
            + "  float br = max(c.r, max(c.g, c.b));\n"
            + "  float soft = clamp(br - uThreshold.x + uThreshold.y, 0.0, 2.0 * uThreshold.y);\n"
            + "  soft = soft * soft / (4.0 * uThreshold.y + 1e-4);\n"
            + "  c *= max(soft, br - uThreshold.x) / max(br, 1e-4);\n"
            + "  o = vec4(min(c, vec3(12.0)), 1.0);\n"
            + "}\n";

    /**
     * The centre has weight 4 and the four diagonal taps weight 1 each, 8 in total, hence the
     * 0.125. render sets uTexel to half a source texel, so each diagonal tap falls between texels
     * and bilinear filtering blends them.
     */
    private static final String BLOOM_DOWN_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform vec2 uTexel;\n"
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  vec3 c = texture(uTex, vUv).rgb * 4.0;\n"
            + "  c += texture(uTex, vUv - uTexel).rgb + texture(uTex, vUv + uTexel).rgb;\n"
            + "  c += texture(uTex, vUv + vec2(uTexel.x, -uTexel.y)).rgb + texture(uTex, vUv - vec2(uTexel.x, -uTexel.y)).rgb;\n"
            + "  o = vec4(c * 0.125, 1.0);\n"
            + "}\n";

    /**
     * Four axis taps two texels out have weight 1, and four diagonal taps one texel out have
     * weight 2, 12 in total. Dividing by 12 keeps the level's brightness before uGain; render
     * passes 0.85 and blends the result additively into the next larger level.
     */
    private static final String BLOOM_UP_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uGain;\n"
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  vec3 c = texture(uTex, vUv + vec2(-uTexel.x * 2.0, 0.0)).rgb + texture(uTex, vUv + vec2(uTexel.x * 2.0, 0.0)).rgb\n"
            + "    + texture(uTex, vUv + vec2(0.0, uTexel.y * 2.0)).rgb + texture(uTex, vUv + vec2(0.0, -uTexel.y * 2.0)).rgb;\n"
            + "  c += (texture(uTex, vUv + vec2(-uTexel.x, uTexel.y)).rgb + texture(uTex, vUv + vec2(uTexel.x, uTexel.y)).rgb\n"
            + "    + texture(uTex, vUv + vec2(uTexel.x, -uTexel.y)).rgb + texture(uTex, vUv + vec2(-uTexel.x, -uTexel.y)).rgb) * 2.0;\n"
            + "  o = vec4(c * (uGain / 12.0), 1.0);\n"
            + "}\n";

    /**
     * Marches 14 taps from the pixel towards the sun, covering 92% of the distance, with each
     * weight 0.92 times the previous. The weights sum to about 8.6, then are divided by 14 and
     * scaled by brightness. The 2×2 jitter starts the march 0, 0.75, 0.25 or 0.5 of a step ahead
     * for cells (0,0), (1,0), (0,1) and (1,1).
     */
    private static final String RAYS_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform vec3 uSun;\n"   // screen position x y, brightness z
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  vec2 d = (uSun.xy - vUv) * (0.92 / 14.0);\n"
            + "  vec2 cell = mod(floor(gl_FragCoord.xy), 2.0);\n"   // staggered taps: the steps wash out in the smoothing
            + "  float jitter = cell.x * 0.5 + abs(cell.x - cell.y) * 0.25;\n"
            + "  vec2 p = vUv + d * jitter;\n"
            + "  vec3 acc = vec3(0.0);\n"
            + "  float w = 1.0;\n"
            + "  for (int i = 0; i < 14; i++) {\n"
            + "    acc += texture(uTex, p).rgb * w;\n"
            + "    w *= 0.92;\n"
            + "    p += d;\n"
            + "  }\n"
            + "  o = vec4(acc * (uSun.z / 14.0), 1.0);\n"
            + "}\n";

    /**
     * render passes half a texel, so each of the four diagonal bilinear taps averages a 2×2 block;
     * together they form a tent over the surrounding 3×3 texels.
     */
    private static final String RAYS_SMOOTH_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform vec2 uTexel;\n"
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  vec3 c = texture(uTex, vUv + uTexel).rgb + texture(uTex, vUv - uTexel).rgb\n"
            + "    + texture(uTex, vUv + vec2(uTexel.x, -uTexel.y)).rgb + texture(uTex, vUv + vec2(-uTexel.x, uTexel.y)).rgb;\n"
            + "  o = vec4(c * 0.25, 1.0);\n"
            + "}\n";

    /**
     * Has no version line, because create prepends version, precision and defines. With EFFECTS it
     * runs, in order: FXAA where coc < 0.4, motion blur, the depth-of-field mix, then bloom and
     * shafts. Motion blur scales uMotion by clamp((vz − focus)/vz): 0 at the focus, towards 1 far
     * away, negative up close. Bloom and shafts are weakened in front of 1.25× the focus distance.
     * The tone curve keeps values up to 0.6 and compresses the rest towards 1.0: an exposed value
     * of 2 gives 0.6 + 0.4 × (1 − e^−3.08) ≈ 0.98. Gamma, saturation, contrast and a
     * luminance-driven tint follow.
     */
    private static final String COMPOSITE_FS = "in vec2 vUv;\n"
            + "uniform sampler2D uScene;\n"
            + "uniform sampler2D uDepth;\n"
            + "uniform sampler2D uDof;\n"
            + "uniform sampler2D uBloom;\n"
            + "uniform sampler2D uRays;\n"
            + DEPTH_FS
            + "uniform vec4 uBloomP;\n"   // bloom strength, shaft strength, exposure
            + "uniform vec4 uGrade;\n"    // contrast, saturation
            + "uniform vec3 uTintLo, uTintHi;\n"
            + "uniform vec2 uMotion;\n"   // per-frame uv delta of the camera
            + "uniform vec2 uTexel;\n"
            + "out vec4 o;\n"
            + "#ifdef FXAA\n"
            + "float seen(vec3 c){ return sqrt(min(dot(c, vec3(0.299, 0.587, 0.114)) * uBloomP.z, 1.0)); }\n"   // brightness at the exposure the scene is seen at
            + "vec3 squeeze(vec3 c){ return c / (1.0 + max(c.r, max(c.g, c.b))); }\n"
            + "vec3 unsqueeze(vec3 c){ return c / max(1.0 - max(c.r, max(c.g, c.b)), 0.004); }\n"
            + "vec3 smoothEdges(vec3 m){\n"
            + "  float lM = seen(m);\n"
            + "  float lNW = seen(textureLod(uScene, vUv + vec2(-0.5, -0.5) * uTexel, 0.0).rgb);\n"
            + "  float lNE = seen(textureLod(uScene, vUv + vec2(0.5, -0.5) * uTexel, 0.0).rgb);\n"
            + "  float lSW = seen(textureLod(uScene, vUv + vec2(-0.5, 0.5) * uTexel, 0.0).rgb);\n"
            + "  float lSE = seen(textureLod(uScene, vUv + vec2(0.5, 0.5) * uTexel, 0.0).rgb);\n"
            + "  float lMin = min(lM, min(min(lNW, lNE), min(lSW, lSE)));\n"
            + "  float lMax = max(lM, max(max(lNW, lNE), max(lSW, lSE)));\n"
            + "  if (lMax - lMin < max(0.03, lMax * 0.11)) return m;\n"
            + "  vec2 dir = vec2(-((lNW + lNE) - (lSW + lSE)), (lNW + lSW) - (lNE + lSE));\n"
            + "  float reduce = max((lNW + lNE + lSW + lSE) * 0.03125, 0.0078125);\n"
            + "  float scale = 1.0 / (min(abs(dir.x), abs(dir.y)) + reduce);\n"
            + "  dir = clamp(dir * scale, vec2(-8.0), vec2(8.0)) * uTexel;\n"
            + "  vec3 a = 0.5 * (squeeze(textureLod(uScene, vUv + dir * (1.0 / 3.0 - 0.5), 0.0).rgb)\n"
            + "    + squeeze(textureLod(uScene, vUv + dir * (2.0 / 3.0 - 0.5), 0.0).rgb));\n"
            + "  vec3 b = a * 0.5 + 0.25 * (squeeze(textureLod(uScene, vUv - dir * 0.5, 0.0).rgb)\n"
            + "    + squeeze(textureLod(uScene, vUv + dir * 0.5, 0.0).rgb));\n"
            + "  a = unsqueeze(a);\n"
            + "  b = unsqueeze(b);\n"
            + "  float lB = seen(b);\n"
            + "  return (lB < lMin || lB > lMax) ? a : b;\n"
            + "}\n"
            + "#endif\n"
            + "vec3 raysAt(vec2 uv){ return texture(uRays, uv).rgb; }\n"
            + "void main(){\n"
            + "  vec3 c = texture(uScene, vUv).rgb;\n"
            + "#ifdef EFFECTS\n"
            + "  float vz = viewDepth(texture(uDepth, vUv).r);\n"
            + "  float coc = cocOf(vz);\n"
            + "#ifdef FXAA\n"
            + "  if (coc < 0.4) c = smoothEdges(c);\n"
            + "#endif\n"
            + "#ifdef MOTION\n"
            + "  vec2 mv = uMotion * clamp((vz - uDofP.x) / vz, -1.0, 1.0);\n"
            + "  c = (c + texture(uScene, vUv + mv * 0.33).rgb + texture(uScene, vUv - mv * 0.33).rgb\n"
            + "    + texture(uScene, vUv + mv * 0.66).rgb + texture(uScene, vUv - mv * 0.66).rgb) * 0.2;\n"
            + "#endif\n"
            + "  c = mix(c, texture(uDof, vUv).rgb, smoothstep(0.0, 0.4, coc));\n"
            + "  float behind = smoothstep(uDofP.x * 1.25, uDofP.x * 3.0, vz);\n"
            + "  c += texture(uBloom, vUv).rgb * (uBloomP.x * mix(0.55, 1.0, behind)) + raysAt(vUv) * (uBloomP.y * mix(0.12, 1.0, behind));\n"
            + "#endif\n"
            + "  c *= uBloomP.z;\n"
            + "  vec3 over = max(c - 0.6, 0.0);\n"
            + "  c = min(c, vec3(0.6)) + 0.4 * (1.0 - exp(-over * 2.2));\n"
            + "  c = pow(c, vec3(0.4545));\n"
            + "  float l = dot(c, vec3(0.2126, 0.7152, 0.0722));\n"
            + "  c = mix(vec3(l), c, uGrade.y);\n"
            + "  c = (c - 0.5) * uGrade.x + 0.5;\n"
            + "  c *= mix(uTintLo, uTintHi, smoothstep(0.05, 0.7, l));\n"
            + "  o = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
            + "}\n";

    /**
     * With sharpening and the upscale flag, this is a Catmull-Rom bicubic from five bilinear taps
     * with the corners dropped, mixed 60–100% over the centre tap by strength. With sharpening
     * alone, a cross-shaped adaptive sharpen runs. For green min 0.2 and max 0.6, amp = √(0.2/0.6)
     * ≈ 0.58 and k ≈ −0.115 at strength 1. Dividing by 1 + 4k = 0.54 keeps flat areas unchanged.
     * The letterbox multiply at the end fades over one screen pixel at each bar edge.
     */
    private static final String FINAL_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform sampler2D uNoise;\n"
            + "uniform vec3 uSrc;\n"     // 1/srcW, 1/srcH, sharpen strength (0 = copy)
            + "uniform vec3 uSize;\n"    // internal resolution px, upscale flag
            + "uniform vec4 uBars;\n"    // letterbox: left, bottom, right, top (uv)
            + "uniform vec4 uVig;\n"     // vignette, grain strength, time, aspect ratio
            + "uniform vec4 uInk;\n"     // coverage 0..1, direction x y, leaving (0/1)
            + "uniform vec3 uInkTint;\n"
            + "uniform vec4 uFlashC;\n"  // flash colour rgb, strength .a
            + "uniform vec4 uShade;\n"   // shading direction xy, strength z, falloff start w
            + "uniform vec2 uPixel;\n"   // size of one screen pixel in uv
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  vec3 c;\n"
            + "  if (uSrc.z > 0.0 && uSize.z > 0.5) {\n"
            + "    vec2 pos = vUv * uSize.xy;\n"
            + "    vec2 t1 = floor(pos - 0.5) + 0.5;\n"
            + "    vec2 f = pos - t1;\n"
            + "    vec2 w0 = f * (-0.5 + f * (1.0 - 0.5 * f));\n"
            + "    vec2 w1 = 1.0 + f * f * (-2.5 + 1.5 * f);\n"
            + "    vec2 w2 = f * (0.5 + f * (2.0 - 1.5 * f));\n"
            + "    vec2 w3 = f * f * (-0.5 + 0.5 * f);\n"
            + "    vec2 w12 = w1 + w2;\n"
            + "    vec2 t0 = (t1 - 1.0) / uSize.xy, t3 = (t1 + 2.0) / uSize.xy, t12 = (t1 + w2 / w12) / uSize.xy;\n"
            + "    vec3 mid = texture(uTex, t12).rgb;\n"
            + "    vec3 sum = mid * (w12.x * w12.y) + texture(uTex, vec2(t12.x, t0.y)).rgb * (w12.x * w0.y)\n"
            + "      + texture(uTex, vec2(t0.x, t12.y)).rgb * (w0.x * w12.y) + texture(uTex, vec2(t3.x, t12.y)).rgb * (w3.x * w12.y)\n"
            + "      + texture(uTex, vec2(t12.x, t3.y)).rgb * (w12.x * w3.y);\n"
            + "    sum /= w12.x * w12.y + w12.x * w0.y + w0.x * w12.y + w3.x * w12.y + w12.x * w3.y;\n"
            + "    c = clamp(mix(mid, sum, 0.6 + 0.4 * uSrc.z), 0.0, 1.0);\n"
            + "  } else if (uSrc.z > 0.0) {\n"
            + "    c = texture(uTex, vUv).rgb;\n"
            + "    vec3 n = texture(uTex, vUv + vec2(0.0, -uSrc.y)).rgb, s = texture(uTex, vUv + vec2(0.0, uSrc.y)).rgb;\n"
            + "    vec3 w = texture(uTex, vUv + vec2(-uSrc.x, 0.0)).rgb, e = texture(uTex, vUv + vec2(uSrc.x, 0.0)).rgb;\n"
            + "    float mn = min(c.g, min(min(n.g, s.g), min(w.g, e.g)));\n"   // cross minimum/maximum (green)
            + "    float mx = max(c.g, max(max(n.g, s.g), max(w.g, e.g)));\n"
            + "    float amp = sqrt(clamp(min(mn, 1.0 - mx) / max(mx, 1e-3), 0.0, 1.0));\n"
            + "    float k = -amp * mix(0.11, 0.2, uSrc.z);\n"
            + "    c = clamp((c + (n + s + w + e) * k) / (1.0 + 4.0 * k), 0.0, 1.0);\n"
            + "  } else {\n"
            + "    c = texture(uTex, vUv).rgb;\n"
            + "  }\n"
            + "  vec2 v = vUv - 0.5;\n"
            + "  float vig = smoothstep(0.3, 1.0, length(v) * 1.35);\n"
            + "  c *= 1.0 - uVig.x * vig;\n"
            + "  float sh = smoothstep(uShade.w, 1.0, dot(v, uShade.xy) + 0.5) * uShade.z;\n"
            + "  c *= 1.0 - sh;\n"
            + "  float g = texture(uNoise, gl_FragCoord.xy * (1.0 / 341.0) + vec2(fract(uVig.z * 7.13), fract(uVig.z * 3.71))).a - 0.5;\n"
            + "  c += g * uVig.y * (1.0 - 0.6 * c.g);\n"   // weaker grain in the highlights
            + "  if (uInk.x > 0.0) {\n"
            + "    vec2 p = v * vec2(uVig.w, 1.0);\n"   // aspect-corrected
            + "    vec2 dir = uInk.yz;\n"
            + "    float reach = 0.5 * (abs(dir.x) * uVig.w + abs(dir.y));\n"
            + "    float along = dot(p, dir) / reach * 0.5 + 0.5;\n"
            + "    along = mix(along, 1.0 - along, uInk.w);\n"
            + "    float across = dot(p, vec2(-dir.y, dir.x));\n"
            + "    float n = textureLod(uNoise, vec2(along * 0.10, across * 0.8), 0.0).r * 0.62 + textureLod(uNoise, vec2(along * 0.45, across * 3.3) + 0.3, 0.0).g * 0.38;\n"
            + "    float m = along * 0.6 + n * 0.4;\n"
            + "    float th = uInk.x * 1.14 - 0.07;\n"
            + "    float ink = (1.0 - smoothstep(th - 0.008, th + 0.008, m));\n"
            + "    float edge = (1.0 - smoothstep(th, th + 0.06, m)) * (1.0 - ink);\n"
            + "    c = mix(c, uInkTint, edge * 0.55);\n"
            + "    c = mix(c, vec3(0.016, 0.013, 0.02), ink);\n"
            + "  }\n"
            + "  c += uFlashC.rgb * uFlashC.a;\n"
            + "  vec2 in0 = smoothstep(uBars.xy - uPixel, uBars.xy, vUv), in1 = (1.0 - smoothstep(uBars.zw, uBars.zw + uPixel, vUv));\n"
            + "  c *= in0.x * in0.y * in1.x * in1.y;\n"
            + "  o = vec4(c, 1.0);\n"
            + "}\n";

    // scene format chosen from the wanted mode and device support
    String sceneFormatName = "";
    /**
     * "8" forces RGBA8 throughout and "16f" forces RGBA16F for the scene when half float is
     * supported; any other value means automatic. It only takes effect the next time chooseFormats
     * runs, from create or formatChanged.
     */
    private String wantedFormat = "auto";

    /**
     * Package-visible so the caller can draw into it. It gets a 24-bit depth attachment whose
     * texture render reads back for view depth. Its width and height define the internal
     * resolution of every later pass.
     */
    final GlUtil.Target scene = new GlUtil.Target();
    /**
     * Half the internal size, at least 8 pixels a side. RGB is the clamped scene and alpha is the
     * circle of confusion. It feeds both the blur and the bloom threshold.
     */
    private final GlUtil.Target half = new GlUtil.Target();
    /**
     * Output of the first depth-of-field pass, at half of the half resolution; the second pass
     * reads it.
     */
    private final GlUtil.Target dofA = new GlUtil.Target();
    /**
     * Final depth-of-field result, bound on unit 2 for the composite when depth of field is on.
     */
    private final GlUtil.Target dofB = new GlUtil.Target();
    /**
     * Sized like bloom[1], because the shaft pass reads that level.
     */
    private final GlUtil.Target rays = new GlUtil.Target();
    /**
     * Bound on unit 4 for the composite only on frames where shafts were drawn.
     */
    private final GlUtil.Target raysSmooth = new GlUtil.Target();
    /**
     * RGBA8 at the internal resolution; the composite writes it and the final pass reads it.
     */
    private final GlUtil.Target ldr = new GlUtil.Target();
    /**
     * Bloom pyramid. bloom[0] starts at half the half size, and after the upsample loop it holds
     * the sum of every level built that frame.
     */
    private final GlUtil.Target bloom[] = {new GlUtil.Target(), new GlUtil.Target(), new GlUtil.Target(), new GlUtil.Target()};

    // programs and their locations
    private GlUtil.Program halfP, dofP, preP, downP, upP, raysP, raysSmoothP, finalP;
    /**
     * Indexed by the composite variant 0–3, matching the defines array in create. Each program has
     * its own uniform locations, hence the per-variant arrays below.
     */
    private final GlUtil.Program compositeP[] = new GlUtil.Program[4];
    private int halfDofP, halfClip, dofBlur, preTexel, preThreshold, downTexel, upTexel, upGain, raysSun, raysSmoothTexel;
    private final int cDofP[] = new int[4], cClip[] = new int[4], cBloomP[] = new int[4], cGrade[] = new int[4],
            cTintLo[] = new int[4], cTintHi[] = new int[4], cMotion[] = new int[4], cTexel[] = new int[4];
    private int fSrc, fSize, fBars, fVig, fInk, fInkTint, fFlash, fShade, fPixel;
    /**
     * 1×1 RGBA8 texture bound on units 2–4 for the depth-of-field, bloom and ray inputs that are
     * off on a frame.
     */
    private int black;
    /**
     * Uploaded unchanged each frame as uShade. For direction (−1, 0), dot(v, dir) + 0.5 is 1 at
     * the left edge and 0 at the right. With falloff start 0.35, only the left part darkens, by up
     * to the strength, which is 0 here until the caller sets it.
     */
    final float shade[] = {-1f, 0f, 0f, 0.35f};   // shading direction .xy, strength .z, falloff start .w

    /**
     * Must equal the length of the defines array in create and the size of compositeP and the
     * location arrays.
     */
    private static final int VARIANTS = 4;

    /**
     * Letterbox amount from 0 to 1, eased towards the target each frame in render and kept between
     * frames.
     */
    private float bars;
    /**
     * Scratch output of barsRectangle, reused every frame for uBars.
     */
    private final float[] clip = new float[4];

    /**
     * null falls back to "auto". Formats are not recomputed here; call formatChanged or create
     * afterwards.
     */
    void setWantedFormat(String format) {
        wantedFormat = format == null ? "auto" : format;
    }

    /**
     * Needs a current GL context and its extension string. Every target is reset with forget, the
     * extension flags are read, formats are chosen and all programs are compiled, in that order.
     */
    void create(String extensions) {
        scene.forget();
        half.forget();
        dofA.forget();
        dofB.forget();
        rays.forget();
        raysSmooth.forget();
        ldr.forget();
        for (GlUtil.Target b : bloom) b.forget();

        // GL_EXT_color_buffer_float also makes 16-bit float formats renderable, so either
        // extension enables the RGBA16F path.
        halfFloat = extensions.contains("GL_EXT_color_buffer_half_float") || extensions.contains("GL_EXT_color_buffer_float");
        floatTargets = extensions.contains("GL_EXT_color_buffer_float");
        // Must follow the two flag assignments, since the format choice reads both.
        chooseFormats();

        // half-res copy: HDR clamp + circle of confusion in alpha
        halfP = GlUtil.program("half",
                "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                HALF_FS);
        // Texture units here must match the GlUtil.bindTexture calls in render: 0 is scene colour
        // and 1 is scene depth.
        halfP.sampler("uScene", 0);
        halfP.sampler("uDepth", 1);
        halfDofP = halfP.u("uDofP");
        halfClip = halfP.u("uClip");

        // depth of field: two rotated 8-tap passes at a quarter of the half resolution
        dofP = GlUtil.program("dof",
                "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                DOF_FS);
        dofP.sampler("uTex", 0);
        dofBlur = dofP.u("uBlur");

        // bloom: soft threshold, downsample chain, additive upsample back through the same targets
        preP = GlUtil.program("bloom threshold",
                "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                BLOOM_PRE_FS);
        preP.sampler("uTex", 0);
        preTexel = preP.u("uTexel");
        preThreshold = preP.u("uThreshold");

        downP = GlUtil.program("bloom down",
                "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                BLOOM_DOWN_FS);
        downP.sampler("uTex", 0);
        downTexel = downP.u("uTexel");

        // tent upsample, the additive blend accumulates the levels
        upP = GlUtil.program("bloom up",
                "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                BLOOM_UP_FS);
        upP.sampler("uTex", 0);
        upTexel = upP.u("uTexel");
        upGain = upP.u("uGain");

        // sun shafts from the second bloom level, smoothed once more
        raysP = GlUtil.program("rays",
                "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                RAYS_FS);
        raysP.sampler("uTex", 0);
        raysSun = raysP.u("uSun");
        raysSmoothP = GlUtil.program("rays smooth",
                "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                RAYS_SMOOTH_FS);
        raysSmoothP.sampler("uTex", 0);
        raysSmoothTexel = raysSmoothP.u("uTexel");

        // composite variants: grade only, + effects, + effects and motion blur, + effects and FXAA
        String[] defines = {"", "#define EFFECTS\n", "#define EFFECTS\n#define MOTION\n", "#define EFFECTS\n#define FXAA\n"};
        // Compiles four programs from the same source; each define set enables a block guarded by
        // #ifdef in COMPOSITE_FS.
        for (int v = 0; v < VARIANTS; v++) {
            GlUtil.Program p = GlUtil.program("composite " + v,
                    "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                    "#version 300 es\nprecision highp float;\n" + defines[v] + COMPOSITE_FS);
            compositeP[v] = p;
            // Units 0–4 match the bindings in render; variant 0 does not read depth, depth of
            // field, bloom or rays at all.
            p.sampler("uScene", 0);
            p.sampler("uDepth", 1);
            p.sampler("uDof", 2);
            p.sampler("uBloom", 3);
            p.sampler("uRays", 4);
            cDofP[v] = p.u("uDofP");
            cClip[v] = p.u("uClip");
            cBloomP[v] = p.u("uBloomP");
            cGrade[v] = p.u("uGrade");
            cTintLo[v] = p.u("uTintLo");
            cTintHi[v] = p.u("uTintHi");
            cMotion[v] = p.u("uMotion");
            cTexel[v] = p.u("uTexel");
        }

        // final pass to the backbuffer: upscale or sharpen, vignette, shading, grain, ink transition, flash, letterbox bars
        finalP = GlUtil.program("final",
                "#version 300 es\nlayout(location=0) in vec2 aPos;\nout vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n",
                FINAL_FS);
        finalP.sampler("uTex", 0);
        finalP.sampler("uNoise", 1);
        fSrc = finalP.u("uSrc");
        fSize = finalP.u("uSize");
        fBars = finalP.u("uBars");
        fVig = finalP.u("uVig");
        fInk = finalP.u("uInk");
        fInkTint = finalP.u("uInkTint");
        fFlash = finalP.u("uFlashC");
        fShade = finalP.u("uShade");
        fPixel = finalP.u("uPixel");

        // 1×1 stand-in for the inputs of disabled effects
        int[] b = new int[1];
        // Created once per create call and used as the input for disabled effects in the
        // composite.
        GLES30.glGenTextures(1, b, 0);
        black = b[0];
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, black);
        GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_RGBA8, 1, 1);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
    }

    // pick the actual target formats from the wanted mode ("8", "16f" or anything else for automatic)
    // and what the device supports
    private void chooseFormats() {
        // Resulting choices: automatic with full float gives R11F_G11F_B10F scene and bloom. "16f"
        // gives an RGBA16F scene and R11F_G11F_B10F bloom when full float exists. Half float only
        // gives RGBA16F everywhere, and "8" or no float support gives RGBA8 everywhere.
        boolean fixed = "8".equals(wantedFormat);
        boolean floatAlways = "16f".equals(wantedFormat);
        if (floatTargets && !fixed && !floatAlways) {
            sceneFormat = R11F_G11F_B10F;
            sceneFormatName = "R11G11B10F";
        } else if (halfFloat && !fixed) {
            sceneFormat = GLES30.GL_RGBA16F;
            sceneFormatName = "RGBA16F";
        } else {
            sceneFormat = GLES30.GL_RGBA8;
            sceneFormatName = "RGBA8";
        }
        // The half target keeps RGBA16F even over a packed-float scene because it needs an alpha
        // channel for the circle of confusion.
        halfFormat = halfFloat && !fixed ? GLES30.GL_RGBA16F : GLES30.GL_RGBA8;
        // the bloom chain is fixed-point only with a fixed-point scene, otherwise the smallest float format available
        bloomFormat = sceneFormat == GLES30.GL_RGBA8 ? GLES30.GL_RGBA8
                : floatTargets ? R11F_G11F_B10F : GLES30.GL_RGBA16F;
    }

    int sceneFormat;
    int halfFormat;
    int bloomFormat;
    boolean floatTargets, halfFloat;
    /**
     * True whenever the scene target is a float format.
     */
    boolean hdr() { return sceneFormat != GLES30.GL_RGBA8; }

    // forced format changed at runtime: only the formats are chosen again
    void formatChanged() {
        // The new formats reach the targets only when the next prepareScene and render pass them
        // to ensure.
        chooseFormats();
    }

    // colour + depth target the scene renders into
    void prepareScene(int w, int h) {
        // Call before drawing the scene each frame; render takes its internal size from
        // scene.width and scene.height.
        scene.ensure(w, h, sceneFormat, 24, true);
    }

    /**
     * Used for every offscreen pass except the bloom upsample, which calls bind instead because it
     * blends additively onto what the smaller level already wrote.
     */
    private void pass(GlUtil.Target target, GlUtil.ScreenTriangle triangle) {
        target.bindFresh();
        triangle.draw();
    }

    // sunScreen: uv position + brightness of the sun; screenWidth/Height: backbuffer size; noiseTexture: noise for
    // grain and ink. Reads scene.texture + scene.depthTexture and ends with the backbuffer bound.
    void render(Stage stage, FrameContext context, Quality quality, Camera camera, int screenWidth, int screenHeight, float[] sunScreen, float motionX, float motionY, SceneFx sceneFx, int noiseTexture, GlUtil.ScreenTriangle triangle, GpuTimer timer) {
        Environment environment = context.environment;
        boolean dof = quality.depthOfField();
        boolean bloomOn = quality.bloom();
        boolean effects = dof || bloomOn;
        int internalWidth = scene.width, internalHeight = scene.height;

        // State left from scene rendering would otherwise depth-test, cull or blend the
        // full-screen triangles. Only the depth mask is restored at the end.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDepthMask(false);

        boolean shafts = false;
        float focus = camera.focusDistance;
        if (effects) {
            timer.begin(3);
            // Example: a 1920×1080 internal target gives a 960×540 half target. The minimum of 8
            // keeps tiny internal sizes from producing empty targets.
            int halfWidth = Math.max(8, internalWidth / 2);
            int halfHeight = Math.max(8, internalHeight / 2);
            half.ensure(halfWidth, halfHeight, halfFormat, 0, true);
            halfP.use();
            GlUtil.bindTexture(0, scene.texture);
            GlUtil.bindTexture(1, scene.depthTexture);
            // focus distance, CoC ramp start and end, strength (0 = off)
            GLES30.glUniform4f(halfDofP, focus, 0.2f, 2.4f, dof ? 1f : 0f);
            GLES30.glUniform2f(halfClip, camera.near(), camera.far());
            pass(half, triangle);

            if (dof) {
                // Blur targets are half the half size, at least 8 pixels.
                int blurWidth = Math.max(8, halfWidth / 2);
                int blurHeight = Math.max(8, halfHeight / 2);
                dofA.ensure(blurWidth, blurHeight, halfFormat, 0, true);
                dofB.ensure(blurWidth, blurHeight, halfFormat, 0, true);
                // The radius is in half-resolution pixels, so the vertical uv radius is always
                // 0.0125 and the horizontal one is scaled by height over width, keeping the kernel
                // round on any aspect.
                float radius = halfHeight * 0.0125f;
                dofP.use();
                GlUtil.bindTexture(0, half.texture);
                // Rotation cos 1, sin 0 leaves the kernel unrotated for the first pass.
                GLES30.glUniform4f(dofBlur, radius / halfWidth, radius / halfHeight, 1f, 0f);
                pass(dofA, triangle);
                GlUtil.bindTexture(0, dofA.texture);   // second pass smaller and rotated
                // dofA still carries the circle of confusion in alpha, since DOF_FS copies it
                // through, so the second pass can scale its smaller, rotated kernel per pixel.
                GLES30.glUniform4f(dofBlur, radius * 0.55f / halfWidth, radius * 0.55f / halfHeight, 0.36f, 0.93f);
                pass(dofB, triangle);
            }

            if (bloomOn) {
                timer.begin(4);
                // The first bloom level is half the half size, at least 4 pixels.
                int bloomWidth0 = Math.max(4, halfWidth / 2);
                int bloomHeight0 = Math.max(4, halfHeight / 2);
                bloom[0].ensure(bloomWidth0, bloomHeight0, bloomFormat, 0, true);
                preP.use();
                GlUtil.bindTexture(0, half.texture);
                // One full half-resolution texel, so the four diagonal taps of the threshold
                // shader span a 4×4 block.
                GLES30.glUniform2f(preTexel, 1f / halfWidth, 1f / halfHeight);
                GLES30.glUniform3f(preThreshold, environment.bloomThreshold, 0.35f, 0f);
                pass(bloom[0], triangle);
                downP.use();
                int levels = 1;
                for (int i = 1; i < BLOOM_LEVELS; i++) {
                    // The chain stops at the first level that would be under 4 pixels, and levels
                    // counts the levels actually built. It is always at least 1, because bloom[0]
                    // exists.
                    int bw = bloom[i - 1].width / 2, bh = bloom[i - 1].height / 2;
                    if (bw < 4 || bh < 4) break;
                    bloom[i].ensure(bw, bh, bloomFormat, 0, true);
                    GlUtil.bindTexture(0, bloom[i - 1].texture);
                    GLES30.glUniform2f(downTexel, 0.5f / bloom[i - 1].width, 0.5f / bloom[i - 1].height);
                    pass(bloom[i], triangle);
                    levels++;
                }
                // Shafts need bloom[1], so a pyramid with only one level disables them as well.
                shafts = environment.rays > 0.01f && sunScreen[2] > 0f && levels > 1;
                if (shafts) {
                    rays.ensure(bloom[1].width, bloom[1].height, bloomFormat, 0, true);
                    raysP.use();
                    GlUtil.bindTexture(0, bloom[1].texture);
                    // Shaft brightness is the environment's rays strength times the sun brightness
                    // from sunScreen[2].
                    GLES30.glUniform3f(raysSun, sunScreen[0], sunScreen[1], environment.rays * sunScreen[2]);
                    pass(rays, triangle);
                    raysSmooth.ensure(rays.width, rays.height, bloomFormat, 0, true);
                    raysSmoothP.use();
                    GlUtil.bindTexture(0, rays.texture);
                    GLES30.glUniform2f(raysSmoothTexel, 0.5f / rays.width, 0.5f / rays.height);
                    pass(raysSmooth, triangle);
                }
                upP.use();
                GLES30.glEnable(GLES30.GL_BLEND);
                GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);   // additive
                // Runs from the smallest level up, each upsampled and added into the next larger
                // one, so bloom[0] gathers all of them. With 4 levels the order is 3→2, 2→1, 1→0.
                // The shafts read bloom[1] before this loop, so they see only the downsampled
                // level.
                for (int i = levels - 1; i > 0; i--) {
                    GlUtil.bindTexture(0, bloom[i].texture);
                    GLES30.glUniform2f(upTexel, 0.5f / bloom[i].width, 0.5f / bloom[i].height);
                    GLES30.glUniform1f(upGain, 0.85f);
                    // bind rather than pass, so the additive blend keeps the level's own contents.
                    bloom[i - 1].bind();
                    triangle.draw();
                }
                GLES30.glDisable(GLES30.GL_BLEND);
            }
        }

        // motion blur only with depth of field on and the camera actually moving
        timer.begin(5);
        float speed = (float) Math.sqrt(motionX * motionX + motionY * motionY);
        // Motion blur, variant 2, needs depth of field and a camera speed above 0.0015, and it
        // takes precedence over FXAA. Motion (0.001, 0.001) has a speed of about 0.0014 and
        // therefore falls back to variant 3 or 1.
        int variant = !effects ? 0
                : (quality.motionBlur() && dof && speed > 0.0015f) ? 2
                : quality.fxaa() ? 3 : 1;
        ldr.ensure(internalWidth, internalHeight, GLES30.GL_RGBA8, 0, true);
        compositeP[variant].use();
        GlUtil.bindTexture(0, scene.texture);
        GlUtil.bindTexture(1, scene.depthTexture);
        // Depth of field, bloom and shafts each fall back to black when they were not rendered
        // this frame.
        GlUtil.bindTexture(2, dof ? dofB.texture : black);
        GlUtil.bindTexture(3, bloomOn ? bloom[0].texture : black);
        GlUtil.bindTexture(4, shafts ? raysSmooth.texture : black);
        GLES30.glUniform4f(cDofP[variant], focus, 0.2f, 2.4f, dof ? 1f : 0f);
        GLES30.glUniform2f(cClip[variant], camera.near(), camera.far());
        // Bloom strength is halved here. The shaft weight is 1 or 0 depending on whether shafts
        // were drawn, and exposure goes in .z.
        GLES30.glUniform4f(cBloomP[variant],
                bloomOn ? environment.bloom * 0.5f : 0f, shafts ? 1f : 0f,
                environment.exposure, 0f);
        GLES30.glUniform4f(cGrade[variant], environment.contrast, environment.saturation, 0f, 0f);
        GLES30.glUniform3fv(cTintLo[variant], 1, environment.tintShadows, 0);
        GLES30.glUniform3fv(cTintHi[variant], 1, environment.tintHighlights, 0);
        // The clamp limits the blur streak to 0.035 uv per axis however fast the camera moves.
        GLES30.glUniform2f(cMotion[variant], GlUtil.clamp(motionX, -0.035f, 0.035f), GlUtil.clamp(motionY, -0.035f, 0.035f));
        GLES30.glUniform2f(cTexel[variant], 1f / internalWidth, 1f / internalHeight);
        pass(ldr, triangle);

        // resolve to the backbuffer
        GlUtil.Target output = ldr;
        timer.begin(7);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, screenWidth, screenHeight);
        GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, BACK.length, BACK, 0); // the old backbuffer contents are not needed
        finalP.use();
        GlUtil.bindTexture(0, output.texture);
        GlUtil.bindTexture(1, noiseTexture);
        // The step is one source texel when rendering below screen size and one screen pixel when
        // above it, because the smaller dimension is used.
        float scaleX = 1f / Math.min(internalWidth, screenWidth);
        float scaleY = 1f / Math.min(internalHeight, screenHeight);
        // Raised to at least 0.01 so that sharpening being on never sends 0, which the shader
        // treats as a plain copy.
        GLES30.glUniform3f(fSrc, scaleX, scaleY, quality.sharpen ? Math.max(0.01f, quality.sharpness) : 0f);
        // bicubic upscale only when the internal width is clearly below the screen's
        GLES30.glUniform3f(fSize, internalWidth, internalHeight, internalWidth < 0.97f * screenWidth ? 1f : 0f);
        // Closes a fraction min(1, dt × 7) of the remaining gap each frame, about 12% at 60 frames
        // per second.
        bars += ((quality.letterbox ? 1f : 0f) - bars) * Math.min(1f, context.dt * 7f);
        // Snaps to the exact target once within 0.002, so the exact comparison in barsMoving can
        // become false.
        if (Math.abs(bars - (quality.letterbox ? 1f : 0f)) < 0.002f) bars = quality.letterbox ? 1f : 0f;
        barsRectangle(screenWidth, screenHeight, bars, clip);
        GLES30.glUniform4f(fBars, clip[0], clip[1], clip[2], clip[3]);
        // Time is wrapped to 64 seconds so the grain offsets in the shader keep float precision
        // over long sessions.
        GLES30.glUniform4f(fVig, environment.vignette, environment.grain, context.time % 64f,
                (float) screenWidth / screenHeight);
        double inkAngleRad = Math.toRadians(sceneFx.inkAngle);
        GLES30.glUniform4f(fInk, sceneFx.inkCover, (float) Math.cos(inkAngleRad), (float) Math.sin(inkAngleRad),
                sceneFx.inkLeaving ? 1f : 0f);
        // Each accent channel is square-rooted and capped at 1 before use as the ink edge tint.
        GLES30.glUniform3f(fInkTint, Math.min(1f, (float) Math.sqrt(context.accent[0])),
                Math.min(1f, (float) Math.sqrt(context.accent[1])),
                Math.min(1f, (float) Math.sqrt(context.accent[2])));
        GLES30.glUniform4f(fFlash, sceneFx.flashColor[0], sceneFx.flashColor[1], sceneFx.flashColor[2], sceneFx.flashStrength);
        GLES30.glUniform4f(fShade, shade[0], shade[1], shade[2], shade[3]);
        GLES30.glUniform2f(fPixel, 1f / screenWidth, 1f / screenHeight);
        // Draws into the default framebuffer bound above, with the viewport set to the full
        // screen.
        triangle.draw();

        // Depth writes are turned back on; depth test, culling and blending are left disabled.
        GLES30.glDepthMask(true);
    }

    /**
     * True while the letterbox bars are still sliding in or out.
     */
    boolean barsMoving(Quality quality) {
        // An exact comparison works because render snaps bars to exactly 0 or 1 once it is close.
        return bars != (quality.letterbox ? 1f : 0f);
    }

    // 16:9 frame inside the screen, scaled by t: bars on the long side for wide screens, on the short side otherwise.
    // out = left, bottom, right, top in uv
    static void barsRectangle(int screenW, int screenH, float t, float[] out) {
        // Examples: 2400×1080 has a ratio of 2.22, so barsX = 0.5 × (1 − 1080 × 16/9 / 2400) =
        // 0.1, giving side bars in landscape and top and bottom bars on a 1080×2400 portrait
        // screen. A 1600×1200 screen gives barsY = 0.125, with bars above and below. An exact 16:9
        // screen gives 0 on both.
        float barsX = 0f, barsY = 0f;
        if (Math.max(screenW, screenH) / (float) Math.min(screenW, screenH) > 16f / 9f)
            barsX = 0.5f * (1f - Math.min(screenW, screenH) * 16f / 9f / Math.max(screenW, screenH));
        else
            barsY = 0.5f * (1f - Math.max(screenW, screenH) * 9f / 16f / Math.min(screenW, screenH));
        float dx = barsX * t, dy = barsY * t;
        // The long screen axis receives barsX and the short one barsY, so the frame keeps its 16:9
        // shape in either orientation.
        float left = screenW >= screenH ? dx : dy, bottom = screenW >= screenH ? dy : dx;
        out[0] = left;
        out[1] = bottom;
        out[2] = 1f - left;
        out[3] = 1f - bottom;
    }
}

/*
 * Builds GLSL ES 3.00 source as Java string constants by plain concatenation: SKIN is a shared
 * skinning prefix with no main, and each vertex shader appends its own outputs and main to it,
 * while FX is a shared dissolve and fade block spliced into every fragment shader. The constants
 * form three vertex and fragment pairs, DEPTH, TOON and OUTLINE, and in each pair the vertex
 * outputs match the fragment inputs by name and type. All three fragment shaders run the same
 * fxCut on the same vRest, so a dissolving character loses the same surface in every pass.
 */
package com.solsarex.port.s4l.gl;

/**
 * The passes every character model uses:
 *
 * - toon - banded lighting, hair sheen, rim light, ability auras.
 * - outline - inverted hull, pushed along the smoothed normal, screen-size compensated.
 *
 * also a depth pass with alpha test so the character shadow map goes through the same
 * skinning. skinning is done in the vertex shader.
 */
final class CharacterShaders {
    /**
     * Holds only static shader sources, so no instance is ever needed.
     */
    private CharacterShaders() {}

    /**
     * Bone matrices live in the uBones texture as three texels per bone: texel column 0 to 2 on
     * row i gives the three rows of bone i's 3x4 affine matrix. skinRows first divides the weights
     * by their sum, so they need not add to one. Weights (2,1,1,0) become (0.5,0.25,0.25,0), and
     * the fourth bone is skipped. The first bone is always fetched, and the other three only when
     * their weight is above zero. The 0.0001 floor keeps all-zero weights from dividing by zero;
     * those weights leave all rows zero, so the vertex lands at the origin. rows applies the
     * blended matrix: w=1 picks up the translation column, and w=0 transforms a direction without
     * it.
     */
    private static final String SKIN =
            "#version 300 es\n"
            + "precision highp float;\n"
            + "precision highp int;\n"
            + "layout(location=0) in vec3 aPos;\n"
            + "layout(location=1) in vec4 aNormal;\n"
            + "layout(location=2) in vec4 aSmooth;\n"
            + "layout(location=3) in vec2 aUv;\n"
            + "layout(location=4) in uvec4 aBones;\n"
            + "layout(location=5) in vec4 aWeights;\n"
            + "uniform highp sampler2D uBones;\n"
            + "uniform mat4 uViewProj;\n"
            + "void bone(uint b, float w, inout vec4 r0, inout vec4 r1, inout vec4 r2)"
            + "{\n"
            + "  int i = int(b);\n"
            + "  r0 += texelFetch(uBones, ivec2(0, i), 0) * w;\n"
            + "  r1 += texelFetch(uBones, ivec2(1, i), 0) * w;\n"
            + "  r2 += texelFetch(uBones, ivec2(2, i), 0) * w;\n"
            + "}\n"
            + "void skinRows(out vec4 r0, out vec4 r1, out vec4 r2){\n"
            + "  vec4 w = aWeights / max(aWeights.x + aWeights.y + aWeights.z + aWeights.w, 0.0001);\n"
            + "  r0 = vec4(0.0); r1 = vec4(0.0); r2 = vec4(0.0);\n"
            + "  bone(aBones.x, w.x, r0, r1, r2);\n"
            + "  if (w.y > 0.0) bone(aBones.y, w.y, r0, r1, r2);\n"
            + "  if (w.z > 0.0) bone(aBones.z, w.z, r0, r1, r2);\n"
            + "  if (w.w > 0.0) bone(aBones.w, w.w, r0, r1, r2);\n"
            + "}\n"
            + "vec3 rows(vec4 r0, vec4 r1, vec4 r2, vec4 v){ "
            + "return vec3(dot(r0, v), dot(r1, v), dot(r2, v)); }\n";

    // dissolve (noise and height field) and dither fade; fxEdge marks the burning rim
    private static final String FX =
            "uniform sampler2D uNoise;\n"
            + "uniform vec4 uFx;\n"
            + "uniform float uInvHeight;\n"
            + "float fxEdge;\n"
            + "bool fxCut(vec3 rest, vec2 frag){\n"
            + "  fxEdge = 0.0;\n"
            + "  if (uFx.z < 0.999) {\n"
            + "    float d = fract(52.9829189 * fract(dot(frag, vec2(0.06711056, 0.00583715))));\n"
            + "    if (d >= uFx.z) return true;\n"
            + "  }\n"
            + "  if (uFx.x > 0.001) {\n"
            + "    float n = texture(uNoise, rest.xz * 0.9 + vec2(rest.y * 0.3, 0.0)).r * 0.6 + texture(uNoise, rest.yz * 1.7).g * 0.4;\n"
            + "    float h = clamp(rest.z * uInvHeight, 0.0, 1.0);\n"
            + "    float field = n * 0.42 + mix(h, 1.0 - h, uFx.w) * 0.58;\n"
            + "    float cut = mix(-0.02, 1.04, uFx.x);\n"
            + "    if (field < cut) return true;\n"
            + "    fxEdge = 1.0 - smoothstep(0.0, uFx.y, field - cut);\n"
            + "  }\n"
            + "  return false;\n"
            + "}\n";

    /**
     * Transforms only the position; normals are not needed for depth. vRest is the unskinned
     * bind-pose position scaled by 0.01, and it gives the dissolve noise a stable place on the
     * body however the skeleton moves.
     */
    static final String DEPTH_VS = SKIN
            + "out vec2 vUv;\n"
            + "out vec3 vRest;\n"
            + "void main(){\n"
            + "  vec4 r0, r1, r2;\n"
            + "  skinRows(r0, r1, r2);\n"
            + "  vUv = aUv;\n"
            + "  vRest = aPos * 0.01;\n"
            + "  gl_Position = uViewProj * vec4(rows(r0, r1, r2, vec4(aPos, 1.0)), 1.0);\n"
            + "}\n";
    /**
     * fxCut runs in two stages. When uFx.z is below 0.999, a per-pixel screen hash d in [0,1)
     * discards the pixel if d >= uFx.z, so uFx.z acts as the kept fraction of the dither fade.
     * When uFx.x exceeds 0.001, a field made of 0.42 two-sample noise and 0.58 height, with uFx.w
     * flipping which end burns first, is compared to a threshold that rises from -0.02 to 1.04.
     * Since that threshold passes the field's maximum of 1, uFx.x = 1 removes everything, while
     * uFx.x = 0.5 gives a threshold of 0.51. fxEdge falls from 1 at the threshold to 0 at uFx.y
     * above it. The shadow caster is cut identically, and uAlphaRef <= 0 turns off the texture
     * alpha test. The colour written is constant.
     */
    static final String DEPTH_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + FX
            + "in vec2 vUv;\n"
            + "in vec3 vRest;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform float uAlphaRef;\n"
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  if (fxCut(vRest, gl_FragCoord.xy)) discard;\n"
            + "  if (uAlphaRef > 0.0 && texture(uTex, vUv).a < uAlphaRef) discard;\n"
            + "  o = vec4(1.0);\n"
            + "}\n";

    /**
     * The normal goes through the same blended rows with w=0, so bone translation does not affect
     * it. It is normalized after blending because a weighted sum of rotations is generally not
     * unit length. vWorld is passed through unprojected because the fragment shader needs it for
     * view direction, head distance, fog and the height fade.
     */
    static final String TOON_VS = SKIN
            + "out vec3 vWorld;\n"
            + "out vec3 vNormal;\n"
            + "out vec2 vUv;\n"
            + "out vec3 vRest;\n"
            + "void main(){\n"
            + "  vec4 r0, r1, r2;\n"
            + "  skinRows(r0, r1, r2);\n"
            + "  vWorld = rows(r0, r1, r2, vec4(aPos, 1.0));\n"
            + "  vNormal = normalize(rows(r0, r1, r2, vec4(aNormal.xyz, 0.0)));\n"
            + "  vUv = aUv;\n"
            + "  vRest = aPos * 0.01;\n"
            + "  gl_Position = uViewProj * vec4(vWorld, 1.0);\n"
            + "}\n";
    /**
     * uMat.x is a material id tested in ±0.5 windows (3 hair, 4 eye, 5 face) because it arrives as
     * a float. uMat.y is the alpha cutoff, a uMat.z above 0.5 enables premultiply, and a uMat.w
     * above 0.5 discards below y=0 and fades alpha from 1 at y=0 to 0.1 at y>=1.5. Back faces flip
     * N so two-sided cloth lights correctly. Hair bends its normal toward the head direction only
     * while onHead holds, which is 1 within 1.15 radii of uHead and 0 beyond 1.7. Colour blends
     * deepC, shade and base through two smoothstep bands, deep at uRamp.z with 1.5 times the width
     * and lit at uRamp.x. Rim example: with fres 0.8 and back 1, the rim input is 0.8 and rim
     * equals uLook.x. stageFog mixes toward uStageFog.rgb by 1-exp(-d*a): d=10 and a=0.05 give
     * 0.39. The effect tint comes after fog, so the burning edge is never fogged.
     */
    static final String TOON_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "uniform highp sampler2DShadow uShadowMap;\n"
            + "uniform mat4 uShadowMatrix;\n"
            + "uniform vec3 uShadowP;\n"
            + "uniform vec3 uStageEye;\n"
            + "uniform vec4 uStageFog;\n"
            + "float stageShadow(vec3 world, float bias){\n"
            + "  if (uShadowP.y < 0.5) return 1.0;\n"
            + "  vec4 sc = uShadowMatrix * vec4(world, 1.0);\n"
            + "  if (sc.x < 0.0 || sc.x > 1.0 || sc.y < 0.0 || sc.y > 1.0 || sc.z > 1.0) return 1.0;\n"
            + "  float z = sc.z - bias;\n"
            + "  float r = uShadowP.x * uShadowP.z;\n"
            + "  float s = texture(uShadowMap, vec3(sc.xy, z)) * 2.0;\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(-r, -r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(r, -r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(-r, r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(r, r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(-1.5 * r, 0.0), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(1.5 * r, 0.0), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(0.0, -1.5 * r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(0.0, 1.5 * r), z));\n"
            + "  s *= 0.1;\n"
            + "  vec2 e = min(sc.xy, 1.0 - sc.xy);\n"
            + "  return mix(1.0, s, smoothstep(0.0, 0.06, min(e.x, e.y)));\n"
            + "}\n"
            + "vec3 stageFog(vec3 colour, vec3 world){\n"
            + "  float d = distance(world, uStageEye);\n"
            + "  return mix(colour, uStageFog.rgb, 1.0 - exp(-d * uStageFog.a));\n"
            + "}\n"
            + FX
            + "in vec3 vWorld;\n"
            + "in vec3 vNormal;\n"
            + "in vec2 vUv;\n"
            + "in vec3 vRest;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform vec4 uMat;\n"
            + "uniform vec4 uRamp;\n"
            + "uniform vec4 uRamp2;\n"
            + "uniform vec4 uLook;\n"
            + "uniform vec3 uKeyDir, uLightTint, uShadeTint, uSkinShade, uRimDir, uRimCol, uFlashDir, uFlashCol;\n"
            + "uniform vec4 uHead;\n"
            + "uniform vec4 uAura;\n"
            + "uniform vec4 uFxCol;\n"
            + "uniform float uTime;\n"
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  if (uMat.w > 0.5 && vWorld.y < 0.0) discard;\n"
            + "  if (fxCut(vRest, gl_FragCoord.xy)) discard;\n"
            + "  vec4 t = texture(uTex, vUv);\n"
            + "  if (t.a < uMat.y) discard;\n"
            + "  vec3 base = t.rgb;\n"
            + "  vec3 N = normalize(vNormal);\n"
            + "  if (!gl_FrontFacing) N = -N;\n"
            + "  vec3 V = normalize(uStageEye - vWorld);\n"
            + "  bool face = uMat.x > 4.5 && uMat.x < 5.5;\n"
            + "  bool hair = uMat.x > 2.5 && uMat.x < 3.5;\n"
            + "  bool eye = uMat.x > 3.5 && uMat.x < 4.5;\n"
            // banded lighting collapses the cheeks to one flat tone unless the normal bends:
            // head centered vectors tilt the face normal by how far it sits off the skull.
            // hair caps bend much less
            + "  vec3 fromHead = vWorld - uHead.xyz;\n"
            + "  vec3 Ns = normalize(fromHead);\n"
            + "  float onHead = 1.0 - smoothstep(uHead.w * 1.15, uHead.w * 1.7, length(fromHead));\n"
            + "  vec3 Nl = N;\n"
            // the face gets a wider, softer ramp than the rest of the body
            + "  float soft = uRamp.y;\n"
            + "  if (face) { Nl = normalize(mix(N, Ns, uLook.z)); soft *= 2.2; }\n"
            + "  else if (hair) { Nl = normalize(mix(N, Ns, 0.35 * onHead)); }\n"
            + "  float ndl = dot(Nl, uKeyDir);\n"
            + "  float at = uRamp.x + (face ? uRamp2.x : 0.0);\n"
            + "  float lit = smoothstep(at - soft, at + soft, ndl);\n"
            + "  float deep = smoothstep(uRamp.z - soft * 1.5, uRamp.z + soft * 1.5, ndl);\n"
            // skin classification: warm desaturated reds
            + "  float mx = max(base.r, max(base.g, base.b)), mn = min(base.r, min(base.g, base.b));\n"
            + "  float skin = (1.0 - smoothstep(0.42, 0.62, (mx - mn) / max(mx, 0.001))) * smoothstep(0.25, 0.5, mx)\n"
            + "      * step(base.g, base.r) * step(base.b, base.g + 0.02) * smoothstep(0.02, 0.10, base.r - base.b) * uLook.w;\n"
            // the face counts as skin wherever red is at least blue, whatever the painted texture
            + "  if (face) skin = max(skin, 0.6 * uLook.w * step(base.b, base.r));\n"
            + "  vec3 shade = pow(base, vec3(uRamp2.y)) * mix(uShadeTint, uSkinShade, skin);\n"
            + "  vec3 deepC = shade * mix(vec3(1.0), uShadeTint, uRamp.w * (face ? 0.0 : 1.0));\n"
            + "  vec3 c = mix(mix(deepC, shade, deep), base, lit);\n"
            + "  if (eye) c = base * mix(0.86, 1.0, lit);\n"
            + "  c *= mix(uLightTint, vec3(dot(uLightTint, vec3(0.3333))), skin * 0.75);\n"
            // hair sheen: one highlight band across the cap, fixed to the head rather than
            // the camera
            + "  float fres = 1.0 - max(dot(N, V), 0.0);\n"
            + "  if (hair && uLook.y > 0.0) {\n"
            + "    float az = atan(Ns.x, Ns.z);\n"
            + "    float jag = texture(uNoise, vec2(az * 1.3, 0.37)).r - 0.5;\n"
            + "    float at = 0.50 + 0.22 * V.y + jag * 0.22;\n"
            + "    float band = (1.0 - smoothstep(0.03, 0.085, abs(Ns.y - at))) * lit * onHead * smoothstep(0.15, 0.5, dot(N, V));\n"
            + "    c += (base * 0.55 + 0.05) * (band * uLook.y) * uLightTint;\n"
            + "  }\n"
            + "  float back = max(dot(N, uRimDir), 0.0);\n"
            + "  float rim = smoothstep(0.50, 0.60, fres * (0.32 + 0.68 * back)) * uLook.x;\n"
            + "  if (face) rim *= 0.4;\n"
            + "  if (eye) rim = 0.0;\n"
            + "  c += uRimCol * rim * (0.22 + 0.78 * base);\n"
            // flash lights the near hemisphere only, never the far limb
            + "  c += uFlashCol * smoothstep(0.1, 0.25, dot(N, uFlashDir)) * (0.3 + 0.7 * base);\n"
            // aura: fresnel halo plus noise flowing over the body
            + "  if (uAura.a > 0.001) {\n"
            + "    float flow = texture(uNoise, vec2(vRest.x * 1.5 + vRest.y, vRest.z * 0.9 - uTime * 0.7)).r;\n"
            + "    c += uAura.rgb * (uAura.a * (fres * fres * fres * 1.5 + 0.035) * (0.4 + 1.2 * flow));\n"
            + "  }\n"
            + "  c = stageFog(c, vWorld);\n"
            + "  c = mix(c, uFxCol.rgb, fxEdge * uFxCol.a);\n"
            // height fade is per pixel
            + "  float a = 1.0;\n"
            + "  if (uMat.w > 0.5) a = 1.0 - 0.9 * smoothstep(0.0, 1.5, vWorld.y);\n"
            // premultiply by the texture's alpha
            + "  if (uMat.z > 0.5) { a *= t.a; c *= t.a; }\n"
            + "  o = vec4(c, a);\n"
            + "}\n";

    /**
     * The push works in clip space. The projected normal is scaled by uOutline.yz and
     * renormalized, a zero-length projection gives no push, and side fades the push to zero where
     * the view-space normal points straight at the camera. Multiplying by clip.w cancels the later
     * perspective divide, and 2/uOutline.yz converts the pixel count into the two-unit NDC span.
     * px example: uOutline.x=2, uOutlineP.y=1, uOutline.w=5 and clip.w=10 give pow(0.5,0.55)=0.68,
     * so px is about 1.37. At clip.w=1, pow(5,0.55)=2.42 is clamped to 2.4. Adding
     * uOutlineP.x*clip.w to z becomes a constant NDC depth shift of uOutlineP.x after the divide.
     */
    static final String OUTLINE_VS = SKIN
            + "uniform mat4 uView;\n"
            + "uniform vec4 uOutline;\n"
            + "uniform vec4 uOutlineP;\n"
            + "out vec3 vWorld;\n"
            + "out vec2 vUv;\n"
            + "out vec3 vRest;\n"
            + "void main(){\n"
            + "  vec4 r0, r1, r2;\n"
            + "  skinRows(r0, r1, r2);\n"
            + "  vec3 world = rows(r0, r1, r2, vec4(aPos, 1.0));\n"
            + "  vec3 n = normalize(rows(r0, r1, r2, vec4(aSmooth.xyz, 0.0)));\n"
            + "  vec4 clip = uViewProj * vec4(world, 1.0);\n"
            // the hull is pushed along the projected normal in screen space; the push fades
            // out where the normal faces the camera and is full once it turns 45 deg round
            + "  vec2 dir = (uViewProj * vec4(n, 0.0)).xy * uOutline.yz;\n"
            + "  float len = length(dir);\n"
            + "  dir = len > 1e-6 ? dir / len : vec2(0.0);\n"
            + "  vec3 nv = mat3(uView) * n;\n"
            + "  float side = smoothstep(0.0, 0.45, length(nv.xy));\n"
            // line weight in pixels with perspective damping, clamped so tight zooms keep
            // detail and far figures keep a hairline
            + "  float px = uOutline.x * uOutlineP.y * clamp(pow(uOutline.w / max(clip.w, 0.05), 0.55), 0.55, 2.4);\n"
            + "  clip.xy += dir * (px * side * 2.0) / uOutline.yz * clip.w;\n"
            // depth bias for the hull
            + "  clip.z += uOutlineP.x * clip.w;\n"
            + "  vWorld = world;\n"
            + "  vUv = aUv;\n"
            + "  vRest = aPos * 0.01;\n"
            + "  gl_Position = clip;\n"
            + "}\n";
    /**
     * fxCut uses the per-vertex vRest from the unshifted bind pose, so the hull dissolves in step
     * with the toon surface it surrounds. Ink example: uInk=(0.1,0.1,0.1,0.5) over a texel of 0.6
     * gives 0.1+0.36*0.5=0.28 per channel. Fog uses the same stageFog as the toon pass, so lines
     * and body recede together. Alpha is always 1, since the hull has no height fade or
     * premultiply.
     */
    static final String OUTLINE_FS = "#version 300 es\n"
            + "precision highp float;\n"
            + "uniform highp sampler2DShadow uShadowMap;\n"
            + "uniform mat4 uShadowMatrix;\n"
            + "uniform vec3 uShadowP;\n"
            + "uniform vec3 uStageEye;\n"
            + "uniform vec4 uStageFog;\n"
            + "float stageShadow(vec3 world, float bias){\n"
            + "  if (uShadowP.y < 0.5) return 1.0;\n"
            + "  vec4 sc = uShadowMatrix * vec4(world, 1.0);\n"
            + "  if (sc.x < 0.0 || sc.x > 1.0 || sc.y < 0.0 || sc.y > 1.0 || sc.z > 1.0) return 1.0;\n"
            + "  float z = sc.z - bias;\n"
            + "  float r = uShadowP.x * uShadowP.z;\n"
            + "  float s = texture(uShadowMap, vec3(sc.xy, z)) * 2.0;\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(-r, -r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(r, -r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(-r, r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(r, r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(-1.5 * r, 0.0), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(1.5 * r, 0.0), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(0.0, -1.5 * r), z));\n"
            + "  s += texture(uShadowMap, vec3(sc.xy + vec2(0.0, 1.5 * r), z));\n"
            + "  s *= 0.1;\n"
            + "  vec2 e = min(sc.xy, 1.0 - sc.xy);\n"
            + "  return mix(1.0, s, smoothstep(0.0, 0.06, min(e.x, e.y)));\n"
            + "}\n"
            + "vec3 stageFog(vec3 colour, vec3 world){\n"
            + "  float d = distance(world, uStageEye);\n"
            + "  return mix(colour, uStageFog.rgb, 1.0 - exp(-d * uStageFog.a));\n"
            + "}\n"
            + FX
            + "in vec3 vWorld;\n"
            + "in vec2 vUv;\n"
            + "in vec3 vRest;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform vec4 uInk;\n"
            // per pixel effect tint
            + "uniform vec4 uFxCol;\n"
            + "out vec4 o;\n"
            + "void main(){\n"
            + "  if (fxCut(vRest, gl_FragCoord.xy)) discard;\n"
            // ink colour plus the squared texture colour, weighted by uInk.a
            + "  vec3 base = texture(uTex, vUv).rgb;\n"
            + "  vec3 c = uInk.rgb + base * base * uInk.a;\n"
            + "  c = stageFog(c, vWorld);\n"
            // the outline takes the effect tint too
            + "  c = mix(c, uFxCol.rgb, fxEdge * uFxCol.a);\n"
            + "  o = vec4(c, 1.0);\n"
            + "}\n";
}

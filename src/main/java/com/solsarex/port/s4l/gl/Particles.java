/*
 * Renders the ambient particle effects for eight element slots with OpenGL ES 3.0. create()
 * compiles a fixed set of instanced layers, assigns two or three of them to each slot, and uploads
 * a shared seed buffer, a unit quad and a segmented strip mesh. Most layers animate entirely in
 * their vertex shaders from a per-instance seed and the time uniform. Lightning is the one
 * exception: update() advances CPU-side bolt slots and the flash fields. draw() then uploads
 * camera, environment and colour uniforms for each layer that matches the requested pass and
 * issues one instanced draw per layer, so create() must run on a live GL context first.
 */
package com.solsarex.port.s4l.gl;

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Particle layers per element.
 *
 * Each instanced layer derives its particles in the vertex shader from a shared seed
 * buffer (one vec4 per instance) and the current time, so there is no CPU simulation.
 * Every generation of a particle re-rolls its parameters from the seed and the
 * generation number. Lightning bolts are the exception: their slots are updated on the
 * CPU in {@link #update} and passed in as uniforms.
 */
final class Particles {

  // ===================== Shaders – billboard layers =====================

  /** Common vertex header: attributes, uniforms and the per-generation dice. */
  private static final String HEAD_VS =
      "#version 300 es\n"
    + "precision highp float;\n"
    + "layout(location=0) in vec2 aCorner;\n"
    + "layout(location=1) in vec4 aSeed;\n"
    + "uniform mat4 uViewProj;\n"
    + "uniform vec3 uRight, uUp, uEye, uFocus;\n"
    + "uniform float uTime, uFade, uWind;\n"
    + "uniform vec3 uColA, uColB, uLightDir;\n"
    + "uniform sampler2D uNoise;\n"
    + "out vec2 vUv;\n"
    + "out vec4 vCol;\n"
    + "out vec4 vData;\n"
    + "float h1(float n){ return fract(sin(n * 12.9898) * 43758.5453); }\n"
    + "vec4 dice(float gen){ return fract(aSeed * 7.31 + gen * vec4(0.371, 0.593, 0.127, 0.811) + aSeed.wxyz * 3.17); }\n";

  /** Soft round particles (ember / mote / dust): flicker-modulated additive point sprites. */
  private static final String GLOW_VS =
      "void main(){\n"
    + "#ifdef RISE\n"
    + "  float life = mix(3.0, 7.0, aSeed.w);\n"
    + "#else\n"
    + "  float life = mix(8.0, 15.0, aSeed.w);\n"
    + "#endif\n"
    + "  float t = uTime / life + aSeed.x * 31.0;\n"
    + "  float gen = floor(t), age = fract(t);\n"
    + "  vec4 r = dice(gen);\n"
    + "  vec3 p;\n"
    + "  p.z = mix(3.2, -14.0, r.z * r.z);\n"            // front-weighted depth slab
    + "  float span = 7.0 + (3.2 - p.z) * 0.7;\n"
    + "#ifdef RISE\n"                                    // embers: drift up and die
    + "  p.x = mix(-span, span, r.x) + sin(age * 5.0 + r.y * 6.28) * 0.5 + uWind * age * 1.3;\n"
    + "  p.y = -0.05 + age * mix(2.0, 7.5, r.y);\n"
    + "  p.z += cos(age * 4.0 + r.x * 6.28) * 0.4;\n"
    + "  float flicker = 0.5 + 0.5 * sin(uTime * (7.0 + r.x * 9.0) + r.y * 40.0);\n"
    + "  float size = mix(0.010, 0.040, r.w * r.w) * (1.0 - age * 0.5);\n"
    + "  float a = smoothstep(0.0, 0.08, age) * (1.0 - age) * (0.35 + 0.65 * flicker);\n"
    + "#else\n"                                          // mote/dust: drift laterally
    + "  p.x = mix(-span, span, r.x) + sin(uTime * 0.31 + r.y * 6.28) * 0.5 + uWind * (age - 0.5) * 1.5;\n"
    + "  p.y = mix(0.1, 4.5, r.y) + sin(uTime * 0.23 + r.x * 6.28) * 0.35;\n"
    + "  p.z += cos(uTime * 0.27 + r.w * 6.28) * 0.5;\n"
    + "  float flicker = 0.5 + 0.5 * sin(uTime * (1.0 + r.x * 2.0) + r.y * 40.0);\n"
    + "  float size = mix(0.008, 0.022, r.w * r.w);\n"
    + "  float a = smoothstep(0.0, 0.15, age) * (1.0 - smoothstep(0.85, 1.0, age)) * (0.25 + 0.75 * flicker * flicker);\n"
    + "#endif\n"
    + "  p.xz += uFocus.xz;\n"
    + "  vec3 pos = p + (uRight * aCorner.x + uUp * aCorner.y) * (size * 4.0);\n"
    + "  vUv = aCorner;\n"
    + "  vCol = vec4(mix(uColA, uColB, r.w) * (INTENSITY * a * uFade), 0.0);\n"
    + "  vData = vec4(0.0);\n"
    + "  gl_Position = uViewProj * vec4(pos, 1.0);\n"
    + "}\n";

  /**
   * The glow falls off with d, the squared distance from the quad centre. At an edge midpoint d is
   * 1, so the core term exp(-16) is about zero and the halo term 0.1*(exp(-3.5)-0.03) is about
   * 0.00002. Subtracting 0.03 therefore fades the wide halo to nothing before the quad border, and
   * the quad edges never show.
   */
  private static final String GLOW_FS =
      "#version 300 es\n"
    + "precision highp float;\n"
    + "in vec2 vUv;\n"
    + "in vec4 vCol;\n"
    + "out vec4 o;\n"
    + "void main(){\n"
    + "  float d = dot(vUv, vUv);\n"
    + "  float g = exp(-d * 16.0) + 0.10 * max(exp(-d * 3.5) - 0.03, 0.0);\n"
    + "  o = vec4(vCol.rgb * g, 0.0);\n"             // alpha 0: additive-only layer
    + "}\n";

  /** Speed streaks, rain, sparks and meteors: quads stretched along their velocity. */
  private static final String STREAK_VS =
      "void main(){\n"
    + "  vec3 p, vel, col;\n"
    + "  float len, wid;\n"
    + "#if defined(RAIN)\n"                             // falling rain streaks
    + "  float life = mix(0.45, 0.8, aSeed.w);\n"
    + "#elif defined(SPEED)\n"                          // horizontal wind streaks
    + "  float life = mix(0.5, 1.2, aSeed.w) / max(uWind * 0.5, 0.3);\n"
    + "#elif defined(SPARK)\n"                          // sparks thrown up around the focus
    + "  float life = mix(0.35, 0.9, aSeed.w);\n"
    + "#else\n"                                         // distant meteors
    + "  float life = mix(3.0, 6.5, aSeed.w);\n"
    + "#endif\n"
    + "  float t = uTime / life + aSeed.x * 31.0;\n"
    + "  float gen = floor(t), age = fract(t);\n"
    + "  vec4 r = dice(gen);\n"
    + "#if defined(RAIN)\n"
    + "  float z = mix(3.3, -12.0, r.z);\n"
    + "  float span = 6.0 + (3.3 - z) * 0.7;\n"
    + "  vel = normalize(vec3(0.2 * uWind, -1.0, 0.04));\n"
    + "  p = vec3(mix(-span, span, r.x) + uFocus.x, 9.0, z + uFocus.z) + vel * (age * 10.5);\n"
    + "  len = 0.5; wid = 0.007;\n"
    + "  col = uColA * 0.55;\n"
    + "#elif defined(SPEED)\n"
    + "  float z = mix(-1.3, -15.0, r.z);\n"
    + "  float span = 12.0 + (3.0 - z);\n"
    + "  vel = normalize(vec3(1.0, (r.y - 0.5) * 0.07, 0.0));\n"
    + "  p = vec3(mix(-span, span + 6.0, age) + uFocus.x, mix(0.12, 5.5, r.y * r.y), z + uFocus.z);\n"
    + "  len = mix(1.5, 6.0, r.w); wid = mix(0.008, 0.036, r.x * r.x * r.x);\n"
    + "  col = mix(uColA, uColB, r.x) * 4.6;\n"
    + "#elif defined(SPARK)\n"
    + "  float ang = r.x * 6.2832, rad = 0.25 + 2.8 * r.y * r.y;\n"
    + "  vec3 p0 = uFocus + vec3(cos(ang) * rad, 0.02, sin(ang) * rad);\n"
    + "  float a2 = ang + r.z * 3.0 - 1.5;\n"
    + "  vec3 v0 = vec3(cos(a2) * (0.4 + r.w), 1.2 + 3.6 * r.z, sin(a2) * (0.4 + r.w));\n"
    + "  float s = age * life;\n"
    + "  p = p0 + v0 * s + vec3(0.0, -4.9 * s * s, 0.0);\n"
    + "  vel = normalize(v0 + vec3(0.0, -9.8 * s, 0.0));\n"
    + "  len = 0.09 + 0.14 * r.w; wid = 0.008;\n"
    + "  col = mix(uColA, uColB, r.y) * (5.0 * (1.0 - age));\n"
    + "#else\n"
    + "  vel = normalize(vec3(-0.5 + 0.3 * (r.w - 0.5), -0.72, 0.12));\n"
    + "  p = vec3(mix(-70.0, 150.0, r.x), 75.0, mix(-210.0, -95.0, r.z)) + vel * (age * 120.0);\n"
    + "  len = mix(16.0, 34.0, r.y); wid = mix(0.6, 1.3, r.w);\n"
    + "  col = mix(uColA, uColB, 0.6) * 5.0 * step(0.45, r.y);\n"
    + "#endif\n"
    + "  vec3 side = normalize(cross(vel, uEye - p));\n"
    + "  vec3 pos = p - vel * ((0.5 - aCorner.x * 0.5) * len) + side * (aCorner.y * wid);\n"
    + "  vUv = aCorner;\n"
    + "  vCol = vec4(col * uFade, 0.0);\n"
    + "  vData = vec4(0.0);\n"
    + "  gl_Position = uViewProj * vec4(pos, 1.0);\n"
    + "}\n";

  /**
   * The vertex stage puts corner x = +1 at the particle position and x = -1 one length back along
   * the velocity. The brightness ramps quadratically toward the head, narrows toward both long
   * edges, and the last 6% before the tip is smoothed off. Like the glow layer, it writes alpha 0,
   * so the layer only adds light.
   */
  private static final String STREAK_FS =
      "#version 300 es\n"
    + "precision highp float;\n"
    + "in vec2 vUv;\n"
    + "in vec4 vCol;\n"
    + "out vec4 o;\n"
    + "void main(){\n"
    + "  float a = vUv.x * 0.5 + 0.5;\n"            // 0 back end .. 1 head tip
    + "  float side = 1.0 - abs(vUv.y);\n"
    + "  float g = a * a * side * side * (1.0 - smoothstep(0.94, 1.0, a));\n"
    + "  o = vec4(vCol.rgb * g, 0.0);\n"
    + "}\n";

  /**
   * Tumbling quads: leaves, feathers and petals. The variants are macros over one
   * source (WIND, SIZE, WIDTH here; LEAF, FEATHER, LIGHT_MAX in the fragment stage).
   */
  private static final String TUMBLE_VS =
      "void main(){\n"
    + "#ifdef WIND\n"
    + "  float life = mix(5.0, 10.0, aSeed.w) / max(uWind, 0.25);\n"
    + "#else\n"
    + "  float life = mix(7.0, 13.0, aSeed.w);\n"         // petals and feathers
    + "#endif\n"
    + "  float t = uTime / life + aSeed.x * 31.0;\n"
    + "  float gen = floor(t), age = fract(t);\n"
    + "  vec4 r = dice(gen);\n"
    + "  vec3 p;\n"
    + "  p.z = mix(3.3, -16.0, r.z * r.z);\n"            // mostly near the camera
    + "  float span = 8.0 + (3.3 - p.z) * 0.75;\n"
    + "#ifdef WIND\n"                                    // leaves: gusts across the screen
    + "  p.x = mix(-span, span, age);\n"
    + "  p.y = mix(0.3, 6.5, r.y) - age * (0.6 + r.x) + sin(age * 11.0 + r.x * 6.28) * 0.4;\n"
    + "  p.z += sin(age * 7.0 + r.y * 6.28) * 0.6;\n"
    + "  float spin = uTime * mix(2.0, 5.5, r.w) + r.x * 6.28;\n"
    + "#else\n"                                          // petals/feathers: fall with sway
    + "  p.x = mix(-span, span, r.x) + sin(age * 9.0 + r.y * 6.28) * 0.7 + uWind * age * 3.0;\n"
    + "  p.y = mix(7.5, -0.4, age);\n"
    + "  p.z += cos(age * 6.0 + r.x * 6.28) * 0.5;\n"
    + "  float spin = uTime * mix(0.7, 2.0, r.w) + r.x * 6.28;\n"
    + "#endif\n"
    + "  p.xz += uFocus.xz;\n"
    + "  float head = r.x * 6.28 + uTime * (r.y - 0.5) * 1.2;\n"
    + "  vec3 U = normalize(vec3(cos(head), 0.45 * sin(spin * 0.37 + r.z * 6.28), sin(head)));\n"
    + "  vec3 W0 = normalize(cross(U, vec3(0.0, 1.0, 0.0)));\n"
    + "  vec3 W1 = cross(U, W0);\n"
    + "  vec3 W = W0 * cos(spin) + W1 * sin(spin);\n"
    + "  vec3 N = cross(U, W);\n"
    + "  float size = mix(0.6, 1.0, r.w) * SIZE * smoothstep(0.0, 0.04, age) * (1.0 - smoothstep(0.96, 1.0, age)) * uFade;\n"
    + "  vec3 pos = p + (U * aCorner.x + W * (aCorner.y * WIDTH)) * size;\n"
    + "  vUv = aCorner;\n"
    + "  vCol = vec4(mix(uColA, uColB, r.w), 1.0);\n"
    + "  vData = vec4(abs(dot(N, uLightDir)), r.x, r.y, r.z);\n"
    + "  gl_Position = uViewProj * vec4(pos, 1.0);\n"
    + "}\n";

  /**
   * Each variant cuts its silhouette out of the quad with discard and then shades the kept texels.
   * vData.x is |N·lightDir| from the vertex stage, so a face turned squarely to the rim light gets
   * the most light, capped per layer by LIGHT_MAX. The petal layer defines PETAL, which no branch
   * tests, so it compiles the #else petal shape.
   */
  private static final String TUMBLE_FS =
      "#version 300 es\n"
    + "precision highp float;\n"
    + "in vec2 vUv;\n"
    + "in vec4 vCol;\n"
    + "in vec4 vData;\n"
    + "uniform vec3 uLight, uAmbient, uColB;\n"
    + "out vec4 o;\n"
    + "void main(){\n"
    + "  float x = vUv.x, y = abs(vUv.y);\n"
    + "#if defined(LEAF)\n"                             // leaf: tapered blade + midrib + veins
    + "  float w = pow(max(1.0 - x * x, 0.0), 0.7) * (0.85 - 0.3 * x);\n"
    + "  if (y > w) discard;\n"
    + "  float rib = 1.0 - 0.35 * (1.0 - smoothstep(0.0, 0.09, y)) - 0.15 * (1.0 - smoothstep(0.0, 0.12, abs(fract((x + y * 0.7) * 3.5) - 0.5)));\n"
    + "  vec3 col = vCol.rgb * rib;\n"
    + "#elif defined(FEATHER)\n"                        // feather: shaft + barbs
    + "  float w = pow(max(1.0 - x * x, 0.0), 0.5) * (0.75 + 0.25 * x);\n"
    + "  float comb = step(0.3, fract((x + y * 0.5) * 6.0));\n"
    + "  if (y > w * (0.7 + 0.3 * comb)) discard;\n"
    + "  float sheen = vData.x * vData.x;\n"            // sheen from how squarely it faces the light
    + "  vec3 col = mix(vCol.rgb, uColB * 2.0, sheen * 0.6 * (1.0 - y)) + vec3(0.05) * (1.0 - smoothstep(0.0, 0.1, y));\n"
    + "#else\n"                                         // petal: rounded blade with a notched tip
    + "  float w = sqrt(max(1.0 - x * x, 0.0)) * (0.55 + 0.45 * (x * 0.5 + 0.5));\n"
    + "  if (y > w || (x > 0.6 && y < (x - 0.6) * 0.9)) discard;\n"
    + "  vec3 col = mix(vec3(1.0, 0.97, 0.95), vCol.rgb, smoothstep(-1.0, 0.7, x) * 0.85);\n"
    + "#endif\n"
    + "  col *= uAmbient + min(uLight * (0.12 + 0.88 * vData.x), vec3(LIGHT_MAX));\n"
    + "  o = vec4(col, 1.0);\n"
    + "}\n";

  /**
   * Crows: camera-facing plate crossing the scene, wing flap drawn in the fragment
   * stage; cut-out and opaque.
   */
  private static final String BIRD_VS =
      "void main(){\n"
    + "  float life = mix(16.0, 30.0, aSeed.w);\n"
    + "  float t = uTime / life + aSeed.x * 31.0;\n"
    + "  float gen = floor(t), age = fract(t);\n"
    + "  vec4 r = dice(gen);\n"
    + "  float dir = r.w > 0.3 ? 1.0 : -1.0;\n"
    + "  float z = mix(-13.0, -46.0, r.z);\n"
    + "  float span = 16.0 - z * 0.9;\n"
    + "  vec3 p = uFocus + vec3(mix(-span, span, age) * dir, 3.0 + (3.0 - z * 0.22) * r.y + sin(age * 23.0 + r.x * 6.28) * 0.5, z);\n"
    + "  float size = mix(0.7, 1.25, r.x) * uFade;\n"
    + "  vec3 pos = p + uRight * (aCorner.x * size * dir) + uUp * (aCorner.y * size);\n"
    + "  vUv = aCorner;\n"
    + "  vCol = vec4(uColA, 1.0);\n"
    + "  vData = vec4(uTime * (6.0 + 3.0 * r.y) + r.x * 6.28, 0.0, 0.0, 0.0);\n"
    + "  gl_Position = uViewProj * vec4(pos, 1.0);\n"
    + "}\n";

  /**
   * The silhouette is a union of step-tested regions: wings mirrored through abs(vUv.x) and bent
   * by the flap phase in vData.x, a body ellipse and a head ellipse. The head sits at positive
   * vUv.x, and the vertex stage flips uRight by the travel direction, so the head leads on either
   * heading. Discarded texels give a hard cut-out with opaque output.
   */
  private static final String BIRD_FS =
      "#version 300 es\n"
    + "precision highp float;\n"
    + "in vec2 vUv;\n"
    + "in vec4 vCol;\n"
    + "in vec4 vData;\n"
    + "out vec4 o;\n"
    + "void main(){\n"
    + "  float x = abs(vUv.x), y = vUv.y;\n"
    + "  float flap = sin(vData.x);\n"
    + "  float wing = x * flap * 0.75 - x * x * flap * 0.3 + 0.08 * x;\n"
    + "  float thick = mix(0.2, 0.03, x) + 0.05 * step(0.5, fract(x * 5.0)) * (1.0 - x) * step(0.25, x);\n"
    + "  float inWing = step(abs(y - wing + thick * 0.3), thick) * step(x, 0.97);\n"
    + "  vec2 b = vec2((vUv.x - 0.05) / 0.36, (y - 0.02) / 0.13);\n"   // body ellipse
    + "  float body = step(dot(b, b), 1.0);\n"
    + "  vec2 hd = vec2((vUv.x - 0.42) / 0.16, (y - 0.06) / 0.07);\n"  // head
    + "  body = max(body, step(dot(hd, hd), 1.0));\n"
    + "  if (inWing + body < 0.5) discard;\n"
    + "  o = vec4(vCol.rgb, 1.0);\n"
    + "}\n";

  // ===================== Shaders – smoke puffs =====================

  /** Smoke puffs: trails along looping serpent paths, or drifting flat mist. */
  private static final String SMOKE_VS =
      "void main(){\n"
    + "  vec3 p;\n"
    + "  float size, alpha;\n"
    + "#ifdef SERPENT\n"                                 // six looping trails
    + "  float id = floor(aSeed.x * 6.0);\n"
    + "  float k = aSeed.y;\n"                          // 0 head .. 1 tail
    + "  float sp = h1(id + 1.0);\n"
    + "  float T = uTime * (0.20 + 0.14 * sp) - k * 1.25 + id * 2.3;\n"
    + "  float R = 3.6 + 1.2 * sin(T * 0.7 + id * 2.1) + id * 0.45;\n"
    + "  p = uFocus + vec3(cos(T) * R, 1.0 + 0.8 * sin(T * 1.9 + id) + 0.3 * id + 0.25 * sin(T * 5.0 + id), sin(T) * R * 0.42 - 5.2);\n"
    + "  p += (aSeed.zwx - 0.5) * (0.04 + 0.12 * k);\n"
    + "  size = mix(0.16, 0.022, sqrt(k)) * (0.8 + 0.4 * aSeed.z);\n"
    + "  alpha = pow(1.0 - k, 1.5) * 0.7;\n"
    + "  vData = vec4(aSeed.z * 7.0, aSeed.w * 7.0, 1.0 - k, 0.0);\n"
    + "#else\n"                                          // mist: drifting puffs
    + "  float life = mix(14.0, 26.0, aSeed.w);\n"
    + "  float t = uTime / life + aSeed.x * 31.0;\n"
    + "  float gen = floor(t), age = fract(t);\n"
    + "  vec4 r = dice(gen);\n"
    + "  float z = mix(2.5, -16.0, r.z);\n"
    + "  float span = 8.0 + (2.5 - z) * 0.7;\n"
    + "  size = mix(1.4, 3.2, r.w);\n"
    + "  p = uFocus + vec3(mix(-span, span, r.x) + (age - 0.5) * 4.0 * (0.3 + uWind), size * 0.34, z);\n"
    + "  alpha = smoothstep(0.0, 0.25, age) * (1.0 - smoothstep(0.75, 1.0, age)) * 0.2;\n"
    + "  vData = vec4(r.x * 7.0 + uTime * 0.01, r.y * 7.0, 0.3, 0.0);\n"
    + "#endif\n"
    + "  vec3 pos = p + uRight * (aCorner.x * size) + uUp * (aCorner.y * size * FLAT);\n"
    + "  vUv = aCorner;\n"
    + "  vCol = vec4(mix(uColA, uColB, vData.z * vData.z), alpha * uFade);\n"
    + "  gl_Position = uViewProj * vec4(pos, 1.0);\n"
    + "}\n";

  /** Shared smoke material: noise-modulated circular soft-edge lit as a unit. */
  static final String SMOKE_FS =
      "#version 300 es\n"
    + "precision highp float;\n"
    + "in vec2 vUv;\n"
    + "in vec4 vCol;\n"
    + "in vec4 vData;\n"
    + "uniform sampler2D uNoise;\n"
    + "uniform vec3 uLight, uAmbient;\n"
    + "out vec4 o;\n"
    + "void main(){\n"
    + "  float n = texture(uNoise, vUv * 0.21 + vData.xy).r;\n"
    + "  float d = length(vUv) + (n - 0.5) * 0.8;\n"
    + "  float a = (1.0 - smoothstep(0.25, 1.0, d)) * vCol.a;\n"
    + "  vec3 col = vCol.rgb * (uAmbient + uLight * (0.25 + 0.5 * n + 0.25 * vUv.y));\n"
    + "  o = vec4(col * a, a * 0.75);\n"
    + "}\n";

  // ===================== Shaders – lightning =====================

  /**
   * Lightning: instanced strips, a trunk plus forks per bolt, jittered by noise rows.
   * With ARC defined it draws short ground arcs around the focus instead.
   */
  private static final String BOLT_VS =
      "#version 300 es\n"
    + "precision highp float;\n"
    + "layout(location=0) in vec2 aCorner;\n"
    + "uniform mat4 uViewProj;\n"
    + "uniform vec3 uEye, uFocus;\n"
    + "uniform float uTime, uFade;\n"
    + "uniform sampler2D uNoise;\n"
    + "uniform vec4 uBoltA[6];\n"                        // x, y = ground x/z, z = seed, w = power
    + "uniform vec4 uBoltB[6];\n"                        // x = height, y = sky offset x, z = width
    + "out vec2 vUv;\n"
    + "out vec4 vCol;\n"
    + "float h1(float n){ return fract(sin(n * 12.9898) * 43758.5453); }\n"
    + "float n1(float x, float row){ return textureLod(uNoise, vec2(x * 0.11, row), 0.0).r - 0.5; }\n"
    + "#ifdef ARC\n"                                     // short arcs near the ground around the focus
    + "void main(){\n"
    + "  float fi = float(gl_InstanceID);\n"
    + "  float rate = 9.0 + 8.0 * h1(fi + 0.5);\n"
    + "  float tt = uTime * rate + fi * 3.7;\n"
    + "  float g = floor(tt), ph = fract(tt);\n"
    + "  float on = step(h1(g * 1.3 + fi), 0.4);\n"
    + "  float a0 = h1(g + fi * 7.1) * 6.2832, a1 = h1(g * 5.1 + fi) * 6.2832;\n"
    + "  float far = h1(g * 2.3 + fi);\n"
    + "  vec2 s0 = vec2(cos(a0), sin(a0)) * (0.25 + 1.5 * far * far);\n"
    + "  vec2 dv = vec2(cos(a1), sin(a1)) * (0.25 + 0.65 * h1(g * 3.3 + fi));\n"
    + "  float s = aCorner.x;\n"
    + "  vec3 p = uFocus + vec3(s0.x + dv.x * s, 0.03, s0.y + dv.y * s);\n"
    + "  vec2 perp = normalize(vec2(-dv.y, dv.x));\n"
    + "  float arch = sin(s * 3.14159);\n"
    + "  float row = fract(g * 0.137 + fi * 0.31);\n"     // independent jag pattern per arc
    + "  p.xz += perp * (n1(s * 7.0 + g, row) * 0.55 * arch);\n"
    + "  p.y += arch * (0.03 + 0.16 * h1(g * 9.1 + fi)) + abs(n1(s * 13.0, row + 0.5)) * 0.3 * arch;\n"
    + "  vec3 along = vec3(dv.x, 0.0, dv.y);\n"
    + "  vec3 side = normalize(cross(along, uEye - p));\n"
    + "  p += side * (aCorner.y * 0.022);\n"
    + "  vUv = aCorner;\n"
    + "  vCol = vec4(vec3(on * (1.0 - ph * 0.7) * uFade), 0.0);\n"
    + "  gl_Position = uViewProj * vec4(p, 1.0);\n"
    + "}\n"
    + "#else\n"
    + "vec3 mainPath(float s, vec4 A, vec4 B){\n"
    + "  vec3 p = mix(vec3(A.x + B.y, B.x, A.y), vec3(A.x, 0.0, A.y), s);\n"
    + "  float row = fract(A.z * 0.731);\n"
    + "  float pin = (1.0 - smoothstep(0.85, 1.0, s));\n"
    + "  p.x += (n1(s * 3.0, row) * 9.0 + n1(s * 15.0, row + 0.3) * 4.0 + n1(s * 43.0, row + 0.7) * 1.3) * pin * (B.x / 40.0);\n"
    + "  p.y += n1(s * 9.0, row + 0.6) * 1.5 * pin;\n"
    + "  return p;\n"
    + "}\n"
    + "void main(){\n"
    + "  int bolt = gl_InstanceID / 4;\n"
    + "  int branch = gl_InstanceID - bolt * 4;\n"
    + "  vec4 A = uBoltA[bolt], B = uBoltB[bolt];\n"
    + "  float s = aCorner.x;\n"
    + "  vec3 p;\n"
    + "  float width = B.z;\n"
    + "  float power = A.w;\n"
    + "  if (branch == 0) {\n"                        // main trunk
    + "    p = mainPath(s, A, B);\n"
    + "    width *= 1.0 - 0.6 * s;\n"
    + "    power *= smoothstep(0.0, 0.12, s);\n"        // fades in below the cloud
    + "  } else {\n"                                   // side forks off the trunk
    + "    float fb = float(branch);\n"
    + "    float s0 = 0.18 + 0.2 * fb + 0.1 * h1(A.z + fb);\n"
    + "    vec3 root = mainPath(s0, A, B);\n"
    + "    float sgn = h1(A.z * 3.1 + fb) > 0.5 ? 1.0 : -1.0;\n"
    + "    vec3 dir = normalize(vec3(sgn * (0.5 + h1(A.z + fb * 7.0)), -0.9, 0.0));\n"
    + "    float len = B.x * (0.16 + 0.22 * h1(A.z * 1.7 + fb));\n"
    + "    float row = fract(A.z * 0.37 + fb * 0.21);\n"
    + "    p = root + dir * (len * s);\n"
    + "    p.x += (n1(s * 7.0, row) * 0.35 + n1(s * 29.0, row + 0.2) * 0.1) * len * s;\n"
    + "    p.y += n1(s * 11.0, row + 0.5) * len * 0.12 * s;\n"
    + "    width *= 0.5 * (1.0 - s);\n"
    + "    power *= 0.5 * (1.0 - s * 0.7);\n"
    + "  }\n"
    + "  vec3 side = normalize(cross(vec3(0.0, -1.0, 0.0), uEye - p));\n"  // near-vertical bolts
    + "  p += side * (aCorner.y * width);\n"
    + "  vUv = aCorner;\n"
    + "  vCol = vec4(vec3(power * uFade), 0.0);\n"
    + "  gl_Position = uViewProj * vec4(p, 1.0);\n"
    + "}\n"
    + "#endif\n";

  /**
   * c is 1 on the strip centreline and 0 at its two edges, because vUv.y runs from -1 to +1 across
   * the strip. A soft halo plus a hot whitened core is scaled by vCol.r, the per-vertex power
   * times fade. The ARC variant uses a thinner core and a tighter halo. Alpha 0 keeps the bolt
   * additive.
   */
  private static final String BOLT_FS =
      "#version 300 es\n"
    + "precision highp float;\n"
    + "in vec2 vUv;\n"
    + "in vec4 vCol;\n"
    + "uniform vec3 uColA, uColB;\n"
    + "out vec4 o;\n"
    + "void main(){\n"
    + "  float c = 1.0 - abs(vUv.y);\n"
    + "#ifdef ARC\n"
    + "  float core = smoothstep(0.78, 0.96, c);\n"
    + "  float halo = c * c * c;\n"
    + "  o = vec4((uColA * (halo * 1.3) + mix(uColB, vec3(1.0), 0.6) * (core * 8.0)) * vCol.r, 0.0);\n"
    + "#else\n"
    + "  float core = smoothstep(0.45, 0.85, c);\n"
    + "  float halo = c * c;\n"
    + "  o = vec4((uColA * (halo * 2.0) + mix(uColB, vec3(1.0), 0.75) * (core * 11.0)) * vCol.r, 0.0);\n"
    + "#endif\n"
    + "}\n";

  // ===================== GL resources =====================
  private static final int COLOR_PARTICLE = 0, COLOR_FIXED = 1, COLOR_ACCENT = 2, COLOR_SUN = 3;
  /**
   * Mesh kinds select both the VAO and the instance-count rule in draw.
   */
  private static final int MESH_QUAD = 0;
  private static final int MESH_STRIP = 1;
  /**
   * Number of vec4 seeds uploaded; draw clamps quad instance counts to it so no instance reads
   * past the seed buffer.
   */
  private static final int SEEDS = 2048;
  /**
   * 28 segments give 29 vertex pairs, which is the 58 vertices that draw issues for strip layers.
   */
  private static final int STRIP_SEGMENTS = 28;

  /** Tumble vertex shader with the given variant defines. */
  private static String tumble(String defines) {
    // HEAD_VS goes first because it carries the #version line, which must open the source. The
    // variant defines follow the header and precede main, which is the only code that uses them.
    return HEAD_VS + defines + TUMBLE_VS;
  }

  /** Inserts defines right after the precision line of a shader source. */
  private static String fs(String shared, String archetypes) {
    // Fragment sources open with #version, so defines are spliced in after the precision line. If
    // that exact text is missing, replace changes nothing and the defines are silently lost.
    return shared.replace("precision highp float;\n", "precision highp float;\n" + archetypes);
  }

  /**
   * One compiled program with its cached uniform locations and its draw settings: which pass it
   * joins, which mesh it uses and where its colours come from.
   */
  private static final class Layer {
    GlUtil.Program program;
    int count;
    boolean cutout;
    /**
     * Every location is looked up for every program, and draw sets them all each frame whether or
     * not a given shader declares them.
     */
    int viewProj, right, up, eye, focus, time, fade, wind, colA, colB, lightDir, light, ambient;
    int boltA, boltB;
    /**
     * Quad layers scale their instance count by density and fade; strip layers do not.
     */
    int mesh = MESH_QUAD;
    /** Per-layer colour override (COLOR_*); colorA/colorB are pre-scaled for the layer. */
    int colors = COLOR_PARTICLE;
    float lightScale = 1f;
    /**
     * Filled only by fixed(); for COLOR_FIXED layers these replace the environment particle
     * colours.
     */
    float[] colorA, colorB;

    /**
     * Binding the uNoise sampler to unit 0 matches draw, which binds the noise texture to unit 0
     * before the first layer.
     */
    Layer(String name, String vs, String fs, int count, boolean cutout) {
      this.program = GlUtil.program(name, vs, fs);
      this.count = count;
      this.cutout = cutout;
      viewProj = program.u("uViewProj");
      right = program.u("uRight");
      up = program.u("uUp");
      eye = program.u("uEye");
      focus = program.u("uFocus");
      time = program.u("uTime");
      fade = program.u("uFade");
      wind = program.u("uWind");
      colA = program.u("uColA");
      colB = program.u("uColB");
      lightDir = program.u("uLightDir");
      light = program.u("uLight");
      ambient = program.u("uAmbient");
      boltA = program.u("uBoltA");
      boltB = program.u("uBoltB");
      program.sampler("uNoise", 0);
    }

    /**
     * Each packed RGB int is converted by GlUtil.linear into a three-float array and then
     * multiplied by its own scale. It returns this, so create can chain it onto the constructor.
     */
    Layer fixed(int colA, float scaleA, int colB, float scaleB) {
      this.colors = COLOR_FIXED;
      this.colorA = new float[3];
      this.colorB = new float[3];
      GlUtil.linear(colA, colorA);
      GlUtil.linear(colB, colorB);
      for (int i = 0; i < 3; i++) { colorA[i] *= scaleA; colorB[i] *= scaleB; }
      return this;
    }

    /**
     * Only switches the colour source; with COLOR_SUN, draw derives both colours from the
     * environment's sun light each frame.
     */
    Layer colors(int mode) { this.colors = mode; return this; }

    /**
     * Marks the layer as a bolt strip, drawn with the strip VAO at its full instance count.
     */
    Layer strip() { this.mesh = MESH_STRIP; return this; }
  }

  /**
   * Indexed by draw's element argument. Some layer objects, such as dust and motes, appear in
   * several slots and share one program.
   */
  private final Layer[][] elements = new Layer[8][];
  private int quadVao, stripVao;

  // Lightning bolt slots: A = ground x, ground z, seed, power; B = height, sky offset x, width.
  static final int BOLTS = 6, BOLT_BRANCHES = 4;
  /**
   * Six vec4 slots that match uBoltA[6] and uBoltB[6] in BOLT_VS. boltStart holds the time each
   * slot last struck.
   */
  private final float[] boltA = new float[BOLTS * 4], boltB = new float[BOLTS * 4], boltStart = new float[BOLTS];
  /**
   * Round-robin index; with six slots, the seventh strike reuses the slot of the first.
   */
  private int boltSlot;
  /**
   * Countdown in the same units as dt; the first strike comes once 0.6 of accumulated dt has
   * passed with positive intensity.
   */
  private float nextBolt = 0.6f;
  /**
   * The fixed seed gives the same strike sequence on every run. It is separate from the seed
   * generator in create.
   */
  private final Random random = new Random(7);

  /**
   * Requires a current GL context. It builds nineteen layers, fills the eight element slots, and
   * creates the corner, seed and strip buffers and their two VAOs.
   */
  void create() {
    // Leaves use the WIND variant, so their lifetime shrinks as wind rises; their colours come
    // from the environment.
    Layer leaves = new Layer("leaf", tumble("#define WIND\n#define SIZE 0.115\n#define WIDTH 0.6\n"),
        fs(TUMBLE_FS, "#define LEAF\n#define LIGHT_MAX 1.5\n"), 230, true);
    Layer leavesGreen = new Layer("leaf green", tumble("#define WIND\n#define SIZE 0.10\n#define WIDTH 0.6\n"),
        fs(TUMBLE_FS, "#define LEAF\n#define LIGHT_MAX 1.4\n"), 70, true).fixed(0x5fae3a, 1.0f, 0xb4d84a, 1.0f);
    // Without WIND, feathers take the falling-with-sway path and a slower spin.
    Layer feathers = new Layer("feather", tumble("#define SIZE 0.2\n#define WIDTH 0.3\n"),
        fs(TUMBLE_FS, "#define FEATHER\n#define LIGHT_MAX 1.0\n"), 190, true);
    Layer petals = new Layer("petal", tumble("#define SIZE 0.055\n#define WIDTH 0.8\n"),
        fs(TUMBLE_FS, "#define PETAL\n#define LIGHT_MAX 1.5\n"), 260, true).fixed(0xffb4d2, 1.0f, 0xff8fb8, 1.0f);
    // INTENSITY multiplies the additive colour, and RISE selects the short-lived rising ember
    // motion.
    Layer embers = new Layer("ember", HEAD_VS + "#define RISE\n#define INTENSITY 7.0\n" + GLOW_VS, GLOW_FS, 520, false);
    Layer emberRed = new Layer("ember red", HEAD_VS + "#define RISE\n#define INTENSITY 5.0\n" + GLOW_VS, GLOW_FS, 110, false)
        .fixed(0xff2a1e, 1.0f, 0xff6a3a, 1.0f);
    // Without RISE, motes drift laterally over an 8 to 15 second life.
    Layer motes = new Layer("mote", HEAD_VS + "#define INTENSITY 3.0\n" + GLOW_VS, GLOW_FS, 260, false);
    // Dust takes its colours from the sun light in draw instead of the environment particle
    // colours.
    Layer dust = new Layer("dust", HEAD_VS + "#define INTENSITY 1.6\n" + GLOW_VS, GLOW_FS, 140, false).colors(COLOR_SUN);
    Layer rain = new Layer("rain", HEAD_VS + "#define RAIN\n" + STREAK_VS, STREAK_FS, 800, false)
        .fixed(0x9aa8ff, 1.0f, 0x9aa8ff, 1.0f);
    Layer speed = new Layer("speed", HEAD_VS + "#define SPEED\n" + STREAK_VS, STREAK_FS, 300, false);
    Layer sparks = new Layer("spark", HEAD_VS + "#define SPARK\n" + STREAK_VS, STREAK_FS, 320, false);
    // METEOR is not tested by STREAK_VS, so the final #else branch, the distant meteor path, is
    // compiled.
    Layer meteors = new Layer("meteor", HEAD_VS + "#define METEOR\n" + STREAK_VS, STREAK_FS, 26, false);
    // SMOKE_VS splits instances into six trails with floor(aSeed.x * 6). aSeed.y places each puff
    // between head and tail, so 960 puffs spread over the six trails. FLAT 1.0 keeps the puffs
    // round.
    Layer serpent = new Layer("serpent", HEAD_VS + "#define SERPENT\n#define FLAT 1.0\n" + SMOKE_VS, SMOKE_FS, 960, false);
    // FLAT 0.34 squashes each mist billboard vertically.
    Layer mist = new Layer("mist", HEAD_VS + "#define FLAT 0.34\n" + SMOKE_VS, SMOKE_FS, 46, false);
    Layer mistDark = new Layer("mist dark", HEAD_VS + "#define FLAT 0.34\n" + SMOKE_VS, SMOKE_FS, 40, false)
        .fixed(0x1a0c0a, 1.0f, 0x4a1a10, 1.0f);
    // Crows are cut-out, so they draw only in the cutout pass.
    Layer crows = new Layer("crow", HEAD_VS + BIRD_VS, BIRD_FS, 46, true).fixed(0x050203, 1.0f, 0x050203, 1.0f);
    // BOLT_VS is self-contained and not prefixed with HEAD_VS. Its 24 instances are 6 bolts times
    // 4 branches, matching the shader's gl_InstanceID / 4 split into trunk and forks.
    Layer bolt = new Layer("bolt", BOLT_VS, BOLT_FS, BOLTS * BOLT_BRANCHES, false).strip();
    // ARC is inserted into both stages. Arcs time themselves from gl_InstanceID hashes and ignore
    // the bolt slots.
    Layer arc = new Layer("arc", BOLT_VS.replace("precision highp float;\n", "precision highp float;\n#define ARC\n"),
        fs(BOLT_FS, "#define ARC\n"), 26, false).strip();
    // Same shader source as sparks but a separate program with fewer instances, used by the storm
    // slot.
    Layer sparkStorm = new Layer("spark storm", HEAD_VS + "#define SPARK\n" + STREAK_VS, STREAK_FS, 110, false);

    // Each slot mixes cut-out and blended layers, and draw picks the ones that match the pass.
    elements[0] = new Layer[]{leaves, dust};
    elements[1] = new Layer[]{bolt, rain, sparkStorm};
    elements[2] = new Layer[]{speed, dust};
    elements[3] = new Layer[]{feathers, crows, emberRed};
    elements[4] = new Layer[]{arc, sparks, motes};
    elements[5] = new Layer[]{serpent, mist, motes};
    elements[6] = new Layer[]{petals, leavesGreen, dust};
    elements[7] = new Layer[]{embers, meteors, mistDark};

    int[] bufs = new int[2];
    GLES30.glGenBuffers(2, bufs, 0);
    int corners = bufs[0], seeds = bufs[1];
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, corners);
    // Four corners times two floats times four bytes gives 32 bytes. The order (-1,-1), (1,-1),
    // (-1,1), (1,1) draws the quad as a four-vertex triangle strip.
    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 8 * 4,
        GlUtil.floats(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}), GLES30.GL_STATIC_DRAW);
    // 2048 seeds times 16 bytes gives a 32768-byte direct, native-order buffer, as glBufferData
    // needs.
    FloatBuffer src = ByteBuffer.allocateDirect(SEEDS * 16).order(ByteOrder.nativeOrder()).asFloatBuffer();
    // The local generator shadows the field, and its fixed seed makes the per-instance seeds
    // identical across runs.
    Random random = new Random(1234);
    for (int i = 0; i < SEEDS * 4; i++) src.put(random.nextFloat());
    ((Buffer) src).position(0);
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, seeds);
    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, SEEDS * 16, src, GLES30.GL_STATIC_DRAW);

    // The corner and seed buffer ids live only in this VAO afterwards; nothing keeps them in a
    // field.
    quadVao = quadVao(corners, seeds);

    // Strip mesh: [along 0..1, side -1/+1] pairs.
    float[] strip = new float[(STRIP_SEGMENTS + 1) * 4];
    // Each step i writes a bottom and a top vertex at the same along-value; at i = 14, f = 0.5
    // with sides -1 and +1.
    for (int i = 0; i <= STRIP_SEGMENTS; i++) {
      float f = i / (float) STRIP_SEGMENTS;
      strip[i * 4] = f;
      strip[i * 4 + 1] = -1;
      strip[i * 4 + 2] = f;
      strip[i * 4 + 3] = 1;
    }
    // Reuses bufs; the corner and seed ids were already copied into locals.
    GLES30.glGenBuffers(1, bufs, 0);
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, bufs[0]);
    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, strip.length * 4, GlUtil.floats(strip), GLES30.GL_STATIC_DRAW);
    int[] vaos = new int[1];
    GLES30.glGenVertexArrays(1, vaos, 0);
    stripVao = vaos[0];
    // The strip VAO has only attribute 0. Bolt shaders get per-instance variation from
    // gl_InstanceID, not from seeds.
    GLES30.glBindVertexArray(stripVao);
    GLES30.glEnableVertexAttribArray(0);
    // The strip buffer bound above is still bound to GL_ARRAY_BUFFER, so the VAO records it here;
    // the stride is two floats, 8 bytes.
    GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 8, 0);
    GLES30.glBindVertexArray(0);

    // Sets a start far in the past. At time 0 a strike age of 100 is beyond the 0.85 + hold
    // envelope, so unused slots stay dark unless hold is very large.
    for (int i = 0; i < BOLTS; i++) boltStart[i] = -100;
  }

  /** Instanced-quad VAO: attribute 0 = corners, attribute 1 = per-instance seeds. */
  static int quadVao(int corners, int seeds) {
    int[] vaos = new int[1];
    GLES30.glGenVertexArrays(1, vaos, 0);
    GLES30.glBindVertexArray(vaos[0]);
    // Each glVertexAttribPointer captures the buffer bound at that moment, so each buffer is bound
    // just before its pointer call.
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, corners);
    GLES30.glEnableVertexAttribArray(0);
    GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 8, 0);
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, seeds);
    GLES30.glEnableVertexAttribArray(1);
    GLES30.glVertexAttribPointer(1, 4, GLES30.GL_FLOAT, false, 16, 0);
    // Divisor 1 advances the seed once per instance, while corners advance per vertex, so every
    // instance reuses the same four corners.
    GLES30.glVertexAttribDivisor(1, 1);
    // Unbinding stops later attribute calls elsewhere from changing this VAO.
    GLES30.glBindVertexArray(0);
    return vaos[0];
  }

  int quadVao() {
    return quadVao;
  }

  // ===================== Frame update =====================

  /** Spawns lightning strikes, updates each bolt's brightness and tracks the strongest flash. */
  void update(float time, float dt, float intensity, float originX, float originZ) {
    // flash is cleared first, so a frame with no lit bolt, or with zero intensity, reports no
    // flash.
    flash = 0;
    // With zero intensity the countdown, slots and stored bolt powers stay as they were.
    if (intensity <= 0) return;
    nextBolt -= dt;
    // At most one strike spawns per call, because the countdown is reset rather than carried over.
    if (nextBolt <= 0) {
      int slot = boltSlot;
      boltSlot = (boltSlot + 1) % BOLTS;
      boltStart[slot] = time;
      // Each strike lands 34-84 units beyond the origin; lateral spread and width grow with that distance.
      float distance = -34 - random.nextFloat() * 50;
      boltA[slot * 4] = originX + (random.nextFloat() * 2 - 1) * (-distance * 0.75f);
      boltA[slot * 4 + 1] = originZ + distance;
      // The seed from 0 to 100 picks the shader's noise rows, so each strike gets its own jag
      // pattern.
      boltA[slot * 4 + 2] = random.nextFloat() * 100;
      // The cloud height is 38 to 52, and the top is shifted sideways by up to ±12 from the ground
      // point.
      boltB[slot * 4] = 38 + random.nextFloat() * 14;
      boltB[slot * 4 + 1] = (random.nextFloat() * 2 - 1) * 12;
      boltB[slot * 4 + 2] = 0.28f - distance * 0.0055f;
      // There is a 30% chance of a follow-up within 0.12 to 0.32; otherwise the wait is 0.7 to
      // 3.0.
      nextBolt = random.nextFloat() < 0.3f ? 0.12f + random.nextFloat() * 0.2f
          : 0.7f + random.nextFloat() * 2.3f;                  // occasional quick follow-up strikes
    }
    for (int i = 0; i < BOLTS; i++) {
      float strike = time - boltStart[i];
      float on = 0;
      // Fully lit for hold + 0.1 after the strike, then a flickering exponential decay until 0.85
      // + hold; negative ages from a future start stay dark.
      if (strike >= 0 && strike < hold + 0.1f) on = 1;
      else if (strike >= 0 && strike < 0.85f + hold) {
        float g = strike - 0.1f - hold;
        // The flicker square-waves between 1.0 and 0.2. With hold 0 and a strike age of 0.3, g is
        // 0.2 and sin(8.8) > 0, so on = 1.0 * exp(-1) ≈ 0.37. At age 0.85, exp(-3.75) ≈ 0.02, so
        // the cut-off is nearly dark.
        float flicker = (float) Math.signum(Math.sin(g * 44.0)) * 0.4f + 0.6f;
        on = flicker * (float) Math.exp(-g * 5);
      }
      // Written into A.w, which the bolt shader reads as power.
      boltA[i * 4 + 3] = on;
      float contribution = on * intensity;
      // Strict > keeps the earlier slot on ties. The flash position is the ground point raised to
      // 60% of the bolt height. It changes only when some bolt contributes, so it keeps its last
      // value otherwise.
      if (contribution > flash) { flash = contribution; flashPosition[0] = boltA[i * 4]; flashPosition[1] = boltB[i * 4] * 0.6f; flashPosition[2] = boltA[i * 4 + 1]; }
    }
  }

  /** Forces the next bolt to start on the next update. */
  void strikeNow() {
    // Takes effect on the next update with positive intensity.
    nextBolt = 0;
  }

  /**
   * Defaults to 0, which gives a 0.1 fully lit window.
   */
  float hold;                          // extra time a strike stays fully lit
  float flash;                         // strongest bolt brightness times intensity this frame
  final float[] flashPosition = new float[3];  // position of the strongest strike

  /**
   * Scratch colours for COLOR_SUN layers, reused because each pair is uploaded before the next
   * layer overwrites it.
   */
  private final float[] tmpA = new float[3], tmpB = new float[3];

  /**
   * Draws the element's layers that belong to the requested pass: cut-out layers when
   * {@code cutout} is set, blended ones otherwise.
   *
   * @param opacityScale fade passed to the shaders; also scales the count of blended layers
   * @param density      scales the instance count; strip layers draw at full count and only fade
   */
  void draw(FrameContext frame, int element, float opacityScale, float density, boolean cutout,
            int noiseTexture, float originX, float originZ) {
    // An out-of-range element or a non-positive fade or density draws nothing.
    if (element < 0 || element >= elements.length || opacityScale <= 0 || density <= 0) return;
    Layer[] layers = elements[element];
    Environment environment = frame.environment;
    boolean bound = false;
    for (int l = 0; l < layers.length; l++) {
      Layer p = layers[l];
      // Each layer draws in only one pass, so calling draw once per pass renders every layer
      // exactly once.
      if (p.cutout != cutout) continue;
      // Bolt layers carry their own slot-based envelope and draw at full count.
      int instanceCount = p.mesh == MESH_STRIP ? p.count
          : Math.round(p.count * density * (cutout ? 1 : 0.35f + 0.65f * opacityScale));
      if (instanceCount <= 0) continue;
      // The noise texture is bound once, and only when at least one layer actually draws.
      if (!bound) { GlUtil.bindTexture(0, noiseTexture); bound = true; }
      p.program.use();
      GLES30.glUniformMatrix4fv(p.viewProj, 1, false, frame.viewProjection, 0);
      GLES30.glUniform3fv(p.right, 1, frame.cameraRight, 0);
      GLES30.glUniform3fv(p.up, 1, frame.cameraUp, 0);
      GLES30.glUniform3fv(p.eye, 1, frame.eye, 0);
      // The focus has y = 0; shaders add their own heights above the ground plane.
      GLES30.glUniform3f(p.focus, originX, 0, originZ);
      GLES30.glUniform1f(p.time, frame.time);
      GLES30.glUniform1f(p.fade, opacityScale);
      GLES30.glUniform1f(p.wind, environment.wind);
      float[] colA = environment.particleA, colB = environment.particleB;
      // Fixed colours replace the environment colours for this layer only.
      if (p.colors == COLOR_FIXED) { colA = p.colorA; colB = p.colorB; }
      else if (p.colors == COLOR_SUN) {
        // Adding 1e-3 keeps a black sun from dividing by zero. For a sun of (2, 1, 0.5), A is
        // about (1.0, 0.5, 0.25) and B is about (1.0, 0.75, 0.62).
        float peak = Math.max(environment.sunLight[0], Math.max(environment.sunLight[1], environment.sunLight[2])) + 1e-3f;
        for (int i = 0; i < 3; i++) {
          // Sun hue normalised to its brightest channel; B is a paler tint of it.
          tmpA[i] = environment.sunLight[i] / peak;
          tmpB[i] = tmpA[i] * 0.5f + 0.5f;
        }
        colA = tmpA;
        colB = tmpB;
      }
      GLES30.glUniform3fv(p.colA, 1, colA, 0);
      GLES30.glUniform3fv(p.colB, 1, colB, 0);
      // Tumble shaders use this direction to set how squarely a face meets the rim light.
      GLES30.glUniform3fv(p.lightDir, 1, frame.rimDirection, 0);
      // Rim light at 60% plus the lightning flash light, so strikes briefly brighten lit materials
      // such as leaves and smoke.
      GLES30.glUniform3f(p.light, frame.rimLight[0] * 0.6f + frame.flashLight[0],
          frame.rimLight[1] * 0.6f + frame.flashLight[1],
          frame.rimLight[2] * 0.6f + frame.flashLight[2]);
      GLES30.glUniform3f(p.ambient, frame.ambientSky[0] * 0.8f, frame.ambientSky[1] * 0.8f, frame.ambientSky[2] * 0.8f);
      if (p.mesh == MESH_STRIP) {
        // The bolt arrays are uploaded only when the program has a valid uBoltA location.
        if (p.boltA >= 0) {
          GLES30.glUniform4fv(p.boltA, BOLTS, boltA, 0);
          GLES30.glUniform4fv(p.boltB, BOLTS, boltB, 0);
        }
        GLES30.glBindVertexArray(stripVao);
        // Strip layers always draw every instance, as 58 vertices each, and rely on power and fade
        // for their envelope.
        GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLE_STRIP, 0, 58, instanceCount);
      } else {
        GLES30.glBindVertexArray(quadVao);
        // The clamp keeps instance indices within the 2048 uploaded seeds.
        GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLE_STRIP, 0, 4, Math.min(instanceCount, SEEDS));
      }
    }
  }
}

/*
 * Renders each frame of the scene for a GLSurfaceView. onSurfaceCreated builds the shared GL
 * objects and queues every renderable for creation. onDrawFrame runs frame(), which advances time,
 * the quality snapshot, the environment blend and the camera, and fills one reused FrameContext.
 * It then draws the shadow map, the mirrored reflection and the scene into the post chain's
 * offscreen target, and post renders the result to the screen. The first error goes through
 * fail(), after which frames only clear to black. Other threads call setQuality, setIdle and
 * presentAt and read busy and framesDrawn through a lock or volatile fields.
 */
package com.solsarex.port.s4l.gl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL stage: owns the GL resources shared by the scene and the
 * renderables, and draws one frame per call from the GL thread. Renderables
 * get their GL objects created and released here, on the GL thread.
 */
public final class Stage implements GLSurfaceView.Renderer {

  /**
   * Lab switches, zero by default.
   *
   * <p>Skip pass bits: 1 floor, 2 sky, 4 particles, 8 renderables, 0x10 turns
   * off the flag handed to the sky pass.
   */
  public int debugSkip;

  /**
   * Shadow pass bits: 1 re-attaching the depth texture each frame, 2 skipping
   * the polygon offset, 4 skipping the shadow GPU timer, 8 finishing each shadow
   * pass, 0x10 recreating the map once, 0x20 a colour plus depth map, 0x40
   * leaving the texture units bound, 0x80 clearing the colour image and blitting
   * it on screen, 0x100 masking colour writes in the shadow pass.
   */
  public int debugShadow;

  /** Make the next frame fail on purpose. */
  public boolean debugFail;

  /**
   * Smoothed CPU milliseconds of the frame's parts: setup, shadow and
   * reflection, scene, and post with presentation.
   */
  public final float[] cpuParts = new float[4];

  /**
   * Seconds a lowered ceiling of the dynamic scale lasts before adaptScale resets it to 1; it is
   * also the value dynamicHold returns to.
   */
  private static final float DYNAMIC_HOLD = 8.0f;
  /**
   * Counted frames (not idle, not forgiven) per judgement of the dynamic scale; adaptScale lowers
   * the scale only when at least 4 of these 24 were late.
   */
  private static final int DYNAMIC_WINDOW = 24;

  /** Depth-attachment invalidation list. */
  private static final int[] DEPTH_ONLY = { GLES30.GL_DEPTH_ATTACHMENT };


  /**
   * Column-major bias matrix that maps clip coordinates from -1..1 to 0..1, so x becomes
   * x*0.5+0.5; BIAS * lightViewProjection gives the shadow matrix that takes world points to
   * shadow-map texture coordinates.
   */
  private static final float[] BIAS = {
          0.5f, 0.0f, 0.0f, 0.0f,
          0.0f, 0.5f, 0.0f, 0.0f,
          0.0f, 0.0f, 0.5f, 0.0f,
          0.5f, 0.5f, 0.5f, 1.0f};

  /**
   * Attachment list for invalidating the colour image of the shadow framebuffer when it has one.
   */
  private static final int[] COLOR_ONLY =
          {GLES30.GL_COLOR_ATTACHMENT0};

  /**
   * Updated once per frame with dt and aspect; sceneCamera copies its matrices and axes into the
   * frame context.
   */
  public final Camera camera = new Camera();
  /**
   * Updated and drawn each frame; its seal amount, ink cover, flash strength and busy state also
   * feed the floor, the picture check and the busy flag.
   */
  public final SceneFx fx = new SceneFx();

  private final SkyFloor skyFloor = new SkyFloor();
  private final Particles particles = new Particles();
  private final PostChain post = new PostChain();
  private final GpuTimer timer = new GpuTimer();

  /**
   * Full-screen triangle shared by the sky and post passes.
   */
  private final GlUtil.ScreenTriangle triangle = new GlUtil.ScreenTriangle();

  /**
   * Target for the mirrored pass, sized each reflected frame to half the render size; its texture
   * is handed to the floor.
   */
  private final GlUtil.Target reflection = new GlUtil.Target();

  /**
   * One aggregate reused by every pass of the frame; pass is 0 for update, 1 for shadow, 2 for
   * reflection and 3 for the scene, and the view fields are overwritten per pass.
   */
  private final FrameContext frameContext = new FrameContext();

  private final Stats stats = new Stats();

  private final Host host;
  /**
   * Kept at least 1 by onSurfaceChanged, so the aspect ratio never divides by zero.
   */
  private int viewWidth = 1;
  private int viewHeight = 1;
  private String extensions = "";
  /**
   * Noise texture id, recreated with each GL context.
   */
  private int noise;

  /**
   * The frame reads quality; setQuality writes pendingQuality under its own lock, and frame copies
   * it over at frame start, so one frame never sees a half-written set.
   */
  private final Quality quality = new Quality();
  private final Quality pendingQuality = new Quality();
  private boolean qualityDirty;

  // Shadow map render target (created lazily for the current quality).
  private int shadowTexture;
  private int shadowColor;
  private int shadowFbo;
  /**
   * Edge of the current shadow map in texels; 0 makes ensureShadow rebuild. frame() declares a
   * local of the same name, so this field is reached there as this.shadowSize.
   */
  private int shadowSize;
  /**
   * 1x1 depth-compare texture handed out as the shadow texture when no shadow pass runs, so
   * renderables always have a valid texture to bind.
   */
  private int dummyShadow;
  /**
   * True when the shadow framebuffer has no colour image; compared with bit 0x20 to decide whether
   * to rebuild.
   */
  private boolean shadowDepthOnly;

  /**
   * Callbacks made from the GL thread: stageReady from onSurfaceCreated, stageStats from frame,
   * stageFailed from fail; displayRefreshRate sets the frame budget when no fps cap is set.
   */
  interface Host {
    float displayRefreshRate();

    void stageReady(String summary);

    void stageStats(Stats stats);

    void stageFailed(String summary);
  }

  // Environment interpolation and the per-frame uniform aggregate.
  private final Environment envFrom = Environment.of(0);
  private final Environment envTo = new Environment(envFrom);
  private final Environment env = new Environment(envFrom);
  /**
   * Blend progress from envFrom to envTo, 0 to 1; 1 means settled and no blending runs.
   */
  private float envT = 1.0f;
  private float envSeconds = 1.5f;
  /**
   * Element of the outgoing environment while a blend runs, -1 otherwise; it drives the particle
   * cross-fade and the lightning weight.
   */
  private int elementOld = -1;
  private int elementNew = envFrom.element;

  /**
   * renderables is the live list; toCreate and toRelease queue GL work that frame() performs at
   * the start of the next frame.
   */
  private final ArrayList<Renderable> renderables = new ArrayList<>();
  private final ArrayList<Renderable> toCreate = new ArrayList<>();
  private final ArrayList<Renderable> toRelease = new ArrayList<>();

  /**
   * Unit vectors recomputed each frame from the environment's azimuth and elevation angles by
   * direction().
   */
  final float[] sunDirection = new float[3];
  private final float[] keyDirection = new float[3];
  private final float[] shadowDirection = new float[3];

  /** Bounds of the main subject, maintained by {@link #frame}. */
  private float focusX, focusY = 0.9f, focusZ, focusRadius;
  private boolean hasFocus;

  /**
   * Scratch arrays reused every frame to avoid allocation on the GL thread.
   */
  private final float[] lightView = new float[16];
  private final float[] lightProjection = new float[16];
  private final float[] lightViewProjection = new float[16];
  private final float[] mirror = new float[16];
  private final float[] mirroredViewProjection = new float[16];
  private final float[] bounds = new float[4];
  private final float[] sunUv = new float[3];
  private final float[] clipPoint = new float[4];
  private final float[] worldPoint = new float[4];

  /**
   * Reports only the first failure; later calls return at once. Clearing ready makes onDrawFrame
   * clear to black from then on. A GlError shows its message alone; other throwables show their
   * class and message.
   */
  private void fail(String stage, Throwable error) {
    if (failed) {
      return;
    }
    failed = true;
    ready = false;
    String message =
        stage
            + ": "
            + (error instanceof GlUtil.GlError ? error.getMessage() : String.valueOf(error));
    Log.e("s4l", "stage failed, " + message, error);
    host.stageFailed(message);
  }

  /**
   * The mirror matrix is the identity with y scaled by -1, which reflects the world across the y =
   * 0 plane for the reflection pass.
   */
  Stage(Host host) {
    this.host = host;
    Matrix.setIdentityM(mirror, 0);
    mirror[5] = -1.0f;
  }

  /**
   * The copy takes effect at the start of the next frame, which also re-evaluates whether the GPU
   * timer is on.
   */
  public void setQuality(Quality quality) {
    synchronized (pendingQuality) {
      pendingQuality.set(quality);
      qualityDirty = true;
    }
  }

  /** True while the most recent frame still had something moving.
   * Safe to read from any thread. */
  public boolean busy() {
    return busy;
  }

  /** Total frames the GL thread has drawn. Safe to read from any thread. */
  public long framesDrawn() {
    return drawn;
  }

  /** Whether the host considers the loop idle. */
  void setIdle(boolean idle) {
    this.idle = idle;
  }

  /** Present the next frame at the given presentation time in nanoseconds. */
  void presentAt(long monotonicNanos) {
    presentAt = monotonicNanos;
  }

  public Quality quality() {
    return quality;
  }

  public Environment environment() {
    return env;
  }

  /**
   * The blend starts from the current env, so a transition that is interrupted continues from
   * where it was. seconds <= 0 snaps to the target and clears elementOld. Example: 2 seconds at 60
   * fps raises envT by about 0.0083 per frame, settling after about 120 frames.
   */
  public void setEnvironment(Environment target, float seconds) {
    envFrom.set(env);
    envTo.set(target);
    if (seconds <= 0f) {
      env.set(target);
      envT = 1f;
      elementOld = -1;
    } else {
      envT = 0f;
      envSeconds = seconds;
      elementOld = elementNew;
    }
    elementNew = target.element;
  }

  /**
   * Duplicates are ignored; GL objects are created at the start of the next frame through
   * onGlCreated.
   */
  public void add(Renderable renderable) {
    if (renderables.contains(renderable)) {
      return;
    }
    renderables.add(renderable);
    toCreate.add(renderable);
  }

  public void remove(Renderable renderable) {
    // A renderable removed before it was created on the GL thread holds no GL
    // resources, so it is only dropped from the pending list.
    if (renderables.remove(renderable) && !toCreate.remove(renderable)) {
      // Released at the start of the next frame, before any queued creations.
      toRelease.add(renderable);
    }
  }

  /**
   * Set the text shade of the post pass: a normalized direction, a length and
   * an intensity that fades it out.
   */
  public void setTextShade(float dx, float dz, float length, float intensity) {
    // Example: (3, 4) gives the direction (0.6, 0.8); a zero vector gives (0, 0). Intensity 1
    // stores 0 in shade[3], and 0.05 or less stores 0.95.
    float len = (float) Math.sqrt(dx * dx + dz * dz);
    post.shade[0] = len > 0f ? dx / len : 0f;
    post.shade[1] = len > 0f ? dz / len : 0f;
    post.shade[2] = length;
    post.shade[3] = 1f - GlUtil.clamp(intensity, 0.05f, 1f);
  }

  /** Pick the pixel format of the offscreen scene buffer. */
  public void setSceneFormat(String name) {
    post.setWantedFormat(name);
    post.formatChanged();
  }

  // Diagnostics: statistics and the GPU timer.
  private boolean statsWanted = true, timerWanted = true;

  public void setStatsEnabled(boolean on) {
    statsWanted = on;
    // The timer runs only if wanted and if either statistics or the dynamic scale uses its
    // readings.
    timer.setEnabled(timerWanted && (on || quality.dynamicScale));
  }

  public void setTimerEnabled(boolean on) {
    timerWanted = on;
    timer.setEnabled(timerWanted && (statsWanted || quality.dynamicScale));
  }

  /**
   * The next frames may be slow for reasons other than the device; the dynamic
   * scale ignores them.
   */
  public void expectHitch() {
    // Assigns 24 rather than taking the maximum, so it replaces any larger pending count such as
    // the 72 set by onSurfaceChanged.
    dynamicForgive = 24;
  }

  /** The GPU timer's rejected count. */
  public int timerRejected() {
    return timer.rejected;
  }

  /** Strike the lightning now. */
  public void strikeLightning() {
    particles.strikeNow();
  }

  /** Set the lightning hold time. */
  public void setLightningHold(float seconds) {
    particles.hold = seconds;
  }

  /** Noise texture shared with anything else that wants soft noise. */
  public int noiseTexture() {
    return noise;
  }

  /** World X of the main subject, for cameras. */
  public float focusX() {
    return focusX;
  }

  public float focusZ() {
    return focusZ;
  }

  // state
  private boolean ready;
  /**
   * Never cleared, so onSurfaceCreated also returns early in a later context and the stage stays
   * black.
   */
  private boolean failed;
  // Written by the host thread, read by the GL thread.
  private volatile boolean idle;
  // The newest drawn frame and the requested presentation time.
  private volatile long drawn;
  private volatile long presentAt;
  private volatile boolean busy = true;
  /**
   * 0 marks the first frame of a context, which then gets dt and frameMs of 0.
   */
  private long lastNanos;
  /**
   * Sum of the clamped dt values in seconds, so it lags wall time after stalls.
   */
  float time;
  private long frameNumber;

  @Override
  public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
    // Cleared first so that a frame arriving after a failed creation draws black.
    ready = false;
    if (failed) {
      return;
    }
    try {
      String version = GLES30.glGetString(GLES30.GL_VERSION);
      if (version == null || !version.contains("OpenGL ES 3")) {
        throw new GlUtil.GlError("OpenGL ES 3.0 is not there (" + version + ")");
      }
      String renderer = GLES30.glGetString(GLES30.GL_RENDERER);
      // String.valueOf keeps extensions non-null even if the query returns null.
      extensions = String.valueOf(GLES30.glGetString(GLES30.GL_EXTENSIONS));

      noise = ShaderLib.createNoiseTexture();
      triangle.create();
      skyFloor.create();
      particles.create();
      fx.create();
      post.create(extensions);
      timer.create(extensions);
      reflection.forget();
      shadowSize = 0;
      shadowColor = 0;
      // Objects from a previous context no longer exist; start clean.
      shadowTexture = 0;
      shadowFbo = 0;
      dummyShadow = depthTexture(1);

      // Every renderable gets its GL objects again in the new context.
      toCreate.clear();
      toRelease.clear();
      toCreate.addAll(renderables);

      // Errors here are only logged; creation still counts as successful.
      int code = GLES30.glGetError();
      if (code != GLES30.GL_NO_ERROR) {
        Log.w("s4l", "GL error after creation: 0x" + Integer.toHexString(code));
      }

      stats.renderer = renderer;
      stats.gpuTimer = timer.available;
      stats.format = post.sceneFormatName;
      lastNanos = 0;
      pictureBlack = 0;
      pictureChecks = 0;
      // The picture check starts 45 frames after each new context.
      pictureNext = frameNumber + 45;
      ready = true;

      host.stageReady(
          renderer
              + " | "
              + version
              + " | scene "
              + post.sceneFormatName
              + (timer.available ? " | timer" : ""));
    } catch (Throwable error) {
      fail("create", error);
    }
  }

  @Override
  public void onSurfaceChanged(GL10 glUnused, int width, int height) {
    // Sizes below 1 become 1; the render size is derived from these in frame().
    viewWidth = Math.max(1, width);
    viewHeight = Math.max(1, height);
    // Give the dynamic scale time to settle on the new size.
    dynamicForgive = Math.max(dynamicForgive, 72);
  }

  @Override
  public void onDrawFrame(GL10 glUnused) {
    // Covers the time before creation and after any failure.
    if (!ready || failed) {
      GLES30.glClearColor(0, 0, 0, 1);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
      return;
    }
    try {
      if (debugFail) {
        throw new GlUtil.GlError("lab: forced failure");
      }
      frame();
    } catch (Throwable error) {
      fail("frame", error);
    }
  }

  /**
   * Allocates an immutable square 16-bit depth texture with compare mode on, so a shadow sampler
   * returns the LEQUAL test against the reference depth. Linear filtering lets the sampler blend
   * neighbouring test results, and clamping keeps lookups outside the map on the edge texel. The
   * texture is unbound before returning.
   */
  private int depthTexture(int size) {
    int[] ids = new int[1];
    GLES30.glGenTextures(1, ids, 0);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ids[0]);
    GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_DEPTH_COMPONENT16, size, size);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D,
        GLES30.GL_TEXTURE_COMPARE_MODE,
        GLES30.GL_COMPARE_REF_TO_TEXTURE);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_COMPARE_FUNC, GLES30.GL_LEQUAL);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    return ids[0];
  }

  private void ensureShadow(int resolution) {
    // Bit 0x20 of debugShadow asks for a colour image beside the depth map;
    // depth-only is the default.
    boolean wantColor = (debugShadow & 0x20) != 0;
    // Rebuilds only when the size differs, no framebuffer exists, or the requested colour format
    // differs from the current one.
    if (shadowSize == resolution && shadowFbo != 0 && !wantColor == shadowDepthOnly) {
      return;
    }
    int[] ids = new int[1];
    // Storage is immutable, so a new size needs a new texture; the old framebuffer and textures
    // are deleted first.
    if (shadowFbo != 0) {
      ids[0] = shadowFbo;
      GLES30.glDeleteFramebuffers(1, ids, 0);
      ids[0] = shadowTexture;
      GLES30.glDeleteTextures(1, ids, 0);
      if (shadowColor != 0) {
        ids[0] = shadowColor;
        GLES30.glDeleteTextures(1, ids, 0);
        shadowColor = 0;
      }
    }
    shadowDepthOnly = !wantColor;
    shadowTexture = depthTexture(resolution);
    GLES30.glGenFramebuffers(1, ids, 0);
    shadowFbo = ids[0];
    // The shadow framebuffer stays bound when this returns; frame() binds it again anyway.
    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, shadowFbo);
    GLES30.glFramebufferTexture2D(
        GLES30.GL_FRAMEBUFFER,
        GLES30.GL_DEPTH_ATTACHMENT,
        GLES30.GL_TEXTURE_2D,
        shadowTexture,
        0);
    if (wantColor) {
      GLES30.glGenTextures(1, ids, 0);
      shadowColor = ids[0];
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, shadowColor);
      GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_R8, resolution, resolution);
      GLES30.glTexParameteri(
          GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
      GLES30.glTexParameteri(
          GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
      GLES30.glFramebufferTexture2D(
          GLES30.GL_FRAMEBUFFER,
          GLES30.GL_COLOR_ATTACHMENT0,
          GLES30.GL_TEXTURE_2D,
          shadowColor,
          0);
    } else {
      // With no colour image, draw and read buffers are set to none so no colour output is
      // expected.
      ids[0] = GLES30.GL_NONE;
      GLES30.glDrawBuffers(1, ids, 0);
      GLES30.glReadBuffer(GLES30.GL_NONE);
    }
    // An incomplete framebuffer throws, and the error reaches fail() through onDrawFrame.
    int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
    if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
      throw new GlUtil.GlError(
          "shadow map " + resolution + " incomplete: 0x" + Integer.toHexString(status));
    }
    shadowSize = resolution;
  }

  /**
   * Builds a unit vector with azimuth measured around Y from +Z toward +X and elevation above the
   * horizon; south negates Z. Examples: (0, 90) gives (0, 1, 0); (90, 0) gives (1, 0, 0); (0, 0)
   * with south gives (0, 0, -1).
   */
  private static void direction(float azimuthDeg, float elevationDeg, boolean south, float[] out) {
    double azimuth = Math.toRadians(azimuthDeg);
    double elevation = Math.toRadians(elevationDeg);
    out[0] = (float) (Math.sin(azimuth) * Math.cos(elevation));
    out[1] = (float) Math.sin(elevation);
    out[2] = (float) (Math.cos(azimuth) * Math.cos(elevation)) * (south ? -1f : 1f);
  }

  /**
   * Restores the main camera into the frame context after the shadow pass replaced view,
   * projection and viewProjection, and resets the mirrored state and winding.
   */
  private void sceneCamera() {
    System.arraycopy(camera.view, 0, frameContext.view, 0, 16);
    System.arraycopy(camera.projection, 0, frameContext.projection, 0, 16);
    System.arraycopy(camera.viewProjection, 0, frameContext.viewProjection, 0, 16);
    System.arraycopy(camera.eye, 0, frameContext.eye, 0, 3);
    System.arraycopy(camera.right, 0, frameContext.cameraRight, 0, 3);
    System.arraycopy(camera.up, 0, frameContext.cameraUp, 0, 3);
    System.arraycopy(camera.forward, 0, frameContext.cameraForward, 0, 3);
    frameContext.mirrored = false;
    frameContext.frontFace = GLES30.GL_CCW;
  }

  private void frame() {
    long now = System.nanoTime();
    // dt is clamped to 0.1 s so a stall cannot jump the animation; for example, a 2 s pause
    // advances only 0.1 s. frameMs stays unclamped for the dynamic scale.
    float dt = lastNanos == 0 ? 0f : (now - lastNanos) * 1e-9f;
    dt = Math.min(dt, 0.1f);
    float frameMs = lastNanos == 0 ? 0f : (now - lastNanos) * 1e-6f;
    lastNanos = now;
    time += dt;
    frameNumber++;

    // Snapshot the quality settings for this frame.
    synchronized (pendingQuality) {
      if (qualityDirty) {
        quality.set(pendingQuality);
        qualityDirty = false;
        timer.setEnabled(timerWanted && (statsWanted || quality.dynamicScale));
      }
    }
    Quality q = quality;

    if (envT < 1f) {
      // Example: envSeconds 1.5 and dt 0.0167 add about 0.011 per frame; at 1 the old element is
      // dropped so only the new particles remain.
      envT = Math.min(1f, envT + dt / envSeconds);
      Environment.mix(envFrom, envTo, GlUtil.smooth(envT), env);
      if (envT >= 1f) {
        elementOld = -1;
      }
    }
    cloudScroll += env.cloudSpeed * dt;

    direction(env.sunAzimuth, env.sunElevation, true, sunDirection);
    direction(env.keyAzimuth, env.keyElevation, false, keyDirection);
    direction(env.shadowAzimuth, env.shadowElevation, true, shadowDirection);

    float aspect = viewWidth / (float) viewHeight;
    camera.update(dt, aspect);

    // Lifecycle and renderable preparation.
    for (int i = 0; i < toRelease.size(); i++) {
      toRelease.get(i).onGlReleased();
    }
    toRelease.clear();
    for (int i = 0; i < toCreate.size(); i++) {
      toCreate.get(i).onGlCreated(this);
    }
    toCreate.clear();

    hasFocus = false;
    for (int i = 0; i < renderables.size() && !hasFocus; i++) {
      // bounds holds centre x, y, z and radius; the first renderable that reports bounds wins.
      if (renderables.get(i).bounds(bounds)) {
        focusX = bounds[0];
        focusY = bounds[1];
        focusZ = bounds[2];
        focusRadius = bounds[3];
        hasFocus = true;
      }
    }
    if (!hasFocus) {
      focusX = camera.target[0];
      focusZ = camera.target[2];
      focusY = 0.9f;
      focusRadius = 1.2f;
    }

    // Element 1 fades in with envT and out with 1 - envT; leaving element 1 at envT 0.25 gives
    // 0.75, and with no blend running it is 1 or 0.
    float lightningStrength =
        (elementNew == 1 ? envT : 0f) + (elementOld == 1 ? 1f - envT : 0f);
    particles.update(time, dt, q.particles > 0 ? lightningStrength : 0f, focusX, focusZ);
    flash = particles.flash;
    fx.update(time, dt);

    frameContext.time = time;
    frameContext.dt = dt;
    frameContext.frameNumber = frameNumber;
    frameContext.quality = q;
    frameContext.environment = env;
    System.arraycopy(keyDirection, 0, frameContext.keyDirection, 0, 3);
    System.arraycopy(env.keyLight, 0, frameContext.keyLight, 0, 3);
    System.arraycopy(sunDirection, 0, frameContext.rimDirection, 0, 3);
    if (frameContext.rimDirection[1] < 0.3f) {
      // Keep the rim light above the horizon even when the sun is low.
      frameContext.rimDirection[1] = 0.3f;
      // 0.09 is 0.3 squared, the forced y. Example: sun (1, 0, 0) becomes (1, 0.3, 0) / 1.044,
      // about (0.958, 0.287, 0).
      float len =
          (float)
              Math.sqrt(
                  frameContext.rimDirection[0] * frameContext.rimDirection[0]
                      + 0.09f
                      + frameContext.rimDirection[2] * frameContext.rimDirection[2]);
      frameContext.rimDirection[0] /= len;
      frameContext.rimDirection[1] /= len;
      frameContext.rimDirection[2] /= len;
    }
    System.arraycopy(env.rimLight, 0, frameContext.rimLight, 0, 3);
    System.arraycopy(env.ambientSky, 0, frameContext.ambientSky, 0, 3);
    System.arraycopy(env.ambientGround, 0, frameContext.ambientGround, 0, 3);
    System.arraycopy(env.accent, 0, frameContext.accent, 0, 3);
    System.arraycopy(shadowDirection, 0, frameContext.shadowDirection, 0, 3);
    // Flash direction from the focus toward the strike position.
    float fx2 = particles.flashPosition[0] - focusX;
    float fy2 = particles.flashPosition[1];
    float fz2 = particles.flashPosition[2] - focusZ;
    float flen = (float) Math.sqrt(fx2 * fx2 + fy2 * fy2 + fz2 * fz2);
    // A strike at the focus leaves no usable direction, so straight up is used instead.
    if (flen > 0.01f) {
      frameContext.flashDirection[0] = fx2 / flen;
      frameContext.flashDirection[1] = fy2 / flen;
      frameContext.flashDirection[2] = fz2 / flen;
    } else {
      frameContext.flashDirection[0] = 0f;
      frameContext.flashDirection[1] = 1f;
      frameContext.flashDirection[2] = 0f;
    }
    // Bluish-white flash light scaled by the flash strength.
    frameContext.flashLight[0] = flash * 0.75f * 1.3f;
    frameContext.flashLight[1] = flash * 0.7f * 1.3f;
    frameContext.flashLight[2] = flash * 1.0f * 1.3f;
    for (int i = 0; i < 3; i++) {
      // Fog colour is the horizon colour plus half the haze.
      frameContext.fogColor[i] = env.horizon[i] + env.haze[i] * 0.5f;
    }
    frameContext.fogDensity = env.fogDensity;
    // Defaults for a frame without a shadow pass; the shadow pass overwrites them.
    frameContext.shadows = false;
    frameContext.shadowTexture = dummyShadow;
    frameContext.shadowTexel = 1f;

    int renderWidth = renderSize(viewWidth, q);
    int renderHeight = renderSize(viewHeight, q);
    frameContext.viewportWidth = renderWidth;
    frameContext.viewportHeight = renderHeight;
    frameContext.pass = 0;
    sceneCamera();

    // Snapshot of the count for the passes; debug bit 8 later sets it to 0, which skips every
    // later renderable loop this frame.
    int active = renderables.size();
    for (int i = 0; i < active; i++) {
      renderables.get(i).update(frameContext);
    }

    // Baseline GL state that every pass below assumes.
    GLES30.glEnable(GLES30.GL_DEPTH_TEST);
    GLES30.glDepthFunc(GLES30.GL_LEQUAL);
    GLES30.glDepthMask(true);
    GLES30.glDisable(GLES30.GL_BLEND);
    GLES30.glEnable(GLES30.GL_CULL_FACE);
    GLES30.glCullFace(GLES30.GL_BACK);
    GLES30.glFrontFace(GLES30.GL_CCW);
    GLES30.glColorMask(true, true, true, true);

    // Shadow map pass.
    long cpuStart = System.nanoTime();
    int shadowSize = q.shadowSize();
    // The shadow pass needs a shadow size above 0 and at least one renderable.
    if (shadowSize > 0 && active > 0) {
      if ((debugShadow & 0x4) == 0) {timer.begin(0);}
      // One-shot lab bit: it clears itself and zeroes the stored size, so ensureShadow rebuilds
      // the map this frame.
      if ((debugShadow & 0x10) != 0) {
        debugShadow &= ~0x10;
        this.shadowSize = 0;
      }
      ensureShadow(shadowSize);
      // Unbinding units 4 down to 0 keeps the shadow texture from being bound for sampling while
      // it is the depth attachment being written.
      if ((debugShadow & 0x40) == 0) {
        for (int unit = 4; unit >= 0; unit--) {
          GlUtil.bindTexture(unit, 0);
        }
      }

      // Ortho half-size covering the subject with margin; a focus radius of 2 gives 2.9, and small
      // subjects get at least 1.6.
      float radius = Math.max(1.6f, focusRadius * 1.45f);
      Matrix.setLookAtM(
          lightView, 0,
          focusX + shadowDirection[0] * 12f,
          focusY + shadowDirection[1] * 12f,
          focusZ + shadowDirection[2] * 12f,
          focusX, focusY, focusZ, 0f, 1f, 0f);
      // The eye sits 12 units from the focus, so near 1 and far 24 cover from 11 units in front of
      // the focus to 12 behind it.
      Matrix.orthoM(lightProjection, 0, -radius, radius, -radius, radius, 1f, 24f);
      Matrix.multiplyMM(lightViewProjection, 0, lightProjection, 0, lightView, 0);

      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, shadowFbo);
      if ((debugShadow & 0x1) != 0) {
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT,
            GLES30.GL_TEXTURE_2D, shadowTexture, 0);
      }
      GLES30.glViewport(0, 0, shadowSize, shadowSize);
      // Invalidating the colour image before drawing tells the driver its old contents need not be
      // loaded.
      if (!shadowDepthOnly) {GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1, COLOR_ONLY, 0);}
      GLES30.glClearDepthf(1f);
      // 0x80 also clears the colour image so the blit shows it; colour writes
      // are masked for a depth-only map or with 0x100.
      boolean clearColor =
              (debugShadow & 0x80) != 0 && !shadowDepthOnly;
      boolean maskColor =
              shadowDepthOnly || (debugShadow & 0x100) != 0;
      if (clearColor) {
        GLES30.glClearColor(0f, 0f, 0f, 1f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
      } else {
        GLES30.glClear(GLES30.GL_DEPTH_BUFFER_BIT);
      }
      if (maskColor) {
        GLES30.glColorMask(false, false, false, false);
      }
      // Slope-scaled polygon offset pushes shadow-caster depth back so surfaces do not shadow
      // themselves.
      if ((debugShadow & 0x2) == 0) {
        GLES30.glEnable(GLES30.GL_POLYGON_OFFSET_FILL);
        GLES30.glPolygonOffset(2f, 4f);
      }
      frameContext.pass = 1;
      System.arraycopy(lightView, 0, frameContext.view, 0, 16);
      System.arraycopy(lightProjection, 0, frameContext.projection, 0, 16);
      System.arraycopy(lightViewProjection, 0, frameContext.viewProjection, 0, 16);
      frameContext.viewportWidth = frameContext.viewportHeight = shadowSize;
      for (int i = 0; i < active; i++) {
        renderables.get(i).drawShadow(frameContext);
      }
      GLES30.glDisable(GLES30.GL_POLYGON_OFFSET_FILL);
      GLES30.glColorMask(true, true, true, true);
      // Depth survives for the sample; the colour image is not needed any more.
      if (!shadowDepthOnly && !clearColor) {GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1, COLOR_ONLY, 0);}

      if ((debugShadow & 0x8) != 0) {GLES30.glFinish();}
      // Maps world points to shadow-map coordinates; for example a 1024 map gives a shadowTexel of
      // 1/1024.
      Matrix.multiplyMM(frameContext.shadowMatrix, 0, BIAS, 0, lightViewProjection, 0);
      frameContext.shadows = true;
      frameContext.shadowTexture = shadowTexture;
      frameContext.shadowTexel = 1f / shadowSize;
    }
    // Submit shadow work before the reflection and scene work.
    timer.begin(8);
    GLES30.glFlush();

    // The reflection needs effects on and something to reflect.
    boolean reflect = q.effects >= 1 && active > 0;
    if (reflect) {
      timer.begin(1);
      // Half the render size, at least 8 pixels per axis.
      reflection.ensure(Math.max(8, renderWidth / 2), Math.max(8, renderHeight / 2),
              GLES30.GL_RGBA8, 16, true);
      reflection.bind();
      GLES30.glClearColor(0f, 0f, 0f, 0f);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
      sceneCamera();
      // viewProjection * mirror flips world y before the normal camera projection, which reverses
      // triangle winding, hence the clockwise front face for this pass.
      Matrix.multiplyMM(mirroredViewProjection, 0, camera.viewProjection, 0, mirror, 0);
      System.arraycopy(mirroredViewProjection, 0, frameContext.viewProjection, 0, 16);
      frameContext.pass = 2;
      frameContext.mirrored = true;
      frameContext.frontFace = GLES30.GL_CW;
      frameContext.viewportWidth = reflection.width;
      frameContext.viewportHeight = reflection.height;
      GLES30.glFrontFace(GLES30.GL_CW);
      for (int i = 0; i < active; i++) {
        renderables.get(i).drawReflection(frameContext);
      }
      GLES30.glFrontFace(GLES30.GL_CCW);
      // Only the reflection's colour texture is read later, so its depth is discarded.
      GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1, DEPTH_ONLY, 0);
    }

    long reflectionDone = System.nanoTime();
    timer.begin(2);
    // Bit 0x10 of debugSkip turns this flag off for drawSky below.
    boolean attrSky = (debugSkip & 0x10) == 0;
    skyFloor.renderSkyTexture(this, frameContext, noise, camera, triangle,
            renderWidth, renderHeight, q.depthOfField() ? 3 : 2,
            post.hdr() && post.floatTargets);

    // The scene target follows the render size, which the dynamic scale can change from frame to
    // frame.
    post.prepareScene(renderWidth, renderHeight);
    post.scene.bind();
    GLES30.glClearColor(0f, 0f, 0f, 1f);
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
    sceneCamera();
    frameContext.pass = 3;
    frameContext.viewportWidth = renderWidth;
    frameContext.viewportHeight = renderHeight;

    // The reflection texture counts only when reflect is true; the 0.55 weight applies only with
    // real focus bounds.
    if ((debugSkip & 1) == 0)
      skyFloor.drawFloor(
            this,
            frameContext,
            this.noise,
            reflection.texture,
            reflect,
            focusX,
            focusZ,
            focusRadius * 0.45f,
            hasFocus ? 0.55f : 0.0f,
            1.0f - fx.sealAmount());
    if ((debugSkip & 8) != 0) {active = 0;}
    for (int i = 0; i < active; i++) {
      renderables.get(i).drawOpaque(frameContext);
    }

    float density =
            (debugSkip & 4) != 0 ? 0f : q.particleDensity();
    // With no blend running the old set weighs 0 and the new set 1; during a blend they weigh 1 -
    // s and s, where s = smooth(envT).
    float oldWeight = elementOld == -1 ? 0f : 1f - GlUtil.smooth(envT);
    float newWeight = elementOld == -1 ? 1f : GlUtil.smooth(envT);

    // Both sets are drawn here with true and again in the blended phase below with false; face
    // culling is off for them.
    if (density > 0f) {
      GLES30.glDisable(GLES30.GL_CULL_FACE);
      particles.draw(
          frameContext, elementOld, oldWeight, density, true, noise, focusX, focusZ);
      particles.draw(
          frameContext, elementNew, newWeight, density, true, noise, focusX, focusZ);
      GLES30.glEnable(GLES30.GL_CULL_FACE);
    }

    // Smoke is drawn without face culling.
    GLES30.glDisable(GLES30.GL_CULL_FACE);
    fx.drawSmoke(frameContext, noise, particles.quadVao());

    GLES30.glEnable(GLES30.GL_CULL_FACE);

    // Outlines are drawn with front faces culled.
    if (active > 0) {
      GLES30.glCullFace(GLES30.GL_FRONT);
      for (int i = 0; i < active; i++) {
        renderables.get(i).drawOutline(frameContext);
      }
      GLES30.glCullFace(GLES30.GL_BACK);
    }

    if ((debugSkip & 2) == 0) {skyFloor.drawSky(this, frameContext, noise, camera.inverseViewProjection, triangle, attrSky);}

    // ONE, ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending. Depth writes are off so
    // transparent layers do not hide one another; both settings are undone after the particles.
    GLES30.glEnable(GLES30.GL_BLEND);
    GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
    GLES30.glDepthMask(false);
    fx.drawSeal(frameContext, noise);
    for (int i = 0; i < active; i++) {
      renderables.get(i).drawTransparent(frameContext);
    }
    GLES30.glDisable(GLES30.GL_CULL_FACE);
    if (density > 0f) {
      particles.draw(frameContext, elementOld, oldWeight, density, false, noise,
              focusX, focusZ);
      particles.draw(frameContext, elementNew, newWeight, density, false, noise,
              focusX, focusZ);
    }
    GLES30.glEnable(GLES30.GL_CULL_FACE);
    GLES30.glDisable(GLES30.GL_BLEND);
    GLES30.glDepthMask(true);

    long sceneDone = System.nanoTime();

    // The post pass works in screen space and needs the sun projected.
    worldPoint[0] = camera.eye[0] + sunDirection[0] * 100f;
    worldPoint[1] = camera.eye[1] + sunDirection[1] * 100f;
    worldPoint[2] = camera.eye[2] + sunDirection[2] * 100f;
    worldPoint[3] = 1f;
    Matrix.multiplyMV(clipPoint, 0, camera.viewProjection, 0, worldPoint, 0);
    // w at or below 0.01 means the sun is behind the camera, so its weight is 0.
    if (clipPoint[3] > 0.01f) {
      float ndcX = clipPoint[0] / clipPoint[3];
      float ndcY = clipPoint[1] / clipPoint[3];
      sunUv[0] = ndcX * 0.5f + 0.5f;
      sunUv[1] = ndcY * 0.5f + 0.5f;
      // Weight 1.6 - 0.7 * max(|ndcX|, |ndcY|), clamped to 0..1: full up to 0.857 from the centre,
      // 0.9 at the screen edge, and 0 beyond about 2.29.
      sunUv[2] =
          GlUtil.clamp(
              (1.6f - Math.max(Math.abs(ndcX), Math.abs(ndcY)) * 0.7f),
              0f,
              1f);
    } else {
      sunUv[2] = 0f;
    }

    // Camera screen speed scaled for the post pass.
    float drift = dt * 0.6f;
    post.render(
        this, frameContext, q, camera, viewWidth, viewHeight, sunUv,
        camera.screenSpeedX * drift / aspect, camera.screenSpeedY * drift, fx, noise,
        triangle, timer);

    // Lab: blit the shadow map's colour image into a corner of the screen.
    if ((debugShadow & 0x80) != 0 && shadowFbo != 0 && !shadowDepthOnly
            && this.shadowSize > 0) {
      GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, shadowFbo);
      GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
      GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
      // The tile is half the shorter side of the view.
      int tile = Math.min(viewWidth, viewHeight) / 2;
      GLES30.glBlitFramebuffer(0, 0, this.shadowSize, this.shadowSize,
              0, 0, tile, tile, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
      GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    // May throw; onDrawFrame then routes the error to fail().
    checkPicture();

    timer.frameEnd();

    // Read once and reset to 0 so each requested time applies to one frame only; errors from the
    // presentation-time call are swallowed.
    long statNow = presentAt;
    if (statNow != 0) {
      presentAt = 0;
      try {
                EGLExt.eglPresentationTimeANDROID(EGL14.eglGetCurrentDisplay(),
                        EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), statNow);
      } catch (Throwable t) {
      }
    }

    drawn = frameNumber;

    long phaseEnd = System.nanoTime();
    final float shr = 0.1f;
    // Exponential smoothing, 10% toward the newest value each frame; a 4 ms part followed by an 8
    // ms frame moves to 4.4 ms.
    cpuParts[0] += ((cpuStart -now) * 1E-6f - cpuParts[0]) * shr;
    cpuParts[1] += ((reflectionDone - cpuStart) * 1E-6f - cpuParts[1]) * shr;
    cpuParts[2] += ((sceneDone - reflectionDone) * 1E-6f - cpuParts[2]) * shr;
    cpuParts[3] += ((phaseEnd - sceneDone) * 1E-6f - cpuParts[3]) * shr;

    // Busy while anything is still moving; read from other threads.
    boolean moving = envT < 1f || camera.moving()
            || fx.busy(time) || post.barsMoving(q) || flash > 0f;
    for (int i = 0; !moving && i < renderables.size(); i++) {
      moving = renderables.get(i).busy();
    }
    busy = moving;

    long postDone = System.nanoTime();
    cpuNanos += postDone - now;
    statsFrames++;

    if (q.dynamicScale) {
      // Frame budget in milliseconds from the cap or the display refresh rate.
      float budget =
              1000f / Math.max(10f, q.fpsCap > 0 ? q.fpsCap : host.displayRefreshRate());
      // Environment blends and changes of the idle state forgive at least 4 frames.
      if (envT < 1f || idle != dynamicWasIdle) {
        dynamicForgive = Math.max(dynamicForgive, 4);
      }
      dynamicWasIdle = idle;
      // Forgiven frames reset the window, so a judgement always covers 24 clean frames.
      if (dynamicForgive > 0) {
        dynamicForgive--;
        dynamicLate = 0;
        dynamicFrames = 0;
      } else if (!idle) {
        dynamicFrames++;
        // Late means more than 1.4 times the budget, for example over 23.3 ms at 60 Hz.
        if (frameMs > budget * 1.4f) {
          dynamicLate++;
        }
        if (dynamicFrames >= DYNAMIC_WINDOW) {
          adaptScale(q, budget, dynamicLate);
          dynamicLate = 0;
          dynamicFrames = 0;
        }
      }
    } else {
      // With the dynamic scale off, renderSize uses the plain render scale.
      dynamic = 1f;
      dynamicLate = 0;
      dynamicFrames = 0;
    }

    // statsStart 0 means the first window starts now.
    if (statsStart == 0) {statsStart = now;}
    // Statistics are reported about once a second.
    if (now - statsStart >= 1_000_000_000L) {
      if (statsWanted) {
        // Example: 58 frames in 1.02 s gives about 56.9 fps.
        stats.fps = statsFrames * 1e9f / (now - statsStart);
        stats.cpuMs = cpuNanos / (float) statsFrames * 1e-6f;
        stats.gpuMs = timer.totalMs;
        System.arraycopy(timer.ms, 0, stats.gpuStageMs, 0, 9);
        // Render width over view width, so it includes both the render scale and the dynamic
        // factor.
        stats.scale = renderWidth / (float) viewWidth;
        stats.dynamic = dynamic;
        stats.renderWidth = renderWidth;
        stats.renderHeight = renderHeight;
        stats.viewWidth = viewWidth;
        stats.viewHeight = viewHeight;
        stats.cap = q.fpsCap;
        stats.idle = idle;
        stats.format = post.sceneFormatName;
        stats.environment = env.name;
        host.stageStats(stats);
      }
      // The window resets even when statistics are not wanted.
      statsStart = now;
      statsFrames = 0;
      cpuNanos = 0;
    }
  }

  /** Three checks of sample pixels; three all-black frames count as a failure. */
  private int pictureChecks, pictureBlack;
  /**
   * Overwritten in onSurfaceCreated to 45 frames after the context starts.
   */
  private long pictureNext = 45;
  /**
   * Reused direct buffer for reading one RGBA pixel.
   */
  private final ByteBuffer pixel = ByteBuffer.allocateDirect(4);

  /**
   * Samples a 4 x 4 grid at 20, 40, 60 and 80% of the width and 26, 42, 58 and 74% of the height,
   * stopping at the first pixel that is not black. At most three checks run per context, 40 frames
   * apart, and three black results throw.
   */
  private void checkPicture() {
    if (pictureChecks >= 3 || frameNumber < pictureNext) {
      return;
    }
    // Ink cover, a flash or an environment blend can darken the picture, so the check waits rather
    // than spending one of its three tries.
    if (fx.inkCover > 0.01f || fx.flashStrength > 0.01f || envT < 1f) {
      pictureNext = frameNumber + 12;  // wait for the cover and flash to clear
      return;
    }
    pictureNext = frameNumber + 40;
    pictureChecks++;
    boolean black = true;
    for (int i = 0; i < 16 && black; i++) {
      // Example: i = 5 samples 40% of the width and 42% of the height.
      int x = (int) (viewWidth * (0.2f + (i % 4) * 0.2f));
      int y = (int) (viewHeight * (0.26f + (i / 4) * 0.16f));
      ((Buffer) pixel).position(0);
      GLES30.glReadPixels(x, y, 1, 1, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixel);
      // A pixel counts as black when each of R, G and B is at most 2 of 255.
      black &=
          (pixel.get(0) & 0xff) <= 2 && (pixel.get(1) & 0xff) <= 2 && (pixel.get(2) & 0xff) <= 2;
    }
    if (black) {pictureBlack++;}
    if (pictureChecks == 3) {
      Log.i("s4l", "stage: picture check, " + pictureBlack + " of 3 frames all black");
      if (pictureBlack == 3) {throw new GlUtil.GlError("the stage draws a black picture");}
    }
  }

  /** Resolution contract: floor 32, ceiling 8192 per axis. */
  private int renderSize(int n, Quality q) {
    // Example: a 1080-pixel axis with render scale 0.75 and dynamic 0.8 gives 648; the render
    // scale is first clamped to 0.1..2.
    return Math.max(
            32, Math.min(Math.round(n * (GlUtil.clamp(q.renderScale, 0.1f, 2f) * dynamic)), 8192));
  }

  /**
   * Judges one window of frames. The scale drops when at least 4 frames were late and the GPU time
   * is unknown or above 62% of the budget; without a measured GPU overshoot, two such windows in a
   * row are needed. It climbs 6% only after calm windows (at most 1 late frame) and not past the
   * ceiling set by the last drop. Any change forgives 10 frames.
   */
  private void adaptScale(Quality q, float budget, int late) {
    boolean attrGpu = timer.available && timer.totalMs > 0;
    float attrFrame = attrGpu ? timer.totalMs : 0f;
    float scale = dynamic;
    // time is in seconds, so the ceiling lasts dynamicHold seconds after the drop that set it.
    if (time - dynamicCeilingTime > dynamicHold) {
      // The ceiling from an old drop expires after the hold time.
      dynamicCeiling = 1.0f;
    }
    // Late frames count only when the GPU time is unknown or near the budget.
    boolean sat = !attrGpu || attrFrame > budget * 0.62f;
    boolean down = late >= 4 && sat;
    boolean up;
    if (down) {
      // Without a measured GPU overshoot, two late windows in a row are needed.
      up = attrGpu && attrFrame > budget;
      if (!up && ++dynamicLateRun < 2) {
        down = false;
      }
    } else {
      up = false;
      dynamicLateRun = 0;
    }
    if (down) {
      dynamicLateRun = 0;
      // Pixel count goes with the square of the scale, hence the square root. Example: budget
      // 16.67 ms and GPU 20 ms give sqrt(14.17 / 20), about 0.842; without overshoot the factor is
      // 0.93.
      float factor = up ? GlUtil.clamp((float) Math.sqrt(budget * 0.85f / attrFrame), 0.80f, 0.93f) : 0.93f;
      scale = dynamic * factor;
      // A drop that follows a climb doubles the hold, up to 64 seconds; otherwise the hold returns
      // to 8.
      dynamicHold = dynamicClimbed ? Math.min(64.0f, dynamicHold * 2.0f) : DYNAMIC_HOLD;
      dynamicClimbed = false;
      dynamicCeiling = scale;
      dynamicCeilingTime = time;
      dynamicCalm = 0;
    } else if (late <= 1) {
      dynamicCalm++;
      if (dynamicClimbed && dynamicCalm >= 12) {
        dynamicClimbed = false;
        dynamicHold = DYNAMIC_HOLD;
      }
      if (scale < 1f) {
        // Example: 0.8 becomes 0.848, never above 1.
        float next = Math.min(1f, scale * 1.06f);
        // With GPU time near the budget, for example at least about 10.6 ms for a 16.67 ms budget,
        // a climb needs 5 calm windows and must stay within the ceiling; otherwise 2 calm windows
        // are enough.
        boolean prove = !attrGpu || attrFrame * 1.13f >= budget * 0.72f;
        if (prove) {
          if (dynamicCalm < 5 || next > dynamicCeiling + 0.001f) {
            next = scale;
          } else {
            dynamicClimbed = true;
          }
        } else if (dynamicCalm < 2) {
          next = scale;
        }
        if (next != scale) {
          dynamicCalm = 0;
          scale = next;
        }
      }
    }
    // The floor is the quality minimum clamped to 0.25..1, so a minimum of 0.1 still keeps the
    // scale at 0.25 or above.
    scale = GlUtil.clamp(scale, GlUtil.clamp(q.dynamicMinimum, 0.25f, 1f), 1f);
    if (scale != dynamic) {
      dynamic = scale;
      // Ignore the frames right after the change.
      dynamicForgive = Math.max(dynamicForgive, 10);
    }
  }

  /**
   * CPU nanoseconds summed over the current statistics window.
   */
  private long cpuNanos;
  private long statsStart;
  private int statsFrames;
  /**
   * Copied from the particles each frame; any value above 0 keeps the stage busy.
   */
  float flash;
  float cloudScroll;

  // Dynamic resolution scale state.
  private float dynamic = 1.0f;
  /**
   * Highest scale allowed to climb to, set at the last drop and reset to 1 after dynamicHold
   * seconds.
   */
  private float dynamicCeiling = 1.0f;
  private float dynamicCeilingTime;
  private float dynamicHold = 8.0f;
  /**
   * True after a climb; a drop that follows it doubles the hold.
   */
  private boolean dynamicClimbed;
  private boolean dynamicWasIdle;
  /**
   * Consecutive calm windows since the last change.
   */
  private int dynamicCalm;
  /**
   * Frames still to ignore before late frames are counted again.
   */
  private int dynamicForgive;
  private int dynamicFrames;
  private int dynamicLate;
  /**
   * Consecutive late windows without a measured GPU overshoot; the second one allows the drop.
   */
  private int dynamicLateRun;

  /**
   * One instance is filled about once a second and handed to the host, so the host sees later
   * writes to the same object.
   */
  public static final class Stats {
    public static final String[] STAGE_NAMES = GpuTimer.NAMES;

    public float fps, cpuMs, gpuMs, scale, dynamic;
    public int renderWidth,
            renderHeight,
            viewWidth,
            viewHeight,
            cap;
    /**
     * Nine entries, matching the nine values copied from the GPU timer.
     */
    public final float[] gpuStageMs = new float[9];
    public boolean gpuTimer, idle;
    public String format = "", renderer = "", environment = "";
  }
}

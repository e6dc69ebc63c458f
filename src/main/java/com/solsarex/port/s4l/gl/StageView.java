package com.solsarex.port.s4l.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Host for {@link Stage}: owns the GL surface, drives it off the VSYNC, and forwards touch and
 * gyroscope input to the camera. Every scene mutation is funnelled through {@link #run(Job)} so it
 * lands on the GL thread.
 */
public class StageView extends GLSurfaceView implements Stage.Host {

    /**
     * All three callbacks are posted through the main-thread handler.
     */
    public interface Listener {
        /** Called on the main thread once, as the stage becomes drawable. */
        void onReady(String summary);

        /** Called on the main thread with frame-pacing figures. */
        void onStats(Stage.Stats stats);

        /** Called on the main thread if the GL stage could not start; the message is user-facing. */
        void onFailure(String message);
    }

    /** Marks the scene as active, so the idle frame rate is not used for a while. */
    public void poke() {
        // Written from any thread; only the tick reads it.
        lastActivityNanos = System.nanoTime();
    }

    /** A unit of work for the GL thread, run against the {@link Stage}. */
    public interface Job {
        void run(Stage stage);
    }

    /** Owns the scene; only ever touched on the render (GL) thread. */
    private final Stage stage = new Stage(this);

    /** Callbacks are dispatched here so the activity never has to post to itself. */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Listener listener;

    private volatile boolean failed;
    private String failureReason;

    /** Set on the main thread once the posted failure callback has run. */
    private boolean failurePosted;

    private final Quality quality = new Quality();

    /** When anything last changed the scene (used only to detect idleness, not to drive anything). */
    private volatile long lastActivityNanos = System.nanoTime();

    /** Whether the tick is currently choosing the idle rate, so entering it can be told once. */
    private boolean idleNow;

    /** The panel's real rate, sampled on the main thread so the loop never has to ask. */
    private float refreshRate = 60f;

    /** How many ticks since the refresh rate was last sampled. */
    private int rateCheck;

    /** Whether a paced frame at 30 fps or below is given a present time. */
    public volatile boolean pacedPresent = true;

    private volatile boolean attached;
    private volatile boolean resumed;

    private int pointers;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private boolean touchEnabled = true;

    private SensorManager sensors;
    private Sensor gyroscope;
    private boolean gyroWanted = true;
    private boolean gyroOn;
    private long lastGyroNanos;

    /** The surface rate most recently requested, so it is not re-asked sixty times a second. */
    private int surfaceRate = -1;

    /** Drives rendering at fps_cap holding the rate the panel is actually on. */
    private final Choreographer choreographer = Choreographer.getInstance();

    /** Instant of the last painted frame; advanced per grant, or reset to "now" on a late one. */
    private long lastFrameNanos;

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                stage.expectHitch();
            }
        });
        poke();
        startTicking();
        applyGyro();
    }

    @Override
    public void onPause() {
        // The flag is cleared and the tick removed before the GL thread pauses, so the loop asks
        // for no frames while paused.
        resumed = false;
        choreographer.removeFrameCallback(tick);
        applyGyro();
        super.onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        Display display = getDisplay();
        if (display != null) {
            refreshRate = display.getRefreshRate(); // main thread: safe
        }
        startTicking();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        choreographer.removeFrameCallback(tick);
        super.onDetachedFromWindow();
    }

    private void startTicking() {
        // Removing first keeps at most one callback posted, so repeated resume or attach never
        // doubles the tick.
        choreographer.removeFrameCallback(tick);
        // onResume and onAttachedToWindow both call this; only the later of the two actually
        // starts the chain.
        if (resumed && attached && !failed) {
            choreographer.postFrameCallback(tick);
        }
    }

    /**
     * The loop. Runs at the display's rate but draws at fps_cap: a grant that lands inside one frame
     * period is skipped, and the next owed frame is drawn on whichever grant first carries it.
     */
    private final Choreographer.FrameCallback tick = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!resumed || !attached || failed) {
                return; // chain ends; resume/attach restart it
            }
            // The next grant is posted before any work, so an early return below skips only this
            // tick; only the guard above ends the chain.
            choreographer.postFrameCallback(this);

            // Resampled every 120 ticks, about two seconds at 60 Hz.
            if (++rateCheck >= 120) { // the panel can switch rates under us
                rateCheck = 0;
                Display display = getDisplay();
                if (display != null) {
                    refreshRate = display.getRefreshRate();
                }
            }

            int fps;
            int idle;
            float idleSeconds;
            // Copied under the lock so one tick works from a consistent set while setQuality may
            // run on another thread.
            synchronized (quality) {
                fps = quality.fpsCap;
                idle = quality.idleFps;
                idleSeconds = quality.idleSeconds;
            }

            // Decide whether this is an idle tick, and tell the stage only when that changes.
            boolean wantIdle = idle > 0 && !stage.busy()
                    && (System.nanoTime() - lastActivityNanos) * 1e-9f > idleSeconds
                    && (fps <= 0 || fps > idle);
            // Idle is chosen only when it lowers the rate. A cap at or below idle_fps, a busy
            // stage, or any change within idleSeconds keeps it off.
            if (wantIdle != idleNow) {
                idleNow = wantIdle;
                stage.setIdle(wantIdle);
            }
            if (idleNow) {
                // Idle: drop the effective rate, but never move the panel.
                fps = idle;
            }
            // The 1 Hz margin lets a cap equal to a fractional panel rate count as uncapped; a cap
            // of 60 on a 59.94 Hz panel draws every grant.
            if (fps <= 0 || fps >= refreshRate - 1f) {
                // Uncapped or at the panel's rate: every grant draws.
                lastFrameNanos = frameTimeNanos;
                requestRender();
                return;
            }

            long period = 1_000_000_000L / fps;

            // Due once the period, less half a refresh, has passed.
            long slack = (long) (1_000_000_000L / refreshRate);
            // Due once the gap reaches one period less half a refresh, so vsync jitter cannot push
            // a frame a whole grant late. At 30 fps on a 60 Hz panel the period is 33,333,333 ns
            // and the slack 16,666,666 ns, so a frame is due from 25,000,000 ns: the 16.7 ms grant
            // skips and the 33.3 ms grant draws. Once due, the grid moves by exactly one period,
            // unless the gap exceeds two periods (66.7 ms at 30 fps).
            if (frameTimeNanos - lastFrameNanos < period - slack / 2) {
                return; // not due yet
            }

            // After a stall, resume the grid from now rather than firing the missed frames back
            // to back.
            lastFrameNanos = (frameTimeNanos - lastFrameNanos > period * 2) ? frameTimeNanos
                    : lastFrameNanos + period;

            // Stamp when this frame should appear; only at 30 fps or below.
            if (pacedPresent && fps <= 30) {
                // The frame is stamped to appear one and a half periods after this vsync: 50 ms
                // ahead at 30 fps, 75 ms at 20 fps.
                stage.presentAt(frameTimeNanos + period + period / 2);
            }
            requestRender();
        }
    };

    /** Dispatches {@link Listener#onStats} on the main thread; reused (single-threaded handler). */
    private final Runnable statsRunnable = () -> {
        Listener current = this.listener;
        if (current != null) {
            Stage.Stats stats = this.pendingStats;
            if (stats != null) {
                current.onStats(stats);
            }
        }
    };
    /** Latest stats for the pending dispatch; written on the GL thread, read on the main thread. */
    private Stage.Stats pendingStats;

    public StageView(Context c) {
        super(c);
        // Shaders are dumped only when a dump_shaders directory exists in the external files dir.
        try {
            File ext = c.getExternalFilesDir(null);
            GlUtil.shaderDump = (ext != null && new File(ext, "dump_shaders").isDirectory())
                    ? new File(ext, "shaders") : null;
        } catch (Exception e) {
            GlUtil.shaderDump = null;
        }
        // GLES 3.0+ is required for the scene shaders.
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        int glVersion = am == null ? 0 : am.getDeviceConfigurationInfo().reqGlEsVersion;
        // reqGlEsVersion holds the major version in the upper 16 bits, so 0x00030000 is ES 3.0.
        if (glVersion < 0x00030000) {
            // No listener can be set yet inside the constructor; setListener replays the stored
            // reason.
            fail("OpenGL ES 3.0 is not supported (0x" + Integer.toHexString(glVersion) + ")");
            // fall through: keep a (blank) surface.
        }

        // The context factory and config chooser must be set before setRenderer starts the GL
        // thread, and setRenderMode only works after it.
        setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new ConfigChooser()); // RGB8
        setPreserveEGLContextOnPause(true);
        setRenderer(stage);

        setRenderMode(RENDERMODE_WHEN_DIRTY);
        stage.setQuality(quality);

        sensors = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;

        // Each newly created surface gets its frame rate requested afresh.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Forgetting the last request makes the new surface get asked even when the cap is
                // unchanged.
                surfaceRate = -1;
                applySurfaceRate();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // A failure from before the listener was set is reported now.
        if (failed && failurePosted && listener != null) {
            String reason = failureReason;
            if (reason != null) {
                main.post(() -> listener.onFailure(reason));
            }
        }
    }

    public boolean failed() {
        return failed;
    }

    /** The camera, for composing (framing / fit pose is camera state, set up front). */
    public Camera camera() {
        return stage.camera;
    }

    /** Runs {@code job} on the GL thread. */
    public void run(Job job) {
        queueEvent(() -> job.run(stage));
        // While paced the loop requests the render itself.
        if (!resumed || !attached) {
            requestRender();
        }
    }

    /**
     * Sets the performance knobs. Safe to call with the same value repeatedly.
     */
    public void setQuality(Quality quality) {
        synchronized (this.quality) {
            this.quality.set(quality);
        }
        stage.setQuality(quality);
        // Posted so that surfaceRate is only ever read and written on the main thread.
        main.post(this::applySurfaceRate);
        poke();
    }

    /** The quality block currently in effect. */
    public Quality quality() {
        // A copy taken under the lock, so callers cannot change the shared block outside it.
        synchronized (quality) { return new Quality(quality); }
    }

    /** Swaps the lighting preset (GL thread). */
    public void setEnvironment(Environment environment, float intensity) {
        // The copy is taken on the caller's thread, so later edits to the caller's object do not
        // reach the queued job.
        Environment copy = new Environment(environment);
        poke();
        run((stage) -> stage.setEnvironment(copy, intensity));
    }
    public void setEnvironment(int preset, float intensity) {
        setEnvironment(Environment.of(preset), intensity);
    }

    /** Adds a renderable to the stage on the GL thread. */
    public void add(Renderable renderable) {
        poke();
        run((stage) -> stage.add(renderable));
    }

    /** Removes a renderable from the stage (run on the GL thread via the queue). */
    public void remove(Renderable renderable) {
        run((stage) -> stage.remove(renderable));
    }

    /** Tunes how much of the scene the screen is asked to show (see {@link Camera#setFraming}). */
    public void setFraming(float targetWidth, float maxHeight) {
        stage.camera.setFraming(targetWidth, maxHeight);
        poke();
    }

    /** Sets the flat tint the text draws in (GL thread). */
    public void setTextShade(float r, float g, float b, float alpha) {
        run((s) -> s.setTextShade(r, g, b, alpha));
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        stage.camera.setUserControl(enabled);
    }

    /**
     * Gyroscope steering, on by default. Applied on the main thread.
     */
    public void setGyro(boolean enabled) {
        gyroWanted = enabled;
        main.post(this::applyGyro);
    }

    /** Turns the stage's periodic stats report on/off. */
    public void setStatsEnabled(boolean enabled) {
        run((s) -> s.setStatsEnabled(enabled));
    }

    /** Frames drawn so far. */
    public long framesDrawn() {
        return stage.framesDrawn();
    }

    private void applyGyro() {
        boolean want = gyroWanted && resumed && gyroscope != null && !failed;
        if (want == gyroOn) {
            return;
        }
        gyroOn = want;
        if (want) {
            lastGyroNanos = 0; // the first sample has no interval
            sensors.registerListener(gyroListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensors.unregisterListener(gyroListener);
        }
    }

    /** Asks the surface for the capped frame rate, only when the cap has changed. */
    private void applySurfaceRate() {
        int fps;
        synchronized (quality) {
            fps = quality.fpsCap;
        }
        int aim = fps;
        if (aim == surfaceRate) {
            return;
        }
        try {
            Surface surface = getHolder().getSurface();
            if (surface == null || !surface.isValid()) {
                return; // the next surfaceCreated re-asks
            }
            // Surface.setFrameRate exists only from API 30; a negative cap is clamped to 0.
            if (Build.VERSION.SDK_INT >= 30) {
                // 0: no preference.
                surface.setFrameRate(Math.max(0, aim), Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
            // Recorded on older API levels too, so the same cap is not retried on every call.
            surfaceRate = aim;
        } catch (RuntimeException ignored) {
            // The next surface tries again.
        }
    }

    /** Touch steers the camera: drag to turn, pinch to zoom. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        poke();
        Camera camera = stage.camera;
        // Drag deltas are divided by the shorter side, which is at least 1 so a view with no size
        // cannot divide by zero. On a 1080 x 2400 view, a 540 px drag becomes 0.5.
        float scale = Math.max(1, Math.min(getWidth(), getHeight()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointers = 1;
                lastX = event.getX();
                lastY = event.getY();
                camera.touchDown();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointers = event.getPointerCount();
                lastSpan = span(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    // Spans of 10 px or less are skipped, because a ratio against near-touching
                    // fingers jumps the zoom: going from 4 px to 40 px would be a factor of 10.
                    if (lastSpan > 10f && span > 10f) {
                        camera.pinch(span / lastSpan);
                    }
                    lastSpan = span;
                } else if (pointers == 1) {
                    camera.drag((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointers = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointers = 0;
                camera.touchUp();
                break;
            default:
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private final SensorEventListener gyroListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A lastGyroNanos of 0 marks no previous sample, so the first event gives dt 0 and is
            // dropped below.
            float dt = lastGyroNanos == 0 ? 0f : (event.timestamp - lastGyroNanos) * 1e-9f;
            lastGyroNanos = event.timestamp;
            // A sample after a gap carries the whole gap; integrating that would jump the view,
            // so a stale interval is dropped.
            if (dt <= 0f || dt > 0.1f) {
                return;
            }
            // Remap the device axes to the screen's for the current rotation.
            Display display = getDisplay();
            int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
            float sx = event.values[0];
            float sy = event.values[1];
            float yaw;
            float pitch;
            if (rotation == Surface.ROTATION_90) {
                yaw = sx;
                pitch = sy;
            } else if (rotation == Surface.ROTATION_270) {
                yaw = -sx;
                pitch = -sy;
            } else if (rotation == Surface.ROTATION_180) {
                yaw = -sy;
                pitch = sx;
            } else {
                yaw = sy;
                pitch = -sx;
            }
            // Gyroscope rates are in radians per second; the camera takes degrees.
            stage.camera.gyro((float) Math.toDegrees(yaw), (float) Math.toDegrees(pitch), dt);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void fail(String message) {
        // Only the first failure is kept and reported; later messages are dropped.
        if (failed) {
            return;
        }
        failed = true;
        failureReason = message;
        // Posted because fail also arrives from the GL thread through stageFailed. applyGyro then
        // sees failed and unregisters the sensor.
        main.post(() -> {
            failurePosted = true;
            choreographer.removeFrameCallback(tick);
            applyGyro();
            Listener current = listener;
            if (current != null) {
                current.onFailure(message);
            }
        });
    }

    @Override
    public void stageReady(String summary) {
        main.post(() -> {
            Listener current = listener;
            if (current != null) {
                current.onReady(summary);
            }
        });
    }

    @Override
    public void stageFailed(String message) {
        fail(message);
    }

    @Override
    public void stageStats(Stage.Stats stats) {
        // Render thread → hand the value to the main thread; the runnable is reused.
        pendingStats = stats;
        // Several posts may queue before the main thread runs. Each run delivers whatever was
        // stored last, so a report can repeat and intermediate ones can be skipped.
        main.post(statsRunnable);
    }

    @Override
    public float displayRefreshRate() {
        return refreshRate;
    }

    // --- EGL configuration ---------------------------------------------------------------------

    /** ES 3 context, falling back to ES 2. */
    private final class ContextFactory implements EGLContextFactory {
        /**
         * EGL10 does not define EGL_CONTEXT_CLIENT_VERSION, so its value is given here.
         */
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[] {EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE});
            if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                // The failed attempt's error is cleared so it is not left pending when the ES 2
                // attempt runs.
                egl.eglGetError(); // clear
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            }
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Picks an 8-bit-per-channel RGB config, ES3-renderable if possible, else ES2, else any.
     */
    private static final class ConfigChooser implements EGLConfigChooser {
        private static final int EGL_OPENGL_ES2_BIT = 0x4;
        private static final int EGL_OPENGL_ES3_BIT = 0x40;

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] configSpec;
            int[] renderableQualities = {EGL_OPENGL_ES3_BIT, EGL_OPENGL_ES2_BIT, 0};
            int[] value = new int[1];
            for (int renderableQuality : renderableQualities) {
                if (renderableQuality != 0) {
                    configSpec = new int[] {
                            EGL10.EGL_RED_SIZE, 8,
                            EGL10.EGL_GREEN_SIZE, 8,
                            EGL10.EGL_BLUE_SIZE, 8,
                            EGL10.EGL_RENDERABLE_TYPE, renderableQuality,
                            EGL10.EGL_NONE};
                } else {
                    configSpec = new int[] {
                            EGL10.EGL_RED_SIZE, 8,
                            EGL10.EGL_GREEN_SIZE, 8,
                            EGL10.EGL_BLUE_SIZE, 8,
                            EGL10.EGL_NONE};
                }
                int[] count = new int[1];
                // The first call only counts the matches; the array for the second call is sized
                // from that count.
                if (!egl.eglChooseConfig(display, configSpec, null, 0, count) || count[0] <= 0) {
                    egl.eglGetError(); // clear
                    continue;
                }
                EGLConfig[] configs = new EGLConfig[count[0]];
                if (!egl.eglChooseConfig(display, configSpec, configs, configs.length, count)
                        || count[0] <= 0) {
                    egl.eglGetError(); // clear
                    continue;
                }
                EGLConfig best = null;
                int bestScore = Integer.MAX_VALUE;
                for (int i = 0; i < count[0]; i++) {
                    int redSize = attribute(egl, display, configs[i], EGL10.EGL_RED_SIZE, value);
                    int greenSize = attribute(egl, display, configs[i], EGL10.EGL_GREEN_SIZE, value);
                    int blueSize = attribute(egl, display, configs[i], EGL10.EGL_BLUE_SIZE, value);
                    // eglChooseConfig also returns configs with more than 8 bits a channel, so
                    // only exact 8-bit ones are scored. A failed attribute query reads as 0, which
                    // also excludes the config.
                    if (redSize != 8 || greenSize != 8 || blueSize != 8) {
                        continue;
                    }
                    // Prefer the fewest alpha, depth and stencil bits, and above all no samples.
                    int score = attribute(egl, display, configs[i], EGL10.EGL_ALPHA_SIZE, value)
                            + attribute(egl, display, configs[i], EGL10.EGL_DEPTH_SIZE, value)
                            + attribute(egl, display, configs[i], EGL10.EGL_STENCIL_SIZE, value)
                            + attribute(egl, display, configs[i], EGL10.EGL_SAMPLES, value) * 16;
                    // For example, alpha 8, depth 24, stencil 8 and no samples scores 40, while
                    // alpha 0, depth 16, stencil 0 and 4 samples scores 80. On a tie the earlier
                    // config is kept.
                    if (score < bestScore) {
                        bestScore = score;
                        best = configs[i];
                    }
                }
                if (best != null) {
                    return best;
                }
                // With no exact 8-bit match, the first config of this pass is used and the next
                // renderable type is not tried.
                return configs[0];
            }
            throw new IllegalArgumentException("no EGL configuration with 8 bits a channel");
        }

        private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config,
                int attribute, int[] value) {
            return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
        }
    }
}

package com.solsarex.port.s4l.gl;

import android.opengl.Matrix;

import java.util.Arrays;

/**
 * A camera that spring-follows commanded poses, with two return paths after the
 * user lets go (inertia, then return-to-stay springs), bounded pan/tilt/zoom,
 * gyro parallax, idle drift and a shake. It also publishes the view basis and
 * the screen-space speed of the view.
 *
 * Moves ease with smootherstep and take the shortest-arc yaw (always a path
 * under 180°).
 */
public final class Camera {

    /** camera pose: target, distance, yaw°, pitch°, fov° */
    public static final class Pose {
        /**
         * A new Camera starts from these defaults: target height 1, distance 4.2, pitch 4°, fov
         * 36°.
         */
        public float targetX, targetY = 1, targetZ;
        public float distance = 4.2f, yaw, pitch = 4, fov = 36;
        public Pose() {}
        public Pose(float targetX, float targetY, float targetZ,
                    float distance, float yawDeg, float pitchDeg, float fovDeg) {
            this.targetX = targetX;
            this.targetY = targetY;
            this.targetZ = targetZ;
            this.distance = distance;
            this.yaw = yawDeg;
            this.pitch = pitchDeg;
            this.fov = fovDeg;
        }
        /**
         * Pose holds no framing; callers of moveTo and snapTo keep their framing separately.
         */
        public void set(Pose o) {
            targetX = o.targetX;
            targetY = o.targetY;
            targetZ = o.targetZ;
            distance = o.distance;
            yaw = o.yaw;
            pitch = o.pitch;
            fov = o.fov;
        }
    }

    // --- spring state: [targetX,Y,Z, distance, yaw, pitch, fov, frameX, frameY] ---
    private static final int TX = 0, TY = 1, TZ = 2, DIST = 3, YAW = 4, PITCH = 5, FOV = 6;
    /**
     * Channels below FRAME_X are eased by moves. The two framing channels are set directly and
     * skip the easing.
     */
    private static final int FRAME_X = 7, FRAME_Y = 8, N = 9;

    private final float[] from = new float[N];
    private final float[] to = new float[N];   // tracked goal (commanded or stay)
    private final float[] goal = new float[N];  // eased-along-move goal actually sent
    private final float[] value = new float[N];
    private final float[] vel = new float[N];
    /**
     * Used as the spring rate k for the pose channels only; the framing channels use a fixed 5.
     */
    private float stiffness = 9f;

    private float moveT, moveDuration;
    private static final float NEAR = 0.1f, FAR = 700f;

    // --- user control / return-to-stay ---
    private boolean userControl = true;
    private float userYaw, userPitch, userZoom; // current return-spring pull, toward stay
    private float userYawVel, userPitchVel, userZoomVel;
    private float userYawSpeed, userPitchSpeed;  // deg/s — sampled velocity for the fling throw
    /**
     * Starts far past any return delay, so a fresh camera is not counted as moving.
     */
    private float sinceTouch = 100f;
    private float returnDelay = 1.6f;

    // --- bounded pan/tilt/zoom windows ---
    private float yawRange = 55f, pitchUp = 22f, pitchDown = 14f;
    /**
     * Zoom bounds work in log space. Zoom-in 0.55 caps userZoom at -ln(0.45) ≈ 0.80, so distance
     * can shrink to 0.45×. Zoom-out 0.30 lets it grow to 1.3×. zoomIn must stay below 1.
     */
    private float zoomIn = 0.55f, zoomOut = 0.30f;

    // --- gyro parallax + idle drift ---
    private float gyroYaw, gyroPitch, gyroYawSmooth, gyroPitchSmooth;
    private boolean touching;
    private float drift = 1f, driftTime;

    // --- gyro parallax: separate amplitude, default 1.0 ---
    private float gyroAmount = 1f;

    // --- shake ---
    private float shakeAmp, shakeDur, shakeT;

    // --- output matrices ---
    public final float[] view = new float[16];
    public final float[] projection = new float[16];
    public final float[] viewProjection = new float[16];
    public final float[] inverseViewProjection = new float[16];
    public final float[] eye = new float[3];
    public final float[] target = new float[3];

    // Camera basis, published as explicit axis vectors taken from the rotation
    // rows of the view matrix built in update().
    public final float[] right = new float[3];
    public final float[] up = new float[3];
    public final float[] forward = new float[3];

    /** distance toward the target (the dolly) */
    public float focusDistance;
    public float fovDegrees;

    /** screen-space speed of the view, in fovs per second */
    public float screenSpeedX, screenSpeedY;
    private float lastYaw, lastPitch;
    /**
     * Set again by snapTo, so a jump is never reported as screen speed.
     */
    private boolean first = true;

    private final float[] scratch = new float[16];
    private final float[] one = new float[3];

    public Camera() {
        write(new Pose(), to);
        System.arraycopy(to, 0, from, 0, N);
        System.arraycopy(to, 0, goal, 0, N);
        System.arraycopy(to, 0, value, 0, N);
    }

    private static void write(Pose p, float[] s) {
        s[TX] = p.targetX;
        s[TY] = p.targetY;
        s[TZ] = p.targetZ;
        s[DIST] = p.distance;
        s[YAW] = p.yaw;
        s[PITCH] = p.pitch;
        s[FOV] = p.fov;
    }

    /**
     * Announce a move task _ easing restarts from the CURRENT eased goal
     * (eye/target/fov only; yaw wraps shortest-arc via +/-180° normalisation;
     * framing is carried over untouched).
     */
    public synchronized void moveTo(Pose pose, float seconds) {
        float fx = to[FRAME_X], fy = to[FRAME_Y];
        // Starts from the eased goal, not the sprung value, so a move that interrupts another
        // continues without a jump in the goal.
        System.arraycopy(goal, 0, from, 0, N);
        write(pose, to);
        to[FRAME_X] = fx;
        to[FRAME_Y] = fy;
        from[FRAME_X] = fx;
        from[FRAME_Y] = fy;
        // shortest-arc yaw: travel by the signed difference wrapped into -180..180
        to[YAW] = from[YAW] + ((((to[YAW] - from[YAW]) % 360 + 540) % 360) - 180);
        moveT = 0;
        // Zero or negative seconds make the goal jump to the pose, and the springs alone smooth
        // the move.
        moveDuration = Math.max(0f, seconds);
    }

    /** Place instantly, bypassing easing and inertia. */
    public synchronized void snapTo(Pose pose) {
        float fx = to[FRAME_X], fy = to[FRAME_Y];
        write(pose, to);
        to[FRAME_X] = fx;
        to[FRAME_Y] = fy;
        System.arraycopy(to, 0, from, 0, N);
        System.arraycopy(to, 0, goal, 0, N);
        System.arraycopy(to, 0, value, 0, N);
        // Clearing velocities and user offsets means nothing carries on after the snap.
        Arrays.fill(vel, 0f);
        moveDuration = 0f;
        userZoom = userPitch = userYaw = 0f;
        userYawSpeed = userPitchSpeed = 0f;
        userYawVel = userPitchVel = userZoomVel = 0f;
        first = true;
    }

    public synchronized void setFraming(float fracX, float fracY) {
        to[FRAME_X] = fracX;
        to[FRAME_Y] = fracY;
        from[FRAME_X] = fracX;
        from[FRAME_Y] = fracY;
        // Goal is written directly because step [1] never eases the framing channels.
        goal[FRAME_X] = fracX;
        goal[FRAME_Y] = fracY;
    }

    /** set framing with no spring easing */
    public synchronized void snapFraming(float fracX, float fracY) {
        setFraming(fracX, fracY);
        value[FRAME_X] = fracX;
        value[FRAME_Y] = fracY;
        vel[FRAME_X] = vel[FRAME_Y] = 0f;
    }

    public synchronized void setLimits(float yawRangeDeg, float pitchUpDeg,
                                       float pitchDownDeg, float zoomInFrac, float zoomOutFrac) {
        yawRange = yawRangeDeg;
        pitchUp = pitchUpDeg;
        pitchDown = pitchDownDeg;
        zoomIn = zoomInFrac;
        zoomOut = zoomOutFrac;
    }

    public synchronized void setUserControl(boolean on) {
        userControl = on;
        // Ending control also ends the touch, so any existing offsets still throw and spring back
        // in update.
        if (!on) touching = false;
    }

    public synchronized void setReturnDelay(float seconds) { returnDelay = seconds; }

    public synchronized void setDrift(float amount) { drift = amount; }

    public synchronized void setGyroAmount(float amount) { gyroAmount = amount; }

    public synchronized void setStiffness(float hz) { stiffness = hz; }

    // --- user input ------------------------------------------------------------

    public synchronized void touchDown() {
        if (!userControl) return;
        touching = true;
        userYawSpeed = userPitchSpeed = 0f; // a new grab kills the old throw
    }

    /**
     * Drag delta as fractions of the panel: 1.0 of width = 130° of yaw,
     * 1.0 of height = 80° of pitch. Displacement from stay is rubber-banded
     * against each axis's limit in the direction of travel.
     */
    public synchronized void drag(float dxFrac, float dyFrac) {
        // Ignored unless touchDown came first.
        if (!userControl || !touching) return;
        // drag follows the finger ("grab the world"): finger pulled right
        // turns the world right, so yaw decreases
        float rdx = -dxFrac * 130f, rdy = dyFrac * 80f;
        userYaw += rdx * rubber(userYaw, rdx, yawRange, yawRange);
        userPitch += rdy * rubber(userPitch, rdy, pitchDown, pitchUp);
        // Exponential moving average of the speed, not the last sample, so
        // one imprecise event does not decide the throw.
        userYawSpeed = userYawSpeed * 0.6f + rdx * 0.4f * 60f;
        userPitchSpeed = userPitchSpeed * 0.6f + rdy * 0.4f * 60f;
        sinceTouch = 0f;
    }

    /**
     * full response within 75% of the limit in the direction of travel, falling
     * to zero over the last quarter; negative travel uses inLimit, positive outLimit
     */
    private static float rubber(float cur, float delta, float inLimit, float outLimit) {
        float limit = delta > 0 ? outLimit : inLimit,
              inward = delta > 0 ? cur : -cur;
        float band = limit * 0.75f;
        if (inward <= band) return 1f;
        // Example with limit 55: full response up to 41.25°, 0.5 at about 48.1°, 0 at 55° and
        // beyond. The 0.001 avoids dividing by zero when the limit is 0.
        return Math.max(0f, 1f - (inward - band) / (limit * 0.25f + 0.001f));
    }

    /** pinch: adds the log of the scale ratio to the zoom, clamped to the zoom window */
    public synchronized void pinch(float scaleRatio) {
        if (!userControl) return;
        // The clamp bounds one event to ±ln 5 ≈ 1.61 and keeps log away from zero or negative
        // ratios.
        float s = (float) Math.log(Math.max(0.2f, Math.min(5f, scaleRatio)));
        userZoom = Math.max((float) -Math.log(1 + zoomOut),
                            Math.min((float) -Math.log(1 - zoomIn), userZoom + s));
        sinceTouch = 0f;
        // A pinch holds off inertia and return until touchUp, even without touchDown.
        touching = true;
    }

    /** a deliberate nudge: applies directly with response damped at the rim */
    public synchronized void nudge(float yawDeg, float pitchDeg) {
        if (!userControl) return;
        userYaw += yawDeg * rubber(userYaw, yawDeg, yawRange, yawRange);
        userPitch += pitchDeg * rubber(userPitch, pitchDeg, pitchDown, pitchUp);
        userYawSpeed = userPitchSpeed = 0f;
        sinceTouch = 0f;
    }

    public synchronized void touchUp() {
        touching = false;
        // The return delay counts from release. Throw speeds fade for the time since the last
        // drag, at the inertia rate, and are kept so inertia can use them.
        float se = (float) Math.exp(-5f * sinceTouch);
        userYawSpeed *= se;
        userPitchSpeed *= se;
        sinceTouch = 0f;
    }

    public synchronized void gyro(float dYaw, float dPitch, float dt) {
        // The rate is integrated into an offset held within ±30°.
        gyroYaw = GlUtil.clamp(gyroYaw + dYaw * dt, -30f, 30f);
        gyroPitch = GlUtil.clamp(gyroPitch + dPitch * dt, -30f, 30f);
    }

    public synchronized void shake(float degrees, float seconds) {
        shakeAmp = degrees;
        // The floor keeps the fade in update from dividing by zero.
        shakeDur = Math.max(0.01f, seconds);
        shakeT = 0f;
    }

    public synchronized boolean moving() {
        // Counts as moving until the return springs have had 2.5 s past the delay; with defaults
        // that is 4.1 s after release.
        return touching || moveT < moveDuration
                || sinceTouch < returnDelay + 2.5f || shakeT < shakeDur;
    }

    // --- update() is called with dt and aspect ---------------------------------

    /** velocity-preserving critically-damped spring, step-rate-independent */
    private static float spring(float cur, float target, float[] vel, int i, float k, float dt) {
        float om = k;
        float od = om * dt;
        // a approximates exp(-k·dt), so the step stays stable and about the same at any frame
        // rate. vel[i] is updated in place, so each channel needs its own slot.
        float a = 1f / (od + 1f + 0.48f * od * od + 0.235f * od * od * od);
        float x = cur - target;
        float temp = (vel[i] + om * x) * dt;
        vel[i] = (vel[i] - om * temp) * a;
        return target + (x + temp) * a;
    }

    /** Integrate one frame and rebuild the matrices. */
    public synchronized void update(float dt, float aspect) {
        // [1] eased move goal
        if (moveDuration > 0f && moveT < moveDuration) {
            // Clamped so u ends at exactly 1 and the goal lands on the pose.
            moveT = Math.min(moveDuration, moveT + dt);
            float u = moveT / moveDuration;
            // 6u⁵-15u⁴+10u³ has zero speed and acceleration at both ends; u = 0.5 gives 0.5.
            float eased = u * u * u * (u * (u * 6 - 15) + 10); // smootherstep
            for (int i = 0; i < FRAME_X; i++)
                goal[i] = from[i] + (to[i] - from[i]) * eased;
        } else {
            System.arraycopy(to, 0, goal, 0, FRAME_X);
        }

        // [2] spring the value toward the goal
        for (int i = 0; i < N; i++) {
            float k = (i >= FRAME_X) ? 5f : stiffness;
            value[i] = spring(value[i], goal[i], vel, i, k, dt);
        }

        // [3] user offsets: inertia, then return-to-stay springs
        sinceTouch += dt;
        if (!touching) {
            // Inertia first: project a short throw along the fling velocity.
            float se = (float) Math.exp(-5f * dt);
            userYawSpeed *= se;
            userPitchSpeed *= se;
            if (sinceTouch < returnDelay) {
                userYaw += userYawSpeed * dt
                        * rubber(userYaw, userYawSpeed, yawRange, yawRange);
                userPitch += userPitchSpeed * dt
                        * rubber(userPitch, userPitchSpeed, pitchDown, pitchUp);
                // The return springs are held at rest during inertia, so the return starts from
                // zero velocity.
                userYawVel = userPitchVel = userZoomVel = 0f;
            } else {
                // Copied into an array because spring() writes the velocity back into a slot.
                one[0] = userYawVel;
                one[1] = userPitchVel;
                one[2] = userZoomVel;
                float k = 2.2f;
                userYaw = spring(userYaw, 0f, one, 0, k, dt);
                userPitch = spring(userPitch, 0f, one, 1, k, dt);
                userZoom = spring(userZoom, 0f, one, 2, k, dt);
                userYawVel = one[0];
                userPitchVel = one[1];
                userZoomVel = one[2];
            }
        }
        // gyro decay + parallax smoothing
        float gDecay = (float) Math.exp(-1.4f * dt);
        gyroYaw *= gDecay;
        gyroPitch *= gDecay;
        float s = 1f - (float) Math.exp(-10f * dt);
        gyroYawSmooth += (gyroYaw - gyroYawSmooth) * s;
        gyroPitchSmooth += (gyroPitch - gyroPitchSmooth) * s;

        // [4] gyro parallax scaled by gyroAmount
        float gyroYawDeg = GlUtil.clamp(gyroYawSmooth * 0.35f, -5f, 5f) * gyroAmount;
        float gyroPitchDeg = GlUtil.clamp(gyroPitchSmooth * 0.3f, -3.5f, 3.5f) * gyroAmount;
        // Idle drift: slow sines on yaw, pitch and distance, scaled by drift.
        driftTime += dt;
        // Periods are about 29.9 s and 11.9 s; the combined swing is at most 2.1° times drift.
        float incommensurateYaw = drift * 1.6f
                * (float) Math.sin(driftTime * 0.21f)
                + drift * 0.5f
                * (float) Math.sin(driftTime * 0.53f + 1.3f);
        float breathingPitch = drift * 0.55f
                * (float) Math.sin(driftTime * 0.17f + 0.7f);
        // Distance breathes by at most ±1.8% times drift.
        float breathingDistance = 1f + drift * 0.018f
                * (float) Math.sin(driftTime * 0.13f + 2.1f);

        float yawDeg = value[YAW] + userYaw + gyroYawDeg + incommensurateYaw;
        // User tilt is bounded; eased/drifting pitch can still raise toward
        // a top-down frame, so the RENDER pitch gets a wider physical clamp.
        float pitchDeg = GlUtil.clamp(value[PITCH] + userPitch
                + gyroPitchDeg + breathingPitch, -8f, 80f);
        // Positive userZoom moves the eye closer.
        float dist = value[DIST] * (float) Math.exp(-userZoom) * breathingDistance;
        focusDistance = dist;
        fovDegrees = value[FOV];

        // shake: two sines per axis, fading quadratically over its duration
        float shx = 0f, shy = 0f;
        if (shakeT < shakeDur) {
            shakeT += dt;
            // Halfway through, the amplitude is 0.25 of shakeAmp.
            float a = 1f - shakeT / shakeDur;
            a = a > 0 ? a * a * shakeAmp : 0f;
            shx = a * (float) (Math.sin(shakeT * 71.0) + 0.5 * Math.sin(shakeT * 133.0 + 1.0));
            shy = a * (float) (Math.sin(shakeT * 83.0 + 2.0) + 0.5 * Math.sin(shakeT * 151.0));
        }

        // [5] camera: unit-sphere eye scaled by target distance + shake
        double yr = Math.toRadians(yawDeg), pr = Math.toRadians(pitchDeg);
        float cp = (float) Math.cos(pr), sp = (float) Math.sin(pr);
        float cy = (float) Math.cos(yr), sy = (float) Math.sin(yr);
        target[0] = value[TX];
        target[1] = value[TY];
        target[2] = value[TZ];
        eye[0] = target[0] + dist * sy * cp;
        // Eye height never goes below 0.05, whatever the pitch or target.
        eye[1] = Math.max(0.05f, target[1] + dist * sp);
        eye[2] = target[2] + dist * cy * cp;
        // shake moves eye and look point along the yaw-only right vector and
        // vertically; the published target stays unshaken
        float rx = cy, rz = -sy; // yaw-only right vector
        eye[0] += rx * shx;
        eye[1] += shy;
        eye[2] += rz * shx;

        // [6] view + projection
        Matrix.setLookAtM(view, 0, eye[0], eye[1], eye[2],
                target[0] + rx * shx, target[1] + shy, target[2] + rz * shx, 0f, 1f, 0f);

        // Camera basis from the just-built view's own rotation rows, so it is
        // exactly the basis the matrix encodes.
        forward[0] = -view[2];
        forward[1] = -view[6];
        forward[2] = -view[10];
        up[0] = view[1];
        up[1] = view[5];
        up[2] = view[9];
        right[0] = view[0];
        right[1] = view[4];
        right[2] = view[8];

        Matrix.perspectiveM(projection, 0, value[FOV], aspect, NEAR, FAR);
        // offset frustum via projection-matrix skew
        projection[8] = -value[FRAME_X];
        projection[9] = -value[FRAME_Y];
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
        // A singular matrix yields identity rather than leaving stale values.
        if (!Matrix.invertM(inverseViewProjection, 0, viewProjection, 0))
            Matrix.setIdentityM(inverseViewProjection, 0);

        // [7] publish: screen-space speed of the view
        if (first || dt <= 0f) {
            screenSpeedX = screenSpeedY = 0f;
            first = false;
        } else {
            // Example: 36° of yaw in 1 s at fov 36 gives 1. Both axes divide by the vertical fov.
            screenSpeedX = (yawDeg - lastYaw) / value[FOV] / dt;
            screenSpeedY = -(pitchDeg - lastPitch) / value[FOV] / dt;
        }
        lastYaw = yawDeg;
        lastPitch = pitchDeg;
    }

    public float near() { return NEAR; }

    public float far() { return FAR; }
}

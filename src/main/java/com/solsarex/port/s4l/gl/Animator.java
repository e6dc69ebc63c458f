/*
 * Drives one skinned character's skeleton. Clips are played or queued, and each update advances
 * them and samples a local pose per bone, smoothstep-blended from either the outgoing clip or a
 * frozen snapshot. It then walks the bones in index order, builds world matrices, and applies
 * overlays in place: idle turns, look-at, collision balls and spring tips. Finally it turns every
 * world matrix into a 12-float palette entry. Callers construct it once, call play or queue, call
 * update each frame, and read world, palette and visible afterwards. The scratch arrays rot, skin
 * and balls are shared by the overlay methods, so one instance cannot be updated from two threads
 * at once.
 */
package com.solsarex.port.s4l.gl;

import com.solsarex.port.s4l.model.CharacterData;
import com.solsarex.port.s4l.model.Clip;
import com.solsarex.port.s4l.model.MeshData;
import com.solsarex.port.s4l.model.Pose;
import com.solsarex.port.s4l.model.SpringChain;

import java.util.Arrays;

/**
 * Per-instance animation state: descends the bone hierarchy each frame, applies
 * the current clip (crossfaded with any previous one), then runs procedural
 * overlays — idle stand-in, look-at and spring secondary motion.
 *
 * <p>Output is skinning palettes (12 floats/bone: the top three rows of each
 * skinning matrix) and world matrices.
 */
public final class Animator {

    /**
     * Floats per bone in palette: three rows of four, so bone i starts at i * 12.
     */
    public static final int PALETTE_FLOATS = 12;
    /**
     * Capacity of the pending-clip queue; queue silently drops clips once four are waiting.
     */
    private static final int QUEUE = 4;

    private final CharacterData data;
    private final int count;
    /**
     * Copied from the bones. update relies on each parent index being lower than its child's, so
     * the parent's world matrix is already this frame's when the child reads it.
     */
    private final int[] parent;
    /**
     * Bind-pose local transforms, 10 floats per bone. They reset a pose buffer before each clip
     * sample, so anything the sample leaves untouched holds bind values.
     */
    private final float[] bind;

    // Double-buffered pose storage plus a snapshot to blend away from.
    private final float[] poseA, poseB, snap;
    /**
     * Points at poseA or poseB, whichever holds the last sampled pose. update samples into the
     * other buffer, so the old one can receive the outgoing clip or be snapshotted by start.
     */
    private float[] pose;

    /**
     * Inverse bind matrices copied out of the bone data, 16 floats each in column-major order with
     * translation at offsets 12 to 14.
     */
    private final float[] inverseBind;     // count * 16
    public final float[] world;            // count * 16
    public final float[] palette;          // count * 12, top three rows of each skinning matrix
    public final boolean[] visible;        // per-mesh visibility for the current frame

    /**
     * Scratch matrices reused by update and look; their contents mean nothing between calls.
     */
    private final float[] local = new float[16];
    private final float[] skin = new float[16];

    // ----- playback state -----
    private Clip current, previous;
    /**
     * Fractional frame positions of the current clip and the clip being faded out.
     */
    private float frame, previousFrame;
    private float time;
    private float speed = 1f;
    /**
     * blend runs from 0 to 1 over blendSeconds; a value of 1 means no crossfade is in progress.
     */
    private float blend = 1f, blendSeconds;
    /**
     * True when the fade source is snap rather than a re-sampled previous clip.
     */
    private boolean blendFromSnap;
    /**
     * Set once a non-looping clip reaches its last frame and cleared by start.
     */
    private boolean ended;
    private Listener listener;
    private final Clip[] queue = new Clip[QUEUE];
    private final float[] queueBlend = new float[QUEUE];
    /**
     * Number of valid entries at the front of queue and queueBlend.
     */
    private int queued;

    public interface Listener { void onClipEnd(Clip clip); }

    public Animator(CharacterData data) {
        this.data = data;
        count = data.bones.length;
        parent = new int[count];
        bind = Pose.bind(data);
        poseA = bind.clone();
        poseB = bind.clone();
        snap = bind.clone();
        pose = poseA;
        inverseBind = new float[count * 16];
        for (int i = 0; i < count; i++) {
            parent[i] = data.bones[i].parent;
            System.arraycopy(data.bones[i].inverseBind, 0, inverseBind, i * 16, 16);
        }
        world = new float[count * 16];
        palette = new float[count * PALETTE_FLOATS];
        visible = new boolean[data.meshes.length];
        for (int m = 0; m < visible.length; m++) visible[m] = data.meshes[m].visible;
        // Overlay bones are found by name suffix and are -1 when absent. -1 never matches a bone
        // index, so that overlay does nothing; a missing head also turns off look-at.
        head = find(" head");
        neck = find(" neck");
        spine = find(" spine");
        spine1 = find(" spine1");
        upperArmL = find(" l upperarm");
        upperArmR = find(" r upperarm");
        forearmL = find(" l forearm");
        forearmR = find(" r forearm");
        // Needs parent and inverseBind filled in first.
        buildSprings();
    }

    /**
     * Returns the first bone whose name ends with the suffix, so when several match the lowest
     * index wins.
     */
    private int find(String suffix) {
        for (int i = 0; i < count; i++) {
            if (data.bones[i].name.endsWith(suffix)) return i;
        }
        return -1;
    }

    public CharacterData data() {
        return data;
    }

    public int headBone() {
        return head;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ------------------------------------------------------------------ clips

    public void play(Clip clip, float blendSeconds) {
        // Discards pending clips so the new clip takes effect at once rather than after the queue.
        queued = 0;
        start(clip, blendSeconds);
    }

    /**
     * Starts the clip at once when nothing is playing, or when a finished non-looping clip has
     * nothing pending; otherwise it is appended. Queued clips only start when a non-looping
     * current clip reaches its last frame in update, so clips queued behind a looping clip never
     * start on their own.
     */
    public void queue(Clip clip, float blendSeconds) {
        if (clip == null) return;
        if (current == null || (ended && queued == 0)) {
            start(clip, blendSeconds);
        } else if (queued < QUEUE) {
            queue[queued] = clip;
            queueBlend[queued] = blendSeconds;
            queued++;
        }
    }

    private void start(Clip next, float blendSeconds) {
        // Mid-crossfade or with no clip there is no single clip to fade from, so the last sampled
        // pose is frozen into snap. Overlays only touch world, so the snapshot excludes them.
        if (blend < 1f || current == null) {
            // Snapshot where we are and blend away from it — no previous clip
            // re-sampling, no hard cut.
            System.arraycopy(pose, 0, snap, 0, snap.length);
            blendFromSnap = true;
            previous = null;
        } else {
            // Otherwise the old clip keeps advancing during the fade and is re-sampled each update
            // at its own frame.
            previous = current;
            previousFrame = frame;
            blendFromSnap = false;
        }
        current = next;
        frame = 0f;
        ended = false;
        this.blendSeconds = blendSeconds;
        // A blend time of zero or less gives a hard cut: blend starts at 1, so no mixing happens.
        blend = blendSeconds > 0f ? 0f : 1f;
    }

    public Clip current() {
        return current;
    }

    public float frame() {
        return frame;
    }

    /**
     * True while a crossfade runs or a non-looping clip has not reached its end; a looping clip
     * alone never makes it busy.
     */
    public boolean busy() {
        return blend < 1f || (current != null && !current.loop && !ended);
    }

    public boolean ended() {
        return ended;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void seek(float t01) {
        if (current == null) return;
        // t01 is not clamped: with 31 frames, 0.5 maps to frame 15 and 2.0 maps to frame 60.
        frame = t01 * Math.max(0, current.frameCount - 1);
    }

    // ---------------------------------------------------------- look-at state

    private float lookYaw, lookPitch;
    private boolean lookValid;
    private final int head, neck, spine, spine1, upperArmL, upperArmR, forearmL, forearmR;

    private float lookWeight = 0.7f;
    private boolean procedural = true;
    private boolean springsOn = true;
    /**
     * Positive for one update after construction, settle, or re-enabling springs. Every spring
     * then restarts at its rest tail, and the flag is cleared after the bone loop.
     */
    private float springReset = 1f;

    public void setLookAt(float weight) {
        this.lookWeight = weight;
    }

    public void setSprings(boolean enabled) {
        // Only a false-to-true switch requests a reset, so springs start from rest instead of
        // resuming stale tip positions.
        if (enabled && !springsOn) springReset = 1f;
        this.springsOn = enabled;
    }

    public void setProcedural(boolean enabled) {
        this.procedural = enabled;
    }

    /**
     * Restarts the springs and makes the next look-at snap straight to its target instead of
     * easing.
     */
    public void settle() {
        springReset = 1f;
        lookValid = false;
    }

    /**
     * Row-major 3x3 rotation scratch, filled by axisAngle or spring and consumed by applyRot.
     */
    private final float[] rot = new float[9];

    /**
     * Blends two 10-float-per-bone poses into out. out may be the same array as b, as update
     * passes it, because every element of b is read before that index is written.
     */
    private void mix(float[] a, float[] b, float t, float[] out) {
        float it = 1f - t;
        for (int i = 0; i < out.length; i += 10) {
            out[i] = a[i] * it + b[i] * t;
            out[i + 1] = a[i + 1] * it + b[i + 1] * t;
            out[i + 2] = a[i + 2] * it + b[i + 2] * t;
            // Shortest-path nlerp of the rotation.
            float dot = a[i + 3] * b[i + 3] + a[i + 4] * b[i + 4]
                    + a[i + 5] * b[i + 5] + a[i + 6] * b[i + 6];
            // Negating b's weight when the quaternions lie in opposite hemispheres takes the
            // shorter arc. At t 0.5 with a negative dot, the unnormalised result is (a - b) / 2.
            float s = dot < 0f ? -t : t;
            float x = a[i + 3] * it + b[i + 3] * s;
            float y = a[i + 4] * it + b[i + 4] * s;
            float z = a[i + 5] * it + b[i + 5] * s;
            float w = a[i + 6] * it + b[i + 6] * s;
            float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
            // A near-zero length falls back to the identity rotation instead of dividing by zero.
            if (n < 1e-8f) {
                w = 1f;
                x = y = z = 0f;
                n = 1f;
            }
            out[i + 3] = x / n;
            out[i + 4] = y / n;
            out[i + 5] = z / n;
            out[i + 6] = w / n;
            out[i + 7] = a[i + 7] * it + b[i + 7] * t;
            out[i + 8] = a[i + 8] * it + b[i + 8] * t;
            out[i + 9] = a[i + 9] * it + b[i + 9] * t;
        }
    }

    /**
     * Advances one frame. {@code root} is the entity's local->world 4x4;
     * {@code look} is a world-space point or null; {@code wind} is a wind
     * vector or null.
     */
    public void update(float dt, float[] root, float[] look, float[] wind) {
        // Start time for the cpuMs moving average.
        long t0 = System.nanoTime();
        time += dt;

        // ---- advance clips (with chaining for non-looping ends) ----
        Clip finished = null;
        if (current != null && current.frameCount > 0) {
            // For example, 30 fps, dt 0.016 and speed 1 advance 0.48 frames. A negative speed runs
            // backwards, and a non-looping clip is only clamped at its last frame.
            frame += current.fps * dt * speed;
            if (!current.loop) {
                float last = current.frameCount - 1;
                if (frame >= last) {
                    frame = last;
                    if (!ended) {
                        ended = true;
                        // Reported to the listener only after the palette is built, so the
                        // callback sees this frame's results.
                        finished = current;
                        // Chaining pops the head of the queue, shifts the rest down and starts the
                        // next clip. start still sees the finished clip as current, so it fades
                        // from that clip's last frame unless a crossfade was already running.
                        if (queued > 0) {
                            Clip next = queue[0];
                            float b = queueBlend[0];
                            queued--;
                            for (int i = 0; i < queued; i++) {
                                queue[i] = queue[i + 1];
                                queueBlend[i] = queueBlend[i + 1];
                            }
                            queue[queued] = null;
                            start(next, b);
                        }
                    }
                }
            } else if (frame > 1e6f) {
                // Looping frames are passed to sample unwrapped and are only reduced modulo
                // frameCount once past 1e6.
                frame %= current.frameCount;
            }
        }
        if (blend < 1f) {
            // Linear progress. For example, dt 0.1 with a 0.25 s blend adds 0.4 per update and
            // reaches 1 on the third update.
            blend = blendSeconds <= 0f ? 1f : Math.min(1f, blend + dt / blendSeconds);
            if (previous != null && previous.frameCount > 0) {
                // The outgoing clip keeps moving at the same speed and is held at its last frame
                // if it does not loop.
                previousFrame += previous.fps * dt * speed;
                if (!previous.loop) previousFrame = Math.min(previousFrame, previous.frameCount - 1);
            }
            // Once the fade completes, the outgoing clip is dropped.
            if (blend >= 1f) previous = null;
        }

        // ---- sample local poses ----
        float[] next = pose == poseA ? poseB : poseA;
        System.arraycopy(bind, 0, next, 0, bind.length);
        if (current != null) current.sample(frame, next);
        if (blend < 1f) {
            float[] from;
            if (!blendFromSnap && previous != null) {
                // The old pose buffer is free now; sample the previous clip into it.
                from = pose;
                System.arraycopy(bind, 0, from, 0, bind.length);
                previous.sample(previousFrame, from);
            } else {
                from = snap;
            }
            // Smoothstep eases the linear blend: 0.25 becomes 0.15625 and 0.5 stays 0.5.
            float t = blend * blend * (3f - 2f * blend);
            mix(from, next, t, next);
        }
        pose = next;

        // ---- per-frame mesh visibility ----
        MeshData[] meshes = data.meshes;
        // Visibility restarts from each mesh's default every update, then the clip's per-frame
        // table overrides the meshes it lists.
        for (int m = 0; m < visible.length; m++) visible[m] = meshes[m].visible;
        if (current != null && current.visMeshes != null && current.visibility != null && current.frameCount > 0) {
            int n = current.visMeshes.length;
            // The frame is rounded, then wrapped for looping clips (frame -1 of 10 becomes 9) or
            // clamped for one-shots. The table holds n flags per frame; a too-short table or an
            // out-of-range mesh index is ignored.
            int f = Math.round(frame);
            f = current.loop
                    ? (f % current.frameCount + current.frameCount) % current.frameCount
                    : Math.max(0, Math.min(current.frameCount - 1, f));
            int base = f * n;
            if (base + n <= current.visibility.length) {
                for (int i = 0; i < n; i++) {
                    int midx = current.visMeshes[i];
                    if (midx >= 0 && midx < visible.length) visible[midx] = current.visibility[base + i] != 0;
                }
            }
        }

        // ---- descend hierarchy: local -> world -> overlays -> palette ----
        boolean useProcedural = procedural && current == null && blend >= 1f;
        float nx = root[4], ny = root[5], nz = root[6];
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl > 1e-9f) {
            nx = -nx / nl;
            ny = -ny / nl;
            nz = -nz / nl;
        }
        boolean doLook = lookWeight > 0f && look != null && head >= 0;
        // Substeps keep each spring step near 0.0171 s: dt 0.05 gives ceil(2.92) = 3 steps of
        // about 0.0167 s, capped at 4.
        boolean doSprings = springsOn && springCount > 0 && dt > 0f;
        int substeps = doSprings ? Math.max(1, Math.min(4, (int) Math.ceil(dt / 0.0171f))) : 1;
        float sdt = dt / substeps;
        // Each overlay rotates world[i] in place before later bones multiply by it, so its effect
        // carries down to all descendants.
        for (int i = 0; i < count; i++) {
            Pose.localMatrix(pose, i * 10, local, 0);
            int p = parent[i];
            // Root bones take the entity matrix as their parent.
            if (p < 0) Pose.multiply(root, 0, local, 0, world, i * 16);
            else Pose.multiply(world, p * 16, local, 0, world, i * 16);

            if (useProcedural) standIn(i, nx, ny, nz);

            // The neck call, or the head's when there is no neck, updates the eased angles; both
            // bones then apply their share.
            if (doLook && (i == neck || i == head)) look(i, look, dt);

            // Balls are recorded after the overlays, so they follow the turned head, neck and
            // spine1. Springs on bones reached earlier in the loop collide with the balls from the
            // previous update.
            if (i == head) ball(0, i, 0.085f, 0.108f);
            else if (i == neck) ball(1, i, 0.010f, 0.070f);
            else if (i == spine1) ball(2, i, 0.060f, 0.125f);

            int s = springOf[i];
            if (s >= 0) {
                if (doSprings) spring(s, i, sdt, substeps, wind);
                else springLive[s] = false;   // disabled: chain starts from rest next time
            }
        }
        // Consume the one-shot reset only after every spring in the loop has seen it.
        if (springReset > 0f) springReset = 0f;
        for (int i = 0; i < count; i++) {
            // The skinning matrix is world times inverse bind in column-major layout. Row 0 is
            // therefore read as skin[0], skin[4], skin[8], skin[12].
            Pose.multiply(world, i * 16, inverseBind, i * 16, skin, 0);
            // Top three rows of the skinning matrix.
            int o = i * PALETTE_FLOATS;
            palette[o] = skin[0];
            palette[o + 1] = skin[4];
            palette[o + 2] = skin[8];
            palette[o + 3] = skin[12];
            palette[o + 4] = skin[1];
            palette[o + 5] = skin[5];
            palette[o + 6] = skin[9];
            palette[o + 7] = skin[13];
            palette[o + 8] = skin[2];
            palette[o + 9] = skin[6];
            palette[o + 10] = skin[10];
            palette[o + 11] = skin[14];
        }
        // Exponential moving average in milliseconds: each call moves it 10% of the way toward the
        // latest measurement.
        cpuMs += ((System.nanoTime() - t0) * 1e-6f - cpuMs) * 0.1f;
        if (finished != null && listener != null) listener.onClipEnd(finished);
    }

    /**
     * Smoothed update cost in milliseconds, written at the end of update.
     */
    public float cpuMs;

    /**
     * Left-multiplies the 3x3 part of bone i's world matrix by rot. This turns each basis column
     * in world space and keeps the translation.
     */
    private void applyRot(int i) {
        int o = i * 16;
        for (int r = 0; r < 3; r++) {
            float x = world[o + r * 4];
            float y = world[o + r * 4 + 1];
            float z = world[o + r * 4 + 2];
            world[o + r * 4] = rot[0] * x + rot[1] * y + rot[2] * z;
            world[o + r * 4 + 1] = rot[3] * x + rot[4] * y + rot[5] * z;
            world[o + r * 4 + 2] = rot[6] * x + rot[7] * y + rot[8] * z;
        }
    }

    /**
     * Fills rot with a row-major rotation of rad radians about the axis; the result is a pure
     * rotation only when the axis has unit length.
     */
    private void axisAngle(float ax, float ay, float az, float rad) {
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1f - c;
        rot[0] = ax * ax * t + c;
        rot[1] = ax * ay * t - az * s;
        rot[2] = ax * az * t + ay * s;
        rot[3] = ax * ay * t + az * s;
        rot[4] = ay * ay * t + c;
        rot[5] = ay * az * t - ax * s;
        rot[6] = ax * az * t - ay * s;
        rot[7] = ay * az * t + ax * s;
        rot[8] = c + az * az * t;
    }

    private void turn(int i, float ax, float ay, float az, float deg) {
        axisAngle(ax, ay, az, (float) Math.toRadians(deg));
        applyRot(i);
    }

    /**
     * Parametric idle used while no clip is playing: a gentle sway and small
     * limb motion driven by the accumulated time.
     */
    private void standIn(int i, float nx, float ny, float nz) {
        // Angles are in degrees. The left upper arm swings between -61 and -67 about the
        // root-derived axis, and the forearms between 8 and 20. spine moves up to 5, and the head
        // sways 22 only when look-at is off.
        float t = time;
        if (i == upperArmL) turn(i, nx, ny, nz, -(3f * (float) Math.sin(t * 1.1f) + 64f));
        else if (i == upperArmR) turn(i, nx, ny, nz, 64f + 3f * (float) Math.sin(t * 1.1f + 0.6f));
        else if (i == forearmL) turn(i, 0f, 1f, 0f, -(6f * (float) Math.sin(t * 0.9f) + 14f));
        else if (i == forearmR) turn(i, 0f, 1f, 0f, 14f + 6f * (float) Math.sin(t * 0.9f + 1f));
        else if (i == spine) turn(i, 0f, 1f, 0f, 5f * (float) Math.sin(t * 0.7f));
        else if (i == spine1) turn(i, nx, ny, nz, 2.5f * (float) Math.sin(t * 0.9f + 0.5f));
        else if (i == head && lookWeight <= 0f) turn(i, 0f, 1f, 0f, 22f * (float) Math.sin(t * 0.6f));
    }

    // --------------------------------------------------------------- look-at

    private void look(int i, float[] look, float dt) {
        // Applies yaw about world up and then pitch about a horizontal axis, split between neck
        // and head.
        int o = i * 16;
        // Target angles are computed once per update, using the negated second column of the
        // skinning matrix as the facing.
        if (i == (neck >= 0 ? neck : head)) {
            // Facing from the skinning matrix and the offset to the look point.
            Pose.multiply(world, o, inverseBind, o, skin, 0);
            float fx = -skin[4], fy = -skin[5], fz = -skin[6];
            float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            float dx = look[0] - world[o + 12];
            float dy = look[1] - world[o + 13] - 0.08f;
            float dz = look[2] - world[o + 14];
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            float yaw = 0f, pitch = 0f;
            if (fl > 1e-9f && dl > 1e-4f) {
                // Yaw is the heading difference wrapped into [-pi, pi]; pitch is the difference in
                // elevation between the target direction and the facing.
                yaw = (float) (Math.atan2(dx, dz) - Math.atan2(fx, fz));
                while (yaw > Math.PI) yaw -= 6.2831855f;
                while (yaw < -Math.PI) yaw += 6.2831855f;
                pitch = (float) (Math.asin(dy / dl) - Math.asin(Math.max(-1f, Math.min(1f, fy / fl))));
                if (Math.abs(yaw) < 1.9f) {
                    // Fade is 1 up to 1.3 rad, 0.5 at 1.6 and 0 at 1.9. For example, yaw 1.6 with
                    // weight 0.7 becomes 0.95 * 0.7 * 0.5 = 0.3325 rad; pitch is clamped to 0.4
                    // either way before scaling.
                    float fade = 1f - Math.max(0f, (Math.abs(yaw) - 1.3f) / 0.6f);
                    yaw = Math.max(-0.95f, Math.min(0.95f, yaw)) * lookWeight * fade;
                    pitch = fade * (Math.max(-0.4f, Math.min(0.4f, pitch)) * lookWeight);
                } else {
                    yaw = pitch = 0f;   // target behind the head: do nothing
                }
            }
            // The first call after construction or settle snaps to the target. Later calls ease
            // exponentially; dt 0.016 closes about 7.7% of the remaining gap.
            if (!lookValid) {
                lookYaw = yaw;
                lookPitch = pitch;
                lookValid = true;
            } else {
                float ease = 1f - (float) Math.exp(-dt * 5f);
                lookYaw += (yaw - lookYaw) * ease;
                lookPitch += (pitch - lookPitch) * ease;
            }
        }
        // With both bones present the neck gets 40% and the head 60% of the angles; a lone bone
        // takes all of them.
        float share = (neck >= 0 && head >= 0) ? (i == neck ? 0.4f : 0.6f) : 1f;
        // Negligible angles are skipped, so a neutral look leaves the matrix untouched.
        if (Math.abs(lookYaw) < 1e-4f && Math.abs(lookPitch) < 1e-4f) return;
        axisAngle(0f, 1f, 0f, lookYaw * share);
        applyRot(i);
        // Pitch about the horizontal axis perpendicular to the facing.
        Pose.multiply(world, o, inverseBind, o, skin, 0);
        float rx = -skin[4], rz = -skin[6];
        float rl = (float) Math.sqrt(rx * rx + rz * rz);
        if (rl > 1e-9f) {
            axisAngle(rz / rl, 0f, -rx / rl, -lookPitch * share);
            applyRot(i);
        }
    }

    // ------------------------------------------------------ secondary motion

    private int[] springBone;       // bone driven by each spring
    /**
     * Rest tip offsets in the bone's local space, three floats per spring.
     */
    private float[] springTail;
    /** Head, neck and spine1 collision balls: centre x, y, z and radius each. */
    private final float[] balls = new float[12];

    /** Bone index -> spring index, or -1. */
    private int[] springOf;
    /**
     * Per-spring tuning derived from each chain's stiffness, gravity and damping in buildSprings;
     * springCosLimit holds the cosine of the cone half-angle.
     */
    private float[] springK, springDamp, springGravity, springCosLimit, springWind;
    private float[] springPos, springVel;   // tip world position / velocity
    private boolean[] springLive;           // has valid state (false until first run)
    /** Whether the spring collides with the head, neck and spine balls. */
    private boolean[] springChain;
    /** Collider scale relative to a 1.73-tall model. */
    private float size = 1f;

    /**
     * Arrays are sized for every listed bone, but only bones with a usable tail become springs, so
     * springCount can be smaller than the arrays.
     */
    private void buildSprings() {
        int n = count;
        springOf = new int[n];
        Arrays.fill(springOf, -1);
        SpringChain[] springs = data.springs == null ? new SpringChain[0] : data.springs;
        int total = 0;
        for (SpringChain sc : springs) total += sc.bones == null ? 0 : sc.bones.length;
        springBone = new int[total];
        springTail = new float[total * 3];
        springK = new float[total];
        springDamp = new float[total];
        springGravity = new float[total];
        springCosLimit = new float[total];
        springWind = new float[total];
        springPos = new float[total * 3];
        springVel = new float[total * 3];
        springLive = new boolean[total];
        springChain = new boolean[total];
        // Scales the collision balls, never below 0.2 even for tiny or zero heights.
        size = Math.max(0.2f, data.height / 1.73f);

        if (total == 0) return;

        // First child of each bone, or -1. Chain bones without a child get a
        // bind-local tip offset from the weighted vertices of LOD 0 meshes.
        float[] acc = new float[n * 4];
        int[] kid = new int[n];
        Arrays.fill(kid, -1);
        // Walking downwards lets the lowest-index child write last, so kid holds each bone's
        // lowest-index child.
        for (int i = n - 1; i >= 0; i--) if (parent[i] >= 0) kid[parent[i]] = i;
        boolean needVerts = false;
        for (SpringChain pre : springs)
            if (pre.bones != null) for (int b : pre.bones)
                if (b >= 0 && b < n && kid[b] < 0) needVerts = true;
        if (needVerts) {
            for (MeshData md : data.meshes) {
                // Only LOD 0 meshes that carry bone indices contribute.
                if (md.boneIndices == null || md.lod != 0) continue;
                for (int v = 0; v < md.vertexCount; v++) {
                    for (int k = 0; k < 4; k++) {
                        float w = md.boneWeights[v * 4 + k];
                        // Only influences of weight 0.3 or more count, and only on childless bones
                        // with flag bit 0x2 set.
                        if (w < 0.3f) continue;
                        // Masked to the low 16 bits so the index reads as unsigned.
                        int b = md.boneIndices[v * 4 + k] & 0xffff;
                        if (b >= n || kid[b] >= 0) continue;
                        if ((data.bones[b].flags & 0x2) == 0) continue;
                        float vx = md.positions[v * 3], vy = md.positions[v * 3 + 1],
                                vz = md.positions[v * 3 + 2];
                        int ib = b * 16;
                        // The vertex is brought into the bone's bind-local space by its inverse
                        // bind matrix and accumulated with its weight; the fourth slot sums the
                        // weights for the centroid.
                        acc[b * 4] += w * (inverseBind[ib] * vx + inverseBind[ib + 4] * vy
                                + inverseBind[ib + 8] * vz + inverseBind[ib + 12]);
                        acc[b * 4 + 1] += w * (inverseBind[ib + 1] * vx + inverseBind[ib + 5] * vy
                                + inverseBind[ib + 9] * vz + inverseBind[ib + 13]);
                        acc[b * 4 + 2] += w * (inverseBind[ib + 2] * vx + inverseBind[ib + 6] * vy
                                + inverseBind[ib + 10] * vz + inverseBind[ib + 14]);
                        acc[b * 4 + 3] += w;
                    }
                }
            }
        }

        int idx = 0;
        for (SpringChain sc : springs) {
            if (sc.bones == null) continue;
            // Chains of two or more bones also collide with the balls.
            boolean cloth = sc.bones.length >= 2;
            for (int s = 0; s < sc.bones.length; s++) {
                int b = sc.bones[s];
                // Invalid indices and bones already claimed by an earlier chain are skipped, so
                // each bone drives at most one spring.
                if (b < 0 || b >= n || springOf[b] >= 0) continue;
                // The tail comes from the next chain bone when it is a direct child, otherwise
                // from the bone's lowest-index child.
                int child = (s + 1 < sc.bones.length && sc.bones[s + 1] >= 0 && sc.bones[s + 1] < n
                        && parent[sc.bones[s + 1]] == b) ? sc.bones[s + 1] : kid[b];
                // Rest tail offset: the child's bind position, else the scaled
                // vertex centroid.
                float dx, dy, dz;
                if (child >= 0) {
                    float[] cl = data.bones[child].bindLocal;
                    dx = cl[0]; dy = cl[1]; dz = cl[2];
                } else if (acc[b * 4 + 3] > 0f) {
                    // The weighted centroid is pushed out by 1.5. Weights of 0.5 at local (0,1,0)
                    // and (0,3,0) give centroid (0,2,0) and a tail of (0,3,0).
                    dx = acc[b * 4] / acc[b * 4 + 3] * 1.5f;
                    dy = acc[b * 4 + 1] / acc[b * 4 + 3] * 1.5f;
                    dz = acc[b * 4 + 2] / acc[b * 4 + 3] * 1.5f;
                } else {
                    continue;   // no child and no vertices to derive a tail from
                }
                // Tails shorter than 0.2 are dropped and get no spring.
                if ((float) Math.sqrt(dx * dx + dy * dy + dz * dz) < 0.2f) continue;
                springBone[idx] = b;
                springChain[idx] = cloth;
                springOf[b] = idx;
                springTail[idx * 3] = dx;
                springTail[idx * 3 + 1] = dy;
                springTail[idx * 3 + 2] = dz;
                float st = Math.max(0f, Math.min(1f, sc.stiffness));
                if (cloth) {
                    // At stiffness 0.5, cloth gets k 140, a 75-degree cone and wind factor 0.7. A
                    // single bone gets k 300, gravity 0.6, a 27-degree cone and wind 0.3575.
                    springK[idx] = 10f + st * 260f;
                    springGravity[idx] = 9.8f * Math.max(0.3f, Math.min(1.5f, sc.gravity));
                    springCosLimit[idx] = (float) Math.cos(Math.toRadians(105f - st * 60f));
                    springWind[idx] = 1f - st * 0.6f;
                } else {
                    springK[idx] = 90f + st * 420f;
                    springGravity[idx] = (1f - st) * 1.2f;
                    springCosLimit[idx] = (float) Math.cos(Math.toRadians(38f - st * 22f));
                    springWind[idx] = (1f - st * 0.7f) * 0.55f;
                }
                // Damping clamped to 0..1 maps linearly to 2.5..11.5.
                springDamp[idx] = 2.5f + 9f * Math.max(0f, Math.min(1f, sc.damping));
                idx++;
            }
        }
        springCount = idx;
    }

    /**
     * mag is size times the length of the bone's first world column times 100. Size 1 and length
     * 0.01 give mag 1, so the head ball sits 0.085 above the bone with radius 0.108.
     */
    private void ball(int slot, int bone, float lift, float collide) {
        float s = size;
        int o = bone * 16;
        float mag = s * (float) Math.sqrt(world[o] * world[o] + world[o + 1] * world[o + 1] + world[o + 2] * world[o + 2]) * 100f;
        int base = slot * 4;
        balls[base] = world[o + 12];
        balls[base + 1] = world[o + 13] + lift * mag;
        balls[base + 2] = world[o + 14];
        balls[base + 3] = collide * mag;
    }

    public int springCount() {
        return springCount;
    }

    private int springCount;

    /**
     * Steps one spring: the tip particle is pulled toward the bone's rest tail,
     * pushed out of the balls, held at the rest length within the cone limit,
     * and the bone is rotated so its tail points at the particle.
     */
    private void spring(int s, int i, float dt, int steps, float[] wind) {
        // Reads world[i] after the parent and earlier overlays have been applied, and writes the
        // spring's turn back into it.
        int o = i * 16;
        int ti = s * 3;
        float px = world[o + 12], py = world[o + 13], pz = world[o + 14];
        // The rest tip in world space is the bone rotation applied to the local tail, plus the
        // bone position.
        float tx = world[o] * springTail[ti] + world[o + 4] * springTail[ti + 1] + world[o + 8] * springTail[ti + 2] + px;
        float ty = world[o + 1] * springTail[ti] + world[o + 5] * springTail[ti + 1] + world[o + 9] * springTail[ti + 2] + py;
        float tz = world[o + 2] * springTail[ti] + world[o + 6] * springTail[ti + 1] + world[o + 10] * springTail[ti + 2] + pz;
        float rx = tx - px, ry = ty - py, rz = tz - pz;
        float len = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (len < 1e-6f) return;
        float qx = springPos[ti], qy = springPos[ti + 1], qz = springPos[ti + 2];
        float ex = qx - tx, ey = qy - ty, ez = qz - tz;
        float d2 = ex * ex + ey * ey + ez * ez;
        // A tip more than sqrt(9 len² + 0.36) from rest counts as a jump; for len 0.3 that is
        // about 1.08. d2 != d2 catches NaN.
        boolean teleported = d2 > len * len * 9f + 0.36f;
        if (!springLive[s] || springReset > 0f || teleported || d2 != d2) {
            // Not yet live, reset, jumped too far or invalid: restart at rest.
            springPos[ti] = tx;
            springPos[ti + 1] = ty;
            springPos[ti + 2] = tz;
            springVel[ti] = springVel[ti + 1] = springVel[ti + 2] = 0f;
            springLive[s] = true;
            return;
        }
        float vx = springVel[ti], vy = springVel[ti + 1], vz = springVel[ti + 2];
        // kEff is capped at 0.5 / dt². At dt 0.1 a k of 300 becomes 50; at dt 0.0167 the cap is
        // about 1790, so k is unchanged.
        float kEff = Math.min(springK[s], 0.5f / (dt * dt)), floor = -springGravity[s];
        // Velocity scaling per step; damping 11.5 at dt 0.0167 gives about 0.84.
        float damp = 1f / (1f + springDamp[s] * dt);
        float wx = 0f, wy = 0f, wz = 0f;
        if (wind != null) {
            // Gusting wind, phase-shifted per spring.
            float gust = (0.55f + 0.45f * (float) Math.sin(time * 2.3f + s * 1.7f)
                    + 0.3f * (float) Math.sin(time * 5.1f + s * 0.9f)) * springWind[s];
            wx = wind[0] * gust;
            wy = wind[1] * gust;
            wz = wind[2] * gust;
        }
        float ct = springCosLimit[s];
        // Sine of the cone half-angle, used to rebuild a clamped direction on the cone edge.
        float sn = (float) Math.sqrt(Math.max(0f, 1f - ct * ct));
        float dirX = rx / len, dirY = ry / len, dirZ = rz / len;
        for (int sub = 0; sub < steps; sub++) {
            // Damped spring step toward the rest tail.
            float nx = qx + (vx + ((tx - qx) * kEff + wx) * dt) * damp * dt;
            float ny = qy + (vy + ((ty - qy) * kEff + floor + wy) * dt) * damp * dt;
            float nz = qz + (vz + ((tz - qz) * kEff + wz) * dt) * damp * dt;
            // Only chain springs are pushed out to the surface of a ball they entered. A zero
            // radius disables a ball, and a tip exactly at a ball's centre is left in place.
            if (springChain[s]) for (int b = 0; b < 12; b += 4) {
                float bx = nx - balls[b], by = ny - balls[b + 1], bz = nz - balls[b + 2];
                float br = balls[b + 3];
                float bd = bx * bx + by * by + bz * bz;
                if (br > 0f && bd < br * br && bd > 1e-10f) {
                    float e = br / (float) Math.sqrt(bd);
                    nx = balls[b] + bx * e;
                    ny = balls[b + 1] + by * e;
                    nz = balls[b + 2] + bz * e;
                }
            }
            float dx = nx - px, dy = ny - py, dz = nz - pz;
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            float ax, ay, az;
            // A tip on the bone origin falls back to the rest direction.
            if (dl < 1e-6f) {
                ax = dirX;
                ay = dirY;
                az = dirZ;
            } else {
                ax = dx / dl;
                ay = dy / dl;
                az = dz / dl;
            }
            // Clamp the direction into the cone around rest; the tip stays at
            // the rest length.
            float dot = ax * dirX + ay * dirY + az * dirZ;
            if (dot < ct) {
                // The part of the direction perpendicular to rest is renormalised and recombined
                // as cos times rest plus sin times that part, which lands exactly on the cone
                // edge.
                float lx = ax - dirX * dot, ly = ay - dirY * dot, lz = az - dot * dirZ;
                float lm = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
                if (lm < 1e-6f) {
                    ax = dirX;
                    ay = dirY;
                    az = dirZ;
                } else {
                    ax = dirX * ct + lx / lm * sn;
                    ay = dirY * ct + ly / lm * sn;
                    az = dirZ * ct + lz / lm * sn;
                }
            }
            // The tip always ends len from the bone origin. Velocity comes from the actual
            // displacement, so the constraints feed back into the next step's motion.
            nx = px + ax * len;
            ny = py + ay * len;
            nz = pz + az * len;
            vx = (nx - qx) / dt;
            vy = (ny - qy) / dt;
            vz = (nz - qz) / dt;
            qx = nx;
            qy = ny;
            qz = nz;
        }
        springPos[ti] = qx;
        springPos[ti + 1] = qy;
        springPos[ti + 2] = qz;
        springVel[ti] = vx;
        springVel[ti + 1] = vy;
        springVel[ti + 2] = vz;
        // Rotate the bone so its tail points at the particle.
        float ux = (qx - px) / len, uy = (qy - py) / len, uz = (qz - pz) / len;
        float vdot = dirX * ux + dirY * uy + dirZ * uz;
        // Skipped when nearly aligned, and when nearly opposite, where 1 / (1 + vdot) would grow
        // very large.
        if (vdot > 0.99999f || vdot < -0.95f) return;
        // Builds the rotation taking the rest direction onto u from their cross product c and the
        // 1 / (1 + vdot) form, without trigonometry.
        float cx = dirY * uz - dirZ * uy;
        float cy = dirZ * ux - uz * dirX;
        float cz = dirX * uy - dirY * ux;
        float inv = 1f / (1f + vdot);
        rot[0] = vdot + cx * cx * inv;
        rot[1] = cx * cy * inv - cz;
        rot[2] = cx * cz * inv + cy;
        rot[3] = cx * cy * inv + cz;
        rot[4] = vdot + cy * cy * inv;
        rot[5] = cy * cz * inv - cx;
        rot[6] = cx * cz * inv - cy;
        rot[7] = cy * cz * inv + cx;
        rot[8] = vdot + cz * cz * inv;
        applyRot(i);
    }
}

package com.solsarex.port.s4l.model;

/**
 * A baked animation. Only the bones it moves have tracks; {@link #local} holds, frame after
 * frame, one pose per track in the {@link Bone#bindLocal} layout: track k of frame f starts at
 * {@code (f * bones.length + k) * 10}. A looping clip leaves out the key that equals frame 0.
 */
public class Clip {
    public String name;
    /** File the animation came from. */
    public String source;
    public int role;
    public float fps;
    /** At least 1. */
    public int frameCount;
    public boolean loop;
    /** Bone index of each track. */
    public int[] bones;
    public float[] local;
    /** Meshes whose visibility the clip changes, or null; {@link #visibility} is frame-major. */
    public int[] visMeshes;
    public byte[] visibility;
    /** World position of the hips on the first and the last frame. */
    public float[] rootPath;
    /** 8 floats per frame (position, rotation quaternion, angle of view), or null. */
    public float[] camera;

    /**
     * Writes the tracked bones' poses at a fractional frame into {@code out} (one 10-float pose
     * per character bone); untracked bones are left as they are. A looping clip wraps, from its
     * last frame back to frame 0; any other clip holds its first and last frame.
     */
    public void sample(float frame, float[] out) {
        int k = bones.length;
        if (k == 0 || frameCount < 1) return;
        float f;
        int f0, f1;
        if (loop) {
            f = frame % frameCount;
            if (f < 0) f += frameCount;
            f0 = Math.min((int) f, frameCount - 1);
            f1 = f0 + 1 == frameCount ? 0 : f0 + 1;
        } else {
            f = Math.max(0f, Math.min(frameCount - 1, frame));
            f0 = (int) f;
            f1 = Math.min(f0 + 1, frameCount - 1);
        }
        float t = f - f0, it = 1f - t;
        for (int i = 0; i < k; i++) {
            int a = (f0 * k + i) * 10, b = (f1 * k + i) * 10, o = bones[i] * 10;
            out[o] = local[a] * it + local[b] * t;
            out[o + 1] = local[a + 1] * it + local[b + 1] * t;
            out[o + 2] = local[a + 2] * it + local[b + 2] * t;
            // Shortest-path nlerp of the rotation.
            float dot = local[a + 3] * local[b + 3] + local[a + 4] * local[b + 4]
                    + local[a + 5] * local[b + 5] + local[a + 6] * local[b + 6];
            float s = dot < 0f ? -t : t;
            float x = local[a + 3] * it + local[b + 3] * s;
            float y = local[a + 4] * it + local[b + 4] * s;
            float z = local[a + 5] * it + local[b + 5] * s;
            float w = local[a + 6] * it + local[b + 6] * s;
            float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
            if (n < 1e-8f) {
                x = y = z = 0f;
                w = n = 1f;
            }
            out[o + 3] = x / n;
            out[o + 4] = y / n;
            out[o + 5] = z / n;
            out[o + 6] = w / n;
            out[o + 7] = local[a + 7] * it + local[b + 7] * t;
            out[o + 8] = local[a + 8] * it + local[b + 8] * t;
            out[o + 9] = local[a + 9] * it + local[b + 9] * t;
        }
    }

    /** Playing time: a loop runs through all its frames, other clips end on their last frame. */
    public float seconds() {
        if (fps <= 0f) return 0f;
        return (loop ? frameCount : frameCount - 1) / fps;
    }
}

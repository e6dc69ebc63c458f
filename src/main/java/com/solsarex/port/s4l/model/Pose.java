/*
 * Turns 10-float bone poses into 4x4 column-major matrices. bind fills a fresh pose from each
 * bone's bindLocal. worldMatrices builds each bone's matrix with localMatrix and then
 * premultiplies it, in place, by its parent's world matrix from the same array. invert gives a
 * general inverse. The in-place work relies on bones coming parents first and on multiply reading
 * its inputs before it writes.
 */
package com.solsarex.port.s4l.model;

/**
 * Pose math. A pose holds 10 floats per bone in the {@link Bone#bindLocal} layout; matrices are
 * 4x4 column-major {@code float[16]} runs.
 */
public final class Pose {
    private Pose() {}

    /** A new pose holding every bone's bind pose. */
    public static float[] bind(CharacterData data) {
        // Bone i starts at i * 10, so three bones give 30 floats, with bone 2 at 20..29.
        float[] pose = new float[data.bones.length * 10];
        for (int i = 0; i < data.bones.length; i++) {
            System.arraycopy(data.bones[i].bindLocal, 0, pose, i * 10, 10);
        }
        return pose;
    }

    /** World (model-space) matrix of every bone: its local matrix after its parent's world one. */
    public static void worldMatrices(CharacterData data, float[] pose, float[] out) {
        // A parent's index is lower than its child's, so the parent's slot at p * 16 already holds
        // a world matrix when the child reads it; otherwise the child would read a local or
        // unwritten slot.
        for (int i = 0; i < data.bones.length; i++) {
            localMatrix(pose, i * 10, out, i * 16);
            int p = data.bones[i].parent;
            // multiply allows out to be B at the same offset. A root (parent -1) keeps its local
            // matrix as its world one.
            if (p >= 0) multiply(out, p * 16, out, i * 16, out, i * 16);
        }
    }

    /** Translation · rotation (quaternion x, y, z, w) · scale of one 10-float pose. */
    public static void localMatrix(float[] pose, int poseOffset, float[] out, int outOffset) {
        float tx = pose[poseOffset], ty = pose[poseOffset + 1], tz = pose[poseOffset + 2];
        float x = pose[poseOffset + 3], y = pose[poseOffset + 4], z = pose[poseOffset + 5],
                w = pose[poseOffset + 6];
        float sx = pose[poseOffset + 7], sy = pose[poseOffset + 8], sz = pose[poseOffset + 9];
        float n = x * x + y * y + z * z + w * w;
        // Using 2 / n keeps the rotation right for a quaternion that is not unit length, and a
        // near-zero quaternion gets s = 0 and so no rotation. For (0, 0, 0, 1): n = 1, s = 2 and
        // every product below is 0, so the diagonal is sx, sy, sz.
        float s = n > 1e-12f ? 2f / n : 0f;
        float xx = x * x * s, yy = y * y * s, zz = z * z * s;
        float xy = x * y * s, xz = x * z * s, yz = y * z * s;
        float wx = w * x * s, wy = w * y * s, wz = w * z * s;
        int o = outOffset;
        // Each rotation column is scaled by its own axis, giving R · S so scale acts first;
        // offsets 12-14 then hold the translation.
        out[o] = (1f - yy - zz) * sx;
        out[o + 1] = (xy + wz) * sx;
        out[o + 2] = (xz - wy) * sx;
        out[o + 3] = 0f;
        out[o + 4] = (xy - wz) * sy;
        out[o + 5] = (1f - xx - zz) * sy;
        out[o + 6] = (yz + wx) * sy;
        out[o + 7] = 0f;
        out[o + 8] = (xz + wy) * sz;
        out[o + 9] = (yz - wx) * sz;
        out[o + 10] = (1f - xx - yy) * sz;
        out[o + 11] = 0f;
        out[o + 12] = tx;
        out[o + 13] = ty;
        out[o + 14] = tz;
        out[o + 15] = 1f;
    }

    /** out = A · B. A is read whole first, B a column at a time: out may be A, or B at its offset. */
    public static void multiply(float[] a, int aOffset, float[] b, int bOffset, float[] out, int outOffset) {
        // aRC is row R, column C, at offset C * 4 + R. All of A is in locals before any write,
        // which is what lets out be A.
        float a00 = a[aOffset], a10 = a[aOffset + 1], a20 = a[aOffset + 2], a30 = a[aOffset + 3];
        float a01 = a[aOffset + 4], a11 = a[aOffset + 5], a21 = a[aOffset + 6], a31 = a[aOffset + 7];
        float a02 = a[aOffset + 8], a12 = a[aOffset + 9], a22 = a[aOffset + 10], a32 = a[aOffset + 11];
        float a03 = a[aOffset + 12], a13 = a[aOffset + 13], a23 = a[aOffset + 14], a33 = a[aOffset + 15];
        for (int c = 0; c < 4; c++) {
            // Column c of B is read whole before column c of out is written.
            float b0 = b[bOffset + c * 4], b1 = b[bOffset + c * 4 + 1],
                    b2 = b[bOffset + c * 4 + 2], b3 = b[bOffset + c * 4 + 3];
            int o = outOffset + c * 4;
            out[o] = a00 * b0 + a01 * b1 + a02 * b2 + a03 * b3;
            out[o + 1] = a10 * b0 + a11 * b1 + a12 * b2 + a13 * b3;
            out[o + 2] = a20 * b0 + a21 * b1 + a22 * b2 + a23 * b3;
            out[o + 3] = a30 * b0 + a31 * b1 + a32 * b2 + a33 * b3;
        }
    }

    /** General 4x4 inverse; false, with {@code out} untouched, if the matrix is singular. */
    public static boolean invert(float[] m, int mOffset, float[] out, int outOffset) {
        int o = mOffset;
        float m00 = m[o], m10 = m[o + 1], m20 = m[o + 2], m30 = m[o + 3];
        float m01 = m[o + 4], m11 = m[o + 5], m21 = m[o + 6], m31 = m[o + 7];
        float m02 = m[o + 8], m12 = m[o + 9], m22 = m[o + 10], m32 = m[o + 11];
        float m03 = m[o + 12], m13 = m[o + 13], m23 = m[o + 14], m33 = m[o + 15];
        // s0..s5 are the 2x2 determinants of the top two rows and c0..c5 those of the bottom two;
        // det pairs them, and each entry below is a cofactor over det. For diag(2, 2, 2, 1): s0 =
        // 4, c5 = 2, the others are 0, so det = 8 and r00 = 2 * 2 / 8 = 0.5.
        float s0 = m00 * m11 - m10 * m01, s1 = m00 * m12 - m10 * m02, s2 = m00 * m13 - m10 * m03;
        float s3 = m01 * m12 - m11 * m02, s4 = m01 * m13 - m11 * m03, s5 = m02 * m13 - m12 * m03;
        float c5 = m22 * m33 - m32 * m23, c4 = m21 * m33 - m31 * m23, c3 = m21 * m32 - m31 * m22;
        float c2 = m20 * m33 - m30 * m23, c1 = m20 * m32 - m30 * m22, c0 = m20 * m31 - m30 * m21;
        float det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
        // The negated test also rejects NaN, because any comparison with NaN is false. Returning
        // before any write leaves out untouched.
        if (!(Math.abs(det) > 1e-20f) || Float.isInfinite(det)) return false;
        float inv = 1f / det;
        float r00 = (m11 * c5 - m12 * c4 + m13 * c3) * inv;
        float r01 = (-m01 * c5 + m02 * c4 - m03 * c3) * inv;
        float r02 = (m31 * s5 - m32 * s4 + m33 * s3) * inv;
        float r03 = (-m21 * s5 + m22 * s4 - m23 * s3) * inv;
        float r10 = (-m10 * c5 + m12 * c2 - m13 * c1) * inv;
        float r11 = (m00 * c5 - m02 * c2 + m03 * c1) * inv;
        float r12 = (-m30 * s5 + m32 * s2 - m33 * s1) * inv;
        float r13 = (m20 * s5 - m22 * s2 + m23 * s1) * inv;
        float r20 = (m10 * c4 - m11 * c2 + m13 * c0) * inv;
        float r21 = (-m00 * c4 + m01 * c2 - m03 * c0) * inv;
        float r22 = (m30 * s4 - m31 * s2 + m33 * s0) * inv;
        float r23 = (-m20 * s4 + m21 * s2 - m23 * s0) * inv;
        float r30 = (-m10 * c3 + m11 * c1 - m12 * c0) * inv;
        float r31 = (m00 * c3 - m01 * c1 + m02 * c0) * inv;
        float r32 = (-m30 * s3 + m31 * s1 - m32 * s0) * inv;
        float r33 = (m20 * s3 - m21 * s1 + m22 * s0) * inv;
        o = outOffset;
        // r10 is row 1, column 0, so it lands at offset 1. out may be m itself, as every input has
        // already been read.
        out[o] = r00; out[o + 1] = r10; out[o + 2] = r20; out[o + 3] = r30;
        out[o + 4] = r01; out[o + 5] = r11; out[o + 6] = r21; out[o + 7] = r31;
        out[o + 8] = r02; out[o + 9] = r12; out[o + 10] = r22; out[o + 11] = r32;
        out[o + 12] = r03; out[o + 13] = r13; out[o + 14] = r23; out[o + 15] = r33;
        return true;
    }
}

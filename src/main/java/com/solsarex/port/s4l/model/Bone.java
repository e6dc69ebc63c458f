package com.solsarex.port.s4l.model;

/** One bone of a character skeleton. Bones are stored parents first. */
public class Bone {
    public String name;
    /** Index of the parent bone, or -1 for a root; always lower than this bone's index. */
    public int parent = -1;
    /** Bit 1: at or below the face; bit 2: driven by a spring. */
    public int flags;
    /** Bind pose in the parent's frame: translation 0-2, quaternion x, y, z, w 3-6, scale 7-9. */
    public float[] bindLocal = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1};
    /** Inverse of the bind world matrix, 4x4 column-major. */
    public float[] inverseBind = new float[16];
}

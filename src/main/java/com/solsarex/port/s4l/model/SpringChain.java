package com.solsarex.port.s4l.model;

/** Bones moved by secondary (spring) motion, the chain's first bone first. */
public class SpringChain {
    public int[] bones;
    /** Each 0..1. */
    public float stiffness, damping, gravity;
    public float radius;
    /** The source values the chain was built from. */
    public float[] raw;
}

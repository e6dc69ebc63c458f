package com.solsarex.port.s4l.gl;

/**
 * mutable per frame render state.
 * no allocations per frame, reused objects only.
 */
public final class FrameContext {
    /**
     * Every field is overwritten in place each frame and the arrays are reused, so copy any value
     * that must outlast the frame rather than keeping the array.
     */
    public float dt;
    public float time;

    // matrices, set per pass
    public final float[] view = new float[16];
    public final float[] projection = new float[16];
    public final float[] viewProjection = new float[16];
    public final float[] eye = new float[3];
    // camera basis
    public final float[] cameraRight = new float[3];
    public final float[] cameraUp = new float[3];
    public final float[] cameraForward = new float[3];

    public int viewportWidth, viewportHeight;

    // lighting from Environment
    public Environment environment;
    public final float[] keyDirection = new float[3];
    public final float[] keyLight = new float[3];
    public final float[] rimDirection = new float[3];
    public final float[] rimLight = new float[3];
    public final float[] ambientSky = new float[3];
    public final float[] ambientGround = new float[3];
    public final float[] accent = new float[3];
    // flash: a second key light
    public final float[] flashDirection = new float[3];
    public final float[] flashLight = new float[3];
    public float fogDensity;
    public final float[] fogColor = new float[3];

    // current pass
    public int pass;
    /**
     * Values for pass; exactly one is current at a time.
     */
    public static final int PASS_UPDATE = 0;
    public static final int PASS_SHADOW = 1;
    public static final int PASS_REFLECTION = 2;
    public static final int PASS_SCENE = 3;
    public final float[] shadowMatrix = new float[16];
    public final float[] shadowDirection = new float[3];
    public float shadowTexel;
    // GL id of the shadow map texture
    public int shadowTexture;

    public boolean shadows;
    // true while drawing mirrored, which flips triangle winding
    public boolean mirrored;
    // the winding that currently counts as front facing
    public int frontFace;
    public Quality quality;
    public long frameNumber;
}

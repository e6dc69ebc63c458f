package com.solsarex.port.s4l.gl;

/**
 * The stage's quality settings. Director fills it from the launcher's settings; the defaults serve
 * when nothing sets it. Holders use the object itself as the lock.
 */
public final class Quality {
    /** Render size over view size, before the dynamic scale. */
    public float renderScale = 1f;
    /** Lower the render size while frames run late. */
    public boolean dynamicScale = true;
    /** Lowest dynamic scale. */
    public float dynamicMinimum = 0.55f;
    /** 0 off, 1 low, 2 medium, 3 high. */
    public int shadows = 2;
    /** -1 low, 0 default, 1 high. */
    public int textures = 0;
    /** 0 off, 1..3 more particles. */
    public int particles = 3;
    /** 0 grade only, 1 reflection, bloom and FXAA, 2 also depth of field and motion blur. */
    public int effects = 2;
    /** Frames per second, 0 = the display's rate. */
    public int fpsCap = 60;
    public boolean letterbox;
    public boolean sharpen;
    public float sharpness = 0.45f;
    /** Frame rate while nothing moves, 0 = no idle rate. */
    public int idleFps = 30;
    /** Seconds without movement before the idle rate. */
    public float idleSeconds = 6f;

    public Quality() {}

    Quality(Quality other) {
        set(other);
    }

    public void set(Quality other) {
        renderScale = other.renderScale;
        dynamicScale = other.dynamicScale;
        dynamicMinimum = other.dynamicMinimum;
        shadows = other.shadows;
        textures = other.textures;
        particles = other.particles;
        effects = other.effects;
        fpsCap = other.fpsCap;
        letterbox = other.letterbox;
        sharpen = other.sharpen;
        sharpness = other.sharpness;
        idleFps = other.idleFps;
        idleSeconds = other.idleSeconds;
    }

    /** Shadow-map size in texels: 512, 1024, 2048 for levels 1..3; 0 = no shadow pass. */
    int shadowSize() {
        return shadows <= 0 ? 0 : 256 << Math.min(shadows, 3);
    }

    /** Share of the particles drawn, 0..1; 0 turns them off. */
    float particleDensity() {
        return Math.max(0, Math.min(3, particles)) / 3f;
    }

    boolean depthOfField() {
        return effects >= 2;
    }

    boolean bloom() {
        return effects >= 1;
    }

    boolean motionBlur() {
        return effects >= 2;
    }

    boolean fxaa() {
        return effects >= 1;
    }
}

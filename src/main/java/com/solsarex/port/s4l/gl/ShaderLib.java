package com.solsarex.port.s4l.gl;

import android.opengl.GLES30;

import java.nio.ByteBuffer;

/**
 * What the stage's shaders share: the noise texture, and the uniforms of the sky block
 * (SkyFloor's SKY_FUNCTIONS) and of the stage block (stageShadow and stageFog, in SkyFloor and the
 * character shaders).
 */
final class ShaderLib {
    private ShaderLib() {}

    private static final int NOISE_SIZE = 256;

    /**
     * A tiling RGBA noise texture with mipmaps, repeating. Red, green and blue are smooth value
     * noise of different seeds and scales; alpha is per-texel white noise for stars and grain.
     */
    static int createNoiseTexture() {
        int n = NOISE_SIZE;
        ByteBuffer pixels = ByteBuffer.allocateDirect(n * n * 4);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                pixels.put(toByte(fractal(x, y, 8, 11)));
                pixels.put(toByte(fractal(x, y, 16, 23)));
                pixels.put(toByte(fractal(x, y, 4, 37)));
                pixels.put((byte) (hash(x, y, 53) >>> 24));
            }
        }
        pixels.position(0);
        int[] id = new int[1];
        GLES30.glGenTextures(1, id, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id[0]);
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, n, n, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels);
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        return id[0];
    }

    private static byte toByte(float v) {
        return (byte) Math.round(GlUtil.clamp(v, 0f, 1f) * 255f);
    }

    /** Four octaves of value noise starting at cells lattice points across, wrapping at the edge. */
    private static float fractal(int x, int y, int cells, int seed) {
        float sum = 0f, amplitude = 0.5f, weight = 0f;
        for (int octave = 0; octave < 4; octave++, cells *= 2, amplitude *= 0.5f) {
            sum += amplitude * value(x * cells / (float) NOISE_SIZE, y * cells / (float) NOISE_SIZE,
                    cells, seed + octave);
            weight += amplitude;
        }
        return sum / weight;
    }

    private static float value(float x, float y, int period, int seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        float a = lattice(x0, y0, period, seed), b = lattice(x0 + 1, y0, period, seed);
        float c = lattice(x0, y0 + 1, period, seed), d = lattice(x0 + 1, y0 + 1, period, seed);
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fy;
    }

    private static float lattice(int x, int y, int period, int seed) {
        return (hash(Math.floorMod(x, period), Math.floorMod(y, period), seed) >>> 8) / (float) (1 << 24);
    }

    private static int hash(int x, int y, int seed) {
        int h = x * 0x27d4eb2d ^ y * 0x165667b1 ^ seed * 0x9e3779b9;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }

    /** The sky block's uniforms of one program. */
    static final class SkyUniforms {
        private final int time, zenith, horizon, haze, sunDir, sunCol, sunP, cloudLit, cloudDark, cloudP,
                ridgeCol, ridgeP, pillarP, flash, flashCol;

        /** noiseUnit is the texture unit the caller binds the noise texture to. */
        SkyUniforms(GlUtil.Program p, int noiseUnit) {
            p.sampler("uNoise", noiseUnit);
            time = p.u("uTime");
            zenith = p.u("uZenith");
            horizon = p.u("uHorizon");
            haze = p.u("uHaze");
            sunDir = p.u("uSunDir");
            sunCol = p.u("uSunCol");
            sunP = p.u("uSunP");
            cloudLit = p.u("uCloudLit");
            cloudDark = p.u("uCloudDark");
            cloudP = p.u("uCloudP");
            ridgeCol = p.u("uRidgeCol");
            ridgeP = p.u("uRidgeP");
            pillarP = p.u("uPillarP");
            flash = p.u("uFlash");
            flashCol = p.u("uFlashCol");
        }

        /** Uploads the sky of env; the program must be in use. */
        void apply(Environment env, float time, float cloudScroll, float[] sunDirection, float[] flashDirection,
                   float flash) {
            GLES30.glUniform1f(this.time, time);
            GLES30.glUniform3fv(zenith, 1, env.zenith, 0);
            GLES30.glUniform3fv(horizon, 1, env.horizon, 0);
            GLES30.glUniform3fv(haze, 1, env.haze, 0);
            GLES30.glUniform3fv(sunDir, 1, sunDirection, 0);
            GLES30.glUniform3fv(sunCol, 1, env.sunLight, 0);
            // x: cosine of the disc's angular radius, sunSize being its diameter in degrees.
            GLES30.glUniform4f(sunP, (float) Math.cos(Math.toRadians(env.sunSize * 0.5f)), env.sunGlow,
                    env.moon, env.stars);
            GLES30.glUniform3fv(cloudLit, 1, env.cloudLit, 0);
            GLES30.glUniform3fv(cloudDark, 1, env.cloudDark, 0);
            GLES30.glUniform4f(cloudP, env.cloudCover, env.cloudSoft, env.cloudScale, cloudScroll);
            GLES30.glUniform3fv(ridgeCol, 1, env.ridgeColor, 0);
            GLES30.glUniform4f(ridgeP, env.ridgeHeight, env.ridgeFreq, env.ridgeJag, env.ridgeSeed);
            GLES30.glUniform4f(pillarP, env.pillars, env.pillarCount, env.pillarWidth, 0f);
            GLES30.glUniform4f(this.flash, flashDirection[0], flashDirection[1], flashDirection[2], flash);
            // The bluish white of the stage's flash light, at full strength.
            GLES30.glUniform3f(flashCol, 0.75f * 1.3f, 0.7f * 1.3f, 1.0f * 1.3f);
        }
    }

    /** The stage block's uniforms: shadow map lookup and distance fog. */
    static final class StageUniforms {
        /** Filter taps reach this many shadow texels from the centre. */
        private static final float SHADOW_SPREAD = 1f;
        private final int unit, shadowMatrix, shadowP, eye, fog;

        StageUniforms(GlUtil.Program p, int shadowUnit) {
            unit = shadowUnit;
            p.sampler("uShadowMap", shadowUnit);
            shadowMatrix = p.u("uShadowMatrix");
            shadowP = p.u("uShadowP");
            eye = p.u("uStageEye");
            fog = p.u("uStageFog");
        }

        /** Uploads the frame's shadow and fog and binds its shadow map; the program must be in use. */
        void apply(FrameContext f) {
            GlUtil.bindTexture(unit, f.shadowTexture);
            GLES30.glUniformMatrix4fv(shadowMatrix, 1, false, f.shadowMatrix, 0);
            GLES30.glUniform3f(shadowP, f.shadowTexel, f.shadows ? 1f : 0f, SHADOW_SPREAD);
            GLES30.glUniform3fv(eye, 1, f.eye, 0);
            GLES30.glUniform4f(fog, f.fogColor[0], f.fogColor[1], f.fogColor[2], f.fogDensity);
        }
    }
}

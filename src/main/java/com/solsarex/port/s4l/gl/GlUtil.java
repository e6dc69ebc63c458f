package com.solsarex.port.s4l.gl;

import android.opengl.GLES30;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

/** Small math and OpenGL ES 3.0 helpers shared by the stage passes. GL members run on the GL thread. */
public final class GlUtil {
    private GlUtil() {}

    /** Where compiled shader sources are written, one file per stage; null = off. */
    static File shaderDump;

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Smoothstep of t, with t clamped to 0..1 first. */
    static float smooth(float t) {
        t = clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** 0xRRGGBB in sRGB to linear red, green and blue in out[0..2]; higher bits are ignored. */
    public static void linear(int rgb, float[] out) {
        for (int i = 0; i < 3; i++) {
            float c = ((rgb >> (16 - 8 * i)) & 0xff) / 255f;
            out[i] = c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
        }
    }

    /** A direct buffer in native order holding values, positioned at 0. */
    static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Binds texture to the 2D target of unit; 0 unbinds. */
    static void bindTexture(int unit, int texture) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
    }

    /** Compiles and links a program; a failure throws GlError with the name and the driver's log. */
    static Program program(String name, String vertexSrc, String fragmentSrc) {
        dump(name, "vert", vertexSrc);
        dump(name, "frag", fragmentSrc);
        int vs = shader(name, GLES30.GL_VERTEX_SHADER, vertexSrc);
        int fs;
        try {
            fs = shader(name, GLES30.GL_FRAGMENT_SHADER, fragmentSrc);
        } catch (GlError e) {
            GLES30.glDeleteShader(vs);
            throw e;
        }
        int id = GLES30.glCreateProgram();
        GLES30.glAttachShader(id, vs);
        GLES30.glAttachShader(id, fs);
        GLES30.glLinkProgram(id);
        GLES30.glDeleteShader(vs);
        GLES30.glDeleteShader(fs);
        int[] status = new int[1];
        GLES30.glGetProgramiv(id, GLES30.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES30.glGetProgramInfoLog(id);
            GLES30.glDeleteProgram(id);
            throw new GlError("program " + name + " does not link: " + log);
        }
        return new Program(id);
    }

    private static int shader(String name, int type, String source) {
        int id = GLES30.glCreateShader(type);
        if (id == 0) throw new GlError("shader " + name + ": glCreateShader failed");
        GLES30.glShaderSource(id, source);
        GLES30.glCompileShader(id);
        int[] status = new int[1];
        GLES30.glGetShaderiv(id, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES30.glGetShaderInfoLog(id);
            GLES30.glDeleteShader(id);
            throw new GlError((type == GLES30.GL_VERTEX_SHADER ? "vertex" : "fragment")
                    + " shader " + name + " does not compile: " + log);
        }
        return id;
    }

    private static void dump(String name, String kind, String source) {
        File dir = shaderDump;
        if (dir == null) return;
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(
                new File(dir, name.replaceAll("[^A-Za-z0-9_-]", "_") + "." + kind))) {
            out.write(source.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("s4l", "shader dump " + name + ": " + e);
        }
    }

    /** A GL failure; unchecked, its message carries the driver's log. */
    static final class GlError extends RuntimeException {
        GlError(String message) {
            super(message);
        }
    }

    /** A linked program. */
    static final class Program {
        final int id;

        Program(int id) {
            this.id = id;
        }

        void use() {
            GLES30.glUseProgram(id);
        }

        /** The uniform's location, -1 when the program has no such active uniform. */
        int u(String uniform) {
            return GLES30.glGetUniformLocation(id, uniform);
        }

        /** Points a sampler uniform at a texture unit; makes this program current. */
        void sampler(String uniform, int unit) {
            GLES30.glUseProgram(id);
            int location = u(uniform);
            if (location >= 0) GLES30.glUniform1i(location, unit);
        }
    }

    /** One triangle covering NDC -1..1, vec2 aPos at location 0. */
    static final class ScreenTriangle {
        private int vao;

        /** Builds the buffers in the current context; old ids are forgotten, not deleted. */
        void create() {
            int[] ids = new int[1];
            GLES30.glGenVertexArrays(1, ids, 0);
            vao = ids[0];
            GLES30.glGenBuffers(1, ids, 0);
            GLES30.glBindVertexArray(vao);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, ids[0]);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 24,
                    floats(new float[]{-1, -1, 3, -1, -1, 3}), GLES30.GL_STATIC_DRAW);
            GLES30.glEnableVertexAttribArray(0);
            GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 8, 0);
            GLES30.glBindVertexArray(0);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        }

        void draw() {
            GLES30.glBindVertexArray(vao);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
            GLES30.glBindVertexArray(0);
        }
    }

    /** An offscreen framebuffer with a colour texture and an optional sampleable depth texture. */
    static final class Target {
        int width, height, texture, depthTexture;
        private int fbo, format, depthBits;
        private boolean linear;

        /**
         * Makes the target width x height with the colour format (RGBA8, RGBA16F, R11F_G11F_B10F)
         * and depthBits 0, 16 or 24; reallocates only when something changed. linear picks
         * bilinear over nearest sampling of the colour texture.
         */
        void ensure(int width, int height, int colorInternalFormat, int depthBits, boolean linear) {
            if (fbo != 0 && width == this.width && height == this.height
                    && colorInternalFormat == format && depthBits == this.depthBits
                    && linear == this.linear) {
                return;
            }
            release();
            int[] ids = new int[1];
            GLES30.glGenTextures(1, ids, 0);
            texture = ids[0];
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
            GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, colorInternalFormat, width, height);
            parameters(linear ? GLES30.GL_LINEAR : GLES30.GL_NEAREST);
            if (depthBits > 0) {
                GLES30.glGenTextures(1, ids, 0);
                depthTexture = ids[0];
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, depthTexture);
                GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, depthBits > 16
                        ? GLES30.GL_DEPTH_COMPONENT24 : GLES30.GL_DEPTH_COMPONENT16, width, height);
                // Read as plain depth values: no compare mode, nearest sampling.
                parameters(GLES30.GL_NEAREST);
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_COMPARE_MODE, GLES30.GL_NONE);
            }
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            GLES30.glGenFramebuffers(1, ids, 0);
            fbo = ids[0];
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo);
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                    GLES30.GL_TEXTURE_2D, texture, 0);
            if (depthTexture != 0) {
                GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT,
                        GLES30.GL_TEXTURE_2D, depthTexture, 0);
            }
            int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            this.width = width;
            this.height = height;
            this.format = colorInternalFormat;
            this.depthBits = depthBits;
            this.linear = linear;
            if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
                release();
                throw new GlError("target " + width + "x" + height + " format 0x"
                        + Integer.toHexString(colorInternalFormat) + " depth " + depthBits
                        + " incomplete: 0x" + Integer.toHexString(status));
            }
        }

        private static void parameters(int filter) {
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, filter);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, filter);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        }

        /** Binds the framebuffer and sets the viewport to its size. */
        void bind() {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo);
            GLES30.glViewport(0, 0, width, height);
        }

        /** bind, and tells the driver the old contents are not needed. */
        void bindFresh() {
            bind();
            int[] attachments = depthTexture != 0
                    ? new int[]{GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_DEPTH_ATTACHMENT}
                    : COLOR;
            GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, attachments.length, attachments, 0);
        }

        /** Drops the ids without deleting them, after the context that owned them is gone. */
        void forget() {
            fbo = texture = depthTexture = 0;
            width = height = 0;
        }

        private void release() {
            int[] ids = {texture, depthTexture};
            if (texture != 0 || depthTexture != 0) GLES30.glDeleteTextures(2, ids, 0);
            if (fbo != 0) {
                ids[0] = fbo;
                GLES30.glDeleteFramebuffers(1, ids, 0);
            }
            forget();
        }

        private static final int[] COLOR = {GLES30.GL_COLOR_ATTACHMENT0};
    }
}

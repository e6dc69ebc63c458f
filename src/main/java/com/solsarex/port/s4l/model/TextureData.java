package com.solsarex.port.s4l.model;

import java.nio.ByteBuffer;

/** A decoded texture: RGBA8 rows from index 0, {@code width * height * 4} bytes. */
public class TextureData {
    public String name;
    public int width, height;
    /** Some texel is not fully opaque. */
    public boolean hasAlpha;
    public ByteBuffer rgba;
}

package com.solsarex.port.s4l.model;

/** Surface settings shared by meshes. */
public class MaterialData {
    public String name;
    /** Index into {@link CharacterData#textures}, or -1 for none. */
    public int diffuse = -1;
    /** Second texture index, or -1 for none. */
    public int second = -1;
    /** 0 opaque, 1 alpha blended, 2 additive. */
    public int blend;
    public boolean alphaTest;
    public float alphaRef;
    public boolean doubleSided;
    public boolean outline;
    /** 0 other, 2 wear, 3 hair, 4 eye, 5 face, 6 effect, 7 shadow. */
    public int kind;
    /** Shader parameters, or null. */
    public float[] params;
    /** Shader id, or null. */
    public String shader;
}

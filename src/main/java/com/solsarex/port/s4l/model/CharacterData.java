package com.solsarex.port.s4l.model;

/** A baked character: skeleton, meshes, materials, textures, clips and springs. */
public class CharacterData {
    /** Four-letter lower-case character code. */
    public String code;
    /** Name of the body clump. */
    public String model;
    /** Parents first. */
    public Bone[] bones;
    public MeshData[] meshes;
    public MaterialData[] materials;
    public TextureData[] textures;
    /** May be null. */
    public Clip[] clips;
    /** May be null. */
    public SpringChain[] springs;
    /** Game frame (centimetres, +Z up) to stage frame (metres, +Y up), 4x4 column-major. */
    public float[] modelToStage;
    /** Bounds in stage metres. */
    public float[] boundsMin = new float[3];
    public float[] boundsMax = new float[3];
    /** Standing height in stage metres. */
    public float height;

    /** Index of the bone with exactly this name, or -1. */
    public int boneIndex(String name) {
        if (bones == null) return -1;
        for (int i = 0; i < bones.length; i++) {
            if (bones[i].name != null && bones[i].name.equals(name)) return i;
        }
        return -1;
    }

    /** The clip with this name, or null. */
    public Clip clip(String name) {
        if (clips == null) return null;
        for (Clip c : clips) {
            if (c.name != null && c.name.equals(name)) return c;
        }
        return null;
    }

    /** The first clip playing this role, or null. */
    public Clip clipOfRole(int role) {
        if (clips == null) return null;
        for (Clip c : clips) {
            if (c.role == role) return c;
        }
        return null;
    }
}

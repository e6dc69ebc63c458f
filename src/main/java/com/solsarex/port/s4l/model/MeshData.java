package com.solsarex.port.s4l.model;

/** One drawable piece of a character: vertex streams, triangles and its material. */
public class MeshData {
    public String name;
    /** Name of the model the piece came from. */
    public String model;
    /** Index into {@link CharacterData#materials}, or -1 for none. */
    public int material = -1;
    public int lod;
    /** Bone a rigid piece follows, or -1 for a skinned one. */
    public int attachBone = -1;
    public int vertexCount;
    public boolean visible;
    /** A base mesh whose simplified copy is kept too. */
    public boolean lodTwin;
    /** Per vertex: xyz. */
    public float[] positions;
    /** Per vertex: xyz, unit length. */
    public float[] normals;
    /** Per vertex: uv. */
    public float[] uv0;
    /** Per vertex: uv, or null. */
    public float[] uv1;
    /** Per vertex: RGBA, or null. */
    public byte[] colors;
    /** Per vertex: four bone indices (unsigned), or null for a rigid piece. */
    public short[] boneIndices;
    /** Per vertex: four weights summing to 1. */
    public float[] boneWeights;
    /** Triangle list. */
    public int[] indices;
}

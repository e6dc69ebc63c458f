package com.solsarex.port.s4l.asset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Parsers for NUCC chunk types. Each parse method takes an
 *  {@link Xfbin.Chunk} and decodes its fixed header tables. */
public final class Nucc {

    private Nucc() {}

    /** Coordinate: position, rotation and scale, three floats each; an
     *  optional float and unsigned short may follow the 0x24-byte body. */
    public static final class Coord {
        public final float[] position = new float[3];
        public final float[] rotation = new float[3];
        public final float[] scale = new float[3];

        /** Optional float at +0x24. */
        public float unkFloat;
        /** Optional unsigned short at +0x28. */
        public int unkShort;

        public static Coord parse(Xfbin.Chunk chunk) throws IOException {
            ByteBuffer b = chunk.view();
            if (b.limit() < 0x24)
                throw new IOException("coord '" + chunk.name + "': "
                        + b.limit() + " bytes");
            var c = new Coord();
            for (int i = 0; i < 3; i++) c.position[i] = b.getFloat(0x00 + 4 * i);
            for (int i = 0; i < 3; i++) c.rotation[i] = b.getFloat(0x0C + 4 * i);
            for (int i = 0; i < 3; i++) c.scale[i] = b.getFloat(0x18 + 4 * i);
            // Absolute reads leave the buffer position unchanged. The float needs 0x28 bytes and
            // the short 0x2A, so a 0x24-byte chunk leaves both at 0.
            if (b.limit() >= 0x28) c.unkFloat = b.getFloat(0x24);
            if (b.limit() >= 0x2A) c.unkShort = b.getShort(0x28) & 0xFFFF;
            return c;
        }
    }

    /** Clump: coord hierarchy plus the model lists it references. */
    public static final class Clump {
        public static final class ModelGroup {
            public int flag0, flag1, unk;
            /** {@link #unk} reinterpreted as a float. */
            public float distance;
            public int[] models;
        }

        public int field00;
        public int coordFlag0, coordFlag1;
        /** Per-coord parent local index (signed). */
        public int[] coordParents;
        public int[] coords;

        public int modelFlag0, modelFlag1;
        /** Base model list. */
        public int[] models;
        public final List<ModelGroup> groups = new ArrayList<>();

        public static Clump parse(Xfbin.Chunk chunk) throws IOException {
            ByteBuffer b = chunk.view();
            try {
                var c = new Clump();
                // Relative reads advance the position; running short throws
                // BufferUnderflowException, which the catch turns into an IOException naming the
                // chunk.
                c.field00 = b.getInt();
                int coordCount = b.getShort() & 0xFFFF;
                c.coordFlag0 = b.get() & 0xFF;
                c.coordFlag1 = b.get() & 0xFF;
                c.coordParents = new int[coordCount];
                for (int i = 0; i < coordCount; i++)
                    c.coordParents[i] = b.getShort(); // signed
                c.coords = new int[coordCount];
                for (int i = 0; i < coordCount; i++) c.coords[i] = b.getInt();

                int modelCount = b.getShort() & 0xFFFF;
                c.modelFlag0 = b.get() & 0xFF;
                c.modelFlag1 = b.get() & 0xFF;
                b.getInt(); // skipped
                c.models = new int[modelCount];
                for (int i = 0; i < modelCount; i++) c.models[i] = b.getInt();

                // Optional model groups follow until the chunk ends, a
                // negative count appears, or a list does not fit in the
                // remaining bytes.
                while (b.remaining() >= 8) {
                    // The count is read signed so that a value with the top bit set ends the group
                    // list instead of being taken as a count.
                    short rawCount = b.getShort();
                    if (rawCount < 0) break;
                    var g = new ModelGroup();
                    g.flag0 = b.get() & 0xFF;
                    g.flag1 = b.get() & 0xFF;
                    g.unk = b.getInt();
                    // Same 32 bits as unk, kept in both forms.
                    g.distance = Float.intBitsToFloat(g.unk);
                    int count = rawCount;
                    // The header is already consumed but the group is dropped, so a truncated list
                    // never shows up as a partial group. count is at most 32767, so count * 4
                    // cannot overflow.
                    if (b.remaining() < count * 4) break;
                    g.models = new int[count];
                    for (int i = 0; i < count; i++) g.models[i] = b.getInt();
                    c.groups.add(g);
                }
                return c;
            } catch (RuntimeException e) {
                throw new IOException("clump '" + chunk.name + "': " + e, e);
            }
        }
    }

    /** Model: embeds an NDP3 NUD mesh plus a material list. */
    public static final class Model {
        public int field00;
        public int riggingFlag;
        /** Flag bytes at +4..+7. materialFlags[1] bit 2 adds a
         *  bounding box before the NUD header. */
        public final int[] materialFlags = new int[4];
        public int clump, hit;
        /** Read from +20 when the NUD sits at the 8-byte layout; -1 otherwise. */
        public int meshBone = -1;
        /** 6 floats, present only with materialFlags[1] bit 2. */
        public float[] box;
        public Nud nud;
        /** Material indices stored after the NUD. */
        public int[] materials;

        public static Model parse(Xfbin.Chunk chunk) throws IOException {
            ByteBuffer b = chunk.view();
            try {
                Model m = new Model();
                m.field00 = b.getShort(0) & 0xFFFF;
                m.riggingFlag = b.getShort(2) & 0xFFFF;
                for (int i = 0; i < 4; i++)
                    m.materialFlags[i] = b.get(4 + i) & 0xFF;
                m.clump = b.getInt(12);
                m.hit = b.getInt(16);

                int nudOffset = -1;

                boolean longBoneData =
                        (m.materialFlags[1] & 0x04) != 0;
                // Try the NUD at +8 after the fixed header first, then at +4.
                for (int offset = 8; offset >= 4 && nudOffset < 0;
                     offset -= 4) {
                    // Accept an offset only when the NDP3 magic is there and
                    // its size word matches the copy stored ahead of it.
                    int canonical = 20 + offset + (longBoneData ? 24 : 0);
                    // Bounds check first, so an offset that runs past the chunk is skipped instead
                    // of raising IndexOutOfBoundsException.
                    if (canonical + 8 > b.limit()) continue;
                    if (b.getInt(canonical) != 0x4E445033) continue;
                    if (b.getInt(canonical + 4) !=
                        b.getInt(canonical - (longBoneData ? 28 : 4)))
                        continue;
                    // Only the 8-byte layout has a bone word at +20; in the 4-byte layout +20
                    // holds the size copy, so meshBone stays -1.
                    if (offset == 8) m.meshBone = b.getInt(20);
                    nudOffset = canonical;
                }

                // Fallback for headers matching neither layout: scan the
                // first 128 bytes for the NUD magic at any 4-aligned offset.
                if (nudOffset < 0) {
                    int scanLimit = Math.min(b.limit(), 128);
                    // Starts past the fixed 20-byte header; o + 8 <= scanLimit keeps both the
                    // magic and the following size word inside the scanned range.
                    for (int o = 20; o + 8 <= scanLimit; o += 4) {
                        if (b.getInt(o) == 0x4E445033) { nudOffset = o; break; }
                    }
                    if (nudOffset < 0) {
                        throw new IOException("no NUD inside");
                    }
                }
                // The box floats sit just before the magic.
                if (longBoneData) {
                    m.box = new float[6];
                    for (int i = 0; i < 6; i++)
                        m.box[i] = b.getFloat(nudOffset - 24 + 4 * i);
                }
                m.nud = Nud.parse(b, nudOffset);
                // The word after the magic gives the NUD length, so the material list starts right
                // after the embedded NUD.
                int materialsAt = nudOffset + b.getInt(nudOffset + 4);
                if (materialsAt + 2 <= b.limit()) {
                    // The count is clamped to the whole ints that fit. Limit 100 with materialsAt
                    // 90 leaves (100 - 92) / 4 = 2 entries, whatever the stored count says.
                    int count = Math.min(b.getShort(materialsAt) & 0xFFFF,
                            (b.limit() - (materialsAt + 2)) / 4);
                    m.materials = new int[count];
                    for (int i = 0; i < count; i++)
                        m.materials[i] = b.getInt(materialsAt + 2 + 4 * i);
                } else {
                    m.materials = new int[0];
                }
                return m;
            } catch (RuntimeException e) {
                throw new IOException("model '" + chunk.name + "': " + e, e);
            }
        }
    }

    /** Material: format-selected float block followed by texture groups. */
    public static final class Material {
        public static final class TextureGroup {
            public int unk;
            public int[] textures;
        }

        public int field02;
        public float field04;
        public int format;
        public float[] floats;
        public final List<TextureGroup> groups = new ArrayList<>();

        public static Material parse(Xfbin.Chunk chunk) throws IOException {
            ByteBuffer b = chunk.view();
            try {
                var m = new Material();
                int groupCount = b.getShort() & 0xFFFF;
                m.field02 = b.get() & 0xFF;
                b.get();
                // The fixed header is 12 bytes: count, field02, one skipped byte, the float, three
                // skipped bytes, then the format byte.
                m.field04 = b.getFloat();
                b.get(); b.get(); b.get();
                m.format = b.get() & 0xFF;

                m.floats = new float[floatCount(m.format)];
                for (int i = 0; i < m.floats.length; i++)
                    m.floats[i] = b.getFloat();

                // The loop also stops when fewer than 8 bytes remain, so groups can be fewer than
                // groupCount.
                for (int i = 0; i < groupCount && b.remaining() >= 8; i++) {
                    var g = new TextureGroup();
                    int groupSize = b.getShort();
                    b.getShort();
                    g.unk = b.getInt();
                    // groupSize is signed. A negative size yields an empty list, and a size past
                    // the end is cut to the ints left.
                    int count = Math.max(0, Math.min(groupSize, b.remaining() / 4));
                    g.textures = new int[count];
                    for (int k = 0; k < count; k++)
                        g.textures[k] = b.getInt();
                    m.groups.add(g);
                }
                return m;
            } catch (RuntimeException e) {
                throw new IOException("material '" + chunk.name + "': " + e, e);
            }
        }

        /** Float slots implied by the material format byte. */
        public static int floatCount(int format) {
            // Each bit adds a fixed number of floats. Format 0x3F gives 1 + 2 + 4 + 4 + 4 + 4 =
            // 19, and bit 0x80 adds none.
            int count = 0;
            if ((format & 0x40) != 0) count++;
            if ((format & 0x20) != 0) count++;
            if ((format & 0x10) != 0) count += 2;
            if ((format & 0x08) != 0) count += 4;
            if ((format & 0x04) != 0) count += 4;
            if ((format & 0x02) != 0) count += 4;
            if ((format & 0x01) != 0) count += 4;
            return count;
        }
    }

    /** Dynamics: chain and collider tables for a clump. */
    public static final class Dynamics {
        public static final class Chain {
            public final float[] floats = new float[4];
            public int coord;
            public int count;
            /** Up to {@link #count} values read after the collider table. */
            public int[] shorts;
        }
        public static final class Collider {
            public final float[] floats = new float[6];
            public int coord;
            public int negativeUnk;
            public int[][] tuples;
        }

        public int clump;
        public final List<Chain> chains = new ArrayList<>();
        public final List<Collider> colliders = new ArrayList<>();

        public static Dynamics parse(Xfbin.Chunk chunk) throws IOException {
            ByteBuffer b = chunk.view();
            try {
                var d = new Dynamics();
                int chainCount = b.getShort() & 0xFFFF;
                int colliderCount = b.getShort() & 0xFFFF;
                d.clump = b.getInt();

                // Each chain entry is 20 bytes: four floats, then coord and count shorts.
                for (int i = 0; i < chainCount; i++) {
                    var ch = new Chain();
                    for (int j = 0; j < 4; j++)
                        ch.floats[j] = b.getFloat();
                    ch.coord = b.getShort() & 0xFFFF;
                    ch.count = b.getShort() & 0xFFFF;
                    d.chains.add(ch);
                }
                for (int i = 0; i < colliderCount; i++) {
                    var c = new Collider();
                    for (int j = 0; j < 6; j++)
                        c.floats[j] = b.getFloat();
                    c.coord = b.getShort() & 0xFFFF;
                    int tupleCount = b.getShort() & 0xFFFF;
                    // Kept signed, unlike the neighbouring counts.
                    c.negativeUnk = b.getShort();
                    b.getShort();
                    c.tuples = new int[tupleCount][];
                    for (int j = 0; j < tupleCount; j++) {
                        int depth = b.getShort() & 0xFFFF;
                        c.tuples[j] = new int[depth];
                        for (int k = 0; k < depth; k++)
                            c.tuples[j][k] = b.getShort() & 0xFFFF;
                    }
                    d.colliders.add(c);
                }
                // Chain link list comes after the collider table.
                for (Chain ch : d.chains) {
                    // Chains read in table order. Once the buffer runs out, later chains get
                    // shorter or empty arrays instead of an exception.
                    ch.shorts = new int[Math.min(ch.count, b.remaining() / 2)];
                    for (int i = 0; i < ch.shorts.length; i++)
                        ch.shorts[i] = b.getShort() & 0xFFFF;
                }
                return d;
            } catch (RuntimeException e) {
                throw new IOException("dynamics '" + chunk.name + "': " + e, e);
            }
        }
    }
}

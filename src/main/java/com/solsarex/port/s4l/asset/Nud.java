package com.solsarex.port.s4l.asset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Purpose: One node model NUD (NDP3 chunk), parsed into mesh groups, polygons and materials.
 *
 * <p>Layout as read here (big-endian):
 * <ul>
 *   <li><b>NDP3</b> 0x30-byte header: total size at +4, version, group count, bone range,
 *   four section sizes chained from the end of the header, and the model bounding sphere at
 *   +32. Group headers follow (0x30 bytes each: an 8-float sphere, a name string offset at
 *   +32, flags at +36, single bind at +40, polygon count at +42). Per-polygon headers follow
 *   the group headers for each mesh group in order.</li>
 *   <li><b>Polygon header</b> 0x30 bytes: three sub-offsets (faces, vertex streams), vertex
 *   count, the packed vertex-layout and UV-count bytes, four material offsets, and the index
 *   count plus topology flag.</li>
 *   <li><b>Materials</b>: 0x20-byte blocks, a texture-pass table of 0x18 bytes per pass, then
 *   a chain of named-property sub-blocks (<code>next-delta, name, reserved, count</code> plus
 *   float values); walked for 64 entries at most.</li>
 * </ul>
 */
public final class Nud {

    /**
     * Purpose: One named material parameter block.
     */
    public static final class Property {
        public String name;
        public float[] values;
    }

    /**
     * Purpose: One chunk material: blend factors, alpha test, cull mode and the raw
     * texture-pass table plus the named property blocks that follow it.
     */
    public static final class Material {
        public int flags;
        public int sourceFactor;
        public int textureCount;
        public int destFactor;
        public int alphaTest;
        public int alphaFunction;
        public int refAlpha;
        public int cullMode;
        public float unk1;
        public float unk2;
        public int zBufferOffset;
        /** Per texture pass: the word at +0; the wrap entry packs +10 (short), +12 and +13 (bytes). */
        public int[] textureUnk0;
        public int[] textureWrap;
        public final List<Property> properties = new ArrayList<>();

        /**
         * The first property with that name wins. Null means no such property.
         */
        public float[] property(String name) {
            for (Property p : properties) {
                if (name.equals(p.name)) {
                    return p.values;
                }
            }
            return null;
        }
    }

    /**
     * Purpose: One render piece: decoded vertex arrays, the triangle index list and the
     * material chain the NUD polygon header references.
     */
    public static final class Poly {
        public final List<Material> materials = new ArrayList<>();
        public int vertexCount;
        public int vertexSize;
        public int uvSize;
        public int rawIndexCount;
        public int faceSize;
        public int faceFlag;
        /** vertexCount * 3: xyz. */
        public float[] positions;
        /** vertexCount * 3 or null when the layout has no normal block. */
        public float[] normals;
        /** vertexCount * 2 each, null when the layout has none. */
        public float[] uv0;
        public float[] uv1;
        /** vertexCount * 4 RGBA bytes or null. */
        public byte[] colors;
        /** vertexCount * 4 bone ids / weights when the layout is bone-indexed, else null. */
        public int[] boneIds;
        public float[] weights;
        /** Triangle vertex indices (already de-stripped / topology-converted). */
        public int[] indices;
    }

    /**
     * Purpose: One mesh group with its bounding sphere and polygons.
     */
    public static final class Group {
        public String name;
        public int flags;
        public int singleBind;
        public final float[] sphere = new float[8];
        public final List<Poly> polys = new ArrayList<>();
    }

    public final List<Group> groups = new ArrayList<>();
    public final float[] sphere = new float[4];
    public int version, boneStart, boneEnd;

    /**
     * Purpose: Parses one NDP3 node model starting at its magic.
     *
     * @param buf    any buffer holding the file (byte order irrelevant)
     * @param ndpOff absolute offset of the "NDP3" magic
     * @return the parsed model
     * @throws IOException on structural corruption
     */
    public static Nud parse(ByteBuffer buf, int ndpOff) throws IOException {
        // The duplicate lets the caller's position and byte order stay untouched.
        ByteBuffer b = buf.duplicate().order(ByteOrder.BIG_ENDIAN);
        if (ndpOff < 0 || ndpOff + 0x30 > b.limit() || b.getInt(ndpOff) != 0x4E445033) {
            throw new IOException("NUD: no NDP3");
        }
        // The declared size is read unsigned and clamped to the buffer. A 0x1000-byte NUD at 0x200
        // in a 0x900-byte buffer gets end 0x900.
        int end = (int) Math.min(b.limit(), ndpOff + (b.getInt(ndpOff + 4) & 0xFFFFFFFFL));
        Nud nud = new Nud();
        nud.version = b.getShort(ndpOff + 8) & 0xFFFF;
        int numGroups = b.getShort(ndpOff + 10) & 0xFFFF;
        nud.boneStart = b.getShort(ndpOff + 12) & 0xFFFF;
        nud.boneEnd = b.getShort(ndpOff + 14) & 0xFFFF;
        // Each section starts where the previous one ends, beginning right after the 0x30-byte
        // header. Long arithmetic keeps large unsigned sizes from wrapping before the bound check.
        long polyTable = ndpOff + 0x30L + (b.getInt(ndpOff + 16) & 0xFFFFFFFFL);
        long streamA = polyTable + (b.getInt(ndpOff + 20) & 0xFFFFFFFFL);
        long streamB = streamA + (b.getInt(ndpOff + 24) & 0xFFFFFFFFL);
        long nameTable = streamB + (b.getInt(ndpOff + 28) & 0xFFFFFFFFL);
        for (int i = 0; i < 4; i++) nud.sphere[i] = b.getFloat(ndpOff + 32 + 4 * i);
        // Only the name table start and the group headers are checked here. Polygon headers,
        // materials, vertices and faces are each checked against end when read.
        if (nameTable > end || ndpOff + 0x30L + numGroups * 0x30L > end) {
            throw new IOException("NUD: header past the end");
        }
        int[] polyCounts = new int[numGroups];
        // p is deliberately not reset after this loop. The polygon headers of every group follow
        // the group headers back to back, in group order.
        int p = ndpOff + 0x30;
        for (int g = 0; g < numGroups; g++, p += 0x30) {
            Group group = new Group();
            for (int k = 0; k < 8; k++) group.sphere[k] = b.getFloat(p + 4 * k);
            group.name = cstring(b, nameTable + (b.getInt(p + 32) & 0xFFFFFFFFL), end);
            group.flags = b.getInt(p + 36);
            // Read signed, unlike the counts around it.
            group.singleBind = b.getShort(p + 40);
            polyCounts[g] = b.getShort(p + 42) & 0xFFFF;
            nud.groups.add(group);
        }
        for (int g = 0; g < numGroups; g++) {
            Group group = nud.groups.get(g);
            // A truncated table fails the whole parse instead of dropping the polygon.
            for (int pIdx = 0; pIdx < polyCounts[g]; pIdx++, p += 0x30) {
                if (p + 0x30 > end) {
                    throw new IOException("NUD: polygon table past the end");
                }
                Poly poly = new Poly();
                long faceOff = polyTable + (b.getInt(p) & 0xFFFFFFFFL);
                long posOff = streamA + (b.getInt(p + 4) & 0xFFFFFFFFL);
                long clrOff = streamB + (b.getInt(p + 8) & 0xFFFFFFFFL);
                poly.vertexCount = b.getShort(p + 12) & 0xFFFF;
                poly.vertexSize = b.get(p + 14) & 0xFF;
                poly.uvSize = b.get(p + 15) & 0xFF;
                poly.rawIndexCount = b.getShort(p + 32) & 0xFFFF;
                poly.faceSize = b.get(p + 34) & 0xFF;
                poly.faceFlag = b.get(p + 35) & 0xFF;
                for (int m = 0; m < 4; m++) {
                    long mOff = b.getInt(p + 16 + 4 * m) & 0xFFFFFFFFL;
                    // The material list ends at the first zero offset, so at most four are read.
                    // These offsets are relative to the NDP3 magic, not to a section.
                    if (mOff == 0) break;
                    poly.materials.add(readMaterial(b, ndpOff + mOff, nameTable, end));
                }
                readVertices(b, poly, posOff, clrOff, end);
                readFaces(b, poly, faceOff, end);
                group.polys.add(poly);
            }
        }
        return nud;
    }

    private static String cstring(ByteBuffer b, long off, int end) {
        // Offsets outside [0, end) give an empty name. An unterminated name stops at end.
        if (off < 0 || off >= end) return "";
        int start = (int) off;
        int stop = start;
        while (stop < end && b.get(stop) != 0) stop++;
        byte[] bytes = new byte[stop - start];
        for (int i = 0; i < bytes.length; i++) bytes[i] = b.get(start + i);
        // ISO-8859-1 maps each byte to exactly one char, so no input fails to decode.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static Material readMaterial(ByteBuffer b, long off, long nameTable, int end)
            throws IOException {
        if (off + 0x20 > end) throw new IOException("NUD: material past the end");
        int o = (int) off;
        Material m = new Material();
        m.flags = b.getInt(o);
        m.sourceFactor = b.getShort(o + 8) & 0xFFFF;
        m.textureCount = b.getShort(o + 10) & 0xFFFF;
        m.destFactor = b.getShort(o + 12) & 0xFFFF;
        m.alphaTest = b.get(o + 14) & 0xFF;
        m.alphaFunction = b.get(o + 15) & 0xFF;
        m.refAlpha = b.getShort(o + 16) & 0xFFFF;
        m.cullMode = b.getShort(o + 18) & 0xFFFF;
        m.unk1 = b.getFloat(o + 20);
        m.unk2 = b.getFloat(o + 24);
        m.zBufferOffset = b.getInt(o + 28);
        int p = o + 0x20;
        // More than 16 passes is treated as corruption, as is a pass table that runs past end.
        if (m.textureCount > 16 || p + m.textureCount * 0x18L > end) {
            throw new IOException("NUD: odd material");
        }
        m.textureUnk0 = new int[m.textureCount];
        m.textureWrap = new int[m.textureCount];
        for (int t = 0; t < m.textureCount; t++, p += 0x18) {
            m.textureUnk0[t] = b.getInt(p);
            // 0x1234 at +10, 0x56 at +12 and 0x78 at +13 pack to 0x12345678.
            m.textureWrap[t] = ((b.getShort(p + 10) & 0xFFFF) << 16) | ((b.get(p + 12) & 0xFF) << 8) | (b.get(p + 13) & 0xFF);
        }
        // The chain stops after 64 blocks, or when fewer than the 16 header bytes remain. It also
        // stops after a block whose step is zero or negative. Step is relative to the start of the
        // current block.
        for (int safety = 0; safety < 64 && p + 16 <= end; safety++) {
            int step = b.getInt(p);
            int nameOff = b.getInt(p + 4);
            int count = b.get(p + 11) & 0xFF;
            Property prop = new Property();
            prop.name = cstring(b, nameTable + (nameOff & 0xFFFFFFFFL), end);
            // A block whose values run past end ends the chain and is not added.
            if (p + 16 + count * 4L > end) break;
            prop.values = new float[count];
            for (int v = 0; v < count; v++) prop.values[v] = b.getFloat(p + 16 + 4 * v);
            m.properties.add(prop);
            if (step <= 0) break;
            p += step;
        }
        return m;
    }

    private static void readVertices(ByteBuffer b, Poly poly, long posOff, long clrOff, int end)
            throws IOException {
        int count = poly.vertexCount;
        // The low nibble of vertexSize picks the position/normal block, and the high nibble picks
        // the bone block. The low nibble of uvSize picks the colour format, and the high nibble is
        // the UV layer count.
        int normalMask = poly.vertexSize & 0xF;
        int boneMask = poly.vertexSize & 0xF0;
        int uvMask = poly.uvSize & 0xF;
        int layers = poly.uvSize >> 4;
        int normalBytes = normalBytes(normalMask);
        int boneBytes = boneBytes(boneMask);
        int colorBytes = colorBytes(uvMask);
        if (normalBytes < 0 || boneBytes < 0 || colorBytes < 0) {
            throw new IOException(String.format("NUD: vertex layout %02x/%02x not known", poly.vertexSize, poly.uvSize));
        }
        boolean skinned = boneMask != 0;
        // unskinned: positions, normals, colour and UV share one stride at posOff;
        // skinned: positions, normals and bones sit at clrOff, colour and UV at posOff
        int colorUv = colorBytes + layers * 4;
        // normalBytes includes the position. Mask 0 is 0x10, just xyz padded. Unskinned mask 6
        // with 4-byte colour and two layers gives 0x14 + 4 + 8 = 0x20. The stride counts every
        // layer even though only two are decoded.
        int strideA = boneBytes + normalBytes + (skinned ? 0 : colorUv);
        long baseA = skinned ? clrOff : posOff;
        // Both streams are checked in long arithmetic before any read, so the per-vertex int casts
        // below stay in range.
        if (baseA + (long) strideA * count > end || (skinned && posOff + (long) colorUv * count > end)) {
            throw new IOException("NUD: vertices past the end");
        }
        poly.positions = new float[count * 3];
        if (normalMask != 0) poly.normals = new float[count * 3];
        if (layers > 0) poly.uv0 = new float[count * 2];
        if (layers > 1) poly.uv1 = new float[count * 2];
        if (colorBytes > 0) poly.colors = new byte[count * 4];
        if (skinned) {
            poly.boneIds = new int[count * 4];
            poly.weights = new float[count * 4];
        }
        for (int v = 0; v < count; v++) {
            int a = (int) (baseA + (long) strideA * v);
            poly.positions[v * 3] = b.getFloat(a);
            poly.positions[v * 3 + 1] = b.getFloat(a + 4);
            poly.positions[v * 3 + 2] = b.getFloat(a + 8);
            // Masks 1, 2 and 3 read float normals at +0x10, but masks 2 and 3 have the larger 0x40
            // stride.
            // Masks 6 and 7 hold half-float normals at +0xC.
            switch (normalMask) {
                case 1:
                    for (int k = 0; k < 3; k++) poly.normals[v * 3 + k] = b.getFloat(a + 0x10 + 4 * k);
                    break;
                case 2:
                    for (int k = 0; k < 3; k++) poly.normals[v * 3 + k] = b.getFloat(a + 0x10 + 4 * k);
                    break;
                case 6:
                case 7:
                    for (int k = 0; k < 3; k++) poly.normals[v * 3 + k] = HALF[b.getShort(a + 0xC + 2 * k) & 0xFFFF];
                    break;
                case 3:
                    for (int k = 0; k < 3; k++) poly.normals[v * 3 + k] = b.getFloat(a + 0x10 + 4 * k);
                    break;
                default:
                    break;
            }
            int cursor = a + normalBytes;
            if (skinned) {
                int base = v * 4;
                if (boneMask == 0x10) {
                    for (int k = 0; k < 4; k++) {
                        poly.boneIds[base + k] = b.getInt(cursor + 4 * k);
                        poly.weights[base + k] = b.getFloat(cursor + 0x10 + 4 * k);
                    }
                } else if (boneMask == 0x20) {
                    for (int k = 0; k < 4; k++) {
                        poly.boneIds[base + k] = b.getShort(cursor + 2 * k) & 0xFFFF;
                        poly.weights[base + k] = HALF[b.getShort(cursor + 8 + 2 * k) & 0xFFFF];
                    }
                } else {
                    for (int k = 0; k < 4; k++) {
                        poly.boneIds[base + k] = b.get(cursor + k) & 0xFF;
                        poly.weights[base + k] = (b.get(cursor + 4 + k) & 0xFF) / 255f;
                    }
                }
                // Skinned colour and UV come from the second stream, indexed by the same vertex
                // number.
                cursor = (int) (posOff + (long) colorUv * v);
            }
            if (colorBytes == 4) {
                for (int k = 0; k < 4; k++) poly.colors[v * 4 + k] = b.get(cursor + k);
            } else if (colorBytes == 8) {
                for (int k = 0; k < 4; k++) {
                    float f = HALF[b.getShort(cursor + 2 * k) & 0xFFFF];
                    // Half-float colour is scaled and clamped to 0..255. 0.5 becomes 128, and
                    // values above 1 saturate.
                    poly.colors[v * 4 + k] = (byte) Math.max(0, Math.min(255, Math.round(f * 255f)));
                }
            }
            cursor += colorBytes;
            if (layers > 0) {
                poly.uv0[v * 2] = HALF[b.getShort(cursor) & 0xFFFF];
                poly.uv0[v * 2 + 1] = HALF[b.getShort(cursor + 2) & 0xFFFF];
            }
            if (layers > 1) {
                poly.uv1[v * 2] = HALF[b.getShort(cursor + 4) & 0xFFFF];
                poly.uv1[v * 2 + 1] = HALF[b.getShort(cursor + 6) & 0xFFFF];
            }
        }
    }

    private static void readFaces(ByteBuffer b, Poly poly, long off, int end) throws IOException {
        int rawCount = poly.rawIndexCount;
        if (off + rawCount * 2L > end) throw new IOException("NUD: faces past the end");
        int o = (int) off;
        int count = poly.vertexCount;
        // Bit 0x40 of faceSize selects a plain triangle list. faceFlag is not consulted.
        if ((poly.faceSize & 0x40) != 0) {
            // triangle list
            int tris = rawCount / 3;
            int[] index = new int[tris * 3];
            int n = 0;
            for (int t = 0; t < tris; t++) {
                int v0 = b.getShort(o + 6 * t) & 0xFFFF;
                int v1 = b.getShort(o + 6 * t + 2) & 0xFFFF;
                int v2 = b.getShort(o + 6 * t + 4) & 0xFFFF;
                // A triangle with any out-of-range index is skipped. This leaves index shorter
                // than its allocation.
                if (v0 >= count || v1 >= count || v2 >= count) continue;
                index[n++] = v0;
                index[n++] = v1;
                index[n++] = v2;
            }
            poly.indices = n == index.length ? index : Arrays.copyOf(index, n);
            return;
        }
        // triangle strip with restart index
        int[] index = new int[Math.max(0, rawCount - 2) * 3];
        int n = 0;
        int last = 0, older = 0, run = 0;
        for (int i = 0; i < rawCount; i++) {
            int cur = b.getShort(o + 2 * i) & 0xFFFF;
            // 0xFFFF restarts the strip. The next two indices only prime older and last again.
            if (cur == 0xFFFF) {
                run = 0;
                continue;
            }
            // Three rules apply here. A triangle needs two earlier indices in the current run.
            // Triangles with a repeated index are dropped, which skips the padding a strip uses to
            // change direction. Triangles with any index at or past vertexCount are also dropped.
            // Emitted triangles still advance the run, so the winding parity stays aligned with
            // the strip.
            if (run >= 2 && older != last && last != cur && older != cur
                    && older < count && last < count && cur < count) {
                // Strip winding alternates. An even run position keeps (older, last, cur), and an
                // odd one swaps the first two so every triangle faces the same way.
                if ((run & 1) == 0) {
                    index[n++] = older;
                    index[n++] = last;
                    index[n++] = cur;
                } else {
                    index[n++] = last;
                    index[n++] = older;
                    index[n++] = cur;
                }
            }
            run++;
            older = last;
            last = cur;
        }
        poly.indices = Arrays.copyOf(index, n);
    }

    static int normalBytes(int mask) {
        switch (mask) {
            case 0: return 0x10;
            case 1: return 0x20;
            case 2: return 0x40;
            case 3: return 0x40;
            case 6: return 0x14;
            case 7: return 0x24;
            default: return -1;
        }
    }

    static int boneBytes(int mask) {
        switch (mask) {
            case 0: return 0;
            case 0x10: return 0x20;
            case 0x20: return 0x10;
            case 0x40: return 8;
            default: return -1;
        }
    }

    static int colorBytes(int mask) {
        switch (mask) {
            case 0: return 0;
            case 2: return 4;
            case 4: return 8;
            default: return -1;
        }
    }

    /** IEEE 754 binary16 decoder; a 65536-entry table built in the static initializer. */
    private static final float[] HALF = new float[65536];

    static {
        // The table is indexed by the unsigned 16-bit pattern. The short cast keeps half() seeing
        // the same bits.
        for (int i = 0; i < HALF.length; i++) HALF[i] = half((short) i);
    }

    public static float half(short raw) {
        int h = raw & 0xFFFF;
        int sign = h >>> 15, exp = (h >>> 10) & 0x1F, mant = h & 0x3FF;
        float value;
        if (exp == 0) {
            // Subnormals are mant * 2^-24, so 0x0001 gives about 5.96e-8.
            value = mant * (1f / (1 << 24));
        } else if (exp == 31) {
            value = mant == 0 ? Float.POSITIVE_INFINITY : Float.NaN;
        } else {
            // The exponent is rebiased from 15 to 127 (+112), and the 10-bit mantissa is shifted
            // into the 23-bit field. 0x3C00 gives 1.0f.
            value = Float.intBitsToFloat(((exp + 112) << 23) | (mant << 13));
        }
        // Sign 1 with a zero pattern yields -0.0f.
        return sign == 0 ? value : -value;
    }
}

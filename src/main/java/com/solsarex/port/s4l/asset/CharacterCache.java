/*
 * Serializes a baked character into one little-endian byte image and reads it back through a
 * memory mapping of the file. save builds the whole image in a growable Out buffer in section
 * order (bones, meshes, textures, materials, clips, springs, then transforms and height), appends
 * a CRC32 and a closing magic word, and only then writes a temporary file and renames it onto the
 * target. load calls read, which checks the header, the closing magic and the CRC before decoding
 * the same sections in the same order through In; sane then rejects out-of-range indices and short
 * arrays, and any IOException or RuntimeException along the way becomes null. save and read must
 * list fields in exactly the same order, and FORMAT has to change whenever that order or an
 * encoding changes.
 */
package com.solsarex.port.s4l.asset;

import com.solsarex.port.s4l.model.Bone;
import com.solsarex.port.s4l.model.CharacterData;
import com.solsarex.port.s4l.model.Clip;
import com.solsarex.port.s4l.model.MaterialData;
import com.solsarex.port.s4l.model.MeshData;
import com.solsarex.port.s4l.model.SpringChain;
import com.solsarex.port.s4l.model.TextureData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Disk cache of a baked {@link CharacterData} in a {@code .s4lc} file.
 *
 * <p>The file is a little-endian image of the baked structures: integer fields
 * as-is, vertex/index/animation arrays as contiguous float/int runs, and
 * texture pixels as RGBA32.  Variable-length runs are padded to 4 bytes.  A
 * header carries a magic word and the layout version; a trailing CRC32 of
 * everything before it plus a trailing magic word detect truncated or corrupt
 * files.</p>
 */
public final class CharacterCache {

    /**
     * Written as both the first and the last int of the file; read checks both positions, so a
     * file cut short loses the trailing copy.
     */
    private static final int MAGIC = 0x434C3453;      // "S4LC" LE
    /** Layout version; files written with another version are not loaded. */
    private static final int FORMAT = 4;

    private CharacterCache() {}

    /** Cache file name for a source base name plus the bake
     *  {@link CharacterBaker.Options} that affect the result. */
    public static String fileName(final String base, final CharacterBaker.Options o) {
        // Only the options named here go into the name, so bakes that differ in just these options
        // get separate cache files. Example: base "hero", maxTextureSize 512, lod0 true, lod1
        // false, hiddenPieces true gives "hero_t512_l0.s4lc"; with hiddenPieces false it gives
        // "hero_t512_l0_nh.s4lc".
        return base + "_t" + o.maxTextureSize + "_l" + (o.lod0 ? "0" : "") + (o.lod1 ? "1" : "")
                + (o.hiddenPieces ? "" : "_nh") + ".s4lc";
    }

    public static void save(final CharacterData data, final File file) throws IOException {
        final Out o = new Out();
        o.writeInt(MAGIC);
        o.writeInt(FORMAT);
        // read rejects any file whose third header int is not 1.
        o.writeInt(1);
        // A null string is stored as length -1, so In.str gives back null rather than an empty
        // string.
        o.str(data.code);
        o.str(data.model);

        o.writeInt(data.bones.length);
        for (final Bone b : data.bones) {
            o.str(b.name);
            o.writeInt(b.parent);
            o.writeInt(b.flags);
            o.floats(b.bindLocal);
            o.floats(b.inverseBind);
        }
        o.writeInt(data.meshes.length);
        for (final MeshData m : data.meshes) {
            o.str(m.name);
            o.str(m.model);
            o.writeInt(m.material);
            o.writeInt(m.lod);
            // visible goes in bit 0 and lodTwin in bit 1; read unpacks them with the same masks.
            o.writeInt((m.visible ? 1 : 0) | (m.lodTwin ? 2 : 0));
            o.writeInt(m.attachBone);
            o.writeInt(m.vertexCount);
            o.floats(m.positions);
            o.floats(m.normals);
            o.floats(m.uv0);
            o.floats(m.uv1);
            o.bytes(m.colors);
            o.shorts(m.boneIndices);
            o.floats(m.boneWeights);
            o.ints(m.indices);
        }
        o.writeInt(data.textures.length);
        for (final TextureData t : data.textures) {
            o.str(t.name);
            o.writeInt(t.width);
            o.writeInt(t.height);
            o.writeInt(t.hasAlpha ? 1 : 0);
            // Copies width*height*4 bytes from index 0 of rgba, ignoring its current position;
            // read requires the stored run to be exactly that size, e.g. 2x3 pixels must be 24
            // bytes.
            o.buffer(t.rgba, t.width * t.height * 4);
        }
        o.writeInt(data.materials.length);
        for (final MaterialData m : data.materials) {
            o.str(m.name);
            o.writeInt(m.diffuse);
            o.writeInt(m.second);
            o.writeInt(m.blend);
            // Bits 0, 1 and 2 hold alphaTest, doubleSided and outline; read decodes them with the
            // same masks.
            o.writeInt((m.alphaTest ? 1 : 0) | (m.doubleSided ? 2 : 0) | (m.outline ? 4 : 0));
            o.writeFloat(m.alphaRef);
            o.writeInt(m.kind);
            o.floats(m.params);
            o.str(m.shader);
        }
        // A null clip array is stored as count 0, so a loaded character always has a non-null,
        // possibly empty, clips array.
        final Clip[] clips = data.clips == null ? new Clip[0] : data.clips;
        o.writeInt(clips.length);
        for (final Clip c : clips) {
            o.str(c.name);
            o.str(c.source);
            o.writeInt(c.role);
            o.writeFloat(c.fps);
            o.writeInt(c.frameCount);
            o.writeInt(c.loop ? 1 : 0);
            o.ints(c.bones);
            o.floats(c.local);
            o.ints(c.visMeshes);
            o.bytes(c.visibility);
            o.floats(c.rootPath);
            o.floats(c.camera);
        }
        final SpringChain[] sp = data.springs == null ? new SpringChain[0] : data.springs;
        o.writeInt(sp.length);
        for (final SpringChain sc : sp) {
            o.ints(sc.bones);
            o.writeFloat(sc.stiffness);
            o.writeFloat(sc.damping);
            o.writeFloat(sc.gravity);
            o.writeFloat(sc.radius);
            o.floats(sc.raw);
        }
        // sane rejects a loaded file unless modelToStage holds exactly 16 floats.
        o.floats(data.modelToStage);
        o.floats(data.boundsMin);
        o.floats(data.boundsMax);
        o.writeFloat(data.height);

        final CRC32 crc = new CRC32();
        // The checksum covers every byte from offset 0 to here, header included, but not the CRC
        // and magic appended next; read limits its CRC to the file length minus 8 to match.
        crc.update(o.bb.array(), 0, o.bb.position());
        // Only the low 32 bits are stored; read compares the same truncated value.
        o.writeInt((int) crc.getValue());
        o.writeInt(MAGIC);

        final File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            // The result of mkdirs is not checked; a directory that cannot be created shows up as
            // an exception from FileOutputStream.
            dir.mkdirs();
        }
        // The image goes to a ".tmp" sibling first, so the target path is replaced only after the
        // full image is on disk; an interrupted write leaves the .tmp file behind instead.
        final File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(o.bb.array(), 0, o.bb.position());
        }
        if (!tmp.renameTo(file)) {
            // If the direct rename fails, the existing target is deleted and the rename retried;
            // when that also fails the temporary file is removed and the save reports an
            // IOException.
            if (!file.delete() || !tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("cannot write " + file);
            }
        }
    }

    /** @return the cached character, or {@code null} if the file is absent,
     *  corrupt (CRC mismatch, bad lengths or indices), or of another layout. */
    public static CharacterData load(final File file) throws IOException {
        // read returns null for a missing, too small or too large file and for a header, magic or
        // CRC mismatch; sane runs only on a fully decoded character.
        try {
            final CharacterData data = read(file);
            return data != null && sane(data) ? data : null;
        } catch (final IOException e) {
            return null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /** Validates the indices and sizes the runtime dereferences, so a corrupt
     *  file is rejected at load instead of failing later in the draw loops. */
    private static boolean sane(final CharacterData d) {
        // A null bones or meshes array, or a modelToStage that is not 16 floats, rejects the file
        // before any element is examined.
        if (d.bones == null || d.meshes == null || d.modelToStage == null
                || d.modelToStage.length != 16) {
            return false;
        }
        final int bones = d.bones.length;
        // Each parent must be -1 or an earlier index: bone 0 may only have -1, bone 3 may have -1
        // to 2. This also rules out cycles in the hierarchy.
        for (int i = 0; i < bones; i++) {
            final Bone b = d.bones[i];
            // Bones are stored parents first.
            if (b == null || b.parent >= i || b.parent < -1 || b.inverseBind == null
                    || b.inverseBind.length != 16) {
                return false;
            }
        }
        // With no materials, mats is 0, so any mesh with a material index of 0 or more fails the
        // check below.
        final int mats = d.materials == null ? 0 : d.materials.length;
        for (final MeshData m : d.meshes) {
            // Positions need 3 floats per vertex: a vertexCount of 100 needs at least 300 floats.
            // Extra floats are allowed.
            if (m == null || m.vertexCount < 0 || m.positions == null
                    || m.positions.length < m.vertexCount * 3 || m.indices == null
                    || m.material >= mats || m.attachBone >= bones) {
                return false;
            }
            if (m.normals != null && m.normals.length < m.vertexCount * 3) {
                return false;
            }
            // uv0 needs 2 floats per vertex when present; uv1, colors and weights are not
            // size-checked here.
            if (m.uv0 != null && m.uv0.length < m.vertexCount * 2) {
                return false;
            }
            // Every index must name an existing vertex, so a mesh with vertexCount 0 passes only
            // with an empty index list.
            for (final int ix : m.indices) {
                if (ix < 0 || ix >= m.vertexCount) {
                    return false;
                }
            }
            if (m.boneIndices != null) {
                for (final short b : m.boneIndices) {
                    // Bone indices are compared as unsigned 16-bit values, so a stored -1 counts
                    // as 65535. The floor of 1 lets index 0 pass when the character has no bones.
                    if ((b & 0xFFFF) >= Math.max(1, bones)) {
                        return false;
                    }
                }
            }
        }
        final int texs = d.textures == null ? 0 : d.textures.length;
        if (d.materials != null) {
            for (final MaterialData m : d.materials) {
                // Texture slots are checked against the texture count; with no textures, any slot
                // of 0 or more fails.
                if (m == null || m.diffuse >= texs || m.second >= texs) {
                    return false;
                }
            }
        }
        if (d.clips != null) {
            for (final Clip c : d.clips) {
                if (c == null || c.bones == null || c.local == null || c.frameCount < 1) {
                    return false;
                }
                for (final int b : c.bones) {
                    if (b < 0 || b >= bones) {
                        return false;
                    }
                }
                // Each clip needs 10 floats per animated bone per frame; the product is taken in
                // long so large counts cannot wrap. Example: 30 frames of 20 bones need at least
                // 6000 floats.
                if (c.local.length < (long) c.frameCount * c.bones.length * 10) {
                    return false;
                }
                // visMeshes is optional, but each entry present must index a mesh.
                if (c.visMeshes != null) {
                    for (final int m : c.visMeshes) {
                        if (m < 0 || m >= d.meshes.length) {
                            return false;
                        }
                    }
                }
            }
        }
        if (d.springs != null) {
            for (final SpringChain sp : d.springs) {
                if (sp == null || sp.bones == null) {
                    return false;
                }
                for (final int b : sp.bones) {
                    if (b < 0 || b >= bones) {
                        return false;
                    }
                }
            }
        }
        // A usable character needs a positive height.
        if (Float.isNaN(d.height) || d.height <= 0) {
            return false;
        }
        return true;
    }

    private static CharacterData read(final File file) throws IOException {
        // 20 bytes is the least that can hold the three header ints plus the trailing CRC and
        // magic.
        if (!file.isFile() || file.length() < 20) {
            return null;
        }
        final long length = file.length();
        // ByteBuffer positions are ints, so a longer file cannot be mapped and addressed as one
        // buffer.
        if (length > Integer.MAX_VALUE) {
            return null;
        }
        // Try a private (copy-on-write) mapping first; fall back to a
        // read-only one when the file cannot be opened for writing.
        MappedByteBuffer map = null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            map = raf.getChannel().map(FileChannel.MapMode.PRIVATE, 0, raf.length());
        } catch (final IOException e) {
            map = null;
        }
        if (map == null) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                map = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
            }
        }
        // Matches the byte order Out writes in; a new mapping starts big-endian.
        map.order(ByteOrder.LITTLE_ENDIAN);
        if (map.getInt(0) != MAGIC || map.getInt(4) != FORMAT || map.getInt(8) != 1) {
            return null;
        }
        if (map.getInt(map.limit() - 4) != MAGIC) {
            return null;                  // truncated write
        }
        final CRC32 crc = new CRC32();
        // The CRC consumes the duplicate's position, leaving the mapping itself untouched; the
        // limit drops the last 8 bytes (CRC and magic).
        final ByteBuffer body = map.duplicate();
        ((Buffer) body).position(0).limit(map.limit() - 8);
        crc.update(body);
        if ((int) crc.getValue() != map.getInt(map.limit() - 8)) {
            return null;
        }

        // Lengths are checked against the remaining bytes; malformed data ends
        // in null or an IOException rather than a later decode failure.
        final In in = new In(map);
        try {
            ((Buffer) in.bb).position(12);
            final CharacterData d = new CharacterData();
            d.code = in.str();
            d.model = in.str();

            // count(8) rejects element counts that could not fit in the bytes left, before an
            // array is allocated. A stored -1 passes count but throws NegativeArraySizeException
            // here, which the catch below turns into null.
            d.bones = new Bone[in.count(8)];
            for (int i = 0; i < d.bones.length; i++) {
                final Bone b = new Bone();
                b.name = in.str();
                b.parent = in.readInt();
                b.flags = in.readInt();
                b.bindLocal = in.floats();
                b.inverseBind = in.floats();
                d.bones[i] = b;
            }
            d.meshes = new MeshData[in.count(8)];
            for (int i = 0; i < d.meshes.length; i++) {
                final MeshData m = new MeshData();
                m.name = in.str();
                m.model = in.str();
                m.material = in.readInt();
                m.lod = in.readInt();
                final int vis = in.readInt();
                m.visible = (vis & 1) != 0;
                m.lodTwin = (vis & 2) != 0;
                m.attachBone = in.readInt();
                m.vertexCount = in.readInt();
                m.positions = in.floats();
                m.normals = in.floats();
                m.uv0 = in.floats();
                m.uv1 = in.floats();
                m.colors = in.bytes();
                m.boneIndices = in.shorts();
                m.boneWeights = in.floats();
                m.indices = in.ints();
                d.meshes[i] = m;
            }
            d.textures = new TextureData[in.count(8)];
            for (int i = 0; i < d.textures.length; i++) {
                final TextureData t = new TextureData();
                t.name = in.str();
                t.width = in.readInt();
                t.height = in.readInt();
                t.hasAlpha = in.readInt() != 0;
                // The pixels are a slice of the mapping, not a copy, so the texture data stays
                // backed by the mapped file.
                t.rgba = in.view();
                // The stored run must match the declared size exactly: a 4x4 texture needs 64
                // bytes.
                if (t.rgba.remaining() != t.width * t.height * 4) {
                    throw new IOException("cache: texture size");
                }
                d.textures[i] = t;
            }
            d.materials = new MaterialData[in.count(8)];
            for (int i = 0; i < d.materials.length; i++) {
                final MaterialData m = new MaterialData();
                m.name = in.str();
                m.diffuse = in.readInt();
                m.second = in.readInt();
                m.blend = in.readInt();
                final int flags = in.readInt();
                m.alphaTest = (flags & 1) != 0;
                m.doubleSided = (flags & 2) != 0;
                m.outline = (flags & 4) != 0;
                m.alphaRef = in.readFloat();
                m.kind = in.readInt();
                m.params = in.floats();
                m.shader = in.str();
                d.materials[i] = m;
            }
            d.clips = new Clip[in.count(8)];
            for (int i = 0; i < d.clips.length; i++) {
                final Clip c = new Clip();
                c.name = in.str();
                c.source = in.str();
                c.role = in.readInt();
                c.fps = in.readFloat();
                c.frameCount = in.readInt();
                c.loop = in.readInt() != 0;
                c.bones = in.ints();
                c.local = in.floats();
                c.visMeshes = in.ints();
                c.visibility = in.bytes();
                c.rootPath = in.floats();
                c.camera = in.floats();
                d.clips[i] = c;
            }
            d.springs = new SpringChain[in.count(8)];
            for (int i = 0; i < d.springs.length; i++) {
                final SpringChain s = new SpringChain();
                s.bones = in.ints();
                s.stiffness = in.readFloat();
                s.damping = in.readFloat();
                s.gravity = in.readFloat();
                s.radius = in.readFloat();
                s.raw = in.floats();
                d.springs[i] = s;
            }
            d.modelToStage = in.floats();
            d.boundsMin = in.floats();
            d.boundsMax = in.floats();
            d.height = in.readFloat();
            return d;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Growable little-endian write buffer: each write calls need first, so bb always has room for
     * the bytes that follow.
     */
    private static final class Out {
        /**
         * Starts at 1 MiB.
         */
        ByteBuffer bb = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);

        void need(final int n) {
            if (bb.remaining() >= n) {
                return;
            }
            // Grows to the larger of double the capacity and the bytes written plus n plus 64 KiB.
            // Example: capacity 1,048,576, position 1,040,000, n 100,000 gives max(2,097,152,
            // 1,205,536) = 2,097,152. flip and put copy only the written bytes and leave next
            // positioned right after them.
            final ByteBuffer next = ByteBuffer
                    .allocate(Math.max(bb.capacity() * 2, bb.position() + n + (1 << 16)))
                    .order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) bb).flip();
            next.put(bb);
            bb = next;
        }

        void writeInt(final int v) {
            need(4);
            bb.putInt(v);
        }

        void writeFloat(final float v) {
            need(4);
            bb.putFloat(v);
        }

        void str(final String v) {
            if (v == null) {
                writeInt(-1);
                return;
            }
            // The length prefix is the UTF-8 byte count, not the character count.
            final byte[] raw = v.getBytes(StandardCharsets.UTF_8);
            writeInt(raw.length);
            // The extra 4 bytes leave room for up to 3 padding bytes from align.
            need(raw.length + 4);
            bb.put(raw);
            align();
        }

        void align() {
            need(4);
            // Pads with zeros to the next multiple of 4: a 5-byte string is followed by 3 zero
            // bytes.
            while ((bb.position() & 3) != 0) {
                bb.put((byte) 0);
            }
        }

        void floats(final float[] v) {
            if (v == null) {
                writeInt(-1);
                return;
            }
            writeInt(v.length);
            need(v.length * 4);
            // The float view starts at bb's position but has its own position, so bb must be
            // advanced by hand; a run of 4-byte values stays aligned without padding.
            bb.asFloatBuffer().put(v);
            ((Buffer) bb).position(bb.position() + v.length * 4);
        }

        void ints(final int[] v) {
            if (v == null) {
                writeInt(-1);
                return;
            }
            writeInt(v.length);
            need(v.length * 4);
            bb.asIntBuffer().put(v);
            ((Buffer) bb).position(bb.position() + v.length * 4);
        }

        void shorts(final short[] v) {
            if (v == null) {
                writeInt(-1);
                return;
            }
            writeInt(v.length);
            // A short run can end 2 bytes off alignment: 3 shorts take 6 bytes plus 2 padding
            // bytes.
            need(v.length * 2 + 4);
            bb.asShortBuffer().put(v);
            ((Buffer) bb).position(bb.position() + v.length * 2);
            align();
        }

        void bytes(final byte[] v) {
            if (v == null) {
                writeInt(-1);
                return;
            }
            writeInt(v.length);
            need(v.length + 4);
            bb.put(v);
            align();
        }

        void buffer(final ByteBuffer src, final int length) {
            writeInt(length);
            need(length + 4);
            // The duplicate has its own position and limit, so src's position and limit stay as
            // they were. src must hold at least length bytes, or setting the limit throws.
            final ByteBuffer view = src.duplicate();
            ((Buffer) view).position(0).limit(length);
            bb.put(view);
            align();
        }
    }

    /**
     * Sequential reader over the mapped buffer; each method consumes exactly what the matching Out
     * method wrote, padding included.
     */
    private static final class In {
        final ByteBuffer bb;

        In(final ByteBuffer bb) {
            this.bb = bb;
        }

        int readInt() {
            return bb.getInt();
        }

        float readFloat() {
            return bb.getFloat();
        }

        void align() {
            ((Buffer) bb).position((bb.position() + 3) & ~3);
        }

        int count(final int elementSize) throws IOException {
            // -1 marks a null array or string; any lower value is rejected. n times elementSize is
            // a lower bound on the bytes the elements need, computed in long and checked against
            // the bytes left, so a huge count fails before allocation.
            final int n = bb.getInt();
            if (n < -1 || (n > 0 && (long) n * elementSize > bb.remaining())) {
                throw new IOException("cache: bad length");
            }
            return n;
        }

        String str() throws IOException {
            final int n = count(1);
            if (n < 0) {
                return null;
            }
            final byte[] raw = new byte[n];
            bb.get(raw);
            align();
            return new String(raw, StandardCharsets.UTF_8);
        }

        float[] floats() throws IOException {
            final int n = count(4);
            if (n < 0) {
                return null;
            }
            final float[] v = new float[n];
            // The view is positioned at bb's current position and sized by count, so it reads
            // exactly n floats; bb's own position is then advanced past them.
            bb.asFloatBuffer().get(v);
            ((Buffer) bb).position(bb.position() + n * 4);
            return v;
        }

        int[] ints() throws IOException {
            final int n = count(4);
            if (n < 0) {
                return null;
            }
            final int[] v = new int[n];
            bb.asIntBuffer().get(v);
            ((Buffer) bb).position(bb.position() + n * 4);
            return v;
        }

        short[] shorts() throws IOException {
            final int n = count(2);
            if (n < 0) {
                return null;
            }
            final short[] v = new short[n];
            bb.asShortBuffer().get(v);
            ((Buffer) bb).position(bb.position() + n * 2);
            // Skips the padding after an odd number of shorts, mirroring Out.shorts.
            align();
            return v;
        }

        byte[] bytes() throws IOException {
            final int n = count(1);
            if (n < 0) {
                return null;
            }
            final byte[] v = new byte[n];
            bb.get(v);
            // Skips the padding Out.bytes added after the run.
            align();
            return v;
        }

        /** The texel bytes as a slice of the mapped buffer itself. */
        ByteBuffer view() throws IOException {
            // save always writes a non-negative length for pixels, so -1 here means a corrupt file
            // rather than a missing texture.
            final int n = count(1);
            if (n < 0) {
                throw new IOException("cache: texture with no pixels");
            }
            final ByteBuffer slice = bb.duplicate();
            ((Buffer) slice).limit(bb.position() + n);
            // The limit marks the end of the texels and slice makes the texel start index 0, which
            // is why the caller can compare remaining() with width*height*4.
            final ByteBuffer view = slice.slice();
            ((Buffer) bb).position(bb.position() + n);
            // Skips the padding Out.buffer added after the pixels, leaving bb at the next field.
            align();
            return view;
        }
    }
}

package com.solsarex.port.s4l.gl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a tiny character into a game folder as loose files, in the layout the asset readers
 * parse: {@code data/spc/abcdbod1.xfbin} (two bones, one skinned quad, one material, one 4x4
 * texture) and {@code data/spc/abcdbod1i.xfbin} (one looping three-frame standing animation).
 */
public final class CharacterFiles {
    private CharacterFiles() {}

    public static final String CODE = "abcd";

    public static void write(File gameDir, int red) throws IOException {
        write(gameDir, CODE, red);
    }

    /** The character under another code, e.g. one a menu entry lists. */
    public static void write(File gameDir, String code, int red) throws IOException {
        File spc = new File(gameDir, "data/spc");
        spc.mkdirs();
        Files.write(new File(spc, code + "bod1.xfbin").toPath(), body(code, red));
        Files.write(new File(spc, code + "bod1i.xfbin").toPath(), animation(code));
    }

    /** A NUCC file: refs (type, name), extras (ref indices), then one chunk per ref with a payload. */
    static final class Xfbin {
        final List<String> types = new ArrayList<>(), names = new ArrayList<>();
        final List<int[]> refs = new ArrayList<>();
        final List<Integer> extras = new ArrayList<>();
        final List<byte[]> chunks = new ArrayList<>();
        final List<Integer> chunkRefs = new ArrayList<>();

        int ref(String type, String name) {
            if (!types.contains(type)) types.add(type);
            if (!names.contains(name)) names.add(name);
            refs.add(new int[] {types.indexOf(type), names.indexOf(name)});
            return refs.size() - 1;
        }

        void chunk(int ref, byte[] data) {
            chunkRefs.add(ref);
            chunks.add(data);
        }

        byte[] bytes() {
            int page = ref("nuccChunkPage", "Page0");
            chunk(page, be().i(refs.size()).i(extras.size()).done());
            byte[] t = strings(types), p = strings(List.of("")), n = strings(names);
            Be tables = be().raw(t).raw(p).raw(n).pad4();
            for (int[] r : refs) tables.i(r[0]).i(0).i(r[1]);
            for (int e : extras) tables.i(0).i(e);
            for (int i = 0; i < refs.size(); i++) tables.i(i);
            byte[] tb = tables.done();
            int tableEnd = 0x44 + tb.length;
            Be out = be().raw("NUCC".getBytes(StandardCharsets.ISO_8859_1)).i(0x79).i(0).i(0)
                    .i(tableEnd - 0x1C).i(0).i(0)
                    .i(types.size()).i(t.length).i(1).i(p.length).i(names.size()).i(n.length)
                    .i(refs.size()).i(0).i(refs.size()).i(extras.size()).raw(tb);
            for (int i = 0; i < chunks.size(); i++) {
                out.i(chunks.get(i).length).i(chunkRefs.get(i)).s(0x79).s(0).raw(chunks.get(i));
            }
            return out.done();
        }

        private static byte[] strings(List<String> list) {
            Be b = be();
            for (String s : list) b.raw(s.getBytes(StandardCharsets.ISO_8859_1)).b(0);
            return b.done();
        }
    }

    private static byte[] body(String code, int red) {
        Xfbin x = new Xfbin();
        int clump = x.ref("nuccChunkClump", code + "bod1");
        int trall = x.ref("nuccChunkCoord", code + " trall");
        int hips = x.ref("nuccChunkCoord", code + " hips");
        int model = x.ref("nuccChunkModel", code + " body01");
        int material = x.ref("nuccChunkMaterial", code + " mat");
        int texture = x.ref("nuccChunkTexture", code + "tex");
        // Clump: two coords (hips under trall), one model.
        x.chunk(clump, be().i(0).s(2).b(0).b(0).s(-1).s(0).i(trall).i(hips)
                .s(1).b(0).b(0).i(0).i(model).done());
        x.chunk(trall, coord(0));
        x.chunk(hips, coord(100));
        byte[] nud = nud();
        x.chunk(model, be().s(0).s(0).i(0).i(0).i(clump).i(0).i(1).i(nud.length).raw(nud)
                .s(1).i(material).done());
        // Material: one texture group with the texture.
        x.chunk(material, be().s(1).b(0).b(0).f(0).b(0).b(0).b(0).b(0)
                .s(1).s(0).i(0).i(texture).done());
        // NUT: NTP3 at 12, one 4x4 RGBA8 surface (stored alpha first) right after its record.
        Be nut = be().i(0).i(0).i(0).raw("NTP3".getBytes(StandardCharsets.ISO_8859_1)).s(0x100).s(1)
                .i(0).i(0).i(0).i(0).i(64).s(0x30).s(0).b(0).b(1).b(0).b(17).s(4).s(4).i(0).i(0)
                .i(0).i(0).i(0).i(0);
        for (int i = 0; i < 16; i++) nut.b(255).b(red).b(0).b(0);
        x.chunk(texture, nut.done());
        return x.bytes();
    }

    private static byte[] coord(float z) {
        return be().f(0).f(0).f(z).f(0).f(0).f(0).f(1).f(1).f(1).done();
    }

    /** NDP3: one group, one skinned quad (4 vertices, 2 triangles) bound to coord 1. */
    private static byte[] nud() {
        int faces = 16, streamA = 16, streamB = 4 * 0x28, names = 8, material = 0x20;
        int tables = 0x30 + 0x30;
        int total = 0x30 + tables + faces + streamA + streamB + names + material;
        int materialAt = total - material;
        Be b = be().raw("NDP3".getBytes(StandardCharsets.ISO_8859_1)).i(total).s(0x200).s(1).s(0).s(1)
                .i(tables).i(faces).i(streamA).i(streamB).f(0).f(0).f(100).f(60);
        // Group header: sphere, name offset, flags, single bind, one poly.
        b.f(0).f(0).f(0).f(0).f(0).f(0).f(0).f(0).i(0).i(0).s(-1).s(1).i(0);
        // Poly header: faces, stream A, stream B, 4 vertices, bytes per layout 0x41 and 0x10, one
        // material, 6 indices as a triangle list.
        b.i(0).i(0).i(0).s(4).b(0x41).b(0x10).i(materialAt).i(0).i(0).i(0).s(6).b(0x40).b(0)
                .i(0).i(0).i(0);
        b.s(0).s(1).s(2).s(0).s(2).s(3).i(0);
        short[][] uv = {{0, 0}, {0x3C00, 0}, {0x3C00, 0x3C00}, {0, 0x3C00}};
        for (short[] t : uv) b.s(t[0]).s(t[1]);
        float[][] xz = {{-25, 50}, {25, 50}, {25, 150}, {-25, 150}};
        for (float[] p : xz) {
            b.f(p[0]).f(0).f(p[1]).i(0).f(0).f(-1).f(0).i(0).b(1).b(0).b(0).b(0).b(255).b(0).b(0).b(0);
        }
        b.raw("body".getBytes(StandardCharsets.ISO_8859_1)).i(0);
        // Material: shader 0xF000, opaque, culled, no passes.
        b.i(0xF000).i(0).s(0).s(0).s(0).b(0).b(0).s(0).s(0x405).f(0).f(0).i(0);
        return b.done();
    }

    /** abcdnut0: loops over frames 0..2, the hips rising from 100 to 110 at frame 1.5. */
    private static byte[] animation(String code) {
        Xfbin x = new Xfbin();
        int clump = x.ref("nuccChunkClump", code + "bod1");
        int trall = x.ref("nuccChunkCoord", code + " trall");
        int hips = x.ref("nuccChunkCoord", code + " hips");
        int anm = x.ref("nuccChunkAnm", code + "nut0");
        x.extras.add(clump);
        x.extras.add(trall);
        x.extras.add(hips);
        Be b = be().i(300).i(100).s(1).s(1).s(1).s(0).s(0).s(0)
                .i(0).s(2).s(0).i(1).i(2)
                // Entry: clump 0, joint 1 (hips), kind 1, one timed position curve of 3 keys.
                .s(0).s(1).s(1).s(1).s(0).s(6).s(3).s(0);
        float[] z = {100, 110, 100};
        for (int k = 0; k < 3; k++) b.i(k * 150).f(0).f(0).f(z[k]);
        x.chunk(anm, b.done());
        return x.bytes();
    }

    static Be be() {
        return new Be();
    }

    /** Big-endian byte writer. */
    static final class Be {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Be b(int v) { out.write(v); return this; }
        Be s(int v) { return b(v >> 8).b(v); }
        Be i(int v) { return s(v >> 16).s(v); }
        Be f(float v) { return i(Float.floatToIntBits(v)); }
        Be raw(byte[] v) { out.write(v, 0, v.length); return this; }
        Be pad4() { while (out.size() % 4 != 0) out.write(0); return this; }
        byte[] done() { return out.toByteArray(); }
    }
}

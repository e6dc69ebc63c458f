/*
 * Builds a two-page xfbin in memory and checks that Xfbin.parse resolves chunks through each
 * page's local references and extras. The index lists types, paths and names, then (type, path,
 * name) reference triples, the extras and the page reference slots; each chunk names a slot
 * relative to its own page.
 */
package com.solsarex.port.s4l.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XfbinTest {

    private static byte[] strings(String... all) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : all) out.writeBytes((s + "\0").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /**
     * A 12-byte chunk header: payload size, the slot in the current page's reference list, version
     * 0x79 and a zero short.
     */
    private static void chunk(ByteBuffer b, int pageRefIndex, byte[] payload) {
        b.putInt(payload.length).putInt(pageRefIndex).putShort((short) 0x79).putShort((short) 0).put(payload);
    }

    /**
     * A page chunk's payload: how many reference slots and how many extras its page takes.
     */
    private static byte[] page(int refs, int extras) {
        return ByteBuffer.allocate(8).putInt(refs).putInt(extras).array();
    }

    @Test
    public void parsesPagesWithTheirLocalRefsAndExtras() {
        byte[] types = strings("nuccChunkNull", "nuccChunkBinary", "nuccChunkPage");
        byte[] paths = strings("", "c/a.bin");
        byte[] names = strings("", "blob", "Page0", "other");
        // Entries are (type, path, name) indexes: 1 is the "blob" binary and 3 the "other" binary,
        // both at "c/a.bin".
        int[][] refs = {{0, 0, 0}, {1, 1, 1}, {2, 0, 2}, {1, 1, 3}};
        // Slots 0 to 2 belong to the first page and 3 to 5 to the second, so slot 1 on the second
        // page is entry 4, reference 3, "other".
        int[] pageRefs = {0, 1, 2, /* second page */ 0, 3, 2};
        int[][] extras = {{1, 1}}; // name "blob", ref 1

        ByteBuffer b = ByteBuffer.allocate(512); // big-endian
        // The counts and sizes start at 0x1C.
        b.put("NUCC".getBytes(StandardCharsets.US_ASCII)).putInt(0x79).position(0x1C);
        b.putInt(3).putInt(types.length).putInt(2).putInt(paths.length).putInt(4).putInt(names.length)
                .putInt(refs.length).putInt(refs.length * 12).putInt(pageRefs.length).putInt(extras.length);
        b.put(types).put(paths).put(names);
        // The reference triples start on a 4-byte boundary after the string tables.
        b.position((b.position() + 3) & ~3);
        for (int[] r : refs) b.putInt(r[0]).putInt(r[1]).putInt(r[2]);
        for (int[] e : extras) b.putInt(e[0]).putInt(e[1]);
        for (int r : pageRefs) b.putInt(r);
        // Stores the index length, counted from 0x1C, at 0x10, which gives where the chunks begin.
        b.putInt(0x10, b.position() - 0x1C);
        chunk(b, 0, new byte[0]);
        chunk(b, 1, new byte[] {1, 2, 3, 4});
        chunk(b, 2, page(3, 0));
        chunk(b, 0, new byte[0]);
        chunk(b, 1, new byte[] {9, 9});
        chunk(b, 2, page(3, 1));
        byte[] data = new byte[b.position()];
        b.flip();
        b.get(data);

        Xfbin x = Xfbin.parse(data);

        assertEquals(0x79, x.version);
        assertEquals(2, x.pages.size());
        assertEquals(2, x.all("nuccChunkPage").size());
        Xfbin.Chunk other = x.find("nuccChunkBinary", "other");
        assertEquals(1, other.page.index);
        assertEquals("c/a.bin", other.path);
        // The second page's payload 9, 9 read as a big-endian short.
        assertEquals(0x0909, other.view().getShort());
        Xfbin.Page second = x.pages.get(1);
        assertSame(other, second.chunk(1));
        // The second page's extra points at the chunk with a payload on the first page.
        assertEquals(0x01020304, x.chunk(second.extraRef(0)).view().getInt());
        assertSame(x.pages.get(0), x.chunk(second.extraRef(0)).page);
    }
}

package com.solsarex.port.s4l.asset;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * NUCC {@code .xfbin} container. Big-endian, magic {@code NUCC}. Header layout
 * (offsets): {@code +4} version, {@code +16} chunk-data base offset,
 * {@code +28}/32 type-string count/bytes, {@code +36}/40 path count/bytes,
 * {@code +44}/48 name count/bytes, {@code +52} refs, {@code +60} page-ref
 * entries, {@code +64} extras.
 *
 * <p>A {@code nuccChunkPage} chunk closes a page: its payload gives the number
 * of page-local refs and extras that page takes from the tables. Chunks after
 * the last one form a trailing page that takes the refs left over.</p>
 */
public final class Xfbin {

    /**
     * One row of the ref table. index is the row's position in Xfbin.refs and is the key for
     * Xfbin.chunk(Ref). An out-of-range table index reads as "" for type, path or name.
     */
    public static final class Ref {
        public int index;
        public String type;   // chunk type
        public String path;
        public String name;
        @Override public String toString() { return type + " '" + name + "' (" + path + ")"; }
    }

    public static final class Chunk {
        public int version;       // +8
        public int flags;         // +10
        public Page page;         // page it belongs to
        /**
         * When ref is null, type is "?" and name and path are "", so type is never null.
         */
        public Ref ref;           // its ref (may be null)
        public String type;
        public String name;
        public String path;
        public ByteBuffer data;   // payload slice (big-endian)
        /** Fresh read cursor over the payload — buffer handles are NOT shared. */
        public ByteBuffer view() {
            // Each call gets its own position and limit. duplicate() does not carry the byte order
            // over, so it is set again. The Buffer casts bind to Buffer's position/limit/clear,
            // which exist on every Java version.
            ByteBuffer b = data.duplicate();
            b.order(ByteOrder.BIG_ENDIAN);
            ((Buffer) b).position(0);
            return b;
        }
        @Override public String toString() { return type + " '" + name + "'"; }
    }

    public static final class Extra {
        public String name;
        public Ref target;
    }

    public static final class Page {
        public int index;
        public final List<Chunk> chunks = new ArrayList<>();
        public final List<Extra> extras = new ArrayList<>();
        /**
         * Starts empty, so ref() on a page without its own table returns null rather than
         * throwing.
         */
        Ref[] local = new Ref[0];
        Xfbin file;

        /**
         * Returns null when out of range, and also for a slot whose table entry did not resolve.
         */
        public Ref ref(int localIndex) {
            return (localIndex < 0 || localIndex >= local.length) ? null : local[localIndex];
        }
        /** Number of page-local refs. */
        public int refCount() { return local.length; }
        public Ref extraRef(int i) {
            return (i < 0 || i >= extras.size()) ? null : extras.get(i).target;
        }
        /**
         * Resolves through the file-wide map, so the result can be a chunk on another page, for
         * example the copy that has a payload.
         */
        public Chunk chunk(int localIndex) {
            Ref r = ref(localIndex);
            return r == null ? null : file.chunk(r);
        }
        public Chunk find(String type, String name) {
            // A null name matches any name; the first match in page order wins.
            for (Chunk c : chunks) if (c.type.equals(type) && (name == null || name.equals(c.name))) return c;
            return null;
        }
    }

    public int version;
    public final List<Page> pages = new ArrayList<>();
    public final List<Ref> refs = new ArrayList<>();
    /**
     * Keyed by Ref.index.
     */
    private final HashMap<Integer, Chunk> byMap = new HashMap<>();

    public Chunk chunk(Ref r) { return r == null ? null : byMap.get(r.index); }

    /** All chunks of a given type across every page. */
    public List<Chunk> all(String type) {
        List<Chunk> out = new ArrayList<>();
        for (Page p : pages) for (Chunk c : p.chunks) if (c.type.equals(type)) out.add(c);
        return out;
    }

    public Chunk find(String type, String name) {
        for (Page p : pages) { Chunk c = p.find(type, name); if (c != null) return c; }
        return null;
    }

    public static boolean isXfbin(byte[] data) {
        // 0x44 is the fixed header size, so every header read in parse stays in bounds.
        return data != null && data.length >= 0x44
                && data[0] == 'N' && data[1] == 'U' && data[2] == 'C' && data[3] == 'C';
    }

    public static Xfbin parse(byte[] data) {
        if (!isXfbin(data)) throw new IllegalArgumentException("not a NUCC xfbin");
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        Xfbin x = new Xfbin();
        x.version = b.getInt(4);
        int chunkBase = b.getInt(0x10);
        int typeCount = b.getInt(0x1C), typeBytes = b.getInt(0x20);
        int pathCount = b.getInt(0x24), pathBytes = b.getInt(0x28);
        int nameCount = b.getInt(0x2C), nameBytes = b.getInt(0x30);
        int refCount = b.getInt(0x34), pageRefCount = b.getInt(0x3C), extraCount = b.getInt(0x40);
        // Validate the header counts before allocating anything or sizing by them.
        if (typeBytes < 0 || pathBytes < 0 || nameBytes < 0
                || typeCount < 0 || pathCount < 0 || nameCount < 0
                || typeCount > typeBytes || pathCount > pathBytes || nameCount > nameBytes
                || refCount < 0 || pageRefCount < 0 || extraCount < 0
                || 0x44 + (long) typeBytes + pathBytes + nameBytes
                        + (long) refCount * 12 + (long) extraCount * 8 + (long) pageRefCount * 4
                        > data.length)
            throw new IllegalArgumentException("xfbin: header counts do not fit the file");

        // The string tables start right after the fixed header.
        int pos = 0x44;
        String[] types = strings(data, pos, typeBytes, typeCount); pos += typeBytes;
        String[] paths = strings(data, pos, pathBytes, pathCount); pos += pathBytes;
        String[] names = strings(data, pos, nameBytes, nameCount); pos += nameBytes;

        // Rounds up to 4 bytes, e.g. 0x7F becomes 0x80. This can add up to 3 bytes that the header
        // check did not count, hence the second bound check.
        pos = (pos + 3) & ~3;
        if ((long) pos + (long) refCount * 12 + (long) extraCount * 8 + (long) pageRefCount * 4
                > data.length)
            throw new IllegalArgumentException("xfbin: chunk table past the end");
        // Each ref is 12 bytes: three u32 indices into the type, path and name tables.
        for (int i = 0; i < refCount; i++, pos += 12) {
            Ref r = new Ref();
            r.index = i;
            r.type  = pick(types, b.getInt(pos));
            r.path  = pick(paths, b.getInt(pos + 4));
            r.name  = pick(names, b.getInt(pos + 8));
            x.refs.add(r);
        }
        int extraTable = pos;                              // extras: 4 name + 4 ref
        // The bound check above keeps these int products from overflowing.
        int pageRefTable = pos + extraCount * 8;           // pageRefCount u32
        int tableEnd = pageRefTable + pageRefCount * 4;
        // Without extras the chunks start at the header's chunk-data base.
        if (extraCount == 0 && tableEnd != chunkBase + 0x1C) tableEnd = chunkBase + 0x1C;
        pos = tableEnd;

        // Running offsets into the page-ref and extra tables, for entries already taken by earlier
        // pages.
        int localBase = 0, extraBase = 0;

        // A nuccChunkPage chunk belongs to the page it closes; the next chunk opens a fresh page.
        Page page = newPage(x);
        // The chunk loop is bounded by the file data, not by the declared counts;
        // each nuccChunkPage payload gives its page's ref count (+0) and extra
        // count (+4).
        while (pos + 0xC <= data.length) {
            // Chunk header is 12 bytes: u32 size, u32 page-local ref index, u16 version, u16
            // flags.
            int size = b.getInt(pos);
            int pageRefIndex = b.getInt(pos + 4);
            // Long arithmetic keeps a huge size from wrapping. A bad size stops the walk, and the
            // chunks read so far are kept.
            if (size < 0 || pos + 0xCL + size > data.length) break;
            Chunk c = new Chunk();
            c.version = b.getShort(pos + 8) & 0xFFFF;
            c.flags   = b.getShort(pos + 10) & 0xFFFF;
            ((Buffer) b).position(pos + 0xC).limit(pos + 0xC + size);
            // The slice shares the file's array. The clear() after it is required: absolute getInt
            // checks against the limit, and a narrowed limit would make later table reads throw.
            c.data = b.slice().order(ByteOrder.BIG_ENDIAN);
            ((Buffer) b).clear();
            c.page = page;
            pos += 0xC + size;

            // A chunk's ref index is local to its page, so localBase shifts it into the page-ref
            // table.
            Ref r = pageRefIndex + localBase >= 0 && pageRefIndex + localBase < pageRefCount
                    ? get(x.refs, b.getInt(pageRefTable + (pageRefIndex + localBase) * 4)) : null;
            c.ref  = r;
            c.type = r == null ? "?" : r.type;
            c.name = r == null ? "" : r.name;
            c.path = r == null ? "" : r.path;
            page.chunks.add(c);

            // At least 8 bytes are needed for the two counts.
            if ("nuccChunkPage".equals(c.type) && size >= 8) {
                int refCountInPage = c.data.getInt(0), extraInPage = c.data.getInt(4);
                // Only this page's declared slice, clamped to what is left of
                // the tables; the rest belongs to the following pages.
                int refsInPage = Math.max(0, Math.min(refCountInPage, pageRefCount - localBase));
                int extrasInPage = Math.max(0, Math.min(extraInPage, extraCount - extraBase));
                // Keep the slice index-aligned with the table: unresolved entries
                // stay null at their slot instead of shifting every later ref.
                page.local = new Ref[refsInPage];
                for (int j = 0; j < refsInPage; j++) {
                    page.local[j] = get(x.refs, b.getInt(pageRefTable + (localBase + j) * 4));
                }
                for (int j = 0; j < extrasInPage; j++) {
                    int ep = extraTable + (extraBase + j) * 8;
                    Extra e = new Extra();
                    e.name = pick(names, b.getInt(ep));
                    e.target = get(x.refs, b.getInt(ep + 4));
                    page.extras.add(e);
                }
                localBase += refsInPage; extraBase += extrasInPage;
                // This also runs after the last chunk; an empty trailing page is removed below.
                page = newPage(x);
            }
        }
        // Trailing page: an empty one is dropped, otherwise it takes the
        // page refs left over, index-aligned with the table.
        if (page.chunks.isEmpty()) x.pages.remove(page);
        else {
            // The page takes everything left; it is empty when earlier pages took the whole table.
            page.local = new Ref[Math.max(0, pageRefCount - localBase)];
            for (int i = 0; i < page.local.length; i++) {
                page.local[i] = get(x.refs, b.getInt(pageRefTable + (localBase + i) * 4));
            }
        }

        // The global map follows file order and the first occurrence wins,
        // except that an empty placeholder gives way to a later chunk that
        // has a payload.
        for (Page q : x.pages) for (Chunk c : q.chunks) {
            // A chunk without a ref cannot be reached through chunk(Ref).
            if (c.ref == null) continue;
            Chunk prev = x.byMap.get(c.ref.index);
            // Example: an earlier copy with 0 bytes is replaced by a later copy of 40 bytes. A
            // later empty copy never replaces an earlier one.
            if (prev == null || (prev.data.limit() == 0 && c.data.limit() > 0))
                x.byMap.put(c.ref.index, c);
        }
        return x;
    }

    private static Page newPage(Xfbin x) {
        Page p = new Page();
        // Only the last page can be removed, so indices stay contiguous.
        p.index = x.pages.size();
        p.file = x;
        x.pages.add(p);
        return p;
    }

    private static Ref get(List<Ref> refs, int i) { return i < 0 || i >= refs.size() ? null : refs.get(i); }
    private static String pick(String[] a, int i) { return i < 0 || i >= a.length ? "" : a[i]; }

    // NUL-separated string list, read as latin-1 (1:1 with the bytes). The walk
    // is clamped to the file so a corrupt length can't overshoot.
    private static String[] strings(byte[] d, int start, int len, int count) {
        String[] out = new String[count];
        // When the bytes run out before count strings, the remaining entries are "".
        int pos = start, end = Math.min(d.length, start + len);
        for (int i = 0; i < count; i++) {
            int e = pos;
            while (e < end && d[e] != 0) e++;
            out[i] = new String(d, pos, Math.max(0, e - pos), StandardCharsets.ISO_8859_1);
            // Steps past the NUL, never beyond end.
            pos = Math.min(end, e + 1);
        }
        return out;
    }
}

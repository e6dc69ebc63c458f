package com.solsarex.port.s4l.asset;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One {@code .cpk} archive: a header, an {@code @UTF} table of contents and the files it lists.
 * File bodies may be enciphered with a xorshift128 keystream; {@link #decipher(byte[])} undoes it
 * when the known magic shows up under the keystream.
 */
public final class CpkFile implements Closeable {

    public final File file;
    private final RandomAccessFile raf;
    private final FileChannel channel;

    /** Package-relative path, lowercase, no leading slash. */
    private String[] paths;

    private long[] offsets;

    private int[] sizes;

    /** The stored size when the table has no ExtractSize column. */
    private int[] extractSizes;

    private final HashMap<String, Integer> index = new HashMap<>();

    /** Opens {@code file} and reads its table of contents. */
    public CpkFile(File file) throws IOException {
        this.file = file;
        this.raf = new RandomAccessFile(file, "r");
        this.channel = raf.getChannel();
        try {
            readToc();
        } catch (IOException | RuntimeException e) {
            close();
            // Closes the file before rethrowing, so a bad archive does not keep its handle open.
            // Runtime errors from a malformed table, such as an index past the byte array, come
            // out as IOException, so callers catch one type.
            throw e instanceof IOException ? (IOException) e : new IOException("CPK " + file + ": " + e, e);
        }
    }

    /** How many files it holds. */
    public int count() {
        return paths.length;
    }

    /** The package-relative path of file {@code i}. */
    public String path(int i) {
        return paths[i];
    }

    /** The size of file {@code i} as stored. */
    public int storedSize(int i) {
        return sizes[i];
    }

    /** The size of file {@code i} once decompressed; the stored size when the CPK doesn't say. */
    public int extractSize(int i) {
        return extractSizes[i];
    }

    /** Where file {@code i} starts, as an absolute offset into the archive. */
    public long offset(int i) {
        return offsets[i];
    }

    /** The index of {@code path} (lowercase, {@code /} separators), or -1. */
    public int find(String path) {
        Integer i = index.get(path);
        return i == null ? -1 : i;
    }

    /** Reads file {@code i}, decompressing it when it is CRILAYLA. */
    public byte[] read(int i) throws IOException {
        byte[] stored = readStored(i);
        return CriLayla.isCompressed(stored) ? CriLayla.decompress(stored) : stored;
    }

    /** Reads file {@code i} exactly as it sits in the archive, still compressed. */
    public byte[] readStored(int i) throws IOException {
        byte[] data = readRaw(offsets[i], sizes[i]);
        decipher(data);
        return data;
    }

    /* ============================================================ the keystream ============================================================ */

    /** The xorshift128 seed of the keystream. */
    private static final int[] SEED = {209231308, -1864820681, -844094257, 1491826173};

    private static boolean knownStart(byte[] the, int keyA, int keyB) {
        int magic = le32(the, 0) ^ keyA;
        int contents = le32(the, 4) ^ keyB;
        // && binds tighter than ||. A NUCC first word is enough on its own, while CRIL also needs
        // AYLA in the second word.
        return magic == 0x4343554E /* NUCC */ || magic == 0x4C495243 /* CRIL */ && contents == 0x414C5941 /* AYLA */;
    }

    /**
     * Deciphers a file's bytes in place. Buffers whose magic is already readable, or that don't
     * show a known magic under the keystream, are left alone.
     */
    static void decipher(byte[] the) {
        // knownStart reads the first eight bytes, and anything under 16 bytes is left untouched.
        if (the.length < 16) {
            return;
        }
        // Readable text is checked first because XOR with the keystream is its own inverse.
        // Deciphering a buffer that is already readable would encipher it again.
        if (knownStart(the, 0, 0)) {
            return;
        } else if (!knownStart(the, SEED[0], SEED[1])) {
            return;
        }

        // A xorshift128 whose seed words XOR the first four words, then whose results XOR
        // everything that is left.
        int s0 = SEED[0];
        int s1 = SEED[1];
        int s2 = SEED[2];
        int s3 = SEED[3];
        int length = the.length;
        int offset = 0;
        // The four seed words are XORed in directly, and the generator state also starts from
        // them. Example: a 70-byte buffer takes 16 bytes from the seed, 13 generated words for the
        // next 52 bytes, and 2 tail bytes.
        for (int word = 0; word < 4 && offset + 4 <= length; word++, offset += 4) {
            xor(the, offset, SEED[word]);
        }
        while (offset + 4 <= length) {
            int t = s0 ^ (s0 << 11);
            int next = s3 ^ (s3 >>> 19) ^ t ^ (t >>> 8);
            // Little-endian: the low byte of next goes to the lowest address, matching le32 in
            // knownStart.
            the[offset] ^= (byte) next;
            the[offset + 1] ^= (byte) (next >>> 8);
            the[offset + 2] ^= (byte) (next >>> 16);
            the[offset + 3] ^= (byte) (next >>> 24);
            offset += 4;
            s0 = s1;
            s1 = s2;
            s2 = s3;
            s3 = next;
        }
        // A trailing partial word uses the low bytes of one more keystream word, in the same byte
        // order.
        if (offset < length) {
            int t = s0 ^ (s0 << 11);
            int next = s3 ^ (s3 >>> 19) ^ t ^ (t >>> 8);
            for (int shift = 0; offset < length; offset++, shift++) {
                the[offset] ^= (byte) (next >>> (shift * 8));
            }
        }
    }

    private static void xor(byte[] the, int offset, int key) {
        the[offset] ^= (byte) key;
        the[offset + 1] ^= (byte) (key >>> 8);
        the[offset + 2] ^= (byte) (key >>> 16);
        the[offset + 3] ^= (byte) (key >>> 24);
    }

    /* ============================================================ I/O ============================================================ */

    private byte[] readRaw(long offset, int length) throws IOException {
        // Checked before allocating, so a bad size from the table fails with a message instead of
        // reading past the end.
        if (length < 0 || offset < 0 || offset + length > raf.length()) {
            throw new IOException("CPK " + file.getName() + ": " + length + " bytes at " + offset + " are not in the file");
        }
        byte[] out = new byte[length];
        ByteBuffer buffer = ByteBuffer.wrap(out);
        // Positional reads leave the channel position alone. The loop is needed because one read
        // may return fewer bytes than asked.
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, offset);
            if (read < 0) {
                throw new IOException("CPK " + file.getName() + ": read past the end");
            }
            offset += read;
        }
        return out;
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }

    /* ============================================================ table-of-contents ============================================================ */

    private void readToc() throws IOException {
        // At most 0x800 bytes are read. A smaller file is read whole and must still hold 32 bytes.
        byte[] header = readRaw(0, (int) Math.min(0x800, raf.length()));
        if (header.length < 32 || header[0] != 'C' || header[1] != 'P' || header[2] != 'K' || header[3] != ' ') {
            throw new IOException("not a CPK: " + file);
        }

        // The header's @UTF table starts 16 bytes in.
        Utf top = new Utf(header, 16, Math.min(le32(header, 8), header.length - 16));
        // -1 means the column is absent or stores nothing. Zero or negative TocOffset is treated
        // as no table of contents.
        long tocOffset = top.number(0, "TocOffset", -1);
        long contentOffset = top.number(0, "ContentOffset", -1);
        if (tocOffset <= 0) {
            // No table of contents; nothing to list.
            this.paths = new String[0];
            this.offsets = new long[0];
            this.sizes = new int[0];
            this.extractSizes = new int[0];
            return;
        }

        byte[] tocHeader = readRaw(tocOffset, 16);
        if (tocHeader[0] != 'T' || tocHeader[1] != 'O' || tocHeader[2] != 'C' || tocHeader[3] != ' ') {
            throw new IOException("CPK " + file.getName() + ": no TOC at " + tocOffset);
        }
        // The chunk starts with "TOC " and holds its table size at byte 8. The @UTF table follows
        // 16 bytes in.
        int tocSize = le32(tocHeader, 8);
        byte[] toc = readRaw(tocOffset + 16, tocSize);
        Utf rows = new Utf(toc, 0, toc.length);

        // FileOffset is relative to the smaller of TocOffset and ContentOffset, or to TocOffset
        // alone. Example: TocOffset 0x800, ContentOffset 0x4000 and FileOffset 0x1000 give 0x1800.
        long base = contentOffset >= 0 ? Math.min(tocOffset, contentOffset) : tocOffset;
        int files = rows.rows;
        // Bounds the row count by the table size before the arrays are allocated.
        if (files < 0 || files > toc.length) {
            throw new IOException("CPK " + file.getName() + ": " + files + " files in a table of " + toc.length + " bytes");
        }
        this.paths = new String[files];
        this.offsets = new long[files];
        this.sizes = new int[files];
        this.extractSizes = new int[files];

        int cDir = rows.column("DirName");
        int cFile = rows.column("FileName");
        int cSize = rows.column("FileSize");
        int cExtract = rows.column("ExtractSize");
        int cOffset = rows.column("FileOffset");
        // DirName and ExtractSize are optional, but the other three columns must exist.
        if (cFile < 0 || cSize < 0 || cOffset < 0) {
            throw new IOException("CPK " + file.getName() + ": odd TOC");
        }
        // Keyed by string-pool offset, so rows sharing a directory string are normalized once.
        HashMap<Integer, String> dirs = new HashMap<>();
        for (int i = 0; i < files; i++) {
            String dir;
            if (cDir >= 0) {
                int at = rows.stringOffset(i, cDir);
                dir = dirs.get(at);
                if (dir == null) {
                    // Normalized like LooseFolder.normalize, plus a trailing slash, so dir + name
                    // gives keys that find matches. An empty dir stays empty, so files at the root
                    // get no leading slash.
                    dir = rows.string(i, cDir).replace('\\', '/').toLowerCase(Locale.ROOT);
                    while (dir.startsWith("/")) {
                        dir = dir.substring(1);
                    }
                    if (!dir.isEmpty() && !dir.endsWith("/")) {
                        dir += "/";
                    }
                    dirs.put(at, dir);
                }
            } else {
                dir = "";
            }
            String path = dir + rows.string(i, cFile).toLowerCase(Locale.ROOT);
            paths[i] = path;
            offsets[i] = base + rows.number(i, cOffset);
            // FileSize is the stored (possibly compressed) size; ExtractSize the decompressed one.
            sizes[i] = (int) rows.number(i, cSize);
            extractSizes[i] = cExtract >= 0 ? (int) rows.number(i, cExtract) : sizes[i];
            // When a path repeats, the later row wins in the index.
            index.put(path, i);
        }
    }

    /* ============================================================ @UTF ============================================================ */

    private static int le32(byte[] a, int o) {
        // Little-endian. The @UTF fields are big-endian and use Utf.be32 and Utf.be16.
        return (a[o] & 0xff) | (a[o + 1] & 0xff) << 8 | (a[o + 2] & 0xff) << 16 | (a[o + 3] & 0xff) << 24;
    }

    /**
     * One {@code @UTF} table: a column layout followed by rows of values. String columns hold
     * offsets into a shared pool; numbers and strings live either once per table (storage CONST)
     * or once per row (storage PERROW).
     */
    static final class Utf {

        // storage nibble
        static final int CONST = 0x30;

        static final int PERROW = 0x50;

        // type nibble
        static final int U8 = 0;

        static final int S8 = 1;

        static final int U16 = 2;

        static final int S16 = 3;

        static final int U32 = 4;

        static final int S32 = 5;

        static final int U64 = 6;

        static final int S64 = 7;

        static final int STRING = 10;

        final byte[] bytes;

        final int base;

        final int rowsOffset;

        final int stringsOffset;

        final int dataOffset;

        final int rowLength;

        final int rows;

        final List<String> names = new ArrayList<>();

        final List<Integer> types = new ArrayList<>();

        final List<Integer> storages = new ArrayList<>();

        /** Position of a CONST value inside the table bytes; -1 otherwise. */
        final List<Integer> constAt = new ArrayList<>();

        /** Offset of a PERROW value within a row; -1 otherwise. */
        final List<Integer> rowAt = new ArrayList<>();

        Utf(byte[] bytes, int off, int length) throws IOException {
            this.bytes = bytes;
            // Layout: "@UTF", then the body fields below measured from byte 8 of the table.
            if (length < 32 || bytes[off] != '@' || bytes[off + 1] != 'U' || bytes[off + 2] != 'T' || bytes[off + 3] != 'F') {
                throw new IOException("@UTF table missing (ciphered CPK?)");
            }
            // rowsOffset, stringsOffset and dataOffset count from base, not from off. Example: off
            // 16 gives base 24, and a stringsOffset of 0x100 puts the pool at byte 0x118.
            base = off + 8;
            rowsOffset = be32(base);
            stringsOffset = be32(base + 4);
            dataOffset = be32(base + 8);
            int fields = be16(base + 16);
            rowLength = be16(base + 18);
            rows = be32(base + 20);

            // Each column descriptor follows the 32-byte header. It holds a flag byte with storage
            // in the high nibble, a 4-byte name offset into the pool, and the value itself only
            // for CONST columns.
            int at = off + 32;
            int rowCursor = 0;
            for (int i = 0; i < fields; i++) {
                int flags = this.bytes[at];
                names.add(cstring(be32(at + 1)));
                at += 5;
                int storage = flags & 0xf0;
                int type = flags & 0x0f;
                types.add(type);
                storages.add(storage);
                if (storage == CONST) {
                    constAt.add(at);
                    at += width(type);
                } else {
                    constAt.add(-1);
                }
                // PERROW cells are packed in declaration order, so a cell's place in the row is
                // the sum of the widths before it.
                if (storage == PERROW) {
                    rowAt.add(rowCursor);
                    rowCursor += width(type);
                } else {
                    rowAt.add(-1);
                }
            }
        }

        static int width(int type) throws IOException {
            return switch (type) {
                case U8, S8 -> 1;
                case U16, S16 -> 2;
                case U32, S32, 8, STRING -> 4;
                case U64, S64, 9, 11 -> 8;
                default -> throw new IOException("@UTF: column type " + type);
            };
        }

        int column(String name) {
            return names.indexOf(name);
        }

        /**
         * Example: rowLength 20, row 3 and a cell at 8 within the row give base + rowsOffset + 68.
         * Any other storage has no cell.
         */
        private int cellOffset(int row, int column) {
            int storage = storages.get(column);
            if (storage == CONST) {
                return constAt.get(column);
            }
            if (storage == PERROW) {
                return base + rowsOffset + row * rowLength + rowAt.get(column);
            }
            return -1;
        }

        /** The numeric value of a column, whatever its width. Cells without storage read as 0. */
        long number(int row, int column) {
            int at = cellOffset(row, column);
            if (at < 0) {
                return 0;
            }
            return switch (types.get(column)) {
                case U8 -> bytes[at] & 0xff;
                case S8 -> bytes[at];
                case U16 -> be16(at);
                case S16 -> (short) be16(at);
                case U32 -> be32(at) & 0xffffffffL;
                case S32 -> be32(at);
                default -> ((long) be32(at) << 32) | (be32(at + 4) & 0xffffffffL);
            };
        }

        /**
         * The fallback covers both a missing column and a column with no stored value.
         */
        long number(int row, String column, long fallback) {
            int c = column(column);
            if (c < 0 || cellOffset(row, c) < 0) {
                return fallback;
            }
            return number(row, c);
        }

        /** Offset of the string a STRING cell points at; -1 when absent. */
        int stringOffset(int row, int column) {
            int at = cellOffset(row, column);
            return at < 0 ? -1 : be32(at);
        }

        String string(int row, int column) {
            int at = stringOffset(row, column);
            return at < 0 ? "" : cstring(at);
        }

        private String cstring(int offset) {
            int start = base + stringsOffset + offset;
            int end = start;
            // A string ends at a zero byte or at the buffer's end, whichever comes first.
            while (end < bytes.length && bytes[end] != 0) {
                end++;
            }
            return new String(bytes, start, end - start, StandardCharsets.UTF_8);
        }

        private int be32(int at) {
            return (bytes[at] & 0xff) << 24 | (bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8 | (bytes[at + 3] & 0xff);
        }

        private int be16(int at) {
            return (bytes[at] & 0xff) << 8 | (bytes[at + 1] & 0xff);
        }
    }
}

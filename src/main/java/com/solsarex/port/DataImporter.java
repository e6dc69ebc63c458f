/*
 * Extracts a ZIP archive into a folder by reading the archive's own structures through a
 * FileChannel rather than through a ZIP library. readEntries must run first: it locates the end
 * record in the file tail, follows the ZIP64 locator when the 32-bit fields are saturated, decodes
 * every central-directory record and strips a common top folder into Entry.relative. The caller
 * then filters entries with isFile and alreadyThere and passes each one to extract. extract
 * inflates or copies the data into a ".part" file, checks the byte count and CRC32, and only then
 * renames the file into place. It reports progress through a shared long[] counter and a Progress
 * callback.
 */
package com.solsarex.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * ZIP reader/extractor. Parses the central directory itself, verifies size and
 * CRC32 while writing and handles ZIP64.
 */
public final class DataImporter {

    // ZIP signatures.
    private static final int SIG_LOCAL      = 0x04034b50;
    private static final int SIG_CENTRAL    = 0x02014b50;
    private static final int SIG_EOCD       = 0x06054b50;
    private static final int SIG_EOCD64     = 0x06064b50;
    private static final int SIG_LOC64      = 0x07064b50;

    /**
     * Chunk size for copying stored (method 0) entries: 4 MiB per positional read.
     */
    private static final int BUFFER         = 4 * 1024 * 1024;

    private DataImporter() {}

    /**
     * Callback polled by extract after every chunk written, so cancelled() is checked at most one
     * buffer or inflate call late.
     */
    public interface Progress {
        /** done = processed bytes, total = expected total bytes. name = current file. */
        void onProgress(long done, long total, String name);
        boolean cancelled();
    }

    /**
     * One central-directory record; readEntries sets every field, and size, compressed and offset
     * are replaced from the ZIP64 extra field when they hold 0xFFFFFFFF.
     */
    public static final class Entry {
        public String name;       // full name inside the ZIP
        public String relative;   // relative path (without root folder)
        public int method;        // 0 = stored, 8 = deflate
        public long crc;
        public long size;         // uncompressed size
        public long compressed;   // compressed size
        public long offset;       // offset of the Local File Header (ZIP64 resolved)
    }

    /** Lee el directorio central completo de la cola del ZIP. Una sola pasada. */
    public static List<Entry> readEntries(FileChannel ch) throws IOException {
        // 22 bytes is the size of an end record with an empty comment, the smallest valid ZIP.
        long len = ch.size();
        if (len < 22) throw new IOException("file is too small to be a ZIP (" + len + " bytes)");

        // Buscar EOCD dentro de los últimos 22 + 20 + 64 KiB (comentario máximo 64 KiB, más el localizador ZIP64).
        int tail = (int) Math.min(len, 22 + 20 + 65535);
        // The buffer covers the end record (22), the ZIP64 locator (20) and the largest comment
        // (65535), or the whole file if shorter; for a 100-byte file it reads bytes 0..99.
        ByteBuffer t = ByteBuffer.allocate(tail).order(ByteOrder.LITTLE_ENDIAN);
        readFully(ch, t, len - tail);

        int eocdPos = -1;
        // Scans backwards from the last position where a full 22-byte record fits, so the
        // signature nearest the end of the file wins.
        for (int i = tail - 22; i >= 0; i--) {
            if (t.getInt(i) == SIG_EOCD) { eocdPos = i; break; }
        }
        if (eocdPos < 0)
            throw new IOException("ZIP end not found: incomplete file (download again)");

        // Entry count at +10, directory size at +12 and directory offset at +16, all unsigned and
        // widened to long.
        long count = t.getShort(eocdPos + 10) & 0xFFFFL;
        long cdSize = t.getInt(eocdPos + 12) & 0xFFFFFFFFL;
        long cdOff = t.getInt(eocdPos + 16) & 0xFFFFFFFFL;

        // Where required, the locator is right before the EOCD.
        if (count == 0xFFFF || cdSize == 0xFFFFFFFFL || cdOff == 0xFFFFFFFFL) {
            // The ZIP64 locator is 20 bytes long and must sit immediately before the end record;
            // its 8-byte field at +8 holds the absolute offset of the ZIP64 end record.
            int loc = eocdPos - 20; // ZIP64 locator signature
            if (loc < 0 || t.getInt(loc) != SIG_LOC64)
                throw new IOException("ZIP64 locator missing");
            long eocd64 = t.getLong(loc + 8);
            // Reads the 56-byte fixed part of the ZIP64 end record, whose 64-bit total count,
            // directory size and directory offset are at +32, +40 and +48.
            ByteBuffer z = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
            readFully(ch, z, eocd64);
            if (z.getInt(0) != SIG_EOCD64)
                throw new IOException("ZIP64: invalid end record");
            count = z.getLong(32);
            cdSize = z.getLong(40);
            cdOff = z.getLong(48);
        }

        // The directory must lie inside the file, and the 256 MiB cap keeps the (int) cast and the
        // allocation below bounded.
        if (cdOff < 0 || cdSize < 0 || cdOff + cdSize > len || cdSize > 256L * 1024 * 1024)
            throw new IOException("ZIP directory lies outside the file: incomplete download");

        ByteBuffer cd = ByteBuffer.allocate((int) cdSize).order(ByteOrder.LITTLE_ENDIAN);
        readFully(ch, cd, cdOff);

        List<Entry> out = new ArrayList<>();
        int pos = 0;
        // Stops at the first record that lacks the central signature or the 46-byte fixed header;
        // a short walk is caught by the count check after the loop.
        while (pos + 46 <= cd.limit() && cd.getInt(pos) == SIG_CENTRAL) {
            Entry e = new Entry();
            e.method = cd.getShort(pos + 10) & 0xFFFF;
            e.crc = cd.getInt(pos + 16) & 0xFFFFFFFFL;
            e.compressed = cd.getInt(pos + 20) & 0xFFFFFFFFL;
            e.size = cd.getInt(pos + 24) & 0xFFFFFFFFL;
            int nameLen = cd.getShort(pos + 28) & 0xFFFF;
            int extra = cd.getShort(pos + 30) & 0xFFFF;
            int comment = cd.getShort(pos + 32) & 0xFFFF;
            // Offset of the entry's local header, taken from +42 of the central record.
            e.offset = cd.getInt(pos + 42) & 0xFFFFFFFFL;

            byte[] nb = new byte[nameLen];
            for (int i = 0; i < nameLen; i++) nb[i] = cd.get(pos + 46 + i);
            // Names are always decoded as UTF-8, whatever the record's flags say.
            e.name = new String(nb, "UTF-8");

            // ZIP64 extra field
            int ex = pos + 46 + nameLen, exEnd = ex + extra;
            // Extra data is a sequence of (2-byte tag, 2-byte size, payload) records; tag 0x0001
            // holds the ZIP64 values.
            while (ex + 4 <= exEnd) {
                int tag = cd.getShort(ex) & 0xFFFF;
                int sz = cd.getShort(ex + 2) & 0xFFFF;
                if (tag == 0x0001) {
                    int q = ex + 4;
                    // ZIP64 values are present only for saturated fields, in the fixed order size,
                    // compressed, offset, so q advances past only the ones actually read.
                    if (e.size == 0xFFFFFFFFL) { e.size = cd.getLong(q); q += 8; }
                    if (e.compressed == 0xFFFFFFFFL) { e.compressed = cd.getLong(q); q += 8; }
                    if (e.offset == 0xFFFFFFFFL) { e.offset = cd.getLong(q); q += 8; }
                }
                ex += 4 + sz;
            }
            out.add(e);
            pos += 46 + nameLen + extra + comment;
        }
        // A mismatch means the directory was cut short or is corrupt.
        if (out.size() != count)
            throw new IOException("ZIP reports " + count + " files and the directory contains " + out.size());

        // Quitar carpeta raíz común para que la ruta relativa no la incluya.
        String root = null;
        // Finds a first path segment shared by every name. For "Game/", "Game/a.txt" and
        // "Game/b/c.dat" the root is "Game" and the relative names become "", "a.txt" and
        // "b/c.dat". Any name without '/' or with a different first segment disables stripping.
        for (Entry e : out) {
            int slash = e.name.indexOf('/');
            if (slash < 0) { root = null; break; }
            String first = e.name.substring(0, slash);
            if (root == null) root = first;
            else if (!root.equals(first)) { root = null; break; }
        }
        for (Entry e : out)
            e.relative = (root != null) ? e.name.substring(root.length() + 1) : e.name;
        return out;
    }

    /**
     * Reads at absolute positions without moving the channel position, looping because one read
     * may return fewer bytes than requested; the flip leaves limit equal to the bytes read, which
     * the directory loop relies on.
     */
    private static void readFully(FileChannel ch, ByteBuffer b, long pos) throws IOException {
        b.clear();
        while (b.hasRemaining()) {
            int r = ch.read(b, pos + b.position());
            if (r < 0) throw new IOException("unexpected end of file: incomplete download (download again)");
        }
        b.flip();
    }

    /** Should this entry be extracted into the game folder? (files only) */
    public static boolean isFile(Entry e) {
        // Excludes directory records (trailing '/') and the stripped root folder itself, whose
        // relative name is empty.
        return !e.name.endsWith("/") && !e.relative.isEmpty();
    }

    /** ¿El archivo ya existe con el tamaño correcto? */
    public static boolean alreadyThere(File gameDir, Entry e) {
        // Compares only existence and length, not the CRC, so a same-length file counts as
        // present.
        File out = target(gameDir, e);
        return out != null && out.isFile() && out.length() == e.size;
    }

    public static File target(File gameDir, Entry e) {
        // Backslashes are turned into '/' first so that "..\" segments are caught by the same
        // checks.
        String rel = e.relative.replace('\\', '/');
        if (rel.startsWith("/") || rel.contains("../") || rel.equals(".."))
            return null; // directory traversal: never write outside.
        return new File(gameDir, rel);
    }

    /**
     * Extrae UNA entrada al sistema de archivos verificando el tamaño declarado y CRC32.
     * Usa el Local File Header para el offset de datos y las longitudes del directorio
     * central. Escribe a un .part y lo renombra al valor final solo si todo coincide;
     * si se cancela, falla la escritura o no coinciden tamaño o CRC32, borra el .part.
     * @param written counter for progress (sum of bytes already processed)
     * @return null si ok; "cancelado" si se canceló; en otro caso un mensaje de error legible.
     */
    public static String extract(FileChannel ch, Entry e, File gameDir,
                                 long[] written, long totalSize, Progress p) {
        // Null from target rejects absolute names and names containing "../" or equal to "..".
        File out = target(gameDir, e);
        if (out == null) return "invalid filename in ZIP: " + e.name;
        // Data goes to a sibling ".part" file so that the final name appears only after
        // verification.
        File tmp = new File(out.getPath() + ".part");
        File parent = out.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            return "could not create folder " + parent;

        try {
            // Reads the 30-byte fixed local header; its own name and extra lengths at +26/+28 can
            // differ from the central record, so the data start is computed from them.
            ByteBuffer lh = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
            readFully(ch, lh, e.offset);
            if (lh.getInt(0) != SIG_LOCAL)
                return e.name + ": invalid file header (damaged ZIP)";
            int lfNameLen = lh.getShort(26) & 0xFFFF;
            int lfExtraLen = lh.getShort(28) & 0xFFFF;
            long dataPos = e.offset + 30 + lfNameLen + lfExtraLen;
            // Rejects the entry before writing anything if its compressed bytes would run past the
            // end of the file.
            if (dataPos + e.compressed > ch.size())
                return e.name + ": ZIP ends before the file (incomplete download)";

            CRC32 crc = new CRC32();
            long n = 0;
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                ByteBuffer buf = ByteBuffer.allocate(BUFFER);
                // Stored data is copied verbatim; the loop reads exactly e.size bytes, capping the
                // last chunk via the buffer limit.
                if (e.method == 0) { // stored
                    long left = e.size;
                    while (left > 0) {
                        buf.clear();
                        if (left < buf.capacity()) buf.limit((int) left);
                        int r = ch.read(buf, dataPos);
                        if (r < 0) {
                            fos.close(); tmp.delete();
                            return e.name + ": unexpected end of ZIP (incomplete file)";
                        }
                        fos.write(buf.array(), 0, r);
                        crc.update(buf.array(), 0, r);
                        dataPos += r;
                        left -= r;
                        n += r;
                        // written is shared across calls, so progress is cumulative over all
                        // entries against totalSize.
                        written[0] += r;
                        p.onProgress(written[0], totalSize, e.relative);
                        if (p.cancelled()) { fos.close(); tmp.delete(); return "cancelado"; }
                    }
                } else if (e.method == 8) { // deflate, nowrap por ZIP
                    // nowrap=true because ZIP deflate streams carry no zlib header or trailer.
                    Inflater inf = new Inflater(true);
                    try {
                        byte[] in = new byte[1024 * 1024];
                        byte[] outb = new byte[1024 * 1024];
                        long leftIn = e.compressed;
                        // Feeds at most leftIn compressed bytes, in 1 MiB slices, whenever the
                        // inflater asks for input, and loops until it sees the end of the deflate
                        // stream.
                        while (!inf.finished()) {
                            if (inf.needsInput()) {
                                // The inflater wants more input but the declared compressed length
                                // is used up, so the stream is truncated.
                                if (leftIn <= 0) {
                                    fos.close(); tmp.delete();
                                    return e.name + ": compressed data ended early (incomplete file)";
                                }
                                int toRead = (int) Math.min(in.length, leftIn);
                                int r = ch.read(ByteBuffer.wrap(in, 0, toRead), dataPos);
                                if (r < 0) {
                                    fos.close(); tmp.delete();
                                    return e.name + ": unexpected end of ZIP (incomplete file)";
                                }
                                inf.setInput(in, 0, r);
                                dataPos += r;
                                leftIn -= r;
                            }
                            int got;
                            try {
                                // inflate may return 0 while it still needs input or has buffered
                                // only partial output; the loop then refills.
                                got = inf.inflate(outb);
                            } catch (DataFormatException df) {
                                fos.close(); tmp.delete();
                                return e.name + ": damaged data (" + df.getMessage() + ")";
                            }
                            if (got > 0) {
                                fos.write(outb, 0, got);
                                crc.update(outb, 0, got);
                                n += got;
                                written[0] += got;
                                p.onProgress(written[0], totalSize, e.relative);
                                if (p.cancelled()) { fos.close(); tmp.delete(); return "cancelado"; }
                            }
                        }
                    } finally {
                        // Releases the inflater's native memory on every exit path, including the
                        // early returns.
                        inf.end();
                    }
                } else {
                    fos.close(); tmp.delete();
                    return e.name + ": compression method " + e.method + " unsupported";
                }
                // Flushes the file to storage before it is verified and renamed.
                fos.getFD().sync();
            }

            // n counts bytes actually produced, so a short or long stream is rejected even when
            // the CRC might match.
            if (n != e.size) {
                tmp.delete();
                return e.name + ": size " + n + " instead of " + e.size + " (damaged ZIP)";
            }
            if (crc.getValue() != e.crc) {
                tmp.delete();
                return e.name + ": CRC32 mismatch (file damaged during download)";
            }
            // The old file is removed first so the rename has a free target.
            if (out.exists() && !out.delete()) return "could not replace " + out;
            if (!tmp.renameTo(out)) return "could not write " + out;
            return null;
        } catch (IOException ex) {
            tmp.delete();
            // String.valueOf turns a null message into "null" so the checks below cannot throw.
            String m = String.valueOf(ex.getMessage());
            // Storage-full errors are recognised by message text and collapsed into one message.
            if (m.contains("ENOSPC") || m.toLowerCase().contains("no space"))
                return "no space in storage";
            return e.name + ": " + m;
        }
    }
}

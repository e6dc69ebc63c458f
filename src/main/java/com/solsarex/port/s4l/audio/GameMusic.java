package com.solsarex.port.s4l.audio;

import com.solsarex.port.s4l.asset.CpkFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The game's own title music, taken out of {@code data/sound/PC/BGM.awb},
 * an AFS2 archive.
 *
 * <p>Finding the archive: a loose BGM.awb comes first, then
 * {@code data/patch/<N>/data.cpk} from the newest patch downwards, then the
 * base launch archives. Inside a CPK the entry is used only when it is stored
 * uncompressed.</p>
 *
 * <p>The theme is the track with an HCA header whose sample count is
 * {@link #THEME_SAMPLES} within {@link #THEME_TOLERANCE}; track
 * {@link #THEME_TRACK} is tried first, then every other track.</p>
 *
 * <p>A missing archive, a non-matching track or a compressed CPK copy is not
 * an error: the caller gets {@code null}.</p>
 */
public final class GameMusic {
    private GameMusic() { }

    /** Progress / diagnostics sink. */
    public interface Report { void say(String line); }

    /** CPK path of the BGM archive, as the CPK index stores it. */
    public static final String AWB_PATH = "data/sound/pc/bgm.awb";

    /** BGM.awb track index tried first for the title theme. */
    static final int THEME_TRACK = 166;

    /** Expected sample count of the title theme and its tolerance. */
    static final long THEME_SAMPLES = 2_140_288L;
    /**
     * Accepts 2,137,288 to 2,143,288 samples.
     */
    static final long THEME_TOLERANCE = 3_000L;

    /** Sanity cap: anything larger is not taken as a music track. */
    static final int MAX_TRACK_BYTES = 16 * 1024 * 1024;

    /**
     * Extracts the title theme from the game directory, or returns {@code null}
     * if no usable BGM.awb is found or no track is the theme.
     *
     * <p>CPK archives that fail to open and the matched track are reported
     * through {@code report}.</p>
     */
    public static byte[] titleTheme(File dataRoot, Report report) throws IOException {
        Source source = findAwb(dataRoot, report);
        if (source == null) {
            return null;
        }
        try {
            // A non-AFS2 file or an out-of-range read throws IOException instead of returning
            // null.
            return extractTheme(source, report);
        } finally {
            // Closes the CPK on every path; for a loose file there is nothing to close.
            source.close();
        }
    }

    /** Where the BGM.awb bytes live: a loose file, or an entry inside a CPK. */
    static final class Source {
        File file;
        /**
         * Added to every relative read in readAt.
         */
        long offset;     // 0 for a plain file
        long size;
        CpkFile archive; // non-null when the bytes live in a CPK

        void close() {
            if (archive != null) {
                // A failing close is ignored, so it cannot mask the result or the exception from
                // extraction.
                try { archive.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Locates BGM.awb: a loose file first, then the newest patch CPK, then older
     * patches, then the base archives. Returns {@code null} when nothing carries it.
     */
    static Source findAwb(File dataRoot, Report report) throws IOException {
        // A loose BGM.awb outranks every archive.
        File direct = locate(dataRoot, "data/sound/PC/BGM.awb");
        if (direct != null && direct.isFile()) {
            Source s = new Source();
            s.file = direct;
            // size bounds every read through readAt.
            s.size = direct.length();
            return s;
        }
        List<String> candidates = new ArrayList<>();
        File patchRoot = locate(dataRoot, "data/patch");
        String[] patches = patchRoot == null ? null : patchRoot.list();
        if (patches != null) {
            List<Integer> ids = new ArrayList<>();
            for (String name : patches) {
                try { ids.add(Integer.parseInt(name)); }
                catch (NumberFormatException ignored) { /* non-numeric dir — not a patch */ }
            }
            // Numeric order, newest first: 10 comes before 9, unlike a string sort.
            Collections.sort(ids, Collections.reverseOrder());
            for (int id : ids) {
                candidates.add("data/patch/" + id + "/data.cpk");
            }
        }
        // Base archives are tried after all patches, in this fixed order.
        candidates.add("data/launch/adx2.cpk");
        candidates.add("data/launch/sound.cpk");
        for (String relative : candidates) {
            File cpk = locate(dataRoot, relative);
            if (cpk == null || !cpk.isFile()) {
                continue;
            }
            CpkFile archive;
            try {
                archive = new CpkFile(cpk);
            } catch (Throwable t) {
                report.say(relative + ": " + t);
                continue;
            }
            int entry = archive.find(AWB_PATH);
            // Differing sizes mean a compressed entry. The archive is closed and older candidates
            // are still tried.
            if (entry < 0 || archive.storedSize(entry) != archive.extractSize(entry)) {
                archive.close();
                continue;
            }
            Source s = new Source();
            s.file = cpk;
            s.offset = archive.offset(entry);
            // Read as unsigned, e.g. 0x80000000 becomes 2,147,483,648.
            s.size = archive.storedSize(entry) & 0xFFFFFFFFL;
            // Ownership passes to Source, and Source.close() releases it.
            s.archive = archive;
            return s;
        }
        return null;
    }

    /**
     * Resolves a relative path under the root, matching a component
     * case-insensitively when the exact name does not exist.
     */
    private static File locate(File dataRoot, String relative) {
        File current = dataRoot;
        // A missing component at any level makes the whole lookup return null.
        for (String component : relative.split("/")) {
            File exact = new File(current, component);
            // An exact name wins. Otherwise the first case-insensitive match in listing order is
            // used.
            if (exact.exists()) {
                current = exact;
                continue;
            }
            File cased = null;
            String[] names = current.list();
            if (names != null) {
                for (String name : names) {
                    if (name.equalsIgnoreCase(component)) {
                        cased = new File(current, name);
                        break;
                    }
                }
            }
            if (cased == null) {
                return null;
            }
            current = cased;
        }
        return current;
    }

    /** Walks an AFS2 archive, matches the theme by header signature, copies it. */
    static byte[] extractTheme(Source source, Report report) throws IOException {
        // For a CPK source this opens the CPK itself, and reads are shifted by source.offset.
        try (RandomAccessFile afs = new RandomAccessFile(source.file, "r")) {
            byte[] head = new byte[16];
            readAt(afs, source, 0, head, 16);
            if (head[0] != 'A' || head[1] != 'F' || head[2] != 'S' || head[3] != '2') {
                throw new IOException("BGM.awb is not an AFS2 archive (ciphered or another kind)");
            }
            int offsetBytes = head[5] & 0xFF;
            int alignment   = head[6] & 0xFF;
            int trackCount  = le32(head, 8);
            int align       = le32(head, 12) & 0xFFFF;
            // Only 4-byte offsets and the value 2 at +6 are accepted. The 4096 cap bounds the
            // table read below to at most 24,580 bytes.
            if (trackCount <= 0 || trackCount > 4096 || offsetBytes != 4 || alignment != 2
                    || align <= 0) {
                throw new IOException("BGM.awb: " + trackCount + " tracks, offsets of "
                        + offsetBytes + " bytes");
            }

            // 2 bytes per track, then trackCount+1 offsets of 4 bytes.
            int tableBytes = 2 * trackCount + 4 * (trackCount + 1);
            byte[] table = new byte[tableBytes];
            readAt(afs, source, 16, table, tableBytes);
            long[] offsets = new long[trackCount + 1];
            for (int i = 0; i <= trackCount; i++) {
                // Offsets follow the 2-byte-per-track block and are read unsigned. The extra last
                // offset closes the final track.
                offsets[i] = le32(table, 2 * trackCount + 4 * i) & 0xFFFFFFFFL;
            }

            // The title theme track first; whole-archive scan as the fallback.
            for (int pass = -1; pass < trackCount; pass++) {
                int track = pass < 0 ? THEME_TRACK : pass;
                // The first scan pass skips THEME_TRACK, since it was already tried. If the
                // archive has fewer tracks, only the scan runs.
                if (track >= trackCount || pass >= 0 && track == THEME_TRACK) {
                    continue;
                }
                // Rounds the start up to align, e.g. offset 1000 with align 32 gives 1024. The end
                // is the next raw offset.
                long start = (offsets[track] + align - 1) / align * align;
                long end = offsets[track + 1];
                long length = end - start;
                // Also rejects negative lengths. The cap keeps the int cast below exact.
                if (length < 4096 || length > MAX_TRACK_BYTES || start + length > source.size) {
                    continue;
                }
                // Reading a short probe avoids loading non-matching tracks; isTheme needs only 24
                // bytes.
                byte[] probe = new byte[96];
                readAt(afs, source, start, probe, probe.length);
                if (!isTheme(probe, 0, probe.length)) {
                    continue;
                }
                // Read the whole body and check it again.
                byte[] body = new byte[(int) length];
                readAt(afs, source, start, body, body.length);
                if (!isTheme(body, 0, body.length)) {
                    continue;
                }
                report.say("title theme is track " + track + " of " + trackCount
                        + ", " + length + " bytes, from " + source.file.getName());
                // The first matching track wins.
                return body;
            }
            return null;
        }
    }

    /**
     * The signature of the title theme: an HCA header whose sample count
     * ({@code blocks * 1024} minus the 16-bit values at +20 and +22) is within
     * {@link #THEME_TOLERANCE} of {@link #THEME_SAMPLES}.
     */
    static boolean isTheme(byte[] body, int offset, int length) {
        if (length < 24) {
            return false;
        }
        // "HCA\0" at +0 and "fmt\0" at +8, high bits masked off.
        if ((be32(body, offset) & 0x7F7F7F7F) != 0x48434100) {
            return false;
        }
        if ((be32(body, offset + 8) & 0x7F7F7F7F) != 0x666D7400) {
            return false;
        }
        long blocks = be32(body, offset + 16) & 0xFFFFFFFFL;
        int header = ((body[offset + 20] & 0xFF) << 8) | (body[offset + 21] & 0xFF);
        int lowcut = ((body[offset + 22] & 0xFF) << 8) | (body[offset + 23] & 0xFF);
        // Example: 2,091 blocks gives 2,141,184. Minus 896 and 0, that is 2,140,288, which
        // matches.
        long samples = blocks * 1024 - header - lowcut;
        return Math.abs(samples - THEME_SAMPLES) <= THEME_TOLERANCE;
    }

    private static void readAt(RandomAccessFile afs, Source s, long rel, byte[] out, int len)
            throws IOException {
        // rel is relative to the archive start, so a CPK entry is never read past its own size.
        if (rel < 0 || rel + len > s.size) {
            throw new IOException("BGM.awb: " + len + " bytes at " + rel
                    + " are past its end");
        }
        afs.seek(s.offset + rel);
        afs.readFully(out, 0, len);
    }

    /**
     * AFS2 header fields are little-endian; the HCA header uses be32.
     */
    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8
                | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static int be32(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }
}

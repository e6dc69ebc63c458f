package com.solsarex.port.s4l.asset;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Files sitting on disk, by path relative to the game folder. Path matching is case-insensitive.
 */
public final class LooseFolder implements AssetSource {

    private final File root;

    /** Builds a view over {@code root}. Does not touch the disk yet. */
    public LooseFolder(File root) {
        this.root = root;
    }

    /** Forward slashes, no leading slash, lowercase. */
    static String normalize(String path) {
        String key = path.replace('\\', '/');
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        return key.toLowerCase(java.util.Locale.ROOT);
    }

    /** The file at {@code path}, or null. Paths containing {@code ..} are refused. */
    File locate(String path) {
        // Not lowercased, so the exact lookup below tries the path as given.
        String key = path.replace('\\', '/');
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        // Any "..", even inside a name, is refused.
        if (key.isEmpty() || key.contains("..")) {
            return null;
        }
        File exact = new File(root, key);
        if (exact.isFile()) {
            return exact;
        }
        File at = find(key);
        return at != null && at.isFile() ? at : null;
    }

    /**
     * The file or folder at {@code key} under root, or null. Case-insensitive fallback: for each
     * component, the first listed name equal ignoring case is taken.
     */
    private File find(String key) {
        File at = root;
        for (String part : key.split("/")) {
            File next = new File(at, part);
            if (!next.exists()) {
                // Only the miss pays for a directory listing.
                next = null;
                String[] names = at.list();
                if (names != null) {
                    for (String name : names) {
                        if (name.equalsIgnoreCase(part)) {
                            next = new File(at, name);
                            break;
                        }
                    }
                }
                if (next == null) {
                    return null;
                }
            }
            at = next;
        }
        return at;
    }

    @Override
    public byte[] read(String path) throws IOException {
        File found = locate(path);
        if (found == null) {
            return null;
        }
        try (RandomAccessFile file = new RandomAccessFile(found, "r")) {
            byte[] out = new byte[(int) file.length()];
            file.readFully(out);
            return out;
        }
    }

    @Override
    public boolean exists(String path) {
        return locate(path) != null;
    }

    /** Relative paths that start with {@code prefix}, lowercase, sorted. Walks the directory {@code prefix} ends in. */
    @Override
    public java.util.List<String> list(String prefix) {
        java.util.List<String> paths = new java.util.ArrayList<>();
        String key = normalize(prefix);
        int slash = key.lastIndexOf('/');
        // Only the directory the prefix ends in is walked. Example: "data/sim/ch" walks data/sim
        // and keeps paths starting with "data/sim/ch".
        String parent = slash < 0 ? "" : key.substring(0, slash);
        File dir = parent.isEmpty() ? root : find(parent);
        if (dir != null) {
            walk(dir, parent.isEmpty() ? "" : parent + "/", key, paths, 0);
        }
        java.util.Collections.sort(paths);
        return paths;
    }

    private static void walk(File dir, String relative, String prefix, java.util.List<String> out, int depth) {
        File[] children = dir.listFiles();
        // Directories more than 12 levels below the starting one are not listed.
        if (children == null || depth > 12) {
            return;
        }
        for (File child : children) {
            // Names are lowercased before comparing, so matching against the normalized prefix
            // ignores case.
            String name = relative + child.getName().toLowerCase(java.util.Locale.ROOT);
            if (child.isDirectory()) {
                walk(child, name + "/", prefix, out, depth + 1);
            } else if (name.startsWith(prefix)) {
                out.add(name);
            }
        }
    }
}

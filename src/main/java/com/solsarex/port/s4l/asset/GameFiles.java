package com.solsarex.port.s4l.asset;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * The game's data folder as one asset source: loose files first, then the CPK archives in
 * {@link #cpkOrder} order, where the first archive holding a path wins.
 */
public final class GameFiles implements AssetSource, Closeable {

    private final File gameDir;

    private final LooseFolder loose;

    private CpkFile[] cpks;

    private final java.util.List<String> problems = new java.util.ArrayList<>();

    /** Builds the source. The CPKs are opened on first use; their bodies are read on demand. */
    public GameFiles(File gameDir) {
        this.gameDir = gameDir;
        this.loose = new LooseFolder(gameDir);
    }

    /** The folder this looks in. */
    public File gameDir() {
        return gameDir;
    }

    /**
     * The {@code .cpk} files to open, relative to the game folder, in search order.
     *
     * <ol>
     *   <li>the numbered patch folders, newest first; each gives its {@code data.cpk} and then its
     *       {@code launch.cpk}.</li>
     *   <li>the numbered DLC folders, newest first.</li>
     *   <li>{@code data1.cpk}, {@code dataRegion.cpk}, {@code data2.cpk}, {@code stage1.cpk},
     *       {@code stage2.cpk}.</li>
     * </ol>
     *
     * Only files that exist are returned.
     */
    public static java.util.List<String> cpkOrder(File gameDir) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Numbers come sorted highest first, so a higher-numbered patch shadows lower ones and the
        // base packs, which are listed last.
        for (int number : numbered(new File(gameDir, "data/patch"))) {
            out.add("data/patch/" + number + "/data.cpk");
            out.add("data/patch/" + number + "/launch.cpk");
        }
        for (int number : numbered(new File(gameDir, "dlc"))) {
            out.add("dlc/" + number + "/data/sim/data.cpk");
        }
        out.add("data/launch/data1.cpk");
        out.add("data/launch/dataRegion.cpk");
        out.add("data/sim/data2.cpk");
        out.add("data/launch/stage1.cpk");
        out.add("data/sim/stage2.cpk");

        // Listed files that do not exist are dropped here, so only real files get opened.
        java.util.List<String> present = new java.util.ArrayList<>();
        for (String relative : out) {
            if (new File(gameDir, relative).isFile()) {
                present.add(relative);
            }
        }
        return present;
    }

    private static java.util.List<Integer> numbered(File dir) {
        java.util.List<Integer> numbers = new java.util.ArrayList<>();
        // list() gives null when the folder is missing, which yields no numbers.
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                try {
                    // Names that do not parse as an int are skipped.
                    numbers.add(Integer.parseInt(name));
                } catch (NumberFormatException ignored) {
                    // Not a pack folder.
                }
            }
        }
        numbers.sort(java.util.Collections.<Integer>reverseOrder());
        return numbers;
    }

    /**
     * Opens the packs, each on its own thread, and keeps the ones that opened in {@link #cpkOrder}
     * order. Packs that fail are recorded in {@link #problems()}.
     */
    private CpkFile[] cpks() {
        synchronized (this) {
            if (cpks == null) {
                java.util.List<String> order = cpkOrder(gameDir);
                // Each thread writes only its own slot, so the result keeps cpkOrder order
                // whatever order the threads finish in. join makes those writes visible here.
                CpkFile[] opened = new CpkFile[order.size()];
                Thread[] readers = new Thread[order.size()];
                for (int i = 0; i < readers.length; i++) {
                    final int slot = i;
                    readers[i] = new Thread(() -> {
                        try {
                            opened[slot] = new CpkFile(new File(gameDir, order.get(slot)));
                        } catch (Throwable failure) {
                            // problems is shared by every reader thread.
                            synchronized (problems) {
                                problems.add(order.get(slot) + ": " + failure);
                            }
                        }
                    }, "s4l-cpk-toc");
                    readers[i].start();
                }
                java.util.List<CpkFile> ready = new java.util.ArrayList<>();
                boolean interrupted = false;
                for (int i = 0; i < readers.length; i++) {
                    while (readers[i].isAlive()) {
                        try {
                            readers[i].join();
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                    if (opened[i] != null) {
                        ready.add(opened[i]);
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // Set once under this lock, and later calls return the same array. Packs that
                // failed are not retried.
                cpks = ready.toArray(new CpkFile[0]);
            }
            return cpks;
        }
    }

    /** The archives, in search order. Touches the disk. */
    public java.util.List<CpkFile> archives() {
        return java.util.Arrays.asList(cpks());
    }

    /** The packs that failed to open and why; empty on a clean install. Opens them all to find out. */
    public java.util.List<String> problems() {
        cpks();
        synchronized (problems) {
            return new java.util.ArrayList<>(problems);
        }
    }

    /** Bytes of {@code path}, or null: a loose file wins over every pack. */
    @Override
    public byte[] read(String path) throws IOException {
        byte[] loose = this.loose.read(path);
        if (loose != null) {
            return loose;
        }
        // The loose lookup normalizes on its own. Packs hold lowercase keys, so the path is
        // normalized before find.
        String key = LooseFolder.normalize(path);
        // The first pack holding the key wins.
        for (CpkFile archive : cpks()) {
            int index = archive.find(key);
            if (index >= 0) {
                return archive.read(index);
            }
        }
        return null;
    }

    /** Whether {@code path} resolves to anything. */
    @Override
    public boolean exists(String path) {
        if (loose.exists(path)) {
            return true;
        }
        String key = LooseFolder.normalize(path);
        for (CpkFile archive : cpks()) {
            if (archive.find(key) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Where {@code path} resolves to: a pack's relative path, {@code "(loose)"}, or null. */
    public String origin(String path) {
        if (loose.exists(path)) {
            return "(loose)";
        }
        String key = LooseFolder.normalize(path);
        for (CpkFile archive : cpks()) {
            if (archive.find(key) >= 0) {
                // Gives the pack's path relative to the game folder, with forward slashes.
                return gameDir.toURI().relativize(archive.file.toURI()).getPath();
            }
        }
        return null;
    }

    /**
     * {@link AssetSource}: the union of packed and loose paths, deduplicated and sorted. Loose files
     * are only listed for prefixes under {@code data/}.
     */
    @Override
    public java.util.List<String> list(String prefix) {
        String key = LooseFolder.normalize(prefix);
        // The TreeSet drops paths found in several packs or also loose, and keeps them sorted.
        java.util.TreeSet<String> paths = new java.util.TreeSet<>();
        for (CpkFile archive : cpks()) {
            int count = archive.count();
            for (int i = 0; i < count; i++) {
                String path = archive.path(i);
                if (path.startsWith(key)) {
                    paths.add(path);
                }
            }
        }
        // Loose files join only for prefixes under data/, so an empty prefix lists packed paths
        // alone.
        if (key.startsWith("data/")) {
            paths.addAll(loose.list(key));
        }
        return new java.util.ArrayList<>(paths);
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (cpks != null) {
                for (CpkFile archive : cpks) {
                    archive.close();
                }
            }
            // Left non-null and empty so later calls do not open the packs, also when none were
            // open yet. After close, only loose files resolve.
            cpks = new CpkFile[0];
        }
    }
}

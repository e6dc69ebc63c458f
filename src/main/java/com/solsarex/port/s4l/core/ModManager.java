package com.solsarex.port.s4l.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Gerencia os mods que o usuário IMPORTA (ZIP ou pasta) no próprio app.
 *
 * <p>Layout: mods/{@code user_<nome>}/{@code data_win32|data}/...
 *
 * <p>Dois formatos são aceitos:
 * <ul>
 *   <li>ZIP com a pasta {@code data_win32/} (ou {@code data/}), no topo
 *       ou dentro de pastas de embrulho;</li>
 *   <li>Pasta com {@code data_win32}/{@code data} dentro (ou ela mesma).</li>
 * </ul>
 */
public final class ModManager {

    /** Raízes aceitas, em ordem de preferência. */
    static final String[] ROOTS = {"data_win32", "data"};

    static final boolean RUNTIME_READS_MODS = false;

    private static final String NO_ROOT =
            "a pasta data (ou data_win32): os mods do Storm 4 de PC v\u00eam com ela";

    /** Um mod importado, já pronto pro card. */
    public static final class Mod {
        public final String id;
        public final String name;
        public final String detail;

        Mod(String id, String name, String detail) {
            this.id = id;
            this.name = name;
            this.detail = detail;
        }
    }

    private ModManager() {
        // util
    }

    // ---- caminhos ----

    static java.io.File root(Context context) {
        return new java.io.File(context.getExternalFilesDir(null), "mods");
    }

    static java.io.File folder(Context context, String id) {
        return new java.io.File(root(context), id);
    }

    private static String rootName(String part) {
        for (String r : ROOTS) {
            if (r.equalsIgnoreCase(part)) {
                return r;
            }
        }
        return null;
    }

    private static boolean hasRoot(java.io.File mod) {
        for (String r : ROOTS) {
            if (new java.io.File(mod, r).isDirectory()) {
                return true;
            }
        }
        return false;
    }

    // ---- listar / ativar ----

    /** Mods importados pelo usuário, para os cards. */
    public static List<Mod> imported(Context context) {
        List<Mod> out = new ArrayList<>();
        java.io.File[] dirs = root(context).listFiles();
        if (dirs == null) {
            return out;
        }
        // Sorted so the cards keep a stable order by folder name.
        Arrays.sort(dirs);
        for (java.io.File dir : dirs) {
            if (!dir.getName().startsWith("user_") || !hasRoot(dir)) {
                continue;
            }
            // Drops the "user_" prefix (5 chars), e.g. "user_Foo" shows as "Foo".
            String name = dir.getName().substring(5);
            int files = 0;
            try {
                // A missing or malformed mod.json throws here and falls back to the folder name.
                JSONObject meta = new JSONObject(readText(new java.io.File(dir, "mod.json")));
                name = meta.optString("name", name);
                files = meta.optInt("files", 0);
            } catch (Exception e) {
                // mod sem mod.json: ainda vale, com nome da pasta
            }
            out.add(new Mod(dir.getName(), name, files > 0
                    ? "Imported by you: " + files + " files."
                    : "Imported by you."));
        }
        return out;
    }

    /** Estado on/off do mod. */
    public static boolean on(SharedPreferences prefs, Mod mod) {
        // Key is KEY_ON plus the folder id, e.g. "mod_on_user_Foo"; unset means off.
        return prefs.getBoolean(KEY_ON + mod.id, false);
    }

    /** O mod ainda tem uma pasta data*? */
    static boolean ready(Context context, Mod mod) {
        return hasRoot(folder(context, mod.id));
    }

    public static final String KEY_ON = "mod_on_";

    /**
     * Pastas dos mods ligados (e prontos), separadas por {@code '|'}.
     */
    public static String enabledFolders(Context context, SharedPreferences prefs) {
        StringBuilder paths = new StringBuilder();
        for (Mod mod : imported(context)) {
            if (on(prefs, mod) && ready(context, mod)) {
                // No leading '|'. The result is an empty string when no mod is on.
                paths.append(paths.length() == 0 ? "" : "|")
                        .append(folder(context, mod.id).getAbsolutePath());
            }
        }
        return paths.toString();
    }

    // ---- ZIP ----

    /** Nome de exibição: o nome do ZIP, sem extensão. */
    private static String baseName(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "mod";
        }
        // Strips one trailing ".zip" in any case, e.g. "Cool.ZIP" becomes "Cool".
        return raw.replaceAll("(?i)\\.zip$", "");
    }

    /** Id (= nome da pasta) derivado do nome, com prefixo user_, até 60 caracteres. */
    static String idFor(String rawName) {
        // Runs of other characters become one '_'. For example, "My Mod (v2).zip" becomes
        // "user_My_Mod_v2_". Names that agree in their first 60 chars map to the same folder and
        // replace each other.
        String id = "user_" + baseName(rawName).replaceAll("[^A-Za-z0-9._-]+", "_");
        return id.length() > 60 ? id.substring(0, 60) : id;
    }

    /**
     * Importa um ZIP (content URI): extrai a pasta data* em
     * mods/&lt;id&gt;/. Importar o mesmo ZIP de novo substitui a entrada
     * existente.
     */
    static Mod importZip(Context context, Uri uri, String rawName) throws IOException {
        // 1) acha a raiz data* mais rasa; ZIP danificado vira uma
        // IOException com mensagem própria
        String prefix;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(
                open(context, uri)))) {
            prefix = null;
            int bestDepth = Integer.MAX_VALUE;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String[] parts = entry.getName().replace('\\', '/').split("/");
                // A file entry's last part is its own name, not a folder. split drops the trailing
                // empty part of "a/data/".
                int dirs = entry.isDirectory() ? parts.length : parts.length - 1;
                // i < bestDepth only accepts roots shallower than the best so far. For example,
                // "Mod/data_win32/x" gives prefix "Mod/" at depth 1.
                for (int i = 0; i < dirs && i < bestDepth; i++) {
                    if (rootName(parts[i]) != null) {
                        prefix = i == 0 ? "" : String.join("/", Arrays.copyOf(parts, i)) + "/";
                        bestDepth = i;
                        break;
                    }
                }
            }
        } catch (java.util.zip.ZipException e) {
            // Only ZipException is reworded; other read errors propagate unchanged.
            throw new IOException("ZIP is damaged or contains invalid paths");
        }
        if (prefix == null) {
            throw new IOException("the ZIP has no data or data_win32 folder: "
                    + "Storm 4 PC mods include one");
        }

        // 2) extrai pra pasta temporária; a pasta visível nunca enxerga um
        // mod pela metade
        String id = idFor(rawName);
        // The dot-prefixed temp name depends only on the id. Leftovers from an earlier failed
        // import are cleared first so they don't mix in.
        java.io.File temp = new java.io.File(root(context), "." + id + ".tmp");
        deleteRecursively(temp);
        int files;
        // The URI is opened a second time, so it must be readable twice.
        try (InputStream in = open(context, uri)) {
            files = unzip(in, temp, prefix);
        } catch (IOException e) {
            deleteRecursively(temp);
            throw e;
        }
        // 3) promove no fim (importar de novo substitui o mod antigo)
        return finish(context, temp, id, baseName(rawName), files);
    }

    /**
     * Importa uma PASTA: as pastas data* achadas são copiadas pra
     * mods/&lt;id&gt;/. Aceita a pasta que contém data* (até dois níveis
     * abaixo da escolhida) ou a própria pasta data*.
     */
    static Mod importFolder(Context context, java.io.File source) throws IOException {
        // Depth 2 checks the chosen folder, its subfolders and their subfolders.
        java.io.File data = findHolder(source, 2);
        java.util.List<java.io.File> sources = new java.util.ArrayList<>();
        String name;
        if (data != null) {
            java.io.File[] dirs = data.listFiles();
            if (dirs != null) {
                for (java.io.File d : dirs) {
                    if (d.isDirectory() && rootName(d.getName()) != null) {
                        sources.add(d);
                    }
                }
            }
        } else if (source.isDirectory() && rootName(source.getName()) != null) {
            sources.add(source);
            // a própria pasta é a raiz: o nome do mod vem da pasta-mãe
            data = source.getParentFile();
        }
        if (sources.isEmpty()) {
            throw new IOException("this folder has no data or data_win32 folder: "
                    + "Storm 4 PC mods include one");
        }
        // exe do jogo ao lado: é a pasta do jogo, não um mod
        java.io.File[] siblings = data == null ? null : data.listFiles();
        if (siblings != null) {
            for (java.io.File f : siblings) {
                if (f.getName().equalsIgnoreCase("NSUNS4.exe")) {
                    throw new IOException("this is the game folder, not a mod folder");
                }
            }
        }
        name = data == null || data.getName().isEmpty() ? "mod" : data.getName();

        String id = idFor(name);
        java.io.File temp = new java.io.File(root(context), "." + id + ".tmp");
        deleteRecursively(temp);
        int files = 0;
        try {
            for (java.io.File d : sources) {
                // rootName gives the canonical case, e.g. "DATA_WIN32" goes to "data_win32".
                // "Data" and "data" folders are merged into one target.
                files += copyTree(d, new java.io.File(temp, rootName(d.getName())));
            }
        } catch (IOException e) {
            deleteRecursively(temp);
            throw e;
        }
        return finish(context, temp, id, name, files);
    }

    /**
     * Grava o mod.json e promove a pasta temporária.
     * Importar de novo substitui: remove antes de trocar.
     */
    private static Mod finish(Context context, java.io.File temp, String id,
                              String name, int files) throws IOException {
        // An empty import never replaces an existing mod with the same id.
        if (files == 0) {
            deleteRecursively(temp);
            throw new IOException("no files inside the data folder");
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put("name", name);
            meta.put("files", files);
        } catch (Exception ignored) {
            // put com chave não nula não falha
        }
        // mod.json is written inside temp before the rename, so the visible folder gets it
        // together with the files.
        try (java.io.OutputStream out = new java.io.FileOutputStream(
                new java.io.File(temp, "mod.json"))) {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
        }

        java.io.File dest = folder(context, id);
        // renameTo does not overwrite an existing non-empty folder, so the old mod is removed
        // first.
        deleteRecursively(dest);
        if (!temp.renameTo(dest)) {
            deleteRecursively(temp);
            throw new IOException("could not save mod");
        }
        return new Mod(id, name, "Imported by you: " + files + " files.");
    }

    /** Desce achando a pasta que contém data/data_win32, rasa primeiro. */
    private static java.io.File findHolder(java.io.File dir, int depth) {
        List<java.io.File> level = new ArrayList<>();
        level.add(dir);
        for (int d = 0; d <= depth && !level.isEmpty(); d++) {
            List<java.io.File> next = new ArrayList<>();
            for (java.io.File holder : level) {
                java.io.File[] children = holder.listFiles();
                if (children == null) {
                    continue;
                }
                // Every child at this level is checked before descending, so the shallowest holder wins.
                // The sort keeps the descent order stable.
                Arrays.sort(children);
                for (java.io.File f : children) {
                    if (f.isDirectory() && rootName(f.getName()) != null) {
                        return holder;
                    }
                }
                for (java.io.File f : children) {
                    if (f.isDirectory()) {
                        next.add(f);
                    }
                }
            }
            level = next;
        }
        return null;
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("could not open file");
        }
        return in;
    }

    /** Apaga a pasta do mod importado. */
    static void remove(Context context, Mod mod) {
        deleteRecursively(folder(context, mod.id));
    }

    // ---- internos ----

    /**
     * Extrai as entradas sob {@code prefix} pra {@code target}, validando
     * o caminho de cada entrada.
     * @return arquivos extraídos
     */
    private static int unzip(InputStream in, java.io.File target, String prefix)
            throws IOException {
        byte[] buf = new byte[65536];
        int files = 0;
        // The trailing separator stops a sibling such as "tempX" from passing the prefix check.
        String base = target.getCanonicalPath() + java.io.File.separator;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in, 65536))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                // An empty prefix matches every entry.
                if (!name.startsWith(prefix)) {
                    continue;
                }
                String rel = name.substring(prefix.length());
                int slash = rel.indexOf('/');
                // Only entries inside a data* folder directly under the prefix are kept. Loose
                // files and other folders at that level are skipped.
                String root = slash <= 0 ? null : rootName(rel.substring(0, slash));
                if (root == null) {
                    continue;
                }
                // Rebuilt with the canonical root name, so "DATA/x" lands in data/x.
                java.io.File out = new java.io.File(target, root + rel.substring(slash));
                // defesa contra zip-slip: o destino não escapa do mod
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("invalid path in ZIP: " + name);
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                java.io.File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (java.io.OutputStream fos = new java.io.FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                }
                files++;
            }
        }
        return files;
    }

    /** Copia a árvore src pra dest, devolvendo arquivos copiados. */
    private static int copyTree(java.io.File src, java.io.File dest) throws IOException {
        java.io.File[] children = src.listFiles();
        // listFiles is null for a non-folder or an unreadable folder, which counts as zero files.
        if (children == null) {
            return 0;
        }
        dest.mkdirs();
        int files = 0;
        byte[] buf = new byte[65536];
        for (java.io.File f : children) {
            java.io.File to = new java.io.File(dest, f.getName());
            if (f.isDirectory()) {
                files += copyTree(f, to);
            } else {
                try (java.io.InputStream fis = new java.io.FileInputStream(f);
                     java.io.OutputStream fos = new java.io.FileOutputStream(to)) {
                    int n;
                    while ((n = fis.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                }
                files++;
            }
        }
        return files;
    }

    static String readText(java.io.File file) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // lê no máximo length() bytes, parando antes se o arquivo acabar
            int cap = (int) file.length();
            byte[] data = new byte[cap];
            int total = 0;
            while (total < cap) {
                int n = in.read(data, total, cap - total);
                if (n <= 0) {
                    break;
                }
                total += n;
            }
            return new String(data, 0, total, StandardCharsets.UTF_8);
        }
    }

    static void deleteRecursively(java.io.File file) {
        // listFiles is null for plain files, so only folders recurse. Results of delete are not
        // checked.
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

}

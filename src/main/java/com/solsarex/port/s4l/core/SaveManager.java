package com.solsarex.port.s4l.core;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gerencia o save do jogo em {@code savedata/remote/STORM4.S}: backup
 * com data e hora, troca e restauração.
 */
public final class SaveManager {

    /** Nome do arquivo de save. */
    public static final String SAVE_NAME = "STORM4.S";
    /** Tamanho esperado do STORM4.S. */
    public static final long SAVE_SIZE = 129968L;
    /** Onde vai o backup, dentro da pasta savedata. */
    static final String BACKUP_FOLDER = "anteriores";
    /** Marca no nome dos backups. */
    private static final String BACKUP_MARK = ".antes-";

    /** Pasta dos assets onde o APK traz um save pronto. */
    static final String ASSET_FOLDER = "save100";

    private SaveManager() {
        // util
    }

    /** Filho por nome case-insensitive; se não houver, o caminho com o nome dado. */
    private static File child(File parent, String name) {
        // Names are matched ignoring case, so a folder named "SaveData" is found as savedata. With
        // no parent listing, the plain name is used.
        File[] kids = parent.listFiles();
        if (kids != null) {
            for (File k : kids) {
                if (k.getName().equalsIgnoreCase(name)) {
                    return k;
                }
            }
        }
        // This path may not exist yet; write creates the missing folders.
        return new File(parent, name);
    }

    /** Raiz dos saves: a pasta {@code savedata}. */
    private static File saveFolder(String gameFolder) {
        return child(new File(gameFolder), "savedata");
    }

    /** {@code remote/STORM4.S} — o save dentro do jogo. */
    public static File saveFile(String gameFolder) {
        return child(child(saveFolder(gameFolder), "remote"), SAVE_NAME);
    }

    /** Onde vivem os backups: a pasta {@code anteriores}. */
    public static File backupFolder(String gameFolder) {
        return child(saveFolder(gameFolder), BACKUP_FOLDER);
    }

    // ---- save 100% (incluso no APK) ----

    /**
     * Caminho do save 100% nos assets: o STORM4.S, se houver, senão o
     * primeiro arquivo da pasta. null se não há save 100% no app.
     */
    static String fullSaveAsset(Context context) {
        try {
            String[] files = context.getAssets().list(ASSET_FOLDER);
            if (files == null || files.length == 0) {
                return null;
            }
            for (String f : files) {
                if (f.equalsIgnoreCase(SAVE_NAME)) {
                    return ASSET_FOLDER + "/" + f;
                }
            }
            // The fallback is the first file as listed by AssetManager.
            return ASSET_FOLDER + "/" + files[0];
        } catch (IOException e) {
            return null;
        }
    }

    /** Há um save 100% empacotado no app? */
    public static boolean fullSaveAvailable(Context context) {
        return fullSaveAsset(context) != null;
    }

    /** Abre o save 100% empacotado para ler/copiar. */
    static java.io.InputStream openFullSave(Context context) throws IOException {
        String asset = fullSaveAsset(context);
        if (asset == null) {
            throw new IOException("this app does not include a 100% save");
        }
        return context.getAssets().open(asset);
    }

    /**
     * Copia o STORM4.S atual para a pasta de backups com data e hora.
     * Devolve o arquivo criado (ou null se não havia save para copiar).
     */
    static File backup(String gameFolder) throws IOException {
        File save = saveFile(gameFolder);
        if (!save.isFile()) {
            return null;
        }
        // Second resolution in the "yyyyMMdd-HHmmss" format.
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss",
                java.util.Locale.US).format(new java.util.Date());
        File folder = backupFolder(gameFolder);
        File dest = new File(folder, SAVE_NAME + BACKUP_MARK + stamp);
        // Backups made within the same second get "-2", "-3" and so on, so none overwrites
        // another.
        for (int n = 2; dest.exists(); n++) {
            dest = new File(folder, SAVE_NAME + BACKUP_MARK + stamp + "-" + n);
        }
        try (InputStream in = new FileInputStream(save)) {
            write(in, dest);
        }
        return dest;
    }

    /**
     * O backup mais recente. Procura na pasta de backups e ao lado do
     * save (pasta remote).
     */
    public static File latestBackup(String gameFolder) {
        File newer = backupFolder(gameFolder);
        File older = saveFile(gameFolder).getParentFile();
        // The prefix is compared upper-cased, so backups match in any case.
        String lower = SAVE_NAME.toUpperCase(java.util.Locale.ROOT)
                + BACKUP_MARK.toUpperCase(java.util.Locale.ROOT);
        File best = null;
        for (File dir : new File[]{newer, older}) {
            File[] kids = dir == null ? null : dir.listFiles();
            if (kids == null) {
                continue;
            }
            for (File k : kids) {
                // The newest lastModified wins. On a tie the higher name wins, so "...-2" beats
                // the unsuffixed stamp.
                if (k.getName().toUpperCase(java.util.Locale.ROOT)
                        .startsWith(lower) && k.isFile()
                        && (best == null
                        || k.lastModified() > best.lastModified()
                        || k.lastModified() == best.lastModified()
                        && k.getName().compareTo(best.getName()) > 0)) {
                    best = k;
                }
            }
        }
        return best;
    }

    /**
     * Backup de segurança do atual, depois grava o novo conteúdo do
     * STORM4.S.
     * @return o backup criado, para o caso de quererem desfazer a troca
     */
    public static File replace(String gameFolder, InputStream newSave) throws IOException {
        // The backup comes before the write and is null when there was no save to copy.
        File backup = backup(gameFolder);
        write(newSave, saveFile(gameFolder));
        return backup;
    }

    /**
     * Restaura um backup ou um save escolhido à parte pelo mesmo caminho
     * de {@link #replace} (backup do atual primeiro). O arquivo usado como
     * origem é apagado ao terminar, salvo se ele mesmo virou o backup.
     * @return o backup do save que foi substituído
     */
    public static File restore(String gameFolder, File source) throws IOException {
        // Read fully into memory first, so the source can be deleted afterwards whatever folder it
        // sits in.
        byte[] save = readAll(new FileInputStream(source), 16 * 1024 * 1024);
        File backup = replace(gameFolder, new ByteArrayInputStream(save));
        // The source is deleted unless it is the backup just made.
        if (backup == null || !backup.equals(source)) {
            source.delete();
        }
        return backup;
    }

    /** Lê até passar de {@code limit} bytes e fecha o stream. */
    static byte[] readAll(InputStream in, int limit) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
                // Stops once the total passes limit, so the result can exceed limit by up to one
                // buffer (32 KiB).
                if (out.size() > limit) {
                    break;
                }
            }
            return out.toByteArray();
        }
    }

    /** Copia via arquivo .novo + rename. */
    static void write(InputStream in, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("could not create " + parent);
        }
        // The temp file sits beside dest, so the rename stays within one folder.
        File tmp = new File(dest.getPath() + ".novo");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(dest)) {
            // rename falhou: apaga o destino e tenta de novo
            if (dest.exists() && dest.delete()) {
                if (tmp.renameTo(dest)) {
                    return;
                }
            }
            tmp.delete();
            throw new IOException("could not write " + dest.getName());
        }
    }

}

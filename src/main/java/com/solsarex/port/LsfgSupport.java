/*
 * Finds, imports and configures a Lossless.dll that the user supplies for frame generation. `pick`
 * opens the system document picker under `REQUEST_DLL`, and `importDll` copies a chosen Uri into
 * the app's external files folder after checking it. `findDll` searches a fixed list of locations;
 * `status`, `multiplier` and `apply` all build on its answer. `apply` writes the frame-generation
 * settings into a caller-supplied environment map.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Suporte ao frame generation via LSFG. Só é usado o Lossless.dll que o próprio usuário fornece.
 * Nada é baixado nem embutido.
 */
public final class LsfgSupport {
    /**
     * Request code for `startActivityForResult`, so the activity can tell this picker's result
     * apart from others.
     */
    public static final int REQUEST_DLL = 21;

    private LsfgSupport() {
    }

    public static void pick(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted here; the content is only checked after the copy in
        // `importDll`.
        intent.setType("*/*");
        activity.startActivityForResult(intent, REQUEST_DLL);
    }

    /** Copia o Lossless.dll escolhido para a pasta do app. Devolve {@code null} em caso de sucesso. */
    public static String importDll(Context context, Uri uri) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            return "No app folder available to store Lossless.dll.";
        }
        // The target is the same app-folder location that `findDll` searches, so a successful
        // import is found afterwards.
        File target = new File(new File(folder, "lsfg"), "Lossless.dll");
        // Copying into a temporary file first means a failed or rejected copy does not overwrite a
        // Lossless.dll that is already in place.
        File temp = new File(target.getParentFile(), "Lossless.dll.tmp");
        try {
            target.getParentFile().mkdirs();
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(temp)) {
                if (in == null) {
                    return "Could not open the selected file.";
                }
                // 64 KiB chunks; the loop stops once `read` returns -1 at the end of the stream.
                byte[] buffer = new byte[1 << 16];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // Um PE começa sempre com "MZ"; o tamanho barra um arquivo aleatório por engano.
            boolean pe = false;
            try (InputStream in = new FileInputStream(temp)) {
                pe = in.read() == 'M' && in.read() == 'Z';
            } catch (IOException ignored) {
                // Se a leitura falhar, o arquivo é recusado.
            }
            // Anything without the MZ header or under 1,000,000 bytes is refused; that is the same
            // size bar `findDll` applies.
            if (!pe || temp.length() < 1_000_000) {
                temp.delete();
                return "This does not appear to be Lossless.dll from Lossless Scaling"
                        + " (in its Steam installation folder).";
            }
            // The old target is removed before the rename, so if the rename fails there is no
            // Lossless.dll at that path.
            target.delete();
            if (!temp.renameTo(target)) {
                return "Could not save Lossless.dll.";
            }
            return null;
        } catch (IOException e) {
            // The partial temporary copy is removed, and the returned message carries the
            // exception text.
            temp.delete();
            return "Could not copy file: " + e.getMessage();
        }
    }

    /**
     * Tries the game folder's `lsfg` subfolder, then the game folder, then the app folder's
     * `lsfg`, then the public Download folder, and returns the first regular file over 1,000,000
     * bytes. A null or empty `gameFolder` skips the first two.
     */
    public static File findDll(Context context, String gameFolder) {
        ArrayList<File> options = new ArrayList<>();
        if (gameFolder != null && !gameFolder.isEmpty()) {
            options.add(new File(gameFolder, "lsfg/Lossless.dll"));
            options.add(new File(gameFolder, "Lossless.dll"));
        }
        File folder = context.getExternalFilesDir(null);
        if (folder != null) {
            options.add(new File(folder, "lsfg/Lossless.dll"));
        }
        options.add(new File(Environment.getExternalStorageDirectory(), "Download/Lossless.dll"));
        for (File f : options) {
            if (f.isFile() && f.length() > 1_000_000) {
                return f;
            }
        }
        return null;
    }

    public static String status(Context context, String gameFolder) {
        File dll = findDll(context, gameFolder);
        return dll != null
                ? "Lossless.dll found (" + dll.getParent() + ")."
                : "Lossless.dll from Lossless Scaling (Steam) is missing."
                        + " Place it in <game folder>/lsfg/ or Download.";
    }

    /** Sem o DLL, o multiplicador cai para 1. */
    public static int multiplier(Context context, String gameFolder, int multiplier) {
        // Values of 1 or less pass through unchanged; e.g. 3 stays 3 when the DLL is found and
        // becomes 1 when it is not.
        if (multiplier <= 1 || findDll(context, gameFolder) != null) {
            return multiplier;
        }
        return 1;
    }

    public static void apply(Map<String, String> environment, Context context, String gameFolder,
            int multiplier, int quality) {
        // The search only runs when frame generation is requested.
        File dll = multiplier > 1 ? findDll(context, gameFolder) : null;
        if (dll == null) {
            // The keys are set to empty strings rather than removed, so stale values already in
            // the map are overwritten.
            environment.put("env.STORM4_FG_MOTOR", "");
            environment.put("env.STORM4_LSFG_DLL", "");
            environment.put("env.STORM4_LSFG_FLUXO", "");
            environment.put("env.STORM4_LSFG_DESEMPENHO", "");
            return;
        }
        environment.put("env.STORM4_FG_MOTOR", "lsfg");
        environment.put("env.STORM4_LSFG_DLL", dll.getAbsolutePath());
        // Quality 2 maps to 0.5 and 1 to 0.4; every other value maps to 0.25. The performance flag
        // is "1" except at quality 2.
        environment.put("env.STORM4_LSFG_FLUXO", quality == 2 ? "0.5"
                : quality == 1 ? "0.4" : "0.25");
        environment.put("env.STORM4_LSFG_DESEMPENHO", quality == 2 ? "" : "1");
    }
}

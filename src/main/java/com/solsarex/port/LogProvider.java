/*
 * Serves files from the app's external files directory as read-only content, by the last path
 * segment of each URI. That segment may name the update APK under "updates", a report under
 * "relatorios", or one of a fixed list of log names at the directory root. openFile and query both
 * resolve through fileFor, so a name that matches nothing, or that is not a regular file, makes
 * openFile throw FileNotFoundException and makes query return an empty cursor. Insert, delete and
 * update change nothing.
 */
package com.solsarex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Expõe os logs do jogo, os relatórios e o APK de atualização como URIs content://, só para
// leitura.
public class LogProvider extends ContentProvider {
    static final String AUTHORITY_SUFFIX = ".logs";

    static final String[] LOGS = {"storm4.log", "NSUNS4_d3d11.log", "NSUNS4_dxgi.log",
            "app_process64_d3d11.log", "app_process64_dxgi.log", "exit_reasons.txt",
            "tombstone.pb"};

    static Uri uriFor(Context context, String name) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX + "/" + name);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        // A URI with no path gives null here, which fails every check below and ends in the throw.
        String name = uri.getLastPathSegment();
        // O APK baixado pela atualização.
        if ("update.apk".equals(name)) {
            File update = new File(new File(getContext().getExternalFilesDir(null), "updates"), name);
            if (update.isFile()) return update;
        }
        // Os relatórios, só pelo nome exato e sem barras.
        if (name != null && name.startsWith("Storm4-log_") && name.endsWith(".txt")
                && name.indexOf('/') < 0) {
            File report = new File(new File(getContext().getExternalFilesDir(null),
                    "relatorios"), name);
            if (report.isFile()) return report;
        }
        // Only exact names from LOGS match. An "update.apk" that is not on disk also lands here
        // and, not being listed, is rejected.
        for (String log : LOGS) {
            if (log.equals(name)) {
                File file = new File(getContext().getExternalFilesDir(null), log);
                if (file.isFile()) return file;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so even a write request gets a read-only descriptor.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; both columns are always returned.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = fileFor(uri);
            cursor.addRow(new Object[]{file.getName(), file.length()});
        } catch (FileNotFoundException ignored) {
        }
        // A missing file gives zero rows rather than null.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // APK com o tipo de pacote, para o instalador do Android abri-lo.
        String name = uri.getLastPathSegment();
        if (name != null && name.endsWith(".apk")) return "application/vnd.android.package-archive";
        // Every non-APK name, tombstone.pb included, is reported as text/plain.
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

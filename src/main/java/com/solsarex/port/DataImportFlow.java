/*
 * Lets the player pick one or more data ZIP parts with the system document picker and installs
 * them into the game folder. start checks file access first and only then launches the picker. The
 * hosting activity must forward its results to onActivityResult, which collects the picked URIs
 * and calls run. run shows a dialog and extracts on a worker thread, where extractAll reads the
 * entry list of every part before extracting anything, so the percentage spans all parts. The
 * cancelled flag is set by the dialog's Cancel button and polled by the worker before each entry.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports the downloaded data ZIP parts (Lite or Full) into the game folder: the player picks
 * them, DataImporter verifies and extracts them on a worker thread with a progress dialog.
 */
public final class DataImportFlow {
    private DataImportFlow() { }

    /** Request code of the picker; the launcher's own codes are 1-5 and 21. */
    static final int REQUEST_IMPORT = 31;

    /**
     * Called on the UI thread with the folder path, and only after an import succeeded.
     */
    public interface Done {
        void done(String path);
    }

    /**
     * Without file access it only opens the access request and returns; the player must start the
     * import again afterwards.
     */
    public static void start(Activity activity) {
        if (!Compat.hasFileAccess(activity)) {
            Compat.requestFileAccess(activity);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The MIME list adds the generic binary type, so ZIPs that a provider reports without a
        // ZIP type can still be picked.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream" });
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, REQUEST_IMPORT);
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode,
                                           Intent data, String gameDirectory, Done done) {
        // Returns false for other request codes so the caller can handle them; true means the
        // result was taken, even when it was cancelled or empty.
        if (requestCode != REQUEST_IMPORT) return false;
        if (resultCode != Activity.RESULT_OK || data == null) return true;
        List<Uri> zips = new ArrayList<>();
        ClipData clip = data.getClipData();
        // A multi-select result arrives as ClipData, while a single pick may come only through
        // getData, so both are read.
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) zips.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) zips.add(data.getData());
        if (zips.isEmpty()) return true;
        // A null or empty game directory falls back to a fixed folder under external storage.
        File folder = gameDirectory != null && !gameDirectory.isEmpty() ? new File(gameDirectory)
                : new File(Environment.getExternalStorageDirectory(), "NARUTO STORM 4");
        run(activity, zips, folder, done);
        return true;
    }

    private static void run(Activity activity, List<Uri> zips, File folder, Done done) {
        // A one-element array, so the dialog listener and the worker share the flag; both touch it
        // only while holding its monitor.
        boolean[] cancelled = {false};
        // Back and outside touches do not close the dialog, so Cancel is the only way to stop an
        // import.
        AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Import game data")
                .setMessage("Reading the ZIP files...")
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, w) -> { synchronized (cancelled) { cancelled[0] = true; } })
                .show();
        new Thread(() -> {
            // Status texts are posted to the UI thread, because the dialog must not be changed
            // from the worker.
            String error = extractAll(activity, zips, folder, (text) -> activity.runOnUiThread(
                    () -> dialog.setMessage(text)), cancelled);
            activity.runOnUiThread(() -> {
                dialog.dismiss();
                // A cancelled import closes without a result dialog.
                if (error != null && error.equals("cancelado")) return;
                String message = error != null ? "Import failed: " + error
                        : "Game data verified and installed in " + folder + ".";
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Import game data").setMessage(message)
                        .setPositiveButton("OK", null).show();
                // done runs only on success, after the result dialog is shown.
                if (error == null) done.done(folder.getPath());
            });
        }, "data-import").start();
    }

    private interface Status {
        void show(String text);
    }

    /** Null when every part was extracted; "cancelado" when cancelled; otherwise the reason. */
    private static String extractAll(Activity activity, List<Uri> zips, File folder, Status status,
                                     boolean[] cancelled) {
        // Declared before the try so finally can close every stream opened, including on early
        // returns and exceptions.
        List<InputStream> files = new ArrayList<>();
        try {
            List<FileChannel> channels = new ArrayList<>();
            List<List<DataImporter.Entry>> entries = new ArrayList<>();
            long total = 0;
            for (Uri zip : zips) {
                InputStream file = activity.getContentResolver().openInputStream(zip);
                if (file == null) return "could not open " + zip;
                files.add(file);
                // Documents of local storage open as file streams, whose channel seeks.
                if (!(file instanceof FileInputStream)) return "could not read " + zip;
                FileChannel channel = ((FileInputStream) file).getChannel();
                List<DataImporter.Entry> list = DataImporter.readEntries(channel);
                // Only file entries of all parts are summed, so the percentage covers the whole
                // import.
                for (DataImporter.Entry entry : list) if (DataImporter.isFile(entry)) total += entry.size;
                channels.add(channel);
                entries.add(list);
            }
            // The folder is created only after every part has been opened and its entries read.
            if (!folder.isDirectory() && !folder.mkdirs()) return "could not create folder " + folder;
            long sum = total;
            long[] written = {0};
            // Starts at -1 so the first call always shows; later calls are dropped while the whole
            // percent is unchanged, e.g. 5,000 of 1,000,000 bytes gives 0, and later calls that
            // still give 0 show nothing.
            int[] shown = {-1};
            DataImporter.Progress progress = new DataImporter.Progress() {
                @Override public void onProgress(long done, long all, String name) {
                    // A zero total reports 100, which avoids a division by zero.
                    int percent = all > 0 ? (int) (done * 100 / all) : 100;
                    if (percent == shown[0]) return;
                    shown[0] = percent;
                    status.show(percent + "%  " + name);
                }
                @Override public boolean cancelled() { synchronized (cancelled) { return cancelled[0]; } }
            };
            for (int i = 0; i < channels.size(); i++) {
                for (DataImporter.Entry entry : entries.get(i)) {
                    // Cancel is checked before each entry, so a stop takes effect between files.
                    if (progress.cancelled()) return "cancelado";
                    if (!DataImporter.isFile(entry)) continue;
                    // Files that are already in place count as written, so the percentage still
                    // reaches 100 when some files exist.
                    if (DataImporter.alreadyThere(folder, entry)) {
                        written[0] += entry.size;
                        continue;
                    }
                    // written is an array, so extract can add to the running byte count that the
                    // progress uses.
                    String error = DataImporter.extract(channels.get(i), entry, folder, written, sum, progress);
                    if (error == null) continue;
                    if (error.equals("no space in storage"))
                        return "not enough storage. Free some space and import again.";
                    return error;
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            // Exceptions without a message fall back to toString, so the failure dialog never
            // shows null.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            for (InputStream file : files) {
                try { file.close(); } catch (IOException ignored) { }
            }
        }
    }
}

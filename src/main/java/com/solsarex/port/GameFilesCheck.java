/*
 * Compares each file listed in the bundled manifest with the game folder, counting files that are
 * absent or empty and files shorter than their listed size. check does the file I/O and builds a
 * Result; guard runs check off the UI thread, then either runs play directly or shows a dialog
 * whose buttons run repair, remember the Result's signature and run play, or do nothing.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Startup check of the imported game files against the bundled manifest. */
public final class GameFilesCheck {
    private GameFilesCheck() { }

    /**
     * Counts, up to four example paths and a signature; a fresh Result, as returned for a null
     * root or a manifest failure, has ok() true.
     */
    public static final class Result {
        public final List<String> examples = new ArrayList<>();
        public String signature = "";
        public int missing, small;

        public boolean ok() {
            return missing + small == 0;
        }
    }

    private static final String KEY_IGNORED = "gamefiles_ignored";

    /**
     * Each manifest line is a size, a space and a path relative to root; lines without a leading
     * size are skipped. Any exception while reading or parsing drops the partial counts and
     * returns an empty Result, which guard treats as ok.
     */
    public static Result check(Activity activity, String root) {
        Result result = new Result();
        if (root == null) return result;
        StringBuilder sample = new StringBuilder();
        try (BufferedReader manifest = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("arquivos_jogo.txt"), "UTF-8"))) {
            String line;
            while ((line = manifest.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space <= 0) continue;

                long expected = Long.parseLong(line.substring(0, space));
                String relative = line.substring(space + 1);
                File file = new File(root, relative);
                long actual = file.isFile() ? file.length() : -1;
                // A path that is missing, a directory or zero bytes counts as missing (-1 or 0); a
                // shorter file counts as small; a file at or above the listed size passes.
                boolean bad = actual <= 0, truncated = !bad && actual < expected;
                if (!bad && !truncated) continue;

                if (bad) result.missing++;
                else result.small++;
                if (result.examples.size() < 4) result.examples.add(relative);
                // The sample stops growing once it reaches 400 characters, so it may end one path
                // past that limit.
                if (sample.length() < 400) sample.append(relative).append(';');
            }
        } catch (Exception e) {
            Log.w("naruto", "game files: " + e);
            return new Result();
        }
        // The digest captures the concrete incomplete set (not only counters), so an
        // ignored warning returns as soon as a different file is damaged.
        result.signature = result.missing + "/" + result.small + "/"
                + Integer.toHexString(sample.toString().hashCode());
        return result;
    }

    /** Checks on a background thread. Missing/truncated files can be imported again or
     * deliberately ignored. The ignored state is tied to the signature, so the warning
     * returns when a different set of files is damaged. */
    public static void guard(Activity activity, String root, SharedPreferences prefs,
                             Runnable play, Runnable repair) {
        new Thread(() -> {
            Result result = check(activity, root);
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                // Play starts without a prompt when all files pass or when Play anyway was already
                // chosen for this same signature.
                if (result.ok() || result.signature.equals(prefs.getString(KEY_IGNORED, ""))) {
                    play.run();
                    return;
                }

                StringBuilder message = new StringBuilder();
                if (result.missing > 0) message.append(result.missing).append(" missing game file(s)");
                // With 2 missing and 1 short file the text reads "2 missing game file(s) and 1
                // incomplete in the game folder."
                if (result.small > 0) message.append(result.missing > 0 ? " and " : "")
                        .append(result.small).append(" incomplete");
                message.append(" in the game folder.\n\nExample: ");
                for (int i = 0; i < result.examples.size(); i++) message.append(i > 0 ? ", " : "")
                        .append(result.examples.get(i));
                message.append("\n\nExtraction may have failed: the game may crash, show a black screen or get stuck loading. Import the downloaded files again to restore missing data. If this is a different working game package, tap Play anyway.");
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Incomplete game files")
                        .setMessage(message.toString())
                        .setPositiveButton("Import data", (d, w) -> repair.run())
                        .setNeutralButton("Play anyway", (d, w) -> {
                            prefs.edit().putString(KEY_IGNORED, result.signature).apply();
                            play.run();
                        })
                        .setNegativeButton("Cancel", null).show();
            });
        }).start();
    }
}

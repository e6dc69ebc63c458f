/*
 * Asks the release API for the latest release of a repository on a background thread, at most once
 * per INTERVAL_MS of resumes, then reports on the UI thread to the listener or, with no listener,
 * shows its own dialog. The fields latest, notes and apkUrl are set only by a check that found a
 * newer version with an APK, so accept and skip do nothing before such a check has finished. The
 * flag checking and the time checkedAt keep a second check from starting while one runs or too
 * soon after the last.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.solsarex.port.s4l.core.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks for a newer release of the app in its GitHub repository (the latest release's tag is the
 * version, its body the notes, its .apk asset the update) and installs it on request.
 * The system property {@value #API_PROPERTY} replaces the GitHub API address, e.g. with the
 * loopback release host of stubs/.
 */
final class UpdateChecker {
    static final String API_PROPERTY = "s4l.update.api";
    static final String API = "https://api.github.com";
    /**
     * Preference key of the version the user chose to skip; only the own notice honours it, and a
     * listener is told of every newer version.
     */
    static final String KEY_SKIPPED = "update_skipped";
    /** A resumed launcher asks again only after this long. */
    static final long INTERVAL_MS = 6 * 60 * 60 * 1000L;

    interface Listener {
        void available(String latest, String installed, String notes);

        /** {@code failed}: the release source could not be read. */
        void nothing(String installed, boolean failed);
    }

    private final Activity host;
    /**
     * Placed between "/repos/" and "/releases/latest" of the request path, so it must be an
     * owner/name pair.
     */
    private final String repository;
    private Listener listener;
    /**
     * Zero means no check yet, which lets the first resume check at once.
     */
    private long checkedAt;
    private boolean checking;
    private String latest, notes, apkUrl;

    UpdateChecker(Activity host, String homeUrl) {
        this.host = host;
        this.repository = homeUrl;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    private SharedPreferences prefs() {
        return host.getSharedPreferences(Settings.PREFERENCES, Activity.MODE_PRIVATE);
    }

    /**
     * Falls back to "0" when the package info can't be read, so any release with a positive number
     * compares as newer.
     */
    private String installed() {
        try {
            return host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    void onResume() {
        long now = System.currentTimeMillis();
        // Example: the interval is 21,600,000 ms, so a resume 2 hours after a check returns here;
        // checkedAt is set when a check starts, so a failed check also waits the full interval.
        if (checking || checkedAt != 0 && now - checkedAt < INTERVAL_MS) return;
        checking = true;
        checkedAt = now;
        String installed = installed();
        new Thread(() -> {
            String tag = null, body = null, apk = null;
            boolean failed = false;
            try {
                JSONObject release = new JSONObject(new String(get(System.getProperty(API_PROPERTY, API)
                        + "/repos/" + repository + "/releases/latest"), StandardCharsets.UTF_8));
                tag = release.getString("tag_name");
                body = release.optString("body", "");
                JSONArray assets = release.optJSONArray("assets");
                // When several assets end in .apk, the last one in the array wins.
                for (int i = 0; assets != null && i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    if (asset.optString("name").toLowerCase().endsWith(".apk"))
                        apk = asset.optString("browser_download_url", null);
                }
            } catch (Exception e) {
                Log.w("naruto", "update check: " + e);
                failed = true;
            }
            // Strips one leading v or V, so tag "v3.1" becomes "3.1".
            String version = tag == null ? null : tag.replaceFirst("^[vV]", "");
            // compare runs only when nothing failed, so tag was read and version is not null; a
            // newer tag without an .apk asset counts as nothing new.
            boolean newer = !failed && apk != null && compare(version, installed) > 0;
            String text = body, url = apk;
            boolean fail = failed;
            // Fields, the flag and the listener are touched only on the UI thread.
            host.runOnUiThread(() -> {
                checking = false;
                if (newer) {
                    latest = version;
                    notes = text;
                    apkUrl = url;
                }
                // Without a listener, a failure or no newer version stays silent, and a newer
                // version equal to the skipped one shows nothing.
                if (listener != null) {
                    if (newer) listener.available(version, installed, text);
                    else listener.nothing(installed, fail);
                } else if (newer && !version.equals(prefs().getString(KEY_SKIPPED, ""))) {
                    notice(installed);
                }
            });
        }, "update-check").start();
    }

    /** Own notice when nobody listens: update, skip this version, or later. */
    private void notice(String installed) {
        // No dialog is built for an activity that is already closing.
        if (host.isFinishing()) return;
        new AlertDialog.Builder(host, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Update: v" + latest)
                .setMessage("You have v" + installed + "." + (notes == null || notes.isEmpty() ? "" : "\n\n" + notes))
                .setPositiveButton("Update", (d, w) -> accept())
                .setNeutralButton("Skip this version", (d, w) -> skip())
                .setNegativeButton("Later", null)
                .show();
    }

    /** Downloads the found APK to updates/update.apk and hands it to the package installer. */
    void accept() {
        // Null until a check found a newer version with an APK.
        if (apkUrl == null) return;
        // Copied so the download uses this call's address even if a later check replaces apkUrl.
        String url = apkUrl;
        File folder = new File(host.getExternalFilesDir(null), "updates");
        Toast.makeText(host, "Downloading update...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File apk = new File(folder, "update.apk");
            // The body goes to a .part file and is renamed only after it was fully written, so
            // update.apk never holds a partial download.
            File part = new File(folder, "update.apk.part");
            boolean ok = false;
            try {
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("could not create " + folder);
                try (FileOutputStream out = new FileOutputStream(part)) {
                    out.write(get(url));
                }
                // Succeeds only when an old update.apk is absent or deleted and the rename works;
                // otherwise the failure toast is shown.
                ok = (!apk.exists() || apk.delete()) && part.renameTo(apk);
            } catch (IOException e) {
                Log.w("naruto", "update download: " + e);
            }
            boolean downloaded = ok;
            host.runOnUiThread(() -> {
                if (!downloaded) {
                    Toast.makeText(host, "Could not download the update. Try again later.", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(LogProvider.uriFor(host, "update.apk"),
                        "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI, and the new-task flag
                // starts it as its own task.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                host.startActivity(install);
            });
        }, "update-download").start();
    }

    /** The found version is not offered again by this notice. */
    void skip() {
        // Only the version found last is stored, so a later, higher release differs and is offered
        // again.
        if (latest != null) prefs().edit().putString(KEY_SKIPPED, latest).apply();
    }

    /**
     * Reads the whole body into memory, so an APK is held in one byte array before it is written;
     * any status other than 200 throws.
     */
    private static byte[] get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + " from " + address);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[64 * 1024];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted versions by their numbers: "3.0.1" > "3.0" = "3". */
    static int compare(String a, String b) {
        // Characters other than digits and dots are dropped first, e.g. "3.0 (build)" becomes
        // "3.0".
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing or empty parts count as 0: "3.0.1" against "3" compares 3=3, 0=0, then 1>0
            // and gives a positive result.
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}

/*
 * Runs the game launcher's logic on top of one Activity and its "naruto" SharedPreferences, with
 * no drawing of its own. It reads and writes the player's option choices and builds a cached
 * catalog of Sections and Options for a UI to render. Before launching the game it turns those
 * choices into config.ini and naruto.ini. The Activity forwards onCreate, onResume and
 * onActivityResult here, and pickers started with the REQUEST_* codes come back through
 * onActivityResult. State changes call changed() to notify listeners, and rebuild() also drops the
 * catalog and bumps structureVersion. Slow work runs on plain threads, and where it reports back
 * it does so through runOnUiThread.
 */
package com.solsarex.port.s4l.core;

import android.app.Activity;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.solsarex.port.Compat;
import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.DataDownloadActivity;
import com.solsarex.port.DataImportFlow;
import com.solsarex.port.GameFilesCheck;
import com.solsarex.port.GpuDrivers;
import com.solsarex.port.LsfgSupport;
import com.solsarex.port.NarutoActivity;
import com.solsarex.port.S4lBridge;
import com.solsarex.port.VideosLite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All launcher behavior, independent of rendering. */
public final class LauncherCore {
    /**
     * Request codes passed to startActivityForResult by the pickers below; onActivityResult
     * matches on them to route each returned Uri to its importer.
     */
    public static final int REQUEST_FOLDER = 1;
    public static final int REQUEST_DRIVER = 2;
    public static final int REQUEST_MOD_ZIP = 3;
    public static final int REQUEST_SAVE = 4;
    public static final int REQUEST_MOD_FOLDER = 5;

    /**
     * Holds the NOTE_ID of the release notes the player has already been shown; any other stored
     * value means the notes are still pending.
     */
    private static final String KEY_NOTE_SEEN = "s4_nota_vista";
    /**
     * Boolean set once the "Game data missing" chooser has been shown automatically, so
     * maybeOfferData never repeats it.
     */
    private static final String KEY_DATA_OFFER = "s4_oferta_dados";
    // GitHub repository checked for updates.
    private static final String REPO = "example-user/naruto-storm-4-port-nativo";
    public static final String SHADOW_GROUP   = "https://t.me/example_ports_group";
    public static final String YOUTUBE        = "https://www.youtube.com/@example_channel";

    /**
     * Replaced with Prompts.NONE when null is passed; the delayed notices check for NONE and skip
     * themselves, so no dialog is attempted before a UI has attached.
     */
    private Prompts prompts = Prompts.NONE;
    private final Activity activity;
    private final SharedPreferences preferences;
    private final Settings settings;
    /**
     * Built lazily by sections() and set back to null by rebuild(); callers must go through
     * sections() rather than read this field.
     */
    private List<Section> sections;
    /**
     * Callbacks run on every changed(); a UI adds one to redraw when any value or the catalog
     * changes.
     */
    private final List<Runnable> listeners = new java.util.ArrayList<>();
    /**
     * Incremented only by rebuild(), so a UI can tell a changed set of options (for example after
     * a mod import) from a changed value.
     */
    private int structure;
    private UpdateListener updateListener;
    /**
     * True only while a check the player asked for through checkUpdates is pending; the updater
     * callbacks use it to decide whether to answer with a toast or an offer.
     */
    private boolean updateAsked;
    /**
     * Created on the first onResume and recreated by checkUpdates; offerUpdate's confirm button
     * calls accept() on whichever instance is current.
     */
    private S4lBridge.Updates updates;
    /**
     * Stays null until foundUpdate runs; offerUpdate and checkUpdates treat a non-null value as
     * "an update was found".
     */
    private String updateVersion;
    private String updateInstalled;
    private String updateNotes;

    public LauncherCore(Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("naruto", Activity.MODE_PRIVATE);
        // The supplier gives Settings the current window bounds as {width, height}, so native size
        // is read from the window each time rather than fixed at construction.
        this.settings = new Settings(preferences, () -> {
            android.graphics.Rect b = Compat.windowBounds(activity.getWindowManager());
            return new int[] {b.width(), b.height()};
        });
        // First run is captured before the migrations write anything.
        final boolean firstRun = preferences.getAll().isEmpty();
        // Migrations run in this order after firstRun is captured: the scale migration, then the
        // online defaults, then the choice migration, which is told whether the store was empty.
        settings.migrateToNativeScale();
        S4lBridge.onlineDefaults(preferences);
        settings.migrateOldChoices(firstRun);
    }

    public void setPrompts(Prompts prompts) {
        // With Prompts.NONE every prompt call becomes a no-op, which is what the delayed notices
        // test for.
        this.prompts = prompts == null ? Prompts.NONE : prompts;
    }

    public void addListener(Runnable listener) { listeners.add(listener); }
    public void removeListener(Runnable listener) { listeners.remove(listener); }

    private void changed() {
        // Iterates over a copy, so a listener can add or remove listeners while running without a
        // ConcurrentModificationException.
        for (Runnable listener : new java.util.ArrayList<>(listeners)) listener.run();
    }

    /**
     * The handler is run by setClassicLauncher after the style is stored; with no handler set, the
     * choice is saved but nothing applies it at once.
     */
    public void setClassicHandler(Runnable classicHandler) { this.classicHandler = classicHandler; }

    public Settings settings() { return settings; }

    public int structureVersion() { return structure; }

    /**
     * Missing extra means the trailer is enabled; only an explicit false from the launching intent
     * turns it off.
     */
    public boolean trailerEnabled() { return activity.getIntent().getBooleanExtra("trailer", true); }

    // -- entry point / resume -------------------------------------------------

    public boolean onCreate() {
        // Handles a launch intent and returns true when it started the game, so the caller can
        // skip showing the launcher. Extras read: gameDirectory, selectDriver, prefs, play.
        Intent intent = activity.getIntent();
        // Bundled drivers are installed on a background thread; the default driver is chosen only
        // afterwards on the UI thread, so it can pick among the drivers just installed.
        if (GpuDrivers.supported()) {
            new Thread(() -> {
                GpuDrivers.installBundled(activity);
                activity.runOnUiThread(() -> {
                    chooseDefaultDriver();
                    changed();
                });
            }).start();
        }
        // The path is stored only when it holds the game's executable; an invalid path leaves the
        // saved folder unchanged.
        String path = intent.getStringExtra("gameDirectory");
        if (isGameDirectory(path)) {
            preferences.edit().putString("gameDirectory", path).apply();
        }
        String prefs;
        String driver = intent.getStringExtra("selectDriver");
        // Goes through selectDriver, so the choice is stored and listeners are notified before any
        // prefs override below.
        if (driver != null) selectDriver(driver);
        prefs = intent.getStringExtra("prefs");
        // Records each key's current value, or null when absent, before the overrides are written,
        // so they can be undone after a play launch. A duplicate key records the same original
        // value twice.
        java.util.Map<String,Object> prev = new java.util.HashMap<>();
        if (prefs != null && !prefs.isEmpty()) {
            java.util.Map<String,?> cur = preferences.getAll();
            for (String e : prefs.split(";")) {
                int eq0 = e.indexOf('=');
                // Entries without '=' or with '=' at position 0 are skipped here and in the write
                // loop alike.
                if (eq0 > 0) prev.put(e.substring(0, eq0).trim(),
                        cur.get(e.substring(0, eq0).trim()));
            }
        }
        if (prefs != null) {
            SharedPreferences.Editor edit = preferences.edit();
            // prefs is a semicolon list of key=value pairs; each value is trimmed and stored with
            // a type chosen from its text and the existing entry.
            for (String entry : prefs.split(";")) {
                int eq = entry.indexOf('=');
                if (eq <= 0) continue;
                String key = entry.substring(0, eq).trim();
                String value = entry.substring(eq + 1).trim();
                // Typing rules, with examples: "menu_shadows=true" is stored as a boolean.
                // "menu_stats=0" is stored as false, because that key is always boolean and any
                // value but "0" is true. "menu_shadows=2" is stored as the int 2, unless the key
                // currently holds a Boolean. "name=abc" fails to parse as an int and is stored as
                // a String.
                if (value.equals("true") || value.equals("false")) edit.putBoolean(key, Boolean.parseBoolean(value));
                else if (preferences.getAll().get(key) instanceof Boolean || key.equals("menu_stats")) edit.putBoolean(key, !value.equals("0"));
                else {
                    try { edit.putInt(key, Integer.parseInt(value)); }
                    catch (NumberFormatException notNumber) { edit.putString(key, value); }
                }
            }
            edit.commit();   // synchronous: no apply() race before play
        }
        // Launches only when play=true and the folder is usable; otherwise the overrides stay
        // written and the launcher opens normally.
        if (intent.getBooleanExtra("play", false) && ready()) {
            // Writes the ini files immediately, while the overrides committed above are in effect.
            writeSettings();
            startGame();
            if (!prev.isEmpty()) {   // the overrides only apply to this launch
                SharedPreferences.Editor restore = preferences.edit();
                for (java.util.Map.Entry<String, Object> e : prev.entrySet()) {
                    Object value = e.getValue();
                    // A key that did not exist before the override is removed, so the store
                    // returns to its original shape.
                    if (value == null) restore.remove(e.getKey());
                    else if (value instanceof Integer) restore.putInt(e.getKey(), (Integer) value);
                    else if (value instanceof Boolean) restore.putBoolean(e.getKey(), (Boolean) value);
                    else if (value instanceof Float) restore.putFloat(e.getKey(), (Float) value);
                    else if (value instanceof Long) restore.putLong(e.getKey(), (Long) value);
                    else restore.putString(e.getKey(), String.valueOf(value));
                }
                restore.apply();
            }
            // True tells the Activity that the game was started from the intent.
            return true;
        }
        return false;
    }

    static final String FPS_ONLINE_ONLY = "No online: 20, 24 ou 30. O 40, o 50 e o 60 s\u00e3o s\u00f3 para o offline.";

    /** Release notes scroll. */
    static final String NOTE_ID = "beta-3.0";
    static final String NOTE_TITLE = "Pergaminho de novidades";
    static final String NOTE_CLOSE = "Dattebayo!";
    static final String NOTE_TEXT = String.join("\n",
            "> BETA 3.0 is here, ninja! Our biggest performance update yet. Here's what's new:",
            "# Higher FPS and less stuttering {NEW}",
            "- *Devices with Mali GPUs* (Galaxy Tab A9, Helio, Dimensity and others): the GPU no longer waits unnecessarily at the end of each rendering stage. On Galaxy Tab A9, combat improved from about 23 to 31 FPS (+35%), with the same visuals.",
            "- *Snapdragon devices (Adreno)*: the game no longer recreates the same rendering surfaces on every scene change. This reduces memory allocation and GPU work, and makes the slowest frames (stutters) much shorter.",
            "- Frame pacing is also more stable on devices that previously ran below their achievable FPS (Android 14 and 15).",
            "# Support for more devices {NEW}",
            "- *Android 10* is now supported (Android 11 was previously required).",
            "- Phones with older processors (ARMv8.0: Snapdragon 662, 665, 680, 685 and similar) now use a dedicated game build, selected automatically.",
            "# Fixes",
            "- *Black or frozen screen after a GPU crash*: the game now detects this and displays a message instead of hanging.",
            "- *Rotated display*: devices that render with a rotated screen no longer recreate the image repeatedly (one cause of FPS drops).",
            "- Devices that could not start the game because of a missing GPU feature now retry without it.",
            "- Fixed textures in some stages and effects that could look broken or crash the game.",
            "- Returning to the game after visiting the home screen now resumes the match instead of opening the launcher.",
            "- The analog stick no longer skips two menu options per press, and touch controls are more transparent by default (adjustable in Controls).",
            "- If the game crashes, the log now shows where it happened: send it through Help > Send log.",
            "# Online",
            "- Online play requires this version (BETA 3.0). Update through Ronin Hub.",
            "",
            "> Found a bug? Send the log through Help > Send log. Enjoy the game and never give up: that's your ninja way!");

    /** Shows the notice again from Help; it does not change the seen state. */
    public void showUpdateNote() {
        // Shows the notes with a fixed title and the NOTE_CLOSE button, and leaves KEY_NOTE_SEEN
        // untouched.
        prompts.note("Release notes scroll", NOTE_TEXT, NOTE_CLOSE);
    }

    /** Shows the notice once after an update. Fresh installs only mark it as seen. */
    private void maybeShowUpdateNote() {
        // Checks are ordered: already seen, then fresh install, then launched with extras, then a
        // delayed recheck before showing.
        String vis = preferences.getString(KEY_NOTE_SEEN, "");
        if (NOTE_ID.equals(vis)) return;   // already seen: nothing
        // Just installed (not updated) does not show it. Extras means the
        // user came from a shortcut: first we handle what they came for.
        boolean actualizou;
        try {
            android.content.pm.PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // An update is assumed when the last update time is more than 1000 ms after the first
            // install; any lookup failure counts as a fresh install.
            actualizou = pi.lastUpdateTime > pi.firstInstallTime + 1000;
        } catch (Throwable e) { actualizou = false; }
        Intent intent = activity.getIntent();
        // Any non-empty extras bundle is treated as a shortcut launch.
        boolean atalho = intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty();
        // A fresh install marks the notes as seen without showing them, so they appear only after
        // a later version changes NOTE_ID.
        if (!actualizou) { preferences.edit().putString(KEY_NOTE_SEEN, NOTE_ID).apply(); return; }
        // Returns without marking, so the notes still show on a later resume without extras.
        if (atalho) return;   // shortcut: shows it on another visit
        // A tela ainda formava: adiar um pouco e checar se nada foi aberto.
        activity.getWindow().getDecorView().postDelayed(() -> {
            // By the time the 1400 ms delay ends, the Activity may be closing or have no UI
            // attached; either case drops this attempt without marking it seen.
            if (activity.isFinishing() || prompts == Prompts.NONE) return;
            // onResume can schedule this more than once; the recheck stops a second queued run
            // from showing the notes twice.
            if (NOTE_ID.equals(preferences.getString(KEY_NOTE_SEEN, ""))) return;
            // Marked before showing, so a crash or dismissal during the dialog does not bring it
            // back.
            preferences.edit().putString(KEY_NOTE_SEEN, NOTE_ID).apply();
            showUpdateNote();
        }, 1400);
    }

    public void onResume() {
        // Each resume refreshes the ticket, checks for updates once per resume, notifies
        // listeners, then runs the one-time notices.
        S4lBridge.refreshTicket(activity);
        // Created lazily here, so setUpdateListener must be called before the first onResume for
        // found updates to reach foundUpdate.
        if (updates == null) updates = newUpdates();
        updates.onResume();
        changed();
        // A custom driver that crashed the last session: offer to switch back.
        checkDriverTrial();
        recordGameExitReasons();   // exit reasons of earlier sessions, for the log
        // The notes wait 1400 ms and the data offer 2200 ms, and the offer requires the notes to
        // be seen; on an updated install the notes are marked first, so the two dialogs come in
        // sequence.
        maybeShowUpdateNote();
        maybeOfferData();
    }

    /** Readable label for an ApplicationExitInfo reason code. */
    private static String exitReason(int reason) {
        // Maps ApplicationExitInfo reason codes to the bracketed labels written into
        // exit_reasons.txt.
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "[exited normally]";
            case ApplicationExitInfo.REASON_SIGNALED: return "[terminated by signal]";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "[OUT OF MEMORY]";
            case ApplicationExitInfo.REASON_CRASH: return "[CRASH Java]";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "[GAME CRASH]";
            case ApplicationExitInfo.REASON_ANR: return "[NOT RESPONDING]";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "[failed to start]";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "[permission changed]";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "[system stopped: background CPU usage]";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "[closed by user/system]";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "[stopped by user]";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "[another process crashed]";
            case ApplicationExitInfo.REASON_OTHER: return "[closed from recents/other]";
            case ApplicationExitInfo.REASON_FREEZER: return "[frozen by system]";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "[app update]";
            // Any code not listed here, including ones added by newer platform versions, gets this
            // catch-all label.
            default: return "[outro]";
        }
    }

    private void recordGameExitReasons() {
        // getHistoricalProcessExitReasons needs API 30, so older devices write no exit log at all.
        if (android.os.Build.VERSION.SDK_INT < 30) return;   // the historical API is from Android 11
        new Thread(() -> {
            try {
                android.app.ActivityManager am = activity.getSystemService(android.app.ActivityManager.class);
                java.io.File logs = activity.getExternalFilesDir(null);
                // Without the activity manager or an external files directory nothing is written;
                // the earlier file, if any, is left in place.
                if (am == null || logs == null) return;
                java.util.List<android.app.ApplicationExitInfo> lista =
                        am.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 8);
                StringBuilder sb = new StringBuilder();
                sb.append("app ").append("BETA 3.0").append('\n');
                java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("dd/MM HH:mm:ss", java.util.Locale.US);
                boolean tombWritten = false;
                // One line per exit: time, whether the process name ends in ":game", the reason
                // label and code, status, memory and description.
                for (android.app.ApplicationExitInfo ei : lista) {
                    // getPss is in kilobytes, so dividing by 1024 gives megabytes; for example
                    // 524288 becomes 512MB.
                    sb.append(fmt.format(new java.util.Date(ei.getTimestamp())))
                            .append("  ").append(ei.getProcessName().endsWith(":game") ? "game    " : "launcher").append("  ")
                            .append(exitReason(ei.getReason()))
                            .append("  reason=").append(ei.getReason())
                            .append("  status=").append(ei.getStatus())
                            .append("  pss=").append(ei.getPss() / 1024).append("MB")
                            .append("  ").append(ei.getDescription())
                            .append('\n');
                    // The most recent native crash: keep the tombstone for traces.
                    if (!tombWritten && ei.getReason() == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        // Only the first native crash in the list with a non-null trace stream is
                        // copied, which is the newest one because of the list order; older ones
                        // are ignored.
                        try (java.io.InputStream is = ei.getTraceInputStream()) {
                            if (is != null) {
                                java.nio.file.Files.copy(is, new java.io.File(logs, "tombstone.pb").toPath(),
                                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                tombWritten = true;
                            }
                        } catch (Exception e) { android.util.Log.w("naruto", "tombstone: " + e); }
                    }
                }
                // The file is rewritten on every resume, so it reflects the latest up to 8 exits
                // and never grows.
                java.nio.file.Files.write(new java.io.File(logs, "exit_reasons.txt").toPath(),
                        sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) { android.util.Log.w("naruto", "exit reasons: " + e); }
        }).start();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The data import flow gets first refusal on every result; when it consumes the code, the
        // chosen folder is saved and listeners are told.
        if (DataImportFlow.onActivityResult(activity, requestCode, resultCode, data, gameDirectory(), path -> {
            preferences.edit().putString("gameDirectory", path).apply();
            changed();
        })) return true;
        // picked requires RESULT_OK and a non-null Uri; a cancelled picker still returns true
        // below for its own code but imports nothing.
        boolean picked = resultCode == Activity.RESULT_OK && data != null && data.getData() != null;
        if (requestCode == REQUEST_DRIVER) {
            if (picked) importDriver(data.getData());
            return true;
        }
        if (requestCode == REQUEST_MOD_ZIP) {
            if (picked) importModZip(data.getData());
            return true;
        }
        if (requestCode == REQUEST_MOD_FOLDER) {
            if (picked) importModFolder(data.getData());
            return true;
        }
        if (requestCode == REQUEST_SAVE) {
            if (picked) importSave(data.getData());
            return true;
        }
        if (requestCode == LsfgSupport.REQUEST_DLL) {   // import the optional LSFG compute libraries
            if (picked) {
                String err = LsfgSupport.importDll(activity, data.getData());
                if (err != null) android.widget.Toast.makeText(activity, err, android.widget.Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Returns false only for codes this class did not start, so the Activity can handle those
        // itself.
        if (requestCode != REQUEST_FOLDER) return false;
        // A cancelled folder picker is consumed with no message and no change.
        if (!picked) return true;
        // The tree URI is converted to a regular path: the game reads its files with java.io, not with the SAF.
        String path = treeUriToPath(data.getData());
        // A tree Uri whose document id has no volume prefix yields a null path: nothing is stored
        // and no message is shown, but listeners are still notified.
        if (path != null && isGameDirectory(path)) preferences.edit().putString("gameDirectory", path).apply();
        else if (path != null) prompts.message(null,
                "This folder does not contain Naruto Storm 4. Select the PC game folder containing NSUNS4.exe and the data folder.");
        // Listeners are notified even when the folder was rejected, so folder text and play label
        // refresh.
        changed();
        return true;
    }

    // -- folder --------------------------------------------------------------

    public boolean hasFileAccess() { return Compat.hasFileAccess(activity); }
    public String gameDirectory() { return preferences.getString("gameDirectory", null); }
    public static boolean isGameDirectory(String equalDirectory) {
        // Valid means a listable directory directly containing a regular file named NSUNS4.exe in
        // any letter case; null, missing or unreadable paths are false.
        if (equalDirectory == null) return false;
        java.io.File[] temp = new java.io.File(equalDirectory).listFiles();
        if (temp == null) return false;
        for (java.io.File child : temp) {
            // Only the top level is searched; an executable in a subfolder does not count.
            if (child.getName().equalsIgnoreCase("NSUNS4.exe") && child.isFile()) return true;
        }
        return false;
    }
    /**
     * Both file access and a valid saved folder are needed; play(), the data offer and the save
     * actions all gate on this.
     */
    public boolean ready() { return hasFileAccess() && isGameDirectory(gameDirectory()); }

    /**
     * The messages are ordered by what blocks the player first: missing permission, then no
     * folder, then a folder without the executable.
     */
    public String folderText() {
        String d = gameDirectory();
        if (!hasFileAccess()) return "Allow file access to choose the game folder.";
        if (d == null) return "Select the PC Storm 4 folder (the one containing NSUNS4.exe).";
        if (!isGameDirectory(d)) return "NSUNS4.exe not found in " + d;
        return d;
    }

    public String playLabel() {
        // The same ready() test decides whether play() launches or opens the data offer, so the
        // label matches what the button does.
        return ready() ? "PLAY" : "DOWNLOAD DATA";
    }

    /**
     * The game needs its files present. On first run we offer the real
     * options instead of leaving the button inert.
     */
    public void offerData() {
        // Indices match the array order: 0 opens the downloader, 1 starts the import flow,
        // anything else opens the folder picker.
        prompts.choose("Game data missing", new String[] {
                "Download now (Lite or Full)",
                "I downloaded the files (import)",
                "I already have the game folder (choose)",
        }, choice -> {
            // Choice 2, and any other index, falls through to chooseFolder, which asks for file
            // access first if it is missing.
            if (choice == 0) activity.startActivity(new Intent(activity, DataDownloadActivity.class));
            else if (choice == 1) DataImportFlow.start(activity);
            else chooseFolder();
        });
    }

    /** Offers it once, on first run. Later the button reports readiness. */
    private void maybeOfferData() {
        // Checks run before scheduling to avoid posting needless work; they are repeated after the
        // delay because state may change meanwhile.
        if (ready()) return;
        if (preferences.getBoolean(KEY_DATA_OFFER, false)) return;
        // Extras means a shortcut: it opens where it should. We only bother
        // those who reached the home screen.
        Intent intent = activity.getIntent();
        // Shortcut launches (any extras) are not interrupted, and the offer is not marked, so it
        // can appear on a later plain launch.
        if (intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) return;
        // The 2200 ms delay is longer than the release-notes delay of 1400 ms, so on an updated
        // install the notes are seen before this check runs.
        activity.getWindow().getDecorView().postDelayed(() -> {
            if (activity.isFinishing() || prompts == Prompts.NONE) return;
            if (ready() || preferences.getBoolean(KEY_DATA_OFFER, false)) return;
            // Only after the release notes have been seen.
            if (!NOTE_ID.equals(preferences.getString(KEY_NOTE_SEEN, ""))) return;
            // Marked before the chooser opens, so the automatic offer happens at most once
            // whatever the player picks.
            preferences.edit().putBoolean(KEY_DATA_OFFER, true).apply();
            offerData();
        }, 2200);
    }

    public void chooseFolder() {
        // Without file access the tree picker is not opened; the request for access takes its
        // place and the player must pick again afterwards.
        if (!hasFileAccess()) { Compat.requestFileAccess(activity); return; }
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    }

    /** Tree URI to file path: "primary" is the external storage, other volumes live under /storage. */
    static String treeUriToPath(Uri tree) {
        // Converts a storage-provider tree id of the form volume:relative into a java.io path.
        String docId = android.provider.DocumentsContract.getTreeDocumentId(tree);
        // Ids without a colon are not volume-relative, so null is returned and callers treat the
        // folder as unusable.
        int idx = docId.indexOf(':');
        if (idx < 0) return null;
        String volume = docId.substring(0, idx), relative = docId.substring(idx + 1);
        // "primary:Games/S4" maps to the external storage directory plus "/Games/S4"; "CARD:Games"
        // maps to "/storage/CARD/Games".
        String base = volume.equalsIgnoreCase("primary")
                ? android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        // An empty relative part, as in "primary:", yields the volume root without a trailing
        // slash.
        return relative.isEmpty() ? base : base + "/" + relative;
    }


    // -- opcoes --------------------------------------------------------------

    /** Render size for the current scale. */
    public int[] renderSize() { return settings.renderSize(); }

    /** Full screen, for the UI. */
    public int[] nativeSize() { return settings.nativeSize(); }

    /**
     * FPS choice indices 3, 4 and 5 run the game at 60, but only while online is off; online
     * always falls back to 30.
     */
    private boolean fps60() {
        // 60 FPS only offline.
        return settings.choice("menu_game_fps4", Settings.FPS_NAMES.length, 2) >= 3
                && !S4lBridge.onlineOn(preferences);
    }

    /** FPS shown on screen when it differs from the game rate: 20/24/40/50, only 20/24 online. 0 = the game rate. */
    private int telaFps() {
        // Index 2 is the default; indices follow the FPS option's detail list: 20, 24, 30, 40, 50,
        // 60.
        int v = settings.choice("menu_game_fps4", Settings.FPS_NAMES.length, 2);
        if (S4lBridge.onlineOn(preferences))
            return v == 0 ? 20 : v == 1 ? 24 : 0;
        // Offline, 0 gives 20, 1 gives 24, 3 gives 40, 4 gives 50, and 2 and 5 give 0 because they
        // display at the game rate itself (30 or 60). Online, only 20 and 24 are returned.
        return v == 0 ? 20 : v == 1 ? 24 : v == 3 ? 40 : v == 4 ? 50 : 0;
    }

    /** Compact line of what is configured, for the hub card. */
    public String summary() {
        int[] render = settings.renderSize();
        // Example: index 3 offline shows "40 FPS"; index 5 offline shows "60 FPS"; index 5 online
        // shows "30 FPS", since telaFps is 0 and fps60 is false.
        int telaFps = telaFps() > 0 ? telaFps() : (fps60() ? 60 : 30);
        int multiplier = settings.framegenMultiplier();
        // The driver name is looked up only on devices that support custom drivers; elsewhere the
        // card says "system".
        com.solsarex.port.GpuDrivers.Driver drv = GpuDrivers.supported() ? selectedDriver() : null;
        return render[0] + "×" + render[1] + "  ·  " + telaFps + " FPS"
                + (multiplier > 1 ? " ×" + multiplier : "") + "  ·  "
                + Settings.SCREEN_NAMES[settings.choice("menu_aspect", Settings.SCREEN_NAMES.length, 1)]
                + "\nDriver: " + (drv == null ? "system" : drv.name);
    }

    /** Snapshot of the configured quality settings. */
    public static final class Quality {
        /** Native percentage and effective render size actually configured. */
        public int scalePercent, renderWidth, renderHeight;
        /**
         * True when Settings reports the render size as the wide format (third element of
         * renderSize equal to 1).
         */
        public boolean wide;
        /**
         * particles and effects are 1-based (stored index + 1); shadows and textures stay 0-based
         * as stored.
         */
        public int effects, particles, shadows, textures, fps;
        public int framegen, framegenQuality;
        public boolean fsr;
    }

    /**
     * Builds a fresh read-only snapshot on each call from the same keys and fallbacks that
     * writeSettings uses.
     */
    public Quality quality() {
        Quality q = new Quality();
        int[] render = settings.renderSize();
        q.scalePercent = settings.resScale();
        q.renderWidth = render[0];
        q.renderHeight = render[1];
        q.wide = render[2] == 1;
        q.shadows = settings.choice("menu_shadows", Settings.SHADOW_NAMES.length, 0);
        q.textures = settings.choice("menu_textures", Settings.TEXTURE_NAMES.length, 0);
        // The +1 turns stored index 0 into 1; the particles fallback index 2 becomes 3.
        q.particles = settings.choice("menu_particles5", Settings.PARTICLE_NAMES.length, 2) + 1;
        q.effects = settings.choice("menu_effects3", Settings.EFFECT_NAMES.length, 1) + 1;
        q.fps = settings.gameFps();
        q.framegen = settings.framegenMultiplier();
        q.framegenQuality = settings.choice("s4_lsfg_quality", Settings.FG_QUALITY_NAMES.length, 0);
        // FSR stays off while frame generation is on.
        q.fsr = settings.choice("s4_upscaling", Settings.UPSCALING_NAMES.length, 0) == 1
                && q.framegen <= 1;
        // fsr is forced off whenever the frame generation multiplier is above 1, matching the
        // STORM4_FSR rule in writeSettings.
        return q;
    }

    // -- play ----------------------------------------------------------------

    public boolean play() {
        // With no usable folder the button opens the data chooser instead of launching, and the
        // caller gets false.
        if (!ready()) {
            offerData();
            return false;
        }
        // Selo.guard can stop the launch; settings are written only after it lets play continue.
        if (!com.solsarex.port.Selo.guard(activity)) return false;
        writeSettings();
        startGame();
        return true;
    }

    /** Writes to config.ini and naruto.ini everything the native layer needs. */
    public void writeSettings() {
        // Computes both the game rate and the display rate from the same FPS choice and online
        // state as the UI shows.
        boolean fps60 = fps60();
        int[] render = settings.renderSize();
        int width = render[0], height = render[1];
        boolean wide = render[2] == 1;

        // commit() is synchronous, so the render label and aspect are stored before the ini files
        // and the game process read them. Example: 1280x720 at 50% stores "1280x720 50%" and an
        // aspect of about 1.778.
        preferences.edit()
                .putString("s4_render_label", width + "x" + height + " "
                        + settings.resScale() + "%")
                .putFloat("render_aspect", width / (float) height)
                .commit();
        // The ini is merged, not replaced, so the game's other entries stay intact.
        Map<String, String> shot = new LinkedHashMap<>();
        shot.put("width", String.valueOf(width));
        shot.put("height", String.valueOf(height));
        shot.put("msaa", "0");
        shot.put("fps", fps60 ? "60" : "30");
        shot.put("windowed", "1");   // never fullscreen on Android
        // Only the keys listed here are changed inside the screenSetting section of the game
        // folder's config.ini.
        IniFile.merge(new java.io.File(gameDirectory(), "config.ini"), "screenSetting", shot);

        VideosLite.ensure(activity, gameDirectory());

        Map<String, String> naruto = new LinkedHashMap<>();
        // FPS overlay.
        naruto.put("show_stats", settings.bool("menu_stats", true) ? "1" : "0");

        // Each stored index picks a value from a VALUES array, while the index range comes from
        // the matching NAMES array, so every VALUES array needs an entry for every name.
        naruto.put("env.STORM4_SOMBRA", Settings.SHADOW_VALUES[settings.choice("menu_shadows", Settings.SHADOW_NAMES.length, 0)]);
        // One particle index drives both the count value and its scale, so the two arrays must
        // stay aligned.
        int part = settings.choice("menu_particles5", Settings.PARTICLE_NAMES.length, 2);
        naruto.put("env.STORM4_PARTICULAS", Settings.PARTICLE_VALUES[part]);
        naruto.put("env.STORM4_PARTICULAS_ESCALA", Settings.PARTICLE_SCALES[part]);
        naruto.put("env.STORM4_TEXTURA", Settings.TEXTURE_VALUES[settings.choice("menu_textures", Settings.TEXTURE_NAMES.length, 0)]);
        naruto.put("env.STORM4_PULAR_PS", Settings.EFFECT_VALUES[settings.choice("menu_effects3", Settings.EFFECT_NAMES.length, 1)]);
        naruto.put("env.STORM4_PASSE_MORTA", "1");
        naruto.put("env.STORM4_AFBC", "0");
        naruto.put("env.STORM4_NO_STORE_NONE", "1");

        // Frame generation multiplies the game rate.
        int game_fps = fps60 ? 60 : 30;
        // LsfgSupport.multiplier gets the player's multiplier along with the game folder and
        // returns the one actually applied; every frame generation value below uses this result.
        int mult = com.solsarex.port.LsfgSupport.multiplier(activity, gameDirectory(), settings.framegenMultiplier());
        int qual = settings.choice("s4_lsfg_quality", Settings.FG_QUALITY_NAMES.length, 0);
        naruto.put("env.STORM4_FG", mult > 1 ? mult + "x" : "off");
        LsfgSupport.apply(naruto, activity, gameDirectory(), mult, qual);
        // Quality index 2 selects "normal" interpolation with flow 2; every other index selects
        // "leve" with flow 4.
        naruto.put("env.STORM4_FG_INTERP", qual == 2 ? "normal" : "leve");
        naruto.put("env.STORM4_FG_FLUXO", qual == 2 ? "2" : "4");
        naruto.put("env.STORM4_FG_NIVEIS", String.valueOf(Settings.FG_QUALITY_LEVELS[qual]));
        naruto.put("env.STORM4_FPS", String.valueOf(game_fps));
        int telaFps = telaFps();
        // An empty value tells the native side to display at the game rate; it is set only when
        // telaFps is 20, 24, 40 or 50.
        naruto.put("env.STORM4_FPS_TELA", telaFps > 0 ? String.valueOf(telaFps()) : "");
        preferences.edit().putInt("s4_tela_fps_run", telaFps()).putInt("s4_jogo_fps_run", game_fps).apply();
        // Presented frames per 30 game frames.
        int softHz = game_fps / 30 * mult;
        // softHz is presented frames per 30 game frames: 60 FPS with mult 1 gives 2, and 30 FPS
        // with mult 2 also gives 2. Both values are stored so other launcher code can read what
        // the session runs at.
        preferences.edit().putInt("screen_hz", 0)
                .putInt("framegen_playing", softHz).apply();
        // Capped at 120 Hz: 60 FPS with mult 4 gives softHz 8, 240 before the cap, 120 after.
        naruto.put("env.STORM4_TELA_HZ", String.valueOf(Math.min(120, softHz * 30)));
        // A multiplier of 3 or more sets the no-vsync flag; below that it is an empty string.
        naruto.put("env.STORM4_SEM_VSYNC", mult >= 3 ? "1" : "");
        // FSR only without frame generation.
        boolean bmag = settings.choice("s4_upscaling", Settings.UPSCALING_NAMES.length, 0) == 1 && mult <= 1;
        // FSR is requested only with the upscaling choice at index 1 and no frame generation, the
        // same rule the Quality snapshot uses.
        naruto.put("env.STORM4_FSR", bmag ? "1" : "0");
        // With FSR on, the output is "1080" when the native screen height is at least 1080 and "0"
        // otherwise. With FSR off, it is the render height itself.
        naruto.put("env.STORM4_FSR_SAIDA", bmag
                ? (settings.nativeSize()[1] >= 1080 ? "1080" : "0")
                : String.valueOf(height));
        naruto.put("env.STORM4_TELA", wide ? "wide" : "16:9");
        // FP16 and profile 24 are used except on Adreno GPUs and Samsung SoCs.
        String soc = android.os.Build.VERSION.SDK_INT >= 31
                ? android.os.Build.SOC_MANUFACTURER : "";
        // FP16 and profile 24 are enabled unless GpuDrivers.adreno() is true or the SoC
        // manufacturer matches the listed string; below API 31 the manufacturer is empty and only
        // the adreno() test applies.
        boolean fp16 = !(com.solsarex.port.GpuDrivers.adreno()
                || "Samsung".equalsIgnoreCase(soc));
        naruto.put("env.STORM4_FP16", fp16 ? "1" : "");
        naruto.put("env.STORM4_PROF24", fp16 ? "1" : "");
        // Where the native layer loads the custom driver from.
        com.solsarex.port.GpuDrivers.Driver drv = GpuDrivers.supported() ? selectedDriver() : null;
        // Empty strings mean the system driver; otherwise the folder path under the driver root
        // ends with "/" and is paired with the driver's library name.
        naruto.put("env.STORM4_GPU_DRIVER_DIR", drv == null
                ? "" : new java.io.File(S4lBridge.driverRoot(activity),
                        drv.folder).getAbsolutePath() + "/");
        naruto.put("env.STORM4_GPU_DRIVER_LIBRARY", drv == null ? "" : drv.library);
        naruto.put("env.STORM4_NATIVE_LIBRARY_DIR", activity.getApplicationInfo().nativeLibraryDir);

        // Player 1 takes every input, player 2 takes the second pad, as described by the Players
        // info items.
        naruto.put("player1", "all");
        naruto.put("player2", "pad2");
        // Controller mapping for both pads, with the standard source as default.
        for (String a : S4lBridge.padActions()) {
            // Both pads read pad_<action> preferences, each with the standard source as default;
            // pad 2 stores its own keys with the pad2_ prefix.
            naruto.put("pad_" + a, preferences.getString("pad_" + a, S4lBridge.padStandardSource(a)));
            naruto.put("pad2_" + a, preferences.getString("pad2_" + a, S4lBridge.padStandardSource(a)));
        }
        // The mod folder list is written only when mods are supported; otherwise no STORM4_MODS
        // key is added.
        if (modsSupported())
            naruto.put("env.STORM4_MODS", ModManager.enabledFolders(activity, preferences));
        // Online display name.
        naruto.put("env.STORM4_NOME", onlineName());
        // Game language (texts + voices).
        com.solsarex.port.GameLanguage.write(preferences, gameDirectory(), naruto);
        // Online settings are added after the language entries, so an online key with the same
        // name replaces an earlier one.
        S4lBridge.writeOnline(preferences, naruto);
        // Overrides passed in the launch intent.
        String extra = activity.getIntent().getStringExtra("env");
        // Intent "env" overrides are applied last and prefixed with "env.", so "STORM4_FSR=1"
        // replaces the computed env.STORM4_FSR value.
        if (extra != null)
            for (String p : extra.split(";")) {
                int eq = p.indexOf('=');
                if (eq > 0)
                    naruto.put("env." + p.substring(0, eq).trim(),
                            p.substring(eq + 1).trim());
            }
        java.io.File iniDir = activity.getExternalFilesDir(null);
        // With no external files directory naruto.ini is not written, and the game reads whatever
        // it held before.
        if (iniDir != null) IniFile.merge(new java.io.File(iniDir, "naruto.ini"), null, naruto);
    }

    /**
     * Launch chain: the game-file check, then the online ticket, then settings written again, then
     * the online warning, then launchGame; missing files divert to the data import flow.
     */
    public void startGame() {
        // Checks the game files first; missing data leads to the import flow.
        GameFilesCheck.guard(activity, gameDirectory(), preferences,
                this::startGameChecked, () -> DataImportFlow.start(activity));
    }

    private void startGameChecked() {
        // Settings are written again inside the ticket callback so the online entries reflect the
        // ticket state at launch time.
        S4lBridge.withTicket(activity, () -> {
            writeSettings();
            // If online is denied the warning decides whether to launch.
            if (!S4lBridge.warnOnlineDenied(activity, this::launchGame))
                launchGame();
        });
    }

    private void launchGame() {
        // A leftover :game process is killed before starting a new one.
        android.app.ActivityManager am = activity.getSystemService(android.app.ActivityManager.class);
        // Any process whose name ends in ":game" is killed before the new game Activity starts.
        if (am != null && am.getRunningAppProcesses() != null)
            for (android.app.ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses())
                if (p.processName.endsWith(":game")) android.os.Process.killProcess(p.pid);
        // The game Activity receives the folder and the "storm4" module name as extras.
        Intent intent = new Intent(activity, NarutoActivity.class);
        intent.putExtra("gameDirectory", gameDirectory());
        intent.putExtra("module", "storm4");
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // -- GPU driver ----------------------------------------------------------

    /** Whether this device can load custom drivers. */
    public boolean driversSupported() { return com.solsarex.port.GpuDrivers.supported(); }

    public com.solsarex.port.GpuDrivers.Driver selectedDriver() {
        // An empty stored folder is looked up as is; driverText and writeSettings treat a null
        // result as the system driver.
        return GpuDrivers.find(activity, preferences.getString("gpu_driver", ""));
    }

    public List<com.solsarex.port.GpuDrivers.Driver> installedDrivers() { return GpuDrivers.installed(activity); }

    public void selectDriver(String folder) {
        preferences.edit().putString("gpu_driver", folder).apply();
        changed();
    }

    /** One-time migration of an empty driver choice, then a default driver
     *  when none has been chosen. */
    private static final String KEY_DRV_TURNIP = "s4_driver_default_turnip";
    private void chooseDefaultDriver() {
        // One-time step: a stored empty driver choice is removed, so the default selection below
        // runs again for it. The flag is committed synchronously together with the removal.
        if (!preferences.getBoolean(KEY_DRV_TURNIP, false)) {
            SharedPreferences.Editor temp = preferences.edit().putBoolean(KEY_DRV_TURNIP, true);
            if ("".equals(preferences.getString("gpu_driver", null))) temp.remove("gpu_driver");
            temp.commit();
        }
        // Any stored value, including "" for the system driver, counts as a choice and is never
        // overwritten here.
        if (preferences.contains("gpu_driver")) return;
        com.solsarex.port.GpuDrivers.Driver pick = null;
        // Only devices for which GpuDrivers.adreno() is true get a custom default. With drivers A,
        // B(Gen8), C(Gen8), the loop keeps A, then B, then C, so the last Gen8 driver wins; with
        // no Gen8 driver the first installed one is kept.
        if (com.solsarex.port.GpuDrivers.adreno())
            for (com.solsarex.port.GpuDrivers.Driver d : GpuDrivers.installed(activity))
                // The first installed driver, replaced by any later Gen8 one.
                if (pick == null || d.name.contains("Gen8")) pick = d;
        // Storing "" when nothing was picked makes the system driver an explicit choice, so later
        // runs return at the contains check.
        preferences.edit().putString("gpu_driver", pick == null ? "" : pick.folder).apply();
    }

    /** Driver state in player words, with the risk already stated. */
    public String driverText() {
        // The messages go from unsupported device, to system driver, to an experimental custom
        // driver, to a normal custom driver.
        if (!com.solsarex.port.GpuDrivers.supported())
            return "System driver (this phone does not support custom drivers).";
        com.solsarex.port.GpuDrivers.Driver sel = selectedDriver();
        if (sel == null) return "System driver (phone default).";
        if (sel.experimental())
            return sel.label() + ". Experimental: the game may fail to start or render "
                    + "incorrectly. If that happens, switch back to the system driver.";
        return sel.label() + ". If the game crashes or graphics break, switch back to the system driver.";
    }

    // -- online name ---------------------------------------------------------
    public String onlineName() {
        // getAll(): the stored value may not be a String.
        Object value = preferences.getAll().get("s4_online_name");
        // A non-String stored value is converted with String.valueOf and then cleaned; an absent
        // value gives the empty string.
        return value == null ? "" : Settings.cleanOnlineName(String.valueOf(value));
    }

    /** What the player sees when there's no name: Ronin. */
    public String shownOnlineName() {
        String name = onlineName();
        // Empty means no name set; only the display falls back to Ronin, while onlineName still
        // returns "".
        return name.isEmpty() ? "Ronin" : name;
    }

    public void setOnlineName(String value) {
        preferences.edit().putString("s4_online_name", Settings.cleanOnlineName(value)).apply();
        changed();
    }

    public void askOnlineName() {
        // The prompt is prefilled with the cleaned current name and limited to 20 characters; the
        // result is cleaned again when stored.
        prompts.text("Online name",
                "Your name shown to other players. Leave blank to use Ronin.",
                onlineName(), 20, new Prompts.Text() {
                    public void typed(String value) { setOnlineName(value); }
                });
    }

    public void chooseDriver() {
        List<com.solsarex.port.GpuDrivers.Driver> drivers = GpuDrivers.installed(activity);
        List<String> names = new java.util.ArrayList<>();
        names.add("System (phone default)");
        for (com.solsarex.port.GpuDrivers.Driver drv : drivers) names.add(drv.label());
        names.add("+ Import driver (AdrenoTools ZIP)");
        if (!drivers.isEmpty()) names.add("Remove a driver");
        // Menu layout for n drivers: 0 is system, 1..n are drivers, n+1 imports, n+2 removes. With
        // n = 2, choice 3 imports and 4 removes; the remove entry exists only when n > 0.
        prompts.choose("GPU driver", names.toArray(new String[0]), choice -> {
            // "" selects the system driver; the same empty value is what removeDriver and the
            // crash offer store.
            if (choice == 0) selectDriver("");
            else if (choice <= drivers.size()) selectDriver(drivers.get(choice - 1).folder);
            else if (choice == drivers.size() + 1) pickDriverZip();
            else removeDriver(drivers);
        });
    }

    public void pickDriverZip() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream" });
        activity.startActivityForResult(intent, REQUEST_DRIVER);
    }

    private void removeDriver(List<com.solsarex.port.GpuDrivers.Driver> drivers) {
        String[] names = new String[drivers.size()];
        for (int i = 0; i < names.length; i++) names[i] = drivers.get(i).label();
        // The list captured here is indexed by the choice, so it must be the same list whose
        // labels were shown.
        prompts.choose("Remove driver", names, choice -> removeDriver(drivers.get(choice).folder));
    }

    public void removeDriver(String folder) {
        GpuDrivers.remove(activity, folder);
        // Removing the selected driver falls back to the system driver, so the stored choice never
        // names a deleted folder.
        if (folder.equals(preferences.getString("gpu_driver", ""))) selectDriver("");
        changed();
    }

    /** Installs off the UI thread so reading the ZIP never freezes the launcher. */
    private void importDriver(Uri uri) {
        // Installation reads the ZIP on a worker thread; any exception becomes the message text
        // and nothing is selected.
        new Thread(() -> {
            String message = null;
            com.solsarex.port.GpuDrivers.Driver installed = null;
            try {
                installed = GpuDrivers.install(activity, uri);
                String description = installed.description.isEmpty() ? "" : "\n\n" + installed.description;
                message = "Driver installed: " + installed.label() + description;
            } catch (Exception e) { message = "Could not install driver: " + e.getMessage(); }
            com.solsarex.port.GpuDrivers.Driver added = installed;
            String motd = message;
            activity.runOnUiThread(() -> {
                // A successful install selects the new driver at once, on the UI thread, before
                // the result message is shown.
                if (added != null) selectDriver(added.folder);
                prompts.message(null, motd);
            });
        }).start();
    }

    /** A marker file is left when the game crashed with a custom driver. It is consumed here
     *  and the player is offered to switch back to the system driver. */
    private void checkDriverTrial() {
        java.io.File ext = activity.getExternalFilesDir(null);
        // The marker lives in the external files directory under the name given by S4lBridge;
        // without that directory the check is skipped.
        java.io.File marca = ext == null ? null : new java.io.File(ext, S4lBridge.driverTrialMarker());
        if (marca == null || !marca.isFile()) return;
        // Deleted before prompting, so each crash produces at most one offer, whatever the player
        // answers.
        marca.delete();
        com.solsarex.port.GpuDrivers.Driver drv = selectedDriver();
        if (drv == null) return;   // system driver: nothing to offer
        prompts.confirm(
                "The game crashed with driver " + drv.label(),
                "This driver may be incompatible with your phone. Switch back to the system driver?",
                "Switch to system driver", "Keep", () -> selectDriver(""));
    }

    public void sendLogs() {
        java.io.File ext = activity.getExternalFilesDir(null);
        // The header is built on the UI thread before the worker starts; only writing the report
        // runs in the background.
        final String header = reportHeader();
        prompts.toast("Preparing log...");
        // Writing the report is slow: off the UI thread.
        new Thread(() -> {
            java.io.File rel = null;
            if (ext != null) {
                try {
                    // A null result or an IOException leaves rel null, and shareReport then
                    // reports that no log exists yet.
                    rel = S4lBridge.writeLogReport(ext, header);
                } catch (java.io.IOException e) {
                    android.util.Log.w("naruto", "report: " + e);
                }
            }
            java.io.File relF = rel;
            // Sharing runs back on the UI thread because it opens a chooser Activity.
            activity.runOnUiThread(() -> shareReport(ext, relF));
        }).start();
    }

    private void shareReport(File logsDir, File report) {
        // Also reached when the external files directory is unavailable, since no report can be
        // written then.
        if (report == null) {
            prompts.message(null, "No log yet: launch the game once and try again.");
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(S4lBridge.logUri(activity, report.getName()));
        if (logsDir != null && new File(logsDir, "tombstone.pb").isFile()) uris.add(S4lBridge.logUri(activity, "tombstone.pb"));
        // The tombstone from recordGameExitReasons is attached when present: one file uses
        // ACTION_SEND with a single stream, two use ACTION_SEND_MULTIPLE with a list.
        Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        send.setType("text/plain");
        if (uris.size() == 1) send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        send.putExtra(Intent.EXTRA_SUBJECT, "Log - Naruto Storm 4 (native PC port) BETA 3.0");
        send.putExtra(Intent.EXTRA_TEXT,
                Build.MANUFACTURER + " " + Build.MODEL + " \u00b7 BETA 3.0\nGroup: " + SHADOW_GROUP);
        // The grant lets the receiving app read the log Uris for this share only.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "Send log"));
    }

    /** Report header: device, options and driver. */
    public String reportHeader() {
        StringBuilder t = new StringBuilder();
        t.append("Naruto Storm 4 (native PC port) - log report\n");
        t.append("Version: ").append("BETA 3.0").append("   Date: ")
         .append(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.US).format(new java.util.Date()))
         .append("\n\n== Device ==\n");
        t.append("Model: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL)
         .append(" (Android ").append(android.os.Build.VERSION.RELEASE).append(", API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
        t.append("Chip: ").append(android.os.Build.VERSION.SDK_INT >= 31 ? android.os.Build.SOC_MANUFACTURER + " " + android.os.Build.SOC_MODEL : android.os.Build.HARDWARE).append("\n");
        t.append("GPU: ").append(com.solsarex.port.GpuDrivers.renderer()).append("\n");
        t.append("CPU: ").append(Runtime.getRuntime().availableProcessors()).append(" cores\n");
        android.app.ActivityManager am = (android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        if (am != null) am.getMemoryInfo(mi);
        // Memory values are in bytes and divided down to MB; if the activity manager is null, the
        // MemoryInfo keeps its default zero values and prints 0 MB.
        t.append("RAM: ").append(mi.totalMem / (1024 * 1024)).append(" MB, currently free ").append(mi.availMem / (1024 * 1024)).append(" MB\n");
        int[] rd = settings.renderSize();
        int[] nat = settings.nativeSize();
        t.append("Screen: ").append(nat[0]).append("x").append(nat[1]).append("\n\n== Options ==\n");
        t.append("Scale: ").append(settings.resScale()).append("% (the game renders at ")
         .append(rd[0]).append("x").append(rd[1]).append(")\n");
        // Each option line uses the same keys and fallbacks as writeSettings, so the report
        // matches what the last launch wrote.
        t.append("FPS: ").append(name("menu_game_fps4", Settings.FPS_NAMES, 2))
         .append("   Frame generation: ").append(Settings.FRAMEGEN_NAMES[settings.framegenChoice()])
         .append(" (").append(name("s4_lsfg_quality", Settings.FG_QUALITY_NAMES, 0)).append(")")
         .append("   Format: ").append(name("menu_aspect", Settings.SCREEN_NAMES, 1)).append("\n");
        t.append("Upscaling: ").append(name("s4_upscaling", Settings.UPSCALING_NAMES, 0))
         .append("   Shadows: ").append(name("menu_shadows", Settings.SHADOW_NAMES, 0))
         .append("   Textures: ").append(name("menu_textures", Settings.TEXTURE_NAMES, 0)).append("\n");
        t.append("Particles: ").append(name("menu_particles5", Settings.PARTICLE_NAMES, 2))
         .append("   Effects: ").append(name("menu_effects3", Settings.EFFECT_NAMES, 1)).append("\n");
        com.solsarex.port.GpuDrivers.Driver drv = GpuDrivers.supported() ? selectedDriver() : null;
        t.append("GPU driver: ").append(drv == null ? "system driver" : drv.label()).append("\n");
        return t.toString();
    }

    /**
     * Returns the display name of the stored choice for a key, using the names array length as the
     * choice count.
     */
    private String name(String key, String[] names, int fallback) {
        return names[settings.choice(key, names.length, fallback)];
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // Reads in 16 KB chunks until read returns -1 and returns every byte, with no size limit.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Open-source notices bundled in the APK. */
    public String licensesText() {
        try (java.io.InputStream in = activity.getAssets().open("licenses.txt")) {
            return new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable asset yields an empty text rather than an error.
            return "";
        }
    }

    public void showLicenses() {
        prompts.longText("Open-source licenses", licensesText(), "Close");
    }

    /** Opens a link in an external app. */
    public void openUrl(String url) {
        // A RuntimeException, such as having no app to handle the link, becomes a toast instead of
        // a crash.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))); }
        catch (RuntimeException e) { prompts.toast("Could not open link"); }
    }

    public void mapController() {
        activity.startActivity(new Intent(activity, ControllerMapActivity.class));
    }

    /** Resets the option choices; folder, driver and controls are kept. */
    public void restoreDefaults() {
        // Only the option choices are cleared, after confirmation; folder, driver and controller
        // keys are outside clearChoices, as the dialog text says.
        prompts.confirm("Restore defaults?",
                "Reset graphics, performance and display settings. Game folder, driver and controls are preserved.",
                "Restore", "Cancel", () -> { settings.clearChoices(); changed(); });
    }

    public void checkUpdates() {
        // With a listener attached and a version already found, the stored offer is shown without
        // checking again.
        if (updateListener != null && updateVersion != null) { offerUpdate(); return; }   // already found
        // Set before the new updater starts, so its callback knows this check was requested by the
        // player.
        updateAsked = true;
        updates = newUpdates();
        updates.onResume();
        // Without an update listener, newUpdates attaches no callbacks, so neither the offer nor
        // the "latest version" toast follows from this check; the longer toast says a notice may
        // appear.
        prompts.toast(updateListener != null ? "Checking for updates..."
                : "Checking for updates... a notice will appear shortly if one is available.");
    }

    public void setUpdateListener(UpdateListener listener) { updateListener = listener; }

    /** Newer version found, or null before one is found. */
    public String updateVersion() { return updateVersion; }

    private S4lBridge.Updates newUpdates() {
        S4lBridge.Updates upd = new S4lBridge.Updates(activity, REPO);
        // Callbacks are wired only when a UI listener exists; otherwise the updater runs with no
        // listener from here.
        if (updateListener != null) upd.setListener(new S4lBridge.Updates.Listener() {
            public void available(String version, String inst, String notes) { foundUpdate(version, inst, notes); }
            public void nothing(String current, boolean failed) {
                // Only answers a check the player asked for.
                if (updateAsked) {
                    updateAsked = false;
                    prompts.toast(failed ? "Could not check now. Check your internet and try again."
                            : "You already have the latest version (v" + current + ").");
                }
            }
        });
        return upd;
    }

    private void foundUpdate(String version, String inst, String notes) {
        updateVersion = version;
        updateInstalled = inst;
        updateNotes = notes;
        // The UI hears about every found version, while the confirm dialog opens only for a check
        // the player asked for.
        if (updateListener != null) updateListener.updateAvailable(version);
        // Clearing the flag first means a later automatic result does not open the dialog again.
        if (updateAsked) {
            updateAsked = false;
            offerUpdate();
        }
    }

    /** Offers the found version, with the start of its notes. */
    public void offerUpdate() {
        // Nothing to offer until foundUpdate has stored a version.
        if (updateVersion == null) return;
        // Notes longer than 420 characters are cut to their first 420, trimmed, and followed by an
        // ellipsis.
        final String message = "You have v" + updateInstalled + ". Your saves and settings are preserved." +
                (updateNotes == null || updateNotes.isEmpty() ? "" : "\n\n" +
                        (updateNotes.length() > 420 ? updateNotes.substring(0, 420).trim() + "…" : updateNotes));
        prompts.confirm("Update: v" + updateVersion, message, "Update", "Later", new Runnable() {
            // Accepting goes to the current updater; if none exists yet, the tap does nothing.
            public void run() { if (updates != null) updates.accept(); }
        });
    }

    /** Shows the update prompt with the given values, for testing. */
    public void testUpdate(String version, String notes) { foundUpdate(version, "BETA 3.0", notes); }

    // -- style (classic launcher) --------------------------------------------

    /** Stores the preference; the handler set by the Activity applies it. */
    private Runnable classicHandler;

    /**
     * The style is stored through StageGuard first, so the handler sees the new value when it
     * applies it.
     */
    public void setClassicLauncher(boolean value) {
        StageGuard.setClassic(activity, value);
        if (classicHandler != null) classicHandler.run();
    }

    // -- saves ----------------------------------------------------------------

    public boolean fullSaveAvailable() { return SaveManager.fullSaveAvailable(activity); }

    public void useFullSave() {
        // Without a usable folder the player is sent to pick one; the save action must be tapped
        // again afterwards.
        if (!ready()) { chooseFolder(); return; }
        prompts.confirm("Use the 100% save?",
                "Unlock everything. Your current save is backed up and can be restored using Previous save.",
                "Use", "Cancel", () -> {
                    try (java.io.InputStream in = SaveManager.openFullSave(activity)) {
                        replaceSave(in, "100% save installed.");
                    } catch (IOException e) { prompts.message(null, "Could not install save: " + e.getMessage()); }
                });
    }

    public void pickSave() {
        if (!ready()) { chooseFolder(); return; }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, REQUEST_SAVE);
    }

    void importSave(Uri uri) {
        final byte[] save;   // a STORM4.S save measures 129968 bytes
        try {
            // Reading is capped at 4 MiB by SaveManager.readAll; an unreadable Uri or an oversized
            // file ends here with a message.
            save = SaveManager.readAll(activity.getContentResolver().openInputStream(uri), 4 * 1024 * 1024);
        } catch (IOException | RuntimeException e) {
            prompts.message(null, "Could not read file: " + e.getMessage());
            return;
        }
        Runnable replace = () -> replaceSave(new java.io.ByteArrayInputStream(save), "Save imported.");
        // An exact size match replaces at once; any other size, for example 4096 bytes, asks for
        // confirmation and names both sizes.
        if (save.length == 129968) replace.run();
        else prompts.confirm("Is this a save file?",
                "A PC Storm 4 save (STORM4.S) is 129968"
                        + " bytes; this file is " + save.length + ". Use it anyway? Your current save will be backed up.",
                "Use", "Cancel", replace);
    }

    private void replaceSave(java.io.InputStream in, String message) {
        try {
            // SaveManager.replace returns the backup of the old save, or null when there was none
            // to keep.
            java.io.File backup = SaveManager.replace(gameDirectory(), in);
            prompts.message(null, message + (backup != null ? "\n\nThe previous one was saved at " + backup.getName() + "." : ""));
        } catch (IOException e) { prompts.message(null, "Could not replace save: " + e.getMessage()); }
        changed();
    }

    public void restorePreviousSave() {
        if (!ready()) { chooseFolder(); return; }
        // Picks the newest backup; none means no save was ever replaced, so there is nothing to
        // restore.
        java.io.File backup = SaveManager.latestBackup(gameDirectory());
        if (backup == null) { prompts.message(null, "No previous save yet. A backup is made when you import a save or use the 100% save."); return; }
        prompts.confirm("Restore previous save?",
                "Restore " + backup.getName() + ". Your current save is also backed up.", "Back", "Cancel", () -> {
                    try {
                        java.io.File kept = SaveManager.restore(gameDirectory(), backup);
                        prompts.message(null, "Previous save restored." + (kept != null ? "\n\nThe previous one was saved at " + kept.getName() + "." : ""));
                    } catch (IOException e) { prompts.message(null, "Could not restore save: " + e.getMessage()); }
                    changed();
                });
    }

    // -- mods ------------------------------------------------------------------

    public boolean modsSupported() { return false; }

    public List<com.solsarex.port.s4l.core.ModManager.Mod> mods() { return com.solsarex.port.s4l.core.ModManager.imported(activity); }

    public boolean modOn(com.solsarex.port.s4l.core.ModManager.Mod mod) { return com.solsarex.port.s4l.core.ModManager.on(preferences, mod); }

    public void setModOn(com.solsarex.port.s4l.core.ModManager.Mod mod, boolean on) {
        // Mod state is one boolean per mod under "mod_on_" plus its id; removeMod deletes that
        // key.
        preferences.edit().putBoolean("mod_on_" + mod.id, on).apply();
        changed();
    }

    public void pickModZip() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream" });
        activity.startActivityForResult(intent, REQUEST_MOD_ZIP);
    }

    public void pickModFolder() {
        // Without file access this goes to chooseFolder, which requests access instead of opening
        // a picker.
        if (!hasFileAccess()) { chooseFolder(); return; }
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_MOD_FOLDER);
    }

    void importModZip(Uri uri) {
        String zipName = displayName(uri);   // read on the UI thread, before the worker starts
        importMod(() -> com.solsarex.port.s4l.core.ModManager.importZip(activity, uri, zipName));
    }

    void importModFolder(Uri uri) {
        // The path is resolved on the UI thread; a null path fails inside the worker, so the
        // player still gets the import-failed message.
        String path = treeUriToPath(uri);
        importMod(() -> {
            if (path == null) throw new IOException("could not find that folder");
            return com.solsarex.port.s4l.core.ModManager.importFolder(activity, new java.io.File(path));
        });
    }

    /** Extracting and copying mod files takes noticeable time;
     *  it runs off the UI thread and reports back to it on completion. */
    private interface ModImport { com.solsarex.port.s4l.core.ModManager.Mod run() throws Exception; }

    private void importMod(ModImport action) {
        // The progress dialog stays up until the worker returns and is dismissed on the UI thread
        // before the result is shown.
        Prompts.Progress wait = prompts.progress("Import mod", "Copying mod files...");
        new Thread(() -> {
            com.solsarex.port.s4l.core.ModManager.Mod mod = null;
            String motd;
            try {
                mod = action.run();
                motd = "Mod imported and enabled: " + mod.name;
            } catch (Exception e) { motd = "Could not import mod: " + e.getMessage(); }
            com.solsarex.port.s4l.core.ModManager.Mod added = mod;
            String text = motd;
            activity.runOnUiThread(() -> {
                wait.dismiss();
                if (added != null) preferences.edit().putBoolean("mod_on_" + added.id, true).apply();   // added, and on
                // Rebuilding the catalog adds or removes the mod's toggle and bumps
                // structureVersion, whether or not the import succeeded.
                rebuild();
                prompts.message(null, text);
            });
        }).start();
    }

    public void removeMod(com.solsarex.port.s4l.core.ModManager.Mod mod) {
        com.solsarex.port.s4l.core.ModManager.remove(activity, mod);
        // The enable flag is removed with the mod, so a later mod with the same id does not start
        // out enabled.
        preferences.edit().remove("mod_on_" + mod.id).apply();
        rebuild();
    }

    private void chooseModToRemove() {
        List<com.solsarex.port.s4l.core.ModManager.Mod> installed = mods();
        String[] names = new String[installed.size()];
        for (int i = 0; i < names.length; i++) names[i] = installed.get(i).name;
        // Indices map straight into the list captured here, whose names were shown.
        prompts.choose("Remove mod", names, choice -> removeMod(installed.get(choice)));
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // The provider's display name is preferred; a failed or empty query falls through.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {}
        // Fallback when the provider gives no name, which for some Uris may not look like a file
        // name.
        return uri.getLastPathSegment();
    }

    // -- catalog --------------------------------------------------------------

    public interface UpdateListener { void updateAvailable(String version); }

    public List<Section> sections() {
        // The catalog is built once and reused until rebuild() clears it; option values are still
        // read live by each Option.
        if (sections == null) sections = buildSections();
        return sections;
    }

    public Section section(String id) {
        // Linear search by id; the first match is returned, and null when no section has the id.
        for (Section section : sections()) if (section.id.equals(id)) return section;
        return null;
    }

    public Option option(String id) {
        for (Section section : sections()) {
            // Searches every section in catalog order and returns the first option with the id, or
            // null.
            Option found = section.option(id);
            if (found != null) return found;
        }
        return null;
    }

    /** Drops the catalog so it is rebuilt with the current mods. */
    private void rebuild() {
        sections = null;
        // Bumped before notifying, so listeners see the new structure version when they run.
        structure++;
        changed();
    }

    private List<Section> buildSections() {
        // Section order here is the order a UI shows them; the mods section is added only when
        // modsSupported() is true.
        List<Section> list = new ArrayList<>();
        list.add(online());
        list.add(graphics());
        list.add(performance());
        list.add(display());
        list.add(controls());
        if (modsSupported()) list.add(modsSection());
        list.add(saveSection());
        list.add(system());
        return list;
    }

    private interface Reason { String get(); }
    private interface Text { String get(); }

    private Option info(String id, String group, String title, String detail) {
        // Passing no Runnable makes the option an INFO item with no button.
        return new ActionOption(id, group, title, null, () -> detail, null);
    }

    private Option action(String id, String group, String title, String label, String detail, Runnable run) {
        return new ActionOption(id, group, title, label, () -> detail, run);
    }

    private final class ActionOption extends Option {
        private final Text detail;
        private final Runnable work;

        ActionOption(String id, String group, String title, String label, Text detail, Runnable work) {
            this.id = id;
            this.group = group;
            this.title = title;
            // The type follows from whether work was given: ACTION when there is a Runnable, INFO
            // otherwise, as the driver item uses on unsupported devices.
            this.type = work == null ? Type.INFO : Type.ACTION;
            this.actionLabel = label;
            this.detail = detail;
            this.work = work;
        }

        public int value() { return 0; }
        public void set(int value) { }
        /**
         * The detail is fetched on every call, so suppliers such as driverText and folderText
         * reflect the current state.
         */
        public String detail() { return detail.get(); }
        public void run() { if (work != null) work.run(); }
    }

    /** A choice stored as an index; online play caps the FPS choice at 30. */
    private final class ChoiceOption extends Option {
        private final String[] details;
        private final Reason disabled;

        ChoiceOption(String id, String group, String title, String key, String[] names,
                     int fallback, String[] details, String preview, Reason disabled) {
            this.id = id;
            this.group = group;
            this.title = title;
            this.type = Type.CHOICE;
            this.key = key;
            this.names = names;
            this.fallback = fallback;
            this.details = details;
            this.previewKey = preview;
            this.disabled = disabled;
        }

        public int value() {
            // While online is on, a stored 40, 50 or 60 choice (index 3 to 5) is shown as index 2
            // (30 FPS); the stored value is left untouched for offline play.
            int choice = settings.choice(key, names.length, fallback);
            return "menu_game_fps4".equals(key) && choice >= 3
                    && S4lBridge.onlineOn(preferences) ? 2 : choice;
        }
        public void set(int value) {
            // A disabled option ignores writes entirely, with no message.
            if (disabledReason() != null) return;
            if ("menu_game_fps4".equals(key) && value >= 3
                    && S4lBridge.onlineOn(preferences)) {
                prompts.toast("Online: 20, 24 or 30. 40, 50 and 60 are available offline only.");
                return;   // it kept the previous rate
            }
            // The written index is kept within [0, names.length - 1]: 7 on a four-name option
            // stores 3, and -1 stores 0.
            preferences.edit().putInt(key, Math.max(0, Math.min(names.length - 1, value))).apply();
            changed();
        }

        /**
         * The detail is indexed by the shown value, so details needs one entry per name.
         */
        public String detail() { return details[value()]; }
        /**
         * Keeps the index within the details array, so a preview of any value returns a text.
         */
        public String detailFor(int value) { return details[Math.max(0, Math.min(details.length - 1, value))]; }
        public String disabledReason() { return disabled == null ? null : disabled.get(); }
    }

    /** A boolean preference with its default. */
    private final class ToggleOption extends Option {
        private final boolean fallbackOn;
        private final String detail;

        ToggleOption(String id, String group, String title, String key, boolean fallbackOn, String detail) {
            this.id = id;
            this.group = group;
            this.title = title;
            this.type = Type.TOGGLE;
            this.key = key;
            this.fallbackOn = fallbackOn;
            // fallback mirrors the boolean as 1 or 0 for UI code that reads the generic field.
            this.fallback = fallbackOn ? 1 : 0;
            this.detail = detail;
        }

        public int value() { return settings.bool(key, fallbackOn) ? 1 : 0; }
        public void set(int value) {
            preferences.edit().putBoolean(key, value != 0).apply();
            changed();
        }
        public String detail() { return detail; }
    }

    private String framegenDisabledReason() {
        // Null means enabled; the message appears only while the frame generation choice is 0.
        return !framegenOn() ? "Enable frame generation to choose this." : null;
    }

    private String lsfgStatus() { return LsfgSupport.status(activity, gameDirectory()); }

    private void pickLsfg() { LsfgSupport.pick(activity); }

    /**
     * Any frame generation choice above 0 counts as on, which disables the FSR option in the
     * display section.
     */
    private boolean framegenOn() { return settings.framegenChoice() > 0; }

    private Section graphics() {
        Section section = new Section("graficos", "GRAPHICS", "Resolution, shadows, textures, particles and effects.");
        // Preset goes first: changing it rewrites what is below.
        Option preset = new Option() {
            // Settings reports which preset matches the current choices; a value outside the
            // preset range means Custom.
            public int value() { return settings.currentPreset(); }
            /** "Custom" is not set from here: it is what results from the individual choices. */
            public void set(int value) {
                // Out-of-range values, such as the Custom entry, are ignored, so Custom can only
                // come from changing individual options.
                if (value >= 0 && value < Settings.PRESETS.length) {
                    settings.applyPreset(value);
                    changed();
                }
            }
            public String detail() { return detailFor(value()); }
            public String detailFor(int value) {
                // detailFor indexes a four-entry text array, so a value from 0 to PRESETS.length -
                // 1 needs PRESETS to have at most four entries.
                if (value < 0 || value >= Settings.PRESETS.length)
                    return "Custom: your choices below.";
                return new String[] {
                        "For weaker phones: 35% resolution, no shadows, medium textures and particles, light effects. 24 FPS (experimental).",
                        "40% resolution, medium shadows and textures, high particles and light effects (including jutsu glow). 30 FPS.",
                        "50% resolution, high shadows, ultra textures, high particles and light effects. 30 FPS.",
                        "60% resolution with ultra shadows, textures and particles, and full effects. 30 FPS. Requires a powerful GPU.",
                }[value];
            }
        };
        preset.id = "preset";
        preset.group = "Preset";
        preset.title = "Overall quality";
        preset.type = Option.Type.CHOICE;
        preset.names = Settings.PRESET_NAMES;
        preset.fallback = 0;
        section.options.add(preset);

        // Scale from 25 to 200%; the value text shows the resulting resolution.
        Option scale = new Option() {
            // Scale is a plain percentage stored by Settings, not an index like the choice
            // options.
            public int value() { return settings.resScale(); }
            public void set(int value) { settings.setResScale(value); changed(); }
            public String detail() { return detailFor(value()); }
            /** Describes the given percentage, not only the current one. */
            public String detailFor(int percent) {
                // The render size is computed for the percentage asked about, so a slider can
                // preview a value before it is set.
                int[] size = settings.renderSize(percent);
                int[] nat = settings.nativeSize();
                return "The game renders at " + size[0] + "x" + size[1] + " (screen "
                        + nat[0] + "x" + nat[1] + "). "
                        + (percent > 100 ? "Above 100% uses supersampling: sharper, but much more demanding."
                        : percent == 100 ? "Native screen resolution."
                        : "Fewer pixels, lower GPU load.");
            }
            // Shows the current percentage with its render size, for example "50% · 1200x540".
            public String valueText() {
                int[] size = settings.renderSize();
                return value() + "% · " + size[0] + "x" + size[1];
            }
        };
        scale.id = "res_scale";
        scale.group = "Resolution";
        scale.title = "Resolution scale";
        scale.type = Option.Type.SCALE;
        scale.key = "s4_native_scale";
        scale.min = 25;
        scale.max = 200;
        // The fallback is the low end of the 25 to 200 range.
        scale.fallback = 25;
        scale.previewKey = "scale";
        section.options.add(scale);

        // Each details array has one entry per name in the matching Settings array, which detail()
        // relies on.
        section.options.add(new ChoiceOption("shadows", "Quality", "Shadows", "menu_shadows", Settings.SHADOW_NAMES, 0,
                new String[] { "No shadows: lowest GPU load.", "Quarter-resolution shadow map: lightweight.",
                        "Half-resolution shadow map: sharper.", "PC quality. GPU intensive." }, "shadows", null));
        section.options.add(new ChoiceOption("textures", "Quality", "Textures", "menu_textures", Settings.TEXTURE_NAMES, 0,
                new String[] { "Large textures at half resolution: one quarter of the memory.",
                        "PC quality. Uses more memory (around 3 GB total)." }, "textures", null));
        section.options.add(new ChoiceOption("particles", "Quality", "Particles", "menu_particles5", Settings.PARTICLE_NAMES,
                2, new String[] { "One eighth of the particles per effect. Very light; large effects are preserved.", "One third of the particles per effect.",
                        "PC quality. CPU intensive during jutsu." }, "particles", null));
        section.options.add(new ChoiceOption("effects", "Quality", "Effects", "menu_effects3", Settings.EFFECT_NAMES, 1,
                new String[] { "No FXAA or motion blur. Around 10% higher FPS.",
                        "Anti-aliasing, motion blur, bloom and depth of field, as on PC." }, "effects", null));
        return section;
    }

    private Section performance() {
        Section section = new Section("desempenho", "PERFORMANCE", "Game FPS, frame generation and FPS overlay.");
        // Six details in index order 20, 24, 30, 40, 50, 60 FPS; telaFps and fps60 read the same
        // indices.
        section.options.add(new ChoiceOption("fps", "Frame rate", "Game FPS EXPERIMENTAL", "menu_game_fps4",
                Settings.FPS_NAMES, 2, new String[] {
                        "Experimental: display 20 FPS while the game runs at 30. Skips rendering one in three frames without changing game speed; menus may have issues.",
                        "Experimental: display 24 FPS while the game runs at 30. Skips rendering one in five frames without changing game speed; menus may have issues.",
                        "Recommended: half the workload and heat.",
                        "Experimental: display 40 FPS while the game runs at 60. Skips rendering one in three frames; the CPU must maintain 60 FPS.",
                        "Experimental: display 50 FPS while the game runs at 60. Skips rendering one in six frames; the CPU must maintain 60 FPS.",
                        "Experimental: CPU intensive during jutsu and the tornado. May cause slowdowns and more heat." }, "fps", null));
        // Frame generation is shown but disabled in this version.
        section.options.add(new Option() {
            {
                id = "framegen";
                group = "Frame rate";
                title = "Frame generation (LSFG)";
                type = Option.Type.CHOICE;
                names = new String[] { "In progress" };
            }
            public int value() { return 0; }
            public void set(int value) { }
            public String detail() { return "Work in progress: frame generation is disabled in this version."; }
            // A non-null reason on every call keeps the option disabled, and set() ignores input
            // anyway.
            public String disabledReason() { return "Work in progress: frame generation is disabled in this version."; }
        });
        section.options.add(new ToggleOption("stats", "Information", "FPS overlay", "menu_stats", true,
                "FPS, CPU, GPU and RAM during gameplay."));
        return section;
    }

    private Section display() {
        Section section = new Section("tela", "DISPLAY", "Aspect ratio and upscaling.");
        // The aspect index feeds the wide flag through Settings.renderSize, which writeSettings
        // sends as STORM4_TELA.
        section.options.add(new ChoiceOption("aspect", "Display", "Aspect ratio", "menu_aspect", Settings.SCREEN_NAMES, 1,
                new String[] { "Original game aspect ratio, with bars on the sides.", "The game renders at your phone's width: a wider view without stretching." }, "aspect", null));
        // The reason supplier is checked on each call, so enabling frame generation disables this
        // choice with the reason text.
        section.options.add(new ChoiceOption("upscaling", "Upscaling", "Fit to screen", "s4_upscaling", Settings.UPSCALING_NAMES, 0,
                new String[] { "The phone upscales the image at no extra cost.", "AMD FSR 1: sharper edges. Demanding on weaker GPUs." }, "upscaling",
                () -> framegenOn() ? "FSR is disabled when frame generation is enabled, since generated frames would also need upscaling." : null));
        return section;
    }

    private Section controls() {
        Section section = new Section("controles", "CONTROLS", "Controller buttons and players.");
        // No preview key is given, so a UI shows no preview for this choice.
        section.options.add(new ChoiceOption("touch_style", "Buttons", "On-screen buttons", "s4_touch_style",
                Settings.TOUCH_STYLE_NAMES, 0, new String[] {
                        "Controls designed for Storm 4: two thumbs, leader switching and jutsu shortcuts.",
                        "The original buttons."
                }, null, null));
        section.options.add(action("touch_tutorial", "Buttons", "Button tutorial", "View",
                "Learn about on-screen buttons and choose between the new and classic layouts.",
                () -> S4lBridge.openControlsIntro(activity)));
        section.options.add(action("map_controller", "Buttons", "Map controller", "Map",
                "Remap Xbox or PlayStation controller buttons.", this::mapController));
        // Info items carry no action; their text describes the player1 and player2 mapping written
        // to naruto.ini.
        section.options.add(info("player1", "Players", "Player 1", "Touchscreen, keyboard and the first controller."));
        section.options.add(info("player2", "Players", "Player 2", "The second connected controller."));
        return section;
    }

    // -- Online, mecanica de rede do S4L (S4L_ONLINE*). --

    public boolean onlineOn() { return S4lBridge.onlineOn(preferences); }

    public String onlinePlayerName() { return S4lBridge.onlinePlayerName(preferences); }

    /** Action whose value text is the current online name; tapping it opens the name prompt. */
    private Option onlineNameOption() {
        return new Option() {
            {
                id = "online_name";
                group = "Online";
                title = "Online name";
                type = Type.ACTION;
                actionLabel = "Change";
            }
            // The value text is read from S4lBridge each time, so it follows any name change
            // without a rebuild.
            public String valueText() { return onlinePlayerName(); }
            public String detail() {
                return "Your name shown to other players. Current: " + onlinePlayerName() + ".";
            }
            public int value() { return 0; }
            public void set(int value) { }
            public void run() { askOnlineName(); }
        };
    }

    private Section online() {
        Section section = new Section("online", "ONLINE", "Battle other players on the official server.");
        section.options.add(new Option() {
            {
                id = "network";
                group = "Online";
                title = "Online Battle";
                type = Type.ACTION;
                actionLabel = "Network";
            }
            // Shows the current online state; tapping opens the network screen rather than
            // toggling here.
            public String valueText() { return onlineOn() ? "On" : "Off"; }
            public String detail() {
                return "The official server is preconfigured. Online play runs at 30 FPS for everyone (20, 24 or 30 on screen). Change servers or disable online play under Network.";
            }
            public int value() { return 0; }
            public void set(int value) { }
            public void run() { S4lBridge.openNetwork(activity); }
        });
        section.options.add(onlineNameOption());
        section.options.add(info("online_how", "Online", "How to play",
            "In the game: Online Battle > Player Match > Create Session (or Quick Search to join). Both players select Confirm Battle."));
        return section;
    }

    // -- mods ------------------------------------------------------------------

    private Section modsSection() {
        Section section = new Section("mods", "MODS", "Costumes, textures and other mods for the PC version of Storm 4.");
        // One toggle per imported mod, captured when the catalog is built; rebuild() is needed to
        // show added or removed mods.
        List<com.solsarex.port.s4l.core.ModManager.Mod> installed = mods();
        for (com.solsarex.port.s4l.core.ModManager.Mod mod : installed) {
            section.options.add(new Option() {
                { id = "mod:" + mod.id; group = "Your mods"; title = mod.name;
                  type = Type.TOGGLE; key = "mod_on_" + mod.id; }
                public int value() { return modOn(mod) ? 1 : 0; }
                public void set(int value) { setModOn(mod, value != 0); }
                public String detail() { return mod.detail; }
            });
        }
        section.options.add(action("mod_import_zip", "Your mods", "Import mod (.zip)", "Import",
                "A Storm 4 PC mod ZIP (containing a data or data_win32 folder): costumes, textures, buttons.", this::pickModZip));
        section.options.add(action("mod_import_folder", "Your mods", "Import mod (folder)", "Import",
                "A folder on your phone containing the mod's data or data_win32 folder.", this::pickModFolder));
        // The remove action appears only while at least one mod is imported.
        if (!installed.isEmpty())
            section.options.add(action("mod_remove", "Your mods", "Remove a mod", "Remove",
                    "Delete an imported mod.", this::chooseModToRemove));
        section.options.add(info("mods_info", "How it works", "The game folder stays unchanged",
                "Mods are stored in the app folder and applied only when enabled. Mods requiring separate software (moddingAPI, DLLs, ReShade) are not supported here."));
        return section;
    }

    private Section saveSection() {
        Section section = new Section("save", "100% SAVE",
                "Unlock everything, import a save or restore the previous one.");
        // The 100% save item is added only when SaveManager reports one is available.
        if (fullSaveAvailable())
            section.options.add(action("save_full", "Save", "100% save", "Use",
                    "Unlock all characters, stages and extras. Your current save is backed up.", this::useFullSave));
        section.options.add(action("save_import", "Save", "Import save", "Import",
                "A STORM4.S save from PC or another phone. Your current save is backed up.", this::pickSave));
        section.options.add(action("save_previous", "Save", "Previous save", "Back",
                "Restore the save from before the last replacement.", this::restorePreviousSave));
        return section;
    }

    private void chooseTextLanguage() {
        // Only languages present in the game folder are offered; the menu position is mapped back
        // through this array.
        int[] available = com.solsarex.port.GameLanguage.available(gameDirectory());
        String[] names = new String[available.length];
        for (int i = 0; i < names.length; i++) names[i] = com.solsarex.port.GameLanguage.TEXT_NAMES[available[i]];
        prompts.choose("Game text", names, choice -> {
            // The stored value is the language's index into TEXT_NAMES, not its position in the
            // shorter menu.
            preferences.edit().putInt("s4_idioma_texto", available[choice]).apply();
            changed();
        });
    }

    private Section system() {
        Section section = new Section("sistema", "SYSTEM", "Language, driver, game folder, log and version.");
        // Game text language: only the languages available in the game folder are offered.
        section.options.add(new Option() {
            { id = "text_language"; group = "Language"; title = "Game text";
              type = Type.ACTION; actionLabel = "Change"; }
            public String detail() {
                // Text and voice details are read on each call from the preferences and the game
                // folder.
                return com.solsarex.port.GameLanguage.textLine(preferences, gameDirectory());
            }
            public String valueText() {
                return com.solsarex.port.GameLanguage.TEXT_NAMES[
                        com.solsarex.port.GameLanguage.textInUse(preferences, gameDirectory())];
            }
            public int value() { return 0; }
            public void set(int value) { }
            public void run() { chooseTextLanguage(); }
        });
        section.options.add(new Option() {
            { id = "voice_language"; group = "Language"; title = "Voice language";
              type = Type.ACTION; actionLabel = "Change"; }
            public String detail() {
                return com.solsarex.port.GameLanguage.VOICE_DETAILS[
                        com.solsarex.port.GameLanguage.voice(preferences)];
            }
            public String valueText() {
                return com.solsarex.port.GameLanguage.VOICE_NAMES[
                        com.solsarex.port.GameLanguage.voice(preferences)];
            }
            public int value() { return 0; }
            public void set(int value) { }
            public void run() {
                // Voice choices are the full VOICE_NAMES list, so the menu position is stored
                // directly.
                prompts.choose("Voice language", com.solsarex.port.GameLanguage.VOICE_NAMES, choice -> {
                    preferences.edit().putInt("s4_idioma_voz", choice).apply();
                    changed();
                });
            }
        });
        // On devices without custom driver support no Runnable is passed, so the driver item
        // becomes INFO and cannot be tapped.
        section.options.add(new ActionOption("gpu_driver", "Mobile graphics", "GPU driver", "Change", this::driverText,
                com.solsarex.port.GpuDrivers.supported() ? this::chooseDriver : null));
        // The detail comes from folderText, so it shows the current blocking reason or the folder
        // path.
        section.options.add(new ActionOption("game_folder", "Game", "Game folder", "Change", this::folderText, this::chooseFolder));
        section.options.add(action("import_data", "Game", "Import game data", "Import",
                "Select downloaded Lite or Full ZIP files. The launcher verifies and installs them into the game folder.",
                () -> DataImportFlow.start(activity)));
        section.options.add(action("download_data", "Game", "Download game data", "Download",
                "Download Lite or Full directly into the game folder. No advertising code is required.",
                () -> activity.startActivity(new Intent(activity, DataDownloadActivity.class))));
        section.options.add(action("restore_defaults", "Game", "Recommended settings", "Restore",
                "Restore all options to tested defaults.", this::restoreDefaults));
        section.options.add(action("send_log", "Help", "Send log", "Send",
                "Last session's log, for reporting a problem.", this::sendLogs));
        section.options.add(action("licenses", "Help", "Licenses", "View",
                "Open-source components used by this app.", this::showLicenses));
        // The version info item has no action.
        section.options.add(info("version", "Help", "Version",
                "BETA 3.0  \u00b7  Storm 4 recompiled from PC  \u00b7  by Ronin"));
        // Shown automatically once per version (maybeShowUpdateNote); viewable at any time here.
        section.options.add(action("update_note", "Help", "What's new", "View",
                "The scroll listing changes in this version.", this::showUpdateNote));
        // Runs checkUpdates, which may show an already-found update without checking again.
        section.options.add(action("update", "Help", "Update", "Search",
                "New versions are offered when the launcher opens. Tap to check now.", this::checkUpdates));
        section.options.add(action("group_link", "Community", "Telegram group", "Open", "News, help and new releases.",
                () -> openUrl(SHADOW_GROUP)));
        section.options.add(action("youtube", "Community", "YouTube channel", "Open", "Project videos.",
                () -> openUrl(YOUTUBE)));
        return section;
    }

    public void onPause() {
    }
}

package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsarex.port.s4l.core.Settings;
import com.solsarex.port.s4l.ui.DataTheme;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Direct game data downloads with resumable progress and verification. */
public final class DataDownloadActivity extends Activity {
    static final String BASE = "https://storm4-dados.example";
    private static final String PREFS = "s4dados";
    private static final String SEM_SELO =
            "Esta cópia não tem o selo do Lumen Market. O download dos dados dentro do app só "
            + "funciona na cópia baixada pelo app Lumen Market.";

    /** Shared across instances so only one download runs at a time. */
    private static volatile boolean running;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private SharedPreferences launcherPrefs;

    private String pacote;
    private String passe;
    private List<DataDownload.Item> items;
    private DataDownload engine;
    private volatile boolean cancel;

    private File root;
    private LinearLayout content;
    private FrameLayout.LayoutParams column;
    private TextView status;
    private TextView detail;
    private DataTheme.InkProgress bar;
    /** Item waiting for MediaFire browser verification. */
    private DataDownload.Item browserItem;
    private EditText codeField;
    private int buttons;
    private String pendingCode;

    private static final int REQUEST_BROWSER = 77;

    private int columnWidth() {
        int screen = getResources().getDisplayMetrics().widthPixels;
        return Math.min(screen, dp(560));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recompute the column width for the new configuration.
        if (column != null && content != null) {
            column.width = columnWidth();
            content.setLayoutParams(column);
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        launcherPrefs = getSharedPreferences(Settings.PREFERENCES, MODE_PRIVATE);
        pacote = prefs.getString("pacote", null);
        String savedPass = prefs.getString("passe", null);
        // Drop already-expired passes right away (no network): ask for a code again.
        passe = validPasse(savedPass) ? savedPass : null;
        String gameFolder = launcherPrefs.getString("gameDirectory", null);
        root = gameFolder != null && !gameFolder.isEmpty()
                ? new File(gameFolder)
                : new File(Environment.getExternalStorageDirectory(), "NARUTO STORM 4");

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF0E0A0B);
        frame.addView(DataTheme.backdrop(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int gutter = dp(22);
        content.setPadding(gutter, dp(30), gutter, dp(30));
        // The card is a single horizontally centered column capped at 560dp so the
        // buttons never stretch to a ridiculous width on wide screens.
        column = new FrameLayout.LayoutParams(
                columnWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        scroll.addView(content, column);
        frame.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frame);

        handleIntent(getIntent());
        decide();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        // Only act on a new link when no download is running.
        if (!running && pendingCode != null) {
            decide();
        }
    }

    /**
     * Picks up a code from an s4dados:// link and a package passed as an extra.
     */
    private void handleIntent(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        if (link != null && "s4dados".equals(link.getScheme())) {
            String c = link.getQueryParameter("c");
            if (c != null && !c.isEmpty()) pendingCode = c;
        }
        if (intent != null && intent.getStringExtra("pacote") != null && pacote == null) {
            pacote = intent.getStringExtra("pacote");
            prefs.edit().putString("pacote", pacote).apply();
        }
    }

    /** Clears the screen and draws the common header with the given title. */
    private void reset(String title) {
        content.removeAllViews();
        detail = null;
        status = null;
        bar = null;
        codeField = null;
        buttons = 0;
        TextView name = new TextView(this);
        name.setText("NARUTO SHIPPUDEN");
        name.setTextSize(12);
        name.setTextColor(DataTheme.ORANGE);
        name.setTypeface(DataTheme.condensedBold());
        name.setLetterSpacing(0.32f);
        name.setPadding(dp(4), 0, 0, 0);
        content.addView(name);
        TextView sub = new TextView(this);
        sub.setText("ULTIMATE NINJA STORM 4");
        sub.setTextSize(11);
        sub.setTextColor(DataTheme.FAINT);
        sub.setTypeface(DataTheme.condensedBold());
        sub.setLetterSpacing(0.2f);
        sub.setPadding(dp(4), 0, 0, dp(10));
        content.addView(sub);
        content.addView(DataTheme.title(this, title, 27));
        View rule = new View(this);
        content.addView(rule, new LinearLayout.LayoutParams(1, dp(8)));
    }

    private TextView paragraph(String text, int color) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(15);
        t.setTextColor(color);
        t.setTypeface(DataTheme.body());
        t.setShadowLayer(dp(3), 0, dp(1), 0xCC000000);
        t.setLineSpacing(0, 1.28f);
        t.setPadding(dp(4), dp(4), dp(4), dp(8));
        content.addView(t);
        return t;
    }

    private TextView button(String label, boolean primary, Runnable action) {
        TextView b = new TextView(this);
        b.setText(label);
        DataTheme.button(b, primary, buttons++);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        lp.leftMargin = dp(4);
        lp.rightMargin = dp(4);
        content.addView(b, lp);
        return b;
    }

    private boolean permissionAsked;

    private void showPermission() {
        reset("File access");
        paragraph("The launcher needs access to all files to install game data. Tap Allow, enable access and return.",
                DataTheme.MUTED);
        button("Allow", true, () -> {
            permissionAsked = true;
            Compat.requestFileAccess(this);
        });
        button("Back", false, this::finish);
    }

    private void showChoose() {
        reset("Download game data");
        paragraph("Choose a package. The launcher downloads, verifies and installs each file into the game folder. Use Wi-Fi.",
                DataTheme.MUTED);
        button("LITE · 13 GB (without story videos)", true, () -> choose("lite"));
        button("FULL · 42 GB (with all videos)", false, () -> choose("full"));
        button("Back", false, this::finish);
    }

    private void showNeedKey(String note) {
        reset("Start download");
        if (note != null) paragraph(note, DataTheme.WARN);
        paragraph("Choose a package to download directly. No advertising code is required.", DataTheme.MUTED);
        button("Start download", true, this::askKey);
        codeField = new EditText(this);
        codeField.setHint("Code (8 letters)");
        codeField.setHintTextColor(DataTheme.FAINT);
        codeField.setTextColor(DataTheme.BONE);
        codeField.setTypeface(DataTheme.condensedBold());
        codeField.setLetterSpacing(0.25f);
        codeField.setTextSize(20);
        codeField.setGravity(Gravity.CENTER);
        codeField.setSingleLine(true);
        codeField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setColor(0x99120A06);
        fieldBg.setCornerRadius(dp(10));
        fieldBg.setStroke(Math.max(1, dp(1)), 0xAAE8731F);
        codeField.setBackground(fieldBg);
        codeField.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(18);
        lp.leftMargin = dp(4);
        lp.rightMargin = dp(4);
        content.addView(codeField, lp);
        button("Use code", false, () -> {
            String c = codeField.getText().toString().trim();
            if (c.length() < 8) {
                showNeedKey("Enter the 8-letter code shown on the page.");
                return;
            }
            useCode(c);
        });
        button("Change package (" + pacote.toUpperCase(Locale.ROOT) + ")", false, () -> {
            pacote = null;
            prefs.edit().remove("pacote").apply();
            decide();
        });
        button("Back", false, this::finish);
    }

    private void showBusy(String message) {
        reset("Please wait");
        paragraph(message, DataTheme.MUTED);
    }

    private void showWorking() {
        reset("Downloading data (" + pacote.toUpperCase(Locale.ROOT) + ")");
        status = paragraph("Starting...", DataTheme.BONE);
        bar = DataTheme.progress(this);
        content.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        detail = paragraph("", DataTheme.MUTED);
        paragraph("Keep the screen on and use Wi-Fi. The launcher retries if the connection drops. If you exit, reopen it to resume: downloaded data is kept.",
                DataTheme.FAINT);
        button("Pause", false, () -> {
            cancel = true;
            if (detail != null) detail.setText("Pausing...");
        });
    }

    private void showStopped(String title, String message, boolean tryAgain) {
        reset(title);
        paragraph(message, DataTheme.BONE);
        if (tryAgain) {
            button("Continue", true, () -> startRun(false));
        }
        button("Change package", false, () -> {
            pacote = null;
            prefs.edit().remove("pacote").apply();
            decide();
        });
        button("Back", false, this::finish);
    }

    private void showReady() {
        reset("Data already downloaded");
        paragraph("Package " + pacote.toUpperCase(Locale.ROOT) + " has already been downloaded and verified in this folder:\n"
                + root.getPath() + "\n\nTap PLAY in the launcher.", DataTheme.BONE);
        button("Close", true, this::finish);
        button("Download again", false, () -> {
            prefs.edit().remove("pronto_" + pacote).apply();
            decide();
        });
        button("Change package", false, () -> {
            pacote = null;
            prefs.edit().remove("pacote").apply();
            decide();
        });
    }

    private void showDone() {
        reset("Data ready");
        paragraph(LauncherActivity.isGameDirectory(root.getPath())
                        ? "Data downloaded and verified. Tap PLAY in the launcher."
                        : "The download finished, but NSUNS4.exe is still missing from this folder. "
                        + "Try again, or choose the correct Full/Lite package.",
                DataTheme.BONE);
        button("Close", true, this::finish);
    }

    /** "Choose this package": deletes the old pass. */
    private void choose(String novo) {
        pacote = novo;
        // Changing package invalidates the previous pass, plan and engine.
        passe = null;
        items = null;
        engine = null;
        browserItem = null;
        prefs.edit().putString("pacote", pacote).remove("passe").apply();
        decide();
    }

    /** Decides by itself what to show: permission → choice → download. */
    private void decide() {
        if (!Compat.hasFileAccess(this)) {
            showPermission();
            return;
        }
        if (running) return; // a worker is already active
        if (pacote == null) {
            showChoose();
            return;
        }
        pendingCode = null;
        if (prefs.getBoolean("pronto_" + pacote, false)
                && LauncherActivity.isGameDirectory(root.getPath())) {
            showReady();
            return;
        }
        startRun(false);
    }

    /** Redeems a code for a download pass and starts the engine. */
    private void useCode(String code) {
        showBusy("Checking code...");
        new Thread(() -> {
            final String ticket = ticket();
            if (ticket == null) return;
            try {
                Resp r = post("/api/passe", new JSONObject()
                        .put("ticket", ticket).put("code", code).put("pacote", pacote));
                if (r.code == 200 && r.json != null && r.json.optString("passe").length() > 10) {
                    passe = r.json.getString("passe");
                    prefs.edit().putString("passe", passe).apply();
                    items = parseItems(r.json.optJSONArray("arquivos"));
                    ui.post(() -> startRun(true));
                } else {
                    String m = r.error("Invalid code. Follow the link again.");
                    ui.post(() -> showNeedKey(m));
                }
            } catch (Exception e) {
                ui.post(() -> showNeedKey("Network error: " + e.getMessage()));
            }
        }).start();
    }

    /** Requests a browser link from the server and opens it. */
    private void askKey() {
        showBusy("Checking your license with Lumen Market...");
        new Thread(() -> {
            final String ticket = ticket();
            if (ticket == null) return;
            try {
                Resp r = post("/api/link", new JSONObject().put("ticket", ticket));
                if (r.code == 200 && r.json != null
                        && r.json.optString("url").startsWith("https://")) {
                    final String url = r.json.getString("url");
                    ui.post(() -> {
                        showNeedKey("Finished the link? Return using the page button or paste the code.");
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            showNeedKey("No browser found to open the link.");
                        }
                    });
                } else {
                    String m = r.error("Could not start the download. Try again shortly.");
                    ui.post(() -> showNeedKey(m));
                }
            } catch (Exception e) {
                ui.post(() -> showNeedKey("Network error: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Fetches the file plan when needed and runs the download engine in a worker.
     */
    private void startRun(final boolean pegarPlano) {
        if (running) return;
        running = true;
        cancel = false;
        showWorking();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            try {
                if (items == null || items.isEmpty()
                        || !pegarPlano && engine == null) {
                    Resp r = post("/api/arquivos", new JSONObject()
                            .put("passe", passe).put("pacote", pacote));
                    if (r.code != 200 || r.json == null) {
                        if (r.code == 403 || r.code == 429) {
                            passe = null;
                            prefs.edit().remove("passe").apply();
                            finishRun();
                            ui.post(() -> showNeedKey("Download pass expired. Start again; downloaded data is preserved."));
                            return;
                        }
                        throw new IOException(r.error("The server did not respond. Try again."));
                    }
                    items = parseItems(r.json.optJSONArray("arquivos"));
                }
                if (engine == null) {
                    engine = new DataDownload(root, new File(root, "_baixando"));
                }
                // Space check: pending items need their own size, plus the size of
                // the largest non-movie item once more.
                long needed = 0;
                long maiorFilme = 0;
                for (DataDownload.Item i : engine.remaining(items)) {
                    needed += i.bytes();
                    if (!i.filme()) maiorFilme = Math.max(maiorFilme, i.bytes());
                }
                long tempExtra = needed + maiorFilme;
                long livre = freeSpace(root);
                if (tempExtra > livre) {
                    String msg = String.format(Locale.getDefault(),
                            "Not enough space: about %.1f GB required, but only %.1f GB available. "
                            + "Free some storage and tap Continue.",
                            tempExtra / 1073741824d, livre / 1073741824d);
                    finishRun();
                    ui.post(() -> showStopped("Not enough space", msg, true));
                    return;
                }
                engine.run(items, new DataDownload.Listener() {
                    private long lastPost;

                    @Override
                    public void update(int index, int total, String stage,
                                        DataDownload.Item item, long done, long bytes) {
                        // Post progress back to the UI thread, but not on every byte.
                        long now = SystemClock.uptimeMillis();
                        if (now - lastPost < 300 && done < bytes) return;
                        lastPost = now;
                        ui.post(() -> {
                            if (status == null || bar == null) return;
                            status.setText(stage + " · file " + (index + 1) + " of " + total);
                            detail.setText((item.rotulo.isEmpty() ? item.nome : item.rotulo)
                                    + "\n" + gb(done) + " of " + gb(bytes)
                                    + "  (" + (bytes == 0 ? 0 : done * 100 / bytes) + "%)");
                            bar.setFraction(bytes == 0 ? 0f : (float) done / (float) bytes);
                        });
                    }

                    @Override
                    public boolean cancelled() {
                        return cancel;
                    }
                });
                // Cleanup work folder and mark the package as ready.
                deleteTree(new File(root, "_baixando"));
                if (LauncherActivity.isGameDirectory(root.getPath())) {
                    // Point the launcher at the folder just downloaded and verified,
                    // so it finds it without the user choosing the folder again.
                    launcherPrefs.edit().putString("gameDirectory", root.getPath()).apply();
                    prefs.edit().putBoolean("pronto_" + pacote, true).apply();
                }
                engine = null;
                finishRun();
                ui.post(this::showDone);
            } catch (DataDownload.BrowserRequired need) {
                // MediaFire needs a verified browser session for this item.
                finishRun();
                ui.post(() -> askBrowser(need.item));
            } catch (DataDownload.Paused paused) {
                finishRun();
                ui.post(() -> {
                    if (!isFinishing()) {
                        showStopped("Download paused", "Downloaded data is kept. Tap Continue to "
                                + "resume where you left off.", true);
                    }
                });
            } catch (Exception e) {
                // Any unexpected failure must not leave running=true, or no new
                // download could start until the app is killed.
                Log.w("naruto", "data download: " + e);
                finishRun();
                String msg = String.valueOf(e.getMessage());
                ui.post(() -> {
                    if (!isFinishing()) {
                        showStopped("Download stopped", msg, true);
                    }
                });
            }
        }).start();
    }

    private void finishRun() {
        running = false;
        ui.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /**
     * Gets the license ticket; shows an error screen and returns null when it is
     * unavailable or denied.
     */
    private String ticket() {
        String denial = null;
        String ticket = Selo.onlineTicket(this, "storm4");
        if (ticket == null) {
            ui.post(() -> showNeedKey("Could not reach Lumen Market. Check your internet and try again."));
            return null;
        }
        if (ticket.isEmpty()) {
            denial = Selo.lastDenial();
            final String motivo = denial == null || denial.isEmpty()
                    ? "This copy has no Lumen Market license. Official in-app downloads require a copy from Lumen Market."
                    : denial;
            ui.post(() -> showStopped("No Lumen Market license", motivo, false));
            return null;
        }
        return ticket;
    }

    /** Shows a static card for the manual MediaFire verification flow. */
    private void askBrowser(DataDownload.Item item) {
        if (isFinishing()) return;
        browserItem = item;
        reset("MediaFire verification");
        paragraph("MediaFire requires verification on this device. Tap Open page and complete it; the download will resume automatically.",
                DataTheme.BONE);
        button("Open page", true, () -> startActivityForResult(new Intent(this, DataMediaFireActivity.class)
                .putExtra("page", item.pagina), REQUEST_BROWSER));
        button("Back", false, this::finish);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_BROWSER) return;
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("url") != null
                && browserItem != null && engine != null) {
            engine.sessions.put(browserItem.nome, new DataDownload.Session(
                    data.getStringExtra("url"), data.getStringExtra("ua"),
                    data.getStringExtra("cookie"), data.getStringExtra("referer")));
            startRun(true);
        } else {
            showStopped("MediaFire download unavailable",
                    "Tap Continue and complete the page verification when it opens.", true);
        }
    }

    /** Free space available along the path, walking up to an existing ancestor. */
    private static long freeSpace(File from) {
        File f = from;
        while (f != null && !f.exists()) f = f.getParentFile();
        return f == null ? 0 : f.getUsableSpace();
    }

    private static void deleteTree(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        dir.delete();
    }

    private static String gb(long bytes) {
        return String.format(Locale.getDefault(), "%.2f GB", bytes / 1073741824d);
    }

    /** Parses the catalog received from the server into Item objects. */
    private static List<DataDownload.Item> parseItems(JSONArray array) {
        List<DataDownload.Item> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            out.add(new DataDownload.Item(o.optInt("n"), o.optString("nome"),
                    o.optString("rotulo"), o.optString("tam"), o.optString("pagina")));
        }
        return out;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        if (running) {
            // Ask before leaving a running download; leaving pauses it.
            new AlertDialog.Builder(this, 4)
                    .setTitle("Exit download?")
                    .setMessage("Downloaded data is kept. Reopen to resume.")
                    .setPositiveButton("Pause and exit", (d, w) -> { cancel = true; finish(); })
                    .setNegativeButton("Keep downloading", null)
                    .show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After allowing file access in the system screen, continue directly.
        if (permissionAsked && Compat.hasFileAccess(this) && !running) {
            permissionAsked = false;
            decide();
        }
    }

    @Override
    protected void onDestroy() {
        cancel = true;
        super.onDestroy();
    }

    /** Minimal structured result from a server call. */
    private static final class Resp {
        int code;
        JSONObject json;

        String error(String fallback) {
            return json != null && !json.optString("error").isEmpty()
                    ? json.optString("error") : fallback;
        }
    }

    /** Local validation: the pass payload's expiry must be at least a minute away. */
    private static boolean validPasse(String passe) {
        if (passe == null) return false;
        try {
            String[] partes = passe.split("\\.");
            JSONObject payload = new JSONObject(new String(Base64.decode(
                    partes[1], Base64.URL_SAFE | Base64.NO_PADDING
                            | Base64.NO_WRAP), StandardCharsets.UTF_8));
            return payload.getLong("exp") > System.currentTimeMillis() + 60_000L;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the built-in file plan for the requested package; no network call is made.
     */
    private static Resp post(String path, JSONObject body) {
        try {
            final String catalog = body.optString("pacote");
            final String json;
        if ("lite".equals(catalog)) {
            json = "{\"ok\":true,\"arquivos\":[{\"n\":1,\"nome\":\"NARUTO-STORM-4-LITE-parte1-de-4.zip\","
                + "\"rotulo\":\"Game · part 1 of 4\",\"tam\":\"3,23 GB\",\"pagina\":"
                + "\"https://www.mediafire.com/file_premium/y0ebtlz0ocolc64/NARUTO-STORM-4-LITE-parte1-de-4.zip/file\"},"
                + "{\"n\":2,\"nome\":\"NARUTO-STORM-4-LITE-parte2-de-4.zip\",\"rotulo\":\"Game · part 2 of 4\","
                + "\"tam\":\"3,23 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/4529mhvx0dfpl0f/NARUTO-STORM-4-LITE-parte2-de-4.zip/file\"},"
                + "{\"n\":3,\"nome\":\"NARUTO-STORM-4-LITE-parte3-de-4.zip\",\"rotulo\":\"Game · part 3 of 4\","
                + "\"tam\":\"3,23 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/de0b4wdmsvxkl1n/NARUTO-STORM-4-LITE-parte3-de-4.zip/file\"},"
                + "{\"n\":4,\"nome\":\"NARUTO-STORM-4-LITE-parte4-de-4.zip\",\"rotulo\":\"Game · part 4 of 4\","
                + "\"tam\":\"3,24 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/li8vodj3woylyrt/NARUTO-STORM-4-LITE-parte4-de-4.zip/file\"}]}";
        } else if ("full".equals(catalog)) {
            json = "{\"ok\":true,\"arquivos\":[{\"n\":1,\"nome\":\"Ns4-parte1-de-2.zip\",\"rotulo\":\"Game · part 1 of 2\","
                + "\"tam\":\"6,45 GB\",\"pagina\":\"https://www.mediafire.com/file_premium/wmtdou93r5o58mu/Ns4-parte1-de-2.zip/file\"},"
                + "{\"n\":2,\"nome\":\"Ns4-parte2-de-2.zip\",\"rotulo\":\"Game · part 2 of 2\",\"tam\":\"6,45 GB\","
                + "\"pagina\":\"https://www.mediafire.com/file_premium/84tfebt224uf4o7/Ns4-parte2-de-2.zip/file\"},"
                + "{\"n\":3,\"nome\":\"movie2.cpk\",\"rotulo\":\"Story videos · movie 2\",\"tam\":\"10,89 GB\","
                + "\"pagina\":\"https://www.mediafire.com/file_premium/a4odgiktgoqyeo2/movie2.cpk/file\"},"
                + "{\"n\":4,\"nome\":\"movie3.cpk\",\"rotulo\":\"Story videos · movie 3\",\"tam\":\"15,14 GB\","
                + "\"pagina\":\"https://www.mediafire.com/file_premium/kj0idhpd9mj4vjr/movie3.cpk/file\"}]}";
        } else throw new IllegalArgumentException("Unknown download package");
        Resp r = new Resp();
        r.code = 200;
        r.json = new JSONObject(json);
        return r;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

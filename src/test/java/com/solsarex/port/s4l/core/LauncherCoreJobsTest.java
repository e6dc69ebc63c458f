/*
 * Drives LauncherCore's jobs from a bare Robolectric activity: picking and importing the game
 * folder, checking game files before launch, writing both ini files, installing GPU drivers,
 * checking for updates, sharing logs and showing licences. A Said recorder takes every prompt, and
 * the test answers confirm and choose itself. Background work is waited for with await, and
 * results are read back from started intents, alert dialogs, preferences and files under external
 * storage. setUp gives each test a fresh activity and core, and tearDown restores the update API
 * property that releases() overrides.
 */
package com.solsarex.port.s4l.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.solsarex.port.GpuDrivers;
import com.solsarex.port.NarutoActivity;
import com.solsarex.port.S4lBridge;
import com.solsarex.port.s4l.asset.CpkFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import releasehost.ReleaseHost;

/** The launcher's jobs, through LauncherCore hosted in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherCoreJobsTest {
    private Activity activity;
    private LauncherCore core;
    private SharedPreferences prefs;
    /**
     * Attached to the core in setUp, so every prompt raised during a test lands in its lines.
     */
    private final Said said = new Said();

    /** Records what the core tells the player; choose/confirm answers are given by the test. */
    static final class Said implements Prompts {
        final List<String> lines = new ArrayList<>();
        /**
         * Callback of the latest confirm, kept so a test can play the yes answer by calling run()
         * itself.
         */
        Runnable confirmed;
        /**
         * Index handed to the next choose; while it is negative the choice is left unanswered.
         */
        int pick = -1;

        /**
         * Only title and message are recorded; the button labels are dropped and cannot be matched
         * by has().
         */
        public void confirm(String title, String message, String yes, String no, Runnable run) {
            lines.add(title + ": " + message);
            confirmed = run;
        }
        public void choose(String title, String[] options, Choice picked) {
            lines.add(title);
            if (pick >= 0) picked.picked(pick);
        }
        public void longText(String title, String text, String footer) { lines.add(title + ": " + text); }
        public void message(String title, String message) { lines.add(message); }
        /**
         * Progress does nothing here, so progress titles never reach lines.
         */
        public Progress progress(String title, String message) { return () -> { }; }
        public void toast(String message) { lines.add(message); }

        /**
         * Substring match over every recorded line, so a check needs only a fragment of a message.
         */
        boolean has(String part) {
            for (String line : lines) if (line.contains(part)) return true;
            return false;
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle before the core is built on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences(Settings.PREFERENCES, Activity.MODE_PRIVATE);
        core = new LauncherCore(activity);
        core.setPrompts(said);
    }

    /**
     * Read when the test instance is built, before any test changes the property, so tearDown can
     * restore it, or clear it when it was unset.
     */
    private final String updateApi = System.getProperty("s4l.update.api");

    @After
    public void tearDown() {
        if (updateApi == null) System.clearProperty("s4l.update.api");
        else System.setProperty("s4l.update.api", updateApi);
    }

    /**
     * Sets the all-files-access app op for this package through the shadow AppOpsManager;
     * chooseFolder sends the player to the settings screen or to the folder picker depending on
     * it.
     */
    private void fileAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), mode);
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 5 ms between checks, so both
     * background threads and the callbacks they post can run; after roughly five seconds the final
     * assert reports a timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Creates the parent folders and fills the file with size zero bytes; callers only care about
     * its length.
     */
    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * Entries are written in map iteration order, which for the LinkedHashMaps used here is
     * insertion order.
     */
    private static File zip(File zip, Map<String, byte[]> entries) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return zip;
    }

    /** A complete game folder as arquivos_jogo.txt lists it. */
    private File gameFolder() throws IOException {
        // Placed under the shadowed external storage root, where the tree URI primary:Games/NS4
        // used below must resolve to it.
        File game = new File(Environment.getExternalStorageDirectory(), "Games/NS4");
        // Every listed file gets 4096 bytes; the launch-check test shrinks one and deletes another
        // to make it incomplete or missing.
        write(new File(game, "NSUNS4.exe"), 4096);
        for (String cpk : new String[] {"data/launch/data1.cpk", "data/launch/dataRegion.cpk",
                "data/sim/data2.cpk", "data/launch/stage1.cpk", "data/sim/stage2.cpk"})
            write(new File(game, cpk), 4096);
        return game;
    }

    private Intent nextStarted() {
        // Removes and returns the next started intent, or null when nothing was started since the
        // last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void chooseFolderAcceptsOnlyTheGameFolder() throws IOException {
        // With access ignored, chooseFolder must open the all-files-access settings screen instead
        // of the picker.
        fileAccess(AppOpsManager.MODE_IGNORED);
        core.chooseFolder();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                nextStarted().getAction());

        fileAccess(AppOpsManager.MODE_ALLOWED);
        core.chooseFolder();
        assertEquals(LauncherCore.REQUEST_FOLDER,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        File game = gameFolder();
        new File(game.getParentFile(), "Other").mkdirs();
        // A sibling folder without the game's files: the result is still consumed, but no
        // directory is saved and the player is told it does not contain the game.
        Intent other = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Games/Other"));
        assertTrue(core.onActivityResult(LauncherCore.REQUEST_FOLDER, Activity.RESULT_OK, other));
        assertNull(core.gameDirectory());
        assertTrue(said.has("does not contain"));

        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Games/NS4"));
        // The tree URI is mapped back to the real path under external storage, and that folder
        // then counts as ready.
        assertTrue(core.onActivityResult(LauncherCore.REQUEST_FOLDER, Activity.RESULT_OK, picked));
        assertEquals(game.getPath(), core.gameDirectory());
        assertTrue(core.ready());
    }

    @Test
    public void importDataZipsInstallsThePartsIntoTheGameFolder() throws Exception {
        // The request code is read from the started intent rather than assumed, since only the
        // picker's own code is accepted.
        core.option("import_data").run();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent picker = started.intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Each zip holds part of one game folder under the same top-level folder; the import
        // merges them and installs that folder at the storage root.
        Map<String, byte[]> one = new LinkedHashMap<>();
        one.put("NARUTO STORM 4/NSUNS4.exe", "exe".getBytes(StandardCharsets.UTF_8));
        one.put("NARUTO STORM 4/data/launch/data1.cpk", new byte[5000]);
        Map<String, byte[]> two = new LinkedHashMap<>();
        two.put("NARUTO STORM 4/data/sim/data2.cpk", new byte[3000]);
        File cache = activity.getCacheDir();
        Intent result = new Intent();
        // Several picked files come back as ClipData items, one per zip, instead of the intent's
        // data URI.
        result.setClipData(new ClipData("zips", new String[] {"application/zip"},
                new ClipData.Item(Uri.fromFile(zip(new File(cache, "part1.zip"), one)))));
        result.getClipData().addItem(new ClipData.Item(Uri.fromFile(zip(new File(cache, "part2.zip"), two))));

        // The import answers only its own request; the launcher's codes stay the launcher's.
        assertFalse(core.onActivityResult(99, Activity.RESULT_OK, result));
        assertTrue(core.onActivityResult(started.requestCode, Activity.RESULT_OK, result));
        // Installing runs off the main thread, so the test waits until the game directory is set.
        await(() -> core.gameDirectory() != null);
        File game = new File(core.gameDirectory());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "NARUTO STORM 4"), game);
        // Lengths match the entry sizes, so each entry was copied whole to its relative path.
        assertEquals(5000, new File(game, "data/launch/data1.cpk").length());
        assertEquals(3000, new File(game, "data/sim/data2.cpk").length());
        assertTrue(core.ready());
    }

    /**
     * Collects key=value lines, trimming both sides so spaced and unspaced forms compare alike;
     * lines with no '=' after the first character are skipped and a repeated key keeps its last
     * value.
     */
    private static Map<String, String> ini(File file) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath())) {
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return values;
    }

    @Test
    public void damagedDataZipIsReportedAndNothingIsKept() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("NSUNS4.exe", new byte[4000]);
        File zip = zip(new File(activity.getCacheDir(), "part1.zip"), entries);
        byte[] whole = Files.readAllBytes(zip.toPath());
        // Dropping the last 30 bytes damages the end of the archive, where the zip's
        // end-of-central-directory record sits, so the import cannot read it.
        Files.write(zip.toPath(), java.util.Arrays.copyOf(whole, whole.length - 30));
        core.option("import_data").run();
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        assertTrue(core.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip))));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Import failed"));
        // A failed import leaves no game directory saved.
        assertNull(core.gameDirectory());
    }

    @Test
    public void gameFilesCheckWarnsBeforeLaunchAndRemembersPlayAnyway() throws Exception {
        File game = gameFolder();
        // One file shrunk to 100 bytes and one deleted give exactly one incomplete and one missing
        // file, the counts the warning begins with.
        write(new File(game, "data/sim/data2.cpk"), 100);
        new File(game, "data/sim/stage2.cpk").delete();
        // Online is off so the files warning is the only dialog; commit writes synchronously,
        // before play reads the preferences.
        prefs.edit().putString("gameDirectory", game.getPath()).putBoolean("s4_online", false).commit();

        assertTrue(core.play());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(warning).getMessage().toString();
        assertTrue(message, message.startsWith("1 missing game file(s) and 1 incomplete"));
        // Nothing is started while the warning is open.
        assertNull(nextStarted());
        // The neutral button plays anyway, which starts the game activity and is remembered for
        // this damaged set.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NarutoActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The same damaged set does not ask again.
        ShadowAlertDialog.reset();
        assertTrue(core.play());
        // peek leaves the started intent in place rather than consuming it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startGameWritesBothInisAndStartsTheGameActivity() throws Exception {
        File game = gameFolder();
        prefs.edit().putString("gameDirectory", game.getPath()).commit();

        // Online is on by default; without the licence seal the ticket is refused, the player is
        // told why and plays offline.
        assertTrue(core.play());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Online play unavailable", shadowOf(denied).getTitle().toString());
        assertNull(nextStarted());
        // Accepting the notice goes on offline and starts the game activity with the folder and
        // module extras.
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted();
        assertEquals(NarutoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(game.getPath(), started.getStringExtra("gameDirectory"));
        assertEquals(Settings.MODULE, started.getStringExtra(Settings.KEY_MODULE));

        // gameFolder wrote no config.ini, so the screen section is created and is the very first
        // line.
        List<String> config = Files.readAllLines(new File(game, "config.ini").toPath());
        assertEquals("[screenSetting]", config.get(0));
        Map<String, String> screen = ini(new File(game, "config.ini"));
        // Width and height must equal the core's render size for the default settings.
        int[] render = core.renderSize();
        assertEquals(String.valueOf(render[0]), screen.get("width"));
        assertEquals(String.valueOf(render[1]), screen.get("height"));
        assertEquals("0", screen.get("msaa"));
        // 30 is the frame rate a first run gets, as SettingsTest also shows.
        assertEquals("30", screen.get("fps"));
        assertEquals("1", screen.get("windowed"));

        // naruto.ini is written to the app's external files folder, not the game folder.
        Map<String, String> launch = ini(new File(activity.getExternalFilesDir(null), "naruto.ini"));
        // Expected keys: stats and both player slots, one env.STORM4_ key per name, two pad
        // bindings per action, and whatever online keys S4lBridge writes.
        List<String> keys = new ArrayList<>(List.of("show_stats", "player1", "player2"));
        for (String env : new String[] {"SOMBRA", "PARTICULAS", "PARTICULAS_ESCALA", "TEXTURA",
                "PULAR_PS", "PASSE_MORTA", "AFBC", "NO_STORE_NONE", "FG", "FG_MOTOR", "LSFG_DLL",
                "LSFG_FLUXO", "LSFG_DESEMPENHO", "FG_INTERP", "FG_FLUXO", "FG_NIVEIS", "FPS",
                "FPS_TELA", "TELA_HZ", "SEM_VSYNC", "FSR", "FSR_SAIDA", "TELA", "FP16", "PROF24",
                "GPU_DRIVER_DIR", "GPU_DRIVER_LIBRARY", "NATIVE_LIBRARY_DIR", "NOME", "IDIOMA", "VOZ"})
            keys.add("env.STORM4_" + env);
        for (String action : S4lBridge.padActions()) {
            keys.add("pad_" + action);
            keys.add("pad2_" + action);
        }
        Map<String, String> online = new LinkedHashMap<>();
        // writeOnline fills a fresh map from the same preferences, so the online keys follow
        // S4lBridge instead of a list kept here; the emptiness check keeps that part of the loop
        // from passing with nothing to test.
        S4lBridge.writeOnline(prefs, online);
        assertFalse(online.isEmpty());
        keys.addAll(online.keySet());
        for (String key : keys) assertTrue(key, launch.containsKey(key));
        assertEquals("all", launch.get("player1"));
        assertEquals("pad2", launch.get("player2"));
        // Player one's first pad action is bound to its standard source.
        String first = S4lBridge.padActions()[0];
        assertEquals(S4lBridge.padStandardSource(first), launch.get("pad_" + first));
        assertEquals("30", launch.get("env.STORM4_FPS"));
        // The ticket was refused, so its key is present but empty.
        assertEquals("", launch.get("env.S4L_ONLINE_TICKET"));
    }

    @Test
    public void liteFolderGetsEmptyVideoArchivesAndKeepsRealOnes() throws Exception {
        File game = gameFolder();
        // A real movie3 archive of 3333 bytes is placed first; writeSettings must leave it as it
        // is while creating movie2.
        File movie3 = write(new File(game, "data/disc/movie3.cpk"), 3333);
        prefs.edit().putString("gameDirectory", game.getPath()).commit();
        core.writeSettings();
        // The created movie2 must open as a CPK with no entries; try-with-resources closes it.
        try (CpkFile movie2 = new CpkFile(new File(game, "data/disc/movie2.cpk"))) {
            assertEquals(0, movie2.count());
        }
        assertEquals(3333, movie3.length());
    }

    /**
     * Builds a driver zip: meta.json with the given name, vendor and minimum API, plus a four-byte
     * library file named by its libraryName.
     */
    private File driverZip(String name, String vendor, int minApi) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("meta.json", ("{\"schemaVersion\":1,\"name\":\"" + name + "\",\"description\":\"Test build\","
                + "\"author\":\"tests\",\"packageVersion\":\"1\",\"vendor\":\"" + vendor + "\","
                + "\"driverVersion\":\"v25.1\",\"minApi\":" + minApi + ",\"libraryName\":\"vulkan.test.so\"}")
                .getBytes(StandardCharsets.UTF_8));
        entries.put("vulkan.test.so", new byte[] {0x7f, 'E', 'L', 'F'});
        // Spaces in the name become underscores in the zip's file name.
        return zip(new File(activity.getCacheDir(), name.replace(' ', '_') + ".zip"), entries);
    }

    /**
     * Feeds the zip to the core as the driver picker's result, which must be consumed.
     */
    private void importDriver(File zip) {
        assertTrue(core.onActivityResult(LauncherCore.REQUEST_DRIVER, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip))));
    }

    @Test
    public void driverIsInstalledSelectedAndRemoved() throws Exception {
        // Overrides the property that reports the phone's Vulkan hardware, so drivers count as
        // supported and this build fits.
        ShadowSystemProperties.override("ro.hardware.vulkan", "adreno");
        assertTrue(core.driversSupported());
        importDriver(driverZip("Turnip Gen8", "Mesa", 28));
        await(() -> said.has("Driver installed"));
        GpuDrivers.Driver driver = core.selectedDriver();
        assertNotNull(driver);
        // The label is the meta name followed by driverVersion.
        assertEquals("Turnip Gen8 v25.1", driver.label());
        assertEquals(1, core.installedDrivers().size());

        prefs.edit().putString("gameDirectory", gameFolder().getPath()).commit();
        core.writeSettings();
        Map<String, String> launch = ini(new File(activity.getExternalFilesDir(null), "naruto.ini"));
        // The driver's files sit in its own folder under the bridge's driver root; the ini gives
        // that folder with a trailing slash and the library name from meta.json.
        File folder = new File(S4lBridge.driverRoot(activity), driver.folder);
        assertEquals(folder.getAbsolutePath() + "/", launch.get("env.STORM4_GPU_DRIVER_DIR"));
        assertEquals("vulkan.test.so", launch.get("env.STORM4_GPU_DRIVER_LIBRARY"));

        said.pick = 0;   // "System (phone default)"
        core.chooseDriver();
        assertNull(core.selectedDriver());
        // Index 1 is the installed driver, after the system entry at 0.
        said.pick = 1;
        core.chooseDriver();
        assertEquals(driver.folder, core.selectedDriver().folder);

        // Removing the selected driver clears the selection and deletes its folder.
        core.removeDriver(driver.folder);
        assertNull(core.selectedDriver());
        assertTrue(core.installedDrivers().isEmpty());
        assertFalse(folder.exists());
    }

    @Test
    public void driverThatDoesNotFitThePhoneIsRefused() throws Exception {
        ShadowSystemProperties.override("ro.hardware.vulkan", "adreno");
        // A driver meant for another GPU family than the property reports is refused with a
        // message naming that family.
        importDriver(driverZip("Panfrost Mali", "Mesa", 28));
        await(() -> said.has("Could not install driver"));
        assertTrue(said.has("This driver is for Mali GPUs."));
        // minApi 99 is above the test's API level, so it is refused for that reason.
        importDriver(driverZip("Turnip Next", "Mesa", 99));
        await(() -> said.has("requires Android API 99"));
        // Changing the property makes the build that fitted before refused in turn; none of the
        // three imports leaves a driver behind.
        ShadowSystemProperties.override("ro.hardware.vulkan", "mali");
        importDriver(driverZip("Turnip Gen8", "Mesa", 28));
        await(() -> said.has("This driver is for Adreno GPUs."));
        assertTrue(core.installedDrivers().isEmpty());
        assertNull(core.selectedDriver());
    }

    /**
     * Lays out one release under the given tag, a 1234-byte apk and its notes, opens a ReleaseHost
     * on that folder and points the update API property at its url; tearDown puts the property
     * back.
     */
    private ReleaseHost releases(String tag) throws IOException {
        File folder = new File(activity.getCacheDir(), "releases");
        write(new File(folder, tag + "/app-release.apk"), 1234);
        Files.write(new File(folder, tag + "/notes.md").toPath(), "Faster menus.".getBytes(StandardCharsets.UTF_8));
        ReleaseHost host = new ReleaseHost(folder, 0);
        System.setProperty("s4l.update.api", host.url());
        return host;
    }

    @Test
    public void updateCheckOffersANewerReleaseAndInstallsIt() throws Exception {
        try (ReleaseHost host = releases("v3.1")) {
            // With a listener set, the offer goes through confirm, which records title and notes.
            core.setUpdateListener(version -> { });
            core.checkUpdates();
            await(() -> core.updateVersion() != null);
            // The tag's leading v is dropped from the version; the running version is 3.0.
            assertEquals("3.1", core.updateVersion());
            assertTrue(said.has("Update: v3.1: You have v3.0."));
            assertTrue(said.has("Faster menus."));
            // Answering yes downloads the apk and then starts the installer.
            said.confirmed.run();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        }
        // Read after the host is closed, since the download had already finished; the install
        // intent points at the logs provider's update.apk with read permission granted.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://com.solsarex.port.logs/update.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download is kept as updates/update.apk in the external files folder, 1234 bytes like
        // the served apk.
        assertEquals(1234, new File(activity.getExternalFilesDir(null), "updates/update.apk").length());
    }

    @Test
    public void withoutListenerTheCheckerShowsItsOwnNoticeAndSkipsAVersion() throws Exception {
        // A tag without the leading v is read the same way.
        try (ReleaseHost host = releases("3.1")) {
            core.checkUpdates();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update: v3.1", shadowOf(notice).getTitle().toString());
            // The neutral button skips this version, so the next check of the same release shows
            // nothing.
            notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowAlertDialog.reset();
            core.checkUpdates();
            // Waits for the update-check thread to end, then idles the looper so any dialog it
            // posted would already be showing.
            await(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("update-check")));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void updateCheckReportsLatestOrFailure() throws Exception {
        core.setUpdateListener(version -> { });
        // A release equal to the running version reports that the player is up to date.
        try (ReleaseHost host = releases("3.0")) {
            core.checkUpdates();
            await(() -> said.has("You already have the latest version (v3.0)."));
        }
        // The host is closed now: nothing answers at its address.
        core.checkUpdates();
        await(() -> said.has("Could not check now."));
        // A failed check leaves no update version behind.
        assertNull(core.updateVersion());
    }

    @Test
    public void shareLogWritesTheReportAndGrantsItsUri() throws Exception {
        // With no storm4.log the core only tells the player there is no log yet.
        core.sendLogs();
        await(() -> said.has("No log yet"));

        File logs = activity.getExternalFilesDir(null);
        // Once a log and a tombstone exist, a report is written under relatorios and shared with
        // the tombstone.
        Files.write(new File(logs, "storm4.log").toPath(), "fps 30.0 (quadro 900)\n".getBytes(StandardCharsets.UTF_8));
        write(new File(logs, "tombstone.pb"), 10);
        core.sendLogs();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent carries the send intent in EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File[] reports = new File(logs, "relatorios").listFiles();
        // Exactly one report is written, and the stream list puts it first and the tombstone
        // second, both as logs provider URIs.
        assertEquals(1, reports.length);
        assertEquals(Uri.parse("content://com.solsarex.port.logs/" + reports[0].getName()), uris.get(0));
        assertEquals(Uri.parse("content://com.solsarex.port.logs/tombstone.pb"), uris.get(1));
    }

    @Test
    public void licencesAreShown() {
        // Licences go through longText, which Said records as title and text joined by a colon.
        core.option("licenses").run();
        assertTrue(said.has("Open-source licenses: "));
        assertTrue(said.has("MIT License"));
    }
}

/*
 * Keeps installed Vulkan drivers as folders under an app-private root, and reads the device's GPU
 * family from system properties to judge which drivers fit. A ZIP from the player or from the
 * APK's assets is unpacked into a scratch folder, read back from its meta.json, checked by
 * GpuDriverPolicy, then renamed into a folder built from the driver name and version. read is the
 * one test of what counts as a driver, used both for listing and after an install. Bundled ZIPs
 * leave a dot-named marker once installed, so later calls skip them, and the renderer string is
 * rebuilt on every call.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.solsarex.port.s4l.core.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Custom Vulkan drivers: each one lives in its own folder under {@link #root}, unpacked from an
 * AdrenoTools driver ZIP (a {@code meta.json} naming the driver and its library, plus the
 * library). Whether a driver fits this phone is decided by {@link GpuDriverPolicy}.
 */
public final class GpuDrivers {
    private GpuDrivers() { }

    /** Assets folder of the driver ZIPs the APK ships. */
    static final String BUNDLED = "drivers";
    private static final String META = "meta.json";

    /** One installed driver, as its {@code meta.json} describes it. */
    public static final class Driver {
        /**
         * Every field starts as an empty string, so label and experimental never see null.
         */
        public String name = "";
        public String folder = "";
        public String library = "";
        public String description = "";
        public String vendor = "";
        public String version = "";

        public String label() {
            // The version is appended only when it is present and not already part of the name;
            // e.g. name "X" with version "1.2" gives "X 1.2", while name "X 1.2" stays as it is.
            return version.isEmpty() || name.contains(version) ? name : name + " " + version;
        }

        /** Drivers that call themselves experimental, or RADV drivers, are marked as such. */
        public boolean experimental() {
            // Joins the texts and lowercases them, so the match is case-insensitive.
            return (name + ' ' + description + ' ' + version).toLowerCase(Locale.ROOT)
                    .contains("experimental") || GpuDriverPolicy.radv(vendor, version, name);
        }
    }

    public static File root(Context context) {
        // Lives in the app's private files directory.
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    /**
     * Reads a system property by reflection, because SystemProperties is not public API; any
     * failure, including a missing class, yields an empty string.
     */
    private static String property(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /** The GPU, e.g. "Adreno (SM8550)", "Mali", "Xclipse 940"; read from the system properties. */
    public static String renderer() {
        // Both graphics properties are joined with a space, so a family name found in either one
        // counts.
        String graphics = property("ro.hardware.vulkan") + " " + property("ro.hardware.egl");
        String soc = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : "";
        // A family found by GpuDriverPolicy here takes precedence and is returned as its own
        // label.
        String xclipse = GpuDriverPolicy.xclipseGpu(graphics, Build.HARDWARE, soc, Build.BOARD,
                property("ro.board.platform"));
        if (!xclipse.isEmpty()) return xclipse;
        String lower = graphics.toLowerCase(Locale.ROOT);
        // Otherwise the first known family name found in the properties is used, falling back to
        // the trimmed raw properties.
        String family = lower.contains("adreno") ? "Adreno" : lower.contains("mali") ? "Mali"
                : lower.contains("powervr") ? "PowerVR" : graphics.trim();
        if (family.isEmpty()) family = "unknown";
        // The SoC model exists only from API 31 and is appended in parentheses when known.
        return soc == null || soc.isEmpty() || soc.equals(Build.UNKNOWN) ? family : family + " (" + soc + ")";
    }

    /**
     * Each family check calls renderer again, so it reads the properties afresh.
     */
    public static boolean adreno() {
        return renderer().startsWith("Adreno");
    }

    private static boolean mali() {
        return renderer().startsWith("Mali");
    }

    private static boolean radeon() {
        return renderer().startsWith("Xclipse");
    }

    /** Custom drivers load on the GPU families GpuDriverPolicy knows drivers for. */
    public static boolean supported() {
        return adreno() || mali() || radeon();
    }

    public static List<Driver> installed(Context context) {
        List<Driver> drivers = new ArrayList<>();
        // listFiles returns null when the root does not exist yet, giving an empty list.
        File[] folders = root(context).listFiles();
        if (folders == null) return drivers;
        // Sorting by folder name gives a stable order; folders that read does not accept are
        // skipped.
        java.util.Arrays.sort(folders);
        for (File folder : folders) {
            Driver driver = read(folder);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }

    /** Null for "" (the system driver) and for folders that hold no driver. */
    public static Driver find(Context context, String folder) {
        // Rejects names with a slash or a leading dot, so lookups stay among the root's direct
        // children and never reach the scratch folder or the bundle markers.
        if (folder == null || folder.isEmpty() || folder.contains("/") || folder.startsWith("."))
            return null;
        return read(new File(root(context), folder));
    }

    public static void remove(Context context, String folder) {
        // Only folders that read as drivers are deleted.
        if (find(context, folder) != null) delete(new File(root(context), folder));
    }

    /** Installs the driver ZIP the player picked; the message of a refusal is shown as is. */
    public static Driver install(Context context, Uri zip) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(zip);
        if (in == null) throw new IOException("could not open " + zip);
        // try-with-resources closes the picked stream once the install ends or fails.
        try (InputStream input = in) {
            return install(context, input);
        }
    }

    /** Installs the driver ZIPs under assets/drivers whose folder is not there yet. */
    public static void installBundled(Context context) {
        String[] zips;
        try {
            zips = context.getAssets().list(BUNDLED);
        } catch (IOException e) {
            return;
        }
        if (zips == null) return;
        SharedPreferences prefs = context.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
        for (String zip : zips) {
            // One marker per bundled ZIP name, prefixed with a dot, so find never mistakes it for
            // a driver.
            File marker = new File(root(context), "." + zip);
            if (marker.isFile()) continue;
            try (InputStream in = context.getAssets().open(BUNDLED + "/" + zip)) {
                Driver driver = install(context, in);
                // Whether a driver pref already exists is passed in; whether to preselect is
                // decided by GpuDriverPolicy.
                if (GpuDriverPolicy.preselect(prefs.contains(Settings.KEY_GPU_DRIVER), driver.folder, radeon()))
                    prefs.edit().putString(Settings.KEY_GPU_DRIVER, driver.folder).apply();
                // The marker is written only after a successful install, so a failed bundled ZIP
                // is tried again on the next call.
                marker.createNewFile();
            } catch (IOException e) {
                Log.w("naruto", "bundled driver " + zip + ": " + e.getMessage());
            }
        }
    }

    private static Driver install(Context context, InputStream zip) throws IOException {
        File root = root(context);
        // Scratch folder that starts empty and is deleted in finally, so a refused or failed
        // install leaves nothing behind.
        File incoming = new File(root, ".incoming");
        delete(incoming);
        if (!incoming.mkdirs()) throw new IOException("could not create " + incoming);
        try {
            unzip(zip, incoming);
            Driver driver = read(incoming);
            if (driver == null) throw new IOException("not an AdrenoTools driver ZIP (no valid " + META + ").");
            JSONObject meta = meta(incoming);
            String text = (driver.name + ' ' + driver.description).toLowerCase(Locale.ROOT);
            // The policy receives the API level, the driver's minApi (0 when absent), the device's
            // family flags and the driver's own markers; a non-null result is the refusal text.
            String problem = GpuDriverPolicy.problem(Build.VERSION.SDK_INT, meta.optInt("minApi", 0),
                    radeon(), mali(), adreno(), GpuDriverPolicy.radv(driver.vendor, driver.version, text),
                    (driver.vendor + ' ' + text).toLowerCase(Locale.ROOT).contains("mali"));
            if (problem != null) throw new IOException(problem);
            // Runs of characters other than letters, digits, dot, underscore and dash become one
            // underscore, then leading dots and underscores are stripped; e.g. "My Driver" and
            // "v1/2" give "My_Driver-v1_2", which cannot start with a dot that find would reject.
            String folder = (driver.name + "-" + driver.version).replaceAll("[^A-Za-z0-9._-]+", "_")
                    .replaceAll("^[._]+", "");
            if (folder.isEmpty()) folder = "driver";
            File target = new File(root, folder);
            // An installed driver with the same folder name is replaced.
            delete(target);
            if (!incoming.renameTo(target)) throw new IOException("could not write " + target);
            return read(target);
        } finally {
            delete(incoming);
        }
    }

    private static void unzip(InputStream zip, File into) throws IOException {
        // The ZIP stream is not closed here; the caller owns the underlying stream.
        ZipInputStream in = new ZipInputStream(zip);
        byte[] buffer = new byte[64 * 1024];
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            String name = entry.getName().replace('\\', '/');
            // Directory entries, absolute paths and names containing "../" are skipped.
            if (entry.isDirectory() || name.startsWith("/") || name.contains("../")) continue;
            // AdrenoTools ZIPs are flat; any folder inside is dropped.
            File out = new File(into, name.substring(name.lastIndexOf('/') + 1));
            try (FileOutputStream file = new FileOutputStream(out)) {
                for (int n; (n = in.read(buffer)) > 0; ) file.write(buffer, 0, n);
            }
        }
    }

    /**
     * JSON errors are rethrown as IOException, so callers handle a single exception type.
     */
    private static JSONObject meta(File folder) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(folder, META).toPath()),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(META + ": " + e.getMessage());
        }
    }

    /** Null unless the folder holds a meta.json with a name and the library it names. */
    private static Driver read(File folder) {
        // Besides meta.json, the library it names must exist as a file in the same folder.
        if (!new File(folder, META).isFile()) return null;
        try {
            JSONObject meta = meta(folder);
            Driver driver = new Driver();
            driver.name = meta.optString("name", "").trim();
            driver.library = meta.optString("libraryName", "").trim();
            driver.description = meta.optString("description", "").trim();
            driver.vendor = meta.optString("vendor", "").trim();
            driver.version = meta.optString("driverVersion", "").trim();
            driver.folder = folder.getName();
            if (driver.name.isEmpty() || driver.library.isEmpty()
                    || !new File(folder, driver.library).isFile()) return null;
            return driver;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Recursive delete; listFiles is null for plain files, and failed deletions are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}

/*
 * Decides from plain strings and flags whether a phone has an Xclipse GPU, whether a driver
 * description names RADV, and whether a driver fits the phone, with no Android calls. xclipseGpu
 * is the core check and xclipse reduces it to a boolean.
 */
package com.solsarex.port;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure driver/hardware decisions kept testable away from Android resources and dialogs. */
final class GpuDriverPolicy {
    private GpuDriverPolicy() { }
    static boolean xclipse(String model, String hardware) {
        return !xclipseGpu(model, hardware).isEmpty();
    }
    static String xclipseGpu(String model, String... armHardware) {
        model = lower(model);
        // An explicit Xclipse name decides alone: "Samsung Xclipse 940" gives "Xclipse 940", while
        // an unlisted number such as 999 gives an empty string without consulting hardware names.
        if (model.contains("xclipse")) {
            Matcher xclipse = Pattern
                    .compile("\\bxclipse[\\s_-]*(\\d+)\\b").matcher(model);
            if (!xclipse.find()) return "";
            String number = xclipse.group(1);
            if (number.matches("530|540|550|920|940|950|960")) return "Xclipse " + number;
            return "";
        }
        // Other named GPU families are never Xclipse.
        if (model.contains("mali") || model.contains("adreno") || model.contains("powervr"))
            return "";
        // Otherwise recognise the Exynos SoC from the hardware names.
        for (String candidate : armHardware) {
            // Non-alphanumerics are removed and each pattern must match the whole string, so
            // "Samsung Exynos 2400e" becomes samsungexynos2400e and maps to Xclipse 940, but
            // "exynos2400 rev1" matches nothing.
            String normalized = lower(candidate).replaceAll("[^a-z0-9]", "");
            if (normalized.matches("(?:samsung)?exynos1480|s5e8845")) return "Xclipse 530";
            if (normalized.matches("(?:samsung)?exynos1580|s5e8855")) return "Xclipse 540";
            if (normalized.matches("(?:samsung)?exynos1680|s5e8865")) return "Xclipse 550";
            if (normalized.matches("(?:samsung)?exynos2200|s5e9925")) return "Xclipse 920";
            if (normalized.matches("(?:samsung)?exynos2400e?|s5e9945")) return "Xclipse 940";
            if (normalized.matches("(?:samsung)?exynos2500|s5e9955")) return "Xclipse 950";
            if (normalized.matches("(?:samsung)?exynos2600|s5e9965")) return "Xclipse 960";
        }
        return "";
    }
    static boolean radv(String deviceVendor, String driverInfo, String info) {
        String all = lower(deviceVendor) + ' ' + lower(driverInfo) + ' ' + lower(info);
        return all.contains("radeon") || all.contains("radv") || all.contains("xclipse");
    }
    /** Null means installable; otherwise the reason the driver does not fit this phone. */
    static String problem(int device, int required, boolean radeon, boolean mali, boolean adreno,
                          boolean radv, boolean maliDriver) {
        // Checks run in order: API level first, then a RADV driver needs a Radeon-class GPU, a
        // Mali driver needs Mali, and anything else needs Adreno.
        if (device < required) return "This driver requires Android API " + required + " or later "
                + "(phone: API " + device + ").";
        if (radv) return !radeon ? "This RADV driver supports Xclipse 530, 540, 550, 920, 940, 950 "
                + "and 960." : null;
        if (maliDriver) return !mali ? "This driver is for Mali GPUs." : null;
        return !adreno ? "This driver is for Adreno GPUs. Use RADV for Xclipse." : null;
    }
    /** Never overrides an explicit choice. */
    static boolean preselect(boolean alreadyChosen, String installedFolder, boolean xclipse) {
        // True only when nothing was chosen and either no driver folder is installed or the phone
        // is not Xclipse.
        return !alreadyChosen && (installedFolder == null || installedFolder.isEmpty() || !xclipse);
    }
    private static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }
}

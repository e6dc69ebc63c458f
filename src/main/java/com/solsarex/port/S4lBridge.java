/*
 * Exposes static entry points that forward to other classes of the port (GpuDrivers,
 * NetworkSettingsActivity, ControllerMapActivity, LogReport, LogProvider), so callers reach them
 * all through one class. The nested Updates type wraps an UpdateChecker. Most methods delegate
 * once and return the target's result unchanged. The two open methods start activities instead.
 * Updates keeps its single checker for its whole lifetime and adapts its own Listener to the
 * checker's listener type.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class S4lBridge {

    /**
     * Owns one UpdateChecker built in the constructor. onResume, accept and skip forward straight
     * to it, so any order they must be called in is the checker's.
     */
    public static final class Updates {
        public interface Listener {
            void available(String latest, String current, String notes);

            void nothing(String installed, boolean manual);
        }

        private final UpdateChecker checker;

        public Updates(Activity host, String homeUrl) {
            checker = new UpdateChecker(host, homeUrl);
        }

        public void setListener(Listener listener) {
            // A null listener is passed on as null rather than wrapped. Otherwise each callback is
            // forwarded with its arguments in the same order, and the checker's installed version
            // arrives as current.
            checker.setListener(listener == null ? null : new UpdateChecker.Listener() {
                @Override
                public void available(String latest, String installed, String notes) {
                    listener.available(latest, installed, notes);
                }

                @Override
                public void nothing(String installed, boolean manual) {
                    listener.nothing(installed, manual);
                }
            });
        }

        public void onResume() {
            checker.onResume();
        }

        public void accept() {
            checker.accept();
        }

        public void skip() {
            checker.skip();
        }
    }

    /**
     * Not instantiable; the outer class has only static methods.
     */
    private S4lBridge() {
    }

    public static File driverRoot(Context context) {
        return GpuDrivers.root(context);
    }

    /**
     * Fixed marker string, the same on every call.
     */
    public static String driverTrialMarker() {
        return "gpu_driver_testing";
    }

    public static boolean onlineOn(SharedPreferences prefs) {
        return NetworkSettingsActivity.onlineOn(prefs);
    }

    public static String onlinePlayerName(SharedPreferences prefs) {
        return NetworkSettingsActivity.playerName(prefs);
    }

    public static void writeOnline(SharedPreferences prefs, Map<String, String> env) {
        NetworkSettingsActivity.writeEnvironment(prefs, env);
    }

    public static boolean warnOnlineDenied(Activity activity, Runnable fallback) {
        return NetworkSettingsActivity.warnOnlineDenied(activity, fallback);
    }

    public static void withTicket(Activity activity, Runnable then) {
        NetworkSettingsActivity.withTicket(activity, then);
    }

    public static void refreshTicket(Activity activity) {
        NetworkSettingsActivity.refreshTicket(activity);
    }

    public static void onlineDefaults(SharedPreferences prefs) {
        NetworkSettingsActivity.ensureDefaults(prefs);
    }

    public static void openNetwork(Activity activity) {
        // Builds an explicit intent from the given activity, so the activity must be non-null.
        activity.startActivity(new Intent(activity, NetworkSettingsActivity.class));
    }

    public static void openControlsIntro(Activity activity) {
        activity.startActivity(new Intent(activity, ControlsIntroActivity.class));
    }

    public static String[] padActions() {
        return ControllerMapActivity.actionNames();
    }

    public static String padStandardSource(String action) {
        return ControllerMapActivity.standardSource(action);
    }

    /**
     * Any IOException from LogReport.write reaches the caller unchanged.
     */
    public static File writeLogReport(File sameDeviceDir, String appVisible) throws IOException {
        return LogReport.write(sameDeviceDir, appVisible);
    }

    public static Uri logUri(Context context, String fileName) {
        return LogProvider.uriFor(context, fileName);
    }
}

package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.solsarex.port.s4l.core.Settings;

import java.util.Map;

/**
 * Online play settings (Online > Network): on/off, server and online name, and the online ticket
 * the game needs, handed to it through the S4L_ONLINE* keys of the launch ini.
 */
public class NetworkSettingsActivity extends Activity {

    static final String KEY_ONLINE = "s4_online";
    static final String KEY_SERVER = "s4_online_server";
    /** Empty means the official server the game already knows. */
    static final String SERVER_DEFAULT = "";

    /** The last ticket answer: a ticket, "" when denied or offline, null when none was asked or it failed. */
    private static volatile String ticket;
    /** Selo.lastDenial() as it stood right after the last ticket request. */
    private static volatile String denial;
    private static volatile boolean refreshing;

    static void ensureDefaults(SharedPreferences p) {
        SharedPreferences.Editor edit = p.edit();
        if (!p.contains(KEY_ONLINE)) edit.putBoolean(KEY_ONLINE, true);
        if (!p.contains(KEY_SERVER)) edit.putString(KEY_SERVER, SERVER_DEFAULT);
        edit.apply();
    }

    static boolean onlineOn(SharedPreferences p) {
        return p.getBoolean(KEY_ONLINE, false);
    }

    static String server(SharedPreferences p) {
        String value = p.getString(KEY_SERVER, SERVER_DEFAULT);
        return value == null ? SERVER_DEFAULT : value.trim();
    }

    /** The online name as stored (cleaned), or the Settings default when it is empty. */
    static String playerName(SharedPreferences p) {
        // getAll(): the stored value may not be a String.
        Object value = p.getAll().get(Settings.KEY_ONLINE_NAME);
        String name = value == null ? "" : Settings.cleanOnlineName(String.valueOf(value));
        return name.isEmpty() ? Settings.ONLINE_NAME_DEFAULT : name;
    }

    /**
     * Every key is written on both paths, so turning online off replaces the earlier values in the
     * merged ini with empty ones.
     */
    static void writeEnvironment(SharedPreferences p, Map<String, String> env) {
        boolean on = onlineOn(p);
        String held = ticket;
        env.put("env.S4L_ONLINE", on ? "1" : "");
        env.put("env.S4L_ONLINE_SERVER", on ? server(p) : "");
        env.put("env.S4L_ONLINE_TICKET", on && held != null ? held : "");
    }

    /** Asks Selo for a ticket (blocking) and keeps the answer with its denial reason. */
    static synchronized String requestTicket(Activity a) {
        String answer = Selo.onlineTicket(a, Settings.MODULE);
        denial = Selo.lastDenial();
        ticket = answer;
        return answer;
    }

    /** Online: a fresh ticket on a worker, then {@code then} on the UI thread. Offline: at once. */
    static void withTicket(Activity a, Runnable then) {
        SharedPreferences p = a.getSharedPreferences(Settings.PREFERENCES, Activity.MODE_PRIVATE);
        if (!onlineOn(p)) {
            then.run();
            return;
        }
        new Thread(() -> {
            requestTicket(a);
            a.runOnUiThread(then);
        }).start();
    }

    /** Non-blocking: refreshes the kept ticket unless online is off or a refresh is under way. */
    static void refreshTicket(Activity a) {
        SharedPreferences p = a.getSharedPreferences(Settings.PREFERENCES, Activity.MODE_PRIVATE);
        if (!onlineOn(p) || refreshing) return;
        refreshing = true;
        new Thread(() -> {
            try {
                requestTicket(a);
            } finally {
                refreshing = false;
            }
        }).start();
    }

    /**
     * Online on but the ticket denied: tells the player why and offers the launch without online
     * play through {@code fallback}. Returns false when there is nothing to warn about.
     */
    static boolean warnOnlineDenied(Activity a, Runnable fallback) {
        SharedPreferences p = a.getSharedPreferences(Settings.PREFERENCES, Activity.MODE_PRIVATE);
        String why = denial;
        if (!onlineOn(p) || !"".equals(ticket) || why == null || why.isEmpty()) return false;
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Online play unavailable")
                .setMessage(why + "\n\nYou can still play offline.")
                .setPositiveButton("Play offline", (d, w) -> fallback.run())
                .setNegativeButton("Cancel", null)
                .show();
        return true;
    }
}

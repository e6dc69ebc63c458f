package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsarex.port.s4l.core.Settings;

import java.util.Map;
import java.util.function.Consumer;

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
        String name = storedName(p);
        return name.isEmpty() ? Settings.ONLINE_NAME_DEFAULT : name;
    }

    /** The stored name as the player typed it after cleaning, empty when none. */
    private static String storedName(SharedPreferences p) {
        // getAll(): the stored value may not be a String.
        Object value = p.getAll().get(Settings.KEY_ONLINE_NAME);
        return value == null ? "" : Settings.cleanOnlineName(String.valueOf(value));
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

    private SharedPreferences preferences;
    private ProBackdrop backdrop;
    private TextView onlineButton;
    private TextView shownName;
    private TextView answer;
    private TextView requestButton;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences(Settings.PREFERENCES, MODE_PRIVATE);
        TextView done = ProUi.button(this, "Done");
        done.setOnClickListener(v -> finish());
        LinearLayout list = new LinearLayout(this);
        backdrop = ProUi.screen(this, "ONLINE", "Network", "Online play runs at 30 FPS for everyone. "
                + "Changes apply at the next launch.", list, done);
        onlineButton = ProUi.button(this, "");
        onlineButton.setOnClickListener(v -> {
            preferences.edit().putBoolean(KEY_ONLINE, !onlineOn(preferences)).apply();
            refresh();
        });
        list.addView(card("Online play", "Play against others on the online server.", onlineButton));

        EditText name = field(storedName(preferences), Settings.ONLINE_NAME_DEFAULT, value ->
                preferences.edit().putString(Settings.KEY_ONLINE_NAME,
                        Settings.cleanOnlineName(value)).apply());
        shownName = ProUi.text(this, "", 12f, 0xFF9AA3B2, ProUi.REGULAR);
        LinearLayout nameBox = new LinearLayout(this);
        nameBox.setOrientation(LinearLayout.VERTICAL);
        nameBox.addView(name, new LinearLayout.LayoutParams(-1, -2));
        nameBox.addView(shownName);
        list.addView(card("Online name", "Your name shown to other players.", nameBox));

        EditText server = field(server(preferences), "Official server", value ->
                preferences.edit().putString(KEY_SERVER, value.trim()).apply());
        list.addView(card("Server", "Leave blank for the official server.", server));

        requestButton = ProUi.button(this, "Request ticket");
        requestButton.setOnClickListener(v -> askTicket());
        answer = ProUi.text(this, "", 13f, 0xFF9AA3B2, ProUi.REGULAR);
        LinearLayout ticketBox = new LinearLayout(this);
        ticketBox.setOrientation(LinearLayout.VERTICAL);
        ticketBox.addView(requestButton, new LinearLayout.LayoutParams(-2, -2));
        ticketBox.addView(answer);
        list.addView(card("Online ticket", "Checks that this copy may play online.", ticketBox));

        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        backdrop.resume();
    }

    @Override protected void onPause() {
        backdrop.pause();
        super.onPause();
    }

    private void refresh() {
        boolean on = onlineOn(preferences);
        onlineButton.setText(on ? "ON" : "OFF");
        onlineButton.setTextColor(on ? 0xFF14100A : 0xFFF2F4F8);
        onlineButton.setBackground(on ? ProUi.rounded(0xFFFF7A1A, dp(22))
                : ProUi.outlined(0xFF1A2030, dp(22), dp(1), 0x1FFFFFFF));
        shownName.setText("Shown as " + playerName(preferences));
    }

    private void askTicket() {
        if (!onlineOn(preferences)) {
            answer.setText("Online play is off.");
            return;
        }
        answer.setText("Requesting\u2026");
        requestButton.setEnabled(false);
        new Thread(() -> {
            String result = requestTicket(this);
            String why = denial;
            runOnUiThread(() -> {
                requestButton.setEnabled(true);
                if (result == null) answer.setText("Could not check now. Check your connection and try again.");
                else if (result.isEmpty()) answer.setText(why == null || why.isEmpty()
                        ? "No ticket was given." : why);
                else answer.setText("Ticket received. Online play is ready.");
            });
        }).start();
    }

    private LinearLayout card(String title, String detail, View control) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        card.setBackground(ProUi.outlined(0xFF1A2030, dp(14), dp(1), 0x1FFFFFFF));
        card.addView(ProUi.text(this, title, 15f, 0xFFF2F4F8, ProUi.DISPLAY));
        card.addView(ProUi.text(this, detail, 12f, 0xFF9AA3B2, ProUi.REGULAR));
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(-2, -2);
        if (control instanceof LinearLayout || control instanceof EditText) controlParams.width = -1;
        controlParams.topMargin = dp(8);
        card.addView(control, controlParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        card.setLayoutParams(params);
        return card;
    }

    private EditText field(String value, String hint, Consumer<String> store) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setText(value);
        field.setHint(hint);
        field.setTextColor(0xFFF2F4F8);
        field.setHintTextColor(0xFF9AA3B2);
        field.setTypeface(ProUi.REGULAR);
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        field.setBackground(ProUi.outlined(0xFF07090D, dp(10), dp(1), 0x1FFFFFFF));
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                store.accept(s.toString());
                if (shownName != null) refresh();
            }
        });
        return field;
    }

    private int dp(float value) {
        return ProUi.dp(this, value);
    }
}

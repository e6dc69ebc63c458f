/*
 * Lets the player bind each of the game's pad actions, for two players, to a controller key, and
 * stores each choice in the shared app prefs. show rebuilds every row from the prefs. A tap on a
 * row arms its pref key, and dispatchKeyEvent turns the next press of a listed controller key into
 * the stored source for that key, then rebuilds. An action with no stored value falls back to its
 * entry in STANDARD through standardSource, and restoreStandard removes every stored key so that
 * fallback applies again. The armed key and swallowUp are the state shared between the row clicks
 * and key dispatch.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsarex.port.s4l.core.Settings;

import java.util.Locale;

/**
 * Controller mapping for players 1 and 2: each game action (the game's pad buttons) takes a
 * source, a controller key named as its KeyEvent constant without the KEYCODE_ prefix, stored under
 * pad_&lt;action&gt; / pad2_&lt;action&gt; in the app prefs.
 */
public class ControllerMapActivity extends Activity {

    /**
     * Game actions in a fixed order; STANDARD holds each action's default source at the same
     * index, so the two arrays must keep the same length and order.
     */
    private static final String[] ACTIONS = {
        "a", "b", "x", "y", "lb", "rb", "lt", "rt", "back", "start", "ls", "rs",
        "up", "down", "left", "right"};
    /**
     * Default source per action, matched to ACTIONS by index; e.g. index 4, "lb", defaults to
     * BUTTON_L1.
     */
    private static final String[] STANDARD = {
        "BUTTON_A", "BUTTON_B", "BUTTON_X", "BUTTON_Y", "BUTTON_L1", "BUTTON_R1", "BUTTON_L2",
        "BUTTON_R2", "BUTTON_SELECT", "BUTTON_START", "BUTTON_THUMBL", "BUTTON_THUMBR",
        "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT"};
    /** The controller keys a player can map, and their source names. */
    private static final int[] SOURCE_CODES = {
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_THUMBL,
        KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_C,
        KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_MODE};
    /**
     * Stored name for each entry of SOURCE_CODES at the same index; the last three keys can be
     * mapped but are no action's default.
     */
    private static final String[] SOURCE_NAMES = {
        "BUTTON_A", "BUTTON_B", "BUTTON_X", "BUTTON_Y", "BUTTON_L1", "BUTTON_R1", "BUTTON_L2",
        "BUTTON_R2", "BUTTON_SELECT", "BUTTON_START", "BUTTON_THUMBL", "BUTTON_THUMBR",
        "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT", "BUTTON_C", "BUTTON_Z", "BUTTON_MODE"};

    /**
     * Returns a copy, so callers cannot reorder or overwrite the table that the standard lookups
     * index into.
     */
    static String[] actionNames() {
        return ACTIONS.clone();
    }

    /** The source an action has until the player maps another one; "" for an unknown action. */
    static String standardSource(String action) {
        // Linear scan: the position of the action in ACTIONS picks its default from STANDARD.
        for (int i = 0; i < ACTIONS.length; i++) {
            if (ACTIONS[i].equals(action)) return STANDARD[i];
        }
        return "";
    }

    /** Key prefixes of players 1 and 2. */
    static final String[] PREFIXES = {"pad_", "pad2_"};

    private SharedPreferences preferences;
    /**
     * Paused and resumed together with this activity.
     */
    private ProBackdrop backdrop;
    /**
     * Holds the player headers and rows; it is cleared and refilled on every show.
     */
    private LinearLayout list;
    /** The pref key waiting for a button press, or null. */
    private String armed;
    /** The key whose press was just stored; its release is swallowed so it clicks nothing. */
    private int swallowUp = KeyEvent.KEYCODE_UNKNOWN;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Same prefs file the game settings use, so the mappings live there under the pad_ and
        // pad2_ keys.
        preferences = getSharedPreferences(Settings.PREFERENCES, MODE_PRIVATE);
        TextView restore = ProUi.button(this, "Restore standard");
        restore.setOnClickListener(v -> restoreStandard());
        TextView done = ProUi.button(this, "Done");
        done.setOnClickListener(v -> finish());
        list = new LinearLayout(this);
        backdrop = ProUi.screen(this, "CONTROLS", "Map controller", "Tap an action, then press the "
                + "controller button for it. Back cancels.", list, restore, done);
        // Rows are built only after preferences and list are set, because row reads both.
        show();
    }

    @Override protected void onResume() {
        super.onResume();
        backdrop.resume();
    }

    @Override protected void onPause() {
        backdrop.pause();
        super.onPause();
    }

    /** Rebuilds both players' rows from the prefs. */
    private void show() {
        // Full rebuild: every show drops and recreates all rows, which is how the waiting
        // highlight moves after a tap or a stored press.
        list.removeAllViews();
        for (int player = 0; player < PREFIXES.length; player++) {
            TextView header = ProUi.text(this, "PLAYER " + (player + 1), 11f, 0xFFFFA04D,
                    ProUi.CONDENSED);
            header.setLetterSpacing(.14f);
            // Only the second player's header gets top padding, which separates it from the first
            // player's rows.
            header.setPadding(dp(4), dp(player == 0 ? 0 : 10), 0, dp(6));
            list.addView(header);
            for (String action : ACTIONS) list.addView(row(PREFIXES[player] + action, action));
        }
    }

    private View row(String key, String action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(8), dp(14), dp(8));
        // The row whose pref key is armed is drawn as waiting for a press.
        boolean waiting = key.equals(armed);
        String standard = standardSource(action);
        // A missing pref means the standard source. custom is true only when the stored value
        // differs from it, so storing the standard key again still shows as standard.
        String source = preferences.getString(key, standard);
        boolean custom = !standard.equals(source);
        row.setBackground(ProUi.outlined(waiting ? 0xFF1E1810 : 0xFF1A2030, dp(10),
                dp(waiting ? 2 : 1), waiting ? 0xFFFF7A1A : 0x1FFFFFFF));
        row.addView(ProUi.text(this, action.toUpperCase(Locale.ROOT), 14f, 0xFFF2F4F8,
                ProUi.DISPLAY), new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(ProUi.text(this, waiting ? "Press a button\u2026"
                : custom ? source : source + "  \u00b7  standard", 13f,
                waiting || custom ? 0xFFFFA04D : 0xFF9AA3B2, ProUi.REGULAR));
        row.setOnClickListener(v -> {
            // Tapping the armed row disarms it, and tapping any other row moves the arm there, so
            // at most one key waits at a time.
            armed = key.equals(armed) ? null : key;
            show();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(6);
        row.setLayoutParams(params);
        return row;
    }

    /** While an action waits, the next controller button becomes its source; Back cancels. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // The release of the key that was just stored, or that cancelled, is consumed here so it
        // does not reach the list and click a row.
        if (event.getAction() == KeyEvent.ACTION_UP && code == swallowUp) {
            swallowUp = KeyEvent.KEYCODE_UNKNOWN;
            return true;
        }
        // With nothing armed, or for any event other than a press, normal dispatch runs.
        if (armed == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // Back or Escape only disarms; nothing is stored.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            armed = null;
        } else if (sourceName(code) != null) {
            preferences.edit().putString(armed, sourceName(code)).apply();
            armed = null;
        } else {
            // Keys not in SOURCE_CODES go through normal dispatch, and the action stays armed.
            return super.dispatchKeyEvent(event);
        }
        // Remembers the handled key so that its matching release is swallowed above.
        swallowUp = code;
        show();
        return true;
    }

    /**
     * Returns the name at the same index in SOURCE_NAMES, or null for a key code that is not in
     * SOURCE_CODES.
     */
    private static String sourceName(int code) {
        for (int i = 0; i < SOURCE_CODES.length; i++) {
            if (SOURCE_CODES[i] == code) return SOURCE_NAMES[i];
        }
        return null;
    }

    /** Drops every stored mapping, so both players use the standard sources again. */
    private void restoreStandard() {
        // A single editor collects every removal, so they are applied together.
        SharedPreferences.Editor edit = preferences.edit();
        for (String prefix : PREFIXES) {
            for (String action : ACTIONS) edit.remove(prefix + action);
        }
        edit.apply();
        // Disarms any waiting row, so the rebuilt list shows none.
        armed = null;
        show();
    }

    private int dp(float value) {
        return ProUi.dp(this, value);
    }
}

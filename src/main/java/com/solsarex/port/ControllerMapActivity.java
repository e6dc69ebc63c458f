package com.solsarex.port;

import android.app.Activity;

/**
 * Controller mapping for players 1 and 2: each game action (the game's pad buttons) takes the
 * source, a controller key named as in KeyEvent without its KEYCODE_ prefix, stored under
 * pad_&lt;action&gt; / pad2_&lt;action&gt; in the app prefs.
 */
public class ControllerMapActivity extends Activity {

    private static final String[] ACTIONS = {
        "a", "b", "x", "y", "lb", "rb", "lt", "rt", "back", "start", "ls", "rs",
        "up", "down", "left", "right"};
    private static final String[] STANDARD = {
        "BUTTON_A", "BUTTON_B", "BUTTON_X", "BUTTON_Y", "BUTTON_L1", "BUTTON_R1", "BUTTON_L2",
        "BUTTON_R2", "BUTTON_SELECT", "BUTTON_START", "BUTTON_THUMBL", "BUTTON_THUMBR",
        "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT"};

    static String[] actionNames() {
        return ACTIONS.clone();
    }

    /** The source an action has until the player maps another one; "" for an unknown action. */
    static String standardSource(String action) {
        for (int i = 0; i < ACTIONS.length; i++) {
            if (ACTIONS[i].equals(action)) return STANDARD[i];
        }
        return "";
    }
}

/*
 * Robolectric tests of ControllerMapActivity. Clicking an action's row and then pressing a key
 * stores that key's name under a per-player preference and in the launch ini. Back cancels the
 * capture, and "Restore standard" removes the stored mapping. Player 1's keys use the "pad_"
 * prefix and player 2's use "pad2_".
 */
package com.solsarex.port;

import static com.solsarex.port.NetworkSettingsActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsarex.port.s4l.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ControllerMapActivityTest {

    /**
     * Sends a down and then an up event, a full press, as a device key would arrive.
     */
    private static void press(ControllerMapActivity screen, int code) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The row of an action for player 1 (0) or 2 (1): rows list player 1's actions first. */
    private static View row(View root, String label, int player) {
        // find gives the label; its parent is the row and that row's parent is the list. Player
        // 2's row for the same action sits actionNames().length + 1 children later: with 10
        // actions and LB at child 4, player 2's LB is child 15.
        View first = find(root, label);
        ViewGroup list = (ViewGroup) first.getParent().getParent();
        int index = list.indexOfChild((View) first.getParent());
        return list.getChildAt(index + player * (ControllerMapActivity.actionNames().length + 1));
    }

    @Test
    public void pressedButtonBecomesThePlayersSourceInTheLaunchIni() throws Exception {
        ControllerMapActivity screen = Robolectric.setupActivity(ControllerMapActivity.class);
        SharedPreferences prefs = screen.getSharedPreferences(Settings.PREFERENCES, 0);
        View root = screen.getWindow().getDecorView();
        row(root, "LB", 1).performClick();
        press(screen, KeyEvent.KEYCODE_BUTTON_R2);

        assertEquals("BUTTON_R2", prefs.getString("pad2_lb", null));
        assertNotNull(find(root, "BUTTON_R2"));
        Map<String, String> ini = NetworkSettingsActivityTest.launchIni();
        assertEquals("BUTTON_R2", ini.get("pad2_lb"));
        // Player 1's untouched LB still carries BUTTON_L1 alongside player 2's new key.
        assertEquals("BUTTON_L1", ini.get("pad_lb"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backCancelsAndRestoreBringsTheStandardBack() {
        ControllerMapActivity screen = Robolectric.setupActivity(ControllerMapActivity.class);
        SharedPreferences prefs = screen.getSharedPreferences(Settings.PREFERENCES, 0);
        View root = screen.getWindow().getDecorView();
        row(root, "A", 0).performClick();
        // Back while a row waits for a key writes nothing and does not finish the screen.
        press(screen, KeyEvent.KEYCODE_BACK);
        assertFalse(prefs.contains("pad_a"));
        assertFalse(screen.isFinishing());

        row(root, "A", 0).performClick();
        press(screen, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("BUTTON_B", prefs.getString("pad_a", null));
        // Restore removes pad_a rather than writing a value, and the row then shows the standard
        // key with a "· standard" suffix.
        find(root, "Restore standard").performClick();
        assertFalse(prefs.contains("pad_a"));
        assertNotNull(find(root, "BUTTON_A  \u00b7  standard"));
    }
}

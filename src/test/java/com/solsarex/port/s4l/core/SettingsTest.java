/*
 * Checks how Settings chooses presets and migrates stored choices, with a 1920x1080 screen
 * supplied. start() is called again within a test to act as a later launch. The cases cover the
 * first-run preset, carrying older keys into current ones, and raising particles and effects for
 * an old default set.
 */
package com.solsarex.port.s4l.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty and each
     * test begins as a first run.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);

    /** Builds the settings and migrates them the way the launcher does at start. */
    private Settings start() {
        Settings settings = new Settings(preferences, () -> new int[] {1920, 1080});
        // Read before the migrations, which can write keys, so a first run is not mistaken for a
        // later one.
        boolean firstRun = preferences.getAll().isEmpty();
        settings.migrateToNativeScale();
        settings.migrateOldChoices(firstRun);
        return settings;
    }

    @Test
    public void firstLaunchGetsTheLightPresetAndPresetsApplyOnce() {
        Settings settings = start();
        assertEquals(0, settings.currentPreset());
        assertEquals(30, settings.gameFps());

        // Preset 3 sets resScale to 60, and the second start keeps it.
        settings.applyPreset(3);
        start(); // later launches keep the choice
        assertEquals(3, settings.currentPreset());
        assertEquals(60, settings.resScale());

        // Moving one value off the preset's makes currentPreset -1, meaning no preset matches.
        settings.setResScale(61);
        assertEquals(-1, settings.currentPreset());
    }

    @Test
    public void olderChoicesAreCarriedIntoTheCurrentKeys() {
        preferences.edit()
                .putInt(Settings.KEY_RESOLUTION, 2)        // 960x540
                .putInt(Settings.KEY_PARTICLES_OLD, 3)
                .putInt(Settings.KEY_EFFECTS_OLD, 2)
                .putString(Settings.KEY_FPS2, "2")         // stored as text by an old menu
                .putInt(Settings.KEY_FSR_OLD, 1)
                .commit();

        Settings settings = start();

        // 960x540 against 1920x1080 is half, so resScale becomes 50 and the old resolution key is
        // removed.
        assertEquals(50, settings.resScale());
        assertFalse(preferences.contains(Settings.KEY_RESOLUTION));
        // Old particles 3 and effects 2 become 2 and 1, shadows end up at 1, and the text fps
        // choice 2 becomes level 5, which gameFps reads as 60.
        assertEquals(1, settings.number(Settings.KEY_SHADOWS, -1));
        assertEquals(2, settings.number(Settings.KEY_PARTICLES, -1));
        assertEquals(1, settings.number(Settings.KEY_EFFECTS, -1));
        assertEquals(5, settings.number(Settings.KEY_FPS, -1));
        assertEquals(60, settings.gameFps());
        assertEquals(1, settings.number(Settings.KEY_UPSCALING, -1));

        // Restoring the defaults leaves nothing for the next start to carry back.
        settings.clearChoices();
        start();
        assertFalse(preferences.contains(Settings.KEY_UPSCALING));
    }

    @Test
    public void anOldDefaultSetGetsMoreParticlesAndEffects() {
        preferences.edit()
                .putInt(Settings.KEY_NATIVE_SCALE, 25).putInt(Settings.KEY_SHADOWS, 0)
                .putInt(Settings.KEY_TEXTURES, 0).putInt(Settings.KEY_PARTICLES_OLD, 1)
                .putInt(Settings.KEY_EFFECTS_OLD, 0)
                .commit();

        Settings settings = start();

        // Here old particles 1 and effects 0, with the other old default values, become 2 and 1.
        assertEquals(2, settings.number(Settings.KEY_PARTICLES, -1));
        assertEquals(1, settings.number(Settings.KEY_EFFECTS, -1));
    }
}

/*
 * Settings reads and writes the game's menu choices in a SharedPreferences store and uses a Screen
 * callback for the display bounds. From these it derives clamped choice indices, the render size,
 * the engine frame rate and which preset the current values match. number and bool accept a stored
 * value of the wrong type, convert it and write it back under the expected type. The two migrate
 * methods move values from older keys into the current ones and fill a current key only when it is
 * absent, so choices the user has already saved are left alone. Name arrays are indexed by the
 * stored choice, and the parallel VALUES, SCALES, MULTIPLIERS and LEVELS arrays use the same
 * indices.
 */
package com.solsarex.port.s4l.core;

import android.content.SharedPreferences;

import java.util.Arrays;

public final class Settings {
    public static final String PREFERENCES = "naruto";
    public static final String MODULE = "storm4";

    public static final String KEY_GAME_DIRECTORY = "gameDirectory";
    public static final String KEY_GPU_DRIVER = "gpu_driver";
    public static final String KEY_MODULE = "module";
    public static final String KEY_RESOLUTION = "menu_resolution_pc2";
    public static final String KEY_FPS = "menu_game_fps4";
    static final String KEY_FPS2 = "menu_game_fps2";
    static final String KEY_FPS3 = "menu_game_fps3";
    static final String KEY_FPS_OLD = "menu_game_fps";
    static final String KEY_FPS_TESTE = "s4_game_fps3";
    public static final String KEY_ASPECT = "menu_aspect";
    public static final String KEY_UPSCALING = "s4_upscaling";
    static final String KEY_FSR_OLD = "menu_fsr2";
    public static final String KEY_STATS = "menu_stats";
    public static final String KEY_SHADOWS = "menu_shadows";
    public static final String KEY_TEXTURES = "menu_textures";
    public static final String KEY_PARTICLES = "menu_particles5";
    static final String KEY_PARTICLES_OLD = "menu_particles4";
    public static final String KEY_EFFECTS = "menu_effects3";
    static final String KEY_EFFECTS_OLD = "menu_effects2";
    public static final String KEY_FG_QUALITY = "s4_lsfg_quality";
    public static final String KEY_FRAMEGEN = "menu_framegen";
    static final String KEY_FRAMEGEN_MODE_OLD = "menu_framegen_mode";
    public static final String KEY_FRAMEGEN_PLAYING = "framegen_playing";

    static final String KEY_START_20 = "s4_inicio_20";
    static final String KEY_DEFAULTS_0846 = "s4_padroes_0846";
    static final String KEY_DEFAULTS_0919 = "s4_padroes_0919";
    static final String KEY_DEFAULTS_0927 = "s4_padroes_0927";
    static final String KEY_DRIVER_DEFAULT_DONE = "s4_driver_default_turnip";

    public static final String KEY_RENDER_ASPECT = "render_aspect";
    public static final String KEY_RENDER_LABEL = "s4_render_label";
    public static final String KEY_SCREEN_HZ = "screen_hz";
    public static final String KEY_ONLINE_NAME = "s4_online_name";
    public static final String KEY_TOUCH_STYLE = "s4_touch_style";

    public static final int ONLINE_NAME_MAX = 20;
    public static final String ONLINE_NAME_DEFAULT = "Shadow";

    /**
     * Null gives an empty string, not ONLINE_NAME_DEFAULT. Surrogates are dropped, so any
     * character outside the Basic Multilingual Plane vanishes entirely. Runs of control
     * characters, spaces and no-break spaces collapse to one space, for example "  Ab\t\tC "
     * becomes "Ab C".
     */
    public static String cleanOnlineName(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isSurrogate(c) || c == 0x7f || c == 0xfffd) continue;
            // The flag is set only after visible output exists, so leading whitespace is dropped.
            // A space is written only before the next visible character, so trailing whitespace
            // never appears.
            if (c <= 0x20 || c == 0xa0) {
                space = out.length() > 0;
            } else {
                if (space) {
                    out.append(' ');
                    space = false;
                }
                out.append(c);
            }
        }
        // The cut can end on the single space placed before a word, and trim removes it, so a
        // capped name may be shorter than 20 characters.
        if (out.length() > ONLINE_NAME_MAX) return out.substring(0, ONLINE_NAME_MAX).trim();
        return out.toString();
    }

    /**
     * These defaults are indices into the name arrays below, so FPS_DEFAULT 2 selects "30" and
     * SCREEN_DEFAULT 1 selects Wide.
     */
    public static final int FPS_DEFAULT = 2;
    public static final int SCREEN_DEFAULT = 1;
    public static final boolean STATS_DEFAULT = true;
    public static final int SHADOW_DEFAULT = 0;
    public static final int TEXTURES_DEFAULT = 0;
    public static final int PARTICLE_DEFAULT = 2;
    public static final int EFFECTS_DEFAULT = 1;

    public static final int RES_SCALE_MIN = 25;
    public static final int RES_SCALE_MAX = 200;
    /**
     * The default equals the minimum, so a missing key renders at a quarter of native height.
     */
    public static final int RES_SCALE_DEFAULT = 25;
    public static final String KEY_NATIVE_SCALE = "s4_native_scale";
    /**
     * Only migrateToNativeScale reads this table, and it uses just the height of the old index.
     */
    static final int[][] RESOLUTION_SIZES = {
        {640, 360}, {854, 480}, {960, 540}, {1280, 720},
        {1600, 900}, {1920, 1080}, {2560, 1440}, {3840, 2160}
    };

    public static final int SCREEN_WIDE = 1;

    /**
     * The stored index goes to gameFps, where indices 0 to 2 run the engine at 30 and 3 to 5 at
     * 60.
     */
    public static final String[] FPS_NAMES = {"20", "24", "30", "40", "50", "60"};
    public static final String[] SCREEN_NAMES = {"16:9", "Wide"};
    public static final String[] UPSCALING_NAMES = {"Normal", "FSR"};
    public static final String[] SHADOW_NAMES = {"Off", "Medium", "High", "Ultra"};
    static final String[] SHADOW_VALUES = {"desligada", "muito_baixa", "baixa", "cheia"};
    public static final String[] TEXTURE_NAMES = {"Medium", "Ultra"};
    static final String[] TEXTURE_VALUES = {"metade", "cheia"};
    public static final String[] PARTICLE_NAMES = {"Medium", "High", "Ultra"};
    /**
     * The first two particle levels share one value and differ only in their entry in
     * PARTICLE_SCALES.
     */
    static final String[] PARTICLE_VALUES = {"poucas", "poucas", "ligadas"};
    static final String[] PARTICLE_SCALES = {"0.125", "0.3333", "1"};
    public static final String[] EFFECT_NAMES = {"Light", "Full"};
    static final String[] EFFECT_VALUES = {"d2f10d860a2f,f04f61d75c55", ""};
    public static final String[] TOUCH_STYLE_NAMES = {"Shinobi", "Classic"};

    /** Frame generation choices and their multipliers. */
    public static final String[] FRAMEGEN_NAMES = {"Off", "2x", "3x", "4x"};
    /**
     * The entry at index i is i + 1, read through framegenChoice.
     */
    static final int[] FRAMEGEN_MULTIPLIERS = {1, 2, 3, 4};

    public static final boolean FRAMEGEN_AVAILABLE = false;
    public static final String FRAMEGEN_PENDING = "Em andamento";
    /** Longer text shown for the pending framegen entry. */
    public static final String FRAMEGEN_PENDING_DETAIL =
            "Em andamento: o gerar quadros está desligado nesta versão.";

    public static final String[] FG_QUALITY_NAMES = {"Recommended", "High", "Ultra"};
    /**
     * Parallel to FG_QUALITY_NAMES by index.
     */
    static final int[] FG_QUALITY_LEVELS = {3, 4, 7};

    public static final String[] PRESET_NAMES = {"Light", "Medium", "High", "Ultra"};
    /** scale, shadow, texture, particle, effects, fps(-1 = keep). */
    static final int[][] PRESETS = {
        {35, 0, 0, 0, 0, 1},
        {40, 1, 0, 1, 0, 2},
        {50, 2, 1, 1, 0, 2},
        {60, 3, 1, 2, 1, 2}
    };

    /**
     * Implementations return at least two values, width and height in either orientation, because
     * callers take the larger and smaller of the first two.
     */
    public interface Screen { int[] bounds(); }

    private final SharedPreferences preferences;
    private final Screen screen;

    public Settings(SharedPreferences preferences, Screen screen) {
        this.preferences = preferences;
        this.screen = screen;
    }

    public SharedPreferences preferences() { return preferences; }

    /**
     * Clamps into 0..count-1, so a stored 9 with count 6 gives 5 and a negative value gives 0. A
     * count of at least one is needed for the result to be a valid index.
     */
    public int choice(String key, int count, int fallback) {
        int value = number(key, fallback);
        return Math.max(0, Math.min(count - 1, value));
    }

    /**
     * getInt throws ClassCastException when the key holds another type. The raw value is then
     * converted: Boolean to 1 or 0, Number through intValue, which truncates, and String after
     * trim, so "3 " gives 3. Anything else gives the fallback.
     */
    public int number(String key, int fallback) {
        try {
            return preferences.getInt(key, fallback);
        } catch (ClassCastException e) {
            Object old = preferences.getAll().get(key);
            int value = fallback;
            if (old instanceof Boolean) value = ((Boolean) old) ? 1 : 0;
            else if (old instanceof Number) value = ((Number) old).intValue();
            else if (old instanceof String) {
                try { value = Integer.parseInt(((String) old).trim()); }
                catch (NumberFormatException ignored) {}
            }
            // The converted value, or the fallback, replaces the old entry as an int, so later
            // reads take the plain getInt path.
            preferences.edit().putInt(key, value).apply();
            return value;
        }
    }

    /**
     * Integer is true when non-zero, and String is true for "1" or "true" in any case. Other
     * types, such as Long or Float, give the fallback, which is then written back as a boolean.
     */
    public boolean bool(String key, boolean fallback) {
        try {
            return preferences.getBoolean(key, fallback);
        } catch (ClassCastException e) {
            Object old = preferences.getAll().get(key);
            boolean value = fallback;
            if (old instanceof Integer) value = ((Integer) old).intValue() != 0;
            else if (old instanceof String) value = old.equals("1") || ((String) old).equalsIgnoreCase("true");
            preferences.edit().putBoolean(key, value).apply();
            return value;
        }
    }

    /** The Resolution slider, 25..200 (%). */
    public int resScale() {
        // Clamps on read without rewriting the stored value.
        int stored = number(KEY_NATIVE_SCALE, RES_SCALE_DEFAULT);
        return Math.max(RES_SCALE_MIN, Math.min(RES_SCALE_MAX, stored));
    }

    public void setResScale(int scale) {
        preferences.edit().putInt(KEY_NATIVE_SCALE,
                Math.max(RES_SCALE_MIN, Math.min(RES_SCALE_MAX, scale))).apply();
    }

    /** The display's native buffer size, long edge first. */
    public int[] nativeSize() {
        // The result does not depend on orientation. A zero or negative edge falls back to 1920 by
        // 1080.
        int[] raw = screen.bounds();
        int larger = Math.max(raw[0], raw[1]);
        int smaller = Math.min(raw[0], raw[1]);
        if (larger <= 0 || smaller <= 0) return new int[] {1920, 1080};
        return new int[] {larger, smaller};
    }

    /** Long edge over short edge of the screen, 16:9 when unknown. */
    public float screenAspect() {
        int[] raw = screen.bounds();
        int width = Math.max(raw[0], raw[1]);
        int height = Math.min(raw[0], raw[1]);
        return height > 0 ? (float) width / height : 16f / 9f;
    }

    /** {width, height, stretch}: the render is the native screen at the scale
     *  percent. stretch is 1 when Wide is chosen on a screen wider than 16:9;
     *  otherwise the width follows a 16:9 shape. */
    public int[] renderSize() { return renderSize(resScale()); }

    /**
     * The threshold sits 0.01 above 16:9, so only screens clearly wider than 16:9 get a wide
     * render. For example, with a 2400x1080 screen at 50 percent, height = 2*round(270) = 540.
     * Wide gives width 2*round(600) = 1200, and 16:9 gives 2*round(480) = 960.
     */
    public int[] renderSize(int scale) {
        boolean wide = choice(KEY_ASPECT, SCREEN_NAMES.length, SCREEN_DEFAULT) == SCREEN_WIDE
                && screenAspect() > 1.7877778f;

        int[] nat = nativeSize();
        int height = Math.max(2, 2 * Math.round(nat[1] * scale / 200f));
        // Sizes are snapped to even numbers.
        int width = wide
                ? Math.max(2, 2 * Math.round(nat[0] * scale / 200f))
                : 2 * Math.round(height * 16f / 9f / 2f);
        return new int[] {width, height, wide ? 1 : 0};
    }

    public int gameFps() {
        // Indices 3 to 5, meaning 40, 50 and 60, give 60. Every lower choice gives 30.
        return choice(KEY_FPS, FPS_NAMES.length, FPS_DEFAULT) >= 3 ? 60 : 30;
    }

    /**
     * framegenChoice returns 0, so this is 1.
     */
    public int framegenMultiplier() { return FRAMEGEN_MULTIPLIERS[framegenChoice()]; }

    /** Frame generation is off in this version. */
    public int framegenChoice() {
        return 0;
    }

    /** 0..3, or -1 when nothing matches, which is what should show once the user
     *  has moved a slider. */
    public int currentPreset() {
        int[] current = {resScale(), number(KEY_SHADOWS, SHADOW_DEFAULT),
                number(KEY_TEXTURES, TEXTURES_DEFAULT),
                number(KEY_PARTICLES, PARTICLE_DEFAULT),
                number(KEY_EFFECTS, EFFECTS_DEFAULT)};
        int fps = choice(KEY_FPS, FPS_NAMES.length, FPS_DEFAULT);
        for (int i = 0; i < PRESETS.length; i++) {
            // copyOf drops the fps column. A negative fps column would match any stored fps.
            if (Arrays.equals(Arrays.copyOf(PRESETS[i], 5), current)
                    && (PRESETS[i][5] < 0 || fps == PRESETS[i][5])) return i;
        }
        return -1;
    }

    /**
     * The index must be 0 to 3, or the array access throws. All values go through one editor with
     * a single apply.
     */
    public void applyPreset(int index) {
        int[] preset = PRESETS[index];
        SharedPreferences.Editor edit = preferences.edit()
                .putInt(KEY_NATIVE_SCALE, preset[0])
                .putInt(KEY_SHADOWS, preset[1])
                .putInt(KEY_TEXTURES, preset[2])
                .putInt(KEY_PARTICLES, preset[3])
                .putInt(KEY_EFFECTS, preset[4]);
        if (preset[5] >= 0) edit.putInt(KEY_FPS, preset[5]);
        edit.apply();
    }

    /** Forget the menu choices so defaults take over next launch. */
    public void clearChoices() {
        // Old keys are removed as well, so migrateOldChoices cannot rebuild current values from
        // leftovers. The one-time flags stay, so the default generations are not applied again and
        // the store is not empty, which means firstLaunch stays false.
        preferences.edit()
                .remove(KEY_NATIVE_SCALE).remove(KEY_FPS).remove(KEY_FPS3)
                .remove(KEY_FPS2).remove(KEY_FPS_OLD).remove(KEY_ASPECT)
                .remove(KEY_UPSCALING).remove(KEY_FSR_OLD).remove(KEY_STATS).remove(KEY_SHADOWS)
                .remove(KEY_TEXTURES).remove(KEY_PARTICLES).remove(KEY_PARTICLES_OLD)
                .remove(KEY_EFFECTS).remove(KEY_EFFECTS_OLD)
                .remove(KEY_FRAMEGEN).remove(KEY_FG_QUALITY)
                .apply();
    }

    /** Turns the old fixed resolution choice into a percentage of the native
     *  height, and drops the old key. */
    public void migrateToNativeScale() {
        // Runs only once, while the old key exists and the new one does not.
        if (preferences.contains(KEY_NATIVE_SCALE)
                || !preferences.contains(KEY_RESOLUTION)) return;
        int oldIndex = Math.max(0, Math.min(RESOLUTION_SIZES.length - 1,
                number(KEY_RESOLUTION, 2)));
        int oldHeight = RESOLUTION_SIZES[oldIndex][1];
        // The old height becomes a percentage of native height. For example, old index 3 (720) on
        // a 1080 screen gives round(66.67) = 67, and on a 1440 screen gives 50. nativeSize never
        // returns zero, so the division is defined.
        int scale = Math.round(oldHeight * 100f / nativeSize()[1]);
        preferences.edit()
                .putInt(KEY_NATIVE_SCALE, Math.max(RES_SCALE_MIN, Math.min(RES_SCALE_MAX, scale)))
                .remove(KEY_RESOLUTION)
                .apply();
    }

    /** Carry useful values from older menus into this one. Each default
     *  generation is applied once, marked by its own flag. */
    public void migrateOldChoices() { migrateOldChoices(preferences.getAll().isEmpty()); }

    /**
     * Each flagged block is staged in one editor and applied at the end. contains and number read
     * only stored values, so puts made earlier in this pass are not visible to the checks that
     * follow.
     */
    public void migrateOldChoices(boolean firstLaunch) {
        SharedPreferences.Editor edit = preferences.edit();

        // A first launch is seeded with the Light preset, including fps index 1. Otherwise only
        // the flag is set.
        if (!preferences.getBoolean(KEY_START_20, false)) {
            if (firstLaunch) {
                int[] preset = PRESETS[0];
                edit.putInt(KEY_NATIVE_SCALE, preset[0])
                        .putInt(KEY_SHADOWS, preset[1])
                        .putInt(KEY_TEXTURES, preset[2])
                        .putInt(KEY_PARTICLES, preset[3])
                        .putInt(KEY_EFFECTS, preset[4])
                        .putInt(KEY_FPS, preset[5]);
            }
            edit.putBoolean(KEY_START_20, true);
        }

        if (!preferences.getBoolean(KEY_DEFAULTS_0846, false)) {
            // Only existing installs fill missing old keys.
            if (!firstLaunch) {
                if (!preferences.contains(KEY_NATIVE_SCALE)) edit.putInt(KEY_NATIVE_SCALE, 50);
                if (!preferences.contains(KEY_SHADOWS)) edit.putInt(KEY_SHADOWS, 1);
                if (!preferences.contains(KEY_PARTICLES_OLD)) edit.putInt(KEY_PARTICLES_OLD, 1);
                if (!preferences.contains(KEY_EFFECTS_OLD)) edit.putInt(KEY_EFFECTS_OLD, 2);
            }
            edit.putBoolean(KEY_DEFAULTS_0846, true);
        }

        // Since the 0846 block's puts are not yet visible to contains, both blocks can stage the
        // same key. The later put wins: with no old particles key, 1 is replaced by
        // PARTICLE_DEFAULT 2.
        if (!preferences.getBoolean(KEY_DEFAULTS_0919, false)) {
            if (!firstLaunch) {
                if (!preferences.contains(KEY_PARTICLES_OLD)) edit.putInt(KEY_PARTICLES_OLD, PARTICLE_DEFAULT);
                if (!preferences.contains(KEY_EFFECTS_OLD)) edit.putInt(KEY_EFFECTS_OLD, EFFECTS_DEFAULT);
            }
            edit.putBoolean(KEY_DEFAULTS_0919, true);
        }

        if (!preferences.getBoolean(KEY_DEFAULTS_0927, false)) {
            // -1 marks a missing key, so an absent value never matches a default set.
            int scale = number(KEY_NATIVE_SCALE, -1);
            int shadow = number(KEY_SHADOWS, -1);
            int texture = number(KEY_TEXTURES, -1);
            int particle = number(KEY_PARTICLES_OLD, -1);
            int effect = number(KEY_EFFECTS_OLD, -1);
            // Raise particles (and effects) when the stored values still match an
            // old default set.
            if (scale == 25 && shadow == 0 && texture == 0 && particle == 1 && effect == 0) {
                edit.putInt(KEY_PARTICLES_OLD, 3).putInt(KEY_EFFECTS_OLD, 2);
            } else if (scale == 45 && shadow == 1 && texture == 0 && particle == 1 && effect == 1) {
                edit.putInt(KEY_PARTICLES_OLD, 3);
            }
            edit.putBoolean(KEY_DEFAULTS_0927, true);
        }

        // Any positive old value selects FSR (1).
        if (!preferences.contains(KEY_UPSCALING) && preferences.contains(KEY_FSR_OLD)) {
            edit.putInt(KEY_UPSCALING, number(KEY_FSR_OLD, 0) > 0 ? 1 : 0);
        }
        // An old value of 2 becomes 1 and anything else 0, and the source key is removed.
        if (preferences.contains(KEY_FPS_TESTE)) {
            int oldFps = number(KEY_FPS_TESTE, 1);
            edit.putInt(KEY_FPS_OLD, oldFps == 2 ? 1 : 0).remove(KEY_FPS_TESTE);
        }
        // Applied here so that the contains and number calls below see the values staged above,
        // because apply updates the in-memory store at once.
        edit.apply();

        // Old index 2 or higher becomes Full (1), and lower becomes Light (0).
        if (!preferences.contains(KEY_EFFECTS) && preferences.contains(KEY_EFFECTS_OLD)) {
            int oldIndex = number(KEY_EFFECTS_OLD, 2);
            preferences.edit().putInt(KEY_EFFECTS, oldIndex >= 2 ? 1 : 0).apply();
        }
        // Each fps conversion applies at once and is guarded by the absence of KEY_FPS, so only
        // the first old key found, checked in the order FPS3, FPS2, then FPS_OLD, is converted.
        // Here the old index plus one is clamped to 1..5, so 2 becomes 3, which is 40.
        if (!preferences.contains(KEY_FPS) && preferences.contains(KEY_FPS3)) {
            int oldIndex = number(KEY_FPS3, 1);
            preferences.edit().putInt(KEY_FPS, Math.max(1, Math.min(5, oldIndex + 1))).apply();
        }
        if (!preferences.contains(KEY_FPS) && preferences.contains(KEY_FPS2)) {
            int oldIndex = number(KEY_FPS2, 1);
            // 2 maps to 5 (60), 0 to 1 (24), and anything else to 2 (30).
            preferences.edit().putInt(KEY_FPS, oldIndex == 2 ? 5 : oldIndex == 0 ? 1 : 2).apply();
        }
        if (!preferences.contains(KEY_FPS) && preferences.contains(KEY_FPS_OLD)) {
            int oldIndex = number(KEY_FPS_OLD, 0);
            // 1 maps to 5 (60), and anything else to 2 (30).
            preferences.edit().putInt(KEY_FPS, oldIndex == 1 ? 5 : 2).apply();
        }
        if (!preferences.contains(KEY_PARTICLES) && preferences.contains(KEY_PARTICLES_OLD)) {
            int oldIndex = number(KEY_PARTICLES_OLD, 3);
            // The old index shifts down by one, clamped to 0..2, so 3 becomes Ultra (2) and 1
            // becomes Medium (0).
            preferences.edit().putInt(KEY_PARTICLES, Math.max(0, Math.min(2, oldIndex - 1))).apply();
        }
    }
}

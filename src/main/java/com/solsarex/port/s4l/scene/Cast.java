/*
 * Holds the fixed table of menu entries and maps four-letter character codes to display names,
 * per-code framing tunes and a lit environment. Lookups go either by entry id (entry, index) or by
 * code; nameOf and tuneOf both treat the last three letters of a code as its family. tuneOf fills
 * a static cache that the static block seeds, so the tunes it hands out are shared, mutable
 * objects. environment starts from Environment.of for the entry's element, or from the desert
 * build when the element is ELEMENT_SAND, then rotates, tints and optionally softens the result.
 */
package com.solsarex.port.s4l.scene;

import com.solsarex.port.s4l.gl.Environment;
import com.solsarex.port.s4l.gl.GlUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The menu's entries, their characters and the per-character framing tunes.
 */
final class Cast {

    private Cast() {}

    /** A menu entry: its element, accent colour (ARGB), description and character codes. */
    static final class Entry {
        final String id;
        /**
         * element picks the base environment, and the value 100 equals ELEMENT_SAND; accent is
         * packed ARGB, and environment() drops its alpha byte.
         */
        final int element, accent;
        final String[] codes;
        final String about;

        Entry(String id, int element, int accent, String about, String... codes) {
            this.id = id;
            this.element = element;
            this.accent = accent;
            this.about = about;
            this.codes = codes;
        }
    }

    /**
     * Array order defines the positions that index() returns; the "driver" entry uses element 100,
     * so environment() builds it with sand().
     */
    static final Entry[] ENTRIES = {
        new Entry("jogar",       0,   0xFFFF7A1A, "Naruto / leaves", "2nrt", "7nrt", "6nrt", "2skr"),
        new Entry("online",      4,   0xFF2BD9C4, "Jiraiya / electricity", "2jry", "2tnd", "2skr"),
        new Entry("graficos",    1,   0xFF8A6BFF, "Sasuke / lightning", "5ssk", "3ssk", "2ssk"),
        new Entry("desempenho",  2,   0xFFFFD23A, "Minato / flash", "3mnt", "3mnv", "2skr"),
        new Entry("tela",        3,   0xFFE0263C, "Itachi / crows", "2itc", "3itc"),
        new Entry("controles",   4,   0xFF3AA8FF, "Kakashi / electricity", "2kks", "3kks", "6kks"),
        new Entry("mods",        5,   0xFFA05BE0, "Orochimaru / purple", "2orc", "4orc"),
        new Entry("save",        6,   0xFF6FCB4A, "Hashirama / wood", "3hsm", "4hsm", "2tnd"),
        new Entry("driver",      100, 0xFFE9B04E, "Gaara / sand", "2gar", "3gar", "7gar"),
        new Entry("sistema",     7,   0xFFE23B2E, "Madara / embers", "3mdr", "5mdr", "2jry")
    };

    static final String FALLBACK = "2nrt";

    /** Display names keyed by the last three letters of a character code. */
    private static final String[][] NAMES = {
        {"nrt", "NARUTO UZUMAKI"}, {"nrx", "NARUTO UZUMAKI"},
        {"ssk", "SASUKE UCHIHA"},  {"ssy", "SASUKE UCHIHA"},
        {"mnt", "MINATO NAMIKAZE"},{"mnv", "MINATO NAMIKAZE"},
        {"itc", "ITACHI UCHIHA"},  {"kks", "KAKASHI HATAKE"},
        {"orc", "OROCHIMARU"},     {"hsm", "HASHIRAMA SENJU"},
        {"mdr", "MADARA UCHIHA"},  {"tnd", "TSUNADE"},
        {"jry", "JIRAIYA"},        {"skr", "SAKURA HARUNO"},
        {"gar", "GAARA"}
    };

    /**
     * Matches on the last three letters only, so any leading character works: "5ssk" and "2ssk"
     * both give the "ssk" name. Returns null for null, for a length other than four, or for an
     * unlisted family.
     */
    static String nameOf(String code) {
        if (code == null || code.length() != 4) return null;
        String fam = code.substring(1);
        for (String[] n : NAMES) if (n[0].equals(fam)) return n[1];
        return null;
    }

    /** Per-likeness tunes keyed by full code; anything unknown rides its family's tune. */
    private static final HashMap<String, Tune> TUNES = new HashMap<>();
    /**
     * Only ever copied, never returned, so callers that edit a returned tune cannot change the
     * defaults.
     */
    private static final Tune DEFAULT = new Tune();

    /**
     * Registers a fresh default tune under code, replacing any earlier one, and returns it so the
     * static block can override fields.
     */
    private static Tune tune(String code) {
        Tune t = new Tune(); TUNES.put(code, t); return t;
    }

    /**
     * Falls back in two steps. Example: "3ssk" has no tune of its own, so it copies the "5ssk"
     * tune (sectionRole 4, hairBand 0.55). "3mnv" finds no key ending in "mnv" ("3mnt" ends in
     * "mnt"), so it gets a copy of DEFAULT.
     */
    static Tune tuneOf(String code) {
        Tune t = TUNES.get(code);
        if (t != null) return t;
        /* unknown code: copy the tune of a code sharing its last three letters */
        String fam = code != null && code.length() == 4 ? code.substring(1) : "";
        for (Map.Entry<String, Tune> e : TUNES.entrySet())
            if (e.getKey().substring(1).equals(fam)) { t = e.getValue().copy(); t.entranceSeek = 0f; break; }
        if (t == null) t = DEFAULT.copy();
        // Caching the result means later calls for the same code return this same object,
        // including any edits a caller makes to it.
        TUNES.put(code, t);
        return t;
    }

    static {
        // Runs after TUNES and DEFAULT are initialised only because they are declared above this
        // block. Static initialisers run in text order, so moving them below would leave TUNES
        // null here.
        Tune nrt = tune("2nrt"); nrt.hairBand = 0.22f; nrt.yaw = 4f;
        Tune ssk = tune("5ssk"); ssk.sectionRole = 4; ssk.hairBand = 0.55f; ssk.bustDrop = 0.01f;
        Tune mt = tune("3mnt");
        mt.menuRole = 11; mt.sectionRole = 11; mt.pick = false; mt.blows = false;
        mt.hairBand = 0.20f; mt.entranceSeek = 0.36f; mt.width = 0.60f;
        Tune it = tune("2itc"); it.hairBand = 0.50f; it.width = 0.50f;
        Tune kks = tune("2kks"); kks.hairBand = 0.30f; kks.top = 1.10f;
        Tune orc = tune("2orc"); orc.menuRole = 11; orc.hairBand = 0.60f;
        tune("3hsm").hairBand = 0.55f;
        Tune mdr = tune("3mdr"); mdr.hairBand = 0.50f; mdr.width = 0.58f;
        Tune gar = tune("2gar"); gar.hairBand = 0.30f; gar.width = 0.60f;
        tune("2tnd").hairBand = 0.30f;
        Tune jry = tune("2jry"); jry.hairBand = 0.15f; jry.top = 1.12f; jry.width = 0.62f;
        tune("2skr").hairBand = 0.35f;
    }

    /**
     * Field defaults apply to every code not overridden in the static block.
     */
    static final class Tune {
        float turn, yaw, bustDrop;
        float hairBand = 0.50f;
        float lookAt = 0.70f;
        float entranceSeek;
        int menuRole = 4, sectionRole = 10;
        boolean pick = true, blows = true;
        float width = 0.52f, top = 1.06f, bust = 1.0f;

        /**
         * Copies every field one by one, so a field added to Tune must also be added here or
         * copies will silently fall back to the default.
         */
        Tune copy() {
            Tune t = new Tune();
            t.turn = turn; t.yaw = yaw; t.hairBand = hairBand; t.lookAt = lookAt;
            t.entranceSeek = entranceSeek; t.menuRole = menuRole;
            t.sectionRole = sectionRole; t.pick = pick; t.blows = blows;
            t.width = width; t.top = top; t.bustDrop = bustDrop; t.bust = bust;
            return t;
        }
    }

    /**
     * Linear scan that returns the first match, or null for an unknown id.
     */
    static Entry entry(String id) {
        for (Entry e : ENTRIES) if (e.id.equals(id)) return e;
        return null;
    }

    /**
     * Position of id in ENTRIES, or -1 when it is absent.
     */
    static int index(String id) {
        for (int i = 0; i < ENTRIES.length; i++) if (ENTRIES[i].id.equals(id)) return i;
        return -1;
    }

    /**
     * After GlUtil.linear fills d from the packed colour, the first three components are scaled by
     * mul, so values such as 9.0 give light brighter than 1.
     */
    private static void rgb(float[] d, int rgb, float mul) {
        GlUtil.linear(rgb, d);
        d[0] *= mul; d[1] *= mul; d[2] *= mul;
    }

    /**
     * The entry's environment, with sun and shadow turned to the given base angle,
     * the entry's accent applied, and softened for the pause and dim variants.
     */
    static Environment environment(Entry entry, boolean pause, float base, boolean dim) {
        Environment env = entry.element == ELEMENT_SAND ? sand() : Environment.of(entry.element);
        /* turn sun and shadow together so the sun sits at a fixed offset from base */
        float turn = -base + (pause ? 3f : 5f) - env.sunAzimuth;
        env.sunAzimuth += turn;
        env.shadowAzimuth += turn;
        rgb(env.accent, entry.accent & 0xffffff, 1f);
        if (pause) {
            // These factors stack with the dim ones below, so pause plus dim leaves gloss at 0.72
            // × 0.30 = 0.216 of its value.
            env.gloss *= 0.72f;
            env.inkStrength *= 0.80f;
        }
        /* dim: floor follows the normalised horizon, shadows and reflections fade */
        if (dim) {
            // The 1e-3 keeps the division below finite when the horizon is black.
            float key = Math.max(env.horizon[0], Math.max(env.horizon[1], env.horizon[2])) + 1e-3f;
            for (int i = 0; i < 3; i++) {
                // Maps the horizon's brightest channel to about 0.5 and black to 0.2. Example:
                // horizon (0.8, 0.4, 0.2) gives key 0.801 and floor about (0.50, 0.35, 0.27).
                env.floor[i] = 0.2f + env.horizon[i] * 0.30f / key;
                env.shadowTint[i] *= 0.30f;
                // Raises ground ambient to at least 0.30 and never lowers it.
                env.ambientGround[i] = Math.max(env.ambientGround[i], 0.30f);
            }
            env.gloss *= 0.30f;
            env.inkStrength *= 0.35f;
            env.ripple *= 0.5f;
        }
        return env;
    }

    /** Element id that selects the custom desert environment. */
    static final int ELEMENT_SAND = 100;

    /** A desert environment built on top of element 2. */
    private static Environment sand() {
        // Fields not set below keep the values of element 2.
        Environment m = Environment.of(2);
        m.name = "areia";
        rgb(m.zenith,     0x2b3f7a, 1.00f);
        rgb(m.horizon,    0xf0b070, 1.00f);
        rgb(m.haze,       0xffd9a0, 0.90f);
        m.sunAzimuth = -16f; m.sunElevation = 11f;
        rgb(m.sunLight,   0xffcf8a, 9.0f);
        m.sunSize = 3.6f; m.sunGlow = 1.5f; m.stars = 0.05f;
        rgb(m.cloudLit,   0xffd9a8, 1.20f);
        rgb(m.cloudDark,  0x7a5a78, 1.00f);
        m.cloudCover = 0.30f; m.cloudSoft = 0.16f; m.cloudScale = 1.5f;
        m.cloudSpeed = 1.30f;
        rgb(m.ridgeColor, 0x5a3520, 1.00f);
        m.ridgeHeight = 0.085f; m.ridgeFreq = 1.5f; m.ridgeJag = 0.30f;
        m.ridgeSeed = 0.41f;
        m.rays = 0.8f; m.fogDensity = 0.016f;
        rgb(m.floor,      0x2e1d12, 1.00f);
        rgb(m.ink,        0xe9b04e, 1.00f);
        m.gloss = 0.55f; m.inkStrength = 0.6f; m.ripple = 0.6f;
        m.keyAzimuth = 34f; m.keyElevation = 40f;
        rgb(m.keyLight,   0xfff2de, 1.15f);
        rgb(m.rimLight,   0xffb45a, 2.40f);
        rgb(m.ambientSky, 0x9a86a8, 0.55f);
        rgb(m.ambientGround, 0xa87a4a, 0.40f);
        rgb(m.shadowTint, 0x4a3448, 1.00f);
        // Shadow azimuth equals the sun azimuth here, so after environment() turns both together
        // they stay aligned.
        m.shadowAzimuth = -16f; m.shadowElevation = 42f;
        m.tintShadows[0] = 0.93f; m.tintShadows[1] = 0.90f; m.tintShadows[2] = 1.00f;
        m.tintHighlights[0] = 1.00f; m.tintHighlights[1] = 0.97f; m.tintHighlights[2] = 0.90f;
        m.saturation = 1.06f; m.bloom = 0.6f; m.bloomThreshold = 0.95f;
        m.vignette = 0.6f;
        rgb(m.particleA,  0xe9b46a, 1.00f);
        rgb(m.particleB,  0xffe2b0, 1.00f);
        m.wind = 1.5f;
        return m;
    }
}

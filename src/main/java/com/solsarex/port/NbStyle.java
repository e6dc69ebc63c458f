/*
 * Keeps one global mode switch, a palette that follows it, and colour arithmetic on packed ARGB
 * ints. setMode writes the mode-dependent static colours, and the static block runs it once with
 * CONNECTIONS so those fields are filled before any read. dataFolder, assetName and suffix read
 * the same mode field, so all three change together with the palette. Theme holds ten colours per
 * game, and set(a, b, t) runs each through blend so a caller can crossfade one theme into another
 * frame by frame.
 */
package com.solsarex.port;

/**
 * Palette + per-mode data-dir resolution. ARGB ints.
 *
 * Mode 1 (REVOLUTION) uses folder data_revolution/ and asset set
 * "revolution"; mode 0 (CONNECTIONS) uses data/ and asset set "connections".
 * THEMES holds one colour set per game.
 */
final class NbStyle {
    /**
     * Other classes read this directly, so change it only through setMode or the palette and the
     * folder names will disagree.
     */
    static int mode = 0;

    static final int CONNECTIONS = 0;   // mode id
    static final int REVOLUTION = 1;    // mode id

    // fixed colours, the same in both modes
    static final int VOID = 0xFF0B0A12;
    static final int TRACK1 = 0xFF221C2C;
    static final int TRACK2 = 0xFF120F18;
    static final int TRACK_EDGE = 0xFF3B2D44;
    static final int TRIGGER = 0xFF5FD1FF;
    static final int GOLD = 0xFFFFB347;
    static final int BONE = 0xFFF5EAD6;
    static final int WOOD = 0xFF8A5A24;
    static final int WOOD_DARK = 0xFF5A3614;
    static final int WOOD_EDGE = 0xFF2A1A0A;
    static final int PANEL1 = 0xF21D1826;
    static final int PANEL2 = 0xF215121D;
    static final int LABEL_OFF = 0xFFCDBFA5;

    // mode-dependent colours, assigned by setMode
    static int CRIMSON;
    static int NEON;
    static int EMBER;
    static int hot;
    static int mid;
    static int dark;
    static int deep;
    static int glowc;
    static int pale;
    static int side;
    static int edgeOn;
    static int coreOff;
    static int trackOff;
    static int glass1;
    static int glass2;
    static int strong0;
    static int strong1;
    static int strong2;
    static int text;
    static int textDim;
    static int onText;

    static {
        // Without this call the mode-dependent fields would stay 0, which is fully transparent
        // black.
        setMode(CONNECTIONS);
    }

    /** One colour theme per game, indexed by game number. */
    static final Theme[] THEMES = {
        new Theme(0xFFFFA94D, 0xFFC2410C, 0xFFFF7A1A, 0xFFFF9A3C, 0xFFFF8A2B, 0xFFFFC24D, 0xFF3A1F4A, 0xFFFF7A1A, 0xFF3FB6FF, 0xFFFFE2B8),
        new Theme(0xFF8FD8FF, 0xFF1F6FB8, 0xFF3FB6FF, 0xFF8FD8FF, 0xFF3FB6FF, 0xFF8E6BFF, 0xFF13244A, 0xFF3FB6FF, 0xFFFF8A2B, 0xFFD2F0FF),
        new Theme(0xFFD2203A, 0xFF5A0A1C, 0xFFE0304F, 0xFFFF6A80, 0xFFFF3050, 0xFF8E3BFF, 0xFF2A0830, 0xFFE0304F, 0xFFFFB347, 0xFFFFC2D0)};

    private NbStyle() {
    }

    /**
     * Any m other than REVOLUTION gets the CONNECTIONS colours, and the string helpers below
     * resolve it the same way.
     */
    static void setMode(int m) {
        mode = m;
        if (m == REVOLUTION) {
            CRIMSON = 0xFF2A0830;
            NEON = 0xFFE0304F;
            EMBER = 0xFFFF6A80;
            hot = 0xFFFF4A66;
            mid = 0xFFC8102E;
            dark = 0xFF8A0C14;
            deep = 0xFF4A0610;
            glowc = 0xFFFF2A4D;
            pale = 0xFFFFB0A8;
            side = 0xFF8A5A24;
            edgeOn = 0xFFFF8A9A;
            coreOff = 0xFF2E1A30;
            trackOff = 0xFF2A2033;
            glass1 = 0xF21D1826;
            glass2 = 0xF215121D;
            strong0 = 0xF2A3101A;
            strong1 = 0xF25A0A14;
            strong2 = 0xF2260610;
            text = 0xFFFFE9EE;
            textDim = 0xFFC9B4C4;
            onText = 0xFFFFF4EE;
        } else {
            CRIMSON = 0xFF0B0A12;
            NEON = 0xFFFF7A1A;
            EMBER = 0xFFFFB347;
            hot = 0xFFFFB347;
            mid = 0xFFFF7A1A;
            dark = 0xFFE65C00;
            deep = 0xFF8A3400;
            glowc = 0xFFFF7A1A;
            pale = 0xFFFFD08A;
            side = 0xFF8A5A24;
            edgeOn = 0xFFFFD08A;
            coreOff = 0xFF26324A;
            trackOff = 0xFF2A2033;
            glass1 = 0xF21D1826;
            glass2 = 0xF215121D;
            strong0 = 0xF2B8520C;
            strong1 = 0xF2602808;
            strong2 = 0xF2281004;
            text = 0xFFF5EAD6;
            textDim = 0xFFB9A98D;
            onText = 0xFF1A0A00;
        }
    }

    /**
     * Picks the data folder from the current mode, so call setMode first or the other mode's data
     * is used.
     */
    static String dataFolder() {
        return mode == REVOLUTION ? "data_revolution" : "data";
    }

    static String assetName() {
        return mode == REVOLUTION ? "revolution" : "connections";
    }

    static String suffix() {
        return mode == REVOLUTION ? "-revolution" : "";
    }

    /** alpha applied to an existing 0xRRGGBB. */
    static int argb(int alpha, int rgb) {
        // Alpha is clamped before shifting, so argb(300, 0x123456) gives 0xFF123456, and any high
        // bits in rgb are masked away.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /** Same RGB, alpha multiplied by factor (clamped to 0..1). */
    static int fade(int argb, float factor) {
        // The unsigned shift reads alpha as 0..255. For example, fade(0xFFFF7A1A, 0.55f) gives
        // (int) (255 * 0.55) = 140, so the result is 0x8CFF7A1A. The cast truncates, so small
        // factors can reach 0.
        int a = (int) ((argb >>> 24) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Per-channel colour lerp for palette crossfades. */
    static int blend(int from, int to, float t) {
        // Out-of-range t returns an endpoint as it is, so the result never goes past either
        // colour.
        if (t <= 0f) {
            return from;
        }
        if (t >= 1f) {
            return to;
        }
        // Each channel is a truncated linear mix inside 0..255. For example, alpha 0xFF to 0x00 at
        // t = 0.5 gives (int) 127.5 = 127.
        int a = (int) ((from >>> 24) + ((to >>> 24) - (from >>> 24)) * t);
        int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** One game's colour set (ARGB). */
    static final class Theme {
        int moonCore;
        int moonRim;
        int halo;
        int rain;
        int emberA;
        int emberB;
        int horizon;
        int accent;
        int accent2;
        int flash;

        Theme(int moonCore, int moonRim, int halo, int rain,
              int emberA, int emberB, int horizon, int accent,
              int accent2, int flash) {
            this.moonCore = moonCore;
            this.moonRim = moonRim;
            this.halo = halo;
            this.rain = rain;
            this.emberA = emberA;
            this.emberB = emberB;
            this.horizon = horizon;
            this.accent = accent;
            this.accent2 = accent2;
            this.flash = flash;
        }

        /**
         * Copies the ints, so calling set on the copy later leaves the source, such as a THEMES
         * entry, unchanged.
         */
        Theme(Theme src) {
            set(src);
        }

        /**
         * Plain field copy, which is enough to jump straight to a theme with no crossfade.
         */
        void set(Theme t) {
            moonCore = t.moonCore;
            moonRim = t.moonRim;
            halo = t.halo;
            rain = t.rain;
            emberA = t.emberA;
            emberB = t.emberB;
            horizon = t.horizon;
            accent = t.accent;
            accent2 = t.accent2;
            flash = t.flash;
        }

        /**
         * Each line reads only the same field it writes, so this stays correct when the receiver
         * is a or b itself. t = 0 gives a exactly and t = 1 gives b exactly.
         */
        void set(Theme a, Theme b, float t) {
            moonCore = blend(a.moonCore, b.moonCore, t);
            moonRim = blend(a.moonRim, b.moonRim, t);
            halo = blend(a.halo, b.halo, t);
            rain = blend(a.rain, b.rain, t);
            emberA = blend(a.emberA, b.emberA, t);
            emberB = blend(a.emberB, b.emberB, t);
            horizon = blend(a.horizon, b.horizon, t);
            accent = blend(a.accent, b.accent, t);
            accent2 = blend(a.accent2, b.accent2, t);
            flash = blend(a.flash, b.flash, t);
        }
    }
}

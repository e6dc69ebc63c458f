/*
 * Holds every sky, cloud, terrain, water, light, shadow, grade and accent value for one arena as
 * plain floats and three-float colour arrays, and blends two such holders field by field into a
 * third. of(element) builds a fresh holder by running one preset routine over the declared
 * defaults, and byName turns a name or a number into the index that of expects. mix is the single
 * copying path: the copy constructor and set both call it with the same source twice and t = 0,
 * and it writes into out's existing arrays, so repeated blending allocates nothing.
 */
package com.solsarex.port.s4l.gl;

/**
 * Every quantity the shader needs to render one of the eight element arenas,
 * packed into a plain mutable holder so two of them can be blended without
 * allocating.
 */
public final class Environment {

    /**
     * Element indices double as positions in NAMES, so each constant from 0 to 7 must stay aligned
     * with the string at that index; ELEMENT_NONE is what byName returns for anything it cannot
     * match.
     */
    public static final int ELEMENT_NONE = -1;
    public static final int ELEMENT_LEAVES = 0;
    public static final int ELEMENT_LIGHTNING = 1;
    public static final int ELEMENT_FLASH = 2;
    public static final int ELEMENT_CROWS = 3;
    public static final int ELEMENT_ELECTRIC = 4;
    public static final int ELEMENT_PURPLE = 5;
    public static final int ELEMENT_WOOD = 6;
    public static final int ELEMENT_EMBERS = 7;
    /**
     * Upper bound for byName's range check; it equals NAMES.length, which of uses for the same
     * check, so the two must change together.
     */
    public static final int ELEMENTS = 8;

    /**
     * byName compares against these with equalsIgnoreCase and without trimming, and of copies the
     * entry at the element's index into name.
     */
    public static final String[] NAMES = {
            "folhas", "raios", "clarao", "corvos",
            "eletrico", "roxo", "madeira", "brasas"
    };

    /** {@link #ELEMENT_NONE}, {@link #ELEMENT_LEAVES}, {@link #ELEMENT_EMBERS}, ... */
    public int element = -1;

    /**
     * Stays empty on a blank holder; of fills it from NAMES, or with "vazio" for an out-of-range
     * element, and mix takes it from whichever input it picks.
     */
    public String name = "";

    // ---- sky -------------------------------------------------------------
    public final float[] zenith = new float[3];
    public final float[] horizon = new float[3];
    public final float[] haze = new float[3];

    /** Degrees around the horizon; the sun's azimuth. */
    public float sunAzimuth = 0f;
    /** Degrees above the horizon. */
    public float sunElevation = 20f;
    public final float[] sunLight = new float[3];
    public float sunSize = 2.5f;
    public float sunGlow = 1f;
    /**
     * moon and stars stay at 0 in any preset that does not set them.
     */
    public float moon = 0f;
    public float stars = 0f;

    // ---- clouds ----------------------------------------------------------
    public final float[] cloudLit = new float[3];
    public final float[] cloudDark = new float[3];
    public float cloudCover = 0.45f;
    public float cloudSoft = 0.12f;
    public float cloudScale = 1f;
    /**
     * Left at 1 by the leaves and wood presets, which never set it.
     */
    public float cloudSpeed = 1f;

    // ---- terrain ---------------------------------------------------------
    public final float[] ridgeColor = new float[3];
    public float ridgeHeight = 0.12f;
    public float ridgeFreq = 3f;
    public float ridgeJag = 1f;
    /**
     * mix does not interpolate the four ridge shape values or the three pillar values; they jump
     * from one input to the other, with ridgeHeight and pillars faded towards zero around the
     * jump.
     */
    public float ridgeSeed = 0f;

    /**
     * Only the purple and wood presets raise this to 1; every other preset keeps 0.
     */
    public float pillars = 0f;
    public float pillarCount = 40f;
    public float pillarWidth = 0.25f;
    public float rays = 0.5f;
    public float fogDensity = 0.012f;
    public final float[] floor = new float[3];

    // ---- water -----------------------------------------------------------
    public final float[] ink = new float[3];
    public float gloss = 0.7f;
    public float inkStrength = 0.6f;
    /**
     * Keeps its default of 1 in every preset except storm, crows and purple.
     */
    public float ripple = 1f;

    // ---- light -----------------------------------------------------------
    /** Degrees around the horizon, for the main key light. */
    public float keyAzimuth = 35f;
    public float keyElevation = 40f;
    public final float[] keyLight = new float[3];
    public final float[] rimLight = new float[3];
    public final float[] ambientSky = new float[3];
    public final float[] ambientGround = new float[3];

    // ---- ground shadow ---------------------------------------------------
    public final float[] shadowTint = new float[3];
    /** Which way the shadow falls, independent of {@link #keyAzimuth}. */
    public float shadowAzimuth = 20f;
    public float shadowElevation = 50f;

    // ---- grade ----------------------------------------------------------
    public float exposure = 1f;
    public float contrast = 1.05f;
    public float saturation = 1.08f;
    /** Colour multipliers. */
    public final float[] tintShadows = {1f, 1f, 1f};
    public final float[] tintHighlights = {1f, 1f, 1f};
    public float vignette = 0.55f;
    public float grain = 0.016f;

    /** Highlight bleed. */
    public float bloom = 0.55f;
    public float bloomThreshold = 0.9f;

    // ---- accents ---------------------------------------------------------
    public final float[] accent = new float[3];
    public final float[] particleA = new float[3];
    public final float[] particleB = new float[3];
    public float wind = 1f;

    /**
     * Returns blank holders; call {@link #set(Environment)} or {@link #mix}
     * before first use.
     */
    public Environment() {
    }

    /**
     * Deep-copies {@code other} by blending it with itself.
     */
    public Environment(Environment other) {
        set(other);
    }

    /**
     * Copies by blending other with itself at t = 0: each lerp gives a + (a - a) * 0 = a, pick is
     * other, and near is 1, so the fade weight keeps ridgeHeight and pillars whole. this may be
     * other itself.
     */
    public void set(Environment other) {
        mix(other, other, 0f, this);
    }

    /**
     * Writes {@code from * (1 - t) + to * t} into {@code out}.
     *
     * <p>Colours blend directly in linear space. Angles blend along the shorter
     * arc, so swapping across the 360/0 seam goes the four degrees rather than the
     * wrong three hundred and fifty-six. The name, the element and the ridge and
     * pillar shape come from {@code from} until {@code t} passes a half, then from
     * {@code to}.</p>
     */
    public static void mix(Environment from, Environment to, float t, Environment out) {
        // t below 0.5 picks from, so at exactly 0.5 the discrete values already come from to: t =
        // 0.4 takes name and element from from, and t = 0.5 takes them from to.
        Environment pick = t < 0.5f ? from : to;

        // out may be from or to itself: pick is chosen before any write, and each later line reads
        // a field from both inputs just before writing that same field of out.
        out.name = pick.name;
        out.element = pick.element;

        mix3(from.zenith, to.zenith, t, out.zenith);
        mix3(from.horizon, to.horizon, t, out.horizon);
        mix3(from.haze, to.haze, t, out.haze);

        // Only the three azimuths go through angle; elevations and all other scalars use lerp and
        // never wrap.
        out.sunAzimuth = angle(from.sunAzimuth, to.sunAzimuth, t);
        out.sunElevation = lerp(from.sunElevation, to.sunElevation, t);
        mix3(from.sunLight, to.sunLight, t, out.sunLight);
        out.sunSize = lerp(from.sunSize, to.sunSize, t);
        out.sunGlow = lerp(from.sunGlow, to.sunGlow, t);
        out.moon = lerp(from.moon, to.moon, t);
        out.stars = lerp(from.stars, to.stars, t);

        mix3(from.cloudLit, to.cloudLit, t, out.cloudLit);
        mix3(from.cloudDark, to.cloudDark, t, out.cloudDark);
        out.cloudCover = lerp(from.cloudCover, to.cloudCover, t);
        out.cloudSoft = lerp(from.cloudSoft, to.cloudSoft, t);
        out.cloudScale = lerp(from.cloudScale, to.cloudScale, t);
        out.cloudSpeed = lerp(from.cloudSpeed, to.cloudSpeed, t);

        mix3(from.ridgeColor, to.ridgeColor, t, out.ridgeColor);
        // Ridge and pillars shrink to nothing at t = 0.5, where the picked
        // environment switches, and grow back after it.
        float near = from == to ? 1f : Math.abs(1f - 2f * t);
        float w = near * near * (3f - 2f * near);
        out.ridgeHeight = pick.ridgeHeight * w;
        // These shape values are copied unscaled from pick, so the shape swaps in a single step at
        // the switch, while w is at or near zero.
        out.ridgeFreq = pick.ridgeFreq;
        out.ridgeJag = pick.ridgeJag;
        out.ridgeSeed = pick.ridgeSeed;
        out.pillars = pick.pillars * w;
        out.pillarCount = pick.pillarCount;
        out.pillarWidth = pick.pillarWidth;
        out.rays = lerp(from.rays, to.rays, t);
        out.fogDensity = lerp(from.fogDensity, to.fogDensity, t);
        mix3(from.floor, to.floor, t, out.floor);

        mix3(from.ink, to.ink, t, out.ink);
        out.gloss = lerp(from.gloss, to.gloss, t);
        out.inkStrength = lerp(from.inkStrength, to.inkStrength, t);
        out.ripple = lerp(from.ripple, to.ripple, t);

        out.keyAzimuth = angle(from.keyAzimuth, to.keyAzimuth, t);
        out.keyElevation = lerp(from.keyElevation, to.keyElevation, t);
        mix3(from.keyLight, to.keyLight, t, out.keyLight);
        mix3(from.rimLight, to.rimLight, t, out.rimLight);
        mix3(from.ambientSky, to.ambientSky, t, out.ambientSky);
        mix3(from.ambientGround, to.ambientGround, t, out.ambientGround);

        mix3(from.shadowTint, to.shadowTint, t, out.shadowTint);
        out.shadowAzimuth = angle(from.shadowAzimuth, to.shadowAzimuth, t);
        out.shadowElevation = lerp(from.shadowElevation, to.shadowElevation, t);

        out.exposure = lerp(from.exposure, to.exposure, t);
        out.contrast = lerp(from.contrast, to.contrast, t);
        out.saturation = lerp(from.saturation, to.saturation, t);
        mix3(from.tintShadows, to.tintShadows, t, out.tintShadows);
        mix3(from.tintHighlights, to.tintHighlights, t, out.tintHighlights);
        out.vignette = lerp(from.vignette, to.vignette, t);
        out.grain = lerp(from.grain, to.grain, t);
        out.bloom = lerp(from.bloom, to.bloom, t);
        out.bloomThreshold = lerp(from.bloomThreshold, to.bloomThreshold, t);

        mix3(from.accent, to.accent, t, out.accent);
        mix3(from.particleA, to.particleA, t, out.particleA);
        mix3(from.particleB, to.particleB, t, out.particleB);
        out.wind = lerp(from.wind, to.wind, t);
    }

    /**
     * Applies the lerp formula to each channel and touches only indices 0 to 2. Each channel is
     * read before it is written, so out may be a or b.
     */
    private static void mix3(float[] a, float[] b, float t, float[] out) {
        out[0] = a[0] + (b[0] - a[0]) * t;
        out[1] = a[1] + (b[1] - a[1]) * t;
        out[2] = a[2] + (b[2] - a[2]) * t;
    }

    /**
     * t = 0 returns a exactly; t = 1 returns a + (b - a), which float rounding can leave slightly
     * off b. A t outside 0..1 extrapolates.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Blends two angles in degrees along the shorter arc. */
    private static float angle(float a, float b, float t) {
        // Java's % keeps the dividend's sign, so (b - a) % 360 lies in (-360, 360). Adding 540
        // makes it positive, and the second % 360 followed by -180 maps the difference into [-180,
        // 180). Example: a = 350 and b = 10 give -340, then 200, then 200, then 20, so t = 0.5
        // returns 360. The result is not wrapped back into 0..360, and an exact half turn (b - a =
        // 180) becomes -180, turning the other way.
        float d = ((b - a) % 360f + 540f) % 360f - 180f;
        return a + d * t;
    }

    // ---- authoring ------------------------------------------------------

    /** Sets a colour from 0xRRGGBB, with the strength folded in via {@code bright}. */
    private static void rgb(float[] out, int argb, float bright) {
        // Whatever GlUtil.linear writes into the three channels is then scaled by bright, so a
        // bright of 9 gives nine times that colour; the two-argument overload passes 1 and leaves
        // it unscaled.
        GlUtil.linear(argb, out);
        out[0] *= bright;
        out[1] *= bright;
        out[2] *= bright;
    }

    private static void rgb(float[] out, int argb) {
        rgb(out, argb, 1f);
    }

    /** Sets a colour from 0xRRGGBB as plain 0..1 channels, without linearising. */
    private static void tint(float[] out, int argb) {
        // Each byte is shifted down, masked and divided by 255, and bits above the low 24 are
        // ignored; for example 0xFF8000 gives 1, 128/255 ≈ 0.502 and 0.
        out[0] = ((argb >> 16) & 0xFF) / 255f;
        out[1] = ((argb >> 8) & 0xFF) / 255f;
        out[2] = (argb & 0xFF) / 255f;
    }

    // ------------------------------------------------------------ lookup

    public static int byName(String name) {
        if (name == null) {
            return ELEMENT_NONE;
        }
        // Names are tried first, case-insensitively but untrimmed, so "ROXO" gives 5, while " roxo
        // " falls through to the number parse and ends as ELEMENT_NONE.
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        try {
            // Only now is the text trimmed and read as an integer: " 3 " gives 3, while "8" and
            // "-1" are out of range and "abc" throws NumberFormatException, and all three return
            // ELEMENT_NONE.
            int e = Integer.parseInt(name.trim());
            return e >= 0 && e < ELEMENTS ? e : ELEMENT_NONE;
        } catch (NumberFormatException e) {
            return ELEMENT_NONE;
        }
    }

    /** Builds the full environment for one element. */
    public static Environment of(int element) {
        // Each call starts from a fresh holder, so fields that a preset does not set keep the
        // declared defaults rather than values from an earlier element.
        Environment e = new Environment();
        // element keeps the passed value even when it is out of range, so of(-1) or of(12) reports
        // that number while being named "vazio" and drawn with the leaves preset.
        e.element = element;
        e.name = element >= 0 && element < NAMES.length ? NAMES[element] : "vazio";
        switch (element) {
            case ELEMENT_LIGHTNING: storm(e); break;
            case ELEMENT_FLASH: flash(e); break;
            case ELEMENT_CROWS: crows(e); break;
            case ELEMENT_ELECTRIC: electric(e); break;
            case ELEMENT_PURPLE: purple(e); break;
            case ELEMENT_WOOD: wood(e); break;
            case ELEMENT_EMBERS: embers(e); break;
            // ELEMENT_LEAVES and every unmatched value, including ELEMENT_NONE, land here.
            default: leaves(e); break;
        }
        return e;
    }

    // ---- the presets ---------------------------------------------------

    private static void leaves(Environment e) {
        // Leaves cloudSpeed, moon, pillars, ripple, exposure, contrast, saturation, grain,
        // vignette and bloomThreshold at their declared defaults; shadowAzimuth equals sunAzimuth
        // here.
        rgb(e.zenith, 0x1D2F7C);
        rgb(e.horizon, 0xFF7B3A);
        rgb(e.haze, 0xFFC27A, 0.9f);
        e.sunAzimuth = 14f;
        e.sunElevation = 7.5f;
        rgb(e.sunLight, 0xFFB45E, 9f);
        e.sunSize = 3.4f;
        e.sunGlow = 1.3f;
        e.stars = 0.15f;
        rgb(e.cloudLit, 0xFFA76B, 1.25f);
        rgb(e.cloudDark, 0x5B3A78);
        e.cloudCover = 0.50f;
        e.cloudSoft = 0.10f;
        e.cloudScale = 0.9f;
        rgb(e.ridgeColor, 0x2C1B3D);
        e.ridgeHeight = 0.105f;
        e.ridgeFreq = 3f;
        e.ridgeJag = 1.3f;
        e.ridgeSeed = 0.13f;
        e.rays = 0.75f;
        e.fogDensity = 0.011f;
        rgb(e.floor, 0x2A1820);
        rgb(e.ink, 0xFF7A1A);
        e.gloss = 0.72f;
        e.inkStrength = 0.55f;
        e.keyAzimuth = 38f;
        e.keyElevation = 38f;
        rgb(e.keyLight, 0xFFF0DC, 1.15f);
        rgb(e.rimLight, 0xFF9A3C, 2.4f);
        rgb(e.ambientSky, 0x8A6AA8, 0.55f);
        rgb(e.ambientGround, 0x9A5A3A, 0.35f);
        rgb(e.shadowTint, 0x4A3560);
        e.shadowAzimuth = 14f;
        e.shadowElevation = 42f;
        tint(e.tintShadows, 0xE8E0FF);
        tint(e.tintHighlights, 0xFFF4E4);
        e.bloom = 0.6f;
        rgb(e.accent, 0xFF7A1A);
        rgb(e.particleA, 0xFF8A1E);
        rgb(e.particleB, 0xC93A12);
        e.wind = 1.0f;
    }

    private static void storm(Environment e) {
        // Uses negative azimuths, which angle handles through the difference; pillars, saturation,
        // vignette, exposure and grain keep their defaults, and stars is set to the same 0 it
        // already held.
        rgb(e.zenith, 0x07071A);
        rgb(e.horizon, 0x35286E);
        rgb(e.haze, 0x6A58C8, 0.55f);
        e.sunAzimuth = -20f;
        e.sunElevation = 34f;
        rgb(e.sunLight, 0x9A8CFF, 0.60f);
        e.sunSize = 1.2f;
        e.sunGlow = 0.5f;
        e.moon = 1f;
        e.stars = 0f;
        rgb(e.cloudLit, 0x6A5AB8, 0.9f);
        rgb(e.cloudDark, 0x0B0A1E);
        e.cloudCover = 0.78f;
        e.cloudSoft = 0.16f;
        e.cloudScale = 0.75f;
        e.cloudSpeed = 2.6f;
        rgb(e.ridgeColor, 0x06050F);
        e.ridgeHeight = 0.16f;
        e.ridgeFreq = 6f;
        e.ridgeJag = 2.6f;
        e.ridgeSeed = 0.41f;
        e.rays = 0.25f;
        e.fogDensity = 0.016f;
        rgb(e.floor, 0x0C0B1A);
        rgb(e.ink, 0x8A6CFF);
        e.gloss = 0.86f;
        e.inkStrength = 0.5f;
        e.ripple = 1.5f;
        e.keyAzimuth = -32f;
        e.keyElevation = 42f;
        rgb(e.keyLight, 0xD6DCFF, 1.05f);
        rgb(e.rimLight, 0x9A6CFF, 2.6f);
        rgb(e.ambientSky, 0x4A4690, 0.6f);
        rgb(e.ambientGround, 0x2A2450, 0.4f);
        rgb(e.shadowTint, 0x2A2550);
        e.shadowAzimuth = -15f;
        e.shadowElevation = 55f;
        tint(e.tintShadows, 0xD8DCFF);
        tint(e.tintHighlights, 0xF4EEFF);
        e.contrast = 1.10f;
        e.bloom = 0.7f;
        e.bloomThreshold = 0.8f;
        rgb(e.accent, 0x9A7BFF);
        rgb(e.particleA, 0xB9A2FF);
        rgb(e.particleB, 0x6FC8FF);
        e.wind = 1.6f;
    }

    private static void flash(Environment e) {
        // The only preset that sets saturation; moon, stars, ripple and contrast keep their
        // defaults, and its bloomThreshold of 1.05 is the highest of the eight.
        rgb(e.zenith, 0x1556C8);
        rgb(e.horizon, 0xBFE0FF);
        rgb(e.haze, 0xFFF3C4, 0.9f);
        e.sunAzimuth = -30f;
        e.sunElevation = 30f;
        rgb(e.sunLight, 0xFFF3C0, 10f);
        e.sunSize = 2.2f;
        e.sunGlow = 1.2f;
        rgb(e.cloudLit, 0xFFFFFF, 1.30f);
        rgb(e.cloudDark, 0x7F9FD8);
        e.cloudCover = 0.42f;
        e.cloudSoft = 0.07f;
        e.cloudScale = 1.15f;
        e.cloudSpeed = 1.8f;
        rgb(e.ridgeColor, 0x3A5F9C);
        e.ridgeHeight = 0.07f;
        e.ridgeFreq = 2f;
        e.ridgeJag = 1.0f;
        e.ridgeSeed = 0.67f;
        e.rays = 0.55f;
        e.fogDensity = 0.008f;
        rgb(e.floor, 0x1C2C48);
        rgb(e.ink, 0xFFD21E);
        e.gloss = 0.78f;
        e.inkStrength = 0.6f;
        e.keyAzimuth = 30f;
        e.keyElevation = 45f;
        rgb(e.keyLight, 0xFFFBEA, 1.2f);
        rgb(e.rimLight, 0xFFE14A, 2.2f);
        rgb(e.ambientSky, 0x8AB0E8, 0.6f);
        rgb(e.ambientGround, 0x6A7A9A, 0.4f);
        rgb(e.shadowTint, 0x3A4C80);
        e.shadowAzimuth = -30f;
        e.shadowElevation = 48f;
        tint(e.tintShadows, 0xE0ECFF);
        tint(e.tintHighlights, 0xFFFBE6);
        e.saturation = 1.12f;
        e.bloom = 0.5f;
        e.bloomThreshold = 1.05f;
        e.vignette = 0.45f;
        rgb(e.accent, 0xFFD21E);
        rgb(e.particleA, 0xFFE45A);
        rgb(e.particleB, 0xFFF7C8);
        e.wind = 2.2f;
    }

    private static void crows(Environment e) {
        // Its sunSize of 10.5 is the largest of any preset; saturation, exposure and grain keep
        // their defaults.
        rgb(e.zenith, 0x070104);
        rgb(e.horizon, 0x4A0810);
        rgb(e.haze, 0xA01620, 0.55f);
        e.sunAzimuth = 10f;
        e.sunElevation = 19f;
        rgb(e.sunLight, 0xFF3A30, 3.4f);
        e.sunSize = 10.5f;
        e.sunGlow = 0.9f;
        e.moon = 1f;
        e.stars = 0.35f;
        rgb(e.cloudLit, 0x8A1C26, 0.9f);
        rgb(e.cloudDark, 0x14040A);
        e.cloudCover = 0.36f;
        e.cloudSoft = 0.20f;
        e.cloudScale = 1.5f;
        e.cloudSpeed = 0.6f;
        rgb(e.ridgeColor, 0x080205);
        e.ridgeHeight = 0.13f;
        e.ridgeFreq = 5f;
        e.ridgeJag = 2.0f;
        e.ridgeSeed = 0.29f;
        e.rays = 0.45f;
        e.fogDensity = 0.013f;
        rgb(e.floor, 0x100507);
        rgb(e.ink, 0xD0161E);
        e.gloss = 0.92f;
        e.inkStrength = 0.6f;
        e.ripple = 0.7f;
        e.keyAzimuth = -30f;
        e.keyElevation = 35f;
        rgb(e.keyLight, 0xEADCDC, 0.95f);
        rgb(e.rimLight, 0xFF2A2A, 2.6f);
        rgb(e.ambientSky, 0x6A2A3A, 0.55f);
        rgb(e.ambientGround, 0x3A0C12, 0.45f);
        rgb(e.shadowTint, 0x350A14);
        e.shadowAzimuth = 10f;
        e.shadowElevation = 45f;
        tint(e.tintShadows, 0xF0D8DC);
        tint(e.tintHighlights, 0xFFEEEA);
        e.contrast = 1.12f;
        e.bloom = 0.6f;
        e.bloomThreshold = 0.85f;
        e.vignette = 0.70f;
        rgb(e.accent, 0xE01E28);
        rgb(e.particleA, 0x0C0306);
        rgb(e.particleB, 0xB01018);
        e.wind = 0.5f;
    }

    private static void electric(Environment e) {
        // Its stars value of 1.0 is the highest among the presets; pillars, saturation and
        // vignette keep their defaults.
        rgb(e.zenith, 0x020A24);
        rgb(e.horizon, 0x0F4486);
        rgb(e.haze, 0x2AA0FF, 0.5f);
        e.sunAzimuth = 32f;
        e.sunElevation = 38f;
        rgb(e.sunLight, 0xCFE8FF, 3.2f);
        e.sunSize = 2.6f;
        e.sunGlow = 0.8f;
        e.moon = 1f;
        e.stars = 1.0f;
        rgb(e.cloudLit, 0x3F78C0, 0.9f);
        rgb(e.cloudDark, 0x06142C);
        e.cloudCover = 0.30f;
        e.cloudSoft = 0.14f;
        e.cloudScale = 1.2f;
        e.cloudSpeed = 0.8f;
        rgb(e.ridgeColor, 0x030A18);
        e.ridgeHeight = 0.12f;
        e.ridgeFreq = 4f;
        e.ridgeJag = 1.7f;
        e.ridgeSeed = 0.83f;
        e.rays = 0.30f;
        e.fogDensity = 0.012f;
        rgb(e.floor, 0x06101F);
        rgb(e.ink, 0x3AB4FF);
        e.gloss = 0.88f;
        e.inkStrength = 0.65f;
        e.keyAzimuth = -35f;
        e.keyElevation = 40f;
        rgb(e.keyLight, 0xE6F2FF, 1.05f);
        rgb(e.rimLight, 0x39B6FF, 2.8f);
        rgb(e.ambientSky, 0x35609A, 0.6f);
        rgb(e.ambientGround, 0x12305A, 0.45f);
        rgb(e.shadowTint, 0x122A55);
        e.shadowAzimuth = 30f;
        e.shadowElevation = 52f;
        tint(e.tintShadows, 0xD4E4FF);
        tint(e.tintHighlights, 0xEEF8FF);
        e.contrast = 1.10f;
        e.bloom = 0.75f;
        e.bloomThreshold = 0.8f;
        rgb(e.accent, 0x39B6FF);
        rgb(e.particleA, 0x6FD0FF);
        rgb(e.particleB, 0xE6F6FF);
        e.wind = 0.6f;
    }

    private static void purple(Environment e) {
        // One of the two presets with pillars; its ridgeHeight of 0.06 is the lowest of the eight,
        // and contrast and saturation keep their defaults.
        rgb(e.zenith, 0x05020B);
        rgb(e.horizon, 0x3A1670);
        rgb(e.haze, 0x8A48D8, 0.55f);
        e.sunAzimuth = 17f;
        e.sunElevation = 21f;
        rgb(e.sunLight, 0xD2FFDC, 2.6f);
        e.sunSize = 4.2f;
        e.sunGlow = 0.55f;
        e.moon = 1f;
        e.stars = 0.10f;
        rgb(e.cloudLit, 0x6A3A98, 0.8f);
        rgb(e.cloudDark, 0x100818);
        e.cloudCover = 0.38f;
        e.cloudSoft = 0.25f;
        e.cloudScale = 1.3f;
        e.cloudSpeed = 0.5f;
        rgb(e.ridgeColor, 0x07040D);
        e.ridgeHeight = 0.06f;
        e.ridgeFreq = 4f;
        e.ridgeJag = 1.2f;
        e.ridgeSeed = 0.55f;
        e.pillars = 1f;
        e.pillarCount = 26f;
        e.pillarWidth = 0.22f;
        e.rays = 0.60f;
        e.fogDensity = 0.016f;
        rgb(e.floor, 0x0C0714);
        rgb(e.ink, 0x9A4BFF);
        e.gloss = 0.80f;
        e.inkStrength = 0.6f;
        e.ripple = 0.8f;
        e.keyAzimuth = 30f;
        e.keyElevation = 36f;
        rgb(e.keyLight, 0xF6F1FF, 1.0f);
        rgb(e.rimLight, 0xB05CFF, 2.4f);
        rgb(e.ambientSky, 0x5A3A8A, 0.6f);
        rgb(e.ambientGround, 0x2E2644, 0.45f);
        rgb(e.shadowTint, 0x2A1548);
        e.shadowAzimuth = 17f;
        e.shadowElevation = 48f;
        tint(e.tintShadows, 0xE0D4FF);
        tint(e.tintHighlights, 0xFBF7FF);
        e.bloom = 0.70f;
        e.bloomThreshold = 0.8f;
        e.vignette = 0.70f;
        rgb(e.accent, 0xA55CFF);
        rgb(e.particleA, 0x6A30C0);
        rgb(e.particleB, 0xE6D2FF, 1.15f);
        e.wind = 0.4f;
    }

    private static void wood(Environment e) {
        // The other pillar preset, with 34 pillars against purple's 26; cloudScale, cloudSpeed,
        // moon, stars, ripple, contrast and saturation keep their defaults.
        rgb(e.zenith, 0x1F6E62);
        rgb(e.horizon, 0xD4F09A);
        rgb(e.haze, 0xF6FFD2, 0.9f);
        e.sunAzimuth = 20f;
        e.sunElevation = 24f;
        rgb(e.sunLight, 0xFFF4B4, 8f);
        e.sunSize = 2.6f;
        e.sunGlow = 1.5f;
        rgb(e.cloudLit, 0xF4FFE0, 1.1f);
        rgb(e.cloudDark, 0x5A9A84);
        e.cloudCover = 0.30f;
        e.cloudSoft = 0.12f;
        rgb(e.ridgeColor, 0x0F2A1C);
        e.ridgeHeight = 0.09f;
        e.ridgeFreq = 5f;
        e.ridgeJag = 0.8f;
        e.ridgeSeed = 0.07f;
        e.pillars = 1f;
        e.pillarCount = 34f;
        e.pillarWidth = 0.30f;
        e.rays = 1.00f;
        e.fogDensity = 0.014f;
        rgb(e.floor, 0x12261A);
        rgb(e.ink, 0x7DDC5A);
        e.gloss = 0.62f;
        e.inkStrength = 0.5f;
        e.keyAzimuth = -34f;
        e.keyElevation = 42f;
        rgb(e.keyLight, 0xFFFBE6, 1.15f);
        rgb(e.rimLight, 0xC8FF7A, 2.0f);
        rgb(e.ambientSky, 0x7AB89A, 0.6f);
        rgb(e.ambientGround, 0x4A6A3A, 0.4f);
        rgb(e.shadowTint, 0x2A4A44);
        e.shadowAzimuth = 20f;
        e.shadowElevation = 46f;
        tint(e.tintShadows, 0xDCF0E8);
        tint(e.tintHighlights, 0xFFFDE8);
        e.bloom = 0.60f;
        e.bloomThreshold = 1.0f;
        e.vignette = 0.50f;
        rgb(e.accent, 0x6FD64A);
        rgb(e.particleA, 0xFFC4DC);
        rgb(e.particleB, 0x8FD65A);
        e.wind = 0.7f;
    }

    private static void embers(Environment e) {
        // Its inkStrength of 0.75 is the highest among the presets; moon, stars, ripple and
        // saturation keep their defaults, and shadowAzimuth matches sunAzimuth at -8.
        rgb(e.zenith, 0x060304);
        rgb(e.horizon, 0x7E1604);
        rgb(e.haze, 0xFF5A14, 0.8f);
        e.sunAzimuth = -8f;
        e.sunElevation = 9f;
        rgb(e.sunLight, 0xFF4A1A, 7f);
        e.sunSize = 5.2f;
        e.sunGlow = 1.4f;
        rgb(e.cloudLit, 0xB8340C, 1.1f);
        rgb(e.cloudDark, 0x0A0505);
        e.cloudCover = 0.62f;
        e.cloudSoft = 0.14f;
        e.cloudScale = 0.85f;
        e.cloudSpeed = 1.2f;
        rgb(e.ridgeColor, 0x070303);
        e.ridgeHeight = 0.15f;
        e.ridgeFreq = 5f;
        e.ridgeJag = 2.2f;
        e.ridgeSeed = 0.91f;
        e.rays = 0.60f;
        e.fogDensity = 0.015f;
        rgb(e.floor, 0x0E0807);
        rgb(e.ink, 0xFF4A12);
        e.gloss = 0.70f;
        e.inkStrength = 0.75f;
        e.keyAzimuth = 36f;
        e.keyElevation = 36f;
        rgb(e.keyLight, 0xFFE6D2, 1.0f);
        rgb(e.rimLight, 0xFF4A1A, 2.8f);
        rgb(e.ambientSky, 0x6A2A1A, 0.55f);
        rgb(e.ambientGround, 0x5A1A08, 0.5f);
        rgb(e.shadowTint, 0x30100C);
        e.shadowAzimuth = -8f;
        e.shadowElevation = 44f;
        tint(e.tintShadows, 0xF0DCD8);
        tint(e.tintHighlights, 0xFFF0E0);
        e.contrast = 1.12f;
        e.bloom = 0.75f;
        e.bloomThreshold = 0.85f;
        e.vignette = 0.70f;
        rgb(e.accent, 0xFF4A12);
        rgb(e.particleA, 0xFF7A1E);
        rgb(e.particleB, 0xFFD27A);
        e.wind = 0.8f;
    }
}

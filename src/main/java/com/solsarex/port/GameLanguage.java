/*
 * Turns the stored text and voice choices into environment entries for the game, falling back to
 * English text when the game folder lacks that language's data/launch/<folder>/dataRegion.cpk. The
 * name, Steam and folder arrays are parallel and indexed by the same text choice, as are the voice
 * arrays; stored() clamps every preference into those ranges before any lookup.
 */
package com.solsarex.port;

import android.content.SharedPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/** Launch-time localisation choices. Text = interface + subtitles; voice = dubbing. */
public final class GameLanguage {
    private GameLanguage() { }

    public static final String KEY_TEXT = "s4_idioma_texto", KEY_VOICE = "s4_idioma_voz";
    public static final String[] TEXT_NAMES = {"Portuguese (Brazil)", "English", "Spanish", "French",
            "German", "Italian", "Russian", "Polish", "Korean", "Traditional Chinese", "Arabic", "Thai"};
    private static final String[] TEXT_STEAM = {"brazilian", "english", "spanish", "french",
            "german", "italian", "russian", "polish", "koreana", "tchinese", "arabic", "thai"};
    private static final String[] TEXT_FOLDER = {"por", "", "spa", "fre", "ger", "ita", "rus",
            "pol", "kokr", "chi", "arae", "thth"};
    public static final String[] VOICE_NAMES = {"Portuguese", "English", "Japanese", "Spanish"};
    private static final String[] VOICE_VALUES = {"pt", "us", "jp", "es"};
    public static final String[] VOICE_DETAILS = {"Brazilian Portuguese voices.", "English voices.",
            "Original Japanese voices.", "Latin American Spanish voices."};
    private static final int ENGLISH = 1; // has no folder of its own under data/launch

    /** A stored value of the wrong type or out of range falls back to a valid index. */
    private static int stored(SharedPreferences preferences, String key, int count) {
        int value = 0;
        try { value = preferences.getInt(key, 0); }
        catch (ClassCastException invalidStoredType) { }
        // Clamps, so a stored 15 with 12 choices gives 11 and -3 gives 0; a value of another type
        // gives 0.
        return Math.max(0, Math.min(count - 1, value));
    }
    public static int text(SharedPreferences preferences) { return stored(preferences, KEY_TEXT, TEXT_NAMES.length); }
    public static int voice(SharedPreferences preferences) { return stored(preferences, KEY_VOICE, VOICE_NAMES.length); }
    public static boolean textAvailable(String gameFiles, int index) {
        // English's empty folder and a missing or empty game folder path both count as available,
        // so before import every language is offered. The index is not range-checked here.
        if (gameFiles == null || gameFiles.isEmpty() || TEXT_FOLDER[index].isEmpty()) return true;
        return new File(gameFiles, "data/launch/" + TEXT_FOLDER[index] + "/dataRegion.cpk").isFile();
    }
    /** The actual text the game will boot with for a chosen text/import folder combination. */
    public static int textInUse(SharedPreferences preferences, String gameFiles) {
        int wanted = text(preferences);
        return textAvailable(gameFiles, wanted) ? wanted : ENGLISH;
    }
    public static int[] available(String gameFiles) {
        int[] result = new int[TEXT_NAMES.length];
        int count = 0;
        // Keeps indexes in their original order and trims the array to the count; English is
        // always included.
        for (int i = 0; i < TEXT_NAMES.length; i++) if (textAvailable(gameFiles, i)) result[count++] = i;
        return Arrays.copyOf(result, count);
    }
    public static String textLine(SharedPreferences preferences, String gameFiles) {
        int wanted = text(preferences), actual = textInUse(preferences, gameFiles);
        // With Polish chosen but its folder absent, this reads "English (the game folder has no
        // text files for Polish)."
        return actual != wanted ? TEXT_NAMES[actual] + " (the game folder has no text files for "
                + TEXT_NAMES[wanted] + ")." : TEXT_NAMES[actual] + ": menus and subtitles.";
    }

    /** Passes the text and voice choices to the game as environment entries. */
    public static void write(SharedPreferences preferences, String gameFiles,
                             Map<String, String> environment) {
        // Sends the Steam-style name of the text actually in use, so a missing folder boots
        // English rather than a language without files.
        environment.put("env.STORM4_IDIOMA", TEXT_STEAM[textInUse(preferences, gameFiles)]);
        environment.put("env.STORM4_VOZ", VOICE_VALUES[voice(preferences)]);
    }
}

package com.solsarex.port.s4l.director;

import android.app.Activity;

import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Option;
import com.solsarex.port.s4l.gl.StageView;

/**
 * What the launcher asks of a scene, and what a scene is allowed to hand back.
 *
 * Lifecycle:
 *   attach() → setLayout() → setListener() → then playIntro / showEntry as the user
 *   moves, with onOptionFocused / onOptionChanged riding on top → playStart when the
 *   user commits → skip() when the user demands it → release() at the end.
 */
public interface SceneDirector {

    String ENTRY_DRIVER = "driver";
    String ENTRY_PLAY = "jogar";

    int SOUND_BACK = 2;
    int SOUND_CHANGE = 3;
    int SOUND_DENIED = 5;
    int SOUND_ENTER = 1;
    int SOUND_FOCUS = 0;
    int SOUND_PLAY = 4;

    // ---------------------------------------------------------------- types

    /** everything the scene reports goes through one of these */
    interface Listener {
        /** character id resolved; name for the label */
        void summoned(String id, String name);
        /** scene could not produce anything for the character */
        void characterFailed(String id, String reason);
        /** summoning progress for a character */
        void summoning(String id, String name, float p);
    }

    // ---------------------------------------------------------------- wiring

    void attach(Activity host, StageView stage, LauncherCore core);

    /** where the stage's points are */
    void setLayout(boolean wide, float[] x, float[] y);

    void setListener(Listener listener);

    // ---------------------------------------------------------------- timeline

    /** Plays the intro for {@code tile}, then runs {@code completed}. */
    void playIntro(String tile, boolean instant, Runnable completed);

    /** Shows the chosen tile without the intro. */
    void showEntry(String tile, boolean instant);

    void enterSection(String section);

    void leaveSection();

    /** Plays the start sequence, then runs {@code completed}. */
    void playStart(Runnable completed);

    // ---------------------------------------------------------------- interaction

    void onOptionFocused(Option option);

    void onOptionChanged(Option option);

    /** Plays one of the SOUND_* cues. */
    void sound(int surfaceSound);

    /** accent colour for a tile */
    int accentColor(String tile);

    /** The full name for a character id, for the label, or null. */
    String characterName(String id);

    /** sound off is not the same as screen off; the scene may still animate */
    void setSoundEnabled(boolean on);

    /** Drag-steered framing. */
    void orbit(float yawDeg, float pitchDeg);

    /** Runs any pending completion callback now. */
    void skip();

    // ---------------------------------------------------------------- process

    void onPause();

    void onResume();

    void trimMemory();

    void release();

}

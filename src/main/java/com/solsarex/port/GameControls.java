package com.solsarex.port;

import android.view.View;

/** Shared interface of the touch control styles. */
interface GameControls {
    /**
     * Preference key that stores the chosen style, one of the STYLE_ values below.
     */
    String KEY_STYLE = "s4_touch_style";
    int STYLE_SHINOBI = 0, STYLE_CLASSIC = 1;

    View view();
    void setEditing(boolean on);
    boolean isEditing();
    float getOpacity();
    void setOpacity(float opacity);
    void setSelectedScale(float scale);
    /** Turns the element selected in edit mode off/on. */
    void setSelectedOff(boolean off);
    void resetLayout();
    /** Releases every held button. */
    void releaseAll();
}

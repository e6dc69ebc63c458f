package com.solsarex.port.s4l.director;

import android.util.Log;

/** Creates the scene director: the real one when its class is in the build, otherwise a {@link NullDirector}. */
public final class Directors {

    /** Looked up by name only, so the build does not depend on the scene package being present. */
    public static final String REAL = "com.solsarex.port.s4l.scene.Director";

    private Directors() {}

    public static SceneDirector create() {
        try {
            return (SceneDirector) Class.forName(REAL).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException hasNoneYet) {
            Log.i("s4l", "director: " + REAL + " is not in this build, empty scene");
        } catch (Throwable broken) {
            Log.w("s4l", "director: could not create " + REAL, broken);
        }
        return new NullDirector();
    }

    public static boolean real(SceneDirector d) {
        return d != null && !(d instanceof NullDirector);
    }
}

package com.solsarex.port;

import android.app.Activity;

import com.solsarex.port.s4l.core.LauncherCore;

/** The classic launcher, and the home-screen entry that routes to the 3D launcher. */
public class LauncherActivity extends Activity {
    static boolean isGameDirectory(String path) {
        return LauncherCore.isGameDirectory(path);
    }
}

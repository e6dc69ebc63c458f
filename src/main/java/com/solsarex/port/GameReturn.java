package com.solsarex.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.util.Log;

import java.io.File;

/** Brings a still running game back to the front when the launcher is opened again. */
public final class GameReturn {
    private GameReturn() { }

    /**
     * 0 means no process whose name ends in ":game" was found.
     */
    private static int gamePid(Activity activity) {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        if (am == null || am.getRunningAppProcesses() == null) return 0;
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.processName.endsWith(":game")) return process.pid;
        }
        return 0;
    }

    /** Launches carrying {@code play=true} skip the check; otherwise, if the game process is
     * still alive shortly after, the game activity is brought to the front. */
    public static void check(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.getBooleanExtra("play", false)) return;
        int game = gamePid(activity);
        if (game == 0) return;
        // After 400 ms the same pid must still exist and the launcher must still be focused and
        // not finishing. A game that exited in the meantime is then not brought back.
        activity.getWindow().getDecorView().postDelayed(() -> {
            if (!activity.isFinishing() && activity.hasWindowFocus() && gamePid(activity) == game
                    && new File("/proc/" + game).exists()) {
                Log.i("naruto", "launcher: game is still running, bringing it to the foreground");
                Intent resume = new Intent(activity, NarutoActivity.class);
                // REORDER_TO_FRONT brings an existing NarutoActivity forward rather than stacking
                // another one.
                resume.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(resume);
                activity.overridePendingTransition(0, 0);
            }
        }, 400);
    }
}

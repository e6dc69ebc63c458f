package com.solsarex.port.s4l.core;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/** Tracks whether the 3D launcher stage starts reliably. An attempt is marked
 *  pending until enough good frames are drawn; bad deaths and failures are
 *  counted, and repeated failures switch to the classic launcher. */
public final class StageGuard {
    /** Good frames needed before a launch counts as proven. */
    public static final int GOOD_FRAMES = 30;
    /** Failures before the classic launcher is used. */
    public static final int FAILURES_TO_CLASSIC = 2;
    public static final String KEY_CLASSIC = "s4l_classico";

    static final String FILE = "naruto_s4l";
    static final String KEY_PENDING = "s4l_3d_iniciando";
    static final String KEY_PENDING_AT = "s4l_3d_iniciando_em";
    static final String KEY_FAILURES = "s4l_3d_falhas";
    static final String KEY_VERSION = "s4l_3d_versao";

    private final SharedPreferences preferences;
    private final int goodFrames;
    private int frames;
    private volatile boolean settled;
    private volatile boolean failed;
    private volatile boolean pending;

    public StageGuard(Context context) {
        this(context, GOOD_FRAMES);
    }

    /** Callers pass their own frame count. */
    public StageGuard(Context context, int goodFrames) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        this.goodFrames = goodFrames;
        settle(context, preferences);
    }

    /** Settle any abandoned attempt left by an earlier process, counting it as a
     *  failure when that process died badly. A new app version clears the count. */
    private static void settle(Context context, SharedPreferences p) {
        int version = versionCode(context);
        SharedPreferences.Editor edit = p.edit();
        boolean changed = false;
        // Defaulting to the current version means a first run is not taken as an upgrade. The
        // version is still written below because the key is missing.
        long last = p.getInt(KEY_VERSION, version);
        if (last != version) {
            edit.remove(KEY_FAILURES).remove(KEY_PENDING);
            changed = true;
        } else if (p.getBoolean(KEY_PENDING, false)) {
            long attempted = p.getLong(KEY_PENDING_AT, 0L);
            if (diedBadly(context, attempted)) edit.putInt(KEY_FAILURES, p.getInt(KEY_FAILURES, 0) + 1);
            edit.remove(KEY_PENDING).remove(KEY_PENDING_AT);
            changed = true;
        }
        if (!p.contains(KEY_VERSION) || changed) {
            edit.putInt(KEY_VERSION, version);
            // commit() rather than apply(), so the settled state is on disk before the 3D stage
            // can take the process down.
            edit.commit();
        }
    }

    /** Did the last recorded exit of this process end in a crash, native crash,
     *  ANR or failed start? A record from before the attempt (with two seconds of
     *  slack) does not count. */
    private static boolean diedBadly(Context context, long startedAt) {
        // Exit records need API 30. Older devices never count a death as bad.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            if (am == null) return false;
            String us = context.getPackageName();
            // Records come newest first. Only the first record for this process name decides the
            // result; the rest are ignored.
            for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(us, 0, 8)) {
                if (!us.equals(e.getProcessName())) continue;
                // A record older than the attempt belongs to an earlier run. An attempt time of 0
                // lets any record count.
                if (startedAt > 0 && e.getTimestamp() < startedAt - 2000) return false;
                int reason = e.getReason();
                return reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE;
            }
        } catch (RuntimeException e) {
            Log.w("naruto", "s4l: no exit record: " + e);
        }
        return false;
    }

    private static int versionCode(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The 3D stage needs OpenGL ES 3.0. */
    public static boolean gles3(Context context) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 means 3.0.
        return am != null
                && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;
    }

    public static int failures(Context context) {
        SharedPreferences p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Settling first means an attempt abandoned by a dead process is counted before the total
        // is read.
        settle(context, p);
        return p.getInt(KEY_FAILURES, 0);
    }

    public static boolean useClassic(Context context) {
        SharedPreferences p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return p.getBoolean(KEY_CLASSIC, false)
                || !gles3(context)
                || failures(context) >= FAILURES_TO_CLASSIC;
    }

    /** Why the classic menu, for the System screen. Null when it is not. */
    public static String classicReason(Context context) {
        SharedPreferences p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // The reasons are checked in order: missing GLES 3 wins over failures, and failures win
        // over the user's own choice.
        if (!gles3(context))
            return "This device has no OpenGL ES 3.0 support. The 3D launcher cannot run.";
        if (failures(context) >= FAILURES_TO_CLASSIC)
            return "The 3D launcher failed twice in a row. You can try again under System.";
        if (p.getBoolean(KEY_CLASSIC, false)) return "You selected the classic launcher.";
        return null;
    }

    public static void setClassic(Context context, boolean classic) {
        SharedPreferences.Editor edit = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CLASSIC, classic);
        // Going back to 3D starts a fresh failure count.
        if (!classic) edit.remove(KEY_FAILURES).remove(KEY_PENDING);
        edit.commit();
    }

    public void begin() {
        frames = 0;
        settled = false;
        failed = false;
        pending = true;
        // Written synchronously so a crash during startup still leaves the pending mark for the
        // next settle() to find.
        preferences.edit()
                .putBoolean(KEY_PENDING, true)
                .putLong(KEY_PENDING_AT, System.currentTimeMillis())
                .commit();
    }

    /** Call from the render thread for each frame that reached the display. */
    public void frameOk() {
        // Cheap volatile check on the render thread. The lock is only taken while still counting.
        if (!pending || settled) return;
        synchronized (this) {
            if (settled || ++frames < goodFrames) return;
            settled = true;
            pending = false;
        }
        // Proven launches reset the failure count, so only back-to-back failures lead to the
        // classic launcher.
        preferences.edit().remove(KEY_PENDING).remove(KEY_PENDING_AT).remove(KEY_FAILURES).apply();
    }

    /** Stop attributing later deaths when the user has left the unproven game. */
    public void pause() {
        if (!pending || settled) return;
        pending = false;
        preferences.edit().remove(KEY_PENDING).remove(KEY_PENDING_AT).commit();
    }

    /** True when this launch should open the classic menu. */
    public boolean fail(Throwable throwable) {
        Log.w("naruto", "s4l 3D stage failed: " + throwable);
        pending = false;
        // Marked settled so frames drawn afterwards cannot mark this launch as good.
        settled = true;
        failed = true;
        int failures = preferences.getInt(KEY_FAILURES, 0) + 1;
        preferences.edit()
                .remove(KEY_PENDING).remove(KEY_PENDING_AT)
                .putInt(KEY_FAILURES, failures)
                .commit();
        return failures >= FAILURES_TO_CLASSIC;
    }

    public boolean good() {
        return settled && !failed;
    }
}

package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/** The Android 10 (API 29) and Android 11+ (API 30) differences the launcher and game need. */
public final class Compat {
    private Compat() { }

    /**
     * Hides the system bars. {@code edgeToEdge} lays the content out under the bars and the
     * cutout (the caller applies the insets itself); {@code keepStatus} leaves the status bar
     * shown; {@code sticky} lets a swipe show the bars for a moment only.
     */
    @SuppressWarnings("deprecation")
    public static void hideBars(Window window, boolean edgeToEdge, boolean keepStatus, boolean sticky) {
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(!edgeToEdge);
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            controller.hide(keepStatus ? WindowInsets.Type.navigationBars()
                    : WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(sticky
                    ? WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    : WindowInsetsController.BEHAVIOR_DEFAULT);
            return;
        }
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!keepStatus) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (edgeToEdge) flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= sticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /** Whether java.io may read the shared storage where the game folder lives. */
    public static boolean hasFileAccess(Context context) {
        if (Build.VERSION.SDK_INT >= 30)
            return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        return context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the system screen (API 30+) or the permission request (API 29) for file access. */
    public static void requestFileAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException e) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
            return;
        }
        activity.requestPermissions(new String[] {
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 40);
    }

    /** The window layout mode that reaches under the display cutout. */
    public static int cutoutMode() {
        return Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /** The cutout's safe insets {left, top, right, bottom} in pixels; zeros without a cutout. */
    public static int[] cutout(WindowInsets insets) {
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) return new int[4];
        return new int[] {cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
    }

    /** The keyboard's height in pixels, 0 when it is hidden. */
    @SuppressWarnings("deprecation")
    public static int imeBottom(WindowInsets insets) {
        if (insets == null) return 0;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            return ime.bottom;
        }
        // API 29 reports the keyboard inside the system window insets.
        return Math.max(0, insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom());
    }

    /** The full bounds of the display, bars included. */
    @SuppressWarnings("deprecation")
    public static Rect windowBounds(WindowManager windowManager) {
        if (Build.VERSION.SDK_INT >= 30) return new Rect(windowManager.getMaximumWindowMetrics().getBounds());
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return new Rect(0, 0, size.x, size.y);
    }
}

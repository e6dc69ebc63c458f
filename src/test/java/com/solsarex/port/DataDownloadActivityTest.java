/*
 * Robolectric tests, with native graphics, of DataDownloadActivity. They cover the all-files
 * access prompt and package list, the free-space check made before any request, and a page without
 * a download button. In that last case a browser activity returns the URL, user agent, cookie and
 * referer that the download then uses. A FileHost from DataDownloadTest serves parts from a
 * temporary folder and records each request. Screens are read as the text of every TextView, and
 * await polls while idling the main looper so the worker's updates reach the views.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataDownloadActivityTest {
    /**
     * Gives each test fresh folders for the served files, removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void noFileAccessYet() {
        // A device leaves all-files access to the permission until the user grants it.
        Context app = RuntimeEnvironment.getApplication();
        // With the app op at MODE_DEFAULT, access follows the MANAGE_EXTERNAL_STORAGE permission,
        // which stays ungranted until grantFileAccess.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    private static void grantFileAccess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** All text shown on the activity's screen. */
    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Appends one line per TextView, hidden ones included, so a contains check can match text
        // that is not on view.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void tap(View view, String label) {
        // Clicks every TextView whose text equals label exactly, so two matches mean two clicks.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), label);
        }
    }

    /** Lets the download worker run until the screen shows {@code text}. */
    private static void await(Activity activity, String text) throws InterruptedException {
        // Polls at most 400 rounds of 25 ms, about 10 seconds. The assertion's message is the
        // whole screen text, so a timeout shows what was displayed instead.
        for (int i = 0; i < 400 && !screen(activity).contains(text); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen(activity), screen(activity).contains(text));
    }

    @Test
    public void asksForFileAccessThenOffersThePackages() {
        ActivityController<DataDownloadActivity> controller = Robolectric.buildActivity(DataDownloadActivity.class).setup();
        DataDownloadActivity activity = controller.get();
        assertTrue(screen(activity), screen(activity).contains("needs access to all files"));
        tap(activity.getWindow().getDecorView(), "Allow");
        // Allow starts the system all-files access settings for this package, given as "package:"
        // plus its name.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        grantFileAccess();
        // After the pause and resume that follow the return from settings, the now granted access
        // brings up the package choice.
        controller.pause().resume();
        String shown = screen(activity);
        assertTrue(shown, shown.contains("Choose a package.") && shown.contains("LITE · 13 GB")
                && shown.contains("FULL · 42 GB"));
    }

    @Test
    public void spaceCheckCountsEachPartAndTheLargestZipOnceMore() throws Exception {
        FileHost host = DataDownloadTest.start(tmp.newFolder("host"));
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("s4dados", Context.MODE_PRIVATE)
                    .edit().putString("pacote", "full").commit();
            // "pacote" picks the full package. The list is then replaced by reflection with two
            // parts of 100000 GB and 300000 GB, and startRun is called directly.
            DataDownloadActivity activity = Robolectric.buildActivity(DataDownloadActivity.class).setup().get();
            ReflectionHelpers.setField(activity, "items", Arrays.asList(
                    new DataDownload.Item(1, "game-1.zip", "", "100000 GB", ""),
                    new DataDownload.Item(2, "movie2.cpk", "", "300000 GB", "")));
            ReflectionHelpers.callInstanceMethod(activity, "startRun", ClassParameter.from(boolean.class, true));
            // Each part counts once and the largest zip once more: 100000 + 300000 + 100000 =
            // 500000.0 GB, with the .cpk not counted as a zip. The empty request log shows the
            // check comes before any download.
            await(activity, "Not enough space: about 500000.0 GB required");
            assertTrue(host.requests.isEmpty());
        } finally {
            // Runs in finally so the host stops even when an assertion fails.
            DataDownloadTest.stop(host);
        }
    }

    @Test
    public void pageWithoutButtonOpensTheBrowserWhoseSessionFinishesTheDownload() throws Exception {
        File served = tmp.newFolder("host");
        FileHost host = DataDownloadTest.start(served);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("s4dados", Context.MODE_PRIVATE)
                    .edit().putString("pacote", "lite").commit();
            // This is the folder under external storage that must end up stored as the game
            // directory.
            File root = new File(Environment.getExternalStorageDirectory(), "NARUTO STORM 4");
            DataDownload.Item item = DataDownloadTest.item(1, "game-1.zip");
            // File access is granted after the start, so the activity waits on its first screen.
            DataDownloadActivity activity = Robolectric.buildActivity(DataDownloadActivity.class).setup().get();
            grantFileAccess();
            ReflectionHelpers.setField(activity, "items", Collections.singletonList(item));
            ReflectionHelpers.callInstanceMethod(activity, "startRun", ClassParameter.from(boolean.class, true));

            // The part is not on the host yet: its page has no download button.
            await(activity, "MediaFire requires verification");
            // Open page starts DataMediaFireActivity for a result, passing the item's page as the
            // "page" extra.
            tap(activity.getWindow().getDecorView(), "Open page");
            ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(DataMediaFireActivity.class.getName(), browser.intent.getComponent().getClassName());
            assertEquals(item.pagina, browser.intent.getStringExtra("page"));

            // The part appears on the host only now, before the browser's result arrives, so the
            // download started by that result finds it.
            DataDownloadTest.part(new File(served, "game-1.zip"), "NSUNS4.exe", "the game");
            shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("url", "https://download7.mediafire.com/s3ss10n/id1x/game-1.zip")
                    .putExtra("ua", "Browser/1").putExtra("cookie", "ukey=abc").putExtra("referer", item.pagina));
            // The recorded request carries the returned URL's path and its cookie, so the download
            // uses what the browser handed back. Afterwards the game preferences hold root as
            // gameDirectory.
            await(activity, "Data downloaded and verified.");
            assertTrue(host.requests.contains("GET /s3ss10n/id1x/game-1.zip Cookie: ukey=abc"));
            assertEquals(root.getPath(), RuntimeEnvironment.getApplication()
                    .getSharedPreferences("naruto", Context.MODE_PRIVATE).getString("gameDirectory", null));

            // The next visit finds the package ready in the game folder.
            DataDownloadActivity again = Robolectric.buildActivity(DataDownloadActivity.class).setup().get();
            // A fresh activity sees the finished package and reports it as already downloaded.
            assertTrue(screen(again).contains("has already been downloaded"));
        } finally {
            DataDownloadTest.stop(host);
        }
    }
}

/*
 * Tests DataMediaFireActivity, which opens a file page given in the "page" extra in a WebView and
 * returns the browser's download to its caller. A page URL given over plain http finishes the
 * activity at once with RESULT_CANCELED. For a valid page, the WebView loads it and a download of
 * another file id is ignored. A download whose path holds the page's id finishes the activity with
 * RESULT_OK and the extras url, ua, cookie and referer.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DataMediaFireActivityTest {
    private static final String PAGE = "https://www.mediafire.com/file_premium/abc123/game-1.zip/file";

    /**
     * setup() takes the activity through create, start and resume, so the WebView and its listener
     * are in place when the test reads them.
     */
    private static DataMediaFireActivity open(String page) {
        return Robolectric.buildActivity(DataMediaFireActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DataMediaFireActivity.class).putExtra("page", page)).setup().get();
    }

    @Test
    public void pageNotOnTheHostOverHttpsIsRefused() {
        DataMediaFireActivity activity = open("http://www.mediafire.com/file/abc123/game-1.zip/file");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void downloadOfThisPagesFileReturnsTheBrowserSession() {
        // The cookie is set for the download host before the activity opens, and it must come back
        // unchanged as the "cookie" extra.
        CookieManager.getInstance().setCookie("https://download3.mediafire.com/", "ukey=abc");
        DataMediaFireActivity activity = open(PAGE);
        WebView browser = findWebView(activity.findViewById(android.R.id.content));
        assertEquals(PAGE, shadowOf(browser).getLastLoadedUrl());
        DownloadListener downloads = shadowOf(browser).getDownloadListener();

        // The id other99 does not match the page's abc123, so this download leaves the activity
        // running.
        downloads.onDownloadStart("https://download3.mediafire.com/k/other99/game-2.zip", "ua", "", "application/zip", 1);
        assertFalse(activity.isFinishing());
        downloads.onDownloadStart("https://download3.mediafire.com/k/abc123/game-1.zip", "ua", "", "application/zip", 1);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("https://download3.mediafire.com/k/abc123/game-1.zip", result.getStringExtra("url"));
        // "ua" must be the WebView's own user agent string, not the "ua" argument passed to
        // onDownloadStart.
        assertEquals(browser.getSettings().getUserAgentString(), result.getStringExtra("ua"));
        assertEquals("ukey=abc", result.getStringExtra("cookie"));
        assertEquals(PAGE, result.getStringExtra("referer"));
    }

    /**
     * A depth-first search that returns the first WebView under the group, or null if there is
     * none.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) return (WebView) group.getChildAt(i);
            if (group.getChildAt(i) instanceof ViewGroup) {
                WebView found = findWebView((ViewGroup) group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

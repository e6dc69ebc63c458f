package com.solsarex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;

public final class DataMediaFireActivity extends Activity {
    /**
     * fileId is the alphanumeric id from the page path; isDownload requires it as a path segment
     * of the download URL.
     */
    private String page, fileId;
    private WebView browser;
    private TextView status;
    /**
     * Set by the first successful capture so later callbacks do nothing.
     */
    private boolean returned;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        page = getIntent().getStringExtra("page");
        try {
            // Matches "/file/<id>/" or "/file_premium/<id>/" at the start of the path and captures
            // the id.
            URL u = new URL(page); Matcher m = Pattern.compile("^/file(?:_premium)?/([A-Za-z0-9]+)/").matcher(u.getPath());
            if (!u.getProtocol().equals("https") || !u.getHost().equals("www.mediafire.com") || !m.find()) throw new Exception();
            fileId = m.group(1);
        } catch (Exception e) { setResult(RESULT_CANCELED); finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("Open the Storm 4 download on MediaFire. Complete any site verification here. The download will continue automatically.");
        status.setTextSize(16); status.setPadding(16, 12, 16, 12); root.addView(status);
        Button back = new Button(this); back.setText("Back to download"); back.setOnClickListener(v -> finish()); root.addView(back);
        browser = new WebView(this); root.addView(browser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setAllowFileAccess(false);
        browser.getSettings().setAllowContentAccess(false);
        browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        // Direct downloads started by the page also go through capture.
        browser.setDownloadListener((u, ua, cd, mime, len) -> capture(u));
        browser.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Only top-level navigations are filtered; subframes load freely.
                if (!r.isForMainFrame()) return false; String u=r.getUrl().toString();
                if (isDownload(u)) { capture(u); return true; }
                // Returning true blocks the load, so only https mediafire.com hosts are allowed to
                // open, and unparsable URLs are blocked.
                try { URL x=new URL(u); return !(x.getProtocol().equals("https") && (x.getHost().equals("mediafire.com") || x.getHost().endsWith(".mediafire.com"))); } catch(Exception e) { return true; }
            }
            @Override public void onPageFinished(WebView v, String url) {
                if (returned) return; try { if (!new URL(url).getHost().equals("www.mediafire.com")) return; } catch(Exception e) { return; }
                // evaluateJavascript delivers the result JSON-encoded, so JSONTokener turns a
                // quoted href into a String and a missing button into a non-String that is
                // ignored.
                v.evaluateJavascript("(function(){var a=document.getElementById('downloadButton');return a?a.href:null;})()", value -> { try { Object o=new JSONTokener(value).nextValue(); if (o instanceof String) capture((String)o); } catch(Exception ignored) {} });
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (r.isForMainFrame()) status.setText("MediaFire could not open. Check your connection and try again. You do not need to delete downloaded data.");
            }
        });
        browser.loadUrl(page);
    }
    /**
     * Accepts hosts such as "download12.mediafire.com", and only when the path contains
     * "/<fileId>/".
     */
    private boolean isDownload(String u) { try { URL x=new URL(u); return x.getProtocol().equals("https") && x.getHost().matches("download[0-9]+\\.mediafire\\.com") && x.getPath().contains("/"+fileId+"/"); } catch(Exception e) { return false; } }
    private void capture(String u) {
        if (returned || !isDownload(u)) return; returned=true;
        // Cookies are read for the download URL itself so the caller can repeat the request with
        // the same session.
        String cookie=CookieManager.getInstance().getCookie(u);
        setResult(RESULT_OK,new Intent().putExtra("url",u).putExtra("ua",browser.getSettings().getUserAgentString()).putExtra("cookie",cookie).putExtra("referer",page));
        finish();
    }
    /**
     * Stops and destroys the WebView so it does not keep loading after the activity ends.
     */
    @Override protected void onDestroy() { if (browser!=null) { browser.stopLoading(); browser.destroy(); } super.onDestroy(); }
}

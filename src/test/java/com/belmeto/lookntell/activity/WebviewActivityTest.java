/*
 * Opens WebviewActivity with a page and title in its extras. It then invokes the view's
 * WebViewClient and DownloadListener directly, because Robolectric's WebView fetches and renders
 * nothing. It checks the headers and user agent of the first load, the view's visibility across a
 * page load, the error toast, which links stay inside the view, and the DownloadManager request a
 * download produces.
 */
package com.belmeto.lookntell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebViewClient;

import com.belmeto.base.web.AdvancedWebView;
import com.belmeto.lookntell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// J8: the event page as the banner opens it; the WebView engine's calls are made as a page load would.
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    private static final String URL = "https://events.example/event/7";

    private WebviewActivity open() {
        // Each test calls this anew, so the shadows hold only that test's loads and requests.
        return Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("web_url", URL).putExtra("web_title", "Event")).setup().get();
    }

    @Test
    public void loadsTheEventPageAndReportsItsFinishAndErrors() {
        WebviewActivity activity = open();
        AdvancedWebView web = activity.findViewById(R.id.webview);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // The first load sends an empty X-Requested-With header, and the user agent ends with the
        // app's own marker.
        assertEquals("", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Requested-With"));
        assertTrue(web.getSettings().getUserAgentString().endsWith("lookntell"));

        WebViewClient engine = shadowOf(web).getWebViewClient();
        // The view stays hidden from page start until page finish. The host-lookup error (code -2)
        // becomes a toast naming the code, the description and the URL.
        engine.onPageStarted(web, URL, null);
        assertEquals(View.INVISIBLE, web.getVisibility());
        engine.onPageFinished(web, URL);
        assertEquals(View.VISIBLE, web.getVisibility());
        engine.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals("onPageError(errorCode = -2,  description = net::ERR_NAME_NOT_RESOLVED,  failingUrl = " + URL + ")",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOffTheHostStayOutAndDownloadsGoToTheDownloadManager() {
        WebviewActivity activity = open();
        AdvancedWebView web = activity.findViewById(R.id.webview);
        WebViewClient engine = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load a page on the same host itself. Another host
        // returns true, so the view does not load it and a toast names the URL instead.
        assertFalse(engine.shouldOverrideUrlLoading(web, "https://events.example/event/8"));
        assertTrue(engine.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals("onExternalPageRequest(url = https://elsewhere.example/)", ShadowToast.getTextOfLatestToast());

        // The name coupon.pdf, which both the URL and the Content-Disposition header give, ends up
        // in the public Downloads dir. The single request counted shows that one call makes one
        // download.
        shadowOf(web).getDownloadListener().onDownloadStart("https://events.example/files/coupon.pdf", "UA",
                "attachment; filename=\"coupon.pdf\"", "application/pdf", 1234);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse("https://events.example/files/coupon.pdf"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "coupon.pdf")),
                shadowOf(request).getDestination());
    }
}

/*
 * AdvancedWebView puts its own Client and ChromeClient into WebView and keeps any clients set from
 * outside in fields, so each page callback reaches the Listener first and then the outer client.
 * loadUrl records the host that shouldOverrideUrlLoading later compares links against, and it
 * sends the header map with that load. The file chooser needs an Activity from setListener before
 * a page asks for one. The host Activity must also pass its onActivityResult here, so that the
 * stored file callback gets its answer. onDestroy detaches and destroys the view, and the view is
 * not used after that.
 */
package com.belmeto.base.web;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView that reports page starts, finishes, errors, downloads and links leaving the host of
 * the page it was given to a Listener, sends extra HTTP headers with every page it loads, and
 * answers the page's geolocation and file chooser requests. The clients set on it from outside
 * still get their calls.
 */
public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        /** A link to another host than the loaded page's; it is not opened here. */
        void onExternalPageRequest(String url);
    }

    /**
     * onActivityResult acts only on this code, so the host Activity's other results pass through
     * it untouched.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    private Activity activity;
    private Listener listener;
    private WebViewClient customWebViewClient;
    private WebChromeClient customWebChromeClient;
    private final Map<String, String> httpHeaders = new HashMap<>();
    private boolean geolocationEnabled;
    /**
     * This is null until loadUrl runs, and while it is null shouldOverrideUrlLoading lets every
     * link through.
     */
    private String host;
    /**
     * This is held from onShowFileChooser until onActivityResult answers it, and then cleared.
     */
    private ValueCallback<Uri[]> fileCallback;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // These call super because the overrides below only store a client. Calling them here
        // would install nothing, and Client would then forward to itself.
        super.setWebViewClient(new Client());
        super.setWebChromeClient(new ChromeClient());
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // With no listener set, a download request is ignored.
                if (listener != null) {
                    listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }

    /**
     * The file chooser starts its picker from activity, and every listener call checks for null
     * first.
     */
    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // This client is not installed on the view. Client forwards its four callbacks to it.
        customWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // ChromeClient forwards only onReceivedTitle to this client, so its other callbacks are
        // not called.
        customWebChromeClient = client;
    }

    public void setGeolocationEnabled(boolean enabled) {
        geolocationEnabled = enabled;
        // ChromeClient also reads this flag to answer each geolocation prompt from the page.
        getSettings().setGeolocationEnabled(enabled);
    }

    public void setMixedContentAllowed(boolean allowed) {
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    public void setCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    public void addHttpHeader(String name, String value) {
        // A second header with the same name replaces the first. The map is used only by loadUrl.
        httpHeaders.put(name, value);
    }

    /** The page's host becomes the one links may stay on. */
    @Override
    public void loadUrl(String url) {
        host = Uri.parse(url).getHost();
        super.loadUrl(url, httpHeaders);
    }

    public void onDestroy() {
        // The view is removed from its parent first, so the parent does not keep a destroyed
        // child.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /** Hands the file chooser's answer to the page. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_PICKER && fileCallback != null) {
            // parseResult gives null when the picker was cancelled, and that still answers the
            // page.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            // Clearing the field means a repeated result with the same code is not passed on
            // twice.
            fileCallback = null;
        }
    }

    /**
     * Goes back in the page history when it can.
     *
     * @return true when there was nothing to go back to, so the caller handles Back itself
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            // The return value is the opposite of "handled": false means the view used Back
            // itself.
            return false;
        }
        return true;
    }

    /**
     * Downloads url into the public Downloads folder under filename through the system's
     * download manager.
     */
    public static void handleDownload(Context context, String url, String filename) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id that enqueue returns is dropped, so nothing here follows the download
        // once it is queued.
        manager.enqueue(request);
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The Listener always hears first, then the outer client, and the same order holds in
            // the two methods below.
            if (listener != null) listener.onPageStarted(url, favicon);
            if (customWebViewClient != null) customWebViewClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) listener.onPageFinished(url);
            if (customWebViewClient != null) customWebViewClient.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (listener != null) listener.onPageError(errorCode, description, failingUrl);
            if (customWebViewClient != null) customWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL with no host, such as "mailto:x", makes getHost() null, and equalsIgnoreCase
            // then returns false, so the URL counts as external. Returning true keeps the WebView
            // from loading it.
            if (host != null && !host.equalsIgnoreCase(Uri.parse(url).getHost())) {
                if (listener != null) listener.onExternalPageRequest(url);
                return true;
            }
            // A same-host link is left to the outer client. Without one, false lets the WebView
            // load it.
            return customWebViewClient != null && customWebViewClient.shouldOverrideUrlLoading(view, url);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (customWebChromeClient != null) customWebChromeClient.onReceivedTitle(view, title);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument, false, means the answer is not kept, so the page is asked again
            // on its next request.
            callback.invoke(origin, geolocationEnabled, false);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A callback still unanswered is replaced by the new one.
            fileCallback = callback;
            // activity must have been given through setListener before any page opens a chooser.
            activity.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER);
            return true;
        }
    }
}

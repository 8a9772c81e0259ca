/*
 * Activity that shows the page named by the "web_url" intent extra in an AdvancedWebView with
 * geolocation, mixed content and first- and third-party cookies enabled. Lifecycle calls, activity
 * results and back presses are forwarded to the view. The activity is registered as the view's
 * listener, so the view is hidden at page start and shown at page finish. Errors and external
 * links become toasts, and downloads go to AdvancedWebView.handleDownload.
 */
package com.belmeto.lookntell.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.belmeto.base.web.AdvancedWebView;
import com.belmeto.lookntell.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebviewActivity extends AppCompatActivity implements AdvancedWebView.Listener {
    private AdvancedWebView mWebView;
    private String mUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // getStringExtra returns null when the extra is absent, and that null replaces the empty
        // default before loadUrl.
        mUrl = getIntent().getStringExtra("web_url");
        mWebView = findViewById(R.id.webview);
        mWebView.setListener(this, this);

        mWebView.setGeolocationEnabled(true);
        mWebView.setMixedContentAllowed(true);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);

        String ua = mWebView.getSettings().getUserAgentString();
        // The tag is appended with no separator, e.g. a user agent ending in "Safari" becomes one
        // ending in "Safarilookntell".
        mWebView.getSettings().setUserAgentString(ua + "lookntell");

        mWebView.setWebViewClient(new WebviewActivityClient(this));

        // This chrome client only defers to the default title handling.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        mWebView.addHttpHeader("X-Requested-With", "");

        // The load is the last step, so it starts after all settings, clients and headers are in
        // place.
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onDestroy() {
        // The view is released before the activity's own teardown runs.
        mWebView.onDestroy();
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        // On pause the view stops before super runs, and on resume it restarts after super,
        // mirroring each other.
        mWebView.onPause();
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // A false return means the web view handled the press itself, so the activity stays open;
        // only true lets the default handling finish it.
        if (!mWebView.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // The view stays invisible from each page start until onPageFinished, so a load that never
        // finishes leaves it hidden.
        mWebView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // The code, description and failing URL are shown as a raw short toast rather than an
        // error page.
        Toast.makeText(this, "onPageError(errorCode = " + errorCode + ",  description = " + description + ",  failingUrl = " + failingUrl + ")", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        try {
            URLDecoder.decode(contentDisposition, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the URL and suggested file name are passed on; mime type, length and user agent are
        // not.
        AdvancedWebView.handleDownload(this, url, suggestedFilename);
    }

    @Override
    public void onExternalPageRequest(String url) {
        // External page requests are not opened; the URL is only shown in a toast.
        Toast.makeText(this, "onExternalPageRequest(url = " + url + ")", Toast.LENGTH_SHORT).show();
    }
}

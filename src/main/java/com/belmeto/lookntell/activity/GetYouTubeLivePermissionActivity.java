/*
 * onCreate builds the WebView in code and fits it with a touch listener and a chrome client for
 * the page's JavaScript dialogs, then loads the features page of the configured site. Back steps
 * through the page history before it leaves the screen. The dialogs cannot be cancelled, so their
 * OK and Cancel listeners are the only way a JsResult gets answered.
 */
package com.belmeto.lookntell.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belmeto.lookntell.LooknTellApp;

/**
 * YouTube's page where the signed-in account enables live streaming, in a WebView. The user comes
 * back to the live screen with back.
 */
public class GetYouTubeLivePermissionActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnTouchListener(new GetYouTubeLiveTouchListener(this));
        webView.setWebChromeClient(new CustomWebChromeClient());
        // A plain WebViewClient keeps links inside this WebView instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // The site is the "youtube_site_url" setting, else YouTube's own.
        String site = LooknTellApp.getPrefStore().getString("youtube_site_url");
        // An unset setting reads as "" from the PrefStore, so an empty value falls back to the
        // default site.
        if (site.isEmpty()) site = "https://www.youtube.com";
        webView.loadUrl(site + "/features");
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** The page's JavaScript alert and confirm dialogs. */
    class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(GetYouTubeLivePermissionActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new GetYouTubeLiveJsAlertOkListener(this, result))
                    .setCancelable(false)
                    .show();
            // Returning true tells the WebView that this dialog answers result, so the page waits
            // for the button.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The confirm dialog shows both buttons, so the page gets true or false.
            new AlertDialog.Builder(GetYouTubeLivePermissionActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new GetYouTubeLiveJsConfirmOkListener(this, result))
                    .setNegativeButton(android.R.string.cancel, new GetYouTubeLiveJsCancelListener(this, result))
                    .setCancelable(false)
                    .show();
            return true;
        }
    }
}

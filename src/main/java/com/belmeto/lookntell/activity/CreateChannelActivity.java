package com.belmeto.lookntell.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belmeto.lookntell.LooknTellApp;

/**
 * YouTube's page that creates a channel, in a WebView, for the account in extra "email". The live
 * screen that starts it for a result finishes on RESULT_CANCELED (the user left); RESULT_OK comes
 * once the page shows the new channel.
 */
public class CreateChannelActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnTouchListener(new CreateChannelTouchListener(this));
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (Uri.parse(url).getPath().startsWith("/channel/")) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        setResult(RESULT_CANCELED);
        // The site is the "youtube_site_url" setting, else YouTube's own.
        String site = LooknTellApp.getPrefStore().getString("youtube_site_url");
        if (site.isEmpty()) site = "https://www.youtube.com";
        webView.loadUrl(site + "/create_channel?email=" + Uri.encode(getIntent().getStringExtra("email")));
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
            new AlertDialog.Builder(CreateChannelActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new CreateChannelJsAlertOkListener(this, result))
                    .setCancelable(false)
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(CreateChannelActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new CreateChannelJsConfirmOkListener(this, result))
                    .setNegativeButton(android.R.string.cancel, new CreateChannelJsCancelListener(this, result))
                    .setCancelable(false)
                    .show();
            return true;
        }
    }
}

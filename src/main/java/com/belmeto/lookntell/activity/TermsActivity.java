/*
 * Shows the terms of use or the privacy statement in a WebView, chosen by the "type" extra that
 * the settings screen sends ("access" or "privacy"). The page is the English one when the device
 * language is "en" and the default one otherwise, and the action bar title follows the type. With
 * no extras the type stays 0; any other string gives type 2, which sets no title and loads no
 * page.
 */
package com.belmeto.lookntell.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belmeto.base.activity.BaseActivity;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.util.DeviceUtils;

public class TermsActivity extends BaseActivity {

    // 0: 이용약관, 1: 개인정보 취급방침, 2: 그 외
    private int termsType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        if (getIntent() != null && getIntent().getExtras() != null) {
            String extra = getIntent().getStringExtra("type");
            if (extra.equals("access")) {
                termsType = 0;
            } else if (extra.equals("privacy")) {
                termsType = 1;
            } else {
                termsType = 2;
            }
        }

        WebView webView = findViewById(R.id.wv_terms);
        webView.setWebViewClient(new WebViewClient());
        // The plain WebViewClient keeps link navigation inside this view, and JavaScript is
        // enabled for the loaded pages.
        webView.getSettings().setJavaScriptEnabled(true);

        String language = DeviceUtils.getDeviceLanguage(this);

        if (termsType == 0) {

            getSupportActionBar().setTitle(getString(R.string.info_access_terms));

            // Only a language equal to "en", ignoring case, gets the English page.
            if (language.equalsIgnoreCase("en")) {
                webView.loadUrl("http://terms.example/eyeb/agree_en.do");
            } else {
                webView.loadUrl("http://terms.example/eyeb/agree.do");
            }

        } else if (termsType == 1) {

            getSupportActionBar().setTitle(getString(R.string.info_privacy_statement));

            if (language.equalsIgnoreCase("en")) {
                webView.loadUrl("http://terms.example/eyeb/privacy_en.do");
            } else {
                webView.loadUrl("http://terms.example/eyeb/privacy.do");
            }
        }
    }

}

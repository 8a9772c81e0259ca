package com.belmeto.lookntell.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient for WebviewActivity that does nothing when a page finishes loading.
 */
class WebviewActivityClient extends WebViewClient {
  final WebviewActivity activity;

  WebviewActivityClient(final WebviewActivity webviewActivity) {
    activity = webviewActivity;
  }

  /**
   * Nothing happens here when a page finishes loading.
   */
  @Override public void onPageFinished(final WebView view, final String url) {
  }
}

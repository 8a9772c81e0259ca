/*
 * Button listener for a JavaScript dialog in the YouTube Live permission page: a click cancels the
 * pending JsResult, which the page sees as a negative answer.
 */
package com.belmeto.lookntell.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Cancels a JavaScript dialog shown by GetYouTubeLivePermissionActivity. */
class GetYouTubeLiveJsCancelListener implements DialogInterface.OnClickListener {
  final GetYouTubeLivePermissionActivity.CustomWebChromeClient client;
  final JsResult result;

  GetYouTubeLiveJsCancelListener(final GetYouTubeLivePermissionActivity.CustomWebChromeClient customWebChromeClient,
            final JsResult jsResult) {
    client = customWebChromeClient;
    result = jsResult;
  }

  @Override public void onClick(final DialogInterface dialogInterface, final int i) {
    // For a JavaScript confirm() this makes the script see false.
    result.cancel();
  }
}

/*
 * Button listener for a JavaScript alert in the YouTube Live permission page: a click confirms the
 * pending JsResult, so the page script waiting on the alert resumes.
 */
package com.belmeto.lookntell.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Confirms a JavaScript dialog shown by GetYouTubeLivePermissionActivity. */
class GetYouTubeLiveJsAlertOkListener implements DialogInterface.OnClickListener {
  final GetYouTubeLivePermissionActivity.CustomWebChromeClient client;
  final JsResult result;

  GetYouTubeLiveJsAlertOkListener(final GetYouTubeLivePermissionActivity.CustomWebChromeClient customWebChromeClient,
            final JsResult jsResult) {
    client = customWebChromeClient;
    result = jsResult;
  }

  @Override public void onClick(final DialogInterface dialogInterface, final int i) {
    // The dialog and button index are ignored.
    result.confirm();
  }
}

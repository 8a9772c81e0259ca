/*
 * Button listener for a JavaScript confirm dialog in the YouTube Live permission page: a click
 * confirms the pending JsResult.
 */
package com.belmeto.lookntell.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Confirms a JavaScript dialog shown by GetYouTubeLivePermissionActivity. */
class GetYouTubeLiveJsConfirmOkListener implements DialogInterface.OnClickListener {
  final GetYouTubeLivePermissionActivity.CustomWebChromeClient client;
  final JsResult result;

  GetYouTubeLiveJsConfirmOkListener(final GetYouTubeLivePermissionActivity.CustomWebChromeClient customWebChromeClient,
            final JsResult jsResult) {
    client = customWebChromeClient;
    result = jsResult;
  }

  @Override public void onClick(final DialogInterface dialogInterface, final int i) {
    // The page's confirm() call then returns true, whichever button index was pressed.
    result.confirm();
  }
}

/*
 * Button listener for a JavaScript alert in the channel creation page: a click confirms the
 * pending JsResult, so the page script waiting on the alert continues.
 */
package com.belmeto.lookntell.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Confirms a JavaScript dialog shown by CreateChannelActivity. */
class CreateChannelJsAlertOkListener implements DialogInterface.OnClickListener {
  final CreateChannelActivity.CustomWebChromeClient client;
  final JsResult result;

  CreateChannelJsAlertOkListener(final CreateChannelActivity.CustomWebChromeClient customWebChromeClient,
            final JsResult jsResult) {
    client = customWebChromeClient;
    result = jsResult;
  }

  @Override public void onClick(final DialogInterface dialogInterface, final int i) {
    // The click only confirms; the dialog and button index are not consulted.
    result.confirm();
  }
}

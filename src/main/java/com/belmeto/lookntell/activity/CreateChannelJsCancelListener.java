/*
 * Button listener for a JavaScript dialog in the channel creation page: a click cancels the
 * pending JsResult and reports a negative answer back to the page.
 */
package com.belmeto.lookntell.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Cancels a JavaScript dialog shown by CreateChannelActivity. */
class CreateChannelJsCancelListener implements DialogInterface.OnClickListener {
  final CreateChannelActivity.CustomWebChromeClient client;
  final JsResult result;

  CreateChannelJsCancelListener(final CreateChannelActivity.CustomWebChromeClient customWebChromeClient,
            final JsResult jsResult) {
    client = customWebChromeClient;
    result = jsResult;
  }

  @Override public void onClick(final DialogInterface dialogInterface, final int i) {
    // For a JavaScript confirm() this makes the script see false.
    result.cancel();
  }
}

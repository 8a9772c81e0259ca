/*
 * Button listener for a JavaScript confirm dialog in the channel creation page: a click confirms
 * the pending JsResult.
 */
package com.belmeto.lookntell.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** Confirms a JavaScript dialog shown by CreateChannelActivity. */
class CreateChannelJsConfirmOkListener implements DialogInterface.OnClickListener {
  final CreateChannelActivity.CustomWebChromeClient client;
  final JsResult result;

  CreateChannelJsConfirmOkListener(final CreateChannelActivity.CustomWebChromeClient customWebChromeClient,
            final JsResult jsResult) {
    client = customWebChromeClient;
    result = jsResult;
  }

  @Override public void onClick(final DialogInterface dialogInterface, final int i) {
    // The page's confirm() call then returns true, whichever button index is passed in.
    result.confirm();
  }
}

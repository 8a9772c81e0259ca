/*
 * Facebook share result callback for ShareHelper that only writes a debug log line for each
 * outcome, tagged with this class's simple name. No ShareHelper state changes, and nothing is
 * shown to the user.
 */
package com.belmeto.lookntell.activity;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

/** Logs the outcome of a Facebook share started by ShareHelper. */
class ShareHelperFacebookShareCallback implements FacebookCallback<Sharer.Result> {
  final ShareHelper helper;

  ShareHelperFacebookShareCallback(final ShareHelper shareHelper) {
    helper = shareHelper;
  }

  @Override public void onCancel() {
    Log.d(ShareHelperFacebookShareCallback.class.getSimpleName(), "sharing cancelled");
  }

  @Override public void onSuccess(final Sharer.Result result) {
    Log.d(ShareHelperFacebookShareCallback.class.getSimpleName(), "shared successfully");
  }

  @Override public void onError(final FacebookException error) {
    // The exception's message and stack trace are not included in the log line.
    Log.d(ShareHelperFacebookShareCallback.class.getSimpleName(), "sharing error");
  }
}

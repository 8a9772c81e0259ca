/*
 * Touch listener that reports every event as unhandled by returning false, so the touched view
 * still processes taps and scrolls itself.
 */
package com.belmeto.lookntell.activity;

import android.view.MotionEvent;
import android.view.View;

/** Touch listener for GetYouTubeLivePermissionActivity that never consumes the event. */
class GetYouTubeLiveTouchListener implements View.OnTouchListener {
  final GetYouTubeLivePermissionActivity activity;

  GetYouTubeLiveTouchListener(final GetYouTubeLivePermissionActivity getYouTubeLivePermissionActivity) {
    activity = getYouTubeLivePermissionActivity;
  }

  @Override public boolean onTouch(final View v, final MotionEvent event) {
    return false;
  }
}

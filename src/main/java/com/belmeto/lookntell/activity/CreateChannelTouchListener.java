/*
 * Touch listener that returns false for every event, so the touched view's own touch handling
 * always runs.
 */
package com.belmeto.lookntell.activity;

import android.view.MotionEvent;
import android.view.View;

/** Touch listener for CreateChannelActivity that never consumes the event. */
class CreateChannelTouchListener implements View.OnTouchListener {
  final CreateChannelActivity activity;

  CreateChannelTouchListener(final CreateChannelActivity createChannelActivity) {
    activity = createChannelActivity;
  }

  @Override public boolean onTouch(final View v, final MotionEvent event) {
    return false;
  }
}

/*
 * Message handler bound to ScreenActivity whose switch on message.what has no cases, so every
 * message is received and dropped.
 */
package com.belmeto.lookntell.activity;

import android.os.Handler;
import android.os.Message;

/** Handler for ScreenActivity that ignores every message. */
class ScreenActivityHandler extends Handler {
  final ScreenActivity activity;

  ScreenActivityHandler(final ScreenActivity screenActivity) {
    activity = screenActivity;
  }

  @Override public void handleMessage(final Message message) {
    switch (message.what) {
    }
  }
}

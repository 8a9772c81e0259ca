package com.belmeto.lookntell.activity;

import android.content.DialogInterface;

/** Dialog button listener for SettingActivity that does nothing. */
class SettingActivityNoOpClickListener implements DialogInterface.OnClickListener {
  final SettingActivity activity;

  SettingActivityNoOpClickListener(final SettingActivity settingActivity) {
    activity = settingActivity;
  }

  /**
   * Does nothing, so no setting changes when this button is pressed.
   */
  @Override public void onClick(final DialogInterface dialog, final int id) {
    // no-op
  }
}

/*
 * Records the tapped option index in SettingActivity.storageType without saving it. The confirm
 * listener reads that field later, and only then is the choice persisted.
 */
package com.belmeto.lookntell.activity;

import android.content.DialogInterface;

/** Remembers the storage option picked in SettingActivity's dialog. */
class SettingActivityStorageSelectListener implements DialogInterface.OnClickListener {
  final SettingActivity activity;

  SettingActivityStorageSelectListener(final SettingActivity settingActivity) {
    activity = settingActivity;

  }

  @Override public void onClick(final DialogInterface dialog, final int which) {
    // Index 1 is the external card option that the confirm step checks for.
    activity.storageType = which;
  }
}

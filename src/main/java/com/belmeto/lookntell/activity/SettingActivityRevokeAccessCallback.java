package com.belmeto.lookntell.activity;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/** Continues the Google sign-out in SettingActivity once the status arrives. */
class SettingActivityRevokeAccessCallback implements ResultCallback<Status> {
  final SettingActivity activity;

  SettingActivityRevokeAccessCallback(final SettingActivity settingActivity) {
    activity = settingActivity;
  }

  @Override public void onResult(final Status status) {
    // This runs for any status, so both success and failure go on to signOutGoogle.
    activity.signOutGoogle();
  }
}

/*
 * Runs once the YouTube sign-out status arrives, whatever the status says. It blanks the stored
 * "youtube_account" value and puts the login image back on the button.
 */
package com.belmeto.lookntell.activity;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/** Clears the stored YouTube account and resets the login button in SettingActivity. */
class SettingActivityYouTubeLogoutCallback implements ResultCallback<Status> {
  final SettingActivity activity;

  SettingActivityYouTubeLogoutCallback(final SettingActivity settingActivity) {
    activity = settingActivity;
  }

  @Override public void onResult(final Status status) {
    LooknTellApp.getPrefStore().putString("youtube_account", "");
    // The label is reloaded from the preference store right after the blank value is written.
    activity.youtubeText.setText(LooknTellApp.getPrefStore().getString("youtube_account"));
    activity.youtubeLoginButton.setImageResource(R.drawable.btn_youtube_login);
  }
}

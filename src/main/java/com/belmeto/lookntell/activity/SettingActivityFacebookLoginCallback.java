package com.belmeto.lookntell.activity;

import android.util.Log;
import android.widget.Toast;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/** Handles the result of the Facebook login started from SettingActivity. */
class SettingActivityFacebookLoginCallback implements FacebookCallback<LoginResult> {
  final SettingActivity activity;

  SettingActivityFacebookLoginCallback(final SettingActivity settingActivity) {
    activity = settingActivity;
  }

  /**
   * A cancelled login is reported with the same message as a required login.
   */
  @Override public void onCancel() {
    Log.d(SettingActivity.TAG, "LoginFacebook onCancel");
    Toast.makeText(activity.context, R.string.login_require_facebook, Toast.LENGTH_SHORT).show();
  }

  @Override public void onSuccess(final LoginResult loginResult) {
    Toast.makeText(activity.context, R.string.login_success_facebook, Toast.LENGTH_SHORT).show();
    // Stores the token's user id under "facebook_account" and switches the button to its logout
    // image.
    LooknTellApp.getPrefStore().putString("facebook_account", loginResult.getAccessToken().getUserId());
    activity.facebookLoginButton.setImageResource(R.drawable.btn_facebook_logout);
  }

  @Override public void onError(final FacebookException exception) {
    // Only authorization failures take this branch. The retry toast appears only when a token is
    // still current; otherwise just the stack trace is printed.
    if (exception instanceof FacebookAuthorizationException) {
      if (AccessToken.getCurrentAccessToken() != null) {
        LoginManager.getInstance().logOut();
        Toast.makeText(activity.context, R.string.login_fail_retry, Toast.LENGTH_SHORT).show();
      }
      exception.printStackTrace();
    } else {
      exception.printStackTrace();
      Toast.makeText(activity.context, R.string.login_fail, Toast.LENGTH_SHORT).show();
    }
  }
}

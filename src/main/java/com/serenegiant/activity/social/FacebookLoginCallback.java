/*
 * Handles the outcome of the publish_video login started by
 * FacebookLiveFragment.requestFacebookLogin, which arrives through that fragment's
 * CallbackManager.
 */
package com.serenegiant.activity.social;

import android.util.Log;
import android.widget.Toast;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Login result handler registered in requestFacebookLogin. On success, the account string is stored in
 * preferences under "facebook_account".
 */
class FacebookLoginCallback implements FacebookCallback<LoginResult> {

	final FacebookLiveFragment fragment;
	FacebookLoginCallback(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel() {
		// Cancelling only shows a toast; the fragment is not told and no login is retried here.
		Toast.makeText(FacebookSdk.getApplicationContext(), R.string.login_require_facebook, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSuccess(final LoginResult loginResult) {
		// Only the user id of the new token is saved; the fragment reads the token itself through
		// AccessToken.getCurrentAccessToken.
		LooknTellApp.getPrefStore().putString("facebook_account", loginResult.getAccessToken().getUserId());
		Log.d("FacebookUSBLiveFragment", "login success : " + loginResult.getRecentlyGrantedPermissions());
	}

	@Override
	public void onError(final FacebookException error) {
		// An authorization failure with no current token shows nothing. With a token still
		// present, it logs out and then shows login_fail_retry.
		if (error instanceof FacebookAuthorizationException) {
			AccessToken token = AccessToken.getCurrentAccessToken();
			if (token != null) {
				// a token is still present but the login failed
				LoginManager.getInstance().logOut();
				Toast.makeText(FacebookSdk.getApplicationContext(), R.string.login_fail_retry, Toast.LENGTH_SHORT).show();
			}
		} else {
			// Any other error is logged and shows login_fail.
			Log.e("FacebookUSBLiveFragment", "login error");
			Toast.makeText(FacebookSdk.getApplicationContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
		}
	}

} // FacebookLoginCallback

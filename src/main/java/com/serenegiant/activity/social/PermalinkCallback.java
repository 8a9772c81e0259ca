/*
 * Handles the reply to fetchPermalink and stores a full share link in fragment.shareUrl; errors
 * and malformed replies are only logged and leave shareUrl as it was.
 */
package com.serenegiant.activity.social;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;

class PermalinkCallback implements GraphRequest.Callback {

	final FacebookLiveFragment fragment;
	PermalinkCallback(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompleted(GraphResponse response) {
		final FacebookRequestError error = response.getError();
		if (error != null) {
			Log.e("FacebookUSBLiveFragment", "shareFBLiveVideo Error : " + error.toString());
		} else {
			try {
				fragment.shareUrl = String.format("%1$s%2$s", "https://www.facebook.com", response.getJSONObject().getString("permalink_url"));
				Log.d("FacebookUSBLiveFragment", "Share URL : " + fragment.shareUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	} // onCompleted

} // PermalinkCallback

/*
 * Handles the reply to endLiveVideo's end request. An error is logged, and a success does nothing,
 * so the fragment gets no confirmation that the video ended.
 */
package com.serenegiant.activity.social;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

class LiveEndCallback implements GraphRequest.Callback {

	final FacebookLiveFragment fragment;
	LiveEndCallback(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompleted(GraphResponse response) {
		final FacebookRequestError error = response.getError();
		if (error != null) {
			Log.e("FacebookUSBLiveFragment", "stopFBLiveVideo Error : " + error. toString());
		}

	} // onCompleted

} // LiveEndCallback

/*
 * Handles the reply to fetchLiveStatus, either sending message 313 to the fragment's UI handler or
 * updating viewerCount.
 */
package com.serenegiant.activity.social;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;

/**
 * Reads the live video status. "VOD" posts message 313; any other status stores live_views in
 * viewerCount.
 */
class LiveStatusCallback implements GraphRequest.Callback {

	final FacebookLiveFragment fragment;
	LiveStatusCallback(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompleted(GraphResponse response) {
		final FacebookRequestError error = response.getError();
		if (error != null) {
			Log.e("FacebookUSBLiveFragment", "readFBLiveVideo Error : " + error. toString());
		} else {
			try {
				// A reply missing status or live_views throws JSONException, caught below, so
				// viewerCount keeps its last value and no message is sent.
				if (response.getJSONObject().getString("status").equals("VOD")) {
					fragment.uiHandler.sendEmptyMessage(313);
				} else {
					fragment.viewerCount = response.getJSONObject().getInt("live_views");
				}
			} catch (JSONException e) {
				e. printStackTrace();
			}
		}

	} // onCompleted

} // LiveStatusCallback

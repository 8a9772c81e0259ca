/*
 * Receives the reply to the comments request made in fetchComments and passes its "data" array to
 * FacebookLiveFragment.appendComments, which decides which entries are new. An error reply or a
 * JSON problem is only logged.
 */
package com.serenegiant.activity.social;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;

class CommentsCallback implements GraphRequest.Callback {

	final FacebookLiveFragment fragment;
	CommentsCallback(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompleted(GraphResponse response) {
		final FacebookRequestError error = response.getError();
		if (error != null) {
			Log.e("FacebookUSBLiveFragment", "readFBLiveComments Error : " + error.toString());
		} else {
			try {
				// A reply without a "data" array throws JSONException, caught below, so no
				// comments are added and the last-seen markers stay unchanged.
				fragment.appendComments(response.getJSONObject().getJSONArray("data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	} // onCompleted

} // CommentsCallback

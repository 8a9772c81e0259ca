/*
 * Handles the reply to fetchGroups, turning each group's name, privacy and id into a CommentItem
 * appended to fragment.comments; an error reply is only logged.
 */
package com.serenegiant.activity.social;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds one CommentItem per entry of the "data" array to fragment.comments. A request error adds
 * nothing.
 */
class GroupsCallback implements GraphRequest.Callback {

	final FacebookLiveFragment fragment;
	GroupsCallback(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompleted(GraphResponse response) {
		Log.d("FacebookUSBLiveFragment", "readGroup GraphResponse : " + response. toString());
		final FacebookRequestError error = response.getError();
		if (error != null) {
			Log.e("FacebookUSBLiveFragment", "readGroup Error : " + error. toString());
		} else {
			try {
				final JSONArray albums = response.getJSONObject().getJSONArray("data");
				// An empty array still adds one item, a placeholder with "None" in all three
				// fields.
				if (albums != null && albums.length() > 0) {
					for (int i = 0; i < response.getJSONObject().getJSONArray("data").length(); i++) {
						// A group missing name, privacy or id throws JSONException, caught below,
						// and items added before it stay. Example: with three groups where the
						// second lacks privacy, only the first is added.
						final JSONObject group = response.getJSONObject().getJSONArray("data").getJSONObject(i);
						fragment.comments.add(fragment. new CommentItem(group.getString("name"), group.getString("privacy"), group.getString("id")));
					}
				} else {
					fragment.comments.add(fragment. new CommentItem("None", "None", "None"));
				}

			} catch (JSONException e) {
				e. printStackTrace();
			}
		}

	} // onCompleted

} // GroupsCallback

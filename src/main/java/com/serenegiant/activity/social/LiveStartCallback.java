/*
 * Handles the reply to createLiveVideo. It stores the stream URL and video id on the fragment,
 * starts sending, shows a progress dialog and requests the share link. In mode 8 it starts the
 * fragment's own muxer and screen recording; otherwise it hands the URL to cameraClient. The later
 * comment, status, end and permalink requests all build their paths from the liveVideoId written
 * here.
 */
package com.serenegiant.activity.social;

import android.app.ProgressDialog;
import android.util.Log;

import com.belmeto.lookntell.R;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.serenegiant.activity.common.DeviceChecks;

import org.json.JSONException;

class LiveStartCallback implements GraphRequest.Callback {

	final FacebookLiveFragment fragment;
	LiveStartCallback(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompleted(GraphResponse response) {
		Log.d("FacebookUSBLiveFragment", "startFBLiveVideo GraphResponse : " + response. toString());
		final FacebookRequestError error = response.getError();
		if (error != null) {
			Log.e("FacebookUSBLiveFragment", "startFBLiveVideo Error : " + error. toString());
		} else {
			try {
				// If "id" is missing after the URL was read, streamUrl is already updated while
				// liveVideoId keeps its old value.
				fragment.streamUrl = response.getJSONObject().get("secure_stream_url").toString();
				fragment.liveVideoId = response.getJSONObject().get("id").toString();
			} catch (JSONException e) {
				// A reply without the stream URL or id is only logged, as an error is, and nothing
				// is sent.
				e. printStackTrace();
				return;
			}
			if (fragment.mode == 8) {
				fragment.startSender(fragment.streamUrl);
				fragment.startScreenRecording();
			} else {
				// The flag passed to startRtmpSending is true only when a device is paired and
				// A2DP is on, the same test createLiveVideo uses before starting SCO.
				if (DeviceChecks.isBluetoothPaired() && fragment.audioManager.isBluetoothA2dpOn()) {
					if (fragment.cameraClient != null) {
						fragment.cameraClient.startRtmpSending(fragment.streamUrl, true);
					}
				} else {
					// With no camera client nothing is sent, yet the dialog below is still shown.
					if (fragment.cameraClient != null) {
						fragment.cameraClient.startRtmpSending(fragment.streamUrl, false);
					}
				}
			}
			// This dialog is dismissed in onRtmpConnected, onCameraRtmpFailed or onLiveStart.
			fragment.progressDialog = ProgressDialog.show(fragment.getContext(),	null,
			fragment.getResources().getText(R.string.live_startingEvent), true);
			// Called only after liveVideoId is stored, since the permalink request targets that
			// id.
			fragment.fetchPermalink();
		};

	} // onCompleted

} // LiveStartCallback

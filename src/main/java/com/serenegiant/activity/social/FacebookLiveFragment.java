/*
 * Runs a Facebook live broadcast on top of UsbLiveFragment through Graph API requests. It creates
 * a live video, streams to the RTMP URL returned for it, fetches comments, status, groups and a
 * share link, and ends the video. Starting goes from createLiveVideo to LiveStartCallback, which
 * stores streamUrl and liveVideoId. That callback then either starts the FLV muxer and screen
 * recording or hands the URL to cameraClient. The progress dialog it shows is closed by
 * onRtmpConnected, onCameraRtmpFailed or onLiveStart. Every Graph call returns early without a
 * current access token, and replies come back asynchronously in small callback classes that write
 * into this fragment's fields.
 */
package com.serenegiant.activity.social;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.serenegiant.activity.common.ChatMessage;
import com.serenegiant.activity.common.DeviceChecks;

/**
 * Also the listener for RTMP events: each RtmpEventHandler built here is constructed with this
 * fragment, so the onRtmp* methods below receive that muxer's events.
 */
public class FacebookLiveFragment extends UsbLiveFragment implements live.rtmp.core.handler.RtmpEventHandler.Listener {
	/**
	 * High-water mark of the newest comment already shown, compared as strings in appendComments.
	 * Both fields are static, so they carry over to every later instance of this fragment in the
	 * same process, starting from these seed values.
	 */
	private static String lastCommentTime="2016-01-01T00:00:02+0000";
	private static String lastCommentId="1";
	/**
	 * Created in onCreate; login results forwarded by onActivityResult go through it to
	 * FacebookLoginCallback.
	 */
	private CallbackManager callbackManager;
	/** 準備中のプログレスダイアログ */
	ProgressDialog progressDialog;
	/**
	 * FLV muxer, null while none exists. It is created with the stream URL by onRtmpConnected or
	 * startSender, whichever runs first, and is stopped and cleared by stopScreenCapture.
	 */
	private media.publish.flv.Muxer sender = null;
	/** RTMP送信先URL */
	String streamUrl = null;
	/** ライブ動画ID */
	String liveVideoId;
	/** イベント終了時のメッセージ */
	private String endMessage;

	@Override
	public void onRtmpConnecting(final String msg) {
	}

	@Override
	public void onRtmpConnected(final String msg) {
		// Closes the dialog shown by LiveStartCallback; nulling it makes the same cleanup in
		// onCameraRtmpFailed or onLiveStart a no-op.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// The null check keeps a second muxer from being built when startSender already made one
		// from LiveStartCallback.
		if (sender == null) {
			sender = new media.publish.flv.Muxer(new live.rtmp.core.handler.RtmpEventHandler(this));
			sender.start(streamUrl);
			sender.setVideoResolution(previewWidth, previewHeight);
		}
		// Both recordings start only after the connection is reported.
		startScreenRecording();
		startRecording();
	}

	@Override
	public void onRtmpVideoStreaming() {
	}

	@Override
	public void onRtmpAudioStreaming() {
	}

	@Override
	public void onRtmpStopped() {
	}

	@Override
	public void onRtmpDisconnected() {
	}

	@Override
	public void onRtmpVideoFpsChanged(final double fps) {
		Log.i("FacebookUSBLiveFragment", String.format("Output Fps: %f", fps));
	}

	@Override
	public void onRtmpVideoBitrateChanged(final double bitrate) {
	}

	@Override
	public void onRtmpAudioBitrateChanged(final double bitrate) {
	}

	@Override
	public void onRtmpIllegalArgumentException(final IllegalArgumentException e) {
		Log.e("FacebookUSBLiveFragment", "onRtmpIllegalArgumentException:  " + e.getMessage());
	}

	@Override
	public void onRtmpIOException(final IOException e) {
		// Socket and I/O failures are not handled here; message 305 is posted to uiHandler 100 ms
		// later and the reaction is left to that handler.
		uiHandler.sendEmptyMessageDelayed(305, 100);
	}

	@Override
	public void onRtmpSocketException(final SocketException e) {
		uiHandler.sendEmptyMessageDelayed(305, 100);
	}

	@Override
	public void onRtmpIllegalStateException(final IllegalStateException e) {
		Log.e("FacebookUSBLiveFragment", "onRtmpIllegalStateException:  " + e.getMessage());
	}

	@Override
	public void onCameraRtmpFailed() {
		// Same dialog cleanup as onRtmpConnected, then message 312 is sent to uiHandler at once.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		uiHandler.sendEmptyMessage(312);
	}

	@Override
	public media.publish.flv.Muxer getLiveMuxer() {
		// Null when no muxer has been started or after stopScreenCapture.
		return sender;
	}

	@Override
	public void restartCameraLive() {
		cameraClient.restartRtmpSending();
	}

	@Override
	protected void fetchComments() {
		// コメントを新しい順に取得
		final AccessToken token = AccessToken.getCurrentAccessToken();
		// Without a logged-in token nothing is requested; the same early return guards every Graph
		// call in this class.
		if (token == null) {
			Log.e("FacebookUSBLiveFragment", "not login");
			return;
		}
		Log.d("FacebookUSBLiveFragment", "access token is " + token.toString());
		// Needs liveVideoId, which LiveStartCallback sets from the create reply.
		final String MY_COMMENTS = '/' + liveVideoId + "/comments";
		final GraphRequest.Callback callback = new CommentsCallback(this);
		final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), MY_COMMENTS, null, HttpMethod.GET, callback);
		final Bundle params = new Bundle();
		// Newest first: appendComments walks the array backwards, so comments are handled oldest
		// first and the stored last time and id move forward.
		params.putString("order", "reverse_chronological");
		request.setParameters(params);
		request.executeAsync();
	}

	@Override
	protected void fetchLiveStatus() {
		if (AccessToken.getCurrentAccessToken() == null) {
			Log.e("FacebookUSBLiveFragment", "not login");
			return;
		}
		final String MY_LIVE_STATUS = '/' + liveVideoId;
		final GraphRequest.Callback callback = new LiveStatusCallback(this);
		final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), MY_LIVE_STATUS, null, HttpMethod.GET, callback);
		final Bundle params = new Bundle();
		// Only these two fields are requested; LiveStatusCallback reads status and live_views from
		// the reply.
		params.putString("fields", "live_views, status");
		request.setParameters(params);
		request.executeAsync();
	}

	@Override
	protected void fetchGroups() {
		// アクセストークンを取得
		final AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			Log.e("FacebookUSBLiveFragment", "not login");
			return;
		}
		Log.d("FacebookUSBLiveFragment", "access token is " + token.toString());
		// ユーザーのグループ一覧を取得
		final String MY_GROUPS = '/' + token.getUserId() + "/groups";
		final GraphRequest.Callback callback = new GroupsCallback(this);
		new GraphRequest(AccessToken.getCurrentAccessToken(), MY_GROUPS, null, HttpMethod.GET, callback).executeAsync();
	}

	@Override
	public void onLiveStart() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// startRecording is posted to the UI thread, so it runs there whatever thread calls this.
		getActivity().runOnUiThread(new StartRecordingRunnable(this));
	}

	@Override
	public void onScreenShareStart() {
		// Screen-share start and camera live start both create a new live video, with the title field's
		// text sent as the description.
		createLiveVideo(titleEdit.getText().toString());
	}

	@Override
	public void startCameraLive() {
		// Same request as onScreenShareStart; LiveStartCallback decides from mode what to start
		// once the video exists.
		createLiveVideo(titleEdit.getText().toString());
	}

	@Override
	public void stopRecordingStream() {
		// The end request is asynchronous, so camera RTMP sending stops without waiting for its
		// reply.
		endLiveVideo();
		cameraClient.stopRtmpSending();
	}

	@Override
	public void stopScreenCapture() {
		// Ends the video, then stops and clears the muxer so a later start builds a new one.
		endLiveVideo();
		if (sender != null){
			sender.stop();
			sender = null;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Must reach callbackManager so a login started by requestFacebookLogin delivers its
		// result to FacebookLoginCallback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Graph server is at the "facebook_domain" setting, else at the SDK's own.
		final String domain = LooknTellApp.getPrefStore().getString("facebook_domain");
		if (!domain.isEmpty()) {
			FacebookSdk.setFacebookDomain(domain);
		}
		// Created before the login request below, which registers its callback on it.
		callbackManager = CallbackManager.Factory.create();
		// we need new login
		if (AccessToken.getCurrentAccessToken() == null) {
			requestFacebookLogin();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The channel name comes from the fragment arguments under "menu_key_channel"; mode is set
		// before super.onCreateView runs.
		channelName = getArguments().getString("menu_key_channel");
		mode = MODE_FILE_STARTED;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	protected void requestFacebookLogin() {
		final LoginManager manager = LoginManager.getInstance();
		// Asks only for publish_video; the result returns through onActivityResult to the callback
		// registered next.
		manager.logInWithPublishPermissions(this, Arrays.asList("publish_video"));
		manager.registerCallback(callbackManager, new FacebookLoginCallback(this));
	}

	protected void fetchPermalink() {

		// アクセストークンを取得
		final AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			Log.e("FacebookUSBLiveFragment", "not login");
			return;
		}
		Log.d("FacebookUSBLiveFragment", "access token is " + token.toString());
		// Targets liveVideoId like the other video requests; LiveStartCallback calls this right
		// after storing that id.
		final String LIVE_EVENT_URL = '/' + liveVideoId;
		final GraphRequest.Callback callback = new PermalinkCallback(this);
		final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), LIVE_EVENT_URL, null, HttpMethod.GET, callback);
		final Bundle params = new Bundle();
		// PermalinkCallback turns the returned permalink_url into fragment.shareUrl.
		params.putString("fields", "permalink_url");
		request.setParameters(params);
		request.executeAsync();
	}

	protected void endLiveVideo() {

		// Bluetooth SCO, which createLiveVideo may turn on, is turned off first, even when the
		// login check below stops the end request.
		if ((audioManager!=null) &&
				audioManager.isBluetoothScoOn()) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		// ライブを終了
		// アクセストークンを取得
		final AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			Toast.makeText(FacebookSdk.getApplicationContext(), R.string.login_require_facebook, Toast.LENGTH_SHORT).show();
			Log.e("FacebookUSBLiveFragment", "not login");
			return;
		}
		Log.d("FacebookUSBLiveFragment", "access token is " + token.toString());
		endMessage = "";
		JSONObject endObject = null;
		try {
			// If parsing fails, the error is only logged and the POST below is still made with
			// endObject null.
			endObject = new JSONObject("{end_live_video:TRUE}");
		} catch (Exception e) {
			Log.e("FacebookUSBLiveFragment", "faceing json object creation failed!");
		}
		final String LIVE_EVENT_END_URL = '/' + liveVideoId;
		final GraphRequest.Callback callback = new LiveEndCallback(this);
		// POST to the video object itself; LiveEndCallback only logs an error reply.
		GraphRequest.newPostRequest(token, LIVE_EVENT_END_URL, endObject, callback).executeAsync();

	}

	protected void createLiveVideo(final String description) {

		// SCO starts only when it can run outside a call, a device is paired and A2DP is on;
		// endLiveVideo turns it off again.
		if ((audioManager!=null) && audioManager.isBluetoothScoAvailableOffCall()) {
			if (DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn()) {
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			}
		}
		// アクセストークンを取得
		final AccessToken token = AccessToken.getCurrentAccessToken();
		if (token== null) {
			Toast.makeText(FacebookSdk.getApplicationContext(), R.string.login_require_facebook, Toast.LENGTH_SHORT).show();
			Log.e("FacebookUSBLiveFragment", "not login");
			return;
		}
		Log.d("FacebookUSBLiveFragment", "access token is " + token.toString());
		final String LIVE_EVENT_URL = "/me/live_videos";
		JSONObject startObject = null;
		try {
			// As in endLiveVideo, a parse failure is only logged and the request is still made
			// with startObject null.
			startObject = new JSONObject("{published:TRUE}");
		} catch (Exception e) {
			Log.e("FacebookUSBLiveFragment", "faceing json object creation failed!");
		}
		final GraphRequest.Callback callback = new LiveStartCallback(this);
		final GraphRequest request = GraphRequest.newPostRequest(token, LIVE_EVENT_URL, startObject, callback);
		final Bundle params = new Bundle();
		// privacy value
		final JSONObject privacy = new JSONObject();
		try {
			// Positions other than 0 to 2 put nothing, so privacy is sent as the empty object
			// "{}".
			switch (privacySpinner.getSelectedItemPosition()) {
			case 0:
				privacy.put("value", "EVERYONE");
				break;
			case 1:
				privacy.put("value", "ALL_FRIENDS");
				break;
			case 2:
				privacy.put("value", "SELF");
				break;
			}
		} catch (JSONException e) {

		}
		params.putString("privacy", privacy.toString());
		// The title is always the fixed fb_live_title string; the caller's text goes only into
		// description.
		params.putString("title", getString(R.string.fb_live_title));
		params.putString("description", description);
		request.setParameters(params);
		request.executeAsync();
	} // createLiveVideo

	/**
	 * Expects the array newest first, as fetchComments requests it. Walking from the end shows
	 * each comment oldest first, and lastCommentTime and lastCommentId advance as it goes.
	 */
	public void appendComments(final JSONArray array) throws JSONException {
		for (int i = array.length() - 1; i >= 0; i--) {
			final String commentTime = array.getJSONObject(i).getString("created_time");
			final String commentId = array.getJSONObject(i).getString("id");
			// Both string checks must pass: the time is not earlier than the last shown and the id
			// is strictly greater. Example: with last id "1", id "12" passes because "1" is its
			// prefix. A comment with the same time as the last shown and a larger id passes too,
			// while a repeat of the last id fails.
			if (lastCommentTime.compareTo(commentTime) <= 0
					&& lastCommentId.compareTo(commentId) < 0) {
				// A comment may come without its author; it is listed with no name.
				final JSONObject from = array.getJSONObject(i).optJSONObject("from");
				final String name = from == null ? "" : from.getString("name");
				commentAdapter.add(new ChatMessage(false,
						name,
						array.getJSONObject(i).getString("message")));
				lastCommentTime = commentTime;
				lastCommentId = commentId;
		        // Speech is queued with QUEUE_ADD, first the author name plus the live_person
		        // string, then the message, so comments are read in the order they are shown.
		        if (ttsEnabled) {
					tts.speak(name + getString(R.string.live_person), TextToSpeech.QUEUE_ADD, null, null);
					tts.speak(array.getJSONObject(i).getString("message") + "  ", TextToSpeech.QUEUE_ADD, null, null);
				}
			}
		}
	}

	/**
	 * Same guarded creation as onRtmpConnected; a call while a muxer exists does nothing, even
	 * with a different url.
	 */
	public void startSender(final String url) {
		if (sender == null) {
			sender = new media.publish.flv.Muxer(new live.rtmp.core.handler.RtmpEventHandler(this));
			sender.start(url);
			sender.setVideoResolution(previewWidth, previewHeight);
		}
	}

	public void onLivePause() {
	}
}

/*
 * Drives a YouTube live event from the camera screen. onCreate builds an OAuth credential and
 * picks an account if none is stored. CreateLiveEventTask creates the event, and ChannelInfoTask
 * then sets state 6. startLive builds the RTMP muxer, starts recording and runs
 * StartLiveEventTask, which begins chat polling on chatTimer. onLiveStopped and cancelLiveEvent
 * run EndLiveEventTask, which returns the fragment to state 11. Each task builds its own YouTube
 * client from the shared transport, jsonFactory and credential, and the tasks share broadcast,
 * streamer, liveState and progressDialog.
 */
package com.serenegiant.activity.social;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.activity.CreateChannelActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.serenegiant.activity.common.DeviceChecks;

import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Also receives RTMP events from the muxer built in startLive, and Google API client callbacks,
 * which it ignores.
 */
public class LiveFragment extends CameraLiveFragment implements  live.rtmp.core.handler.RtmpEventHandler.Listener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener{

	public static final String TAG = "YoutubeLiveFragment";

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
	private static final int REQUEST_ACCOUNT_PICKER = 2;
	private static final int REQUEST_AUTHORIZATION = 3;
	private static final int REQUEST_CREATE_CHANNEL = 4;

	/**
	 * Opened by CreateLiveEventTask. ChannelInfoTask dismisses it after a success, and
	 * CreateLiveEventTask itself after a failure; it is null when not shown.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Built by startLive only while null, and stopped and cleared by onLiveStopped, so a restart
	 * reuses a streamer that is still running.
	 */
	private media.publish.flv.Muxer streamer = null;
	/**
	 * Account used by the credential; loaded from and saved to the preference key youtube_account.
	 */
	private String accountName = null;

	/**
	 * Shared by every YouTube client this fragment builds.
	 */
	final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();
	/**
	 * Scopes passed to GoogleAccountCredential.usingOAuth2 in onCreate.
	 */
	private static final String[] SCOPES = {
			"profile",
			"https://www.googleapis.com/auth/youtube",
			"https://www.googleapis.com/auth/youtube.upload",
	};

	GoogleAccountCredential credential;

	/**
	 * Returns false only for an error the user can resolve, after showing its dialog; success and
	 * unrecoverable codes both return true.
	 */
	private boolean checkPlayServices(){
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
		if(GooglePlayServicesUtil.isUserRecoverableError(status)){
			showPlayServicesError(status);
			return false;
		}else{
			return true;
		}
	}

	/**
	 * The chosen account comes back through REQUEST_ACCOUNT_PICKER in onActivityResult.
	 */
	private void pickAccount() {
		startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	/**
	 * Fetches the URL in the first argument with OkHttp and shows the response body as-is in
	 * visitorText. A failed call or a non-2xx response shows 0.
	 */
	class ViewerCountTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... strings) {
			OkHttpClient client = new OkHttpClient();
			Request.Builder builder = new Request.Builder();
			builder.url(strings[0]);
			Request request = builder.build();
			String result = null;
			try{
				Response response = client.newCall(request).execute();
				if(response.isSuccessful()){
					// Reads the whole body as a string; it is not parsed.
					result = response.body().string();
				}
				response.close();
			}catch(IOException e){
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			visitorText.setText(s == null ? String.valueOf(0) : String.valueOf(s) );
		}

	}

	/**
	 * Ends or cancels the event whose video id is the first argument. Whatever the outcome, it
	 * then sets state 11 and refreshes the mode views.
	 */
	private class EndLiveEventTask extends AsyncTask<String,Void,Void>{

		private ProgressDialog dialog;
		/** The state when the task is started: the caller may change it right after. */
		private int state;

		@Override
		protected Void doInBackground(String... params) {
			YouTube youtube = new YouTube
					.Builder(transport, jsonFactory, credential)
					.setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
			try{
				// With no argument no request is sent, but onPostExecute still resets the state.
				if(params.length >= 1){
					// In states 6 and 8 the event is cancelled; in any other state it is ended.
					if(state == 6 || state == 8){
						YoutubeApiClient.cancelLiveEvent(youtube, params[0]);
					}else{
						YoutubeApiClient.endLiveEvent(youtube, params[0]);
					}
				}
			}catch(UserRecoverableAuthIOException e) {
				// Opens the consent screen; the result returns as REQUEST_AUTHORIZATION, where
				// anything but OK reopens the account picker.
				LiveFragment.this.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			}catch(IOException e){
			}

			return  null;
		}

		@Override
		protected void onPreExecute() {
			// Read on the UI thread before doInBackground runs, so a later change to liveState
			// does not affect the choice.
			state = liveState;
			dialog = ProgressDialog.show(getContext(), null, getResources().getText(R.string.live_endingEvent), true);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			dialog.dismiss();
			// State 11 is also the state onCreateView sets, so the views return to their starting
			// mode.
			liveState = 11;
			updateModeViews();
		}
	}

	/**
	 * Starts the event whose video id is the first argument, then begins chat polling. A failed
	 * start is shown, and the event is cancelled and sending stopped.
	 */
	private class StartLiveEventTask extends AsyncTask<String,Void,Boolean> {

		private ProgressDialog  dialog;

		@Override
		protected Boolean doInBackground(String... params) {
			YouTube youtube = new YouTube
					.Builder(transport, jsonFactory, credential)
					.setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
			try {
				// Uses the video id in the first argument; the task is started with broadcast's
				// video id.
				YoutubeApiClient.startLiveEvent(youtube, params[0]);
				return true;
			} catch (UserRecoverableAuthIOException e) {
				LiveFragment.this.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			}catch(IOException e){}
			// Reached after an authorization prompt or any IO error, so both are reported as a
			// failed start.
			return false;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getContext(), null, getResources().getText(R.string.live_startingEvent), true);
		}

		@Override
		protected void onPostExecute(Boolean started) {
			dialog.dismiss();
			// After a failed start, recording stops first, so the event is cancelled, not ended.
			if(!started){
				Toast.makeText(getContext(), R.string.live_start_fail, Toast.LENGTH_SHORT).show();
				stopRecording();
				onLiveStopped();
				return;
			}
			// It needs broadcast to be set already. The first poll has no page token and no delay.
			scheduleChatPoll(broadcast.getLiveChatId(), null , 0 );
		}

	}

	/**
	 * Set by CreateLiveEventTask on success. startLive, onLiveStopped and cancelLiveEvent
	 * dereference it, so an event must have been created before any of them runs.
	 */
	LiveInfo broadcast ;
	/**
	 * The arguments are description, privacy and latency, in that order. A null result means a
	 * failure with no sentinel, and onPostExecute then sends the user to channel creation.
	 */
	private class CreateLiveEventTask extends AsyncTask<String, Void, LiveInfo> {
		@Override
		protected LiveInfo doInBackground(String... params) {
			YouTube youtube = new YouTube
					.Builder(transport, jsonFactory, credential)
					.setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
			try{
				// The event name is "Event - " followed by the local time in yyyyMMdd_HHmmss form.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String description = params[0];
				String name = "Event - "+timeStamp;
				String privacy = params[1];
				// Creates the event with the current resolutionIndex and the latency argument,
				// then loads the full info by the returned id.
				LiveInfo info = YoutubeApiClient.loadLiveInfo(youtube,
						YoutubeApiClient.createLiveEvent(youtube, name, description, privacy, resolutionIndex, params[2]).getId());
				return info;
			}catch(GoogleJsonResponseException e){
				// The message holds the error's details, or the body when it has none (not JSON).
				String reason = e.getMessage();
				// Any other JSON error leaves this catch and returns null at the end, which sends
				// the user to channel creation.
				if(reason.contains("The user is not enabled for live streaming")){
					LiveInfo info = new LiveInfo();
					info.setTitle("NotEnabled");
					return info;
				}
			}catch(UserRecoverableAuthIOException e){
				e.printStackTrace();
				// The sentinel title lets onPostExecute skip every message, since the consent
				// screen is already open.
				LiveFragment.this.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				LiveInfo info = new LiveInfo();
				info.setTitle("UserRecoverableAuthIOException");
				return info;
			}catch(IOException e){
				e.printStackTrace();
				LiveInfo info = new LiveInfo();
				// Sentinel title. onPostExecute shows a network error for it, not channel creation.
				info.setTitle("IOException");
				return info;
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getContext(), null, getResources().getText(R.string.live_youtube_creatingEvent), true);
		}

		@Override
		protected void onPostExecute(LiveInfo info) {
			// Only a result with a broadcast is a success; otherwise the title picks the message
			// shown.
			if(info != null && info.getBroadcast() != null){
				broadcast = info;
				// Setup continues in ChannelInfoTask, which closes the progress dialog and moves
				// to state 6.
				ChannelInfoTask result = new ChannelInfoTask();
				result.execute(new String[]{broadcast.getChannelId()});
				shareUrl = "https://www.youtube.com/watch?v="+broadcast.getVideoId();

				// Audio goes through Bluetooth SCO only when SCO is available off call, a device
				// is paired and A2DP is on; a double tap in state 10 switches it off.
				if(audioManager != null){
					if(audioManager.isBluetoothScoAvailableOffCall()){
						if(DeviceChecks.isBluetoothPaired()){
							if(audioManager.isBluetoothA2dpOn()){
								audioManager.setBluetoothScoOn(true);
								audioManager.startBluetoothSco();
							}
						}
					}
				}

				Log.e(TAG, "CreateLiveEventTask onPostExecute:  "+info);
			}else{
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				// A null result sends the user to channel creation.
				if(info == null){
					openCreateChannelPage();
				}else{
					if(info != null && info.getTitle().equals("NotEnabled")){
						showNotEnabledDialog();
					}else if(info != null && info.getTitle().equals("UserRecoverableAuthIOException")){
						Log.d(TAG, "CreateLiveEventTask UserRecoverableAuthIOException");
					}else if(info != null && info.getTitle().equals("IOException")){
						Toast.makeText(getContext(), R.string.preview_network_error_msg, Toast.LENGTH_SHORT).show();
					}else{
						// Any other title, for example a loaded LiveInfo with no broadcast, shows
						// the not-in-use toast.
						Toast.makeText(getContext(), R.string.live_not_use, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	private class ChannelInfoTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... strings) {
			// Ready (state 6) comes two seconds after the event is created at the soonest; the
			// wait is here, off the UI thread.
			try{
				Thread.sleep(2000);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			YouTube youtube = new YouTube
					.Builder(transport, jsonFactory, credential)
					.setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
			try{
				// Returns null after an IO error, and that null still reaches onPostExecute.
				String data = YoutubeApiClient.getChannelInfo(youtube, strings[0]);
				Log.e(TAG, "GetChannelInfoTask:  "+data);
				return data;
			}catch(IOException e){
				e.printStackTrace();
			}
			return  null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String s) {
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			Log.e(TAG, "GetChannelInfoTask onPostExecute:  "+s);
			// The channel info string, which may be null, becomes the broadcast's description.
			broadcast.setDescription(s);
			liveState = 6;
			updateModeViews();
		}
	}

	/**
	 * Passes the stored account to the channel creation screen; if the user cancels there,
	 * onActivityResult finishes the activity.
	 */
	private void openCreateChannelPage(){
		Intent intent = new Intent(getContext(), CreateChannelActivity.class);
		String email = LooknTellApp.getPrefStore().getString("youtube_account");
		intent.putExtra("email",email);
		startActivityForResult(intent, REQUEST_CREATE_CHANNEL);
		Toast.makeText(getContext(), R.string.live_move_create_channel_page, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the picker only when the credential has no account yet.
	 */
	private void pickAccountIfMissing(){
		if(credential.getSelectedAccountName() == null){
			pickAccount();
		}
	}

	private void saveAccountName(){
		LooknTellApp.getPrefStore().putString("youtube_account",accountName);
	}

	/**
	 * Yes and No go to two separate click listeners; this method only builds and shows the dialog.
	 */
	private void showNotEnabledDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.live_permission_title);
		builder.setMessage(R.string.live_no_permission);
		builder.setPositiveButton(R.string.alert_yes, new YouTubePermissionClickListener(this));
		builder.setNegativeButton(R.string.alert_no, new LiveNotEnabledClickListener(this));
		builder.show();
	}

	/**
	 * Runs startLive, which builds the streamer and starts the event.
	 */
	@Override
	public void restartLive() {
		startLive();
	}

	@Override
	public void startLive() {
		Log.e(TAG, "startLive :  "+broadcast.getRtmpUrl()+" / "+broadcast.getVideoId() );
		// The streamer is built, started on the RTMP URL and sized to the camera's video only
		// once; later calls reuse it.
		if(streamer == null){
			streamer = new media.publish.flv.Muxer(new live.rtmp.core.handler.RtmpEventHandler(this));
			streamer.start(broadcast.getRtmpUrl());
			streamer.setVideoResolution(cameraView.getVideoWidth(), cameraView.getVideoHeight());
		}
		// Starting the event runs in the background while recording starts at once, so recording
		// is already running when a failed start stops it.
		StartLiveEventTask start = new StartLiveEventTask();
		start.execute(new String[]{broadcast.getVideoId()});
		startRecording();
	}

	@Override
	public void stopLiveOnNetworkError() {
		onLiveStopped();
		stopRecording();
	}

	@Override
	public void onLiveStopped() {
		// Chat is cleared and the end request is sent before the streamer stops; the task's
		// end-or-cancel choice reads liveState as it is at that moment.
		commentAdapter.clearMessages();
		EndLiveEventTask task = new EndLiveEventTask();
		task.execute(new String[]{broadcast.getVideoId()});
		if(streamer != null){
			streamer.stop();
			streamer = null;
		}
	}

	/**
	 * 해당 액티비티 종료시 리턴값 받기위함
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case REQUEST_CREATE_CHANNEL:
				if (resultCode == Activity.RESULT_CANCELED) {
					// Cancelling channel creation closes the whole activity.
					getActivity().finish();
				}
				break;
			case REQUEST_GOOGLE_PLAY_SERVICES:
				// With services fixed, pick an account if none is set; otherwise check again,
				// which reshows the dialog for a recoverable error.
				if(resultCode == Activity.RESULT_OK){
					pickAccountIfMissing();
				}else{
					checkPlayServices();
				}
				break;
			case REQUEST_ACCOUNT_PICKER:
				// Missing data or a null account name leaves the current account unchanged.
				if(resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null){
					String name = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
					if(name != null){
						accountName = name;
						credential.setSelectedAccountName(accountName);
						saveAccountName();
					}
				}
				break;
			case REQUEST_AUTHORIZATION:
				// A refused authorization reopens the account picker.
				if (resultCode != Activity.RESULT_OK) {
					pickAccount();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		credential = GoogleAccountCredential.usingOAuth2(getContext(), Arrays.asList(SCOPES));
		// Exponential backoff is used when token requests are retried.
		credential.setBackOff(new ExponentialBackOff());

		accountName = LooknTellApp.getPrefStore().getString("youtube_account");

		// If Play Services needs user action, this returns before any account is set on the
		// credential.
		if(checkPlayServices() == false){
			return;
		}
		// A missing or empty stored name opens the picker; the line below still sets the stored
		// value, and the picker's result replaces it later.
		if(accountName == null || accountName.equals("")){
			pickAccount();
		}
		credential.setSelectedAccountName(accountName);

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The channel and state 11 are set before the parent builds the view, so the parent sees
		// them.
		channel = getArguments().getString("menu_key_channel");
		liveState = 11;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRtmpIOException(IOException e) {
		// RTMP IO errors and socket errors both post message 305 to messageHandler after 100 ms.
		messageHandler.sendEmptyMessageDelayed(305,100);
	}

	@Override
	public void onRtmpIllegalStateException(IllegalStateException e) {
		Log.e(TAG, "onRtmpIllegalStateException:  " + e.getMessage());
	}

	@Override
	public void onRtmpConnecting(String s) {

	}

	@Override
	public void onRtmpAudioStreaming() {

	}

	@Override
	public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
		Log.e(TAG, "onRtmpIllegalArgumentException:  " + e.getMessage());
	}

	@Override
	public void onRtmpConnected(String s) {

	}

	@Override
	public void onRtmpVideoStreaming() {

	}

	@Override
	public void onRtmpAudioBitrateChanged(double v) {

	}

	@Override
	public void onRtmpSocketException(SocketException e) {
		messageHandler.sendEmptyMessageDelayed(305,100);
	}

	@Override
	public void onRtmpVideoFpsChanged(double v) {
		// Logs each frame-rate change; the other bitrate and connection callbacks do nothing.
		Log.i(TAG, String.format("Output Fps: %f", v));
	}

	@Override
	public void onRtmpVideoBitrateChanged(double v) {

	}

	@Override
	public void onRtmpDisconnected() {

	} @Override

	public void onRtmpStopped() {

	}

	@Override
	public void cancelLiveEvent() {
		// EndLiveEventTask still chooses cancel or end from liveState, so this ends the event
		// outside states 6 and 8.
		new EndLiveEventTask().execute(new String[]{broadcast.getVideoId()});
	}

	@Override
	public media.publish.flv.Muxer getLiveMuxer() {
		// This is null until startLive builds the streamer.
		return streamer;
	}

	public void showPlayServicesError(int status){
		// Posts to the UI thread so it can be called from any thread.
		getActivity().runOnUiThread(new PlayServicesErrorDialog(this,status));
	}

	@Override
	public void createLiveEvent(String title, int privacy, int latencyIndex){
		// Unknown privacy indexes fall back to Public; for example, 3 gives "Public".
		String streamPrivacy= "Public";
		switch(privacy){
			case 0:
				streamPrivacy = "Public";
				break;
			case 1:
				streamPrivacy = "Unlisted";
				break;
			case 2:
				streamPrivacy = "Private";
				break;
		}

		CreateLiveEventTask create = new CreateLiveEventTask();
		// The argument order must match what CreateLiveEventTask reads: description, privacy,
		// latency.
		create.execute(new String[]{title, streamPrivacy, String.valueOf(latencyIndex)});
	}

	/** The one timer thread that runs every chat poll. */
	private final Timer chatTimer = new Timer();

	/**
	 * Builds a fresh YouTube client for each poll and queues a LiveChatPollTask on the shared
	 * timer thread.
	 */
	void scheduleChatPoll(final String liveChatId, final String nextPageToken, long delayMs){
		YouTube youtube = new YouTube
				.Builder(transport, jsonFactory, credential)
				.setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
		// Each call schedules a single run after delayMs.
		chatTimer.schedule(new LiveChatPollTask(this, youtube, liveChatId, nextPageToken), delayMs);
	}


}

/*
 * Runs a YouTube live broadcast from a USB camera or a screen share. onCreate prepares an OAuth
 * credential and picks a Google account, and the results of the chooser, consent and
 * create-channel screens come back through onActivityResult by request code. createLiveEvent runs
 * CreateEventTask; when it succeeds it stores liveEvent and starts ChannelInfoTask, which after a
 * pause sets the description and the started mode. Every later start, stop and cancel call reads
 * liveEvent, so event creation must succeed first. Starting sends RTMP through cameraClient or a
 * Muxer made for each share, then runs StartEventTask, which begins chat polling. Stopping runs
 * EndEventTask, which cancels or ends the broadcast and returns to setup mode.
 */
package com.serenegiant.activity.social;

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

public class YoutubeUsbLiveFragment extends UsbLiveFragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, live.rtmp.core.handler.RtmpEventHandler.Listener {

    /**
     * OAuth scopes the credential asks for: the basic profile plus YouTube management and upload.
     */
    private static final String[] SCOPES = {"profile", "https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.upload"};
    /**
     * Set only when CreateEventTask returns a broadcast; the start, stop and cancel methods
     * dereference it.
     */
    LiveInfo liveEvent;
    GoogleAccountCredential credential;
    /**
     * Muxer for screen sharing. onScreenShareStart creates it, stopScreenCapture stops and clears
     * it, and it is null otherwise.
     */
    private media.publish.flv.Muxer rtmpSender = null;
    private String accountName = null;
    /**
     * Shared by CreateEventTask, which shows the dialog, and by the paths that dismiss it: that
     * task's failure branch and ChannelInfoTask.
     */
    private ProgressDialog progressDialog;
    /**
     * One transport and one JSON factory back every YouTube client built in this class.
     */
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();

    public YoutubeUsbLiveFragment() { }

    /**
     * Returns true both when Play services are available and when the error is not
     * user-recoverable. Only a recoverable error shows the dialog and returns false.
     */
    private boolean checkPlayServices() {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        if (!GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
            return true;
        } else {
            showErrorDialog(statusCode);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the account chooser, 3 a consent screen from
        // UserRecoverableAuthIOException and 4 the create-channel page. For code 0, an OK result
        // leads to account choice and any other result checks Play services again.
        switch(requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    chooseAccountIfNeeded();
                } else {
                    checkPlayServices();
                }
                break;
            case 2:
                // The picked name arrives in the "authAccount" extra, becomes the credential's
                // account and is saved. A cancel or a missing name changes nothing.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String name = data.getExtras().getString("authAccount");
                    if (name != null) {
                        accountName = name;
                        credential.setSelectedAccountName(accountName);
                        saveAccountName();
                    }
                }
                break;
            case 3:
                // A declined consent screen sends the user back to the account chooser.
                if (resultCode != Activity.RESULT_OK) {
                    chooseAccount();
                }
                break;
            case 4:
                // Cancelling the create-channel page closes the whole activity.
                if (resultCode == Activity.RESULT_CANCELED) {
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The exponential back-off lets the credential retry token requests after transient
        // failures.
        credential = GoogleAccountCredential.usingOAuth2(getContext(), Arrays.asList(SCOPES));
        credential.setBackOff(new ExponentialBackOff());

        accountName = LooknTellApp.getPrefStore().getString("youtube_account");
        // Without Play services the method returns before any account is set on the credential.
        if (!checkPlayServices()) {
            return;
        }
        // A missing or empty stored account opens the chooser. The stored value, possibly null, is
        // still set now, and the chooser result at request code 2 replaces it later.
        if (accountName == null || accountName.equals("")) {
            chooseAccount();
        }
        credential.setSelectedAccountName(accountName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs fragment arguments that hold "menu_key_channel". mode is set before super builds
        // the view.
        channelName = getArguments().getString("menu_key_channel");
        mode = MODE_LIVE_SETUP;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void stopRecordingStream() {
        // EndEventTask reads mode at the moment execute is called, so the broadcast is cancelled
        // or ended according to the current mode.
        commentAdapter.clearMessages();
        new EndEventTask().execute(liveEvent.getVideoId());
        cameraClient.stopRtmpSending();
    }

    @Override
    public void stopScreenCapture() {
        stopScreenRecording();
        commentAdapter.clearMessages();
        new EndEventTask().execute(liveEvent.getVideoId());
        // Clearing the muxer lets the next onScreenShareStart build a new one.
        if (rtmpSender != null) {
            rtmpSender.stop();
            rtmpSender = null;
        }
    }

    @Override
    public void startCameraLive() {
        // Bluetooth audio is requested only when a device is paired and A2DP is on. RTMP sending
        // begins before the broadcast is moved to live.
        cameraClient.startRtmpSending(liveEvent.getRtmpUrl(), DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn());
        new StartEventTask().execute(liveEvent.getVideoId());
        startRecording();
    }

    @Override
    public void restartCameraLive() {
        // Only the RTMP connection is restarted; the YouTube broadcast is not touched.
        cameraClient.restartRtmpSending();
    }

    @Override
    public void onScreenShareStart() {
        // The sender is created once per share and returned by getLiveMuxer, which gives
        // null until a share starts.
        if(rtmpSender == null) {
            rtmpSender = new media.publish.flv.Muxer(new live.rtmp.core.handler.RtmpEventHandler(this));
            rtmpSender.start(liveEvent.getRtmpUrl());
            rtmpSender.setVideoResolution(previewWidth, previewHeight);
        }
        // Screen recording starts once the muxer exists; then the broadcast is started and local
        // recording begins.
        startScreenRecording();
        new StartEventTask().execute(liveEvent.getVideoId());
        startRecording();
    }

    @Override
    public void createLiveEvent(String title, int privacyIndex, int latencyIndex) {
        // Index 1 gives "Unlisted" and 2 gives "Private"; 0 and any other value keep "Public". The
        // latency index is passed as its decimal text, so 2 becomes "2".
        String privacyStatus = "Public";
        switch (privacyIndex) {
            case 1:
                privacyStatus = "Unlisted";
                break;
            case 2:
                privacyStatus = "Private";
                break;
        }
        // params[0]: title, params[1]: privacyStatus, params[2]: latencyPreference
        new CreateEventTask().execute(title, privacyStatus, String.valueOf(latencyIndex));
    }

    @Override
    public void cancelLiveEvent() {
        // The mode at the time of this call decides whether EndEventTask cancels or ends the
        // broadcast.
        new EndEventTask().execute(liveEvent.getVideoId());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onStreamStart() { }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Google API client callbacks are accepted but have no effect here.
     */
    @Override
    public void onConnected(Bundle bundle) { }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) { }

    @Override
    public media.publish.flv.Muxer getLiveMuxer() {
        // Null unless a screen share is running.
        return rtmpSender;
    }

    /**
     * RTMP connection and streaming state callbacks are ignored. Only fps changes are logged, and
     * only socket and IO errors set off any reaction.
     */
    @Override
    public void onRtmpConnecting(String s) {

    }

    @Override
    public void onRtmpConnected(String s) {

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
    public void onRtmpVideoFpsChanged(double fps) {
        Log.i("YoutubeUSBLiveFragment", String.format("Output Fps: %f", fps));
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        // The failure is passed to uiHandler as message 305 after 100 ms, so the reaction runs on
        // that handler's thread.
        uiHandler.sendEmptyMessageDelayed(305, 100);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        uiHandler.sendEmptyMessageDelayed(305, 100);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        // Argument and state errors are only logged; the stream keeps running.
        Log.e("YoutubeUSBLiveFragment", "onRtmpIllegalArgumentException:  " + e.getMessage());
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        Log.e("YoutubeUSBLiveFragment", "onRtmpIllegalStateException:  " + e.getMessage());
    }

    /**
     * Fetches a URL and shows its response body as the viewer count.
     */
    class ViewerCountTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // A new OkHttp client is built on each run.
            OkHttpClient client = new OkHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            Request request = builder.build();

            try {
                Response response = client.newCall(request).execute();
                // Only a successful response's body is returned. Any other status is closed and,
                // like an IOException, gives null.
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result shows "0"; otherwise the body text is shown without parsing.
            if (result == null) {
                visitorText.setText(String.valueOf(0));
            } else {
                visitorText.setText(String.valueOf(result));
            }
        }
    }

    /** The one timer thread that runs every chat poll. */
    private final Timer chatTimer = new Timer();

    /**
     * Builds a new client and runs a single ChatPollTask after delay ms on the chat timer.
     */
    void scheduleChatPoll(final String chatId, final String nextPageToken, long delay) {
        final YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, credential).setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
        // java.util.Timer runs its tasks one at a time on its single thread, so polls never
        // overlap and a slow poll delays the next one.
        chatTimer.schedule(new ChatPollTask(this, youtube, chatId, nextPageToken), delay);
    }

    public void showErrorDialog(final int code) {
        // Posts to the UI thread, so this can be called from any thread.
        YoutubeUsbLiveFragment.this.getActivity().runOnUiThread(new PlayServicesErrorRunnable(this, code));
    }

    private void chooseAccount() {
        // The chosen account comes back through onActivityResult with request code 2.
        startActivityForResult(credential.newChooseAccountIntent(), 2);
    }

    private void showCreateChannelPage() {
        Intent intent = new Intent(getContext(), CreateChannelActivity.class);
        // Passes the stored YouTube account as the email. A cancelled result, with request code 4,
        // finishes the activity.
        intent.putExtra("email", LooknTellApp.getPrefStore().getString("youtube_account"));
        startActivityForResult(intent, 4);

        Toast.makeText(getContext(), R.string.live_move_create_channel_page, Toast.LENGTH_SHORT).show();
    }

    private void chooseAccountIfNeeded() {
        // Opens the chooser only when the credential has no account yet.
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }

    private void saveAccountName() {
        LooknTellApp.getPrefStore().putString("youtube_account", accountName);
    }

    private void showNoPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.live_permission_title);
        builder.setMessage(R.string.live_no_permission);
        // The button actions are left to the two listener objects, each given this fragment.
        builder.setPositiveButton(R.string.alert_yes, new PermissionDialogClickListener(this));
        builder.setNegativeButton(R.string.alert_no, new NotEnabledDialogClickListener(this));
        builder.show();
    }

    /**
     * Returns null for general failures. It returns a LiveInfo without a broadcast, titled
     * "NotEnabled", "UserRecoverableAuthIOException" or "IOException" (network), for those cases.
     * Only a result with a broadcast is kept in liveEvent.
     */
    private class CreateEventTask extends AsyncTask<String, Void, LiveInfo> {

        @Override
        protected void onPreExecute() {
            // The indeterminate dialog is stored in the fragment's field. The failure branch of
            // onPostExecute dismisses it; on success, ChannelInfoTask.onPostExecute does.
            progressDialog = ProgressDialog.show(getContext(), null, getResources().getText(R.string.live_youtube_creatingEvent), true);
        }

        @Override
        protected LiveInfo doInBackground(String... params) {
            final YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, credential).setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
            // The two Google exceptions caught first are IOException subtypes, so Java requires
            // their clauses before the plain IOException one.
            try {
                // A stamp in the pattern yyyyMMdd_HHmmss names the event. The title, the privacy
                // text, the current resolutionIndex and the latency text go with it, and the new
                // broadcast's id is used to load the full LiveInfo.
                String now = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String title = params[0];
                return YoutubeApiClient.loadLiveInfo(youtube,
                        YoutubeApiClient.createLiveEvent(youtube, "Event - " + now, title, params[1], resolutionIndex, params[2]).getId());

            } catch (GoogleJsonResponseException e) {
                // Matched on the API message text, which the exception's message holds (or the body,
                // when it is not JSON). Any other error of this type falls through to null, which
                // opens the create channel page.
                if (e.getMessage().contains("The user is not enabled for live streaming")) {
                    LiveInfo info = new LiveInfo();
                    info.setTitle("NotEnabled");
                    return info;
                }

            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                // Opens the consent screen with request code 3; a non-OK result there reopens the
                // account chooser.
                startActivityForResult(e.getIntent(), 3);
                LiveInfo info = new LiveInfo();
                info.setTitle("UserRecoverableAuthIOException");
                return info;
            } catch (IOException e) {
                e.printStackTrace();
                LiveInfo info = new LiveInfo();
                info.setTitle("IOException");
                return info;
            } catch (Exception e) {
                // Any other exception is logged and gives null, which opens the create-channel
                // page.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(LiveInfo result) {
            // A result without a broadcast dismisses the dialog, and its title marker decides
            // which message is shown.
            if (result == null || result.getBroadcast() == null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (result == null) {
                    showCreateChannelPage();
                } else if (result.getTitle().equals("NotEnabled")) {
                    showNoPermissionDialog();
                } else if (result.getTitle().equals("UserRecoverableAuthIOException")) {
                    Log.d("YoutubeUSBLiveFragment", "CreateLiveEventTask UserRecoverableAuthIOException");
                } else if (result.getTitle().equals("IOException")) {
                    Toast.makeText(getContext(), R.string.preview_network_error_msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.live_not_use, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // On success the event is kept, channel info is looked up in the background, the watch
            // URL is built from the video id, and Bluetooth SCO is turned on when a headset is
            // available.
            liveEvent = result;
            new ChannelInfoTask().execute(liveEvent.getChannelId());
            shareUrl = "https://www.youtube.com/watch?v=" + liveEvent.getVideoId();

            if (audioManager != null && audioManager.isBluetoothScoAvailableOffCall() && DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn()) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            }
            Log.e("YoutubeUSBLiveFragment", "CreateLiveEventTask onPostExecute:  " + result);
        }
    }

    /**
     * Its progressDialog field hides the fragment's field of the same name. After an IOException
     * the failure is shown, the event is cancelled and sending stops; chat polling does not start.
     */
    private class StartEventTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getContext(), null, getResources().getText(R.string.live_startingEvent), true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, credential).setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
            try {
                // Moves the broadcast with the given video id to live and returns true only if
                // that call returns normally. A plain IOException is dropped and gives false.
                YoutubeApiClient.startLiveEvent(youtube, params[0]);
                return true;
            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), 3);
            } catch (IOException e) { }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean started) {
            progressDialog.dismiss();
            // Recording stops first, so the event is cancelled, not ended.
            if (!started) {
                Toast.makeText(getContext(), R.string.live_start_fail, Toast.LENGTH_SHORT).show();
                stopRecording();
                // In MODE_FILE_SHARED the screen capture and its muxer are stopped; otherwise the
                // camera's RTMP sending is stopped. Both paths run EndEventTask.
                if (mode == MODE_FILE_SHARED) stopScreenCapture(); else stopRecordingStream();
                return;
            }
            // Chat polling starts at once, with no page token.
            scheduleChatPoll(liveEvent.getLiveChatId(), null, 0);
        }
    }

    private class EndEventTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;
        /** The mode when the task is started: the caller may change it right after. */
        private int startMode;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the calling thread during execute, so this records mode before
            // the caller changes it.
            startMode = mode;
            progressDialog = ProgressDialog.show(getContext(), null, getResources().getText(R.string.live_endingEvent), true);
        }

        @Override
        protected Void doInBackground(String... params) {
            final YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, credential).setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
            try {
                // With no video id passed, nothing is sent. Modes 6 and 8 cancel the broadcast and
                // others end it. IO failures are ignored, and onPostExecute still resets the
                // screen.
                if (params.length >= 1) {
                    if (startMode == 6 || startMode == 8) {
                        YoutubeApiClient.cancelLiveEvent(youtube, params[0]);
                    } else {
                        YoutubeApiClient.endLiveEvent(youtube, params[0]);
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), 3);
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            progressDialog.dismiss();
            // Whatever the outcome, mode goes back to MODE_LIVE_SETUP and the view switches.
            mode = MODE_LIVE_SETUP;
            switchToArMode();
        }
    }

    private class ChannelInfoTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... params) {
            // Mode 6 comes two seconds after the event is created at the soonest; the wait is
            // here, off the UI thread.
            try {
                // An interrupt only cuts the pause short; the lookup still runs.
                Thread.sleep(2000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            final YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, credential).setApplicationName("Look&Tell").setRootUrl(YoutubeApiClient.rootUrl()).build();
            String channelId = null;
            try {
                // The string from getChannelInfo, or null after an IOException, becomes the event
                // description in onPostExecute.
                channelId = YoutubeApiClient.getChannelInfo(youtube, params[0]);
                Log.e("YoutubeUSBLiveFragment", "GetChannelInfoTask:  " + channelId);
                return channelId;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // This is the fragment's dialog opened by CreateEventTask, because this task declares
            // no field of its own.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Log.e("YoutubeUSBLiveFragment", "GetChannelInfoTask onPostExecute:  " + result);
            liveEvent.setDescription(result);
            // The started mode is set last, after the description.
            mode = MODE_FILE_STARTED;
            switchToArMode();
        }
    }

}

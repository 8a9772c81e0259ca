/*
 * Runs the live screen's timed and deferred work as numbered messages on the handler's looper. A
 * one-second timer reposts itself while mode is not 0; it advances elapsedStart, renders the live
 * or lap clock and, for Facebook, polls status and comments. Other codes stop a terminated stream
 * and retry every 3 s until the network returns, stop recordings, start screen recording, poll the
 * network every 2 s, fetch groups, show a connect-failure toast or log supported sizes. Message
 * codes are reposted through fragment.uiHandler, and the callbacks and listeners send their codes
 * there too.
 */
package com.serenegiant.activity.social;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.R;
import com.serenegiant.activity.common.DeviceChecks;

/**
 * Handler for live and connections
 */
/*package*/
class LiveHandler extends Handler {
    final UsbLiveFragment fragment;

    LiveHandler(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            // elapsedStart advances once per tick except in mode 2, where it stays frozen. In
            // modes 1 and 7 the hour field is dropped below one hour. For example, 125 seconds
            // shows "02:05", while 3725 shows "01:02:05" (3725/3600 = 1, 125/60 = 2, 3725%60 = 5).
            case UsbLiveFragment.HANDLER_MESSAGE_TIMER:
                if (fragment.mode != 2) fragment.elapsedStart++;

                if (fragment.mode == 1 ||
                        fragment.mode == 7) {
                    String liveTime;
                    if (fragment.elapsedStart >= 3600) {
                        liveTime = String
                                .format("%02d:%02d:%02d", fragment.elapsedStart / 3600,
                                        (fragment.elapsedStart % 3600) / 60,
                                        (fragment.elapsedStart % 60));
                    } else {
                        liveTime = String.format("%02d:%02d", (fragment.elapsedStart % 3600) / 60,
                                (fragment.elapsedStart % 60));
                    }
                    fragment.timeText.setText(liveTime);
                } else if (fragment.mode == 4 ||
                        fragment.mode == 5 ||
                        fragment.mode == 10) {

                    // Modes 4, 5 and 10 always show hours on the lap clock, so 125 seconds reads
                    // "00:02:05". The date text is refreshed on the same tick.
                    String liveTime = String.format("%02d:%02d:%02d", fragment.elapsedStart / 3600,
                            (fragment.elapsedStart % 3600) / 60,
                            (fragment.elapsedStart % 60));
                    fragment.lapTimeText.setText(liveTime);
                    fragment.dateText.setText(fragment.formatToday());
                }

                if (fragment.channelName.equals("Facebook")) {

                    // Facebook only. Every 5th second it calls fetchLiveStatus when online and
                    // shows viewerCount. Every even second it calls fetchComments when online. At
                    // multiples of 10 both run. Because the count is frozen in mode 2, a frozen
                    // value that matches fires on every tick.
                    if ((fragment.elapsedStart % 5) == 0) {

                        if (DeviceChecks.isNetworkAvailable(fragment.appContext)) {
                            fragment.fetchLiveStatus();
                        }
                        fragment.visitorText.setText(String.valueOf(fragment.viewerCount));
                    }

                    if ((fragment.elapsedStart % 2) == 0
                            && DeviceChecks.isNetworkAvailable(fragment.appContext)) {
                        fragment.fetchComments();
                    }
                }

                // The timer stays alive by reposting itself every 1000 ms. Once mode is 0 no new
                // tick is queued, and the loop ends after the current one.
                if (fragment.mode != 0)
                    fragment.uiHandler.sendEmptyMessageDelayed(UsbLiveFragment.HANDLER_MESSAGE_TIMER, 1000);
                break;
            case 303:
                fragment.cameraView.onResume();
                break;
            case 305:
                // Arrives 100 ms after the camera client reports an RTMP termination. Mode 10
                // stops screen capture and every other mode stops the live stream. The error is
                // then spoken, replacing anything still queued, and the reconnect layout takes the
                // preview's place.
                if (fragment.mode == 10) {
                    fragment.stopScreenCapture();
                } else {
                    fragment.stopLiveStream();
                }
                // API 21 added the four-argument speak with an utterance id; earlier releases only
                // have the deprecated three-argument form.
                if (Build.VERSION.SDK_INT >= 21) {
                    fragment.tts
                            .speak(fragment.getString(R.string.live_terminate_network_error),
                                    TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    //noinspection deprecation
                    fragment.tts
                            .speak(fragment.getString(R.string.live_terminate_network_error),
                                    TextToSpeech.QUEUE_FLUSH, null);
                }

                fragment.previewLayout.setVisibility(View.GONE);
                fragment.reconnectLayout.setVisibility(View.VISIBLE);

                // Starts the reconnect cycle: code 306 runs three seconds later.
                fragment.uiHandler.sendEmptyMessageDelayed(306, 3000);
                break;
            case 306:
                // Clearing queued copies of 306 keeps at most one retry pending, so repeated
                // terminations do not multiply the retries.
                if (fragment.uiHandler.hasMessages(306)) {
                    fragment.uiHandler.removeMessages(306);
                }
                // Confirm network connection
                if (DeviceChecks.isNetworkAvailable(fragment.appContext)) {
                    if (fragment.mode == 10) {
                        fragment.onScreenShareStart();
                    } else {
                        fragment.restartCameraLive();
                    }
                    fragment.previewLayout.setVisibility(View.VISIBLE);
                    fragment.reconnectLayout.setVisibility(View.GONE);
                } else {
                    // Without a network, the check repeats every 3 s until it succeeds or someone
                    // removes the pending 306, as the show-controls click does.
                    fragment.uiHandler.sendEmptyMessageDelayed(306, 3000);
                }
                break;
            case 304:
                // Posted by the show-controls click after it cancels the reconnect retry. The
                // recording stream stops before the recording.
                fragment.stopRecordingStream();
                fragment.stopRecording();
                break;
            case 307:
                fragment.startScreenRecording();
                break;
            case 313:
                // Bluetooth SCO, which the send button may have started, is switched off first.
                // Mode 10 then stops screen recording and screen capture, other modes only the
                // recording stream, and every mode ends with stopRecording.
                if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoOn()) {
                    fragment.audioManager.setBluetoothScoOn(false);
                    fragment.audioManager.stopBluetoothSco();
                }

                if (fragment.mode == 10) {
                    fragment.stopScreenRecording();
                    fragment.stopScreenCapture();
                } else
                    fragment.stopRecordingStream();

                fragment.stopRecording();
                break;
            case 309:
                // Dropping queued 309 messages leaves a single poll chain, which ends as soon as
                // the network is reported available.
                if (fragment.uiHandler.hasMessages(309)) {
                    fragment.uiHandler.removeMessages(309);
                }
                // keep polling until the network is back
                if (DeviceChecks.isNetworkAvailable(fragment.appContext)) {
                    break;
                }
                fragment.uiHandler.sendEmptyMessageDelayed(309, 2000);
                break;
            case 310:
                // Any running poll is cancelled and a fresh one is started two seconds later,
                // whatever the mode.
                if (fragment.uiHandler.hasMessages(309)) {
                    fragment.uiHandler.removeMessages(309);
                }
                if (fragment.mode == 7) {
                    int arg1 = msg.arg1;
                }
                fragment.uiHandler.sendEmptyMessageDelayed(309, 2000);
                break;
            case 311:
                fragment.fetchGroups();
                break;
            case 312:
                Toast.makeText(fragment.getContext(), R.string.fb_rtmp_connect_fail, Toast.LENGTH_SHORT).show();
                break;
            case 308:
                // Only logs the supported sizes; cameraClient must be set when this code is
                // posted.
                Log.v("CameraUSBLiveFragment", "SUPPORT SIZE : " + fragment.cameraClient.supportedSize());
                break;
        }
    }
}

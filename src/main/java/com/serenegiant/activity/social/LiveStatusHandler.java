/*
 * Handles the live screen's timed messages on the fragment's handler. Code 301 is a one-second
 * tick that advances the elapsed-seconds counter and shows it. Code 305 stops the stream after a
 * network failure and starts a retry loop, and 306 is that retry, repeated every three seconds
 * until the network returns. Code 303 resumes the camera view and 304 stops recording. The ticks
 * and the retries keep themselves going by posting again to owner.messageHandler.
 */
package com.serenegiant.activity.social;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.belmeto.lookntell.R;
import com.serenegiant.activity.common.DeviceChecks;

class LiveStatusHandler extends Handler {
    final CameraLiveFragment owner;

    LiveStatusHandler(CameraLiveFragment parent) {
        owner = parent;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 301:
                if (owner.liveState != 2) {
                    // The counter goes up on every tick except in state 2, where it keeps its
                    // value.
                    owner.recordStartTime++;
                }
                if (owner.liveState == 1 || owner.liveState == 7) {
                    String text;
                    // Hours appear only from one hour on: 3725 seconds shows 01:02:05, while 125
                    // seconds shows 02:05.
                    if (owner.recordStartTime >= 3600) {
                        text = String.format("%02d:%02d:%02d", owner.recordStartTime / 3600, (owner.recordStartTime % 3600) / 60, owner.recordStartTime % 60);
                    } else {
                        text = String.format("%02d:%02d", (owner.recordStartTime % 3600) / 60, owner.recordStartTime % 60);
                    }
                    owner.timeText.setText(text);
                } else if (owner.liveState == 5 || owner.liveState == 10 || owner.liveState == 4) {
                    // These three states always use the hours form and also refresh the date text.
                    String text = String.format("%02d:%02d:%02d", owner.recordStartTime / 3600, (owner.recordStartTime % 3600) / 60, owner.recordStartTime % 60);
                    owner.lapTimeText.setText(text);
                    owner.dateText.setText(owner.getCurrentDate());
                }

                // In state 0 no further tick is posted, so the loop stops until 301 is sent again.
                if (owner.liveState != 0) {
                    // 1초마다 반복해서 보낸다.
                    owner.messageHandler.sendEmptyMessageDelayed(301, 1000L);
                }
                break;

            case 305:
                owner.stopLiveOnNetworkError();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    owner.tts.speak(owner.getString(R.string.live_terminate_network_error), TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    owner.tts.speak(owner.getString(R.string.live_terminate_network_error), TextToSpeech.QUEUE_FLUSH, null);
                }
                owner.previewLayout.setVisibility(View.GONE);
                owner.reconnectLayout.setVisibility(View.VISIBLE);
                // The layouts swap straight away, and the first reconnect check runs three seconds
                // later.
                owner.messageHandler.sendEmptyMessageDelayed(306, 3000);
                break;

            case 306:
                // Removing any queued 306 messages leaves a single retry chain, even if several
                // were posted.
                if (owner.messageHandler.hasMessages(306)) {
                    owner.messageHandler.removeMessages(306);
                }

                if (DeviceChecks.isNetworkAvailable(owner.activity)) {
                    // After a restart the preview comes back and the reconnect view is hidden;
                    // without a network another check is queued instead.
                    owner.restartLive();
                    owner.previewLayout.setVisibility(View.VISIBLE);
                    owner.reconnectLayout.setVisibility(View.GONE);
                } else {
                    owner.messageHandler.sendEmptyMessageDelayed(306, 3000);
                }
                break;

            case 303:
                owner.cameraView.onResume();
                break;

            case 304:
                owner.stopRecording();
                break;
        }
    }
}

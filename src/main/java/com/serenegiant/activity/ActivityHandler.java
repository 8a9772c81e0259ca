/*
 * Runs the fragment's UI-thread work from messages: a one-second timer tick that advances elapsed
 * time, refreshes the time labels and reschedules itself, a picture-saved notice, camera resume,
 * recording stop, and a network-error path that stops streaming and polls for reconnection. Each
 * case reads and writes fields of the shared CameraFragment. The timer and reconnect cases keep
 * themselves going by posting delayed messages to the fragment's handler.
 */
package com.serenegiant.activity;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.R;
import com.serenegiant.activity.common.DeviceChecks;

class ActivityHandler extends Handler {

    final CameraFragment activity;

    ActivityHandler(CameraFragment activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case CameraFragment.MSG_TIMER_TICK:
                // Timer tick: update the elapsed time display once per second
                String timeStr;

                // Time is not counted while recordState is 2, but the tick still reschedules
                // itself below.
                if (activity.recordState != 2)
                    activity.elapsedTime++;

                if (activity.recordState == 1 ||
                        activity.recordState == 7) {
                    // From one hour on, hours are shown; for example 3725 seconds gives 01:02:05,
                    // while 125 seconds gives 02:05.
                    if (activity.elapsedTime >= 3_600) {
                        timeStr = String.format("%02d:%02d:%02d", activity.elapsedTime / 3_600, (activity.elapsedTime % 3_600) / 60, activity.elapsedTime % 60);
                    } else {
                        timeStr = String.format("%02d:%02d", (activity.elapsedTime % 3_600) / 60, activity.elapsedTime % 60);
                    }
                    activity.timeView.setText(timeStr);
                } else if (activity.recordState == 5 ||
                        activity.recordState == 10 ||
                        activity.recordState == 4) {
                    // In these states hours always appear, so 125 seconds reads 00:02:05, and the
                    // date label is refreshed on each tick.
                    timeStr = String.format("%02d:%02d:%02d", activity.elapsedTime / 3_600, (activity.elapsedTime % 3_600) / 60, activity.elapsedTime % 60);
                    activity.lapTimeView.setText(timeStr);
                    activity.dateView.setText(activity.currentDate());
                }
                // Stopping here also ends the tick chain, since no further tick is posted in this
                // branch; otherwise ticks continue until recordState becomes 0.
                if(DeviceChecks.isLargeFile(activity.outputPath) || DeviceChecks.isStorageLow()) {
                    activity.stopRecording();
                } else {
                    if(activity.recordState != 0)
                        activity.handler.sendEmptyMessageDelayed(CameraFragment.MSG_TIMER_TICK, 1_000);
                }

                break;

            case 302:
                // Picture saved
                activity.cameraView.restartCamera();
                activity.capturePending = false;
                Toast.makeText(activity.context, activity.getString(R.string.preview_capture_completed), Toast.LENGTH_SHORT).show();
                break;

            case CameraFragment.MSG_RESUME_CAMERA:
                activity.cameraView.onResume();
                break;

            case 304:
                activity.stopRecording();
                break;

            case 305:
                // Network error: terminate and retry later
                activity.stopStreaming();

                // 음성출력
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // API 21 and later take an extra utterance-id argument; older versions use the
                    // three-argument speak.
                    activity.textToSpeech.speak(activity.getString(R.string.live_terminate_network_error), TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    activity.textToSpeech.speak(activity.getString(R.string.live_terminate_network_error), TextToSpeech.QUEUE_FLUSH, null);
                }
                activity.previewLayout.setVisibility(View.GONE);
                activity.reconnectLayout.setVisibility(View.VISIBLE);

                // Starts the reconnect poll three seconds later.
                activity.handler.sendEmptyMessageDelayed(306, 3000);
                break;

            case 306:
                // Reconnect once the network is available again
                if (activity.handler.hasMessages(306)) {
                    // Clearing any queued 306 keeps a single poll pending, so repeated network
                    // errors don't stack retries.
                    activity.handler.removeMessages(306);
                }
                if(DeviceChecks.isNetworkAvailable(activity.context)) {
                    activity.startStreaming();
                    activity.previewLayout.setVisibility(View.VISIBLE);
                    activity.reconnectLayout.setVisibility(View.GONE);
                } else {
                    // Still offline: check again in three seconds, until the network returns.
                    activity.handler.sendEmptyMessageDelayed(306, 3000);
                }
                break;
        }
    }
}

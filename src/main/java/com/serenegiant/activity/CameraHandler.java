/*
 * Runs the fragment's UI-thread message steps, each chosen by msg.what and each reading or writing
 * shared CameraUsbFragment fields such as recordState and elapsedTime. Code 301 drives a
 * once-a-second tick for the clock, the storage and file-size checks and the periodic recorder
 * restart. Codes 305 and 306 form a loss-and-retry cycle for sending, and 314 releases the camera.
 * Follow-up messages are posted through fragment.uiHandler.
 */
package com.serenegiant.activity;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.R;
import com.serenegiant.activity.common.DeviceChecks;

class CameraHandler extends Handler {
  final CameraUsbFragment fragment;

  CameraHandler(final CameraUsbFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case 301:
        // one-second timer tick
        if(fragment.recordState != 2) {
          fragment.elapsedTime++;
        }
        if (fragment.recordState == 1 || fragment.recordState == 7) {
          // Under an hour the hour field is dropped: 125 s shows 02:05, while 3725 s shows
          // 01:02:05.
          fragment.timeText.setText(fragment.elapsedTime >= 3600 ? String.format("%02d:%02d:%02d", fragment.elapsedTime / 3600, (fragment.elapsedTime % 3600) / 60, (fragment.elapsedTime % 60)) : String.format("%02d:%02d", (fragment.elapsedTime % 3600) / 60, (fragment.elapsedTime % 60)));
        } else if (fragment.recordState == 5 || fragment.recordState == 10 || fragment.recordState == 4) {
          // States 4, 5 and 10 always show hours and also refresh the date text.
          fragment.lapTimeText.setText(String.format("%02d:%02d:%02d", fragment.elapsedTime / 3600, (fragment.elapsedTime % 3600) / 60, (fragment.elapsedTime % 60)));
          fragment.dateText.setText(fragment.getCurrentDate());
        }
        if (fragment.recordState == 1 || fragment.recordState == 5) {
          if (DeviceChecks.isStorageLow()) {
            Toast.makeText(fragment.context, fragment.getString(R.string.preview_stop_recording_msg), Toast.LENGTH_SHORT).show();
            if (fragment.recordState == 5) {
              fragment.stopScreenRecorder();
            } else {
              fragment.stopRecording();
            }
            // Returning skips the rescheduling at the end, so the tick chain ends once recording
            // is stopped for low storage.
            return;
          } else if (fragment.outputPath != null && DeviceChecks.isLargeFile(fragment.outputPath)) {
            if (fragment.recordState == 5) {
              fragment.resetRecorder();
            } else {
              fragment.restartCameraRecording();
            }
            // Clearing the path skips the size check on later ticks while it stays null.
            fragment.outputPath = null;
          }
        }
        // Fires whenever elapsedTime is a multiple of 300, e.g. at 300 and 600 seconds, restarting
        // the recorder that matches the state.
        if (fragment.blackBoxMode && fragment.elapsedTime % 300 == 0) {
          if (fragment.recordState == 5) {
            fragment.resetRecorder();
          } else {
            fragment.restartCameraRecording();
          }
        }
        if (fragment.recordState != 0) {
          // Only state 0 ends the chain; every other state ticks again one second later.
          fragment.uiHandler.sendEmptyMessageDelayed(301, 1000);
        }
        break;
      case 308:
        Log.v("CameraUSBFragment", "SUPPORT SIZE : " + fragment.cameraClient.supportedSize());
        break;
      case 306:
        // retry until the network is back
        if(fragment.uiHandler.hasMessages(306)) {
          fragment.uiHandler.removeMessages(306);
        }
        if (DeviceChecks.isNetworkAvailable(fragment.context)) {
          if (fragment.recordState == 10) {
            fragment.startScreenSending();
          } else {
            fragment.restartCameraSending();
          }
          fragment.previewLayout.setVisibility(View.VISIBLE);
          fragment.reconnectLayout.setVisibility(View.GONE);
          // On success the break skips the 3-second reschedule below.
          break;
        }
        fragment.uiHandler.sendEmptyMessageDelayed(306, 3000);
        break;
      case 305:
        // network lost while sending
        if(fragment.recordState == 10) {
          fragment.stopScreenSending();
        } else {
          fragment.onCameraSendingLost();
        }
        // The four-argument speak overload needs API 21; older devices use the three-argument
        // form.
        if(Build.VERSION.SDK_INT >= 21) {
          fragment.tts.speak(fragment.getString(R.string.live_terminate_network_error), TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
          fragment.tts.speak(fragment.getString(R.string.live_terminate_network_error), TextToSpeech.QUEUE_FLUSH, null);
        }
        fragment.previewLayout.setVisibility(View.GONE);
        fragment.reconnectLayout.setVisibility(View.VISIBLE);
        // Starts the 306 loop that retries every 3 seconds until the network is available.
        fragment.uiHandler.sendEmptyMessageDelayed(306, 3000);
        break;
      case 314:
        // Removing queued duplicates means one release call per handled message.
        if(fragment.uiHandler.hasMessages(314)) {
          fragment.uiHandler.removeMessages(314);
        }
        fragment.releaseCamera();
        break;
      case 303:
        fragment.cameraView.hide();
        break;
      case 304:
        fragment.stopRecording();
        break;
      case 307:
        fragment.startScreenRecording(false);
        break;
    }
  }
}

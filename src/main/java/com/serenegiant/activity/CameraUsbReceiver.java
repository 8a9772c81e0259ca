/*
 * Reacts to USB and battery broadcasts for CameraUsbFragment, writing its fields directly. A
 * detach stops any recording, detaches the preview surface, resets the timer UI, queues a camera
 * release one second later and maps recordState back to a resting value. A cancelled permission
 * request closes the activity, and battery broadcasts either speak a warning or stop recording
 * below 10 percent.
 */
package com.serenegiant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.R;

class CameraUsbReceiver extends BroadcastReceiver {
  final CameraUsbFragment fragment;

  CameraUsbReceiver(final CameraUsbFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if (action.equals("com.belmeto.lookntell.USB_DETACH_ACTION")) {
      // Only states 1 and 2 stop recording on the camera client here.
      if (fragment.recordState == 1 || fragment.recordState == 2) {
        if (fragment.cameraClient != null) {
          fragment.cameraClient.stopRecording();
        }
      }

      if(fragment.cameraClient != null && fragment.surfaceAttached && fragment.cameraView.getSurface() != null) {
        fragment.cameraClient.removeSurface(fragment.cameraView.getSurface());
      }
      // Release is deferred one second through message 314 on the fragment's handler.
      fragment.uiHandler.sendEmptyMessageDelayed(314, 1000);
      // The counter is only reset when a tick is pending; otherwise elapsedTime keeps its value.
      if (fragment.uiHandler.hasMessages(301)) {
        fragment.elapsedTime = 0;
        fragment.uiHandler.removeMessages(301);
      }
      fragment.timeText.setText("00:00");
      fragment.timeText.setVisibility(View.GONE);
      fragment.pauseButton.setVisibility(View.GONE);
      fragment.micButton.setVisibility(View.VISIBLE);
      fragment.resolutionButton.setVisibility(View.VISIBLE);
      fragment.updateLiveUi(false);
      fragment.updateCameraDialog();
      // 1 and 2 fall back to 0, 4 and 5 to 3, 7 to 6, 9 and 10 to 8; any other state is left as
      // is.
      switch (fragment.recordState) {
        case 1:
        case 2:
          fragment.recordState = 0;
          break;
        case 4:
        case 5:
          fragment.recordState = 3;
          break;
        case 7:
          fragment.recordState = 6;
          break;
        case 9:
        case 10:
          fragment.recordState = 8;
          break;
      }
    } else if (action.equals("com.belmeto.lookntell.USB_PERMISSION_CANCEL_ACTION")) {
      Toast.makeText(fragment.context, R.string.permission_request_fail, Toast.LENGTH_SHORT).show();
      fragment.getActivity().finish();
    } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
      // Only state 7 gets the spoken warning; nothing is stopped here.
      if (fragment.recordState == 7) {
        if(Build.VERSION.SDK_INT >= 21) {
          fragment.tts.speak(fragment.getString(R.string.preview_stop_sending_lowbattery_msg), TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
          fragment.tts.speak(fragment.getString(R.string.preview_stop_sending_lowbattery_msg), TextToSpeech.QUEUE_FLUSH, null);
        }
      }
    } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

      // Level 45 of scale 50 gives 90; if either extra is missing the level counts as 100, so
      // nothing stops.
      int batteryLevel = (level != -1 && scale != -1) ? (int) (((float) level / (float) scale) * 100.0f) : 100;
      if (fragment.recordState == 1 && batteryLevel < 10) {
        // Bluetooth SCO audio is switched off before the recording stops.
        if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoOn()) {
          fragment.audioManager.setBluetoothScoOn(false);
          fragment.audioManager.stopBluetoothSco();
          Log.v("CameraUSBFragment", "stopBluetoothSco");
        }
        fragment.stopRecording();
        Toast.makeText(fragment.context, fragment.getString(R.string.preview_stop_recording_lowbattery_msg), Toast.LENGTH_SHORT).show();
      }
    }
  }
}

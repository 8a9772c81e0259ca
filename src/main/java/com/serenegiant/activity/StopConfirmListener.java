/*
 * Handles a click in the stop-confirmation dialog: it closes the dialog, turns off Bluetooth SCO
 * audio, shows a toast for the kind of session and stops it.
 */
package com.serenegiant.activity;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.belmeto.lookntell.R;

class StopConfirmListener implements DialogInterface.OnClickListener {

  private final CameraUsbFragment fragment;

  StopConfirmListener(final CameraUsbFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
    if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoOn()) {
      fragment.audioManager.setBluetoothScoOn(false);
      fragment.audioManager.stopBluetoothSco();
      Log.v("CameraUSBFragment", "stopBluetoothSco");
    }
    if (fragment.recordState == 1 || fragment.recordState == 2) {
      Toast.makeText(fragment.context, fragment.getString(R.string.preview_stop_recording_msg), Toast.LENGTH_SHORT).show();
    } else {
      // For states other than 1 and 2 sending is stopped before the common stopRecording call
      // below, which runs in every case.
      fragment.stopCameraSending();
      Toast.makeText(fragment.context, fragment.getString(R.string.preview_stop_sending_msg), Toast.LENGTH_SHORT).show();
    }
    fragment.stopRecording();
  }
}

package com.serenegiant.activity;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.belmeto.lookntell.R;

/**
 * A dialog click handler that ends the current session. It closes the dialog, turns off Bluetooth
 * SCO if it is on, then stops sending and recording on the fragment according to recordState.
 */
class StopSendingDialogListener implements DialogInterface.OnClickListener {

    final CameraFragment fragment;

    StopSendingDialogListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // SCO is released before the stop calls, as in the double-tap stop path, so the audio
        // route is reset before stopRecording runs.
        if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoOn()) {
            fragment.audioManager.setBluetoothScoOn(false);
            fragment.audioManager.stopBluetoothSco();
            Log.v("CameraFragment","stopBluetoothSco");
        }
        // States 1 (recording) and 2 (paused) count as recording. Any other state is treated as
        // live sending and calls stopSending before stopRecording.
        if (fragment.recordState == 1 || fragment.recordState == 2) {
            Toast.makeText(fragment.context, fragment.getString(R.string.preview_stop_recording_msg), Toast.LENGTH_SHORT).show();
        } else {
            fragment.stopSending();
            Toast.makeText(fragment.context, fragment.getString(R.string.preview_stop_sending_msg), Toast.LENGTH_SHORT).show();
        }
        fragment.stopRecording();
    }
}

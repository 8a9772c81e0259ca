/*
 * Dialog button handler that closes the dialog, turns Bluetooth SCO audio off if it is on, then
 * stops the stream and the recording, in that order.
 */
package com.serenegiant.activity.social;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.util.Log;

class UsbBluetoothStopClickListener implements DialogInterface.OnClickListener {
    final UsbLiveFragment fragment;

    UsbBluetoothStopClickListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        //turn off bluetooth
        AudioManager audioManager = fragment.audioManager;
        // Without an AudioManager the SCO teardown is skipped, but both stops still run.
        if (audioManager != null && audioManager.isBluetoothScoOn()) {
            fragment.audioManager.setBluetoothScoOn(false);
            fragment.audioManager.stopBluetoothSco();
            Log.v("CameraUSBLiveFragment", "stopBluetoothSco");
        }
        fragment.stopRecordingStream();
        fragment.stopRecording();
    }
}

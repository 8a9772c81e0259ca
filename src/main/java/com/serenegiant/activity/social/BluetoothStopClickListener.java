/*
 * Dialog button handler that ends a live session: it closes the dialog, drops any active Bluetooth
 * SCO link, then tells the fragment the live stopped before stopping recording.
 */
package com.serenegiant.activity.social;

import android.content.DialogInterface;
import android.util.Log;

class BluetoothStopClickListener implements DialogInterface.OnClickListener {
    final CameraLiveFragment owner;

    BluetoothStopClickListener(CameraLiveFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // Bluetoot SCO接続が開始されていれば中断させる
        if (owner.audioManager != null) {
            if (owner.audioManager.isBluetoothScoOn()) {
                // SCO routing is switched off before the SCO link itself is stopped; a null audio
                // manager skips both.
                owner.audioManager.setBluetoothScoOn(false);
                owner.audioManager.stopBluetoothSco();
                Log.v("CameraLiveFragment", "stopBluetoothSco");
            }
        }

        owner.onLiveStopped();

        owner.stopRecording();
    }
}

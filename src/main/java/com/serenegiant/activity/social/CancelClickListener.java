/*
 * Dialog button handler whose only action is to cancel the dialog, leaving the fragment's state as
 * it was.
 */
package com.serenegiant.activity.social;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final CameraLiveFragment owner;

    CancelClickListener(CameraLiveFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

package com.serenegiant.activity;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog; recordState and the session are left as they were.
 */
class DialogCancelListener implements DialogInterface.OnClickListener {

    final CameraUsbFragment fragment;

    DialogCancelListener(CameraUsbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

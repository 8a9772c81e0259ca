package com.serenegiant.activity;

import android.content.DialogInterface;

/**
 * A dialog button handler that only cancels the dialog and leaves the fragment's state untouched.
 */
class CancelDialogListener implements DialogInterface.OnClickListener {

    final CameraFragment fragment;

    CancelDialogListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

/*
 * Dialog button handler that only cancels the dialog, with no effect on the fragment or the
 * camera.
 */
package com.serenegiant.activity.social;

import android.content.DialogInterface;

class UsbCancelClickListener implements DialogInterface.OnClickListener {
    final UsbLiveFragment fragment;

    UsbCancelClickListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

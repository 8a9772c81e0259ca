/*
 * Runnable that builds and shows the Google Play services error dialog for the stored error code
 * over the fragment's activity, with request code 0.
 */
package com.serenegiant.activity.social;

import android.app.Dialog;

import com.google.android.gms.common.GooglePlayServicesUtil;

class PlayServicesErrorDialog implements Runnable {
    final LiveFragment owner;
    final int errorCode;

    PlayServicesErrorDialog(LiveFragment aThis, int errorCode) {
        owner = aThis;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        Dialog dlg = GooglePlayServicesUtil
                .getErrorDialog(errorCode, owner.getActivity(), 0);
        dlg.show();
    }
}

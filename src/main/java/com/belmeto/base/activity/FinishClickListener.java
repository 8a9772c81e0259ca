/*
 * Handles the No button of BaseActivity's permission dialog: it dismisses and clears the host's
 * dialog, then finishes the host screen.
 */
package com.belmeto.base.activity;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
    final BaseActivity host;

    FinishClickListener(BaseActivity host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.dialog.dismiss();
        host.dialog = null;

        host.finish();
    }
}

/*
 * Key listener for BaseActivity's permission dialog. Back dismisses and clears the host's dialog
 * and finishes the screen; returning true consumes every key, so no key reaches the dialog.
 */
package com.belmeto.base.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

class FinishKeyListener implements DialogInterface.OnKeyListener {
    final BaseActivity host;

    FinishKeyListener(BaseActivity host) {
        this.host = host;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            host.dialog.dismiss();
            host.dialog = null;

            host.finish();
        }

        return true;
    }
}

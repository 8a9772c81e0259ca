/*
 * Key-listener form of DenyClickListener: Back dismisses the dialog and reports every stored
 * permission as denied under the stored request code, and other keys are ignored.
 */
package com.belmeto.base.permission;

import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.Arrays;

final class DenyKeyListener implements DialogInterface.OnKeyListener {
    final PermissionHelper.PermissionResultListener callback;
    final int requestCode;
    final String[] permissions;

    DenyKeyListener(PermissionHelper.PermissionResultListener callback, int requestCode, String[] permissions) {
        this.callback = callback;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            callback.onPermissionsDenied(requestCode, Arrays.asList(permissions));
        }

        // Returning false leaves every key, Back included, to the dialog's normal handling as
        // well.
        return false;
    }
}

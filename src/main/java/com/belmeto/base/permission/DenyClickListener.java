/*
 * Dialog button listener that dismisses the dialog and reports every permission it was built with
 * as denied, under its request code, to the given PermissionResultListener.
 */
package com.belmeto.base.permission;

import android.content.DialogInterface;

import java.util.Arrays;

final class DenyClickListener implements DialogInterface.OnClickListener {
    final PermissionHelper.PermissionResultListener callback;
    final int requestCode;
    final String[] permissions;

    DenyClickListener(PermissionHelper.PermissionResultListener callback, int requestCode, String[] permissions) {
        this.callback = callback;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Arrays.asList wraps the array without copying it, so the reported list has a fixed size.
        callback.onPermissionsDenied(requestCode, Arrays.asList(permissions));
    }
}

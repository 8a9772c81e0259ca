/*
 * Dialog button listener that dismisses the dialog, then asks PermissionHelper to request its
 * permissions for the given target under its request code; the target is passed on unchanged.
 */
package com.belmeto.base.permission;

import android.content.DialogInterface;
import android.support.annotation.NonNull;

final class RequestClickListener implements DialogInterface.OnClickListener {
    final Object target;
    final String[] permissions;
    final int requestCode;

    RequestClickListener(Object target, @NonNull String[] permissions, int requestCode) {
        this.target = target;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        PermissionHelper.requestPermissions(target, permissions, requestCode);
    }
}

/*
 * Handles the No button of PermissionRequestActivity's refusal dialog. It only dismisses and
 * clears deniedDialog, so the screen stays open for another request.
 */
package com.belmeto.base.permission;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final PermissionRequestActivity parent;

    DismissClickListener(PermissionRequestActivity parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.deniedDialog.dismiss();
        parent.deniedDialog = null;
    }
}

/*
 * Handles the Yes button of PermissionRequestActivity's refusal dialog. It dismisses and clears
 * deniedDialog and opens this app's settings page with code 111, or the app list if that page has
 * no handler. It then sets bSettings so onStop keeps the screen, and shows the given toast.
 */
package com.belmeto.base.permission;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class SettingsClickListener implements DialogInterface.OnClickListener {
    final PermissionRequestActivity parent;
    final CharSequence message;

    SettingsClickListener(PermissionRequestActivity parent, CharSequence message) {
        this.parent = parent;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.deniedDialog.dismiss();
        parent.deniedDialog = null;

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + parent.context.getPackageName());
            intent.setData(uri);

            parent.startActivityForResult(intent, 111);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            parent.startActivityForResult(intent, 111);
        }

        // Set after the launch call; the stop it guards comes later, once settings covers the
        // screen.
        parent.bSettings = true;

        Toast.makeText(parent, message, Toast.LENGTH_LONG).show();
    }
}

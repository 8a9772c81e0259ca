/*
 * Handles the Yes button of BaseActivity's permission dialog. It dismisses and clears the host's
 * dialog field, opens this app's system settings page with request code 111, and shows the given
 * message as a long toast.
 */
package com.belmeto.base.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class AppSettingsClickListener implements DialogInterface.OnClickListener {
    final BaseActivity host;
    final CharSequence message;

    AppSettingsClickListener(BaseActivity host, CharSequence message) {
        this.host = host;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is reached through host.dialog, not the dialog argument, and the field is
        // cleared afterwards so the host keeps no reference to a closed dialog.
        host.dialog.dismiss();
        host.dialog = null;

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI names this app, so settings opens its own details page.
            Uri uri = Uri.parse("package:" + host.context.getPackageName());
            intent.setData(uri);

            host.startActivityForResult(intent, 111);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // If no activity handles the first intent, the same action is retried without the
            // package URI, under the same code 111.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            host.startActivityForResult(intent, 111);
        }

        Toast.makeText(host.context, message, Toast.LENGTH_LONG).show();
    }
}

/*
 * Screen that lists the permissions passed in its intent, one expandable row each, and asks for
 * them when the request button is pressed. A full grant ends the screen with RESULT_OK and sends
 * the share extras back, whether it comes from the system dialog or from returning from app
 * settings under code 111. A partial refusal shows a dialog naming the refused groups; its Yes
 * opens app settings and its No only closes the dialog. A stop for any reason other than settings
 * finishes the screen.
 */
package com.belmeto.base.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeto.base.activity.BaseActivity;
import com.belmeto.lookntell.R;

import java.util.List;

/*
* 요청할 권한 목록을 보여주고 권한을 요청한다.
* */
public class PermissionRequestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Own dialog because BaseActivity's is package-private to another package; the listeners here
     * read it.
     */
    AlertDialog deniedDialog;

    /**
     * An empty string keeps the layout's own message text.
     */
    private String message = "";
    private String[] requestedPermissions;
    /**
     * The share fields go back to the caller only when share_id is non-empty.
     */
    private String share_id = "";
    private String share_title = "";
    private String share_thumbnail = "";
    /**
     * Set by SettingsClickListener when app settings is opened, so onStop keeps this screen alive
     * while settings covers it.
     */
    boolean bSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission_request);

        // Each extra is read only when present; any missing key keeps the default above.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            // The permissions extra must be present; the list, the request button and
            // onActivityResult all read requestedPermissions.
            if (extras.containsKey("permissions")) {
                this.requestedPermissions = extras.getStringArray("permissions");
            }

            if (extras.containsKey("message"))
                this.message = extras.getString("message");
            if (extras.containsKey("share_id"))
                this.share_id = extras.getString("share_id");
            if (extras.containsKey("share_title"))
                this.share_title = extras.getString("share_title");
            if (extras.containsKey("share_thumbnail"))
                this.share_thumbnail = extras.getString("share_thumbnail");
        }

        // Runs after setContentView because it looks up views in that layout.
        populatePermissionItems();
    }

    private void populatePermissionItems() {
        findViewById(R.id.btn_request_permission).setOnClickListener(this);

        if (!this.message.equals("")) {
            TextView txtView = findViewById(R.id.message);
            txtView.setText(this.message);
        }

        LinearLayout body = findViewById(R.id.body);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PackageManager pm = getPackageManager();

        // Inflates one row per requested permission, in array order. A permission whose info or
        // group lookup fails still gets a row, left with the layout's default icon, name and text.
        for (int i=0; i < this.requestedPermissions.length; i++) {
            PermissionGroupInfo permissionGroupInfo = null;
            PermissionInfo permissionInfo = null;

            try {
                permissionInfo = pm.getPermissionInfo(this.requestedPermissions[i], PackageManager.GET_META_DATA);
                permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            View view = inflater.inflate(R.layout.permission_item, null);
            ImageView icon = view.findViewById(R.id.permission_icon);
            TextView name = view.findViewById(R.id.permission_name);
            ImageView spread = view.findViewById(R.id.permission_spread);

            final TextView desc = view.findViewById(R.id.permission_desc);

            if(permissionGroupInfo != null) {
                icon.setImageDrawable(permissionGroupInfo.loadIcon(pm));
                name.setText(permissionGroupInfo.loadLabel(pm).toString());
                desc.setText(permissionGroupInfo.loadDescription(pm).toString());
            }

            // Every row starts collapsed, matching the state ExpandClickListener expects for a
            // hidden description.
            spread.setImageResource(R.drawable.bt_dropdown_spread);
            desc.setVisibility(View.GONE);

            view.setOnClickListener(new ExpandClickListener(this, desc, spread));
            body.addView(view);
        }
    }

    /**
     * Returns RESULT_OK and closes the screen. The share extras are added only when share_id is
     * set; a share_id of "" gives an empty result intent.
     */
    private void finishWithResult () {
        Intent i = new Intent();

        if (!this.share_id.equals("")) {
            i.putExtra("share_id", this.share_id);
            i.putExtra("share_title", this.share_title);
            i.putExtra("share_thumbnail", this.share_thumbnail);
        }

        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the code SettingsClickListener uses for the settings screen. On return the
        // permissions are checked again, and if any is still missing the screen stays open for
        // another try.
        if (requestCode == 111 && PermissionHelper.hasPermissions(context, this.requestedPermissions)) {
            finishWithResult();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_request_permission) {
            // 110 is the same code BaseActivity's requestPermissions uses; the answer arrives in
            // onRequestPermissionsResult below.
            ActivityCompat.requestPermissions(this, this.requestedPermissions, 110);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // BaseActivity's handler runs first: it marks the check done and passes the results to
        // PermissionHelper.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean result = true;

        // An empty result, as when the request is interrupted, is a cancel: the screen stays.
        if (permissions.length == 0)
            return;
        // Every permission must be granted; a single refusal makes result false.
        for(int i=0; i<permissions.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                result = false;
        }

        if (result)
            finishWithResult();
        else {
            StringBuilder sb = new StringBuilder();
            PermissionGroupInfo permissionGroupInfo = null;
            PermissionInfo permissionInfo = null;

            PackageManager pm = context.getPackageManager();

            // Only refused entries are named, with ", " placed before every label except the
            // first. For example, three permissions with the second and third refused give "B, C",
            // using group labels or, where no group is found, the permission labels.
            for (int i=0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Reset so a failed lookup cannot reuse the previous permission's info.
                    permissionInfo = null;
                    try {
                        permissionInfo = pm.getPermissionInfo(permissions[i], PackageManager.GET_META_DATA);
                        permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        permissionGroupInfo = null;
                    }

                    if(permissionGroupInfo != null) {
                        if (!sb.toString().equals(""))
                            sb.append(", ");

                        sb.append(permissionGroupInfo.loadLabel(pm));
                    } else if(permissionInfo != null) {
                        if (!sb.toString().equals(""))
                            sb.append(", ");

                        sb.append(permissionInfo.loadLabel(pm));
                    }
                }
            }

            String msg = String.format(getString(R.string.permission_error), sb.toString());
            String toastMsg = String.format(getString(R.string.permission_request_setting), sb.toString());
            // The toast text goes to SettingsClickListener, which shows it after opening settings.
            showDeniedDialog(getString(R.string.permission_title), msg, toastMsg);
        }
    }

    /**
     * A refusal shows this screen's own dialog; BaseActivity's, whose No finishes the screen, is
     * not shown on top of it.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any stop while settings was not opened, such as pressing Home, ends this screen. Once
        // bSettings is set nothing shown clears it, so later stops also leave the screen open.
        if(!bSettings)
            finish();
    }

    /**
     * Shows the refusal dialog and keeps it in deniedDialog, which both button listeners read to
     * dismiss it. With no key listener set, Back or a touch outside simply cancels the dialog.
     */
    private void showDeniedDialog(@NonNull String title, @NonNull String message, CharSequence toastMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.alert_yes, new SettingsClickListener(this, toastMsg));
        builder.setNegativeButton(R.string.alert_no, new DismissClickListener(this));

        deniedDialog = builder.create();
        deniedDialog.show();
    }
}

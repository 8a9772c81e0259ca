/*
 * Base screen that asks for runtime permissions on Android 6.0 and later. The permissions list
 * must be filled before the first onResume, which calls requestPermissions while permissionState
 * is -1. That call either reports success at once or passes PermissionHelper a rationale naming
 * each permission group, under code 110. onRequestPermissionsResult marks the check done and
 * passes the results to PermissionHelper. onPermissionsGranted and onPermissionsDenied report to
 * the optional callback; on refusal a dialog also appears, whose Yes opens app settings and whose
 * No or Back closes the screen. onPause resets a finished check, so each later resume checks
 * again.
 */
package com.belmeto.base.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.belmeto.base.permission.PermissionHelper;
import com.belmeto.base.permission.RequestCode;
import com.belmeto.lookntell.R;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements PermissionHelper.PermissionResultListener {
    /**
     * context
     */
    public Context context;
    /**
     * 퍼미션 콜백
     */
    private PermissionCallback callback;
    /**
     * 퍼미션 리스트
     */
    public ArrayList<String> permissions = new ArrayList<>();
    /**
     * 실제 권한 요청 배열
     */
    public String[] permissionArray = null;

    /**
     * 현재 권한 체크 상태
     * -1: 요청 전
     * 0: 요청 처리중
     * 1: 요청 완료
     */
    private int permissionState = -1;
    /**
     * Set by showPermissionDialog. It is package-private so the three listener classes in this
     * package can dismiss and clear it.
     */
    AlertDialog dialog;
    /*
     * 6.0(API 23) 권한 요청
     */
    @TargetApi(23)
    @RequestCode(110)
    public void requestPermissions() {
        // The state is marked in progress first, so a resume during the request does not start a
        // second one; only the success branch below or a result callback moves it on.
        this.permissionState = 0;

        // The array is built once from permissions, so entries added to the list later are ignored
        // unless permissionArray is set back to null.
        if(this.permissionArray == null)
            this.permissionArray = permissions.toArray(new String[permissions.size()]);

        if (!PermissionHelper.hasPermissions(context, this.permissionArray)) {
            StringBuilder sb = new StringBuilder();
            PermissionGroupInfo permissionGroupInfo = null;
            PermissionInfo permissionInfo = null;

            PackageManager pm = context.getPackageManager();

            // Builds a comma-separated list of labels, using the group label and falling back to
            // the permission's own label; a name PackageManager does not know adds nothing. Two
            // permissions in the same group give that group's label twice, as in "X, X".
            for (int i=0; i < this.permissionArray.length; i++) {
                // Reset on each pass so a failed lookup cannot reuse the previous permission's
                // info.
                permissionInfo = null;
                try {
                    permissionInfo = pm.getPermissionInfo(this.permissionArray[i], PackageManager.GET_META_DATA);
                    permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    permissionGroupInfo = null;
                }

                if(permissionGroupInfo != null) {
                    sb.append(permissionGroupInfo.loadLabel(pm));

                    if(i != this.permissionArray.length -1)
                        sb.append(", ");
                } else if(permissionInfo != null) {
                    sb.append(permissionInfo.loadLabel(pm));

                    if(i != this.permissionArray.length -1)
                        sb.append(", ");
                }
            }

            // The label list is the single argument formatted into permission_description.
            String rationale = String.format(context.getString(R.string.permission_description), sb.toString());

            PermissionHelper.requestWithRationale(context, rationale, 110, this.permissionArray);
        } else {
            // Every permission is already held, so the check ends at once and the callback gets
            // result 0 with no list.
            this.permissionState = 1;

            if (this.callback != null) {
                this.callback.onResult(0, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Up appears only when a support action bar exists; onOptionsItemSelected maps it to
        // finish.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // context is this activity itself and stays null until onCreate has run; all of the
        // permission code reads it.
        this.context = this;

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Only a finished check is reset, so coming back to the screen checks again. A pause in
        // the middle of a request (state 0) keeps its state, and the next onResume does not repeat
        // the request.
        if(this.permissionState == 1)
            this.permissionState = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any result, granted or not, ends the request; what happens next is left to
        // PermissionHelper.
        this.permissionState = 1;

        PermissionHelper.handleRequestResult(requestCode, permissions, grantResults, this.context);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runtime checks run only from API 23, matching the @TargetApi methods; on earlier
        // versions onResume never calls requestPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.permissionState == -1) {
                requestPermissions();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(context, context.getString(R.string.permission_granted_complete), Toast.LENGTH_SHORT).show();

        if (this.callback != null) {
            // Success is result 0 with a null list, the same as when everything was already held.
            this.callback.onResult(0, null);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        StringBuilder sb = new StringBuilder();
        PackageManager pm = context.getPackageManager();

        PermissionGroupInfo permissionGroupInfo = null;
        PermissionInfo permissionInfo = null;

        // Builds the same kind of label list as requestPermissions, but only from the refused
        // permissions.
        for(int i = 0; i < perms.size(); i++)
        {
            try {
                permissionInfo = pm.getPermissionInfo(perms.get(i), PackageManager.GET_META_DATA);
                permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                permissionGroupInfo = null;
            }

            if(permissionGroupInfo != null) {
                sb.append(permissionGroupInfo.loadLabel(pm));

                if(i != perms.size() -1)
                    sb.append(", ");
            } else if(permissionInfo != null) {
                sb.append(permissionInfo.loadLabel(pm));

                if(i != perms.size() -1)
                    sb.append(", ");
            }
        }

        String msg = String.format(getString(R.string.permission_error), sb.toString());
        String toastMsg = String.format(getString(R.string.permission_request_setting), sb.toString());
        // The full message goes into the dialog; the toast text goes to AppSettingsClickListener,
        // which shows it after opening settings.
        showPermissionDialog(getString(R.string.permission_title), msg, toastMsg);

        if (this.callback != null) {
            // Refusal is result -1, together with the refused permissions.
            this.callback.onResult(-1, perms);
        }
    }

    /*
     * 6.0(API 23) 권한 체크
     */
    @TargetApi(23)
    public int checkPermissions(String[] perms) {
        // Returns 0 and sets state 1 when every permission in perms is held. Otherwise it returns
        // -1 and leaves state 0, which also stops onResume from requesting until the state
        // changes.
        this.permissionState = 0;

        if (!PermissionHelper.hasPermissions(context, perms)) {
            return -1;
        } else {
            this.permissionState = 1;
        }

        return 0;
    }

    /**
     * Builds the refusal dialog: Yes opens settings through AppSettingsClickListener, No finishes
     * the screen, and Back finishes it through FinishKeyListener. The dialog is stored in the
     * dialog field because those listeners dismiss it through host.dialog.
     */
    private void showPermissionDialog(@NonNull String title, @NonNull String message, CharSequence toastMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.alert_yes, new AppSettingsClickListener(this, toastMsg));
        builder.setNegativeButton(R.string.alert_no, new FinishClickListener(this));

        dialog = builder.create();
        // The key listener returns true for every key, so the dialog's own Back cancel never runs.
        dialog.setOnKeyListener(new FinishKeyListener(this));
        dialog.show();
    }

    /**
     * Result 0 means every permission was granted and perms is null; -1 means a refusal, and perms
     * lists the refused permissions.
     */
    public interface PermissionCallback {
        public void onResult(int result, List<String> perms);
    }
}

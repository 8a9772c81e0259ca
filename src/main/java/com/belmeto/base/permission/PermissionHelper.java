package com.belmeto.base.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.belmeto.lookntell.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions (API 23+): checks, a rationale dialog before the system request, and the
 * split of a request's result into granted and denied permissions for the screen that asked.
 */
public class PermissionHelper {

    /**
     * The screen that asks gets its result here, the granted and the denied permissions apart.
     */
    public interface PermissionResultListener {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * True when every one is held; below API 23 they are granted at install.
     */
    public static boolean hasPermissions(Context context, @NonNull String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    /**
     * Shows the rationale first: Yes asks the system, No or Back report them all as denied to
     * host, which must be a PermissionResultListener.
     */
    public static void requestWithRationale(Context host, String rationale, int requestCode, @NonNull String... perms) {
        PermissionResultListener callback = (PermissionResultListener) host;

        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(R.string.permission_title)
                .setMessage(rationale)
                .setPositiveButton(R.string.alert_yes, new RequestClickListener(host, perms, requestCode))
                .setNegativeButton(R.string.alert_no, new DenyClickListener(callback, requestCode, perms))
                .create();
        dialog.setOnKeyListener(new DenyKeyListener(callback, requestCode, perms));
        dialog.show();
    }

    /**
     * Asks the system for perms on behalf of an Activity or a support Fragment.
     */
    public static void requestPermissions(Object target, @NonNull String[] perms, int requestCode) {
        if (target instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) target, perms, requestCode);
        } else if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(perms, requestCode);
        }
    }

    /**
     * Splits a system result and calls the receiver's two callbacks, each only when its list is
     * not empty.
     */
    public static void handleRequestResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, Object receiver) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted.add(permissions[i]);
            else
                denied.add(permissions[i]);
        }

        PermissionResultListener callback = (PermissionResultListener) receiver;

        if (!granted.isEmpty())
            callback.onPermissionsGranted(requestCode, granted);
        if (!denied.isEmpty())
            callback.onPermissionsDenied(requestCode, denied);
    }
}

package com.belmeto.base.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeto.lookntell.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// J5: the permission screen as MainActivity's record button opens it (extra "permissions", request code 1000).
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    private static final String[] PERMS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private ActivityController<PermissionRequestActivity> controller;
    private PermissionRequestActivity activity;

    @Before
    public void open() {
        // The groups and descriptions a device knows for these permissions.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String[] groups = {"android.permission-group.MICROPHONE", "android.permission-group.STORAGE"};
        for (int i = 0; i < PERMS.length; i++) {
            PermissionGroupInfo group = new PermissionGroupInfo();
            group.name = groups[i];
            group.nonLocalizedLabel = i == 0 ? "Microphone" : "Storage";
            group.nonLocalizedDescription = "access " + group.nonLocalizedLabel;
            shadowOf(pm).addPermissionGroupInfo(group);
            PermissionInfo info = new PermissionInfo();
            info.name = PERMS[i];
            info.group = groups[i];
            shadowOf(pm).addPermissionInfo(info);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)
                .putExtra("permissions", PERMS);
        controller = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup();
        activity = controller.get();
    }

    @Test
    public void rowsExpandAndGrantingAllFinishesWithOk() {
        LinearLayout body = activity.findViewById(R.id.body);
        assertEquals(2, body.getChildCount());
        View row = body.getChildAt(0);
        TextView desc = row.findViewById(R.id.permission_desc);
        assertEquals("Microphone", ((TextView) row.findViewById(R.id.permission_name)).getText().toString());
        assertEquals(View.GONE, desc.getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, desc.getVisibility());
        assertEquals("access Microphone", desc.getText().toString());

        activity.findViewById(R.id.btn_request_permission).performClick();
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(110, PERMS, GRANTED);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.permission_granted_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalOffersSettingsAndTheirGrantFinishesWithOk() {
        activity.findViewById(R.id.btn_request_permission).performClick();
        assertEquals(110, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onRequestPermissionsResult(110, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // One dialog naming the refused group; No leaves the screen open for another try.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_error, "Storage"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Again, and Yes: the app's settings page; leaving for it keeps the screen.
        activity.onRequestPermissionsResult(110, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // Back from settings still without storage: the screen stays; with it: OK.
        controller.restart().resume();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).grantPermissions(PERMS);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("share_id"));
    }
}

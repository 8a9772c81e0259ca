/*
 * Checks SetURLActivity, the stream URL screen: its label and default fields per channel, that
 * Start needs both fields, and that Start joins them into menu_key_url and opens the live screen
 * for the camera (ActivityUSB for USB Camera, ActivityRecord for Camera). Values are kept per
 * channel in the preference store, so a later instance shows what an earlier one stored. The
 * second test recreates the screen while its permissions are asked and checks the typed URL still
 * reaches the service. open, text and type are static so ScreenRecordingTest can reuse them.
 */
package com.belmeto.lookntell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.serenegiant.activity.ActivityRecord;
import com.serenegiant.activity.ActivityUSB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

// J9: the stream URL screen as the home screen opens it for a URL channel.
@RunWith(RobolectricTestRunner.class)
public class SetURLActivityTest {

    /**
     * Returns the controller so callers can destroy or recreate the screen.
     */
    static ActivityController<SetURLActivity> open(String channel, String camera) {
        return Robolectric.buildActivity(SetURLActivity.class,
                new Intent().putExtra("menu_key_channel", channel).putExtra("menu_key_camera", camera)).setup();
    }

    /**
     * Works for EditText too, since EditText extends TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only sets the text; Start reads whatever the fields hold when tapped.
     */
    static void type(Activity activity, String url, String stream) {
        ((EditText) activity.findViewById(R.id.et_url)).setText(url);
        ((EditText) activity.findViewById(R.id.et_stream)).setText(stream);
    }

    @Test
    public void valuesAreKeptPerChannelAndStartOpensTheLiveScreenWithTheUrl() {
        ActivityController<SetURLActivity> screen = open("RTSP", "USB Camera");
        SetURLActivity activity = screen.get();
        assertEquals("RTSP URL", text(activity, R.id.tv_url));
        assertEquals("rtsp://", text(activity, R.id.et_url));
        assertEquals("stream", text(activity, R.id.et_stream));
        // Both fields are needed.
        type(activity, "rtsp://cam.example:8554/", "");
        activity.findViewById(R.id.btn_start).performClick();
        // An empty stream field starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, "rtsp://cam.example:8554/", "live");
        activity.findViewById(R.id.btn_start).performClick();
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityUSB.class.getName(), live.getComponent().getClassName());
        assertEquals("rtsp://cam.example:8554/live", live.getStringExtra("menu_key_url"));
        assertEquals("RTSP", live.getStringExtra("menu_key_channel"));
        assertTrue(live.getBooleanExtra("menu_key_live", false));
        assertTrue(activity.isFinishing());
        // Destroyed before the next open so the following instance reads the stored values.
        screen.destroy();

        // RTMP keeps its own values, and the phone camera's live screen opens.
        screen = open("RTMP", "Camera");
        activity = screen.get();
        assertEquals("RTMP URL", text(activity, R.id.tv_url));
        assertEquals("rtmp://", text(activity, R.id.et_url));
        type(activity, "rtmp://live.example/app", "key1");
        activity.findViewById(R.id.btn_start).performClick();
        live = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRecord.class.getName(), live.getComponent().getClassName());
        assertEquals("rtmp://live.example/app/key1", live.getStringExtra("menu_key_url"));
        screen.destroy();

        // The RTSP values typed earlier come back, while RTMP's URL is kept under its own rtmp_url
        // key.
        activity = open("RTSP", "USB Camera").get();
        assertEquals("rtsp://cam.example:8554/", text(activity, R.id.et_url));
        assertEquals("live", text(activity, R.id.et_stream));
        assertEquals("rtmp://live.example/app", LooknTellApp.getPrefStore().getString("rtmp_url"));
    }

    @Test
    public void screenLiveKeepsTheUrlWhenTheScreenIsRecreatedDuringThePermissions() {
        // With the Screen camera, Start leads to the permission flow instead of a live screen.
        ActivityController<SetURLActivity> screen = open("RTMP", "Screen");
        type(screen.get(), "rtmp://live.example/app", "key2");
        screen.get().findViewById(R.id.btn_start).performClick();
        ShadowActivity.IntentForResult overlay = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The device turns while the overlay settings are shown; then both are allowed.
        screen.recreate();
        // Both results go to the recreated instance; finally resets the overlay setting even when
        // an assertion fails.
        try {
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(screen.get()).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
            ShadowActivity.IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
            shadowOf(screen.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        } finally {
            ShadowSettings.setCanDrawOverlays(false);
        }
        // The service intent must still carry the URL typed before the recreate, so the screen has
        // to keep it across recreation.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("rtmp://live.example/app/key2", service.getStringExtra("menu_key_url"));
    }
}

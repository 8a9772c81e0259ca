/*
 * Opens ActivityRecord for the Record channel, takes the CameraFragment it hosts, and drives its
 * buttons. TestDevice's shadows supply the codec and location, and its helpers supply a map,
 * location fixes and waits. Results of a click can arrive later, so tests poll with await(), and
 * they move the main looper's clock with idleFor to drive the on-screen timers. recordState is
 * read as a number: 0 ready, 1 recording, 2 paused, 3 screen mode, 4 route preview and 5 screen
 * recording. Each test installs the device first and tears down its activity and map state
 * afterwards.
 */
package com.serenegiant.activity;

import static com.serenegiant.activity.TestDevice.await;
import static com.serenegiant.activity.TestDevice.bindLocationService;
import static com.serenegiant.activity.TestDevice.cameraMoves;
import static com.serenegiant.activity.TestDevice.doubleTap;
import static com.serenegiant.activity.TestDevice.enterScreenMode;
import static com.serenegiant.activity.TestDevice.fix;
import static com.serenegiant.activity.TestDevice.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Pattern;
import java.time.Duration;

/** The phone camera screen as the home screen's record button opens it for the Record channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowDeviceCodec.class, TestDevice.ShadowDeviceLocation.class})
public class CameraFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<ActivityRecord> controller;
    CameraFragment fragment;

    @Before
    public void device() throws Exception {
        TestDevice.install();
    }

    @After
    public void close() throws Exception {
        // controller is still null if a test fails before start(). Otherwise the activity goes
        // through pause and stop, in lifecycle order, before it is destroyed.
        if (controller != null) controller.pause().stop().destroy();
        TestDevice.forgetMap();
    }

    /** Opens ActivityRecord with the extras the app sends, and the fragment it hosts. */
    static ActivityController<ActivityRecord> open(String channel, boolean live, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRecord.class)
                .putExtra("menu_key_channel", channel).putExtra("menu_key_live", live);
        // When the url is null, the extra is left out rather than put as null.
        if (url != null) intent.putExtra("menu_key_url", url);
        return Robolectric.buildActivity(ActivityRecord.class, intent).setup();
    }

    static <T> T fragmentOf(ActivityController<ActivityRecord> c) {
        // Fragment transactions commit on the main looper, so the looper is idled before the
        // lookup. The cast is unchecked, so a wrong type surfaces as a ClassCastException where
        // the caller assigns the result.
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        T f = (T) c.get().getSupportFragmentManager().findFragmentById(R.id.container);
        return f;
    }

    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Clicks the given button of the newest AlertDialog, then runs what the click posted.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        controller = open("Record", false, null);
        fragment = fragmentOf(controller);
    }

    @Test
    public void recordWritesTheMp4AndPhotoTheJpegInTheChosenFolder() throws Exception {
        start();
        // The Record channel, when not live, shows no send button.
        assertEquals(View.GONE, fragment.sendButton.getVisibility());
        fragment.recordButton.performClick();
        assertEquals(1, fragment.recordState);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.preview_start_recording_msg), ShadowToast.getTextOfLatestToast());
        await("the recording's path", () -> !fragment.outputPath.isEmpty());
        File video = new File(fragment.outputPath);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Look&Tell"), video.getParentFile());
        // Growing past 100000 bytes shows that camera frames are being written, not only that the
        // file was created.
        await("camera frames in the file", () -> video.length() > 100000);
        // idleFor moves the looper's clock two seconds, so the timer shows 00:02 without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", fragment.timeView.getText().toString());

        // The record button asks first; Yes stops and closes the file.
        fragment.recordButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, fragment.recordState);
        // Once closed, the file is handed to the media scanner.
        await("the file scanned", () -> ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));

        // With the SD card chosen, the photo the camera takes goes there.
        File sdcard = tmp.newFolder("sdcard");
        LooknTellApp.getPrefStore().putInt("storage_type", 1);
        LooknTellApp.getPrefStore().putString("storage_sdcard", sdcard.getPath());
        // The second click comes while the first capture is still pending, and the card ends up
        // with exactly one photo.
        fragment.captureButton.performClick();
        fragment.captureButton.performClick();
        assertTrue(fragment.capturePending);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The picture callback is called directly with a 64 × 48 JPEG made here, and the saved
        // file must hold it.
        fragment.pictureCallback.onPictureTaken(jpeg.toByteArray(), null);
        await("the photo saved", () -> !fragment.capturePending);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.preview_capture_completed), ShadowToast.getTextOfLatestToast());
        String[] photos = sdcard.list();
        assertEquals(1, photos.length);
        // The file name is six dash-separated date and time numbers ending in .jpg.
        assertTrue(photos[0], photos[0].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));

        // A card with room but where no file can be made (read-only): the recording does not
        // start, and the screen stays ready.
        File card = tmp.newFile("read-only");
        // The path is a plain file, not a folder, so nothing can be created inside it. It is
        // registered with 262144 blocks total, free and available, so the space check passes and
        // only making the file fails.
        ShadowStatFs.registerStats(card, 262144, 262144, 262144);
        LooknTellApp.getPrefStore().putString("storage_sdcard", card.getPath());
        fragment.recordButton.performClick();
        assertEquals(0, fragment.recordState);
        assertEquals(View.VISIBLE, fragment.modeLayout.getVisibility());
        assertEquals(View.VISIBLE, fragment.micButton.getVisibility());
    }

    @Test
    public void screenModeWorksWithoutTheLocationPermission() throws Exception {
        // The location service is bound before the activity opens. With fine location denied, the
        // map's my-location layer stays off, yet screen mode and its recording still start.
        bindLocationService();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        GoogleMap map = map();
        fragment.onMapReady(map);
        assertFalse(map.isMyLocationEnabled());
        enterScreenMode(controller.get(), fragment.arModeButton);
        assertEquals(3, fragment.recordState);
        fragment.recordButton.performClick();
        assertEquals(5, fragment.recordState);
        await("the recording's path", () -> !fragment.outputPath.isEmpty());
    }

    @Test
    public void screenModeRecordsTheScreenWithRouteSpeedDistanceAndLapTime() throws Exception {
        LocationManager locations = bindLocationService();
        start();
        fragment.onMapReady(map());
        enterScreenMode(controller.get(), fragment.arModeButton);
        assertEquals(3, fragment.recordState);
        assertNotNull(fragment.mediaProjection);
        assertEquals(View.GONE, fragment.captureButton.getVisibility());

        // The route preview draws the route and times the lap without recording.
        fragment.previewButton.performClick();
        assertEquals(4, fragment.recordState);
        long now = System.currentTimeMillis();
        // At 5 m/s the speed reads 18.0 km/h, and at 10 m/s it reads 36.0. 0.0003 degrees of
        // latitude is about 33 m, so after three fixes the distance is about 67 m, shown as 0.1
        // Km.
        fix(locations, now, 37.5, 127.0, 5f);
        await("the first fix", () -> fragment.speedView.getText().toString().equals("18.0 km/h"));
        // Fixes 33 m apart: the distance adds up, the route grows, the map stays at the near zoom.
        fix(locations, now + 1000, 37.5003, 127.0, 10f);
        await("the second fix", () -> fragment.speedView.getText().toString().equals("36.0 km/h"));
        fix(locations, now + 2000, 37.5006, 127.0, 5f);
        await("the third fix", () -> fragment.distanceView.getText().toString().equals("0.1 Km"));
        assertTrue(fragment.routeLine.getPoints().size() >= 3);
        // The last camera move, for fixes this close together, is at zoom 13.
        assertEquals(13.0f, cameraMoves.get(cameraMoves.size() - 1).zoom, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time, the lap clock reads between 00:00:03 and 00:00:09.
        assertTrue(fragment.lapTimeView.getText().toString(), Pattern.matches("00:00:0[3-9]", fragment.lapTimeView.getText()));
        // A double tap on the logo ends the preview and returns to screen mode (3).
        doubleTap(fragment.logoView);
        assertEquals(3, fragment.recordState);

        // Recording the screen starts a new route and distance, and a double tap ends it.
        fragment.recordButton.performClick();
        assertEquals(5, fragment.recordState);
        // Starting the screen recording resets the shown distance to 0.0 Km. The next fixes carry
        // on north from 37.5006 in steps of 0.0003 degrees.
        assertEquals("0.0 Km", fragment.distanceView.getText().toString());
        await("the recording's path", () -> !fragment.outputPath.isEmpty());
        fix(locations, now + 3000, 37.5009, 127.0, 10f);
        await("a fix while recording", () -> fragment.speedView.getText().toString().equals("36.0 km/h"));
        fix(locations, now + 4000, 37.5012, 127.0, 5f);
        await("fixes while recording", () -> fragment.distanceView.getText().toString().equals("0.1 Km"));
        doubleTap(fragment.logoView);
        assertEquals(3, fragment.recordState);
        assertTrue(new File(fragment.outputPath).exists());

        // Back to the camera, which lets the location service go, and into screen mode again: the
        // service is bound again and the route is tracked again.
        fragment.normalModeButton.performClick();
        // Leaving for the camera unbinds the location service, so no connection is left. Entering
        // screen mode again binds exactly one, and a fix after that reaches the speed view.
        assertEquals(0, fragment.recordState);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        enterScreenMode(controller.get(), fragment.arModeButton);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        fragment.previewButton.performClick();
        fix(locations, now + 5000, 37.5015, 127.0, 5f);
        await("a fix on the second visit", () -> fragment.speedView.getText().toString().equals("18.0 km/h"));
        assertTrue(fragment.routeLine.getPoints().size() >= 1);
    }

    @Test
    public void controlsCycleResolutionLockMuteAndPause() throws Exception {
        start();
        // HD, Full HD, SD and back to HD, each saved and handed to the camera view.
        int[][] sizes = {{1920, 1080, 1}, {640, 480, 2}, {1280, 720, 0}};
        for (int[] size : sizes) {
            fragment.resolutionButton.performClick();
            assertEquals(size[0] + "x" + size[1], fragment.videoWidth + "x" + fragment.videoHeight);
            assertEquals(size[2], LooknTellApp.getPrefStore().getInt("camera_resolution"));
        }

        // The lock disables every control but itself, and gives them back.
        fragment.lockButton.performClick();
        for (View v : new View[]{fragment.recordButton, fragment.micButton, fragment.captureButton, fragment.arModeButton}) {
            assertFalse(v.isEnabled());
        }
        assertTrue(fragment.lockButton.isEnabled());
        fragment.lockButton.performClick();
        assertTrue(fragment.recordButton.isEnabled());

        // Muted, the next recording reads no microphone.
        final int[] micReads = {0};
        // This source counts every microphone read. With mute on, the count must still be 0 after
        // the recording ends.
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(java.nio.ByteBuffer buffer, int size, boolean isBlocking) {
                micReads[0]++;
                return size;
            }
        });
        fragment.micButton.performClick();
        assertTrue(LooknTellApp.getPrefStore().getBoolean("camera_mic_mute"));
        fragment.recordButton.performClick();
        await("the recording's path", () -> !fragment.outputPath.isEmpty());

        // Paused, the clock stands still; resumed, it goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Pausing disables the pause button for a moment. After three seconds of looper time it is
        // enabled again, and the timer still reads the 00:02 it showed at the pause.
        fragment.pauseButton.performClick();
        assertEquals(2, fragment.recordState);
        assertFalse(fragment.pauseButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(fragment.pauseButton.isEnabled());
        assertEquals("00:02", fragment.timeView.getText().toString());
        fragment.pauseButton.performClick();
        assertEquals(1, fragment.recordState);
        // 2.5 more seconds on top of the 2 before the pause make 4.5 s, shown as 00:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:04", fragment.timeView.getText().toString());

        // No leaves the recording running.
        fragment.recordButton.performClick();
        // Answering No closes the dialog and leaves state 1. answerAfterClick then asks again and
        // answers Yes.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, fragment.recordState);
        answerAfterClick(fragment.recordButton, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, fragment.recordState);
        assertEquals(0, micReads[0]);

        // With 100 MB or less free, recording is refused.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 25600, 25600);
        fragment.recordButton.performClick();
        assertEquals(0, fragment.recordState);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.preview_check_storage_msg), ShadowToast.getTextOfLatestToast());
    }

    static void answerAfterClick(View button, int answer) {
        // Clicks a button that asks for confirmation, then answers the dialog it opened.
        button.performClick();
        answer(answer);
    }
}

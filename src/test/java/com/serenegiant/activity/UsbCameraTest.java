/*
 * Robolectric tests that drive ActivityUSB with a UVC-class device registered in the shadow
 * UsbManager. They cover recording, screen mode with a route, live sending, stills, storage and
 * battery limits, detach, and a camera plugged in later. Each test opens the activity through open
 * or start, which hand the preview a proxied SurfaceHolder and run the main looper; start also
 * waits for the camera's controls. Live tests spawn ffmpeg processes through Listener, which
 * records them in the shared listeners list so close() can kill them and delete their files. After
 * each user action the tests read back the fragment's recordState.
 */
package com.serenegiant.activity;

import static com.serenegiant.activity.TestDevice.await;
import static com.serenegiant.activity.TestDevice.bindLocationService;
import static com.serenegiant.activity.TestDevice.doubleTap;
import static com.serenegiant.activity.TestDevice.fix;
import static com.serenegiant.activity.TestDevice.map;
import static com.serenegiant.activity.TestDevice.proxy;
import static com.serenegiant.activity.TestDevice.route;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.belmeto.lookntell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The USB camera screens as MainActivity and SetURLActivity start them, with a UVC camera attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowDeviceCodec.class, TestDevice.ShadowDeviceLocation.class})
public class UsbCameraTest {

    // Taken from the Robolectric application, so shadowOf(usbManager) changes the device list the
    // activity sees.
    private final UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    // Interface class 14 is the USB video class; the late-plug test uses class 8 to get a device
    // the screen must ignore.
    private final UsbDevice camera = device("/dev/bus/usb/001/002", 14);
    // Null until a test opens the activity; close() checks it, and the loop test resets it so
    // close() does not destroy an activity twice.
    private ActivityController<ActivityUSB> controller;
    private CameraUsbFragment fragment;
    // Kept in a field so every getSurface call on the proxy returns the same Surface.
    private Surface preview;

    @Before
    public void attachCamera() {
        TestDevice.install();
        // The second argument grants permission for the device, so the activity can open it
        // without a request dialog.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
    }

    @After
    public void close() throws Exception {
        // Only the last controller is torn down here; tests that open a second activity destroy
        // the first one themselves.
        if (controller != null) controller.pause().stop().destroy();
        // Runs even when a test fails midway, so no ffmpeg outlives the test and no temp capture
        // is left behind.
        for (Listener l : listeners) {
            l.server.destroyForcibly();
            l.out.delete();
        }
        // route and map are static on TestDevice, so they are reset only after the activity is
        // gone.
        TestDevice.forgetMap();
    }

    /** Screen mode: the map comes, the user allows the capture, the location service is bound. */
    private LocationManager enterScreenMode(CameraUsbFragment f) {
        // The service is bound before the map arrives, the same order
        // screenModeWorksWithoutTheLocationPermission uses; the returned manager is what fix()
        // pushes locations into.
        LocationManager gps = bindLocationService();
        f.onMapReady(map());
        TestDevice.enterScreenMode(controller.get(), f.arModeButton);
        // A media projection exists only once the capture was allowed, so this proves screen mode
        // was really entered.
        assertNotNull(f.mediaProjection);
        return gps;
    }

    /** A device as the platform describes it: a composite device whose interface has the given class. */
    public static UsbDevice device(String name, int interfaceClass) {
        // The arguments are id, name, attributes and max power; the interface's arguments are id,
        // alternate setting, name, class, subclass and protocol, so interfaceClass decides what
        // kind of device this looks like.
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
        UsbInterface intf = new UsbInterface(0, 0, "intf", interfaceClass, 1, 0);
        intf.setEndpoints(new UsbInterface[0]);
        config.setInterfaces(new UsbInterface[] {intf});
        // Class 239, subclass 2, protocol 1 is the USB triple for a composite device using
        // interface association, as real UVC cameras report it; the vendor and product ids are
        // fixed for every device built here.
        return new UsbDevice.Builder(name, 0x046d, 0x0825, 239, 2, 1, "maker", "camera", "1.0",
                new UsbConfiguration[] {config}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    /** Starts ActivityUSB with the intent, and the window hands the preview its surface as a device's would. */
    private CameraUsbFragment start(Intent intent) throws InterruptedException {
        // open returns as soon as the looper is idle; start then waits for the camera to open and
        // report a 1920-wide preview before any test presses a button.
        open(intent);
        await("the camera's controls", () -> fragment.recordButton.isEnabled() && fragment.previewWidth == 1920);
        return fragment;
    }

    private CameraUsbFragment open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // by the next line.
        controller = Robolectric.buildActivity(ActivityUSB.class, intent).setup();
        fragment = (CameraUsbFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        preview = new Surface(new SurfaceTexture(0));
        // The proxy answers getSurface with the preview and null for every other method.
        SurfaceHolder holder = proxy(SurfaceHolder.class, (m, a) -> m.getName().equals("getSurface") ? preview : null);
        // Nothing creates the surface under Robolectric, so the callback a window would make is
        // called by hand.
        fragment.cameraView.surfaceCreated(holder);
        // Runs the tasks posted during setup and surface creation before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static Intent record(String channel) {
        // The channel extra picks the screen's behaviour; live() adds the URL and the live flag on
        // top of it.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityUSB.class).putExtra("menu_key_channel", channel);
    }

    @Test
    public void recordStartStopGivesAnMp4() throws Exception {
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        // The first click starts recording; outputPath is set asynchronously, hence the await.
        f.recordButton.performClick();
        await("the recording's file", () -> f.outputPath != null);
        String path = f.outputPath;
        assertTrue(path, path.startsWith(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Look&Tell").getPath()));
        assertEquals(1, f.recordState);
        // Stopping asks for confirmation, so the dialog's positive button must be pressed before
        // the state drops to 0.
        f.recordButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, f.recordState);
        // The file only has bytes once the client has stopped and closed it, which happens off the
        // main thread.
        await("the closed file", () -> !f.cameraClient.isRecording() && new File(path).length() > 0);
    }

    @Test
    public void screenModeRecordsTheScreenWithTheRoute() throws Exception {
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        LocationManager gps = enterScreenMode(f);
        // Entering screen mode moves recordState to 3, and the record button then takes it to 5.
        assertEquals(3, f.recordState);
        f.recordButton.performClick();
        assertEquals(5, f.recordState);
        await("the screen recording's file", () -> f.outputPath != null);
        String path = f.outputPath;
        long now = System.currentTimeMillis();
        // The speed asserted below is 18.0 km/h, which is 5 m/s × 3.6, the 5f given with each fix;
        // the 0.0001° step in one second (about 11 m) would give about 40 km/h instead.
        fix(gps, now, 37.5, 127.0, 5f);
        await("the first fix on the map", () -> route != null && route.size() == 1);
        fix(gps, now + 1000, 37.5001, 127.0, 5f);
        await("the route", () -> route.size() == 2);
        assertEquals("18.0 km/h", f.speedText.getText().toString());
        // A double tap on the logo ends the screen recording: the state returns to 3 and the route
        // is dropped.
        doubleTap(f.logoView);
        assertEquals(3, f.recordState);
        assertNull(route);
        await("the closed file", () -> new File(path).length() > 0);
    }

    @Test
    public void screenModeWorksWithoutTheLocationPermission() throws Exception {
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        bindLocationService();
        // The permission is denied after the service is bound but before the map arrives, so
        // onMapReady must leave the my-location layer off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        com.google.android.gms.maps.GoogleMap map = map();
        f.onMapReady(map);
        assertFalse(map.isMyLocationEnabled());
        TestDevice.enterScreenMode(controller.get(), f.arModeButton);
        assertEquals(3, f.recordState);
        f.recordButton.performClick();
        assertEquals(5, f.recordState);
        await("the screen recording's file", () -> f.outputPath != null);
    }

    private static Intent live(String channel, String url) {
        return record(channel).putExtra("menu_key_url", url).putExtra("menu_key_live", true);
    }

    // Filled by each Listener's constructor and emptied of processes in close().
    private final List<Listener> listeners = new ArrayList<>();

    /** ffmpeg listening on a free port of 127.0.0.1 as the RTMP or RTSP server, writing what arrives. */
    private final class Listener {
        final int port;
        final File out;
        final Process server;

        Listener(String scheme) throws Exception {
            // Picks a free port; the second constructor is used to reopen on a port that is
            // already known.
            this(scheme, LiveCameraFragmentTest.freePort());
        }

        Listener(String scheme, int port) throws Exception {
            this.port = port;
            // An RTMP capture is stored as FLV and an RTSP capture as Matroska.
            out = File.createTempFile("live", scheme.equals("rtmp") ? ".flv" : ".mkv");
            // -listen 1 and -rtsp_flags listen make ffmpeg's input act as a server, and -c copy
            // writes the streams as they arrive without re-encoding.
            server = scheme.equals("rtmp")
                    ? LiveCameraFragmentTest.listen(port, "-listen", "1", "-i", url(scheme), "-c", "copy", out.getPath())
                    : LiveCameraFragmentTest.listen(port, "-rtsp_flags", "listen", "-i", url(scheme), "-c", "copy", out.getPath());
            // Registered as soon as the process exists, so close() kills it even if the test fails
            // right after.
            listeners.add(this);
        }

        String url(String scheme) {
            return scheme.equals("rtmp") ? "rtmp://127.0.0.1:" + port + "/app/key" : "rtsp://127.0.0.1:" + port + "/live";
        }

        /** codec,type[,width,height] of each stream that arrived, once the sender has hung up. */
        List<String> received() throws Exception {
            // ffmpeg exits on its own once the sender hangs up; the assertion fails if that takes
            // more than 60 s.
            assertTrue(server.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
            // csv=p=0 prints one comma-separated line per stream without a section prefix; audio
            // has no width or height, which gives lines like "aac,audio".
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type,width,height",
                    "-of", "csv=p=0", out.getPath()).start();
            // An empty probe result still yields a one-element list holding "", so the equality
            // checks fail instead of throwing.
            List<String> streams = new ArrayList<>(Arrays.asList(new String(TestDevice.readAll(p.getInputStream())).trim().split("\n")));
            p.waitFor();
            return streams;
        }
    }

    private void endLiveFromDialog(CameraUsbFragment f) {
        // During a live send the send button asks before ending; the positive answer takes the
        // state back to 6.
        f.sendButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, f.recordState);
    }

    @Test
    public void liveFromTheCameraReachesRtmpAndRtspListeners() throws Exception {
        Listener rtmp = new Listener("rtmp");
        CameraUsbFragment f = start(live("RTMP", rtmp.url("rtmp")));
        // A live screen waits at 6 until the send button moves it to 7.
        assertEquals(6, f.recordState);
        f.sendButton.performClick();
        assertEquals(7, f.recordState);
        // More than 100000 bytes at the listener shows that media really flowed, not just a
        // handshake.
        await("video at the RTMP listener", () -> rtmp.out.length() > 100000);
        endLiveFromDialog(f);
        // The RTMP capture holds H.264 video and AAC audio, whereas the RTSP one below holds only
        // the video stream.
        assertEquals(Arrays.asList("h264,video,1920,1080", "aac,audio"), rtmp.received());
        // The first activity is destroyed here because start() is about to overwrite controller.
        controller.pause().stop().destroy();

        Listener rtsp = new Listener("rtsp");
        f = start(live("RTSP", rtsp.url("rtsp")));
        f.sendButton.performClick();
        await("video at the RTSP listener", () -> rtsp.out.length() > 100000);
        endLiveFromDialog(f);
        assertEquals(Arrays.asList("h264,video,1920,1080"), rtsp.received());
    }

    @Test
    public void liveFromTheScreenReachesRtmpAndRtspListeners() throws Exception {
        for (String scheme : Arrays.asList("rtmp", "rtsp")) {
            Listener listener = new Listener(scheme);
            // The channel name is the scheme in upper case, "RTMP" or "RTSP".
            CameraUsbFragment f = start(live(scheme.toUpperCase(), listener.url(scheme)));
            enterScreenMode(f);
            // Live in screen mode waits at 8 and sends at 10; the double tap below returns it to
            // 8.
            assertEquals(8, f.recordState);
            f.sendButton.performClick();
            assertEquals(10, f.recordState);
            await("video at the " + scheme + " listener", () -> listener.out.length() > 100000);
            doubleTap(f.logoView);
            assertEquals(8, f.recordState);
            assertEquals(scheme.equals("rtmp") ? Arrays.asList("h264,video,1920,1080", "aac,audio") : Arrays.asList("h264,video,1920,1080"),
                    listener.received());
            controller.pause().stop().destroy();
            // Already destroyed, so close() must not destroy it again.
            controller = null;
        }
    }

    @Test
    public void finishingAScreenLiveEndsTheSendAndTheRecording() throws Exception {
        Listener rtmp = new Listener("rtmp");
        CameraUsbFragment f = start(live("RTMP", rtmp.url("rtmp")));
        enterScreenMode(f);
        f.sendButton.performClick();
        assertEquals(10, f.recordState);
        await("video at the RTMP listener", () -> rtmp.out.length() > 100000);
        // Finishing directly must stop both the screen recorder and the send, leaving the state at
        // 8.
        f.finishRecording();
        assertEquals(8, f.recordState);
        assertNull(f.screenRecorder);
        assertEquals(Arrays.asList("h264,video,1920,1080", "aac,audio"), rtmp.received());
    }

    @Test
    public void screenLiveToAnRtspUrlThatDoesNotParseShowsTheReconnectPanel() throws Exception {
        // The path contains a space, so the URL does not parse; sending must fall back to the
        // reconnect panel instead of streaming.
        CameraUsbFragment f = start(live("RTSP", "rtsp://127.0.0.1:" + LiveCameraFragmentTest.freePort() + "/my live"));
        enterScreenMode(f);
        f.sendButton.performClick();
        await("the reconnect panel", () -> f.reconnectLayout.getVisibility() == android.view.View.VISIBLE, java.time.Duration.ofMillis(20));
        assertEquals(android.view.View.GONE, f.previewLayout.getVisibility());
    }

    @Test
    public void blackBoxSplitsTheFileAfterItsTicks() throws Exception {
        // BlackBox mode records in consecutive files, switching every 300 seconds of the screen's
        // timer.
        CameraUsbFragment f = start(record("BlackBox").putExtra("BlackBox", true));
        f.recordButton.performClick();
        await("the recording's file", () -> f.outputPath != null);
        String first = f.outputPath;
        // Files are named by the second they start in; five minutes on, the next one starts in a later second.
        await("a later second", () -> !new File(first).getName().equals(
                new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", java.util.Locale.US).format(new java.util.Date()) + ".mp4"));
        // At 299 seconds the file is unchanged; the switch happens only once the timer reaches
        // 300.
        tickUntil(f, 299);
        assertEquals(first, f.outputPath);
        tickUntil(f, 300);
        await("the next file", () -> !first.equals(f.outputPath));
        await("the first file closed", () -> new File(first).length() > 0);
        // The camera keeps recording across the split, and the state stays 1.
        assertTrue(f.cameraClient.isRecording());
        assertEquals(1, f.recordState);
    }

    /** Runs the screen's clock until its timer has counted the seconds. */
    private static void tickUntil(CameraUsbFragment f, long seconds) {
        // Steps the main looper 100 ms at a time, for at most twice the requested time (300 s
        // gives 6000 steps, 600 s), stopping as soon as elapsedTime reaches the target; the
        // assertion then requires an exact match.
        for (int i = 0; i < seconds * 20 && f.elapsedTime < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals(seconds, f.elapsedTime);
    }

    /** Takes a still and waits for its JPEG in the folder. */
    private static java.awt.image.BufferedImage still(CameraUsbFragment f, File folder) throws Exception {
        f.captureButton.performClick();
        // A one-element array lets the lambda hand the found file back to this method.
        File[] jpeg = new File[1];
        await("a still in " + folder, () -> {
            File[] found = folder.listFiles((d, n) -> n.endsWith(".jpg"));
            // Only exactly one JPEG counts; none or several means keep waiting.
            jpeg[0] = found != null && found.length == 1 ? found[0] : null;
            return jpeg[0] != null && jpeg[0].length() > 0;
        });
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(jpeg[0]);
        return img;
    }

    @Test
    public void stillsShowWhatMirrorAndResolutionDoToTheCamera() throws Exception {
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        java.awt.image.BufferedImage bars = still(f, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Look&Tell"));
        assertEquals(1920, bars.getWidth());
        assertEquals(1080, bars.getHeight());
        // Samples a pixel near the left edge at mid-height, where the unmirrored frame shows high
        // red and blue.
        int left = bars.getRGB(5, 540);
        assertTrue(Integer.toHexString(left), android.graphics.Color.red(left) > 200 && android.graphics.Color.blue(left) > 200);

        f.mirrorButton.performClick();
        // One click of the resolution button stores 2, and the next still comes out 640×480.
        f.resolutionButton.performClick();
        assertEquals(2, com.belmeto.lookntell.LooknTellApp.getPrefStore().getInt("usb_camera_resolution"));
        File sdcard = java.nio.file.Files.createTempDirectory("sdcard").toFile();
        // storage_type 1 together with storage_sdcard sends the next still to that folder instead
        // of DCIM.
        com.belmeto.lookntell.LooknTellApp.getPrefStore().putInt("storage_type", 1);
        com.belmeto.lookntell.LooknTellApp.getPrefStore().putString("storage_sdcard", sdcard.getPath());
        java.awt.image.BufferedImage mirrored = still(f, sdcard);
        assertEquals(640, mirrored.getWidth());
        assertEquals(480, mirrored.getHeight());
        left = mirrored.getRGB(5, 240);
        // After mirroring, the left edge shows low red with high blue, so the frame was flipped.
        assertTrue(Integer.toHexString(left), android.graphics.Color.red(left) < 60 && android.graphics.Color.blue(left) > 200);
    }

    @Test
    public void detachStopsTheRecordingAndReleasesTheCamera() throws Exception {
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        f.recordButton.performClick();
        await("the recording's file", () -> f.outputPath != null);
        String path = f.outputPath;
        // The device leaves the shadow manager before the broadcast, so a lookup by the activity
        // agrees that it is gone.
        shadowOf(usbManager).removeUsbDevice(camera);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, f.recordState);
        assertFalse(f.recordButton.isEnabled());
        // The client is released one clock second after the detach, not within the broadcast
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(f.cameraClient);
        await("the closed file", () -> new File(path).length() > 0);
    }

    private void plug(UsbDevice device) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCameraPluggedInLaterOpensAndOtherDevicesAreIgnored() throws Exception {
        shadowOf(usbManager).removeUsbDevice(camera);
        CameraUsbFragment f = open(record("Record").putExtra("menu_key_live", false));
        // A class-8 device must neither open a client nor enable the controls.
        plug(device("/dev/bus/usb/001/003", 8));
        assertNull(f.cameraClient);
        assertFalse(f.recordButton.isEnabled());
        plug(camera);
        await("the camera's controls", () -> f.recordButton.isEnabled());
    }

    private static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void lockMicPauseBackAndModeButtonsKeepTheRecordingRight() throws Exception {
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        f.lockButton.performClick();
        assertEquals("Controls locked.", toast());
        // While locked, every control but the lock itself is disabled.
        assertFalse(f.recordButton.isEnabled() || f.captureButton.isEnabled() || f.mirrorButton.isEnabled());
        assertTrue(f.lockButton.isEnabled());
        f.lockButton.performClick();
        assertEquals("Controls unlocked.", toast());
        assertTrue(f.recordButton.isEnabled());
        f.micButton.performClick();
        assertTrue(com.belmeto.lookntell.LooknTellApp.getPrefStore().getBoolean("camera_mic_mute"));
        // The mode button of the mode already shown leaves a record session as it is.
        f.normalModeButton.performClick();
        assertEquals(0, f.recordState);

        f.recordButton.performClick();
        await("the recording's file", () -> f.outputPath != null);
        // At three seconds the timer text reads "00:03".
        tickUntil(f, 3);
        assertEquals("00:03", f.timeText.getText().toString());
        f.pauseButton.performClick();
        assertEquals(2, f.recordState);
        // Five seconds pass while paused, and the timer text must not move.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals("00:03", f.timeText.getText().toString());
        f.pauseButton.performClick();
        assertEquals(1, f.recordState);
        tickUntil(f, 4);
        assertEquals("00:04", f.timeText.getText().toString());

        // BACK while recording asks first; No keeps recording.
        f.getView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, f.recordState);
        assertTrue(f.cameraClient.isRecording());
    }

    @Test
    public void lowStorageAndLowBatteryStopTheRecording() throws Exception {
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        f.recordButton.performClick();
        await("the recording's file", () -> f.outputPath != null);
        String first = f.outputPath;
        // Arguments are path, block count, free blocks and available blocks; 100 available blocks
        // is low enough that the next check, within one clock second, stops recording.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, f.recordState);
        assertEquals("Recording stopped.", toast());
        await("the closed file", () -> !f.cameraClient.isRecording() && new File(first).length() > 0);

        // Room is restored first, or the second recording would be stopped again.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        f.recordButton.performClick();
        assertEquals(1, f.recordState);
        await("the second recording", () -> f.cameraClient.isRecording());
        // A level of 9 on a scale of 100 is 9 %, low enough for the stop and toast asserted below.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 9).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, f.recordState);
        assertEquals("The battery is low: recording stopped.", toast());
        await("the stopped camera", () -> !f.cameraClient.isRecording());
    }

    @Test
    public void aDroppedLiveLinkShowsTheReconnectPanelAndSendsAgain() throws Exception {
        Listener first = new Listener("rtmp");
        CameraUsbFragment f = start(live("RTMP", first.url("rtmp")));
        f.sendButton.performClick();
        await("video at the RTMP listener", () -> first.out.length() > 100000);
        // waitFor makes sure the port is released before the second listener binds the same one.
        first.server.destroyForcibly().waitFor();
        Listener second = new Listener("rtmp", first.port);
        // Code 305 comes 100 ms after the link drops, then the network is checked every 3 s.
        await("the reconnect panel", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return f.reconnectLayout.getVisibility() == android.view.View.VISIBLE;
        });
        assertEquals(android.view.View.GONE, f.previewLayout.getVisibility());
        // One network check, 3 s later, brings the preview back and resends to the same URL, now
        // served by the second listener.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(android.view.View.VISIBLE, f.previewLayout.getVisibility());
        await("video at the new RTMP listener", () -> second.out.length() > 100000);
        assertEquals(7, f.recordState);
        endLiveFromDialog(f);
        assertEquals(Arrays.asList("h264,video,1920,1080", "aac,audio"), second.received());
    }
}

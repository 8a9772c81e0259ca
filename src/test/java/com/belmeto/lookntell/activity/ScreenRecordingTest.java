/*
 * Checks screen capture as ScreenActivity and SetURLActivity start it: the start tap asks for the
 * overlay permission (request 1222) and then for screen capture (request 1), after which the
 * activity finishes and FloatingService is built and started by hand. Recording is checked by one
 * MP4 appearing in DCIM/Look&Tell, and live by a listener process writing the stream to an FLV
 * that ffprobe then reads. Before each test the codecs are faked; after each, the overlay setting
 * is reset and the listener process is killed. The static helpers are package-visible so other
 * tests can reuse them.
 */
package com.belmeto.lookntell.activity;

import static com.serenegiant.activity.TestDevice.projectionConsent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.belmeto.lookntell.R;
import com.serenegiant.activity.LiveCameraFragmentTest;
import com.serenegiant.activity.TestDevice;
import com.serenegiant.service.FloatingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

// J10: the screen recorded to MP4 or sent live from the floating service, through the screens that start it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowDeviceCodec.class)
public class ScreenRecordingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept in a field so restore kills the listener even when a test fails midway.
     */
    private Process server;

    @Before
    public void codecs() {
        TestDevice.fakeCodecs();
    }

    @After
    public void restore() {
        // Resets the overlay setting so the next test starts with overlays not allowed.
        ShadowSettings.setCanDrawOverlays(false);
        if (server != null) server.destroyForcibly();
    }

    // Answers the overlay and capture requests of a screen as the user allowing both would, then
    // runs the service it starts.
    static ServiceController<FloatingService> allowAndStart(Activity activity) {
        // The overlay result comes back as CANCELED with the setting already allowed, so the
        // screen goes on by the setting; deniedOverlayStartsNothing sends the same code with the
        // setting off and gets a toast.
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1222, overlay.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, capture.requestCode);
        // Only after the capture OK does the screen finish; the service intent is then read from
        // the application.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, projectionConsent());
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Built by hand because Robolectric only records service starts; startCommand passes flags
        // 0 and startId 1.
        return Robolectric.buildService(FloatingService.class, start).create().startCommand(0, 1);
    }

    // Taps the control floating over other apps; the system then ends the service that stopped itself.
    static void tapFloatingControl(ServiceController<FloatingService> service) {
        // Exactly one overlay view must hold the stop button.
        assertEquals(1, floatingControls().size());
        floatingControls().get(0).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // isStoppedBySelf only records stopSelf, so the test destroys the service itself; the
        // control must then be gone from the window manager.
        service.destroy();
        assertTrue(floatingControls().isEmpty());
    }

    private static List<View> floatingControls() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> controls = new ArrayList<>();
        // Scans every root view held by the window manager for the floating stop button.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.bt_floating_stop) != null) controls.add(v.findViewById(R.id.bt_floating_stop));
        }
        return controls;
    }

    // Each encoder runs on a thread named after its class until its recording has stopped.
    static Set<Thread> encoderThreads() {
        // Thread names ending in "Encoder" or "Encoder2" count as encoder threads.
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().matches(".*Encoder2?")) threads.add(t);
        }
        return threads;
    }

    static void waitForEncodersToEnd(Set<Thread> others) throws InterruptedException {
        // Polls up to 600 × 100 ms = 60 s until every encoder thread still alive was already in
        // the snapshot taken before the start.
        for (int i = 0; i < 600 && !others.containsAll(encoderThreads()); i++) Thread.sleep(100);
        assertTrue("the recording stopped", others.containsAll(encoderThreads()));
    }

    /**
     * Succeeds only when the folder holds exactly one file of at least minLength bytes; each round
     * drains the main looper, for up to 60 s.
     */
    private static File waitForFile(File dir, long minLength) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            File[] files = dir.listFiles();
            if (files != null && files.length == 1 && files[0].length() >= minLength) return files[0];
            Thread.sleep(100);
        }
        throw new AssertionError("no file of " + minLength + " bytes in " + dir);
    }

    @Test
    public void recordingWritesAnMp4UntilTheFloatingControlIsTapped() throws Exception {
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Look&Tell");
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class,
                new Intent().putExtra("menu_key_channel", "Record")).setup().get();
        activity.findViewById(R.id.btn_screen_start).performClick();
        // Taken before the start, so encoder threads left by other tests are not waited for.
        Set<Thread> others = encoderThreads();
        ServiceController<FloatingService> service = allowAndStart(activity);

        // 64 × 1024 = 65536 bytes.
        File mp4 = waitForFile(dcim, 64 * 1024);
        assertTrue(mp4.getName().endsWith(".mp4"));
        tapFloatingControl(service);
        waitForEncodersToEnd(others);
    }

    @Test
    public void liveSendsTheScreensSoundToTheRtmpListenerUntilTheControlIsTapped() throws Exception {
        int port = LiveCameraFragmentTest.freePort();
        File flv = new File(tmp.getRoot(), "live.flv");
        // The listener takes one RTMP client on the free port and copies the stream unchanged into
        // live.flv.
        server = LiveCameraFragmentTest.listen(port, "-listen", "1", "-i", "rtmp://127.0.0.1:" + port + "/app/key", "-c", "copy", flv.getPath());
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Look&Tell");

        // The stream URL screen as home opens it for the Screen tab's RTMP row.
        SetURLActivity activity = Robolectric.buildActivity(SetURLActivity.class, new Intent()
                .putExtra("menu_key_channel", "RTMP").putExtra("menu_key_camera", "Screen")).setup().get();
        SetURLActivityTest.type(activity, "rtmp://127.0.0.1:" + port + "/app", "key");
        activity.findViewById(R.id.btn_start).performClick();
        ServiceController<FloatingService> service = allowAndStart(activity);
        // Live from the Screen tab also writes a file to DCIM; waiting for 256 KiB there gives the
        // stream time to carry data before the tap.
        waitForFile(dcim, 256 * 1024);
        tapFloatingControl(service);
        // The listener exits once the stream ends after the tap.
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        String audio = probe(flv).get(0);
        // Each ffprobe line reads codec_name,codec_type,nb_read_packets; "aac,audio," is 10
        // characters, so for "aac,audio,214" substring(10) gives 214, which must be over 50.
        assertTrue(audio, audio.startsWith("aac,audio,") && Integer.parseInt(audio.substring(10)) > 50);
    }

    /**
     * Needs ffprobe on the PATH; stdout is read to the end before waitFor so a full pipe cannot
     * block the process.
     */
    private static List<String> probe(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,codec_type,nb_read_packets", "-of", "csv=p=0", f.getPath()).start();
        List<String> l = new ArrayList<>();
        for (Scanner s = new Scanner(p.getInputStream()); s.hasNextLine(); ) l.add(s.nextLine());
        p.waitFor();
        return l;
    }

    @Test
    public void deniedOverlayStartsNothing() {
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // Started without extras; with the overlay setting left off, the CANCELED result gives the
        // permission_denied toast, no capture request follows and the screen stays open.
        activity.findViewById(R.id.btn_screen_start).performClick();
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }
}

package com.serenegiant.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.serenegiant.activity.LiveCameraFragmentTest;
import com.serenegiant.encoder.RecorderTest;
import com.serenegiant.usb.USBMonitorTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

// The camera service as CameraUsbFragment drives it: open the selected device, record, split, stills, RTMP.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderTest.ShadowSurfaceCodec.class)
public class CameraClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();
    private CameraClient client;
    private Process server;

    @Before
    public void open() throws Exception {
        RecorderTest.fakeCodecs();
        client = new CameraClient(RuntimeEnvironment.getApplication(), new ICameraClientCallback() {
            public void onConnect() { events.add("connect"); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onOutputPath(String path) { events.add(path); }
            public void onRTMPConnect() { events.add("rtmp connect"); }
            public void onRTMPFail() { events.add("rtmp fail"); }
            public void onRTMPTerminate() { events.add("rtmp terminate"); }
            public void onSizeReceived(String json) { events.add(json); }
        });
        client.select(USBMonitorTest.device("/dev/bus/usb/001/002", 14));
        client.connect();
        await("connect");
        assertTrue(await("{").contains("\"1280x720\""));
    }

    @After
    public void close() {
        client.disconnect();
        client.release();
        if (server != null) server.destroyForcibly();
    }

    private String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    events.remove(e);
                    return e;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(prefix + " not in " + events);
    }

    @Test
    public void recordsSplitsAndCapturesStills() throws Exception {
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Look&Tell");
        client.startRecording(false);
        String first = await(dcim.getPath());
        assertTrue(client.isRecording());
        Thread.sleep(1100);
        client.restartRecording();
        String second = await(dcim.getPath());
        assertNotEquals(first, second);
        Thread.sleep(300);
        client.stopRecording();
        for (int i = 0; i < 100 && client.isRecording(); i++) Thread.sleep(10);
        assertFalse(client.isRecording());
        for (int i = 0; i < 100 && new File(first).length() * new File(second).length() == 0; i++) Thread.sleep(50);
        assertTrue(new File(first).length() > 0 && new File(second).length() > 0);

        File still = new File(tmp.getRoot(), "still.jpg");
        client.captureStill(still.getPath());
        for (int i = 0; i < 100 && still.length() == 0; i++) Thread.sleep(50);
        try (FileInputStream in = new FileInputStream(still)) {
            assertEquals(0xffd8, in.read() << 8 | in.read());
        }
    }

    @Test
    public void rtmpSendingReportsConnectAndFailure() throws Exception {
        int port = LiveCameraFragmentTest.freePort();
        server = LiveCameraFragmentTest.listen(port, "-listen", "1", "-i", "rtmp://127.0.0.1:" + port + "/app/key",
                "-f", "null", "-");
        client.startRtmpSending("rtmp://127.0.0.1:" + port + "/app/key", false);
        await("rtmp connect");
        client.stopRtmpSending();

        client.startRtmpSending("rtmp://127.0.0.1:" + LiveCameraFragmentTest.freePort() + "/app/key", false);
        await("rtmp fail");
        client.stopRtmpSending();
        assertFalse(events.contains("rtmp terminate"));
    }
}

/*
 * Runs the live camera screen end to end under Robolectric against real ffmpeg processes. Each
 * streaming test starts ffmpeg as an RTMP or RTSP listener on a free local port, opens the screen
 * with that URL and clicks send. The device faked by TestDevice.install then feeds encoded frames
 * until the server's output file grows past a size. ffprobe afterwards reports which codecs and
 * sizes arrived. The share test follows the share button into the ShareHelper sheet and checks
 * each grid action it offers.
 */
package com.serenegiant.activity;

import static com.serenegiant.activity.CameraFragmentTest.answerAfterClick;
import static com.serenegiant.activity.CameraFragmentTest.fragmentOf;
import static com.serenegiant.activity.CameraFragmentTest.open;
import static com.serenegiant.activity.TestDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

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
import org.robolectric.shadows.ShadowToast;

import com.belmeto.lookntell.R;
import com.belmeto.lookntell.activity.ShareHelper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * The phone camera's live screen as the stream URL screen opens it, sending to ffmpeg listening on
 * 127.0.0.1 as an RTMP or RTSP server; ffprobe reads what arrived.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowDeviceCodec.class)
public class LiveCameraFragmentTest {
    /**
     * Holds the files ffmpeg writes; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Listeners left here are force-killed in stop; the first RTMP server is not added, since its
     * test destroys it itself.
     */
    private final List<Process> servers = new ArrayList<>();
    private ActivityController<ActivityRecord> controller;
    private LiveCameraFragment fragment;

    @Before
    public void device() throws Exception {
        TestDevice.install();
    }

    @After
    public void stop() {
        // Null when a test failed before start; the lifecycle runs down before the servers are
        // killed, so the screen stops its sender first.
        if (controller != null) controller.pause().stop().destroy();
        // Forcibly, so an ffmpeg still waiting for a client cannot outlive the test.
        for (Process p : servers) p.destroyForcibly();
    }

    /**
     * Every test begins here: after opening, recordState must be 6 and the record button hidden.
     */
    private void start(String channel, String url) {
        controller = open(channel, true, url);
        fragment = fragmentOf(controller);
        assertEquals(6, fragment.recordState);
        assertEquals(View.GONE, fragment.recordButton.getVisibility());
    }

    @Test
    public void rtmpLiveReachesTheServerAndReconnectsAfterADroppedLink() throws Exception {
        int port = freePort();
        String url = "rtmp://127.0.0.1:" + port + "/app/key";
        File first = new File(tmp.getRoot(), "first.flv"), second = new File(tmp.getRoot(), "second.flv");
        // With -listen 1, ffmpeg is the RTMP server; -c copy writes the received packets
        // unchanged, so the file's length tracks what arrived.
        Process server = listen(port, "-listen", "1", "-i", url, "-c", "copy", first.getPath());
        start("RTMP", url);
        fragment.sendButton.performClick();
        assertEquals(7, fragment.recordState);
        await("video at the server", () -> first.length() > 50000);

        // The server goes away: the screen says so, stops, and waits for the network.
        server.destroy();
        // The 20 ms step moves the main looper's clock on each poll, so messages the screen delays
        // also run.
        await("the reconnect panel", () -> fragment.reconnectLayout.getVisibility() == View.VISIBLE, Duration.ofMillis(20));
        assertEquals(6, fragment.recordState);
        assertEquals(View.GONE, fragment.previewLayout.getVisibility());

        // With the network there, the next poll sends again.
        servers.add(listen(port, "-listen", "1", "-i", url, "-c", "copy", second.getPath()));
        // Three seconds of main-thread time let the screen's next network poll run and start
        // sending again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(7, fragment.recordState);
        assertEquals(View.GONE, fragment.reconnectLayout.getVisibility());
        await("video at the new server", () -> second.length() > 50000);

        // Ending the live from the dialog stops the sender, so the server's stream ends.
        answerAfterClick(fragment.sendButton, DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, fragment.recordState);
        // servers.get(0) is the second listener; waitFor returns true only once that ffmpeg exits,
        // which it does when the stream ends.
        assertTrue(servers.get(0).waitFor(60, TimeUnit.SECONDS));
        List<String> streams = probe(second);
        // The failure message shows every probed line; one h264 video stream at 1280x720 and one
        // aac audio stream are expected, in that order.
        assertEquals(streams.toString(), 2, streams.size());
        assertTrue(streams.get(0), streams.get(0).startsWith("h264,video,1280,720,"));
        assertTrue(streams.get(1), streams.get(1).startsWith("aac,audio,"));
    }

    @Test
    public void rtspLiveReachesTheServer() throws Exception {
        int port = freePort();
        File out = new File(tmp.getRoot(), "rtsp.mkv");
        // -rtsp_flags listen makes ffmpeg the RTSP server, writing what it receives into a
        // Matroska file.
        servers.add(listen(port, "-rtsp_flags", "listen", "-i", "rtsp://127.0.0.1:" + port + "/live", "-c", "copy", out.getPath()));
        start("RTSP", "rtsp://localhost:" + port + "/live");
        fragment.sendButton.performClick();
        assertEquals(7, fragment.recordState);
        await("video at the server", () -> out.length() > 50000);

        answerAfterClick(fragment.sendButton, DialogInterface.BUTTON_POSITIVE);
        assertTrue(servers.get(0).waitFor(60, TimeUnit.SECONDS));
        String video = probe(out).get(0);
        assertTrue(video, video.startsWith("h264,video,1280,720,"));
    }

    @Test
    public void rtspLiveToAUrlThatDoesNotParseShowsTheReconnectPanel() throws Exception {
        // A stream name with a space, as typed on the stream URL screen.
        start("RTSP", "rtsp://127.0.0.1:" + freePort() + "/my live");
        fragment.sendButton.performClick();
        // Sending fails on the URL, and the screen ends at recordState 6 with the reconnect panel
        // shown.
        await("the reconnect panel", () -> fragment.reconnectLayout.getVisibility() == View.VISIBLE, Duration.ofMillis(20));
        assertEquals(6, fragment.recordState);
    }

    @Test
    public void shareButtonOffersTheLinkToCopyOrToAnotherApp() throws Exception {
        String url = "rtmp://127.0.0.1:" + freePort() + "/app/key";
        start("RTMP", url);
        fragment.shareButton.performClick();
        // Robolectric records the started intent instead of launching it; it must name
        // ShareHelper.
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ShareHelper.class.getName(), share.getComponent().getClassName());
        Context app = RuntimeEnvironment.getApplication();
        // The expected text is share_livemessage formatted with the stream URL.
        String message = app.getString(R.string.share_livemessage, url);

        // An app that is not installed is named in a toast; Copy keeps the sheet open; Other hands
        // the text to the system chooser and closes it.
        ShareHelper sheet = Robolectric.buildActivity(ShareHelper.class, share).setup().get();
        ViewGroup content = sheet.findViewById(android.R.id.content);
        // The grid is the first child of the first child of the content view; positions 0, 2, 3
        // and 4 are used below.
        GridView grid = (GridView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        grid.performItemClick(null, 0, 0);
        assertEquals("Facebook can be used once it is installed.", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 3, 0);
        assertEquals(message, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.share_copied), ShadowToast.getTextOfLatestToast());
        assertTrue(!sheet.isFinishing());
        grid.performItemClick(null, 4, 0);
        Intent chooser = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(message, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sheet.isFinishing());

        // A messaging app without the composer the sheet names: its own share screen takes the text.
        PackageInfo mms = new PackageInfo();
        mms.packageName = "com.android.mms";
        // Registers a package with an activity that takes ACTION_SEND of text/plain in the default
        // category.
        shadowOf(app.getPackageManager()).installPackage(mms);
        ComponentName shareScreen = new ComponentName(mms.packageName, "com.android.mms.ShareScreen");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(shareScreen);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(shareScreen, send);
        // With activity checking on, starting an intent that resolves to nothing throws, so the
        // click passes only if its intent reaches the registered screen; finally turns the check
        // off again for the rest of the run.
        shadowOf((android.app.Application) app).checkActivities(true);
        try {
            grid.performItemClick(null, 2, 0);
        } finally {
            shadowOf((android.app.Application) app).checkActivities(false);
        }
        Intent sent = shadowOf(sheet).getNextStartedActivity();
        // The sent intent is addressed to the package, and carries the same message.
        assertEquals(mms.packageName, sent.getPackage());
        assertEquals(message, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Port 0 lets the system pick an unused port; the socket is closed on return so ffmpeg can
     * bind it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts ffmpeg as the receiving server and waits until it listens on the port. */
    public static Process listen(int port, String... args) throws Exception {
        // -y lets ffmpeg overwrite an existing output file.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        // inheritIO sends ffmpeg's error output to the test's console.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // /proc/net/tcp gives each socket's local port in hex followed by remote address and
        // state, 0A being LISTEN; port 1935 gives ":078F 00000000:0000 0A".
        String hex = String.format(":%04X 00000000:0000 0A", port);
        // At most 6000 polls of 10 ms, about a minute; the process is returned even if the port
        // never shows as listening.
        for (int i = 0; i < 6000 && !new String(Files.readAllBytes(Paths.get("/proc/net/tcp"))).contains(hex); i++) {
            Thread.sleep(10);
        }
        return p;
    }

    /** Each stream of the file: codec, type, width and height (video), packets. */
    public static List<String> probe(File f) throws Exception {
        // -count_packets fills nb_read_packets, and csv=p=0 drops the section name, so a video
        // line reads like "h264,video,1280,720,N".
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,codec_type,width,height,nb_read_packets",
                "-of", "csv=p=0", f.getPath()).start();
        List<String> l = new ArrayList<>();
        // All of stdout is read before waitFor, so ffprobe cannot block on a full pipe.
        for (Scanner s = new Scanner(p.getInputStream()); s.hasNextLine(); ) l.add(s.nextLine());
        p.waitFor();
        return l;
    }
}

/*
 * Drives the app's YouTube live screens end to end under Robolectric, with a local YouTubeServer
 * as the API and web site and an ffmpeg process as the RTMP ingest. start() points the app's
 * preferences at that server and registers the owner's Google account. Each test opens a screen
 * through open() and clicks its buttons. await() polls the condition while stepping the main
 * looper. The helpers api(), site() and say() act on the server as the owner, the site or a second
 * viewer account would. stop() tears the screens down before it kills the ingest processes and
 * stops the server.
 */
package com.serenegiant.activity.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.activity.CreateChannelActivity;
import com.belmeto.lookntell.activity.GetYouTubeLivePermissionActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.serenegiant.activity.LiveCameraFragmentTest;
import com.serenegiant.activity.TestDevice;
import com.serenegiant.activity.common.MessageAdapter;
import com.serenegiant.activity.UsbCameraTest;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

import server.youtube.YouTubeServer;

/**
 * YouTube live as MainActivity starts it, against the YouTube stand-in and ffmpeg as the RTMP ingest.
 * The device has Play services and a signed-in Google account: the shadows below answer as those do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowDeviceCodec.class, YoutubeLiveTest.ShadowPlayServices.class,
        YoutubeLiveTest.ShadowGoogleSignIn.class, TestDevice.ShadowMapView.class, TestDevice.ShadowDeviceLocation.class})
public class YoutubeLiveTest {

    @Implements(GooglePlayServicesUtilLight.class)
    public static class ShadowPlayServices {
        /**
         * Returning 0, the Play services success code, for any version makes the app treat Play
         * services as present.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return 0;
        }
    }

    /** The sign-in service's token for an account after login; the stand-in takes it as the account. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleSignIn {
        /**
         * The account name comes back as the token, so the API's Bearer header names the account.
         * api() sends the same kind of header.
         */
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return accountName;
        }
    }

    static final String OWNER = "owner@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    YouTubeServer server;
    int ingestPort;
    // ffmpeg processes started by listen(). stop() kills each one forcibly.
    final List<Process> listeners = new ArrayList<>();
    // Every screen open() builds, so that stop() can take each one through pause, stop and
    // destroy.
    final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void start() throws Exception {
        TestDevice.fakeCodecs();
        // The server is given this port in the ingest URL it hands out, and listen() later starts
        // ffmpeg on the same port.
        ingestPort = LiveCameraFragmentTest.freePort();
        server = new YouTubeServer(0, "rtmp://127.0.0.1:" + ingestPort + "/live2");
        LooknTellApp.PrefStore prefs = LooknTellApp.getPrefStore();
        prefs.putString("youtube_api_url", server.url());
        prefs.putString("youtube_site_url", server.url());
        prefs.putString("youtube_account", OWNER);
        // TTS is turned on so that the chat test can check the spoken list.
        prefs.putBoolean("live_tts_onoff", true);
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account has type "com.google" and the same name as "youtube_account", so the app
        // finds the signed-in owner.
        shadowOf(accounts).addAccount(new Account(OWNER, "com.google"));
    }

    @After
    public void stop() throws Exception {
        // The screens go first, so that none is still streaming or polling when the ingest and the
        // server disappear.
        for (ActivityController<?> a : activities) a.pause().stop().destroy();
        for (Process p : listeners) p.destroyForcibly();
        server.stop();
        TestDevice.forgetMap();
    }

    @Test
    public void phoneCameraGoesLiveReadsTheChatAndEnds() throws Exception {
        enable(OWNER, "Owner", true);
        LiveFragment live = (LiveFragment) open(ActivitySocial.class, "Camera");
        liveAndEnd(() -> live.liveState, () -> live.broadcast, live.readyButton, live.sendButton, live.commentAdapter,
                live.visitorText, live.tts, live.arModeButton, live.normalModeButton);
    }

    @Test
    public void usbCameraGoesLiveReadsTheChatAndEnds() throws Exception {
        enable(OWNER, "Owner", true);
        // The camera must be attached before the USB screen opens, or no device is there for it to
        // pick.
        attachCamera();
        YoutubeUsbLiveFragment live = (YoutubeUsbLiveFragment) open(ActivitySocialUSB.class, "USB Camera");
        // Unlike the phone camera, the USB preview has no surface until showPreview() supplies
        // one, and sending stays disabled until then.
        showPreview(live);
        liveAndEnd(() -> live.mode, () -> live.liveEvent, live.readyButton, live.sendButton, live.commentAdapter,
                live.visitorText, live.tts, live.arModeButton, live.normalModeButton);
    }

    @Test
    public void refusalsAndFailuresAreShown() throws Exception {
        LiveFragment live = (LiveFragment) open(ActivitySocial.class, "Camera");
        ShadowActivity screen = shadowOf(live.getActivity());
        // A gateway's own error page in the API's place (an error without details): as for a
        // refusal the API does not name, the channel page opens.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.start();
        LooknTellApp.getPrefStore().putString("youtube_api_url", "http://127.0.0.1:" + gateway.getAddress().getPort());
        live.readyButton.performClick();
        await(() -> screen.peekNextStartedActivityForResult() != null);
        // The gateway stops and the API URL is restored as soon as the app has reacted, so the
        // next steps reach the real server.
        gateway.stop(0);
        LooknTellApp.getPrefStore().putString("youtube_api_url", server.url());
        assertEquals(CreateChannelActivity.class.getName(), screen.getNextStartedActivityForResult().intent.getComponent().getClassName());

        // No channel: the channel page for the account; leaving it closes the live screen.
        live.readyButton.performClick();
        await(() -> screen.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = screen.getNextStartedActivityForResult();
        assertEquals(CreateChannelActivity.class.getName(), next.intent.getComponent().getClassName());
        CreateChannelActivity page = Robolectric.buildActivity(CreateChannelActivity.class, next.intent).setup().get();
        // The "@" in the account arrives encoded as %40 in the page's query.
        assertEquals(server.url() + "/create_channel?email=owner%40example.com", shadowOf(webView(page)).getLastLoadedUrl());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // Hands the page's result back to the live screen, which then finishes.
        screen.receiveResult(next.intent, shadowOf(page).getResultCode(), null);
        assertTrue(live.getActivity().isFinishing());

        // A channel without live streaming: the dialog's Yes opens the page that enables it.
        enable(OWNER, "Owner", false);
        LiveFragment again = (LiveFragment) open(ActivitySocial.class, "Camera");
        again.readyButton.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent permission = shadowOf(again.getActivity()).getNextStartedActivity();
        GetYouTubeLivePermissionActivity features = Robolectric.buildActivity(GetYouTubeLivePermissionActivity.class, permission).setup().get();
        assertEquals(server.url() + "/features", shadowOf(webView(features)).getLastLoadedUrl());
        // Enables live streaming the way the page's form would. After the page is left, Ready
        // reaches state 6.
        site("POST", "/features", "email=" + OWNER);
        features.onBackPressed();
        again.readyButton.performClick();
        await(() -> again.liveState == 6);

        // The event is deleted on the site before it starts: the failed start is shown, sending
        // stops and the screen is back at set-up.
        listen(ingestPort, again.broadcast.getRtmpUrl(), new File(tmp.getRoot(), "ingest.flv"));
        api("DELETE", "liveBroadcasts?id=" + again.broadcast.getVideoId(), OWNER, null);
        again.sendButton.performClick();
        await(() -> again.liveState == 11
                && again.getString(R.string.live_start_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * From set-up (11) to ready (6), to screen mode and back twice, live (7) and back: the location
     * service is bound on each visit, the stream reaches the ingest, the broadcast goes live, a
     * viewer's chat message is listed and spoken, the viewer count shows, the chat is read on after
     * a poll gets no answer, and ending completes the broadcast.
     */
    void liveAndEnd(IntSupplier state, Supplier<LiveInfo> event, View ready, View send, MessageAdapter chat,
                    TextView viewers, TextToSpeech tts, View screenMode, View cameraMode) throws Exception {
        assertEquals(11, state.getAsInt());
        ready.performClick();
        await(() -> state.getAsInt() == 6);
        // Called before `bound` is read, so the baseline already includes this connection.
        TestDevice.bindLocationService();
        Application app = RuntimeEnvironment.getApplication();
        // Entering screen mode must add exactly one bound connection to this count, and returning
        // to camera mode must remove it again.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        for (int visit = 0; visit < 2; visit++) {
            // The second visit is made after the location permission is taken back.
            if (visit == 1) shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            TestDevice.enterScreenMode((Activity) screenMode.getContext(), screenMode);
            // Checked on both visits, including the second one after the permission has been taken
            // back.
            assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
            cameraMode.performClick();
            assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        }
        // Granted again so the permission state does not carry into the rest of the test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(6, state.getAsInt());
        String id = event.get().getVideoId();
        assertEquals("ready", status(id));
        File received = new File(tmp.getRoot(), "ingest.flv");
        // Started before Send, so ffmpeg is listening when the app opens its RTMP connection.
        Process ingest = listen(ingestPort, event.get().getRtmpUrl(), received);

        send.performClick();
        await(() -> state.getAsInt() == 7 && "live".equals(status(id)));
        // A second account with a channel but no live streaming, used as the viewer who chats.
        enable("kim@example.com", "Kim", false);
        // This page view is what should make the viewer count read "1".
        site("GET", "/watch?v=" + id + "&viewer=kim", null);
        say(event.get().getLiveChatId(), "hello");
        await(() -> chat.getCount() == 1 && "1".equals(viewers.getText().toString()));
        assertEquals("Kim: hello", chat.getItem(0).name + ": " + chat.getItem(0).message);
        // The spoken list is the failure message, and the check is for the viewer's name followed
        // by the live_person string.
        assertTrue(shadowOf(tts).getSpokenTextList().toString(),
                shadowOf(tts).getSpokenTextList().contains("Kim" + RuntimeEnvironment.getApplication().getString(R.string.live_person)));
        // A poll's connection is closed unanswered; a later message is listed all the same.
        ServerSocketChannel away = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        away.configureBlocking(false);
        LooknTellApp.getPrefStore().putString("youtube_api_url", "http://127.0.0.1:" + away.socket().getLocalPort());
        // An array so that the lambda can store the accepted channel. The `poll[0] != null` test
        // keeps the first connection and stops further accepts.
        SocketChannel[] poll = new SocketChannel[1];
        await(() -> poll[0] != null || (poll[0] = away.accept()) != null);
        LooknTellApp.getPrefStore().putString("youtube_api_url", server.url());
        // Both sockets are closed after the URL is restored, so the hanging poll fails and the
        // next poll goes to the server.
        away.close();
        poll[0].close();
        say(event.get().getLiveChatId(), "again");
        await(() -> chat.getCount() == 2);
        assertEquals("Kim: again", chat.getItem(1).name + ": " + chat.getItem(1).message);

        send.performClick();
        // Pressing Send while live asks for confirmation first, and the positive button ends the
        // broadcast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> state.getAsInt() == 11);
        assertEquals("complete", status(id));
        assertEquals(0, chat.getCount());
        // ffmpeg exits by itself once the stream ends, and it gets at most 30 seconds.
        assertTrue(ingest.waitFor(30, TimeUnit.SECONDS));
        // ffprobe prints lines such as "aac,audio,57", so the pattern needs an audio stream with a
        // packet count that does not start with 0. (?s) lets .* span the output's lines.
        assertTrue(probe(received), probe(received).matches("(?s).*aac,audio,[1-9].*"));
    }

    /** Kim writes the text in the live chat. */
    void say(String chatId, String text) throws Exception {
        // chatId and text are placed into the JSON without escaping, so callers pass plain words.
        api("POST", "liveChat/messages?part=snippet", "kim@example.com", "{\"snippet\":{\"liveChatId\":\""
                + chatId + "\",\"type\":\"textMessageEvent\",\"textMessageDetails\":{\"messageText\":\"" + text + "\"}}}");
    }

    /** What the account did on the site: a channel, and live streaming enabled. */
    void enable(String account, String channel, boolean live) throws Exception {
        // The form values are sent unencoded, and the account is sent without a bearer token, just
        // as the site's own forms are.
        site("POST", "/create_channel", "email=" + account + "&title=" + channel);
        if (live) site("POST", "/features", "email=" + account);
    }

    android.support.v4.app.Fragment open(Class<? extends android.app.Activity> activity, String camera) {
        // The extras name the channel and the camera, and they select which live fragment the
        // activity shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("menu_key_channel", "Youtube").putExtra("menu_key_camera", camera);
        // setup() runs the activity through create, start, resume and visible, so the fragment is
        // attached before it is looked up.
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        return ((android.support.v4.app.FragmentActivity) controller.get()).getSupportFragmentManager()
                .findFragmentById(R.id.container);
    }

    /** A UVC camera plugged in, as MainActivity asks before it starts a USB screen. */
    static void attachCamera() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants USB permission for the device, so no permission prompt stands
        // in the way.
        shadowOf(usb).addOrUpdateUsbDevice(UsbCameraTest.device("/dev/bus/usb/001/002", 14), true);
    }

    /** The window hands the preview its surface, and the camera attached before it opens. */
    static void showPreview(UsbLiveFragment live) throws Exception {
        // A SurfaceHolder proxy where only getSurface() returns something, a Surface over
        // SurfaceTexture(0); every other method returns null.
        live.cameraView.surfaceCreated(TestDevice.proxy(SurfaceHolder.class,
                (m, a) -> m.getName().equals("getSurface") ? new Surface(new SurfaceTexture(0)) : null));
        await(() -> live.cameraClient != null && live.sendButton.isEnabled());
    }

    /** ffmpeg as the RTMP ingest at url, writing what arrives to the file; returns once it listens. */
    Process listen(int port, String url, File received) throws Exception {
        return listen(listeners, port, url, received);
    }

    static Process listen(List<Process> listeners, int port, String url, File received) throws Exception {
        // With -listen 1, ffmpeg acts as the RTMP server at url, and -c copy writes the incoming
        // streams to the file without re-encoding them.
        Process ingest = LiveCameraFragmentTest.listen(port, "-listen", "1", "-i", url, "-c", "copy", received.getPath());
        listeners.add(ingest);
        // A /proc/net/tcp row for a local socket on the port in state 0A (LISTEN) with no remote
        // peer. For port 8080 the entry is ":1F90 00000000:0000 0A".
        String entry = String.format(":%04X 00000000:0000 0A", port);
        await(() -> new String(Files.readAllBytes(Paths.get("/proc/net/tcp"))).contains(entry));
        return ingest;
    }

    static WebView webView(android.app.Activity page) {
        // Expects each page's WebView to be the first child of the content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    String status(String id) throws Exception {
        String json = api("GET", "liveBroadcasts?part=status&id=" + id, OWNER, null);
        // The whole body is replaced by the captured word. For example,
        // {"status":{"lifeCycleStatus":"live"}} becomes "live". If nothing matches, the body comes
        // back unchanged.
        return json.replaceAll(".*\"lifeCycleStatus\":\"(\\w+)\".*", "$1");
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 600 rounds. Each round advances the main looper by 100 ms, then sleeps 100 ms of
        // real time so that server, ffmpeg and app threads can progress.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The condition is checked once more, so a timeout fails here with the current state.
        assertTrue(condition.call());
    }

    String api(String method, String path, String token, String body) throws Exception {
        return request(method, "/youtube/v3/" + path, "Bearer " + token, "application/json", body);
    }

    String site(String method, String path, String form) throws Exception {
        return request(method, path, null, "application/x-www-form-urlencoded", form);
    }

    String request(String method, String path, String auth, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so a form post returns the site's own answer.
        c.setInstanceFollowRedirects(false);
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above have their body on the error stream, which can be null, hence
        // the check below.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) for (int n; (n = in.read()) >= 0; ) b.write(n);
        return b.toString("UTF-8");
    }

    static String probe(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,codec_type,nb_read_packets", "-of", "csv=p=0", f.getPath()).start();
        StringBuilder s = new StringBuilder();
        // The output is read to its end before waitFor(), so ffprobe never blocks on a full pipe.
        for (Scanner sc = new Scanner(p.getInputStream()); sc.hasNextLine(); ) s.append(sc.nextLine()).append('\n');
        p.waitFor();
        return s.toString();
    }
}

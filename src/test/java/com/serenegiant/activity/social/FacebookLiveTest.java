/*
 * Robolectric test of a Facebook live from the USB camera, started through ActivitySocialUSB.
 * start() launches the SDK's init provider, fake codecs, a GraphServer whose certificate goes into
 * the default HTTPS socket factory, the domain and TTS prefs, and the camera; stop() undoes these
 * in turn. logIn answers the SDK's login activity by building a LoginClient.Result through
 * reflection. graph() and field() reach the same server over HTTPS to act as a viewer and to read
 * a video's fields, so the test can check what the app sent.
 */
package com.serenegiant.activity.social;

import static com.serenegiant.activity.social.YoutubeLiveTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.internal.FacebookInitProvider;
import com.serenegiant.activity.LiveCameraFragmentTest;
import com.serenegiant.activity.TestDevice;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import server.facebook.GraphServer;

/**
 * Facebook live from the USB camera as MainActivity starts it, against the Graph stand-in (trusted for
 * the test) and ffmpeg as the RTMP ingest. Login is handed in as the SDK's login screen answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowDeviceCodec.class, TestDevice.ShadowMapView.class,
        FacebookLiveTest.ShadowGraphRequest.class})
public class FacebookLiveTest {

    /**
     * The SDK's connection as Android's URL connection takes it: that one sends a GET without a body
     * in chunked mode, where the JVM's asks for the body, so the connection is not chunked here.
     */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            // The replacement opens the connection without the SDK's own setup; the Javadoc above
            // says why chunked mode must be avoided.
            return (HttpURLConnection) url.openConnection();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // Built fresh in each start(), with port 0, and stopped in stop().
    GraphServer server;
    int ingestPort;
    // The JVM-wide default factory, saved so stop() can put it back for later tests.
    SSLSocketFactory platformSockets;
    // Every ffmpeg started through YoutubeLiveTest.listen is recorded here so stop() can kill it.
    final List<Process> listeners = new ArrayList<>();
    final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The process starts the SDK's provider declared in the manifest, as a device's does.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.belmeto.lookntell.FacebookInitProvider");
        TestDevice.fakeCodecs();
        // The ingest port is chosen first because the server is built with the RTMP URL it hands
        // out.
        ingestPort = LiveCameraFragmentTest.freePort();
        server = new GraphServer(0, "rtmp://127.0.0.1:" + ingestPort + "/rtmp");
        // User 1001 is the one who logs in; 2002 plays the commenting viewer.
        server.user("1001", "Owner");
        server.user("2002", "Lee");
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, so the server's certificate is its only entry.
        trusted.load(null, null);
        trusted.setCertificateEntry("graph", server.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        platformSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HTTPS connections from both the SDK and graph() now accept the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Points the app's Graph requests at the server's domain; stop() resets the SDK's domain
        // to facebook.com.
        LooknTellApp.getPrefStore().putString("facebook_domain", server.domain());
        // Comments are spoken, which the test checks through the shadow of live.tts.
        LooknTellApp.getPrefStore().putBoolean("live_tts_onoff", true);
        YoutubeLiveTest.attachCamera();
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<?> a : activities) a.pause().stop().destroy();
        for (Process p : listeners) p.destroyForcibly();
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
        FacebookSdk.setFacebookDomain("facebook.com");
        // The current token is static in the SDK, so it is cleared or the next test would start
        // logged in.
        AccessToken.setCurrentAccessToken(null);
        TestDevice.forgetMap();
    }

    @Test
    public void usbCameraGoesLiveOnFacebookReadsCommentsAndEnds() throws Exception {
        // ffmpeg takes the stream on its app whatever the stream's name (it warns).
        File received = new File(tmp.getRoot(), "ingest.flv");
        Process ingest = YoutubeLiveTest.listen(listeners, ingestPort, "rtmp://127.0.0.1:" + ingestPort + "/rtmp/live", received);
        FacebookLiveFragment live = open();
        logIn(live, true);
        assertEquals("1001", LooknTellApp.getPrefStore().getString("facebook_account"));
        YoutubeLiveTest.showPreview(live);

        live.titleEdit.setText("On the road");
        live.sendButton.performClick();
        // mode 7 is reached once the live has started sending.
        await(() -> live.mode == 7);
        // The comment list shows as the live starts, and its toggle offers to hide it.
        assertEquals(View.VISIBLE, live.commentList.getVisibility());
        assertEquals(live.getString(R.string.live_close_comment), live.commentVisibleText.getText().toString());
        String id = live.liveVideoId;
        assertEquals("LIVE", field(id, "status"));
        assertEquals("On the road", field(id, "description"));
        await(() -> ("https://www.facebook.com/1001/videos/" + id + "/").equals(live.shareUrl));

        // A GET as viewer lee is what makes the visitor count asserted below reach 1.
        graph("GET", "/1001/videos/" + id + "/?viewer=lee", null);
        // A comment posted with user 2002's token, which the app should show and read aloud.
        graph("POST", "/v3.2/" + id + "/comments", "access_token=2002&message=hi");
        await(() -> live.commentAdapter.getCount() == 1 && "1".equals(live.visitorText.getText().toString()));
        assertEquals("Lee: hi", live.commentAdapter.getItem(0).name + ": " + live.commentAdapter.getItem(0).message);
        assertTrue(shadowOf(live.tts).getSpokenTextList().contains("Lee" + live.getString(R.string.live_person)));

        live.sendButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ending the live from the dialog turns the video's status to VOD and the fragment back to
        // mode 6.
        await(() -> "VOD".equals(field(id, "status")));
        assertEquals(6, live.mode);
        assertTrue(ingest.waitFor(30, TimeUnit.SECONDS));
        // (?s) lets . cross line ends; the pattern requires an AAC audio line whose next field
        // starts with a digit from 1 to 9.
        assertTrue(YoutubeLiveTest.probe(received).matches("(?s).*aac,audio,[1-9].*"));
    }

    @Test
    public void refusedLoginStoresNoAccount() throws Exception {
        logIn(open(), false);
        assertEquals("", LooknTellApp.getPrefStore().getString("facebook_account"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_require_facebook), ShadowToast.getTextOfLatestToast());
    }

    FacebookLiveFragment open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySocialUSB.class)
                .putExtra("menu_key_channel", "Facebook").putExtra("menu_key_camera", "USB Camera");
        ActivityController<ActivitySocialUSB> controller = Robolectric.buildActivity(ActivitySocialUSB.class, intent).setup();
        activities.add(controller);
        return (FacebookLiveFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The SDK's login screen answers: a token for user 1001 with publish_video, or the user's refusal. */
    static void logIn(FacebookLiveFragment live, boolean accept) throws Exception {
        ShadowActivity screen = shadowOf(live.getActivity());
        // The fragment starts the SDK's login activity for a result; this picks up that pending
        // request.
        ShadowActivity.IntentForResult login = screen.getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").get("request");
        // The result type is not public, so its factory methods are found and called through
        // reflection.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method answer = accept ? result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class)
                : result.getDeclaredMethod("createCancelResult", request.getClass(), String.class);
        answer.setAccessible(true);
        // The token expires one hour after now (3600000 ms).
        Date now = new Date(), later = new Date(now.getTime() + 3600_000);
        // Token and user id are both 1001, with publish_video as the only permission and no
        // declined ones; on refusal the argument is the cancel message instead.
        Object arg = accept ? new AccessToken("1001", FacebookSdk.getApplicationId(), "1001", Collections.singleton("publish_video"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, later, now, later) : "User canceled log in.";
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) answer.invoke(null, request, arg));
        // Delivers RESULT_OK or RESULT_CANCELED with the result extra to the activity, as the
        // SDK's screen would on finishing.
        screen.receiveResult(login.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        await(() -> true);
    }

    String field(String id, String name) throws Exception {
        String json = graph("GET", "/v3.2/" + id + "?access_token=1001&fields=" + name, null);
        // The regex pulls out the named string value; without a match replaceAll leaves the whole
        // body, so an assertion on it fails showing the JSON.
        return json.replaceAll(".*\"" + name + "\":\"([^\"]*)\".*", "$1");
    }

    String graph(String method, String path, String form) throws Exception {
        // Goes through the default socket factory set in start(), so the server's certificate is
        // accepted.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://graph." + server.domain() + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from the error stream, so a failure still returns its
        // body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads byte by byte until read() returns -1 at the end of the stream.
        for (int n; (n = in.read()) >= 0; ) b.write(n);
        return b.toString("UTF-8");
    }
}

/*
 * Checks the home screen, MainActivity, under Robolectric: the tab and channel choices kept in the
 * preference store, where the record button leads for every camera and channel, the battery and
 * permission gates, the sign-in result, and the rotating event banner per device language. Before
 * each test a fresh EventServer over stubs/events is started and its URL stored; after each test
 * it is stopped. The helpers share state: open sets controller and activity, which choose and
 * record then act on. After each step, idle drains the main looper so posted work has run before
 * anything is asserted, and waitFor polls in real time for work done off the main thread.
 */
package com.belmeto.lookntell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.belmeto.base.permission.PermissionRequestActivity;
import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.serenegiant.activity.UsbCameraTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import network.api.event.server.EventServer;
import network.api.event.service.ApiClient;

// J2-J4, J6: the home screen as IntroActivity opens it, with the event server stand-in behind the setting.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every permission the record flows check; granting them all lets record reach its target
     * screen instead of the permission request.
     */
    private static final String[] ALL = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private EventServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new EventServer(new File("stubs/events"), 0);
        LooknTellApp.getPrefStore().putString(ApiClient.KEY_EVENT_SERVER_URL, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs only the main-looper tasks already due; delayed tasks, such as the banner's page turn,
     * wait until idleFor advances the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns at once when the condition already holds; otherwise it sleeps 20 ms and drains the
     * looper each round, failing with "timed out" after 60 s of real time.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Sticky, so an activity opened afterwards still reads it; idle delivers it to a receiver that
     * is already registered.
     */
    private void battery(int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        idle();
    }

    private void open() {
        // setup runs create, start, postCreate, resume and visible, so the tabs and pagers exist
        // when idle returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Picks the camera tab, then the channel row on its page (no row for null). */
    private void choose(int tab, Integer row) {
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        idle();
        // The row is looked up on the page at the pager's current item, which only moves once the
        // tab has been selected and the looper idled; a null row clicks nothing.
        if (row != null) {
            ViewPager pager = activity.findViewById(R.id.viewpager);
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            page.getView().findViewById(row).performClick();
        }
    }

    /** Taps record and tells what followed: sign-in, the screen opened with its extras, or the toast. */
    private String record() {
        // Cleared so that a toast left from an earlier tap is not mistaken for this tap's result.
        ShadowToast.reset();
        activity.findViewById(R.id.record_button).performClick();
        idle();
        // Both queues are popped on every call so later calls never see this tap's starts. Sign-in
        // is checked first because a start for result also shows up in the plain started queue.
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (forResult != null && forResult.requestCode == 9001) return "sign-in";
        // With no activity started, the answer is the latest toast's text, or null when there was
        // none.
        if (next == null) return ShadowToast.getTextOfLatestToast();
        // The simple class name is taken by stripping up to the last dot, then the extras are
        // sorted by key through TreeSet so the string does not depend on Bundle order, giving e.g.
        // "ActivityUSB BlackBox=true menu_key_channel=BlackBox".
        StringBuilder sb = new StringBuilder(next.getComponent().getClassName().replaceAll(".*\\.", ""));
        Bundle extras = next.getExtras();
        for (String key : new TreeSet<>(extras.keySet())) sb.append(' ').append(key).append('=').append(extras.get(key));
        return sb.toString();
    }

    @Test
    public void tabsAndRowsAreStored() {
        open();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals("Camera Screen USB Camera", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        // Before any choice the store holds Camera as the camera and none as the channel.
        assertEquals("Camera", LooknTellApp.getPrefStore().getString("menu_camera"));
        assertEquals("none", LooknTellApp.getPrefStore().getString("menu_channel"));

        choose(1, R.id.ll_rtmp);
        assertEquals("Screen", LooknTellApp.getPrefStore().getString("menu_camera"));
        assertEquals("RTMP", LooknTellApp.getPrefStore().getString("menu_channel"));
        choose(2, R.id.ll_blackbox);
        assertEquals("USB Camera", LooknTellApp.getPrefStore().getString("menu_camera"));
        assertEquals("BlackBox", LooknTellApp.getPrefStore().getString("menu_channel"));
        // Showing a page again starts it without a channel.
        choose(0, null);
        // choose(0, null) clicks no row, so the none here comes from showing the page, not from a
        // tap.
        assertEquals("Camera", LooknTellApp.getPrefStore().getString("menu_camera"));
        assertEquals("none", LooknTellApp.getPrefStore().getString("menu_channel"));
    }

    @Test
    public void recordButtonRoutesEachCameraAndChannel() {
        shadowOf(app).grantPermissions(ALL);
        battery(45, 50);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice camera = UsbCameraTest.device("/dev/bus/usb/001/002", 14);
        // The true argument registers the device as already permitted, so the USB tab finds a
        // camera it may use.
        shadowOf(usb).addOrUpdateUsbDevice(camera, true);
        open();
        // 45 of 50 is stored as 90.
        assertEquals(90, MainActivity.batteryLevel);

        // A page just shown has no channel yet.
        Integer[] rows = {null, R.id.ll_youtube, R.id.ll_facebook, R.id.ll_rtmp, R.id.ll_rtsp, R.id.ll_afreeca, R.id.ll_record, R.id.ll_blackbox};
        // Rows follow the tabs Camera, Screen and USB Camera; columns follow rows, so column 0 is
        // the null row. Facebook and BlackBox open a screen only on the USB tab, and the Screen
        // tab's YouTube cell is a toast.
        String[][] expected = {
                {"Select a channel.", "sign-in", "Facebook live is supported with the USB camera only.",
                        "SetURLActivity menu_key_camera=Camera menu_key_channel=RTMP",
                        "SetURLActivity menu_key_camera=Camera menu_key_channel=RTSP",
                        "SetURLActivity menu_key_camera=Camera menu_key_channel=Afreeca TV",
                        "ActivityRecord menu_key_channel=Record menu_key_live=false",
                        "BlackBox is supported with the USB camera only."},
                {"Select a channel.", "구현중입니다", "Facebook live is supported with the USB camera only.",
                        "SetURLActivity menu_key_camera=Screen menu_key_channel=RTMP",
                        "SetURLActivity menu_key_camera=Screen menu_key_channel=RTSP",
                        "SetURLActivity menu_key_camera=Screen menu_key_channel=Afreeca TV",
                        "ScreenActivity menu_key_channel=Record",
                        "BlackBox is supported with the USB camera only."},
                {"Select a channel.", "sign-in", "ActivitySocialUSB menu_key_camera=USB Camera menu_key_channel=Facebook",
                        "SetURLActivity menu_key_camera=USB Camera menu_key_channel=RTMP",
                        "SetURLActivity menu_key_camera=USB Camera menu_key_channel=RTSP",
                        "SetURLActivity menu_key_camera=USB Camera menu_key_channel=Afreeca TV",
                        "ActivityUSB menu_key_channel=Record menu_key_live=false",
                        "ActivityUSB BlackBox=true menu_key_channel=BlackBox"}};
        for (int tab = 0; tab < 3; tab++) {
            for (int i = 0; i < rows.length; i++) {
                choose(tab, rows[i]);
                // The message names the cell, e.g. "2/7" for USB Camera with BlackBox.
                assertEquals(tab + "/" + i, expected[tab][i], record());
            }
        }

        // With the device gone, the USB tab's Record row only gives a toast.
        shadowOf(usb).removeUsbDevice(camera);
        choose(2, R.id.ll_record);
        assertEquals("Connect a USB camera first.", record());
        // Written straight into the store, which shows that record reads the camera from the store
        // at tap time.
        LooknTellApp.getPrefStore().putString("menu_camera", "none");
        assertEquals("Select a camera.", record());
    }

    @Test
    public void lowBatteryRefusesAndMissingPermissionsAskFirst() {
        shadowOf(app).grantPermissions(ALL);
        // 4 of 50 is 8 percent, which record refuses.
        battery(4, 50);
        open();
        choose(0, R.id.ll_record);
        assertEquals("The battery is too low to start.", record());

        // Screen recording without the microphone: the permission screen, then the start on its OK.
        battery(50, 50);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        choose(1, R.id.ll_record);
        activity.findViewById(R.id.record_button).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, ask.requestCode);
        assertEquals(PermissionRequestActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The request lists RECORD_AUDIO then WRITE_EXTERNAL_STORAGE, in that order, even though
        // only the microphone was denied here.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(ask.intent.getStringArrayExtra("permissions")));
        // Pops the plain copy of the permission request, so the next read returns the start that
        // follows the OK.
        shadowOf(activity).getNextStartedActivity();
        // Granted before the OK is delivered, because the returned Intent is empty and carries no
        // grant of its own.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        assertEquals(ScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInStoresTheAccountAndOpensYouTubeLive() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        battery(50, 50);
        open();
        choose(0, R.id.ll_youtube);
        activity.findViewById(R.id.record_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        // Pops the plain copy of the sign-in start, so the assertNull below sees only what the
        // cancelled result starts.
        shadowOf(activity).getNextStartedActivity();

        // Cancelled: only the message.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("Google login failed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The device turns while the sign-in screen is shown, with the event pages in the banner.
        ViewPager events = activity.findViewById(R.id.view_pager);
        // Waiting for the banner adapter makes the recreate happen with event pages loaded. The
        // result is then delivered to the new instance, which must still act on a request the old
        // instance made.
        waitFor(() -> events.getAdapter() != null);
        controller.recreate();
        activity = controller.get();
        idle();

        // The account as the sign-in service hands it back.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"rider@example.com\","
                + "\"displayName\":\"Rider\",\"expirationTime\":\"0\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"x\"}");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        // The account's email and display name are stored under youtube_account and youtube_name
        // before the live screen starts.
        assertEquals("rider@example.com", LooknTellApp.getPrefStore().getString("youtube_account"));
        assertEquals("Rider", LooknTellApp.getPrefStore().getString("youtube_name"));
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.serenegiant.activity.social.ActivitySocial", live.getComponent().getClassName());
        assertEquals("Youtube", live.getStringExtra("menu_key_channel"));
        assertEquals("Camera", live.getStringExtra("menu_key_camera"));
    }

    @Test
    public void eventsPerLanguageScrollAndOpenTheirPage() throws Exception {
        open();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null);
        // With the default English locale the server's list gives two events.
        assertEquals(2, pager.getAdapter().getCount());
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        // Waits until the first page's image has been set, which happens off the main thread.
        waitFor(() -> ((ImageView) first.getView().findViewById(R.id.iv_image)).getDrawable() != null);

        // Five seconds on, the next page; a tap opens its page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With two pages, five seconds on the looper clock turn the banner to page 1, and five
        // more wrap it back to page 0.
        assertEquals(1, pager.getCurrentItem());
        ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.getUrl() + "files/usb_en.html", web.getStringExtra("web_url"));
        assertEquals("Go live with a USB camera", web.getStringExtra("web_title"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void otherDeviceLanguagesGetTheKoreanEvents() throws Exception {
        // Changing the qualifiers before open makes the activity start in French, which gets the
        // list with three events.
        RuntimeEnvironment.setQualifiers("fr");
        open();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getUrl() + "files/ride_ko.html", web.getStringExtra("web_url"));
        assertEquals("주행 경로를 공유하세요", web.getStringExtra("web_title"));
        assertNotNull(web);
    }
}

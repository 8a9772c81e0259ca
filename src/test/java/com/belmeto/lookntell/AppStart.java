/*
 * Drives the app from its launcher intent through the splash, the home screen and the phone camera
 * screen, saving each as a PNG so the start can be looked at. A local EventServer over
 * stubs/events is created first and its URL is put in the app preferences before any activity
 * exists, so home loads its events from it. The server is stopped in finally even when a step
 * throws. Robolectric only records the activities the app starts, so each next screen is built by
 * hand from the recorded intent and then drawn by save.
 */
package com.belmeto.lookntell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.belmeto.base.activity.IntroActivity;
import com.belmeto.lookntell.activity.MainActivity;
import com.serenegiant.activity.ActivityRecord;
import com.serenegiant.activity.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import network.api.event.server.EventServer;
import network.api.event.service.ApiClient;

/**
 * The start (README): the app from its launcher activity with the event server stand-in behind
 * the setting, splash, home and the phone camera screen, each written as a PNG under target/start/. Run with
 * mvn -B test -Dtest=AppStart (the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-w360dp-h640dp", shadows = TestDevice.ShadowDeviceCodec.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Created before the try, so the finally only ever stops a server that was actually made;
        // its URL is read back from getUrl rather than fixed.
        EventServer server = new EventServer(new File("stubs/events"), 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            LooknTellApp.getPrefStore().putString(ApiClient.KEY_EVENT_SERVER_URL, server.getUrl());
            // Sent as a sticky broadcast so a receiver registered later, when home starts, still
            // gets it: 80 of 100 is 80 percent, as 45 of 50 gives 90 in MainActivityTest.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

            // The intent is resolved from the manifest, so the test starts whichever activity the
            // launcher would; the cast fails if that is not IntroActivity.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
            // Runs the main-thread work already due, so the splash is laid out before it is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            save(intro, "1-splash");

            // Advancing the main looper clock by one second lets the splash's delayed start of the
            // next screen run; its intent is then read back and built into MainActivity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent home = shadowOf(intro).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
            ViewPager events = main.findViewById(R.id.view_pager);
            // Measured in real time because images load off the main thread; each round sleeps 50
            // ms, then drains the looper so their results reach the views. Past the deadline the
            // screen is saved anyway.
            long deadline = System.currentTimeMillis() + 60000;
            // The banner's first image in place (its 1/10 thumbnail comes first), or the deadline.
            while ((events.getAdapter() == null || !drawn(events)) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            save(main, "2-home");

            // The phone camera screen, as the record button opens it for the Camera tab's Record row,
            // on the camera and encoders a device has (see TestDevice).
            TestDevice.install();
            // Granting everything first lets the record button go straight to the camera screen;
            // otherwise home asks through PermissionRequestActivity, as MainActivityTest shows.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // R.id.viewpager is the camera tab menu, while view_pager above is the events banner;
            // item 0 is the Camera tab's page.
            ViewPager menu = main.findViewById(R.id.viewpager);
            ((FragmentPagerAdapter) menu.getAdapter()).getItem(0).getView().findViewById(R.id.ll_record).performClick();
            main.findViewById(R.id.record_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent camera = shadowOf(main).getNextStartedActivity();
            save(Robolectric.buildActivity(ActivityRecord.class, camera).setup().get(), "3-camera");
        } finally {
            server.stop();
        }
    }

    /**
     * Looks only at the pages the pager has as children; a drawable whose intrinsic width is 100
     * px or less still counts as not drawn.
     */
    private static boolean drawn(ViewPager events) {
        for (int i = 0; i < events.getChildCount(); i++) {
            android.widget.ImageView image = events.getChildAt(i).findViewById(R.id.iv_image);
            if (image != null && image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 100) return true;
        }
        return false;
    }

    private static void save(Activity activity, String name) throws IOException {
        View window = activity.getWindow().getDecorView();
        // The decor view must already have been laid out, since createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        // mkdirs returns false when the folder already exists, so isDirectory keeps the second and
        // third saves from failing.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}

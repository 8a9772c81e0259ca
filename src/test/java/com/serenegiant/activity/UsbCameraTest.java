package com.serenegiant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.app.Activity;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.belmeto.lookntell.R;
import com.belmeto.lookntell.location.LocationService;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.serenegiant.encoder.RecorderTest;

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
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The USB camera screens as MainActivity and SetURLActivity start them, with a UVC camera attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderTest.ShadowSurfaceCodec.class)
public class UsbCameraTest {

    private final UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    private final UsbDevice camera = device("/dev/bus/usb/001/002", 14);
    private ActivityController<ActivityUSB> controller;
    private CameraUsbFragment fragment;

    @Before
    public void attachCamera() {
        RecorderTest.fakeCodecs();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
    }

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        Field mapEngine = CameraUpdateFactory.class.getDeclaredField("zzf");
        mapEngine.setAccessible(true);
        mapEngine.set(null, null);
        Compatibility.clearOverrides();
    }

    /** A binder interface answered by the handler; what it leaves unanswered gives 0, false or null. */
    @SuppressWarnings("unchecked")
    static <T> T engine(Class<T> type, InvocationHandler answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
            Object r = answers.invoke(p, m, a);
            if (r != null || !m.getReturnType().isPrimitive()) return r;
            return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == float.class ? (Object) 0f : (Object) 0;
        });
    }

    /** Points of the route line on the map, and where the map was last moved. */
    private List<LatLng> route;
    private final List<CameraPosition> mapMoves = new ArrayList<>();

    /** The map MapView.getMapAsync hands over on a device with Play services: a map engine that keeps lines and moves. */
    private GoogleMap map() {
        CameraUpdateFactory.zza(engine(ICameraUpdateFactoryDelegate.class,
                (p, m, a) -> m.getName().equals("newCameraPosition") ? ObjectWrapper.wrap(a[0]) : null));
        zzz line = engine(zzz.class, (p, m, a) -> {
            if (m.getName().equals("setPoints")) route = new ArrayList<>((List<LatLng>) a[0]);
            if (m.getName().equals("remove")) route = null;
            return m.getName().equals("getPoints") ? new ArrayList<>(route) : null;
        });
        return new GoogleMap(engine(IGoogleMapDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "addPolyline":
                    route = new ArrayList<>(((PolylineOptions) a[0]).getPoints());
                    return line;
                case "getUiSettings":
                    return engine(IUiSettingsDelegate.class, (p2, m2, a2) -> null);
                case "moveCamera":
                case "animateCamera":
                    mapMoves.add((CameraPosition) ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) a[0]));
            }
            return null;
        }));
    }

    /** What the screen capture consent gives back on a device: the projection's binder. */
    private static Intent consent() {
        Binder binder = new Binder();
        binder.attachInterface(engine(IMediaProjection.class, (p, m, a) -> {
            switch (m.getName()) {
                case "asBinder": return binder;
                case "applyVirtualDisplayFlags": return a[0];
                case "canProjectVideo":
                case "isValid": return true;
            }
            return null;
        }), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** The location service the fragment binds, fed with the fixes a GPS gives. */
    private LocationManager locationService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(new Intent()));
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(long time, double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        return l;
    }

    /** Screen mode: the map comes, the user allows the capture. */
    private void enterScreenMode(CameraUsbFragment f) {
        // A device runs this app (target SDK 28) without the callback rule of target SDK 34.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        f.onMapReady(map());
        f.arModeButton.performClick();
        org.robolectric.shadows.ShadowActivity activity = shadowOf(controller.get());
        Intent request = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(request, Activity.RESULT_OK, consent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(f.mediaProjection);
    }

    private static void doubleTap(android.view.View v) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t + (i / 2) * 150, t + i * 75, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device as the platform describes it: a composite device whose interface has the given class. */
    static UsbDevice device(String name, int interfaceClass) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
        UsbInterface intf = new UsbInterface(0, 0, "intf", interfaceClass, 1, 0);
        intf.setEndpoints(new UsbInterface[0]);
        config.setInterfaces(new UsbInterface[] {intf});
        return new UsbDevice.Builder(name, 0x046d, 0x0825, 239, 2, 1, "maker", "camera", "1.0",
                new UsbConfiguration[] {config}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Starts ActivityUSB with the intent, and the window hands the preview its surface as a device's would. */
    private CameraUsbFragment start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(ActivityUSB.class, intent).setup();
        fragment = (CameraUsbFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("getSurface") ? new Surface(new SurfaceTexture(0)) : null);
        fragment.cameraView.surfaceCreated(holder);
        idleUntil("the camera's controls", () -> fragment.recordButton.isEnabled() && fragment.previewWidth == 1920);
        return fragment;
    }

    private static Intent record(String channel) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityUSB.class).putExtra("menu_key_channel", channel);
    }

    @Test
    public void recordStartStopGivesAnMp4() throws Exception {
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        f.recordButton.performClick();
        idleUntil("the recording's file", () -> f.lastStatus != null);
        String path = f.lastStatus;
        assertTrue(path, path.startsWith(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Look&Tell").getPath()));
        assertEquals(1, f.recordState);
        f.recordButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, f.recordState);
        idleUntil("the closed file", () -> !f.cameraClient.isRecording() && new File(path).length() > 0);
    }

    @Test
    public void screenModeRecordsTheScreenWithTheRoute() throws Exception {
        LocationManager gps = locationService();
        CameraUsbFragment f = start(record("Record").putExtra("menu_key_live", false));
        enterScreenMode(f);
        assertEquals(3, f.recordState);
        f.recordButton.performClick();
        assertEquals(5, f.recordState);
        idleUntil("the screen recording's file", () -> f.lastStatus != null);
        String path = f.lastStatus;
        long now = System.currentTimeMillis();
        shadowOf(gps).simulateLocation(fix(now, 37.5, 127.0, 5f));
        idleUntil("the first fix on the map", () -> route != null && route.size() == 1);
        shadowOf(gps).simulateLocation(fix(now + 1000, 37.5001, 127.0, 5f));
        idleUntil("the route", () -> route.size() == 2);
        assertEquals("18.0 km/h", f.speedText.getText().toString());
        doubleTap(f.logoView);
        assertEquals(3, f.recordState);
        assertNull(route);
        idleUntil("the closed file", () -> new File(path).length() > 0);
    }
}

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
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.belmeto.lookntell.R;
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
import java.lang.reflect.Proxy;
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
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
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
}

package com.serenegiant.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.belmeto.lookntell.location.LocationService;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.serenegiant.encoder.RecorderTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a device hands the app's screens under Robolectric: a camera whose frames reach the H.264
 * encoder already encoded (there is no GL here), a map as Play services gives it, a screen-capture
 * consent, a GPS behind the location service, a finger's taps, and free storage; and a wait for what
 * the main thread does.
 */
public final class TestDevice {

    /** The map's camera moves (target and zoom) in order. */
    public static final List<CameraPosition> cameraMoves = Collections.synchronizedList(new ArrayList<CameraPosition>());
    static byte[] sps, pps;
    static final List<byte[]> frames = new ArrayList<>();

    /**
     * Encodes a few seconds of test pattern at the size with ffmpeg, registers the codecs (AAC, and
     * H.264 that passes the camera's encoded frames through) and gives storage 1 GB free.
     */
    public static void install(File dir, int width, int height) throws Exception {
        RecorderTest.fakeCodecs();
        File out = new File(dir, "camera.h264");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=25", "-t", "4", "-c:v", "libx264", "-preset", "ultrafast",
                "-bf", "0", "-g", "25", "-pix_fmt", "yuv420p", out.getPath()).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg");
        byte[] h264 = Files.readAllBytes(out.toPath());
        frames.clear();
        ByteBuffer frame = ByteBuffer.allocate(h264.length);
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < h264.length; i++) {
            if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1) starts.add(i + 3);
        }
        starts.add(h264.length + 3);
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k), to = starts.get(k + 1) - 3, type = h264[from] & 0x1f;
            if (to < h264.length && h264[to - 1] == 0) to--;
            byte[] nal = new byte[to - from + 4];
            nal[3] = 1;
            System.arraycopy(h264, from, nal, 4, to - from);
            if (type == 7) sps = nal;
            if (type == 8) pps = nal;
            frame.put(nal);
            // A picture ends a frame; parameter sets and SEI go with the picture that follows.
            if (type == 1 || type == 5) {
                frames.add(java.util.Arrays.copyOf(frame.array(), frame.position()));
                frame.clear();
            }
        }
        // The SPS/PPS probe feeds raw frames and gets the parameter sets; camera frames pass as they are.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(h264.length, h264.length, (in, o) -> {
            if (in.remaining() > 4 && in.get(in.position()) == 0 && in.get(in.position() + 2) == 0 && in.get(in.position() + 3) == 1) {
                o.put(in);
            } else {
                in.position(in.limit());
                o.put(sps).put(pps);
            }
        }));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    /**
     * The H.264 encoder's input surface: while the codec runs, the camera's frames arrive 25 a
     * second; the output formats carry the codec config (csd) as a device encoder's do.
     */
    @Implements(MediaCodec.class)
    public static class ShadowCameraCodec extends ShadowMediaCodec {
        @RealObject
        MediaCodec codec;
        private volatile boolean surfaceInput, running;

        @Implementation
        protected Surface createInputSurface() {
            surfaceInput = true;
            return new Surface(new android.graphics.SurfaceTexture(0));
        }

        @Override
        @Implementation
        protected void native_start() {
            super.native_start();
            if (!surfaceInput) return;
            running = true;
            new Thread(() -> {
                long start = System.nanoTime() / 1000;
                for (int i = 0; running; i++) {
                    try {
                        Thread.sleep(40);
                        int index = codec.dequeueInputBuffer(10000);
                        if (index < 0) continue;
                        byte[] f = frames.get(i % frames.size());
                        codec.getInputBuffer(index).put(f);
                        boolean key = (f[4] & 0x1f) != 1;
                        codec.queueInputBuffer(index, 0, f.length, System.nanoTime() / 1000 - start,
                                key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    } catch (InterruptedException | RuntimeException e) {
                        return;
                    }
                }
            }, "camera").start();
        }

        @Implementation
        protected void signalEndOfInputStream() {
            running = false;
        }

        @Override
        @Implementation
        protected MediaFormat getOutputFormat() {
            MediaFormat format = super.getOutputFormat();
            if (surfaceInput) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME))) {
                // AAC-LC's AudioSpecificConfig for the rate and channels.
                int rate = java.util.Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000)
                        .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)}));
            }
            return format;
        }
    }

    /** The points of the line last added to the map; null once that line is removed. */
    public static volatile List<LatLng> route;

    /** A map as Play services hands it to onMapReady; it keeps its lines' points and its camera moves. */
    public static GoogleMap map() {
        cameraMoves.clear();
        route = null;
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) ->
                m.getName().equals("newCameraPosition") ? ObjectWrapper.wrap(a[0]) : null));
        IUiSettingsDelegate ui = proxy(IUiSettingsDelegate.class, (m, a) -> null);
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (m, a) -> {
            switch (m.getName()) {
                case "getUiSettings":
                    return ui;
                case "moveCamera":
                case "animateCamera":
                    cameraMoves.add((CameraPosition) ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) a[0]));
                    return null;
                case "addPolyline":
                    List<LatLng> points = new ArrayList<>(((PolylineOptions) a[0]).getPoints());
                    route = points;
                    return proxy(zzz.class, (pm, pa) -> {
                        switch (pm.getName()) {
                            case "getPoints":
                                return new ArrayList<>(points);
                            case "setPoints":
                                points.clear();
                                points.addAll((List<LatLng>) pa[0]);
                                break;
                            case "remove":
                                if (route == points) route = null;
                        }
                        return null;
                    });
                default:
                    return null;
            }
        }));
    }

    /** Takes map()'s engine out of CameraUpdateFactory again, as a process starts without one. */
    public static void forgetMap() throws ReflectiveOperationException {
        Field engine = CameraUpdateFactory.class.getDeclaredField("zzf");
        engine.setAccessible(true);
        engine.set(null, null);
    }

    /** A MapView as Play services runs it: it takes every lifecycle call and hands map() to getMapAsync. */
    @Implements(MapView.class)
    public static class ShadowMapView extends ShadowViewGroup {
        @Implementation
        protected void onCreate(Bundle state) {
        }

        @Implementation
        protected void onStart() {
        }

        @Implementation
        protected void onResume() {
        }

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onStop() {
        }

        @Implementation
        protected void onDestroy() {
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            callback.onMapReady(map());
        }
    }

    /** What the screen-capture consent gives back when the user allows it: the projection's binder. */
    public static Intent projectionConsent() {
        Binder binder = new Binder();
        binder.attachInterface(proxy(IMediaProjection.class, (m, a) -> {
            switch (m.getName()) {
                case "asBinder":
                    return binder;
                case "applyVirtualDisplayFlags":
                    return a[0];
                case "canProjectVideo":
                case "isValid":
                    return true;
            }
            return null;
        }), IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Screen mode: the user allows the screen capture that the mode button asks for. */
    public static void enterScreenMode(Activity activity, View modeButton) {
        modeButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, projectionConsent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The location service as the system binds it; its fixes come from the shadowed LocationManager. */
    public static LocationManager bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(new Intent()));
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix. */
    public static Location location(long time, double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        return l;
    }

    /** The GPS gives a fix to the location manager's listeners. */
    public static void fix(LocationManager gps, long time, double lat, double lon, float speed) {
        shadowOf(gps).simulateLocation(location(time, lat, lon, speed));
    }

    /** Two taps on the view, as a finger gives them, and what they start on the main thread. */
    public static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t + (i / 2) * 150, t + i * 75, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most a minute. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, Duration.ZERO);
    }

    /** The same, moving the main thread's clock on by the step each time, so delayed messages run too. */
    public static void await(String what, BooleanSupplier condition, Duration step) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    /** Answers a proxy's calls: a value, or null for the default. */
    public interface Answers {
        Object invoke(Method m, Object[] a) throws Throwable;
    }

    /**
     * An interface (a binder's, or another) answered by the handler; what it leaves unanswered gives
     * 0, false or null, and asBinder a Binder.
     */
    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, Answers answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object r = answers.invoke(m, a);
            Class<?> t = m.getReturnType();
            if (r != null || t == void.class) return r;
            if (m.getName().equals("asBinder")) return new Binder();
            return t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null;
        });
    }

    private TestDevice() {
    }
}

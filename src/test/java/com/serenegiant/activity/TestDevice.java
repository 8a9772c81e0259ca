package com.serenegiant.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a device hands the app's screens under Robolectric: its encoders, with a camera whose frames
 * reach the H.264 encoder already encoded (there is no GL here), a map as Play services gives it, a
 * screen-capture consent, a GPS behind the location service, a finger's taps, and free storage; and
 * a wait for what the main thread does.
 */
public final class TestDevice {

    /**
     * A device's camera, microphone and storage: the H.264 encoder gives ffmpeg's test pattern at
     * its size, the AAC encoder ffmpeg's tone at its rate, the mic gives samples at its pace, and
     * storage has 1 GB free.
     */
    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, new Camera()));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new FfmpegCodec() {
            @Override
            String[] args(MediaFormat f) {
                return new String[] {"-f", "lavfi", "-i", "sine=frequency=440:duration=2:sample_rate=" + f.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        "-ac", String.valueOf(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)), "-c:a", "aac", "-f", "adts"};
            }

            @Override
            void split(MediaFormat f, byte[] aac) {
                for (int i = 0; i + 7 < aac.length; ) {
                    int header = (aac[i + 1] & 1) == 1 ? 7 : 9, len = (aac[i + 3] & 3) << 11 | (aac[i + 4] & 0xff) << 3 | (aac[i + 5] & 0xff) >> 5;
                    if (frames.isEmpty()) {
                        int object = ((aac[i + 2] & 0xff) >> 6) + 1, rate = (aac[i + 2] >> 2) & 15, channels = (aac[i + 2] & 1) << 2 | (aac[i + 3] & 0xff) >> 6;
                        f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {(byte) (object << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)}));
                    }
                    frames.add(ByteBuffer.wrap(aac, i + header, len - header).slice());
                    i += len;
                }
            }
        }));
        microphone();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    /** A fake AAC encoder that copies its input, and a mic that gives samples at a real pace. */
    public static void fakeCodecs() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        microphone();
    }

    private static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                // A mic gives 48 samples (96 bytes) a millisecond.
                sleep(size / 96);
                return size;
            }
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A codec whose output is the frames of what ffmpeg makes for the configured format, in turn. */
    abstract static class FfmpegCodec implements ShadowMediaCodec.CodecConfig.Codec {
        volatile List<ByteBuffer> made;
        List<ByteBuffer> frames;
        private int next;

        abstract String[] args(MediaFormat format);

        abstract void split(MediaFormat format, byte[] output);

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error"));
            cmd.addAll(Arrays.asList(args(format)));
            cmd.add("-");
            try {
                Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                byte[] output = readAll(p.getInputStream());
                if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg " + cmd);
                frames = new ArrayList<>();
                split(format, output);
                made = frames;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            List<ByteBuffer> stream = made;
            out.put(stream.get(next++ % stream.size()).duplicate());
        }
    }

    /**
     * The camera behind the H.264 encoder: for each frame number its input surface is given, the
     * frame of an H.264 stream that ffmpeg made at the configured size (SPS and PPS in its output
     * format, as a device encoder's are).
     */
    static class Camera extends FfmpegCodec {
        @Override
        String[] args(MediaFormat f) {
            return new String[] {"-f", "lavfi", "-i", "testsrc=rate=15:size=" + f.getInteger(MediaFormat.KEY_WIDTH) + "x" + f.getInteger(MediaFormat.KEY_HEIGHT),
                    "-frames:v", "30", "-c:v", "libx264", "-preset", "ultrafast", "-bf", "0", "-g", "15", "-pix_fmt", "yuv420p", "-f", "h264"};
        }

        @Override
        void split(MediaFormat f, byte[] h264) {
            List<Integer> starts = new ArrayList<>();
            for (int i = 0; i + 3 < h264.length; i++) {
                if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1) starts.add(i + 3);
            }
            starts.add(h264.length + 3);
            for (int k = 0; k + 1 < starts.size(); k++) {
                int from = starts.get(k), to = starts.get(k + 1) - 3, type = h264[from] & 0x1f;
                if (to < h264.length && h264[to - 1] == 0) to--;
                ByteBuffer nal = ByteBuffer.allocate(to - from + 4).put(new byte[] {0, 0, 0, 1}).put(h264, from, to - from);
                nal.flip();
                if (type == 7 || type == 8) f.setByteBuffer(type == 7 ? "csd-0" : "csd-1", nal);
                if (type == 1 || type == 5) frames.add(nal);
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            List<ByteBuffer> stream = made;
            out.put(stream.get(in.getInt() % stream.size()).duplicate());
        }
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    /**
     * A device's encoders, where Robolectric draws no frame. While an encoder with an input surface
     * runs the camera's codec (install), the surface is given a frame 15 times a second, stamped on
     * System.nanoTime as the recorder stamps its sound; without the camera it stays blank. An AAC encoder's output format carries its AudioSpecificConfig for
     * its rate and channels, as a device's does.
     */
    @Implements(MediaCodec.class)
    public static class ShadowDeviceCodec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;
        private volatile boolean surfaceInput, running;

        @Implementation
        protected Surface createInputSurface() {
            surfaceInput = true;
            return new Surface(new SurfaceTexture(0));
        }

        @Override
        @Implementation
        protected void native_start() {
            super.native_start();
            if (!surfaceInput || !(ReflectionHelpers.getField(this, "fakeCodec") instanceof Camera)) return;
            running = true;
            new Thread(() -> {
                // At a camera's pace in real time (SystemClock.sleep would move the test's clock).
                for (int k = 0; running; sleep(66)) {
                    try {
                        int i = codec.dequeueInputBuffer(100000);
                        if (i < 0 || !running) continue;
                        // The frame's number goes in, so the codec gives that frame of its stream.
                        codec.getInputBuffer(i).putInt(k);
                        codec.queueInputBuffer(i, 0, 4, System.nanoTime() / 1000, k++ % 15 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    } catch (RuntimeException e) {
                        return;
                    }
                }
            }, "camera").start();
        }

        @Implementation
        protected void signalEndOfInputStream() {
            running = false;
        }

        @Implementation
        protected void native_stop() {
            running = false;
        }

        @Override
        @Implementation
        protected MediaFormat getOutputFormat() {
            MediaFormat f = super.getOutputFormat();
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(f.getString(MediaFormat.KEY_MIME)) && !f.containsKey("csd-0")) {
                int rate = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
                        .indexOf(f.getInteger(MediaFormat.KEY_SAMPLE_RATE)), channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)}));
            }
            return f;
        }
    }

    /** The map's camera moves (target and zoom) in order. */
    public static final List<CameraPosition> cameraMoves = Collections.synchronizedList(new ArrayList<CameraPosition>());
    /** The points of the line last added to the map; null once that line is removed. */
    public static volatile List<LatLng> route;

    /**
     * A map as Play services hands it to onMapReady; it keeps its lines' points, its camera moves
     * and whether its my-location layer is on.
     */
    public static GoogleMap map() {
        cameraMoves.clear();
        route = null;
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) ->
                m.getName().equals("newCameraPosition") ? ObjectWrapper.wrap(a[0]) : null));
        IUiSettingsDelegate ui = proxy(IUiSettingsDelegate.class, (m, a) -> null);
        boolean[] myLocation = {false};
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (m, a) -> {
            switch (m.getName()) {
                case "getUiSettings":
                    return ui;
                case "setMyLocationEnabled":
                    myLocation[0] = (Boolean) a[0];
                    return null;
                case "isMyLocationEnabled":
                    return myLocation[0];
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

    /** The platform's LocationManager, whose last fix needs a location permission as on a device. */
    @Implements(LocationManager.class)
    public static class ShadowDeviceLocation extends org.robolectric.shadows.ShadowLocationManager {
        @Override
        @Implementation
        protected Location getLastKnownLocation(String provider) {
            Application app = RuntimeEnvironment.getApplication();
            if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
            return super.getLastKnownLocation(provider);
        }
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

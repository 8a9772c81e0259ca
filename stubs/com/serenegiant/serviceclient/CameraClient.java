// Stand-in for the UVC camera service client (no registry serves it) and the camera behind it. The
// camera is a plain stand-in: colour bars at the selected size, and the sizes a UVC camera reports.
// What the service does with the frames is the app's own work: each preview surface gets every
// frame, recordings go through com.serenegiant.encoder into an MP4, stills are JPEG files, and
// sending goes through the RTMP publisher and the RTSP client in stubs/.
package com.serenegiant.serviceclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.belmeto.lookntell.LooknTellApp;
import com.serenegiant.encoder.AudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.Recorder;
import com.serenegiant.encoder.VideoEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import live.rtmp.core.handler.RtmpEventHandler;
import media.publish.flv.Muxer;
import media.video.gl.GlDrawer;
import stream.avc.config.AvcSettings;
import stream.avc.config.params.AvcParams;
import stream.avc.config.source.AvcConfigSource;
import streaming.rtsp.core.client.RtspClient;

public class CameraClient implements ICameraClient, MediaEncoder.RecorderCallback {

    private static final String TAG = "CameraClient";
    private static final String SIZES = "{\"formats\":[{\"type\":6,\"size\":[\"640x480\",\"1280x720\",\"1920x1080\"]}]}";
    private static final int FRAME_MS = 1000 / 15;
    private static final int[] BARS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE};

    private final ICameraClientCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread(TAG);
    private final Handler camera;
    private final List<Surface> surfaces = new CopyOnWriteArrayList<>();
    private final float[] texMatrix = new float[16], mvpMatrix = new float[16];
    private final Runnable drawLoop = this::drawFrame;
    private UsbDevice device;
    private int width = 1280, height = 720;
    private boolean mirror, bluetoothMic;
    private volatile boolean sizesReported;
    private Bitmap frame;
    // The frame reaches the video encoder as a texture, as the phone camera's preview does.
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private int texId;
    private SurfaceTexture texture;
    private Surface textureSurface;
    private volatile Recorder recorder;
    private VideoEncoder videoEncoder;
    private volatile RtmpLink rtmp;
    private String rtmpUrl, rtspUrl;
    private RtspClient rtspClient;

    public CameraClient(Context context, ICameraClientCallback callback) {
        this.callback = callback;
        thread.start();
        camera = new Handler(thread.getLooper());
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    @Override
    public void select(UsbDevice device) {
        this.device = device;
        sizesReported = false;
    }

    @Override
    public void connect() {
        camera.post(() -> {
            Log.v(TAG, "open " + device.getDeviceName());
            if (eglContext == null) startGl();
            camera.removeCallbacks(drawLoop);
            camera.post(drawLoop);
            main.post(callback::onConnect);
            // A camera reports its sizes when it is opened, not on each reconnect after a resize.
            if (!sizesReported) {
                sizesReported = true;
                main.post(() -> callback.onSizeReceived(SIZES));
            }
        });
    }

    @Override
    public void disconnect() {
        camera.post(() -> {
            camera.removeCallbacks(drawLoop);
            stopSending();
            endRecording();
            main.post(callback::onDisconnect);
        });
    }

    @Override
    public void release() {
        camera.post(() -> {
            if (eglContext != null) {
                textureSurface.release();
                texture.release();
                GlDrawer.deleteTex(texId);
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            thread.quitSafely();
        });
    }

    @Override
    public void addSurface(Surface surface, boolean isRecordable) {
        surfaces.add(surface);
    }

    @Override
    public void removeSurface(Surface surface) {
        surfaces.remove(surface);
    }

    @Override
    public void resize(int width, int height) {
        camera.post(() -> {
            this.width = width;
            this.height = height;
            frame = null;
            if (texture != null) texture.setDefaultBufferSize(width, height);
        });
    }

    @Override
    public String supportedSize() {
        return SIZES;
    }

    @Override
    public void startRecording(boolean bluetoothMic) {
        this.bluetoothMic = bluetoothMic;
        camera.post(() -> beginRecording(false));
    }

    @Override
    public void stopRecording() {
        camera.post(() -> {
            stopSending();
            endRecording();
        });
    }

    // A new file follows the current one (BlackBox and large files).
    @Override
    public void restartRecording() {
        camera.post(() -> {
            endRecording();
            beginRecording(false);
        });
    }

    @Override
    public void pauseRecording() {
        if (recorder != null) recorder.pause();
    }

    @Override
    public void resumeRecording() {
        if (recorder != null) recorder.resume();
    }

    @Override
    public boolean isRecording() {
        return recorder != null;
    }

    @Override
    public void captureStill(String path) {
        camera.post(() -> {
            try (OutputStream out = new FileOutputStream(path)) {
                frame().compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Log.e(TAG, "captureStill:", e);
            }
        });
    }

    @Override
    public void setMirror() {
        camera.post(() -> {
            mirror = !mirror;
            frame = null;
        });
    }

    @Override
    public void startSending(String rtspUrl, boolean bluetoothMic) {
        this.rtspUrl = rtspUrl;
        this.bluetoothMic = bluetoothMic;
        camera.post(() -> {
            try {
                URI uri = new URI(rtspUrl);
                // The SDP carries the encoder's SPS and PPS for this size, as the phone camera's.
                AvcConfigSource config = AvcConfigSource.create(LooknTellApp.getPrefStore(), width, height);
                AvcParams params = new AvcParams(config.getSpsData(), config.getPpsData());
                AvcSettings.profileLevel = params.getProfileLevel();
                AvcSettings.sps = params.getSps();
                AvcSettings.pps = params.getPps();
                AvcSettings.address = InetAddress.getByName(uri.getHost());
                rtspClient = new RtspClient();
                rtspClient.setDestination(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort());
                rtspClient.setPath(uri.getPath());
                rtspClient.setListener((message, e) -> main.post(callback::onRTMPFail));
                rtspClient.start();
                beginRecording(true);
            } catch (Exception e) {
                Log.e(TAG, "startSending:", e);
                main.post(callback::onRTMPFail);
            }
        });
    }

    @Override
    public void restartSending() {
        stopRecording();
        startSending(rtspUrl, bluetoothMic);
    }

    @Override
    public void startRtmpSending(String rtmpUrl, boolean bluetoothMic) {
        this.rtmpUrl = rtmpUrl;
        this.bluetoothMic = bluetoothMic;
        camera.post(() -> {
            rtmp = new RtmpLink();
            rtmp.muxer.setVideoResolution(width, height);
            rtmp.muxer.start(rtmpUrl);
            beginRecording(true);
        });
    }

    @Override
    public void restartRtmpSending() {
        stopRtmpSending();
        startRtmpSending(rtmpUrl, bluetoothMic);
    }

    @Override
    public void stopRtmpSending() {
        stopRecording();
    }

    private void stopSending() {
        if (rtmp != null) rtmp.muxer.stop();
        rtmp = null;
        if (rtspClient != null) rtspClient.stop();
        rtspClient = null;
    }

    private void beginRecording(boolean live) {
        try {
            recorder = new Recorder(".mp4");
            new VideoEncoder(recorder, this, null, width, height, live);
            new AudioEncoder(recorder, this, live, bluetoothMic ? 1 : 0);
            recorder.prepare(AvcSettings.bitRate, AvcSettings.frameRate, rtmp != null ? rtmp.muxer : null);
            recorder.startRecording();
        } catch (IOException e) {
            Log.e(TAG, "startRecording:", e);
            recorder = null;
        }
    }

    private void endRecording() {
        if (recorder != null) recorder.stopRecording();
        recorder = null;
        videoEncoder = null;
    }

    // Called on the camera thread from prepare, where the frame's texture and context are current.
    @Override
    public void onPrepared(MediaEncoder encoder) {
        if (encoder instanceof VideoEncoder) {
            videoEncoder = (VideoEncoder) encoder;
            videoEncoder.setEglContext(eglContext, texId);
            main.post(() -> callback.onOutputPath(encoder.getOutputPath()));
        }
    }

    @Override
    public void onStopped(MediaEncoder encoder, boolean interrupted) {
        Log.v(TAG, "stopped " + encoder.getOutputPath() + (interrupted ? " (interrupted)" : ""));
    }

    private void startGl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        texId = GlDrawer.initTex();
        texture = new SurfaceTexture(texId);
        texture.setDefaultBufferSize(width, height);
        textureSurface = new Surface(texture);
    }

    private Bitmap frame() {
        if (frame == null) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] row = new int[width];
            for (int x = 0; x < width; x++) {
                row[x] = BARS[(mirror ? width - 1 - x : x) * BARS.length / width];
            }
            for (int y = 0; y < height; y++) {
                frame.setPixels(row, 0, width, 0, y, width, 1);
            }
        }
        return frame;
    }

    private void drawFrame() {
        for (Surface surface : surfaces) draw(surface);
        if (videoEncoder != null) {
            draw(textureSurface);
            texture.updateTexImage();
            texture.getTransformMatrix(texMatrix);
            videoEncoder.onFrameAvailable(texMatrix, mvpMatrix);
        }
        camera.postDelayed(drawLoop, FRAME_MS);
    }

    private void draw(Surface surface) {
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(frame(), null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        surface.unlockCanvasAndPost(canvas);
    }

    // One publishing link; events of a link that was stopped or replaced are not reported.
    private class RtmpLink implements RtmpEventHandler.Listener {
        final Muxer muxer = new Muxer(new RtmpEventHandler(this));
        boolean connected;

        @Override
        public void onRtmpConnected(String msg) {
            connected = true;
            if (this == rtmp) callback.onRTMPConnect();
        }

        // A link that never came up failed; one that was up and dropped terminated.
        @Override
        public void onRtmpDisconnected() {
            if (connected && this == rtmp) callback.onRTMPTerminate();
        }

        @Override
        public void onRtmpSocketException(SocketException e) {
            onRtmpIOException(e);
        }

        @Override
        public void onRtmpIOException(IOException e) {
            if (!connected && this == rtmp) callback.onRTMPFail();
        }

        @Override
        public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
            if (this == rtmp) callback.onRTMPFail();
        }

        @Override
        public void onRtmpIllegalStateException(IllegalStateException e) {
            onRtmpIOException(null);
        }

        @Override
        public void onRtmpConnecting(String msg) {
        }

        @Override
        public void onRtmpVideoStreaming() {
        }

        @Override
        public void onRtmpAudioStreaming() {
        }

        @Override
        public void onRtmpStopped() {
        }

        @Override
        public void onRtmpVideoFpsChanged(double fps) {
        }

        @Override
        public void onRtmpVideoBitrateChanged(double bitrate) {
        }

        @Override
        public void onRtmpAudioBitrateChanged(double bitrate) {
        }
    }
}

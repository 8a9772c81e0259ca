/*
 * Runs a screen recording as a service, with a stop control drawn over other apps. onStartCommand
 * turns the consent result into a MediaProjection, shows the control and calls startRecording.
 * startRecording opens the live output the channel asks for (an RtspClient for "RTSP", an RTMP
 * Muxer for other live channels), builds a Recorder with a ScreenEncoder and an audio encoder, and
 * starts them. Each way out (a tap on the control, the system ending the capture, a live failure
 * or a start error) goes through stopSelf, and onDestroy then stops the recorder, the live
 * outputs, the projection and the overlay.
 */
package com.serenegiant.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.serenegiant.activity.common.HostAddressResolver;
import com.serenegiant.encoder.AudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.Recorder;
import com.serenegiant.encoder.RtmpAudioEncoder;
import com.serenegiant.encoder.ScreenEncoder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;

import live.rtmp.core.handler.RtmpEventHandler;
import media.publish.flv.Muxer;
import stream.avc.config.AvcSettings;
import stream.avc.config.params.AvcParams;
import stream.avc.config.source.AvcConfigSource;
import streaming.rtsp.core.client.RtspClient;

/**
 * Records the screen, with the microphone, while a floating control shows over other apps; a tap on
 * the control stops it. Started with the screen capture consent (EXTRA_RESULT_CODE and the result's
 * extras), menu_key_channel and, for live, menu_key_live and menu_key_url: "Record" keeps the MP4
 * only, "RTSP" also sends the video to the URL over RTSP, any other channel (RTMP, Afreeca TV)
 * publishes video and sound to it over RTMP.
 */
public class FloatingService extends Service implements MediaEncoder.RecorderCallback, RtmpEventHandler.Listener {

    private static final String TAG = "FloatingService";

    /**
     * Main-thread handler: it runs the projection's stop callback and the RTSP failure handling,
     * which shows a toast and stops the service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private View floatingView;
    private MediaProjection mediaProjection;
    private Recorder recorder;
    private Muxer muxer;
    private RtspClient rtspClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while recording is ignored: one recording at a time.
        if (recorder != null) return START_NOT_STICKY;
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A missing EXTRA_RESULT_CODE reads as 0; the intent itself carries the consent result's
        // extras.
        mediaProjection = projectionManager.getMediaProjection(intent.getIntExtra("EXTRA_RESULT_CODE", 0), intent);
        // When the system ends the capture, the recording ends with it.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSelf();
            }
        }, handler);
        showFloatingView();
        startRecording(intent.getStringExtra("menu_key_channel"), intent.getBooleanExtra("menu_key_live", false),
                intent.getStringExtra("menu_key_url"));
        return START_NOT_STICKY;
    }

    private void showFloatingView() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Anchors the control at the top-left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(floatingView, params);
        // A tap ends the service, and onDestroy then ends the recording.
        floatingView.findViewById(R.id.bt_floating_stop).setOnClickListener(v -> stopSelf());
    }

    private void startRecording(String channel, boolean live, String url) {
        // Clearing the low bit below rounds an odd size down, so a width of 1081 becomes 1080.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The encoder takes even sizes.
        int width = metrics.widthPixels & ~1, height = metrics.heightPixels & ~1;
        try {
            // Only a live "RTSP" channel uses RTSP; other live channels go to RTMP, and without
            // live only the MP4 is written.
            if (live && "RTSP".equals(channel)) {
                // A malformed URL throws here, and the catch below turns that into stopping the
                // service.
                URI uri = new URI(url);
                // The SDP carries the encoder's SPS and PPS for this size.
                AvcConfigSource config = AvcConfigSource.create(LooknTellApp.getPrefStore(), width, height);
                AvcParams avcParams = new AvcParams(config.getSpsData(), config.getPpsData());
                // The RTSP side reads these statics for its SDP, so they are set before the client
                // starts.
                AvcSettings.profileLevel = avcParams.getProfileLevel();
                AvcSettings.sps = avcParams.getSps();
                AvcSettings.pps = avcParams.getPps();
                // The host is looked up off the main thread.
                String address = new HostAddressResolver(uri.getHost()).execute().get();
                // get() on the line above blocks this call until the lookup finishes, and the
                // resolved string is turned into the InetAddress kept in AvcSettings.
                AvcSettings.address = InetAddress.getByName(address);
                rtspClient = new RtspClient();
                rtspClient.setDestination(address, uri.getPort() < 0 ? 554 : uri.getPort());
                rtspClient.setPath(uri.getPath());
                // The failure is posted so that onLiveFailed, with its toast and stopSelf, runs on
                // the main thread whatever thread reports it.
                rtspClient.setListener((message, e) -> handler.post(this::onLiveFailed));
                rtspClient.start();
            } else if (live) {
                // The Muxer reports connection events back to this service through the
                // RtmpEventHandler listener.
                muxer = new Muxer(new RtmpEventHandler(this));
                muxer.setVideoResolution(width, height);
                muxer.start(url);
            }
            // The encoders are not stored here; Recorder prepares and starts the ones registered
            // with it.
            recorder = new Recorder(".mp4");
            new ScreenEncoder(width, height, recorder, this, mediaProjection, live);
            // With RTMP the audio is AAC at 44.1 kHz and always live; otherwise the audio's live
            // flag follows the video's.
            if (muxer != null) {
                new RtmpAudioEncoder(recorder, this, true, 0);
            } else {
                new AudioEncoder(recorder, this, live, 0);
            }
            // Null rates take AvcSettings' bit rate and frame rate (2000000 and 30 as
            // initialized); the muxer is null unless the channel is RTMP.
            recorder.prepare(null, null, muxer);
            recorder.startRecording();
        } catch (Exception e) {
            // Any failure, from a bad URL to a codec or file error, is logged and ends the
            // service.
            Log.e(TAG, "startRecording:", e);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // stopRecording only asks the encoders to finish; Recorder closes the file once the last
        // one has drained.
        if (recorder != null) recorder.stopRecording();
        if (muxer != null) muxer.stop();
        // Each step is guarded because a failed start can leave any of these null.
        if (rtspClient != null) rtspClient.stop();
        if (mediaProjection != null) mediaProjection.stop();
        if (floatingView != null) windowManager.removeView(floatingView);
        super.onDestroy();
    }

    /** The live server could not be reached or dropped the stream. */
    private void onLiveFailed() {
        // The same message is shown for RTSP failures.
        Toast.makeText(this, R.string.fb_rtmp_connect_fail, Toast.LENGTH_SHORT).show();
        stopSelf();
    }

    @Override
    public void onPrepared(MediaEncoder encoder) {
    }

    @Override
    public void onStopped(MediaEncoder encoder, boolean interrupted) {
        // interrupted is true when the encoder was interrupted or the MP4 could not be finished.
        Log.v(TAG, "stopped " + encoder.getOutputPath() + (interrupted ? " (interrupted)" : ""));
    }

    /**
     * Connection progress and rate reports are not acted on; only the exception callbacks below
     * stop the service.
     */
    @Override
    public void onRtmpConnecting(String msg) {
    }

    @Override
    public void onRtmpConnected(String msg) {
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
    public void onRtmpDisconnected() {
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

    /**
     * Each RTMP exception is treated as a lost live stream and ends the recording too.
     */
    @Override
    public void onRtmpSocketException(SocketException e) {
        onLiveFailed();
    }

    @Override
    public void onRtmpIOException(IOException e) {
        onLiveFailed();
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        onLiveFailed();
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        onLiveFailed();
    }
}

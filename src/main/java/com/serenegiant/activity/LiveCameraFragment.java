/*
 * Publishes the camera stream through an RtspClient or an FLV Muxer, choosing the transport from
 * the channel argument read in onCreateView before the parent view is built. startStreaming stops
 * any running recorder, then starts the send and a new recording, and stopStreaming stops the send
 * and then the recording. Transport failures come back as message 305 on the inherited handler
 * after 100 ms: RTSP reports through rtspListener, and the muxer reports through the RTMP socket
 * and IO callbacks. The remaining RTMP callbacks are empty or only log.
 */
package com.serenegiant.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.serenegiant.activity.common.HostAddressResolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import live.rtmp.core.handler.RtmpEventHandler;
import media.publish.flv.Muxer;
import stream.avc.config.AvcSettings;
import streaming.rtsp.core.client.RtspClient;

/**
 * Streams over RTSP or through the FLV muxer, chosen from the channel argument. A dropped link stops
 * the send and its recording; both start again once the network is back.
 */
public class LiveCameraFragment extends CameraFragment implements RtmpEventHandler.Listener  {
    /**
     * startSending creates only one of sender and muxer, chosen by sourceType, and stopSending
     * clears whichever one exists.
     */
    private RtspClient sender = null;
    private Muxer muxer = null;
    // 1: send over RTSP, 0: send through the muxer
    private int sourceType = 0;


    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
    }

    @Override
    public void onRtmpAudioStreaming() {
    }

    /**
     * Returns null until startSending runs in muxer mode, and null again after stopSending.
     */
    @Override
    public Muxer getMuxer() {
        return muxer;
    }


    @Override
    public void startStreaming() {
        // A recording that is still running is stopped first, so the new recording starts together
        // with the send.
        if (recorder != null)
            recorder.stopRecording();
        startSending();
        startRecording();
    }

    @Override
    public void startSending() {
        // RTSP: the URL host is resolved and the port defaults to 1935 when the URL gives none.
        // A URL that does not parse or a host that does not resolve goes to rtspListener as a
        // failed connection. The client is created only once, so a call while sender exists does
        // nothing.
        if (sourceType == 1) {
            URI uri = null;
            String url = "";
            try {
                uri = new URI(outputName);
                HostAddressResolver resolver = new HostAddressResolver(uri.getHost());
                url = resolver.execute().get();
            } catch (URISyntaxException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            if (url.isEmpty()) {
                rtspListener.onRtspUpdate(0, null);
                return;
            }
            // url is non-empty only when the URI parsed, so uri is set at this point.
            Log.v("LiveCameraFragment", "startSending URL:" + url + "/" + uri.getPort() + "/" + uri.getPath());
            if (sender == null) {
                sender = new RtspClient();
                sender.setDestination(url, uri.getPort() == -1 ? 1935 : uri.getPort());
                sender.setPath(uri.getPath());
                sender.setListener(rtspListener);
                sender.start();
                try {
                    // After a 500 ms pause, the resolved address is also written to the static
                    // AvcSettings.address; an interrupt or a failed lookup is only printed, and
                    // the client keeps running.
                    Thread.sleep(500);
                    AvcSettings.address = InetAddress.getByName(url);
                } catch (InterruptedException | UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        } else if(sourceType == 0) {
            // The muxer is sized to the camera view's current video dimensions right after it
            // starts; calling again while it exists changes nothing.
            if (muxer == null) {
                muxer = new Muxer(new RtmpEventHandler(this));
                muxer.start(outputName);
                muxer.setVideoResolution(cameraView.getVideoWidth(), cameraView.getVideoHeight());
            }
        }
    }

    @Override
    public void stopStreaming() {
        stopSending(); // Clean up
        stopRecording();
    }

    @Override
    public void stopSending() {
        // Each transport is checked and set back to null, so the next startSending builds a new
        // one.
        if (sender != null) {
            sender.stop();
            sender = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold menu_key_channel and menu_key_url, because a switch on a null
        // channel string throws.
        channelName = getArguments().getString("menu_key_channel");
        outputName = getArguments().getString("menu_key_url");
        recordState = 6;
        // Only "RTSP" selects the RTSP client; "RTMP", "Afreeca TV" and any other name use the
        // muxer.
        switch (channelName) {
            case "RTSP":
                sourceType = 1;
                break;
            case "RTMP":
                sourceType = 0;
                break;
            case "Afreeca TV":
                sourceType = 0;
                break;
            default:
                sourceType = 0;
                break;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRtmpConnected(String url) {
    }

    @Override
    public void onRtmpVideoStreaming() {
    }

    @Override
    public void onRtmpConnecting(final String msg) {

    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
        Log.i("LiveCameraFragment", String.format("Output Fps: %f", fps));
    }

    @Override
    public void onRtmpDisconnected() {
    }

    @Override
    public void onRtmpStopped() {
    }

    @Override
    public void onRtmpIOException(IOException e) {
        // IO and socket failures post message 305 after 100 ms, the same message rtspListener
        // posts, while argument and state exceptions are only logged.
        handler.sendEmptyMessageDelayed(305, 100);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        Log.e("LiveCameraFragment", "onRtmpIllegalArgumentException:  " + e.getMessage());
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        Log.e("LiveCameraFragment", "onRtmpIllegalStateException:  " + e.getMessage());
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        handler.sendEmptyMessageDelayed(305, 100);
    }

    /**
     * This is a field initializer, so the listener exists as soon as the fragment is constructed
     * and before startSending passes it to the client.
     */
    public RtspClient.Listener rtspListener = new LiveRtspListener(this);
}

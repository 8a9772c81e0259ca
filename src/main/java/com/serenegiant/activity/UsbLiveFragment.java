package com.serenegiant.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmeto.lookntell.LooknTellApp;
import com.serenegiant.activity.common.DeviceChecks;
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
import stream.avc.config.params.AvcParams;
import stream.avc.config.source.AvcConfigSource;
import streaming.rtsp.core.client.RtspClient;

/**
 * A live-streaming variant of the USB camera fragment that sends the camera or the screen over
 * RTSP or RTMP. onCreateView reads the channel key and stream URL from the arguments, sets
 * recordState to 6, and picks streamType 1 for "RTSP" and 0 for any other key. Each start, restart
 * and stop method branches on that value. Camera sending goes through cameraClient, while screen
 * sending owns an RtspClient or a Muxer that lasts until stopScreenSending releases it. RTMP
 * events reach this class as the Muxer handler's listener, and RTSP events reach rtspListener.
 */
public class UsbLiveFragment extends CameraUsbFragment
        implements RtmpEventHandler.Listener {

    /**
     * Created only by the RTSP screen path and cleared by stopScreenSending; non-null means a
     * screen session is open.
     */
    private RtspClient rtspClient = null;
    private Muxer muxer = null;
    private String rtspUrl = null;
    /**
     * 1 selects RTSP and 0 selects RTMP. onCreateView must set it before any sending starts; until
     * then it defaults to RTMP.
     */
    private int streamType = 0;

    @Override
    public void restartCameraSending() {
        // Each stream type has its own restart call on cameraClient, and a null client makes this
        // a no-op.
        if (streamType == 1) {
            if (cameraClient != null) {
                cameraClient.restartSending();
            }
        } else if (streamType == 0) {
            if (cameraClient != null) {
                cameraClient.restartRtmpSending();
            }
        }
    }

    @Override
    public void startCameraSending() {
        if (cameraClient != null) {
            if (streamType == 1) {

                // The flag passed is true only when a Bluetooth device is paired and A2DP is on.
                // audioManager must be non-null when this runs.
                cameraClient.startSending(rtspUrl, (DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn()));

            } else if (streamType == 0) {

                // The RTMP path sends to streamUrl, not to rtspUrl.
                cameraClient.startRtmpSending(streamUrl, DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn());

            }
        }
    }

    @Override
    public void startScreenSending() {
        if (streamType == 1) {
            // The host is resolved through HostAddressResolver, and get() blocks until it
            // finishes. If parsing or resolution fails, client_url stays empty, and the failure
            // goes to rtspListener as a failed connection.
            URI mURL = null;
            String client_url = "";
            try {
                mURL = new URI(streamUrl);
                client_url = new HostAddressResolver(mURL.getHost()).execute().get();
            } catch (URISyntaxException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            if (client_url.isEmpty()) {
                rtspListener.onRtspUpdate(0, null);
                return;
            }
            // mURL is non-null here, because client_url can only be non-empty if the URI parsed.
            Log.v("LiveCameraUSBFragment","startSending URL:"+client_url+"/"+mURL.getPort()+"/"+mURL.getPath());
            // The null check stops repeat calls from opening a second session. Only
            // stopScreenSending clears rtspClient.
            if (rtspClient == null) {
                // The SDP carries the SPS and PPS of the screen's encoder at the preview size.
                final AvcConfigSource config = AvcConfigSource.create(LooknTellApp.getPrefStore(), previewWidth, previewHeight);
                final AvcParams params = new AvcParams(config.getSpsData(), config.getPpsData());
                // These are static AvcSettings fields shared across the process. They are written
                // before the client is created and started.
                AvcSettings.profileLevel = params.getProfileLevel();
                AvcSettings.sps = params.getSps();
                AvcSettings.pps = params.getPps();
                rtspClient = new RtspClient();
                // getPort() returns -1 when the stream URL names no port, and that value is passed
                // on as is.
                rtspClient.setDestination(client_url, mURL.getPort());
                rtspClient.setPath(mURL.getPath());
                rtspClient.setListener(rtspListener);
                rtspClient.start();
                try {
                    // Waits 500 ms after start before the resolved address is stored in
                    // AvcSettings.
                    Thread.sleep(500);
                    AvcSettings.address = InetAddress.getByName(client_url);
                } catch (InterruptedException | UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        } else if (streamType == 0) {

            // At most one muxer exists until stopScreenSending sets it back to null.
            if (muxer == null) {
                // This fragment is the RtmpEventHandler listener, so the onRtmp callbacks below
                // receive this muxer's events. It is started on streamUrl first, then given the
                // preview size.
                muxer = new Muxer(new RtmpEventHandler(this));
                muxer.start(streamUrl);
                muxer.setVideoResolution(previewWidth, previewHeight);
            }
        }
    }

    @Override
    public Muxer getMuxer() {
        // Null unless the RTMP screen path has started and not yet been stopped.
        return muxer;
    }

    @Override
    public void onCameraSendingLost() {

    }

    @Override
    public void stopCameraSending() {
        // For RTSP, cameraClient.stopRecording is the call that ends camera sending; for RTMP it
        // is stopRtmpSending.
        if (streamType == 1) {
            if (cameraClient != null) {
                cameraClient.stopRecording();
            }
        } else if (streamType == 0) {
            if (cameraClient != null) {
                cameraClient.stopRtmpSending();
            }
        }
    }

    @Override
    public void stopScreenSending() {
        // Stops and drops both screen senders whatever streamType is, so the next
        // startScreenSending builds fresh ones.
        if (rtspClient != null) {
            rtspClient.stop();
            rtspClient = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer = null;
        }
    }

    @Override
    public void onRtmpConnecting(String s) {

    }

    @Override
    public void onRtmpConnected(String s) {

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

        // Only the fps callback logs; %f prints six decimal places.
        Log.i("LiveCameraUSBFragment", String.format("Output Fps: %f", fps));
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        // Socket and I/O failures both post the same message to uiHandler 100 ms later, and
        // uiHandler decides what follows.
        uiHandler.sendEmptyMessageDelayed(305, 100);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        uiHandler.sendEmptyMessageDelayed(305, 100);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        // Argument and state errors are only logged, with no retry message posted.
        Log.e("LiveCameraUSBFragment", "onRtmpIllegalArgumentException:  "+e.getMessage());
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        Log.e("LiveCameraUSBFragment", "onRtmpIllegalStateException:  "+e.getMessage());
    }

    /**
     * Built in a field initializer with the fragment itself, so the listener is tied to this
     * instance from construction.
     */
    public RtspClient.Listener rtspListener = new RtspRetryListener(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // channelKey must be non-null, because a switch on a null String throws
        // NullPointerException.
        channelKey = getArguments().getString("menu_key_channel");
        streamUrl = getArguments().getString("menu_key_url");
        // Live sessions open in state 6, from which the send button can start a session.
        recordState = 6;

        switch (channelKey) {
            case "RTSP":
                streamType = 1;
                rtspUrl  = "rtsp://" + AvcSettings.username + ":" + AvcSettings.password + "@" + streamUrl.replaceFirst("rtsp://","");
                break;
            case "RTMP":
            case "Afreeca TV":
            // Both listed keys and any unknown key use RTMP.
            default:
                streamType = 0;
                break;
        }

        return super.onCreateView(inflater, container, savedInstanceState);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

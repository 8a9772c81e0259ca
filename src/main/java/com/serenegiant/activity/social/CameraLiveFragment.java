/*
 * Drives a camera live-streaming and recording screen. onCreateView inflates the layout, restores
 * the resolution and microphone settings from the app's preference store, and wires the buttons,
 * spinners, comment list and map, while the integer liveState records which controls apply.
 * startRecording and stopRecording move liveState between the pairs 6/7 and 8/10, show or hide
 * controls, build a Recorder with a video encoder and an optional audio encoder, and post or
 * remove handler message 301. A granted screen-capture result (request 777) switches to state 8,
 * binds LocationService and prepares a route polyline; fetchLocationName then reads the service's
 * LocationInfo to sum distance, set the map zoom and extend the route. The lifecycle callbacks
 * forward to the MapView and CameraGLView, and onPause stops recording in states 1, 5, 7 and 10.
 */
package com.serenegiant.activity.social;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.base.permission.PermissionHelper;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.location.GpsTracker;
import com.belmeto.lookntell.location.LocationInfo;
import com.belmeto.lookntell.location.LocationService;
import com.belmeto.lookntell.location.LocationTag;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.serenegiant.activity.common.CameraGLView;
import com.serenegiant.activity.common.DeviceChecks;
import com.serenegiant.activity.common.ExitController;
import com.serenegiant.activity.common.MessageAdapter;

import com.serenegiant.encoder.RtmpAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.Recorder;
import com.serenegiant.encoder.VideoEncoder;
import media.publish.flv.Muxer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraLiveFragment extends Fragment implements TextToSpeech.OnInitListener, LocationTag, OnMapReadyCallback {
    /**
     * Set from getActivity() in onCreateView and used as the Context for system services, receiver
     * registration and permission checks, so it is null until the view has been created.
     */
    public Context activity;
    public Spinner latencySpinner;
    public CameraGLView cameraView;
    ImageButton sendButton;
    ImageButton micButton;
    ImageButton lockButton;
    ImageButton shareButton;
    ImageButton resolutionButton;
    ImageButton pauseButton;
    ImageButton readyButton;
    ImageButton captureButton;
    ImageButton previewButton;
    ImageButton arModeButton;
    ImageButton normalModeButton;
    private ImageView channelLogo;
    RelativeLayout previewLayout;
    RelativeLayout reconnectLayout;
    RelativeLayout screenViewLayout;
    LinearLayout modeLayout;
    ImageView logoImage;
    TextView timeText;
    TextView lapTimeText;
    TextView dateText;
    protected TextView visitorText;
    LinearLayout screenDescriptionLayout;
    private LinearLayout visitorLayout;
    public Spinner privacySpinner;
    public String channel;
    EditText titleEdit;
    ImageButton ttsButton;
    ListView commentList;
    private RelativeLayout commentLayout;
    public String shareUrl;
    TextView commentVisibleText;
    ImageView commentVisibleIcon;
    protected MessageAdapter commentAdapter;
    /**
     * Static, so this value is shared by every instance of the fragment and outlives it;
     * updateLocationNames writes the latitude text here and the longitude text into
     * locationAddress.
     */
    public static String locationName;
    public static String locationAddress;
    /**
     * Static coordinates written by initLocationAndRoute from the last GPS fix or fixed defaults,
     * and again by fetchLocationName on the first fix.
     */
    public static double latitude;
    public static double longitude;
    private GoogleMap googleMap;
    private MapView mapView;
    public AudioManager audioManager;
    protected TextToSpeech tts;
    /**
     * Static flag. Nothing in this class sets it back to true, so only the first fetchLocationName
     * call across all instances records the position and jumps the camera.
     */
    private static boolean firstLocationFix = true;
    /**
     * startLocationService binds the service only while this is null and serviceBound is false.
     */
    private LocationService.LocationCallback locationListener = null;
    private GpsTracker locationTracker = null;
    LocationService locationService = null;
    Polyline routePolyline = null;
    LocationInfo locationInfo;
    /**
     * Created by initLocationAndRoute and cleared by releaseLocation. startRecording adds a
     * polyline from it when leaving state 8, and fetchLocationName appends points only while it is
     * non-null.
     */
    private PolylineOptions polylineOptions = null;
    public MediaProjection mediaProjection = null;
    /**
     * Holds the boolean returned by bindService. It guards unbindService in onDestroy and
     * releaseLocation, and releaseLocation resets it to false.
     */
    private boolean serviceBound = false;
    private TextView speedText;
    private TextView distanceText;
    /**
     * Running distance in kilometres. It is reset to zero when a recording starts from state 8 and
     * is increased by fetchLocationName.
     */
    private double distanceKm;
    protected int resolutionIndex = 0;
    /**
     * Reset to 0 each time startRecording gets the recorder started.
     */
    long recordStartTime = 0;
    /**
     * Passed to applyLockState on every onResume, so the lock choice is reapplied after the screen
     * returns.
     */
    boolean controlsUnlocked = true;
    boolean micMuted = false;
    /**
     * When true, the next onResume clears it and posts message 303 after 500 ms instead of
     * resuming cameraView directly.
     */
    boolean resumePending = false;
    public Recorder recorder;
    private ImageButton endButton;
    MediaProjectionManager projectionManager;
    public int videoWidth = 1280;
    public int videoHeight = 720;
    /**
     * Screen state held as a plain integer. It starts at 6. startRecording moves it from 6 to 7 or
     * from 8 to 10, stopRecording moves it back, and a granted screen-capture result sets it to 8.
     */
    public int liveState = 6;
    private String[] latencyOptions;
    private String[] privacyOptions;
    ExitController exitController;
    public int savedMode = 0;
    private int pendingMode = 0;

    /**
     * Loaded from the live_tts_onoff preference in onCreateView; when true, the TTS button starts
     * with the cam_tts_nor image.
     */
    protected boolean ttsEnabled = false;

    public CameraLiveFragment() {
    }

    /**
     * Empty in this class, as are the other live hooks that follow. Of these hooks, this class
     * itself calls only onLiveStopped and getLiveMuxer.
     */
    protected void createLiveEvent(String title, int privacyIndex, int latencyIndex) {

    }

    protected void cancelLiveEvent() {

    }

    /**
     * Its result is the third argument that startRecording passes to recorder.prepare.
     */
    protected Muxer getLiveMuxer() {
        return null;
    }

    protected void restartLive() {

    }

    protected void startLive() {

    }

    protected void stopLiveOnNetworkError() {

    }

    /**
     * onPause calls this before stopRecording when liveState is 7 or 10, so an override still sees
     * the live state before it is reset.
     */
    protected void onLiveStopped() {

    }

    /**
     * Handles request 777. Any result other than RESULT_OK is logged, and the method returns
     * without calling super. On success it binds location, forces the 1280x720 setting (index 0,
     * also saved), switches to state 8 with the lock, mic and resolution buttons hidden, and then
     * takes the MediaProjection. Other request codes go straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 777) {
            if (resultCode != Activity.RESULT_OK) {
                Log.e("CameraLiveFragment", "REQUEST_CODE : FAIL ");
                return;
            }
            // startLocationService runs initLocationAndRoute, which creates polylineOptions before
            // startRecording, entered from state 8, calls addPolyline with it.
            startLocationService();
            resolutionIndex = 0;
            resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
            videoWidth = 1280;
            videoHeight = 720;
            // Saving index 0 makes the next onCreateView restore the same 1280x720 size.
            LooknTellApp.getPrefStore().putInt("camera_resolution", resolutionIndex);
            cameraView.setVideoSize(videoWidth, videoHeight);

            // liveState becomes 8 even when getMediaProjection below returns null.
            liveState = 8;
            lockButton.setVisibility(View.GONE);
            micButton.setVisibility(View.GONE);
            resolutionButton.setVisibility(View.GONE);
            screenDescriptionLayout.setVisibility(View.VISIBLE);
            arModeButton.setImageResource(R.drawable.cam_mode02_sel);
            normalModeButton.setImageResource(R.drawable.cam_mode01_nor);
            // The projection is handed to VideoEncoder in startRecording and stopped in onDestroy.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The argument lookup below needs getArguments() to be non-null and to hold
        // menu_key_channel; a switch on a null String throws NullPointerException.
        activity = getActivity();

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Shuts down any earlier engine before a new one is created; onInit receives the new
        // instance's status.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(activity, this);
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Registered for battery-changed and USB-attached broadcasts; onDestroy unregisters it.
        activity.registerReceiver(deviceEventReceiver, ifilter);
        channel = this.getArguments().getString("menu_key_channel");
        // Maps the stored index to a size: 0 gives 1280x720, 1 gives 1920x1080 and 2 gives
        // 640x480. Any other value keeps the field defaults of 1280x720.
        resolutionIndex = LooknTellApp.getPrefStore().getInt("camera_resolution");
        if (resolutionIndex == 2) {
            videoWidth = 640;
            videoHeight = 480;
        } else if (resolutionIndex == 0) {
            videoWidth = 1280;
            videoHeight = 720;
        } else if (resolutionIndex == 1) {
            videoWidth = 1920;
            videoHeight = 1080;
        }
        micMuted = LooknTellApp.getPrefStore().getBoolean("camera_mic_mute", false);
        View rootView = inflater.inflate(R.layout.fragment_live_main, container, false);

        cameraView = (CameraGLView) rootView.findViewById(R.id.cameraView);
        cameraView.setVideoSize(videoWidth, videoHeight);
        cameraView.setScaleMode(1);

        channelLogo = (ImageView) rootView.findViewById(R.id.image_channel);

        // A channel other than Youtube or Facebook falls back to the YouTube logo.
        switch (channel) {
            case "Youtube":
                channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_youtube));
                break;
            case "Facebook":
                channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_facebook));
                break;
            default:
                channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_youtube));
                break;
        }
        channelLogo.setVisibility(View.VISIBLE);
        previewLayout = (RelativeLayout) rootView.findViewById(R.id.rl_preview);
        previewLayout.setVisibility(View.VISIBLE);
        reconnectLayout = (RelativeLayout) rootView.findViewById(R.id.rl_live_reconnect);
        reconnectLayout.setVisibility(View.GONE);
        screenViewLayout = (RelativeLayout) rootView.findViewById(R.id.rl_screen_view);
        screenDescriptionLayout = (LinearLayout) rootView.findViewById(R.id.screen_description_layout);
        modeLayout = (LinearLayout) rootView.findViewById(R.id.mode_layout);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);

        lockButton = (ImageButton) rootView.findViewById(R.id.ib_lock);
        lockButton.setOnClickListener(buttonClickListener);
        // Most controls start disabled here; onResume later passes true to setControlsEnabled.
        lockButton.setEnabled(false);

        shareButton = (ImageButton) rootView.findViewById(R.id.ib_share);
        shareButton.setOnClickListener(buttonClickListener);
        shareButton.setEnabled(false);

        micButton = (ImageButton) rootView.findViewById(R.id.ib_mic);
        micButton.setOnClickListener(buttonClickListener);
        // Only the muted image is set; when not muted, the button keeps the image from the layout.
        if (micMuted) {
            micButton.setImageResource(R.drawable.cam_left03_sel02);
        }
        micButton.setEnabled(false);

        resolutionButton = (ImageButton) rootView.findViewById(R.id.ib_resolution);
        resolutionButton.setOnClickListener(buttonClickListener);
        // The same index-to-image mapping as the size mapping above: 2, 0 and 1 select images 01,
        // 02 and 03.
        if (resolutionIndex == 2) {
            resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
        } else if (resolutionIndex == 0) {
            resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
        } else if (resolutionIndex == 1) {
            resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
        }
        resolutionButton.setEnabled(false);

        pauseButton = (ImageButton) rootView.findViewById(R.id.ib_pause);
        pauseButton.setOnClickListener(buttonClickListener);
        pauseButton.setEnabled(false);

        readyButton = (ImageButton) rootView.findViewById(R.id.ib_ready);
        readyButton.setOnClickListener(buttonClickListener);
        readyButton.setEnabled(false);

        sendButton = (ImageButton) rootView.findViewById(R.id.ib_send);
        sendButton.setOnClickListener(buttonClickListener);
        sendButton.setEnabled(false);

        captureButton = (ImageButton) rootView.findViewById(R.id.ib_capture);
        captureButton.setOnClickListener(buttonClickListener);
        captureButton.setEnabled(false);

        arModeButton = (ImageButton) rootView.findViewById(R.id.ib_ar_mode);
        arModeButton.setOnClickListener(buttonClickListener);

        normalModeButton = (ImageButton) rootView.findViewById(R.id.ib_normal_mode);
        normalModeButton.setOnClickListener(buttonClickListener);
        normalModeButton.setImageResource(R.drawable.cam_mode01_sel);

        previewButton = (ImageButton) rootView.findViewById(R.id.ib_preview);
        previewButton.setOnClickListener(buttonClickListener);
        previewButton.setEnabled(false);

        endButton = (ImageButton) rootView.findViewById(R.id.bt_live_end);
        endButton.setOnClickListener(buttonClickListener);
        endButton.setOnClickListener(new ShowControlsClickListener(this));

        logoImage = (ImageView) rootView.findViewById(R.id.iv_logo);
        logoImage.setOnTouchListener(new CameraTouchListener(this));

        exitController = new ExitController(getActivity(), this);

        // Focus in touch mode lets the root view receive the key events handled by
        // CameraKeyListener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new CameraKeyListener(this));

        // liveState is 6 on a fresh instance, so this block applies only when an instance that
        // already reached state 11 recreates its view.
        if (liveState == 11) {
            readyButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
            modeLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
        }

        titleEdit = (EditText) rootView.findViewById(R.id.et_live_title);
        // The title is the live_streaming_title format filled with the stored youtube_name
        // preference, and the cursor is placed at its end.
        titleEdit.setText(String.format(getString(R.string.live_streaming_title), LooknTellApp.getPrefStore().getString("youtube_name")));
        titleEdit.setSelection(titleEdit.getText().length());

        latencyOptions = getResources().getStringArray(R.array.array_youtube_latency);
        latencySpinner = (Spinner) rootView.findViewById(R.id.sp_live_latency);
        LatencyAdapter latencyAdapter = new LatencyAdapter(getContext(), R.layout.live_privacy_list_item, latencyOptions);
        latencySpinner.setAdapter(latencyAdapter);
        // The adapters read latencyOptions and privacyOptions by position, so these initial
        // selections index the same arrays.
        latencySpinner.setSelection(2);

        privacyOptions = getResources().getStringArray(R.array.array_youtube_privacy);
        privacySpinner = (Spinner) rootView.findViewById(R.id.sp_live_privacy);
        PrivacyAdapter privacyAdapter = new PrivacyAdapter(getContext(), R.layout.live_privacy_list_item, privacyOptions);
        privacySpinner.setAdapter(privacyAdapter);
        privacySpinner.setSelection(0);

        visitorText = (TextView) rootView.findViewById(R.id.tv_visitor);
        visitorLayout = (LinearLayout) rootView.findViewById(R.id.ll_visitor);

        ttsEnabled = LooknTellApp.getPrefStore().getBoolean("live_tts_onoff");
        ttsButton = (ImageButton) rootView.findViewById(R.id.ib_tts_onoff);
        ttsButton.setOnClickListener(buttonClickListener);
        if (ttsEnabled) {
            ttsButton.setImageResource(R.drawable.cam_tts_nor);
        }
        ttsButton.setEnabled(true);

        commentList = (ListView) rootView.findViewById(R.id.lv_fb_comment);
        commentAdapter = new MessageAdapter(activity, R.layout.activity_chat_singlemessage);

        // scroll the list to bottom when a data change notification is received and the latest item is displayed.
        commentList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        commentList.setAdapter(commentAdapter);

        commentAdapter.registerDataSetObserver(new ChatScrollObserver(this));
        commentList.setVisibility(View.GONE);

        commentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_comment);
        commentLayout.setOnClickListener(buttonClickListener);

        commentVisibleText = (TextView) rootView.findViewById(R.id.tv_comment_visible);
        commentVisibleIcon = (ImageView) rootView.findViewById(R.id.iv_comment_visiable);
        commentLayout.setVisibility(View.GONE);

        mapView = (MapView) rootView.findViewById(R.id.mapview);
        // MapView needs its lifecycle forwarded: onCreate here, then onStart, onResume, onPause
        // and onDestroy in the matching callbacks. getMapAsync delivers the map to onMapReady, and
        // googleMap stays null until then.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.setAlpha(0.5f);

        speedText = (TextView) rootView.findViewById(R.id.tv_speed);
        dateText = (TextView) rootView.findViewById(R.id.tv_date);
        lapTimeText = (TextView) rootView.findViewById(R.id.tv_laptime);
        distanceText = (TextView) rootView.findViewById(R.id.tv_distance);
        return rootView;
    }

    /**
     * Tears down in this order: pending message 303, the screen-capture projection, the TTS
     * engine, the map, the location binding and fix flag, and last the receiver registered in
     * onCreateView. unbindService throws IllegalArgumentException for a connection that is not
     * bound, and that exception is caught and ignored.
     */
    @Override
    public void onDestroy() {
        Log.v("CameraLiveFragment", "onDestroy:");
        if (messageHandler.hasMessages(303)) {
            messageHandler.removeMessages(303);
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (locationListener != null) {
            locationTracker.start();
        }
        try {
            if (serviceBound && locationServiceConnection != null)
                getActivity().unbindService(locationServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        LocationService.setGotFix(false);
        super.onDestroy();
        activity.unregisterReceiver(deviceEventReceiver);
    }

    /**
     * Called by TextToSpeech when the engine created in onCreateView is ready. It sets the
     * language to the locale of the resource configuration and only logs the outcome, with nothing
     * else recording whether setup succeeded.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(getResources().getConfiguration().locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("CameraLiveFragment", "TTS : This Language is not supported");
            } else {
                Log.e("CameraLiveFragment", "TTS : SUCCESS");
            }
        } else {
            Log.e("CameraLiveFragment", "TTS : Initilization Failed!");
        }
    }

    /**
     * In states 1, 5, 7 and 10 it stops recording and calls onLiveStopped first only for 7 and 10.
     * stopRecording maps 7 back to 6 and 10 back to 8; for 1 and 5 it resets the controls and the
     * recorder but leaves liveState unchanged.
     */
    @Override
    public void onPause() {
        Log.v("CameraLiveFragment", "onPause:");
        if (mapView != null) {
            mapView.onPause();
        }
        if (liveState == 1 || liveState == 7
                || liveState == 5 || liveState == 10) {
            if (liveState == 7 || liveState == 10) {
                onLiveStopped();
            }
            stopRecording();
        }
        cameraView.onPause();
        setControlsEnabled(false);
        super.onPause();
    }


    /**
     * super runs before the view work here. With resumePending set, the camera view is not resumed
     * directly and message 303 is posted 500 ms later instead. applyLockState then reapplies
     * controlsUnlocked without a toast.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v("CameraLiveFragment", "onResume:");
        if (mapView != null) {
            mapView.onResume();
        }
        if (resumePending) {
            resumePending = false;
            messageHandler.sendEmptyMessageDelayed(303, 500);
        } else {
            cameraView.onResume();
        }
        setControlsEnabled(true);
        applyLockState(controlsUnlocked, false);
    }

    @Override
    public void onStart() {
        Log.v("CameraLiveFragment", "onStart:");
        // Forwarded before super, the mirror of onCreate's MapView setup.
        if (mapView != null) {
            mapView.onStart();
        }
        super.onStart();
    }

    /**
     * プレビュー/録画を停止する
     */
    public void stopIfRecording() {
        // Any state other than 0 triggers a stop; stopRecording itself copes with a null recorder.
        if (liveState != 0) {
            stopRecording();
        }
    }

    /**
     * 録画を開始する
     */
    public void startRecording() {
        Log.v("CameraLiveFragment", "startRecording:");
        try {
            modeLayout.setVisibility(View.GONE);
            channelLogo.setVisibility(View.GONE);

            // From 6, the screen enters 7 and shows comments, the visitor count and the timer.
            // From 8, it enters 10 with the speed, lap, date and distance overlay reset and the
            // route polyline added. Any other state skips both branches but still builds and
            // starts the recorder.
            if (liveState == 6) {
                liveState = 7;
                shareButton.setVisibility(View.GONE);
                commentList.setVisibility(View.VISIBLE);
                commentLayout.setVisibility(View.VISIBLE);
                visitorLayout.setVisibility(View.VISIBLE);
                sendButton.setImageResource(R.drawable.cam_stop_selector);
                micButton.setVisibility(View.GONE);
                resolutionButton.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
            } else if (liveState == 8) {
                liveState = 10;
                shareButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                // distanceKm is zero here, so the speed text reads 0.0 km/h and the distance text
                // reads 0.0 Km.
                distanceKm = 00.0;
                speedText.setText(String.format("%.1f km/h", distanceKm));
                lapTimeText.setText("00:00:00");
                dateText.setText(getCurrentDate());
                distanceText.setText(String.format("%.1f", distanceKm) + " Km");

                previewButton.setVisibility(View.GONE);
                screenDescriptionLayout.setVisibility(View.GONE);
                screenViewLayout.setVisibility(View.VISIBLE);
                logoImage.setVisibility(View.VISIBLE);

                // Requires onMapReady to have set googleMap and initLocationAndRoute to have
                // created polylineOptions first.
                routePolyline = googleMap.addPolyline(polylineOptions);
                routePolyline.setVisible(true);
            }

            // The encoder instances are created with recorder and their references are not kept here.
            recorder = new Recorder(".mp4");
            // for video capturing
            new VideoEncoder(recorder, recordingCallback, mediaProjection, cameraView.getVideoWidth(), cameraView.getVideoHeight(), true);
            // for audio capturing
            if (!micMuted) {
                // The last argument is 1 when DeviceChecks reports a paired Bluetooth device and
                // A2DP audio is on, and 0 otherwise. Audio is skipped entirely when the microphone
                // is muted.
                new RtmpAudioEncoder(recorder, recordingCallback, true, DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn() ? 1 : 0);
            }

            // getLiveMuxer() returns null here; subclasses supply the streaming output.
            recorder.prepare(null, null, getLiveMuxer());
            recorder.startRecording();

            recordStartTime = 0;

            // Message 301 is first posted one second after the recorder starts; stopRecording
            // removes any that is still pending.
            messageHandler.sendEmptyMessageDelayed(301, 1000L);

        } catch (final IOException e) {
            // On IOException the same cleanup as a normal stop runs, after which the ready and
            // send buttons get the cam_start and cam_record images.
            stopRecording();
            readyButton.setImageResource(R.drawable.cam_start_selector);
            sendButton.setImageResource(R.drawable.cam_record_selector);
        }
    }

    /**
     * Can be called when nothing is recording: the state branches are skipped outside 7 and 10,
     * and recorder is checked for null.
     */
    public void stopRecording() {
        Log.v("CameraLiveFragment", "stopRecording:mMuxer=" + recorder);
        // The pending timed message is removed before the UI is reset, so the handler does not act
        // on a stopped recording.
        if (messageHandler.hasMessages(301)) {
            messageHandler.removeMessages(301);
        }

        // These controls are shown again in every state, including states that the branches below
        // leave unchanged.
        modeLayout.setVisibility(View.VISIBLE);
        channelLogo.setVisibility(View.VISIBLE);

        lockButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        micButton.setVisibility(View.VISIBLE);
        resolutionButton.setVisibility(View.VISIBLE);

        if (liveState == 7) {
            timeText.setText("00:00");
            timeText.setVisibility(View.GONE);
            commentList.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            visitorLayout.setVisibility(View.GONE);
            sendButton.setImageResource(R.drawable.cam_live_selector);
            liveState = 6;
        } else if (liveState == 10) {
            // routePolyline was added when state 10 was entered from 8, so it exists here.
            routePolyline.remove();
            screenViewLayout.setVisibility(View.GONE);
            logoImage.setVisibility(View.GONE);
            screenDescriptionLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            liveState = 8;
        }

        if (tts != null) {
            tts.stop();
        }

        // The recorder is stopped last, after the UI reset and the TTS stop. Dropping the
        // reference makes a later call skip this block.
        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
    }

    /**
     * States 1 and 2 get the preview-recording wording, and every other state gets the live
     * wording. BluetoothStopClickListener handles Yes and CancelClickListener handles No.
     */
    public void showEndDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (liveState == 1 || liveState == 2) {
            builder.setTitle(R.string.preview_record_end_title);
            builder.setMessage(R.string.preview_record_end_message);
        } else {
            builder.setTitle(R.string.live_end_title);
            builder.setMessage(R.string.live_end_message);
        }
        builder.setPositiveButton(R.string.alert_yes, new BluetoothStopClickListener(this));
        builder.setNegativeButton(R.string.alert_no, new CancelClickListener(this));
        builder.show();
    }

    /**
     * Only states 6 and 11 change anything. State 6 shows the main controls and hides the title,
     * latency and privacy form. State 11 does the reverse and sets the normal-mode button to its
     * selected image.
     */
    public void updateModeViews() {
        if (liveState == 6) {
            modeLayout.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            readyButton.setVisibility(View.GONE);
            titleEdit.setVisibility(View.GONE);
            latencySpinner.setVisibility(View.GONE);
            privacySpinner.setVisibility(View.GONE);
        } else if (liveState == 11) {
            arModeButton.setImageResource(R.drawable.cam_mode02_nor);
            normalModeButton.setImageResource(R.drawable.cam_mode01_sel);
            modeLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            screenViewLayout.setVisibility(View.GONE);
            readyButton.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.VISIBLE);
            latencySpinner.setVisibility(View.VISIBLE);
            privacySpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The closed spinner and its drop-down both use createView, which inflates a new row on every
     * call and does not reuse convertView. Each row shows latencyOptions at its position with the
     * icon hidden.
     */
    public class LatencyAdapter extends ArrayAdapter<String> {

        public LatencyAdapter(Context context, int layout, String[] array) {
            super(context, layout, array);

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent);
        }

        private View createView(int position, View convertView, ViewGroup parent) {

            View view = getLayoutInflater().inflate(R.layout.live_privacy_list_item, parent, false);
            TextView privacyLabel = (TextView) view.findViewById(R.id.tv_privacy);
            privacyLabel.setText(latencyOptions[position]);

            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setVisibility(View.GONE);

            return view;
        }
    }

    /**
     * Matched to privacyOptions by position; an entry past the third would make createView index
     * beyond this array.
     */
    private int[] privacyIcons = {R.drawable.ic_privacy01_selector, R.drawable.ic_privacy02_selector, R.drawable.ic_privacy03_selector};

    /**
     * Uses the same row layout as LatencyAdapter, but the icon is shown, taken from privacyIcons
     * at the same position.
     */
    public class PrivacyAdapter extends ArrayAdapter<String> {

        public PrivacyAdapter(Context context, int layout, String[] array) {
            super(context, layout, array);

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent);
        }

        private View createView(int position, View convertView, ViewGroup parent) {

            View view = getLayoutInflater().inflate(R.layout.live_privacy_list_item, parent, false);
            TextView privacyLabel = (TextView) view.findViewById(R.id.tv_privacy);
            privacyLabel.setText(privacyOptions[position]);

            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setImageResource(privacyIcons[position]);

            return view;
        }
    }


    /**
     * A single listener, built with this fragment, shared by most buttons and by the comment
     * layout.
     */
    public final View.OnClickListener buttonClickListener = new CameraLiveClickListener(this);

    // Handler

    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new LiveStatusHandler(this);

    /**
     * Registered in onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver deviceEventReceiver = new StatusReceiver(this);

    /**
     * Passed to each encoder that startRecording creates.
     */
    public final MediaEncoder.RecorderCallback recordingCallback = new RecorderStateListener(this);

    /**
     * Builds a new yyyy-MM-dd formatter on each call, using the default locale and time zone; the
     * result fills the date text when a state-8 recording starts.
     */
    final String getCurrentDate() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String getTime = dateFormat.format(date);
        return getTime;
    }

    /**
     * Stores the map for startRecording and fetchLocationName. The my-location button is hidden in
     * every case, whether or not the layer is enabled.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The my-location layer needs a location permission, fine or coarse.
        boolean granted = PermissionHelper.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionHelper.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        this.googleMap = googleMap;
        if (granted) this.googleMap.setMyLocationEnabled(true);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    void fetchLocationName(LocationInfo locationInfo) {
        double lat = this.locationInfo.getLatitude();
        double lon = this.locationInfo.getLongitude();
        LatLng current = new LatLng(lat, lon);
        updateLocationNames();
        // Only the first call across all instances takes this branch. It stores the position in
        // the static fields and moves the camera to zoom 13 without animation.
        if (firstLocationFix) {
            firstLocationFix = false;
            latitude = lat;
            longitude = lon;
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(current, 13)));
        }

        // Speed, distance, zoom and route updates happen only in states 4, 5 and 10.
        if (liveState == 4 || liveState == 5 || liveState == 10) {
            if (this.locationInfo != null) {
                speedText.setText(this.locationInfo.getSpeedText());
            }

            // getDistanceMoved() is treated as metres and summed into kilometres, e.g. 250 adds 0.25 to
            // distanceKm.
            distanceKm += this.locationInfo.getDistanceMoved() / 1000.0;
            distanceText.setText(String.format("%.1f", distanceKm) + " Km");

            // The zoom steps out as the trip grows: under 1 km gives 13, 1 to under 2 km gives 12,
            // 2 to under 5 km gives 11, 5 to under 10 km gives 10, and 10 km or more gives 9. For
            // example, 3.4 km uses zoom 11.
            if (distanceKm < 1) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(current, 13)));
            } else if (distanceKm >= 1 && distanceKm < 2) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(current, 12)));
            } else if (distanceKm >= 2 && distanceKm < 5) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(current, 11)));
            } else if (distanceKm >= 5 && distanceKm < 10) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(current, 10)));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(current, 9)));
            }

            // The route is extended by reading its points, appending the current position and
            // writing the whole list back with setPoints.
            if (polylineOptions != null) {
                List<LatLng> list = routePolyline.getPoints();
                list.add(current);
                routePolyline.setPoints(list);
            }
        }
    }

    /**
     * With no locationInfo, the static fields keep whatever values they held before.
     */
    private void updateLocationNames() {
        if (locationInfo != null) {
            locationName = locationInfo.getLatitudeText();
            locationAddress = locationInfo.getLongitudeText();
        }
    }

    /**
     * Reverses startLocationService. It unbinds if bound, ignoring the IllegalArgumentException,
     * and always clears serviceBound. It removes the route from the map and drops polylineOptions
     * so fetchLocationName stops extending it, then clears the service's fix flag.
     */
    final void releaseLocation() {
        if (locationListener != null) {
            locationTracker.start();
        }
        try {
            if (serviceBound && locationServiceConnection != null)
                getActivity().unbindService(locationServiceConnection);
        } catch (IllegalArgumentException e) {
        }
        serviceBound = false;
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        polylineOptions = null;
        LocationService.setGotFix(false);
    }

    /**
     * Called from onActivityResult after a granted screen-capture request.
     */
    private void startLocationService() {
        // Binds unless bound already. bindService returns whether the bind succeeded, and that
        // value becomes serviceBound. The route setup below runs even if the bind fails.
        if (locationListener == null && !serviceBound) {
            Intent intent = new Intent(activity, LocationService.class);
            serviceBound = getActivity().bindService(intent, locationServiceConnection, Context.BIND_AUTO_CREATE);
        }
        initLocationAndRoute();
    }

    /**
     * Without a location permission or a stored GPS fix, the coordinates fall back to fixed
     * defaults. A new red, geodesic PolylineOptions of width 10 replaces any earlier one.
     */
    private void initLocationAndRoute() {
        // The last fix is read only with a location permission, fine or coarse.
        boolean granted = PermissionHelper.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionHelper.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location currentLocation = granted ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;

        if (currentLocation == null) {
            latitude = 37.566609;
            longitude = 126.978371;
        } else {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
        }

        polylineOptions = new PolylineOptions().color(Color.RED).width(10).geodesic(true);
    }

    /**
     * Posts the change through the activity's UI thread, so getActivity() must be non-null when
     * this is called.
     */
    private final void setControlsEnabled(final boolean onOff) {
        getActivity().runOnUiThread(new SetControlsEnabled(this, onOff));
    }

    /**
     * UI関係のコントロールを有効化/無効化
     */
    final void applyLockState(final boolean enable, final boolean showToast) {
        // Uses the same UI-thread pattern, passing the flag and whether to show a toast to
        // PreviewEnableRunnable.
        getActivity().runOnUiThread(new PreviewEnableRunnable(this, enable, showToast));
    }

    /**
     * Registered with the service in onServiceConnected.
     */
    LocationService.LocationCallback locationCallback = new LocationUpdateListener(this);

    /**
     * Accepts only the LocationService class, matched by name. On connect it keeps the service,
     * copies its LocationInfo into locationInfo and registers locationCallback. On disconnect only
     * the service reference is cleared; locationInfo and serviceBound keep their values.
     */
    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            if (name.getClassName().toString().equals("com.belmeto.lookntell.location.LocationService")) {
                LocationService.LocalBinder binder = (LocationService.LocalBinder) iBinder;
                locationService = binder.getService();
                locationInfo = locationService.getLocationInfo();
                locationService.setCallback(locationCallback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (locationService != null)
                locationService = null;
        }
    };
}

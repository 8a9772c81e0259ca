/*
 * Runs a live-streaming and screen-recording screen fed by a USB camera. onCreate builds a
 * USBMonitor limited by an XML device filter, onResume and onPause register and unregister it, and
 * openUvcCamera hands the chosen device to a CameraClient that draws into the AspectCameraView.
 * The integer field mode is the shared state: startRecording and stopRecording move it between
 * MODE_FILE_STARTED and MODE_LIVE_STARTED on the live path, or between MODE_FILE_SHARED and
 * MODE_SCREEN_CAPTURE on the screen path, and most button and layout visibility follows from it. A
 * granted screen-capture request binds LocationService and readies a red route polyline, which
 * onLocationUpdate extends on the GoogleMap while capturing. Event and network steps sit in empty
 * protected hooks that do nothing here, and work from other threads reaches the views through
 * runOnUiThread behind a detached-activity guard.
 */
package com.serenegiant.activity.social;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.serenegiant.activity.common.DeviceChecks;
import com.serenegiant.activity.common.MessageAdapter;
import com.serenegiant.encoder.RtmpAudioEncoder;
import com.serenegiant.serviceclient.CameraClient;
import com.serenegiant.serviceclient.ICameraClient;
import com.serenegiant.serviceclient.ICameraClientCallback;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Text-to-speech readiness arrives through onInit, and the map arrives through onMapReady.
 * Listeners, receivers and runnables are separate helper classes that are each built with this
 * fragment.
 */
public class UsbLiveFragment extends Fragment implements TextToSpeech.OnInitListener, LocationTag, OnMapReadyCallback {

    private static final String TAG = "CameraUSBLiveFragment";
    /**
     * Request code that onActivityResult matches to pick out the screen-capture permission result
     * from any other result.
     */
    static final int REQUEST_MEDIA_PROJECTION = 777;
    /**
     * What code the uiHandler timer message uses. startRecording posts it 1000 ms later, and
     * stopRecording removes any pending copy, so the timer runs only between those two calls.
     */
    static final int HANDLER_MESSAGE_TIMER = 301;

    // values stored under the "usb_camera_resolution" preference
    private static final int CAMERA_RESOLUTION_HD = 0;
    private static final int CAMERA_RESOLUTION_FHD = 1;
    private static final int CAMERA_RESOLUTION_VGA = 2;

    /**
     * These four statics are shared by every instance and can be read without a fragment
     * reference. The two strings are set by updateLocationText, and the coordinates are set by
     * initLocation and by the first fix in onLocationUpdate.
     */
    public static String locationName;
    public static String locationDetail;
    public static double latitude;
    public static double longitude;
    /**
     * Static, so once onLocationUpdate clears it the one-time camera jump to the first fix is
     * skipped for every later instance in the same process; no shown code sets it back to true.
     */
    private static boolean firstFix = true;
    private LocationService.LocationCallback locationCallback = null;
    LocationService locationService = null;
    private GpsTracker locationTracker = null;
    /**
     * Created in startRecording's screen-capture branch from polylineOptions. It is removed in
     * stopRecording and in leaveScreenMode, and onLocationUpdate appends points to it.
     */
    Polyline routePolyline = null;
    /**
     * Built fresh by initLocation on each bindLocationService call and cleared by leaveScreenMode.
     * onLocationUpdate extends the route only while it is non-null.
     */
    private PolylineOptions polylineOptions = null;
    LocationInfo locationInfo;
    private MapView mapView;
    private GoogleMap googleMap;
    private TextView speedText;
    private TextView distanceText;
    /**
     * Distance in kilometres for the current screen capture. startRecording resets it to 0.0, and
     * onLocationUpdate adds each step divided by 1000, so the steps are treated as metres.
     */
    private double totalDistance;
    TextView timeText;
    TextView dateText;
    TextView lapTimeText;
    boolean controlsUnlocked = true;
    public com.serenegiant.encoder.Recorder recorder;
    /**
     * A single callback instance passed to every encoder that startScreenRecording builds.
     */
    private final com.serenegiant.encoder.MediaEncoder.RecorderCallback recordingListener = new RecordingStopListener(this);
    protected String channelName;
    protected boolean ttsEnabled = false;
    private boolean liveStarted = false;
    public int savedMode = MODE_IDLE;
    public String shareUrl;
    /**
     * Starts at MODE_FILE_STARTED, so the first startRecording call takes the live branch unless
     * onActivityResult has switched the screen to the screen-share path first.
     */
    public int mode = MODE_FILE_STARTED;
    public Context appContext;
    protected TextToSpeech tts;
    public AudioManager audioManager;
    // Main Screen UI elements

    ImageView logoView;
    public EditText titleEdit;
    public Spinner latencySpinner;
    public Spinner privacySpinner;
    ImageButton arModeButton;
    ImageButton normalModeButton;
    LinearLayout screenDescriptionLayout;
    RelativeLayout reconnectLayout;
    TextView commentVisibleText;
    private RelativeLayout commentLayout;
    ImageView commentVisibleIcon;
    protected TextView visitorText;
    private LinearLayout visitorLayout;

    public int viewerCount = 0;

    /**
     * Modes are only compared for equality, never ordered or masked, so the unused values 3 and 9
     * carry no meaning.
     */
    protected static final int MODE_IDLE = 0;
    protected static final int MODE_FILE_READY = 1;
    protected static final int MODE_LIVE_READY = 2;
    protected static final int MODE_FILE_PREPARED = 4;
    protected static final int MODE_FILE_RECORDING = 5;
    protected static final int MODE_FILE_STARTED = 6;
    protected static final int MODE_LIVE_STARTED = 7;
    protected static final int MODE_FILE_SHARED = 8;
    protected static final int MODE_SCREEN_CAPTURE = 10;
    protected static final int MODE_LIVE_SETUP = 11;

    // Buttons
    ImageButton lockButton;
    ImageButton shareButton;
    ImageButton micButton;
    ImageButton resolutionButton;
    ImageButton pauseButton;
    ImageButton sendButton;
    ImageButton ttsButton;
    ImageButton readyButton;
    ImageButton captureButton;
    ImageButton previewButton;
    private ImageButton endButton;
    // Containers
    LinearLayout modeLayout;
    RelativeLayout previewLayout;
    RelativeLayout screenViewLayout;
    ListView commentList;
    // Live streaming titles and privacy/latency
    private String[] latencyOptions;
    private String[] privacyOptions;
    /**
     * PrivacyListAdapter indexes this array by spinner position, so it needs at least as many
     * entries as whichever privacy string array onCreateView loads.
     */
    private int[] privacyIcons = {
            R.drawable.ic_privacy01_selector,
            R.drawable.ic_privacy02_selector,
            R.drawable.ic_privacy03_selector
    };
    /**
     * One listener serves the mic, resolution, lock, share, pause, ready, send, capture, mode,
     * preview, TTS and comment-toggle views.
     */
    public final View.OnClickListener clickListener = new UsbLiveClickListener(this);
    private ImageView channelLogo;
    public MediaProjection mediaProjection = null;
    private boolean serviceBound = false;
    boolean micMuted = false;
    /**
     * Holds one of the CAMERA_RESOLUTION_* values. It is read from preferences in onCreateView and
     * written back by applyResolution.
     */
    protected int resolutionIndex = 0;
    Resolutions resolutions = new Resolutions();
    /**
     * Preview size in pixels. onCreateView derives it from resolutionIndex and applyResolution
     * replaces it, and startScreenRecording uses it as the capture size.
     */
    public int previewWidth = 1280;
    public int previewHeight = 720;
    /**
     * startRecording resets this to 0 each time it posts the first timer message.
     */
    long elapsedStart = 0L;

    public ArrayList<CommentItem> comments = new ArrayList<>();
    protected MessageAdapter commentAdapter;

    @SuppressLint("HandlerLeak")
    public final Handler uiHandler = new LiveHandler(this);

    MediaProjectionManager projectionManager;
    com.serenegiant.widget.AspectCameraView cameraView;
    com.serenegiant.activity.common.ExitController exitController;
    /**
     * Created once in onCreate and registered only between onResume and onPause. openUvcCamera
     * refuses to work while it is unregistered.
     */
    private USBMonitor usbMonitor;

    private final USBMonitor.OnDeviceConnectListener deviceConnectListener = new UsbDeviceListener(this);
    private com.serenegiant.widget.AspectCameraView.CameraViewCallback cameraViewCallback = new SurfaceCallbackAdapter(this);
    /**
     * Created lazily by the first openUvcCamera call that finds a device, reused on later calls,
     * and released and nulled in onDestroy.
     */
    public ICameraClient cameraClient;

    private final ICameraClientCallback cameraClientCallback = new CameraClientCallback(this);
    /**
     * Cleared in onPause when the preview surface is detached from cameraClient.
     */
    boolean surfaceAttached;

    /**
     * This and the following empty protected methods do nothing here, so calls into them from this
     * class, such as stopRecordingStream from onDestroy, have no effect unless a subclass
     * overrides them.
     */
    protected void createLiveEvent(final String title, final int privacyIndex, final int latencyIndex) {

    }

    protected void onCameraRtmpFailed() {

    }

    protected void createEncoderConfig() {

    }

    /**
     * Returns null here, and startScreenRecording passes the result straight to Recorder.prepare.
     */
    protected media.publish.flv.Muxer getLiveMuxer() {
        return null;
    }

    protected void restartCameraLive() {

    }

    protected void fetchComments() {

    }

    protected void stopRecordingStream() {

    }

    protected void fetchLiveStatus() {

    }

    protected void fetchGroups() {

    }

    protected void onLiveStart() {

    }

    protected void startCameraLive() {

    }

    protected void onScreenShareStart() {

    }

    protected void stopScreenCapture() {

    }

    protected void onScreenShareStop() {

    }

    protected void cancelLiveEvent() {

    }

    /**
     * The camera's RTMP link is lost: its sending stops until restartCameraLive restarts it.
     */
    void stopLiveStream() {
        // Assumes openUvcCamera has created cameraClient and onDestroy has not yet released it.
        cameraClient.stopRtmpSending();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {

            //On Activity result of Screen Cap
            if (resultCode != Activity.RESULT_OK) {
                Log.e(TAG, "REQUEST_CODE : FAIL ");
                return;
            }
            // The location service is bound and initLocation has built polylineOptions before any
            // capture can start, since startRecording's screen branch adds a polyline from those
            // options.
            bindLocationService();
            // Puts the fragment on the screen-share path. The next startRecording call moves it to
            // MODE_SCREEN_CAPTURE.
            mode = MODE_FILE_SHARED;
            lockButton.setVisibility(View.GONE);
            micButton.setVisibility(View.GONE);
            resolutionButton.setVisibility(View.GONE);
            screenDescriptionLayout.setVisibility(View.VISIBLE);
            arModeButton.setImageResource(R.drawable.cam_mode02_sel);
            normalModeButton.setImageResource(R.drawable.cam_mode01_nor);
            // getMediaProjection takes the same result code and data Intent the system returned.
            // The projection is kept for startScreenRecording and is stopped in onDestroy.
            mediaProjection = projectionManager.getMediaProjection(resultCode, result);
            if (mediaProjection == null) {
                // With no projection the call returns here, so the super call is skipped, just as
                // it is for a refused request.
                return;
            }
        }
        // Other request codes, and a granted projection, reach the Fragment default handling.
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach:");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate:");

        // The null check keeps a single monitor per fragment instance. The application context
        // keeps the monitor from holding the activity.
        if (usbMonitor == null) {
            usbMonitor = new USBMonitor(getActivity().getApplicationContext(), deviceConnectListener);
            // Only devices that match the filters in R.xml.device_filter are reported to
            // deviceConnectListener.
            final List<DeviceFilter> filterList = DeviceFilter.getDeviceFilters(getActivity(), R.xml.device_filter);
            usbMonitor.setDeviceFilter(filterList);

        }


    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // appContext is the hosting activity, and later calls use it for system services, the
        // receiver and toasts.
        appContext = getActivity();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // onCreateView can run again on the same instance, so any earlier engine is shut down
        // before a new one is made. onInit fires when the new engine is ready.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(appContext, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction("com.belmeto.lookntell.USB_DETACH_ACTION");
        filter.addAction("com.belmeto.lookntell.USB_PERMISSION_CANCEL_ACTION");
        // The receiver stays registered until onDestroy, which unregisters it through the same
        // appContext.
        appContext.registerReceiver(usbReceiver, filter);

        // The arguments must be present and hold "menu_key_channel". A null channel name makes the
        // switch below throw NullPointerException.
        Bundle args = getArguments();
        channelName = args.getString("menu_key_channel");

        // Only the three CAMERA_RESOLUTION_* values change the size. Any other stored value keeps
        // the 1280x720 field defaults.
        resolutionIndex = LooknTellApp.getPrefStore().getInt("usb_camera_resolution");

        if (resolutionIndex == CAMERA_RESOLUTION_VGA) {
            previewWidth = 640;
            previewHeight = 480;
        } else if (resolutionIndex == CAMERA_RESOLUTION_HD) {
            previewWidth = 1280;
            previewHeight = 720;
        }else if (resolutionIndex == CAMERA_RESOLUTION_FHD) {
            previewWidth = 1920;
            previewHeight = 1080;
        }



        micMuted = LooknTellApp.getPrefStore().getBoolean("camera_mic_mute", false);


        final View rootView = inflater.inflate(R.layout.fragment_live_usb, container, false);

        cameraView = rootView.findViewById(R.id.cameraView);
        // The view keeps the preview's width to height ratio, for example 1280/720 ≈ 1.78 or
        // 640/480 ≈ 1.33.
        cameraView.setAspectRatio((float) previewWidth / previewHeight, 0);
        cameraView.setCallback(cameraViewCallback);


        channelLogo = rootView.findViewById(R.id.image_channel);
        // Any channel name other than the two matched strings falls back to the first logo.
        switch (channelName){
            case "Youtube":
                channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_youtube));
                break;
            case "Facebook":
                channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_facebook));
                break;
            default:
                channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_youtube));

        }
        channelLogo.setVisibility(View.VISIBLE);

        previewLayout = rootView.findViewById(R.id.rl_preview);

        previewLayout.setVisibility(View.VISIBLE);

        reconnectLayout = rootView.findViewById(R.id.rl_live_reconnect);
        reconnectLayout.setVisibility(View.GONE);

        screenViewLayout = rootView.findViewById(R.id.rl_screen_view);

        screenDescriptionLayout = rootView.findViewById(R.id.screen_description_layout);


        modeLayout = rootView.findViewById(R.id.mode_layout);

        timeText = rootView.findViewById(R.id.tv_time);

        micButton = rootView.findViewById(R.id.ib_mic);
        micButton.setOnClickListener(clickListener);
        if (micMuted) {
            micButton.setImageResource(R.drawable.cam_left03_sel02);
        }
        // The mic button starts disabled, as do the resolution, lock, share, pause, ready, send,
        // capture and preview buttons below. Only the mode buttons, the end button and the TTS
        // button are left enabled here.
        micButton.setEnabled(false);

        resolutionButton = rootView.findViewById(R.id.ib_resolution);
        resolutionButton.setOnClickListener(clickListener);
        // An index outside the three known values leaves the icon set by the layout.
        if (resolutionIndex == CAMERA_RESOLUTION_VGA)
            resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
        else if (resolutionIndex == CAMERA_RESOLUTION_HD)
            resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
        else if (resolutionIndex == CAMERA_RESOLUTION_FHD)
            resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
        resolutionButton.setEnabled(false);

        lockButton = rootView.findViewById(R.id.ib_lock);
        lockButton.setOnClickListener(clickListener);
        lockButton.setEnabled(false);

        shareButton = rootView.findViewById(R.id.ib_share);
        shareButton.setOnClickListener(clickListener);
        shareButton.setEnabled(false);

        pauseButton = rootView.findViewById(R.id.ib_pause);
        pauseButton.setOnClickListener(clickListener);
        pauseButton.setEnabled(false);

        readyButton = rootView.findViewById(R.id.ib_ready);
        readyButton.setOnClickListener(clickListener);
        readyButton.setEnabled(false);

        sendButton = rootView.findViewById(R.id.ib_send);
        sendButton.setOnClickListener(clickListener);
        sendButton.setEnabled(false);

        captureButton = rootView.findViewById(R.id.ib_capture);
        captureButton.setOnClickListener(clickListener);
        captureButton.setEnabled(false);

        arModeButton = rootView.findViewById(R.id.ib_ar_mode);
        arModeButton.setOnClickListener(clickListener);

        //normal mode UI
        normalModeButton = rootView.findViewById(R.id.ib_normal_mode);
        normalModeButton.setOnClickListener(clickListener);
        normalModeButton.setImageResource(R.drawable.cam_mode01_sel);

        previewButton = rootView.findViewById(R.id.ib_preview);
        previewButton.setOnClickListener(clickListener);
        previewButton.setEnabled(false);


        endButton = rootView.findViewById(R.id.bt_live_end);
        endButton.setOnClickListener(clickListener);
        // A view holds one click listener, so this replaces the one set on the line above. Only
        // UsbShowControlsClickListener gets end-button clicks.
        endButton.setOnClickListener(new UsbShowControlsClickListener(this));

        logoView = rootView.findViewById(R.id.iv_logo);
        logoView.setOnTouchListener(new UsbTouchListener(this));

        // ExitController is given both the activity and this fragment.
        exitController = new com.serenegiant.activity.common.ExitController(getActivity(), this);

        // The root view must be focusable and hold focus for the key listener set below to receive
        // key events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new UsbKeyListener(this));
        // Runs only when mode already holds MODE_LIVE_SETUP as the view is created, since the
        // field starts at MODE_FILE_STARTED. It then leaves just the ready button for starting the
        // stream.
        if (mode == MODE_LIVE_SETUP){
            readyButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
            modeLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
        }

        titleEdit = rootView.findViewById(R.id.et_live_title);
        latencyOptions = getResources().getStringArray(R.array.array_youtube_latency);

        latencySpinner = rootView.findViewById(R.id.sp_live_latency);
        ArrayAdapter<String> latencyAdapter = new LatencyListAdapter(getContext(),
                R.layout.live_privacy_list_item, latencyOptions);
        latencySpinner.setAdapter(latencyAdapter);
        // Index 2 requires the latency string array to have at least three entries.
        latencySpinner.setSelection(2);

        // For the "Facebook" channel the camera-option buttons are hidden and the send button is
        // shown. The latency spinner stays INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        if (channelName.equals("Facebook")){
            resolutionButton.setVisibility(View.GONE);
            micButton.setVisibility(View.GONE);
            readyButton.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            sendButton.setVisibility(View.VISIBLE);

            titleEdit.setHint(getResources().getString(R.string.live_fb_streaming_hint));
            latencySpinner.setVisibility(View.INVISIBLE);
            privacyOptions = getResources().getStringArray(R.array.array_fb_privacy);
        }else{
            // The default title is filled in from the stored account name, and the cursor is moved
            // to its end so typing appends to it.
            titleEdit.setText(String.format(getString(R.string.live_streaming_title),
                    LooknTellApp.getPrefStore().getString("youtube_name")));
            titleEdit.setSelection(titleEdit.getText().length());
            privacyOptions = getResources().getStringArray(R.array.array_youtube_privacy);
        }

        privacySpinner = rootView.findViewById(R.id.sp_live_privacy);
        // privacyOptions must already be set by the channel branch above. The adapter reads it by
        // position through the outer field.
        ArrayAdapter<String> privacyAdapter = new PrivacyListAdapter(getContext(),
                R.layout.live_privacy_list_item, privacyOptions);
        privacySpinner.setAdapter(privacyAdapter);
        privacySpinner.setSelection(0);

        visitorText = rootView.findViewById(R.id.tv_visitor);

        visitorLayout = rootView.findViewById(R.id.ll_visitor);

        // Read without a default, so the value comes from PrefStore's own fallback when nothing is
        // stored.
        ttsEnabled = LooknTellApp.getPrefStore().getBoolean("live_tts_onoff");
        ttsButton = rootView.findViewById(R.id.ib_tts_onoff);
        ttsButton.setOnClickListener(clickListener);

        if (ttsEnabled){
            ttsButton.setImageResource(R.drawable.cam_tts_nor);
        }

        ttsButton.setEnabled(true);


        commentList = rootView.findViewById(R.id.lv_fb_comment);
        commentAdapter = new MessageAdapter(appContext, R.layout.activity_chat_singlemessage);
        // TRANSCRIPT_MODE_ALWAYS_SCROLL keeps the newest comment in view as messages are added.
        commentList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        commentList.setAdapter(commentAdapter);
        commentAdapter.registerDataSetObserver(new ListScrollObserver(this));
        // The comment list and its toggle stay hidden until startRecording enters
        // MODE_LIVE_STARTED.
        commentList.setVisibility(View.GONE);

        commentLayout = rootView.findViewById(R.id.rl_comment);
        commentLayout.setOnClickListener(clickListener);
        commentVisibleText = rootView.findViewById(R.id.tv_comment_visible);
        commentVisibleIcon = rootView.findViewById(R.id.iv_comment_visiable);
        commentLayout.setVisibility(View.GONE);

        // Gets the MapView from the XML layout and creates it
        mapView = rootView.findViewById(R.id.mapview);
        // The MapView needs its lifecycle forwarded. This is its onCreate, and onStart, onResume,
        // onPause and onDestroy below pass on the rest.
        mapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.getMapAsync(this);
        // Half transparent, so the camera picture stays visible beneath the map.
        mapView.setAlpha(0.5f);

        speedText = rootView.findViewById(R.id.tv_speed);
        dateText = rootView.findViewById(R.id.tv_date);
        lapTimeText = rootView.findViewById(R.id.tv_laptime);
        distanceText = rootView.findViewById(R.id.tv_distance);

        return rootView;
    }


    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy:");
        // Only a live stream calls the stream-stop hook, which does nothing unless overridden.
        if (mode == MODE_LIVE_STARTED) {
                stopRecordingStream();
        }
        if (cameraClient != null) {
            // Releasing and nulling the client keeps later code from using a released connection.
            cameraClient.release();
            cameraClient = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        // stop interrupts any speech in progress before the engine is shut down.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (locationCallback != null) {
            locationTracker.stop();
        }
        // The catch absorbs an unbind for a connection that is not bound.
        try {
            if (serviceBound && serviceConnection != null) {
                getActivity().unbindService(serviceConnection);
            }
        } catch (IllegalArgumentException e) {
            // the service was not bound
        }

        // Clears the LocationService fix flag, as leaveScreenMode also does.
        LocationService.setGotFix(false);
        super.onDestroy();
        // Runs after super.onDestroy, and appContext still refers to the activity the receiver was
        // registered with.
        appContext.unregisterReceiver(usbReceiver);
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView:");

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach:");

        super.onDetach();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The engine uses the device's configured locale. A missing or unsupported language is
            // only logged, and the engine is kept.
            int result = tts.setLanguage(getResources().getConfiguration().locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "TTS : This Language is not supported");
            } else {
                Log.e(TAG, "TTS : SUCCESS");
            }
        } else {
            Log.e(TAG, "TTS : Initilization Failed!");
        }
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause:");

        if (mapView != null) {
            mapView.onPause();
        }
        // A recording or screen capture cannot continue in the background. Screen capture runs its
        // stop hook first, and then stopRecording resets the views and the mode.
        if (mode == MODE_FILE_RECORDING || mode == MODE_SCREEN_CAPTURE) {
            if (mode == MODE_SCREEN_CAPTURE)
                stopScreenCapture();
            stopRecording();
        }
        // The preview surface is detached so the camera no longer draws into a view that may be
        // torn down. It needs both a client and a live surface.
        if (cameraClient != null && cameraView.getSurface() != null) {
            cameraClient.removeSurface(cameraView.getSurface());
            surfaceAttached = false;
        }
        // Once unregistered, openUvcCamera returns at once until onResume registers the monitor
        // again.
        if (usbMonitor != null)
            usbMonitor.unregister();

        // Goes through runOnUiThread, so the buttons are disabled after this method returns rather
        // than during it.
        setControlsEnabled(false);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume:");


        if (mapView != null) {
            mapView.onResume();
        }

        if (usbMonitor != null)
            usbMonitor.register();

    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart:");
        if (mapView != null) {
            mapView.onStart();
        }
        super.onStart();

    }

    private void initLocation() {
        boolean granted = PermissionHelper.hasPermissions(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionHelper.hasPermissions(appContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // The last known fix is read only with a location permission, and can be null when there
        // is none. In those cases the fixed coordinates below are used.
        Location currentLocation = granted ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        if (currentLocation == null) {
            // default position when no GPS location is known
            latitude = 37.566609;
            longitude = 126.978371;
        } else {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
        }

        // A new red, 10-pixel-wide geodesic line style. Any earlier polyline on the map is not
        // touched.
        polylineOptions = new PolylineOptions().color(Color.RED).width(10.0f).geodesic(true);
    }

    /**
     * Undoes bindLocationService: stops tracking, unbinds if bound, removes the drawn route and
     * drops its options.
     */
    void leaveScreenMode() {
        if (locationCallback != null) {
            locationTracker.stop();
        }
        try {
            if (serviceBound && serviceConnection != null) {
                getActivity().unbindService(serviceConnection);
            }
        } catch (IllegalArgumentException e) {
            // the service was not bound
        }
        // Reset even when unbinding failed, so the next bindLocationService call binds again.
        serviceBound = false;

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        polylineOptions = null;
        LocationService.setGotFix(false);
    }

    private void bindLocationService() {
        // The service is bound unless it is bound already. serviceBound holds bindService's result
        // and decides whether onDestroy unbinds. initLocation runs on every call and builds new
        // polylineOptions.
        if (locationCallback == null && !serviceBound) {
            final Intent msgIntent = new Intent(appContext, LocationService.class);
            serviceBound = getActivity().bindService(msgIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        initLocation();
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    void onLocationUpdate(LocationInfo location) {

        final double lat = locationInfo.getLatitude();
        final double lng = locationInfo.getLongitude();

        final LatLng loc = new LatLng(lat, lng);

        updateLocationText();
        if (firstFix) {
            firstFix = false;
            latitude = lat;
            longitude = lng;
            // moveCamera jumps with no animation at zoom 13. googleMap must already be set by
            // onMapReady.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 13.0f)));
        }
        // Speed, distance, zoom and route change only in these three modes. In the other modes the
        // only effects are the location text and the first-fix jump.
        if (mode == MODE_FILE_PREPARED || mode == MODE_FILE_RECORDING || mode == MODE_SCREEN_CAPTURE) {
            if (locationInfo != null) {
                speedText.setText(locationInfo.getSpeedText());
            }

            // Example: four steps of 250 m each add 0.25, giving 1.0 km, which is shown as "1.0
            // Km" and moves the zoom to 12.
            totalDistance = totalDistance + locationInfo.getDistanceMoved() / 1000.0;
            distanceText.setText(String.format("%.1f", totalDistance) + " Km");

            // zoom out as the covered distance grows
            if (totalDistance < 1) {
                // There is one zoom level per band: under 1 km gives 13, 1 to 2 km gives 12, 2 to
                // 5 km gives 11, 5 to 10 km gives 10, and 10 km or more gives 9. For example, 3.4
                // km gives 11.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 13.0f)));
            } else if(totalDistance >= 1 && totalDistance < 2) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 12.0f)));
            } else if(totalDistance >= 2 && totalDistance < 5) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 11.0f)));
            }else if(totalDistance >= 5 && totalDistance < 10) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 10.0f)));
            }else {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 9.0f)));
            }

            if(polylineOptions!=null){
                // The point list is taken, grown by the new location, and written back with
                // setPoints so the line on the map shows the added point.
                List<LatLng> points = routePolyline.getPoints();
                points.add(loc);
                routePolyline.setPoints(points);
            }
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The my-location layer needs a location permission, fine or coarse.
        boolean granted = PermissionHelper.hasPermissions(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionHelper.hasPermissions(appContext, Manifest.permission.ACCESS_COARSE_LOCATION);

        // onLocationUpdate and startRecording use this map without a null check, so they rely on
        // this callback having already run.
        UsbLiveFragment.this.googleMap = googleMap;
        if (granted) this.googleMap.setMyLocationEnabled(true);
        // The blue location dot can show, but the built-in recentre button stays hidden.
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }


    final void stopRecording() {
        Log.v("CameraUSBLiveFragment", "stopRecording:");

        // Removing the pending tick stops the timer loop that startRecording began.
        if (uiHandler.hasMessages(HANDLER_MESSAGE_TIMER))
            uiHandler.removeMessages(HANDLER_MESSAGE_TIMER);
        modeLayout.setVisibility(View.VISIBLE);
        channelLogo.setVisibility(View.VISIBLE);

        lockButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        micButton.setVisibility(View.VISIBLE);
        resolutionButton.setVisibility(View.VISIBLE);

        // Ends a live stream: the time is reset and hidden, the comment and viewer views are
        // hidden, and the send icon goes back to "live". The mode returns to MODE_FILE_STARTED, so
        // the next start goes live again.
        if (mode == MODE_LIVE_STARTED ) {
            timeText.setText("00:00");
            timeText.setVisibility(View.GONE);
            commentList.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            visitorLayout.setVisibility(View.GONE);
            sendButton.setImageResource(R.drawable.cam_live_selector);
            mode = MODE_FILE_STARTED;

        } else if (mode == MODE_SCREEN_CAPTURE) {
            // Ends a screen capture. routePolyline must be the one startRecording added, and the
            // mode returns to MODE_FILE_SHARED for the next capture.
            routePolyline.remove();
            screenViewLayout.setVisibility(View.GONE);
            logoView.setVisibility(View.GONE);
            screenDescriptionLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            mode = MODE_FILE_SHARED;
        }

        if (tts != null) {
            tts.stop();
        }
        // The "Facebook" channel also has its title and privacy views restored by updateModeViews.
        if (channelName.equals("Facebook")){
            updateModeViews();
        }

    }

    /**
     * Returns true only when a CameraDialog is showing under the "CameraDialog" tag, after asking
     * it to refresh its device list. Otherwise it returns false and changes nothing.
     */
    final boolean updateCameraDialog() {
        final Fragment fragment = getFragmentManager().findFragmentByTag("CameraDialog");
        if (fragment instanceof CameraDialog) {
            ((CameraDialog)fragment).updateDevices();
            return true;
        }
        return false;
    }

    /**
     * Formats the current time in the default time zone as a four-digit year, two-digit month and
     * two-digit day joined by hyphens. A new formatter is made on each call.
     */
    final String formatToday() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strCurDate = CurDateFormat.format(date);

        return strCurDate;
    }

    /**
     * Starts the live path from MODE_FILE_STARTED or the capture path from MODE_FILE_SHARED. Other
     * modes only hide the mode bar and logo and start the timer.
     */
    public void startRecording() {
        Log.v("CameraUSBLiveFragment", "startRecording:");

        modeLayout.setVisibility(View.GONE);
        channelLogo.setVisibility(View.GONE);
        if (mode == MODE_FILE_STARTED){
            mode = MODE_LIVE_STARTED;
            shareButton.setVisibility(View.GONE);
            commentList.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.VISIBLE);
            visitorLayout.setVisibility(View.VISIBLE);
            sendButton.setImageResource(R.drawable.cam_stop_selector);
            micButton.setVisibility(View.GONE);
            resolutionButton.setVisibility(View.GONE);

            timeText.setVisibility(View.VISIBLE);

        }else if (mode == MODE_FILE_SHARED){
            mode = MODE_SCREEN_CAPTURE;
            shareButton.setVisibility(View.GONE);

            sendButton.setVisibility(View.GONE);


            // The on-screen trip readouts are reset to zero values and today's date before the map
            // overlay is shown.
            totalDistance = 0.0;
            speedText.setText(String.format("%.1f km/h", 0.0));
            lapTimeText.setText("00:00:00");
            dateText.setText(formatToday());
            distanceText.setText(String.format("%.1f", totalDistance) + " Km");


            previewButton.setVisibility(View.GONE);
            screenDescriptionLayout.setVisibility(View.GONE);
            ttsButton.setVisibility(View.GONE);
            screenViewLayout.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.VISIBLE);

            // location
            routePolyline = googleMap.addPolyline(polylineOptions);
            routePolyline.setVisible(true);

        }

        if (channelName.equals("Facebook")){
            updateModeViews();
        }

        // The first timer tick is due one second from now.
        elapsedStart = 0;
        uiHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TIMER, 1000);
    }

    private void updateLocationText() {
        if(locationInfo!=null) {
            // The two text fields take the latitude and longitude text of the current fix. With no
            // fix they keep their previous values.
            locationName = locationInfo.getLatitudeText();
            locationDetail = locationInfo.getLongitudeText();
        }
    }

    protected void startScreenRecording(){
        try {
            // A second call while a recorder exists does nothing.
            if (recorder != null) return;
            recorder = new com.serenegiant.encoder.Recorder(".mp4");
            // The encoders are not kept in fields. Each one receives the recorder and
            // recordingListener, and the screen encoder records from mediaProjection at the
            // preview size.
            new com.serenegiant.encoder.ScreenEncoder(previewWidth, previewHeight, recorder, recordingListener, mediaProjection, true);
            if (!micMuted) {
                // Audio is added only when the mic is not muted. The last argument is 1 when a
                // paired Bluetooth device has A2DP audio on, otherwise 0.
                new RtmpAudioEncoder(recorder, recordingListener, true, DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn() ? 1 : 0);
            }
            // Prepare must come before startRecording. On IOException the new recorder is stopped
            // and cleared, so a later call starts afresh.
            recorder.prepare(null, null, getLiveMuxer());
            recorder.startRecording();
        } catch (final IOException e) {
            Log.e(TAG, "startScreenRecording:", e);
            stopScreenRecording();
        }
    }

    protected void stopScreenRecording() {
        // A local copy is read before the field is cleared, so the field is null once
        // stopRecording has been requested.
        com.serenegiant.encoder.Recorder recorder = this.recorder;
        if (recorder != null) {
            recorder.stopRecording();
            this.recorder = null;
        }

    }

    /**
     * Live or capture running: the title, privacy and mode views are hidden. Idle on either path:
     * they are shown with the camera-option buttons hidden, plus the screen description and TTS
     * toggle on the screen-share path.
     */
    public void updateModeViews(){
        if (mode == MODE_LIVE_STARTED || mode == MODE_SCREEN_CAPTURE){
            modeLayout.setVisibility(View.GONE);
            titleEdit.setVisibility(View.GONE);
            privacySpinner.setVisibility(View.GONE);
        }else if (mode == MODE_FILE_STARTED || mode == MODE_FILE_SHARED){
            modeLayout.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.VISIBLE);
            privacySpinner.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
            resolutionButton.setVisibility(View.GONE);
            micButton.setVisibility(View.GONE);

            if (mode == MODE_FILE_SHARED){
                screenDescriptionLayout.setVisibility(View.VISIBLE);
                ttsButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inner class holding one comment's author, text and timestamp. Each field starts as an empty
     * string until the constructor sets it.
     */
    public class CommentItem {
        public String author = "";
        public String text = "";
        public String timestamp = "";

        public CommentItem(String author, String text, String timestamp) {
            this.author = author;
            this.text = text;
            this.timestamp = timestamp;
        }
    }

    /**
     * Shows each latency option as text with its icon hidden. It reads the outer latencyOptions
     * array by position.
     */
    public class LatencyListAdapter extends ArrayAdapter<String> {

        public LatencyListAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        /**
         * convertView is not reused, so every call inflates a fresh row.
         */
        private View createLatencyView(int position, View convertView, ViewGroup parent) {
            View item = getLayoutInflater().inflate(
                    R.layout.live_privacy_list_item, parent, false);

            TextView text = item.findViewById(R.id.tv_privacy);
            text.setText(latencyOptions[position]);
            ImageView icon = item.findViewById(R.id.icon);
            icon.setVisibility(View.GONE);

            return  item;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createLatencyView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createLatencyView(position, convertView, parent);
        }
    }

    /**
     * Shows each privacy option with the icon at the same index in privacyIcons.
     */
    public class PrivacyListAdapter extends ArrayAdapter<String> {
        public PrivacyListAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        /**
         * Each row is freshly inflated. A position past the end of privacyIcons would throw
         * ArrayIndexOutOfBoundsException.
         */
        private View createPrivacyView(int position, View convertView, ViewGroup parent) {
            View item = getLayoutInflater().inflate(
                    R.layout.live_privacy_list_item, parent, false);

            TextView text = item.findViewById(R.id.tv_privacy);
            text.setText(privacyOptions[position]);
            ImageView icon = item.findViewById(R.id.icon);
            icon.setImageResource(privacyIcons[position]);

            return item;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createPrivacyView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createPrivacyView(position, convertView, parent);
        }
    }

    /**
     * Expects "WIDTHxHEIGHT", for example "1280x720", which sets has1280 along with 1280 and 720.
     * Only 1920x1080, 1280x720 and 640x480 are recorded, and the flags are never cleared, so they
     * build up over calls. A string that is exactly one of the three widths with no "x" throws at
     * sizes[1].
     */
    public void parseResolution(String resolution) {
        String[] sizes = resolution.split("x");

        if (sizes[0].equals("1920") && sizes[1].equals("1080")) {
            resolutions.has1920 = true;
            resolutions.width1920 = Integer.parseInt(sizes[0]);
            resolutions.height1920 = Integer.parseInt(sizes[1]);
        }else if (sizes[0].equals("1280") && sizes[1].equals("720")) {
            resolutions.has1280 = true;
            resolutions.width1280 = Integer.parseInt(sizes[0]);
            resolutions.height1280 = Integer.parseInt(sizes[1]);
        }else if (sizes[0].equals("640") && sizes[1].equals("480")) {
            resolutions.has640 = true;
            resolutions.width640 = Integer.parseInt(sizes[0]);
            resolutions.height640 = Integer.parseInt(sizes[1]);
        }
    }

    /**
     * Picks the largest size that parseResolution recorded: at most 1280x720 for the "Facebook"
     * channel, up to 1920x1080 otherwise. For example, with 640x480 and 1280x720 recorded, the
     * result is HD. When no allowed size is present it shows a toast and returns, leaving the
     * size, icon and preference unchanged.
     */
    public void applyResolution() {
        if (channelName.equals("Facebook")) {
            if (resolutions.has1280) {
                resolutionIndex = CAMERA_RESOLUTION_HD;
                resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
                previewWidth = resolutions.width1280;
                previewHeight = resolutions.height1280;
            } else if (resolutions.has640) {
                resolutionIndex = CAMERA_RESOLUTION_VGA;
                resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
                previewWidth = resolutions.width640;
                previewHeight = resolutions.height640;
            } else {
                Toast.makeText(appContext, getString(R.string.preview_not_supported_size), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (resolutions.has1920) {
                resolutionIndex = CAMERA_RESOLUTION_FHD;
                resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
                previewWidth = resolutions.width1920;
                previewHeight = resolutions.height1920;
            } else if (resolutions.has1280) {
                resolutionIndex = CAMERA_RESOLUTION_HD;
                resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
                previewWidth = resolutions.width1280;
                previewHeight = resolutions.height1280;
            } else if (resolutions.has640) {
                resolutionIndex = CAMERA_RESOLUTION_VGA;
                resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
                previewWidth = resolutions.width640;
                previewHeight = resolutions.height640;
            } else {
                Toast.makeText(appContext, getString(R.string.preview_not_supported_size), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The choice is stored so the next onCreateView starts at this size.
        LooknTellApp.getPrefStore().putInt("usb_camera_resolution", resolutionIndex);

        // The resize is posted to the UI thread, so this method can be called from a camera
        // callback thread.
        getActivity().runOnUiThread(new ResizeRunnable(this));

    }

    /**
     * Any mode other than MODE_IDLE goes through stopRecording. Since mode starts at
     * MODE_FILE_STARTED, this normally runs.
     */
    public void stopIfRecording(){
        if (mode != MODE_IDLE)
            stopRecording();
    }

    /**
     * The ready modes get the preview-ending wording, and all other modes get the live-ending
     * wording. The yes and no actions belong to separate listener classes.
     */
    public void showEndDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (mode == MODE_FILE_READY || mode == MODE_LIVE_READY) {
            builder.setTitle(R.string.preview_record_end_title);
            builder.setMessage(R.string.preview_record_end_message);
        } else {
            builder.setTitle(R.string.live_end_title);
            builder.setMessage(R.string.live_end_message);
        }
        builder.setPositiveButton(R.string.alert_yes, new UsbBluetoothStopClickListener(this));
        builder.setNegativeButton(R.string.alert_no, new UsbCancelClickListener(this));
        builder.show();
    }

    /**
     * Filled by parseResolution and read by applyResolution. A width or height field is meaningful
     * only when its has flag is true.
     */
    public class Resolutions {
        public int width640;
        public int height640;
        public int width1280;
        public int height1280;
        public int width1920;
        public int height1920;
        public boolean has640 = false;
        public boolean has1280 = false;
        public boolean has1920 = false;
    }

    /**
     * In MODE_FILE_STARTED it shows the mode bar, send and share buttons and hides the live-setup
     * form. In MODE_LIVE_SETUP it swaps the mode icons and shows the setup form with the ready
     * button. Any other mode does nothing.
     */
    public void switchToArMode(){
        if(mode == MODE_FILE_STARTED) {

            modeLayout.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            readyButton.setVisibility(View.GONE);
            titleEdit.setVisibility(View.GONE);
            latencySpinner.setVisibility(View.GONE);
            privacySpinner.setVisibility(View.GONE);

        }else if (mode == MODE_LIVE_SETUP){

            arModeButton.setImageResource(R.drawable.cam_mode02_nor);
            normalModeButton.setImageResource(R.drawable.cam_mode01_sel);

            modeLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            screenDescriptionLayout.setVisibility(View.GONE);
            readyButton.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.VISIBLE);
            latencySpinner.setVisibility(View.VISIBLE);
            privacySpinner.setVisibility(View.VISIBLE);
            ttsButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The convert flag is not used, and the first listed device is always tried.
     */
    void tryOpenUvcCamera(final boolean convert) {
        Log.v(TAG, "tryOpenUVCCamera:");
        openUvcCamera(0);
    }

    public void openUvcCamera(final int index) {
        Log.v(TAG, "openUVCCamera:index=" + index);
        // Returns at once while the monitor is unregistered, which is between onPause and
        // onResume.
        if (!usbMonitor.isRegistered())
            return;
        final List<UsbDevice> devices = usbMonitor.getDeviceList();
        // An index past the end of the device list does nothing. Otherwise the controls are
        // disabled before connecting, and cameraClient is created once and then reused.
        if (devices.size() > index) {
            setControlsEnabled(false);
            if (cameraClient == null) {
                cameraClient = new CameraClient(getActivity(), cameraClientCallback);
            }
            cameraClient.select(devices.get(index));
            cameraClient.connect();
        }
    }

    final void setControlsEnabled(final boolean enabled) {
        // Returns when the fragment is detached. The button update itself runs on the UI thread.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new UpdateRecordButtons(this, enabled));
    }

    /**
     * Initialized when the fragment is constructed, so it exists before onCreateView registers it.
     */
    private BroadcastReceiver usbReceiver = new LiveEventReceiver(this);

    /**
     * Same detach guard as setControlsEnabled.
     */
    final void resizePreview(final int width, final int height) {
        if (getActivity() != null ) {
            getActivity().runOnUiThread(new ResizePreviewRunnable(this, width, height));
        }
    }

    /**
     * Location callback helper built with this fragment.
     */
    LocationService.LocationCallback locationListener = new UsbLocationUpdateListener(this);

    /**
     * The same connection object is used by bindLocationService and by both unbind paths, which
     * unbinding requires.
     */
    private ServiceConnection serviceConnection = new UsbLocationServiceConnection(this);

    /**
     * Same detach guard. The lock state and the toast flag are applied on the UI thread.
     */
    final void applyLockState(final boolean unlocked, final boolean showToast) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new ApplyLockState(this, unlocked, showToast));
    }

}

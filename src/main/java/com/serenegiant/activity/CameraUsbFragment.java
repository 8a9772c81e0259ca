/*
 * Runs a USB camera screen that previews, records and streams through a camera client, and can
 * also record the device screen with a map and trip overlay. onCreate builds a USBMonitor limited
 * by an XML device filter, onResume and onPause register and unregister it, and openUvcCamera
 * selects a listed device and connects a CameraClient whose callbacks come back through helper
 * objects that hold this fragment. The shared int recordState drives every UI and recording
 * transition in startRecording, stopRecording and onActivityResult. A screen capture grant yields
 * a MediaProjection and binds the location service; screen recording then feeds a Recorder from
 * ScreenEncoder and optionally AudioEncoder, while location updates extend a route polyline and
 * rezoom the map. The sending hooks are empty here for subclasses to fill in.
 */
package com.serenegiant.activity;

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
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.serenegiant.activity.common.ExitController;
import com.serenegiant.serviceclient.CameraClient;
import com.serenegiant.serviceclient.ICameraClient;
import com.serenegiant.serviceclient.ICameraClientCallback;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.widget.AspectCameraView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import com.serenegiant.encoder.AudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.Recorder;
import com.serenegiant.encoder.ScreenEncoder;
import stream.avc.config.AvcSettings;
import media.publish.flv.Muxer;

/**
 * Fragment that also receives text-to-speech init through onInit and the map through onMapReady,
 * so both fields tts and googleMap are usable only after those callbacks run.
 */
public class CameraUsbFragment extends Fragment implements TextToSpeech.OnInitListener, LocationTag, OnMapReadyCallback {
    /**
     * Built once in onCreate and kept for the fragment's life; register and unregister follow
     * onResume and onPause, and openUvcCamera does nothing while it is unregistered.
     */
    private USBMonitor usbMonitor;
    /**
     * Created lazily by openUvcCamera and set back to null by releaseCamera and onDestroy, so null
     * means no camera connection is held.
     */
    public ICameraClient cameraClient;
    ImageButton previewButton, recordButton, pauseButton, sendButton, captureButton, lockButton, micButton, resolutionButton, mirrorButton, shareButton, arModeButton, normalModeButton;
    TextView timeText;
    RelativeLayout previewLayout, screenViewLayout;
    LinearLayout descriptionLayout, modeLayout;
    AspectCameraView cameraView;
    ImageView logoView;
    private ImageView channelImage;
    RelativeLayout reconnectLayout;
    private ImageButton liveEndButton;
    public Context context;
    public AudioManager audioManager;
    protected String channelKey;
    private LocationService.LocationCallback locationListener = null;
    LocationService locationService = null;
    private GpsTracker locationHelper = null;
    LocationInfo locationInfo;
    /**
     * Static, so every instance shares them; initLocation sets them to the last GPS fix or a fixed
     * fallback, and the first location update overwrites them.
     */
    public static double latitude, longitude;
    public static String currentAddress, currentRegion;
    /**
     * One per fragment, so the first location update moves each new screen's map camera to the
     * first fix.
     */
    private boolean initialCameraMove = true;
    GoogleMap googleMap;
    private MapView mapView;
    TextView speedText, dateText, lapTimeText, distanceText;
    /**
     * Added to the map in startRecording for states 3 and 8 and removed in stopRecording and
     * releaseLocation.
     */
    Polyline routePolyline = null;
    /**
     * Running trip distance, reset to 0 when screen recording starts; each update adds its moved
     * distance divided by 1000, so a reported 250 adds 0.25.
     */
    double distanceKm;
    /**
     * Built by initLocation and cleared by releaseLocation; while null, onLocationUpdate appends
     * no route points.
     */
    PolylineOptions polylineOptions = null;

    TextToSpeech tts;
    SoundPool soundPool;
    /**
     * Sample id returned by SoundPool.load in initSound.
     */
    int clickSoundId;
    MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection = null;
    /**
     * Non-null while a screen recording runs; startScreenRecording returns early while it is set
     * and stopScreenRecorder clears it.
     */
    public Recorder screenRecorder;

    ExitController exitController;

    /**
     * Set false in onPause once the preview surface is taken off the camera client.
     */
    boolean surfaceAttached;
    public String streamUrl = null;
    private boolean serviceBound = false;
    /**
     * 0 means 1280x720, 1 means 1920x1080 and 2 means 640x480; stored under the
     * usb_camera_resolution preference.
     */
    int resolutionIndex = 0;
    long elapsedTime = 0;
    boolean startFlag = true;
    boolean micMuted = false;
    boolean locked = false, mirrored = false;
    /**
     * Defaults match index 0; onCreateView and applyResolution overwrite them.
     */
    public int previewWidth = 1280;
    public int previewHeight = 720;
    // 0: idle, 1/2: camera recording, 3/8: screen capture ready, 5/10: screen recording, 6: live ready, 7: live
    public int recordState = 0;
    /**
     * blackBoxMode comes from the BlackBox fragment argument in onCreateView.
     */
    boolean pendingStart = true, blackBoxMode = false;
    String outputPath = null;


    /**
     * Message 301 is the one-second timer tick that startRecording posts and stopRecording
     * removes; resetRecorder posts 307 two hundred milliseconds after stopping the screen
     * recorder.
     */
    @SuppressLint("HandlerLeak")
    public final Handler uiHandler = new CameraHandler(this);

    /**
     * One listener instance serves every control button set up in onCreateView.
     */
    public final View.OnClickListener clickListener = new ControlButtonListener(this);

    private final Camera.ShutterCallback shutterCallback = new ShutterSoundCallback(this);

    private final Camera.PictureCallback pictureCallback = new PictureSaveCallback(this);

    private final MediaEncoder.RecorderCallback recorderCallback = new RecorderStateListener(this);

    /**
     * Passed to the screen recorder only when startScreenRecording is called with isLiveRecording true.
     * This base version returns null, so that path gets no muxer unless a subclass overrides it.
     */
    protected Muxer getMuxer() {
        return null;
    }

    /**
     * Disconnects before releasing, then nulls the field so the next openUvcCamera builds a fresh
     * client.
     */
    public void releaseCamera() {
        if (cameraClient != null) {
            cameraClient.disconnect();
            cameraClient.release();
            cameraClient = null;
        }
    }

    /**
     * Registered in onCreateView and unregistered in onDestroy, so each view creation without a
     * matching destroy would register it again.
     */
    private BroadcastReceiver usbReceiver = new CameraUsbReceiver(this);

    LocationService.LocationCallback locationCallback = new LocationCallbackListener(this);

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Log.v("CameraUSBFragment", "onAttach:");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("CameraUSBFragment", "onCreate:");

        // Guard keeps a single monitor per instance; the filter read from R.xml.device_filter
        // limits which attached devices the monitor reports.
        if (usbMonitor == null) {

            usbMonitor = new USBMonitor(getActivity().getApplicationContext(), deviceConnectListener);
            final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(getActivity(), R.xml.device_filter);
            usbMonitor.setDeviceFilter(filter);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Many methods read context, so they need onCreateView to have run first.
        context = getActivity();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        tts = new TextToSpeech(context, this);
        initSound();
        // Listens for battery change and low battery as well as the two app-specific USB actions
        // that the receiver handles.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction("com.belmeto.lookntell.USB_DETACH_ACTION");
        filter.addAction("com.belmeto.lookntell.USB_PERMISSION_CANCEL_ACTION");
        context.registerReceiver(usbReceiver, filter);

        // Needs arguments holding these keys; a null channel key would throw a
        // NullPointerException in the switch below.
        blackBoxMode = getArguments().getBoolean("BlackBox");

        channelKey = getArguments().getString("menu_key_channel");
        // An index other than 0, 1 or 2 leaves the 1280x720 defaults in place.
        resolutionIndex = LooknTellApp.getPrefStore().getInt("usb_camera_resolution");
        if (resolutionIndex == 2) {
            previewWidth = 640;
            previewHeight = 480;
        } else if (resolutionIndex == 0) {
            previewWidth = 1280;
            previewHeight = 720;
        } else if (resolutionIndex == 1) {
            previewWidth = 1920;
            previewHeight = 1080;
        }
        micMuted = LooknTellApp.getPrefStore().getBoolean("camera_mic_mute", false);
        View rootView = inflater.inflate(R.layout.fragment_usb, container, false);
        cameraView = (AspectCameraView) rootView.findViewById(R.id.cameraView);
        // Width divided by height, so 1280x720 gives about 1.78 and 640x480 gives about 1.33.
        cameraView.setAspectRatio((float) previewWidth / previewHeight, 0);
        cameraView.setCallback(cameraViewCallback);

        channelImage = (ImageView) rootView.findViewById(R.id.image_channel);
        // Labels match regardless of order, so BlackBox still gets its own logo even though it
        // follows default; Record and any unknown key share the record logo.
        switch (channelKey) {

            case "Youtube":
                channelImage.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_youtube));
                break;

            case "Facebook":
                channelImage.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_facebook));
                break;

            case "Afreeca TV":
                channelImage.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_afreeca));
                break;

            case "RTMP":
                channelImage.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_rtmp));
                break;

            case "RTSP":
                channelImage.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_rtsp));
                break;

            case "Record":
            default:
                channelImage.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_record));
                break;

            case "BlackBox":
                channelImage.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_blackbox));
                break;
        }
        channelImage.setVisibility(View.VISIBLE);

        previewLayout = (RelativeLayout) rootView.findViewById(R.id.rl_preview);
        previewLayout.setVisibility(View.VISIBLE);
        reconnectLayout = (RelativeLayout) rootView.findViewById(R.id.rl_live_reconnect);
        reconnectLayout.setVisibility(View.GONE);
        screenViewLayout = (RelativeLayout) rootView.findViewById(R.id.rl_screen_view);
        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.screen_description_layout);
        modeLayout = (LinearLayout) rootView.findViewById(R.id.mode_layout);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);

        // All recording controls start disabled here.
        lockButton = (ImageButton) rootView.findViewById(R.id.ib_lock);
        lockButton.setOnClickListener(clickListener);
        lockButton.setEnabled(false);
        shareButton = (ImageButton) rootView.findViewById(R.id.ib_share);
        shareButton.setOnClickListener(clickListener);
        shareButton.setEnabled(false);
        micButton = (ImageButton) rootView.findViewById(R.id.ib_mic);
        micButton.setOnClickListener(clickListener);
        if (micMuted)
            micButton.setImageResource(R.drawable.cam_left03_sel02);
        micButton.setEnabled(false);
        resolutionButton = (ImageButton) rootView.findViewById(R.id.ib_resolution);
        resolutionButton.setOnClickListener(clickListener);
        if (resolutionIndex == 2)
            resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
        else if (resolutionIndex == 0)
            resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
        else if (resolutionIndex == 1)
            resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
        resolutionButton.setEnabled(false);
        mirrorButton = (ImageButton) rootView.findViewById(R.id.ib_mirror);
        mirrorButton.setOnClickListener(clickListener);
        mirrorButton.setEnabled(false);
        pauseButton = (ImageButton) rootView.findViewById(R.id.ib_pause);
        pauseButton.setOnClickListener(clickListener);
        pauseButton.setEnabled(false);
        recordButton = (ImageButton) rootView.findViewById(R.id.ib_record);
        recordButton.setOnClickListener(clickListener);
        recordButton.setEnabled(false);
        sendButton = (ImageButton) rootView.findViewById(R.id.ib_send);
        sendButton.setOnClickListener(clickListener);
        sendButton.setEnabled(false);
        captureButton = (ImageButton) rootView.findViewById(R.id.ib_capture);
        captureButton.setOnClickListener(clickListener);
        captureButton.setEnabled(false);

        arModeButton = (ImageButton) rootView.findViewById(R.id.ib_ar_mode);
        arModeButton.setOnClickListener(clickListener);
        normalModeButton = (ImageButton) rootView.findViewById(R.id.ib_normal_mode);
        normalModeButton.setOnClickListener(clickListener);
        normalModeButton.setImageResource(R.drawable.cam_mode01_sel);
        previewButton = (ImageButton) rootView.findViewById(R.id.ib_preview);
        previewButton.setOnClickListener(clickListener);
        previewButton.setEnabled(false);

        liveEndButton = (ImageButton) rootView.findViewById(R.id.bt_live_end);
        liveEndButton.setOnClickListener(clickListener);

        // This second call replaces the listener set just above, so the end button uses
        // ShowControlsClickListener.
        liveEndButton.setOnClickListener(new ShowControlsClickListener(this));
        logoView = (ImageView) rootView.findViewById(R.id.iv_logo);

        logoView.setOnTouchListener(new GestureTouchListener(this));

        exitController = new ExitController(getActivity(), this);

        // The root view must hold focus to receive key events, which BackKeyListener handles.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new BackKeyListener(this));

        // A new instance starts at 0; state 6 here rebuilds the live-ready controls when the view
        // is created again while the fragment is still in that state.
        switch (recordState) {
            case 6: {
                sendButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                previewButton.setVisibility(View.GONE);
                descriptionLayout.setBackground(context.getDrawable(R.drawable.cam_popup_overlay_live));
                break;
            }
        }

        // MapView needs its lifecycle forwarded, so onCreate goes here and onStart, onResume,
        // onPause and onDestroy follow in the matching callbacks; googleMap stays null until
        // onMapReady.
        mapView = (MapView) rootView.findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.setAlpha(0.5f);
        speedText = (TextView) rootView.findViewById(R.id.tv_speed);
        dateText = (TextView) rootView.findViewById(R.id.tv_date);
        lapTimeText = (TextView) rootView.findViewById(R.id.tv_laptime);
        distanceText = (TextView) rootView.findViewById(R.id.tv_distance);

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.v("CameraUSBFragment", "onDestroy:");
        // Releases the client directly, unlike releaseCamera, which disconnects first.
        if (cameraClient != null) {
            cameraClient.release();
            cameraClient = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (mapView != null)
            mapView.onDestroy();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (locationListener != null)
            locationHelper.start();
        // unbindService throws IllegalArgumentException for a connection that is not bound;
        // catching it lets the rest of teardown run.
        try {
            if (serviceBound && locationConnection != null) {
                getActivity().unbindService(locationConnection);
                serviceBound = false;
            }
        } catch (IllegalArgumentException e) {
        }
        // Clears the location service's static fix flag when the fragment goes away.
        LocationService.setGotFix(false);
        super.onDestroy();
        // Paired with the registration in onCreateView, using the same context.
        context.unregisterReceiver(usbReceiver);
    }

    @Override
    public void onDestroyView() {
        Log.v("CameraUSBFragment", "onDestroyView:");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.v("CameraUSBFragment", "onDetach:");
        super.onDetach();
    }

    @Override
    public void onInit(int status) {
        // Tries the device locale; an unsupported language or a failed init is only logged and tts
        // is kept.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(getResources().getConfiguration().locale);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("CameraUSBFragment", "TTS : This Language is not supported");
            } else {
                Log.e("CameraUSBFragment", "TTS : SUCCESS");
            }
        } else {
            Log.e("CameraUSBFragment", "TTS : Initilization Failed!");
        }

    }

    @Override
    public void onPause() {
        Log.v("CameraUSBFragment", "onPause:");

        if (mapView != null)
            mapView.onPause();

        // A screen recording cannot continue in the background here. State 10 also stops the
        // screen sending, and stopRecording then moves 5 to 3 and 10 to 8.
        if (recordState == 5 || recordState == 10) {
            if (recordState == 10) {
                stopScreenSending();
            }
            stopRecording();
        }

        // Takes the preview surface off the client before the view can release it, and only when
        // both exist.
        if (cameraClient != null && cameraView.getSurface() != null) {
            cameraClient.removeSurface(cameraView.getSurface());
            surfaceAttached = false;
        }
        // After this, openUvcCamera returns early until onResume registers again.
        if (usbMonitor != null)
            usbMonitor.unregister();
        // Marks the camera as disconnected in the UI on the UI thread.
        updateLiveUi(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("CameraUSBFragment", "onResume:");
        if (mapView != null)
            mapView.onResume();
        // Registration resumes USB device events so a camera can be opened again.
        if (usbMonitor != null)
            usbMonitor.register();
    }

    @Override
    public void onStart() {
        Log.v("CameraUSBFragment", "onStart:");
        if (mapView != null) {
            mapView.onStart();
        }
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // result of the screen capture request
            case 777:
                // A refused or cancelled grant returns without calling super and leaves
                // recordState unchanged.
                if (resultCode != Activity.RESULT_OK) {
                    Log.e("CameraUSBFragment", "REQUEST_CODE : FAIL ");
                    return;
                }
                // Binds location before the state switch, so the route and map are ready for the
                // screen recording.
                bindLocationService();

                // 0 goes to 3 for a local screen recording and 6 goes to 8 for a live one; other
                // states keep their value but still get the layout changes below.
                switch (recordState) {
                    case 0: {
                        recordState = 3;
                        previewButton.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 6: {
                        recordState = 8;
                        break;
                    }
                }
                lockButton.setVisibility(View.GONE);
                micButton.setVisibility(View.GONE);
                resolutionButton.setVisibility(View.GONE);
                mirrorButton.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.VISIBLE);
                arModeButton.setImageResource(R.drawable.cam_mode02_sel);
                normalModeButton.setImageResource(R.drawable.cam_mode01_nor);
                // The projection built from the grant Intent is what ScreenEncoder captures from;
                // a null result returns before super.
                mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
                if (mediaProjection == null)
                    return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Undoes bindLocationService and clears the route, so the next screen session starts a new
     * polyline.
     */
    final void releaseLocation() {
        if (locationListener != null)
            locationHelper.start();
        try {
            if (serviceBound && locationConnection != null) {
                getActivity().unbindService(locationConnection);
                serviceBound = false;
            }
        } catch (IllegalArgumentException e) {
        }
        if (routePolyline != null) {
            routePolyline.remove();
        }
        routePolyline = null;
        // With polylineOptions null, onLocationUpdate stops appending points.
        polylineOptions = null;
        LocationService.setGotFix(false);
    }

    /**
     * Handed to bindService and unbindService; serviceBound records whether it is bound.
     */
    private ServiceConnection locationConnection = new LocationServiceConnection(this);

    private void bindLocationService() {
        // Binds unless bound. serviceBound records the result of bindService so that unbinding
        // happens only after a successful bind. initLocation runs on every call.
        if (locationListener == null && !serviceBound) {
            Intent intent = new Intent(context, LocationService.class);
            serviceBound = getActivity().bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
        }
        initLocation();
    }

    /**
     * Uses the default locale with a year-month-day pattern joined by hyphens; shown in dateText
     * when screen recording starts.
     */
    final String getCurrentDate() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd");
        return sdfNow.format(date);
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language; fields run from year to
     * second, joined by hyphens.
     */
    final String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        GregorianCalendar calendar = new GregorianCalendar();
        return format.format(calendar.getTime());
    }

    private void initLocation() {

        boolean granted = PermissionHelper.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionHelper.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is consulted, and only with a location permission. Without a last
        // fix the fixed coordinates below are used as the start position.
        Location location = granted ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            latitude = 37.566609;
            longitude = 126.978371;
        }
        // Rebuilt on every bind: red, 10 pixels wide, geodesic so segments follow the earth's
        // curve.
        polylineOptions = new PolylineOptions()
                .color(Color.RED)
                .width(10.0f)
                .geodesic(true);
    }

    private void initSound() {
        // Tries the hidden AudioSystem constant by reflection and keeps STREAM_SYSTEM if any step
        // throws.
        int soundTypeId = AudioManager.STREAM_SYSTEM;
        try {
            final Class<?> clazz = Class.forName("android.media.AudioSystem");
            soundTypeId = clazz.getDeclaredField("STREAM_SYSTEM_ENFORCED").getInt(null);
        } catch (final Exception e) {
        }
        // Frees an earlier pool first so repeated calls do not leak; release errors are ignored.
        if (soundPool != null) {
            try {
                soundPool.release();
            } catch (final Exception e) {
            }
            soundPool = null;
        }
        // At most two sounds play at once; load returns at once while decoding goes on in the
        // background.
        soundPool = new SoundPool(2, soundTypeId, 0);
        clickSoundId = soundPool.load(context, R.raw.camera_click, 1);
    }

    /**
     * Does nothing without a camera client.
     */
    final void restartCameraRecording() {
        if (cameraClient != null)
            cameraClient.restartRecording();
    }

    /**
     * The recorder is stopped first and message 307 is delayed 200 ms so the handler sees it
     * cleared.
     */
    final void resetRecorder() {
        stopScreenRecorder();
        uiHandler.sendEmptyMessageDelayed(307, 200);
    }

    /**
     * Empty hooks for subclasses; onPause and finishRecording call stopScreenSending before
     * stopping a live screen recording.
     */
    protected void startCameraSending() {

    }

    protected void startScreenSending() {

    }

    protected void onCameraSendingLost() {

    }

    protected void stopCameraSending() {

    }

    protected void stopScreenSending() {

    }

    protected void restartCameraSending() {

    }

    /**
     * State moves: 0 to 1 (camera recording), 6 to 7 (live), 3 to 5 (screen recording, not
     * live), 8 to 10 (live screen recording). Other states only get the layout changes
     * and the timer.
     */
    final void startRecording() {
        Log.v("CameraUSBFragment", "startRecording:");
        modeLayout.setVisibility(View.GONE);
        mirrorButton.setVisibility(View.GONE);
        channelImage.setVisibility(View.GONE);
        switch (recordState) {
            case 0:
            case 6:
                if (recordState == 0) {
                    recordState = 1;
                    recordButton.setImageResource(R.drawable.cam_stop_selector);
                    // The pause button appears two seconds after recording starts.
                    pauseButton.postDelayed(new ShowViewRunnable(this), 2000);
                    if (cameraClient != null) {
                        // Passes true only when a Bluetooth device is paired and A2DP audio is on.
                        if (DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn())
                            cameraClient.startRecording(true);
                        else
                            cameraClient.startRecording(false);
                    }
                } else {
                    recordState = 7;
                    shareButton.setVisibility(View.GONE);
                    sendButton.setImageResource(R.drawable.cam_stop_selector);
                }
                micButton.setVisibility(View.GONE);
                resolutionButton.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
                break;

            case 3:
            case 8:
                if (recordState == 3) {
                    recordState = 5;
                    recordButton.setVisibility(View.GONE);
                    startScreenRecording(false);
                } else {
                    recordState = 10;
                    shareButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.GONE);
                    startScreenRecording(true);
                }
                // Resets the overlay to zero speed, zero distance, a zero lap time and today's
                // date.
                distanceKm = 0;
                speedText.setText(String.format("%.1f km/h", 0.0));
                lapTimeText.setText("00:00:00");
                dateText.setText(getCurrentDate());
                distanceText.setText(String.format("%.1f", distanceKm) +" Km");
                previewButton.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.GONE);
                screenViewLayout.setVisibility(View.VISIBLE);

                logoView.setVisibility(View.VISIBLE);
                // Needs googleMap from onMapReady and polylineOptions from initLocation, both set
                // up by the earlier screen capture grant.
                routePolyline = googleMap.addPolyline(polylineOptions);
                routePolyline.setVisible(true);
                break;
        }
        elapsedTime = 0;
        // timer tick message
        uiHandler.sendEmptyMessageDelayed(301, 1000);

    }

    /**
     * Reverses startRecording: 1 or 2 to 0, 7 to 6, 5 to 3 and 10 to 8; other states only get the
     * timer removed and the common layout reset.
     */
    final void stopRecording() {
        Log.v("CameraUSBFragment", "stopRecording:");
        if (uiHandler.hasMessages(301)) {
            uiHandler.removeMessages(301);
        }
        modeLayout.setVisibility(View.VISIBLE);
        channelImage.setVisibility(View.VISIBLE);
        switch (recordState) {
            case 1:
            case 2:
            case 7:
                timeText.setText("00:00");
                timeText.setVisibility(View.GONE);
                micButton.setVisibility(View.VISIBLE);
                resolutionButton.setVisibility(View.VISIBLE);
                mirrorButton.setVisibility(View.VISIBLE);
                if (recordState == 1 || recordState == 2) {
                    if (cameraClient != null) {
                        cameraClient.stopRecording();
                    }
                    recordButton.setImageResource(R.drawable.cam_record_selector);
                    pauseButton.setImageResource(R.drawable.cam_pause_selector);
                    pauseButton.setVisibility(View.GONE);
                    recordState = 0;
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    sendButton.setImageResource(R.drawable.cam_live_selector);
                    recordState = 6;
                }
                break;

            case 5:
            case 10:
                stopScreenRecorder();
                // Removes the polyline that startRecording added for this session.
                routePolyline.remove();
                screenViewLayout.setVisibility(View.GONE);
                logoView.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.VISIBLE);

                if (recordState == 5) {
                    previewButton.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.VISIBLE);
                    recordState = 3;
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    recordState = 8;
                }
                break;
        }

        // Stops any speech in progress, while tts stays ready for later use.
        if (tts != null) {
            tts.stop();
        }
        outputPath = null;
    }

    /**
     * Stops the screen recorder without changing recordState, then updates the preview on the UI
     * thread; it returns at once when no camera client exists, whatever the state.
     */
    final void finishRecording() {
        if (cameraClient == null) return;
        switch (recordState) {
            case 5:
                stopScreenRecorder();
                break;

            case 10:
                stopScreenSending();
                stopScreenRecorder();
                break;
        }
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new PreviewStateRunnable(this));
    }

    /**
     * Null-safe; clearing the field lets startScreenRecording build a new recorder later.
     */
    final void stopScreenRecorder() {
        if (screenRecorder != null) {
            screenRecorder.stopRecording();
            screenRecorder = null;
        }
        outputPath = null;
    }

    /**
     * Returns true only when a CameraDialog with that tag is present, after telling it to refresh
     * its device list.
     */
    final boolean updateCameraDialog() {
        final Fragment fragment = getFragmentManager().findFragmentByTag("CameraDialog");
        if (fragment instanceof CameraDialog) {
            ((CameraDialog) fragment).updateDevices();
            return true;
        }
        return false;
    }

    /**
     * Picks the largest size parseResolution found, trying 1920 then 1280 then 640; for example,
     * seeing only 1280x720 and 640x480 gives index 0 at 1280x720. With none found it shows a toast
     * and stores nothing.
     */
    public void applyResolution() {
        if (resolutionSupport.has1920) {
            resolutionIndex = 1;
            resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
            previewWidth = resolutionSupport.width1920;
            previewHeight = resolutionSupport.height1920;
        } else if (resolutionSupport.has1280) {
            resolutionIndex = 0;
            resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
            previewWidth = resolutionSupport.width1280;
            previewHeight = resolutionSupport.height1280;
        } else if (resolutionSupport.has640) {
            resolutionIndex = 2;
            resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
            previewWidth = resolutionSupport.width640;
            previewHeight = resolutionSupport.height640;
        } else {
            Toast.makeText(context, getString(R.string.preview_not_supported_size), Toast.LENGTH_SHORT).show();
            return;
        }
        // The stored index is what onCreateView reads back next time.
        LooknTellApp.getPrefStore().putInt("usb_camera_resolution", resolutionIndex);
        getActivity().runOnUiThread(new PreviewResizeTask(this));
    }

    /**
     * States 1 and 2 get the recording-end text; every other state gets the live-end text.
     */
    public void showEndDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (recordState == 1 || recordState == 2) {
            dialog.setTitle(R.string.preview_record_end_title);
            dialog.setMessage(R.string.preview_record_end_message);

        } else {
            dialog.setTitle(R.string.live_end_title);
            dialog.setMessage(R.string.live_end_message);
        }
        dialog.setPositiveButton(R.string.alert_yes, new StopConfirmListener(this));
        dialog.setNegativeButton(R.string.alert_no, new DialogCancelListener(this));
        dialog.show();
    }

    /**
     * Any nonzero state calls stopRecording, which in states 3, 6 or 8 only resets the layout and
     * timer.
     */
    public void stopIfRecording() {
        if (recordState != 0) {
            stopRecording();
        }
    }

    /**
     * isLiveRecording selects the live encoder mode and a muxer from getMuxer; otherwise the
     * recorder gets no muxer.
     */
    final void startScreenRecording(boolean isLiveRecording) {
        try {
            if (screenRecorder != null) {
                return;
            }

            screenRecorder = new Recorder(".mp4");
            // The encoders are built with the recorder and this callback and are not kept in
            // fields here.
            new ScreenEncoder(previewWidth, previewHeight, screenRecorder, recorderCallback, mediaProjection, isLiveRecording);

            if (!micMuted) {
                // Audio is skipped while the mic is muted; the last argument is 1 when Bluetooth
                // A2DP audio is active and 0 otherwise.
                new AudioEncoder(screenRecorder, recorderCallback, isLiveRecording, (DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn()) ? 1 : 0);
            }
            // Bit rate and frame rate come from the shared AvcSettings values.
            screenRecorder.prepare(AvcSettings.bitRate, AvcSettings.frameRate, isLiveRecording ? getMuxer() : null);

            screenRecorder.startRecording();

        } catch (final IOException e) {
            Log.e("CameraUSBFragment", "startScreenRecording:", e);
            // Lets the half-built recorder go, so a later start is not skipped.
            stopScreenRecorder();
        }
    }

    private final ICameraClientCallback cameraClientCallback = new CameraClientCallback(this);

    /**
     * Always opens the device at index 0 of the monitor's list.
     */
    final void tryOpenUvcCamera(final boolean requestPermission) {
        Log.v("CameraUSBFragment", "tryOpenUVCCamera:");
        int deviceSelect = 0;
        openUvcCamera(deviceSelect);
    }

    private final USBMonitor.OnDeviceConnectListener deviceConnectListener = new UsbDeviceConnectListener(this);


    /**
     * Returns when detached, since getActivity is null then; otherwise the work runs on the UI
     * thread.
     */
    final void updateLiveUi(final boolean isConnected) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new ControlsEnabler(this, isConnected));
    }

    /**
     * Same detached guard and UI-thread posting as updateLiveUi.
     */
    final void updateLockUi(final boolean unlocked, final boolean showToast) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new LockStateUpdater(this, unlocked, showToast));
    }

    private AspectCameraView.CameraViewCallback cameraViewCallback = new SurfaceListenerAdapter(this);

    /**
     * Holds which of the three supported sizes the camera reported, with the width and height of
     * each; parseResolution sets the flags and nothing here clears them.
     */
    public class ResolutionSupport {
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

    ResolutionSupport resolutionSupport = new ResolutionSupport();

    /**
     * Needs an x in the string, since a missing second part throws on indexing; for example
     * 1920x1080 sets has1920 with 1920 by 1080, and any size other than the three is ignored.
     */
    public void parseResolution(String string) {
        String[] resolution = string.split("x");
        if (resolution[0].equals("1920") && resolution[1].equals("1080")) {
            resolutionSupport.has1920 = true;
            resolutionSupport.width1920 = Integer.parseInt(resolution[0]);
            resolutionSupport.height1920 = Integer.parseInt(resolution[1]);
        } else if (resolution[0].equals("1280") && resolution[1].equals("720")) {
            resolutionSupport.has1280 = true;
            resolutionSupport.width1280 = Integer.parseInt(resolution[0]);
            resolutionSupport.height1280 = Integer.parseInt(resolution[1]);
        } else if (resolution[0].equals("640") && resolution[1].equals("480")) {
            resolutionSupport.has640 = true;
            resolutionSupport.width640 = Integer.parseInt(resolution[0]);
            resolutionSupport.height640 = Integer.parseInt(resolution[1]);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The same permission check as initLocation is repeated because the map can become ready
        // before or after location setup. The my-location layer needs a location permission.
        boolean granted = PermissionHelper.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionHelper.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        this.googleMap = googleMap;
        if (granted) this.googleMap.setMyLocationEnabled(true);
        // Keeps the map's own my-location button hidden while the layer may still draw the
        // position.
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    void onLocationUpdate(LocationInfo info) {
        double nLatitude = locationInfo.getLatitude();
        double nLongitude = locationInfo.getLongitude();
        LatLng position = new LatLng(nLatitude, nLongitude);
        if (initialCameraMove) {
            initialCameraMove = false;
            latitude = nLatitude;
            longitude = nLongitude;
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, 13)));
        }
        // Speed, distance and route update only in these states, so a live-ready or idle screen
        // only gets the first camera move.
        if (recordState == 4 || recordState == 5 || recordState == 10) {
            if (locationInfo != null) {
                speedText.setText(locationInfo.getSpeedText());
            }
            distanceKm += (locationInfo.getDistanceMoved() / 1000.0);
            distanceText.setText(String.format("%.1f", distanceKm) +" Km");
            if (distanceKm < 1) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, 13)));
            } else if (distanceKm >= 1 && distanceKm < 2) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, 12)));
            } else if (distanceKm >= 2 && distanceKm < 5) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, 11)));
            } else if (distanceKm >= 5 && distanceKm < 10) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, 10)));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, 9)));
            }

            if (polylineOptions != null) {
                // The point list is written back with setPoints so the map draws the new point.
                List<LatLng> current = routePolyline.getPoints();
                current.add(position);
                routePolyline.setPoints(current);
            }
        }
    }

    /**
     * Posts the frame size to the UI thread and does nothing when detached.
     */
    final void showFrameSize(final int width, final int height) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new SurfaceResizeTask(this, width, height));
    }

    /**
     * Does nothing while the monitor is unregistered or when the index is past the end of the
     * list; otherwise it disables the controls, reuses or creates the client, then selects the
     * device and connects.
     */
    public void openUvcCamera(int deviceSelect) {
        Log.v("CameraUSBFragment", "openUVCCamera:index=" + deviceSelect);
        if (!usbMonitor.isRegistered()) return;
        final List<UsbDevice> devList = usbMonitor.getDeviceList();

        if (devList.size() > deviceSelect) {
            updateLiveUi(false);
            if (cameraClient == null) {
                cameraClient = new CameraClient(getActivity(), cameraClientCallback);
            }

            cameraClient.select(devList.get(deviceSelect));
            cameraClient.connect();
        }
    }

}//end of class

/*
 * Runs the camera screen. It inflates the preview, the control buttons and a half-transparent map,
 * then moves recordState through its values as recording and live sending start and stop.
 * startRecording builds a Recorder with a video encoder and, unless the mic is muted, an audio
 * encoder, and queues a first MSG_TIMER_TICK one second later. A granted screen-projection result
 * in onActivityResult switches to the map states 3 and 8 and binds the location service, so fixes
 * reach updateRoute, which draws the route and distance. The live-sending hooks and getMuxer are
 * empty here and can be overridden; onDestroy releases the map, location binding, TTS, sound pool
 * and receiver.
 */
package com.serenegiant.activity;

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
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import com.serenegiant.encoder.AudioEncoder;
import com.serenegiant.encoder.RtmpAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.Recorder;
import com.serenegiant.encoder.VideoEncoder;
import media.publish.flv.Muxer;
import stream.avc.config.AvcSettings;

/**
 * Besides the fragment lifecycle, it takes the TTS init callback and the map-ready callback; the
 * map callback sets googleMap, which the route and recording code dereference.
 */
public class CameraFragment extends Fragment implements TextToSpeech.OnInitListener, LocationTag,OnMapReadyCallback {
	private static final String TAG = "CameraFragment";


	/**
	 * MSG_TIMER_TICK is first queued one second after a recording starts and removed by
	 * stopRecording; MSG_RESUME_CAMERA is queued 500 ms after a resume with pendingCameraResume
	 * set, and removed in onDestroy.
	 */
	public static final int MSG_TIMER_TICK = 301;
	public static final int MSG_RESUME_CAMERA = 303;

	/**
	 * onActivityResult handles only results with this code, turning an OK result into
	 * mediaProjection.
	 */
	static final int REQUEST_CODE = 777;

	/**
	 * startLocationService binds only while this is null and isBound is false; when it is
	 * non-null, onDestroy and releaseLocation stop locationController.
	 */
	private LocationService.LocationCallback locationCallback = null;
	LocationService locationService = null;
	private GpsTracker locationController = null;
	/**
	 * One per fragment, so the first fix recentres each new screen's map.
	 */
	private boolean firstFix = true;
	/**
	 * Static, so every instance of the fragment shares these values; initLocation sets them from
	 * the last GPS fix or a fixed default, and the first route fix overwrites them.
	 */
	public static double latitude, longitude;
	/**
	 * Filled by updateLocationText from locationInfo, and left unchanged while locationInfo is
	 * null.
	 */
	public static String latText, lngText;
	/**
	 * Latest fix, read by updateRoute; it must be non-null before updateRoute runs, because the
	 * method's first lines read it without a check.
	 */
	LocationInfo locationInfo;



	private MapView mapView;
	GoogleMap googleMap;
	/**
	 * routeOptions is created by initLocation and nulled by releaseLocation; startRecording builds
	 * routeLine from it on entering state 5 or 10, and stopRecording removes the line.
	 */
	Polyline routeLine = null;
	PolylineOptions routeOptions = null;

	/**
	 * Used only in onActivityResult to turn the granted result into mediaProjection.
	 */
	MediaProjectionManager projectionManager;
	/**
	 * Passed to the VideoEncoder in startRecording; stopped and cleared in onDestroy.
	 */
	public MediaProjection mediaProjection = null;
	public String outputName = null;
	/** The output path of the latest recording, "" before any; the tick stops a file that grows too large. */
	String outputPath = "";
	String streamingUrl;


	/**
	 * Set from getActivity in onCreateView; the receiver registration, system services, TTS and
	 * sound pool all use it.
	 */
	public Context context;
	public AudioManager audioManager;
	ExitController exitController;

	// for TTS(Text to Speech)
	TextToSpeech textToSpeech;


	public CameraGLView cameraView;

	// click sound
	SoundPool soundPool;
	/**
	 * Id returned by soundPool.load in initSound for the camera click sound.
	 */
	int clickSoundId;

	/**
	 * Kilometres travelled in the current map recording: reset to 0 by startRecording and raised
	 * by each fix's distance in metres divided by 1000.
	 */
	double distanceKm;

	// muxer for audio/video recording
	public Recorder recorder;

	RelativeLayout previewLayout;
	RelativeLayout reconnectLayout;
	RelativeLayout screenViewLayout;
	LinearLayout modeLayout;
	LinearLayout descriptionLayout;
	ImageButton lockButton, shareButton, micButton, resolutionButton, recordButton,
			sendButton, captureButton, pauseButton,
			arModeButton, normalModeButton;
	ImageButton previewButton;
	private ImageButton liveEndButton;
	ImageView logoView;
	TextView timeView, speedView, dateView, lapTimeView, distanceView;
	private ImageView channelLogo;

	protected String channelName;
	/**
	 * Resolution preference index: 0 is 1280x720, 1 is 1920x1080 and 2 is 640x480; any other value
	 * keeps the 1280x720 field defaults.
	 */
	int resizeIndex = 0;
	long elapsedTime = 0;
	/**
	 * Passed to updateLockUi on every resume.
	 */
	boolean unlocked = true;
	/**
	 * Read from preferences in onCreateView; while true, startRecording builds no audio encoder.
	 */
	boolean micMuted = false;
	boolean capturePending = false;
	/**
	 * When true at onResume, the camera resume is deferred; onResume clears it.
	 */
	boolean pendingCameraResume = false;


	//해상도
	public int videoWidth = 1280;
	public int videoHeight = 720;

	// recording / streaming state
	public int recordState = 0;


	/**
	 * Reads the channel argument and the saved resolution and mute preferences, registers
	 * deviceReceiver, and builds the views with most control buttons disabled until onResume calls
	 * updateLiveUi(true). The map loads asynchronously, so googleMap stays null until onMapReady.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		context = getActivity();

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


		// TextToSpeech
		textToSpeech = new TextToSpeech(context, this);


		initSound();            // ready button sounds

		// The receiver registered for these actions is unregistered at the end of onDestroy, so
		// the two calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);                // battery
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);    // usb
		// 리시버 등록
		context.registerReceiver(deviceReceiver, filter);



		// The arguments must carry this key: a null channel name would make the String switch
		// below throw NullPointerException.
		channelName = getArguments().getString("menu_key_channel");

		// Example: a stored 2 sets 640x480 here and the SD icon on the resolution button further
		// down; values other than 0, 1 and 2 keep 1280x720 and leave the button's layout icon.
		resizeIndex = LooknTellApp.getPrefStore().getInt("camera_resolution");
		if (resizeIndex == 2) { //SD(640*480)
			videoWidth = 640;
			videoHeight = 480;
		} else if (resizeIndex == 0) { //HD(1280*720)
			videoWidth = 1280;
			videoHeight = 720;
		} else if (resizeIndex == 1) { //FUll-HD(1920*1080)
			videoWidth = 1920;
			videoHeight = 1080;
		}


		micMuted = LooknTellApp.getPrefStore().getBoolean("camera_mic_mute", false);

		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		// cameraView's video size later feeds the VideoEncoder in startRecording through
		// getVideoWidth and getVideoHeight.
		cameraView = (CameraGLView) rootView.findViewById(R.id.cameraView);
		cameraView.setVideoSize(videoWidth, videoHeight);
		cameraView.setScaleMode(1);

		// channel icon
		channelLogo = (ImageView) rootView.findViewById(R.id.image_channel);
		// Any name not matched, including "Record", gets the record logo; the position of the
		// default label before "BlackBox" does not change matching.
		switch (channelName) {
			case "Youtube":
				channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_youtube));
				break;
			case "Facebook":
				channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_facebook));
				break;
			case "Afreeca TV":
				channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_afreeca));
				break;
			case "RTMP":
				channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_rtmp));
				break;
			case "RTSP":
				channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_rtsp));
				break;
			case "Record":
			default:
				channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_record));
				break;
			case "BlackBox":
				channelLogo.setImageDrawable(getResources().getDrawable(R.drawable.cam_logo_blackbox));
				break;
		}
		channelLogo.setVisibility(View.VISIBLE);

		previewLayout = (RelativeLayout) rootView.findViewById(R.id.rl_preview);
		previewLayout.setVisibility(View.VISIBLE);
		reconnectLayout = (RelativeLayout) rootView.findViewById(R.id.rl_live_reconnect);
		reconnectLayout.setVisibility(View.GONE);
		screenViewLayout=(RelativeLayout)rootView.findViewById(R.id.rl_screen_view);
		descriptionLayout = (LinearLayout) rootView.findViewById(R.id.screen_description_layout);
		modeLayout = (LinearLayout) rootView.findViewById(R.id.mode_layout);
		timeView = (TextView) rootView.findViewById(R.id.tv_time);

		lockButton = (ImageButton) rootView.findViewById(R.id.ib_lock);
		lockButton.setOnClickListener(mOnClickListener);
		lockButton.setEnabled(false);
		shareButton = (ImageButton) rootView.findViewById(R.id.ib_share);
		shareButton.setOnClickListener(mOnClickListener);
		shareButton.setEnabled(false);
		micButton = (ImageButton) rootView.findViewById(R.id.ib_mic);
		micButton.setOnClickListener(mOnClickListener);
		// Only the muted icon is set here; the unmuted look comes from the layout.
		if (micMuted) {
			micButton.setImageResource(R.drawable.cam_left03_sel02);
		}
		micButton.setEnabled(false);
		resolutionButton = (ImageButton) rootView.findViewById(R.id.ib_resolution);
		resolutionButton.setOnClickListener(mOnClickListener);
		if (resizeIndex == 2) {
			resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
		} else if (resizeIndex == 0) {
			resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
		} else if (resizeIndex == 1) {
			resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
		}
		resolutionButton.setEnabled(false);
		pauseButton = (ImageButton) rootView.findViewById(R.id.ib_pause);
		pauseButton.setOnClickListener(mOnClickListener);
		pauseButton.setEnabled(false);
		recordButton = (ImageButton) rootView.findViewById(R.id.ib_record);
		recordButton.setOnClickListener(mOnClickListener);
		recordButton.setEnabled(false);
		sendButton = (ImageButton) rootView.findViewById(R.id.ib_send);
		sendButton.setOnClickListener(mOnClickListener);
		sendButton.setEnabled(false);
		captureButton = (ImageButton) rootView.findViewById(R.id.ib_capture);
		captureButton.setOnClickListener(mOnClickListener);
		captureButton.setEnabled(false);

		arModeButton = (ImageButton) rootView.findViewById(R.id.ib_ar_mode);
		arModeButton.setOnClickListener(mOnClickListener);
		normalModeButton = (ImageButton) rootView.findViewById(R.id.ib_normal_mode);
		normalModeButton.setOnClickListener(mOnClickListener);
		normalModeButton.setImageResource(R.drawable.cam_mode01_sel);

		previewButton = (ImageButton) rootView.findViewById(R.id.ib_preview);
		previewButton.setOnClickListener(mOnClickListener);
		previewButton.setEnabled(false);

		liveEndButton = (ImageButton) rootView.findViewById(R.id.bt_live_end);
		liveEndButton.setOnClickListener(mOnClickListener);
		liveEndButton.setOnClickListener(new CameraShowControlsClickListener(this));

		logoView = (ImageView) rootView.findViewById(R.id.iv_logo);
		logoView.setOnTouchListener(new CameraGestureTouchListener(this));


		exitController = new ExitController(getActivity(), this);

		// The root view takes focus so the key listener set on it receives key events.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new CameraBackKeyListener(this));


		//resume from liveTimeout
		if (recordState == 6) {
			// State 6 is the live-ready state that stopRecording returns to from 7; in it the live
			// buttons replace record, pause and preview.
			sendButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);

			recordButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
			previewButton.setVisibility(View.GONE);
			descriptionLayout.setBackground(context.getDrawable(R.drawable.cam_popup_overlay_live));
		}

		// The MapView needs the fragment lifecycle forwarded: onCreate here, then onStart,
		// onResume, onPause and onDestroy in the matching overrides.
		mapView = (MapView) rootView.findViewById(R.id.mapview);
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);

		mapView.setAlpha(0.5f);

		speedView = (TextView) rootView.findViewById(R.id.tv_speed);
		dateView = (TextView) rootView.findViewById(R.id.tv_date);
		lapTimeView = (TextView) rootView.findViewById(R.id.tv_laptime);
		distanceView = (TextView) rootView.findViewById(R.id.tv_distance);

		return rootView;
	}

	/**
	 * Binds LocationService at most once: the bind is skipped while isBound is true or
	 * locationCallback is set, and bindService's result becomes isBound, so a failed bind is tried
	 * again on the next call. initLocation runs on every call, resetting the start point and the
	 * route options.
	 */
	private void startLocationService() {
		if (locationCallback == null && !isBound) {
			Intent intent = new Intent(context, LocationService.class);
			isBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		initLocation();


	}



	/**
	 * Copies the text forms of the latest fix into the static fields; does nothing while
	 * locationInfo is null.
	 */
	private void updateLocationText() {
		if (locationInfo != null) {
			latText = locationInfo.getLatitudeText();
			lngText = locationInfo.getLongitudeText();
		}

	}

	// reads the latest fix from the locationInfo field
	@SuppressLint({"DefaultLocale", "SetTextI18n"})
	void updateRoute(LocationInfo info) {
		// The first fix after creation centres the map at zoom 13 without animation. In states 4,
		// 5 and 10 each fix also updates speed and distance, re-centres with a zoom that drops as
		// distance grows, and adds the point to routeLine. googleMap must already be set by
		// onMapReady.
		double latitude = locationInfo.getLatitude();
		double longitude = locationInfo.getLongitude();

		LatLng loc = new LatLng(latitude, longitude);
		updateLocationText();

		if (firstFix) {
			firstFix = false;
			CameraFragment.latitude = latitude;
			CameraFragment.longitude = longitude;
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 13.0f)));
		}

		if ((recordState == 4 || recordState == 5) || recordState == 10) {
			if (locationInfo != null) {
				speedView.setText(locationInfo.getSpeedText());
			}

			// Example: 0.8 km so far plus a 400 m move gives 1.2 km, shown as "1.2 Km", which
			// picks zoom 12 below.
			distanceKm = distanceKm + (locationInfo.getDistanceMoved() / 1000.0);
			distanceView.setText(String.format("%.1f",distanceKm) + " Km");

			// Zoom 13 under 1 km, 12 under 2, 11 under 5, 10 under 10, and 9 from 10 km on; a
			// lower zoom shows a wider area, so the route stays in view as it grows.
			if (distanceKm < 1) {
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 13.0f)));
			} else if (distanceKm >= 1 && distanceKm < 2) {
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 12.0f)));
			} else if (distanceKm >= 2 && distanceKm < 5) {
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 11.0f)));
			} else if (distanceKm >= 5 && distanceKm < 10) {
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 10.0f)));
			} else {
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(loc, 9.0f)));
			}


			// The point list is read, extended and set back, because setPoints is what redraws the
			// line with the new point.
			if (routeOptions != null) {
				List<LatLng> points = routeLine.getPoints();
				points.add(loc);
				routeLine.setPoints(points);
			}
		}
	}

	/**
	 * Local date as yyyy-MM-dd in the default locale, shown in the date view when a map recording
	 * starts.
	 */
	final String currentDate() {
		long now = System.currentTimeMillis();
		Date mDate = new Date(now);
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");

		return simpleDate.format(mDate);
	}

	/**
	 * Year through second joined by hyphens; Locale.US keeps the digits ASCII whatever the device
	 * language.
	 */
	final String getTimestamp() {
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
		return simpleDate.format(new GregorianCalendar().getTime());
	}

	/**
	 * Seeds the static latitude and longitude from the last GPS fix when a location permission is
	 * held, otherwise from a fixed default point. It then creates the red, width-10 geodesic style
	 * that startRecording turns into routeLine.
	 */
	private void initLocation() {

		boolean granted = PermissionHelper.hasPermissions(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
				|| PermissionHelper.hasPermissions(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE);
		// Without a location permission the last fix is not read, and the start is the fixed
		// point below.
		Location location = granted ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		// initial location
		if (location == null) {
			latitude = 37.566609;
			longitude = 126.978371;
		} else {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}




		routeOptions = new PolylineOptions().color(Color.RED).width(10.0f).geodesic(true);

	}

	/**
	 * Tears down in this order: the pending camera-resume message, the projection, TTS, the map
	 * view, the sound pool, location updates and binding, the shared fix flag, and last the
	 * receiver registered in onCreateView.
	 */
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy:");
		if (handler.hasMessages(MSG_RESUME_CAMERA)) {
			handler.removeMessages(MSG_RESUME_CAMERA);
		}

		if (mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}

		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}

		if(mapView!=null)
			mapView.onDestroy();

		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}

		if (locationCallback != null) {
			locationController.stop();
		}

		// unbindService throws IllegalArgumentException when the connection is not registered.
		try {
			if (isBound && serviceConnection != null) {
				getActivity().unbindService(serviceConnection);
				isBound = false;
			}
		} catch (IllegalArgumentException e) {
		}



		// The flag is reset through a static call on LocationService, so this runs even when no
		// service was bound.
		LocationService.setGotFix(false);

		super.onDestroy();
		context.unregisterReceiver(deviceReceiver);
	}


	/**
	 * Runs once the TTS engine has started; it sets the language to the device locale and only
	 * logs the result, so a missing or unsupported language leaves speech in that language
	 * unavailable without any other signal.
	 */
	@Override
	public void onInit(int status) {

		if (status == TextToSpeech.SUCCESS) {
			int result = textToSpeech.setLanguage(getResources().getConfiguration().locale);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("CameraFragment", "TTS : This Language is not supported");
			} else {
				//TTS
				Log.e("CameraFragment", "TTS : SUCCESS");
			}
		} else {
			Log.e("CameraFragment", "TTS : Initilization Failed!");
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause:");
		if (mapView != null)
			mapView.onPause();
		// Any running state is stopped when the fragment leaves the foreground. The live states 7
		// and 10 also get stopSending before the stop.
		if (recordState == 1 || recordState == 7 | recordState == 5 || recordState == 10) {
			if (recordState == 7 || recordState == 10) {            // when streaming and record both
				stopSending();
			}
			stopRecording();
		}

		// The camera view is paused only after any recording has stopped, then updateLiveUi(false)
		// hands the disable flag to the UI thread until onResume passes true.
		cameraView.onPause();

		updateLiveUi(false);

		super.onPause();
	}

	/**
	 * Mirrors onPause: restarts the map and camera, passes the enable flag through updateLiveUi,
	 * and re-applies the current lock state without a toast.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume:");
		if (mapView != null)
			mapView.onResume();


		// On this path cameraView.onResume is skipped here, and MSG_RESUME_CAMERA is queued 500
		// ms later instead.
		if (pendingCameraResume) {
			pendingCameraResume = false;
			handler.sendEmptyMessageDelayed(MSG_RESUME_CAMERA, 500);
		} else {
			cameraView.onResume();
		}

		//add for updating state
		updateLiveUi(true);

		updateLockUi(unlocked, false);
	}

	@Override
	public void onStart() {
		Log.v(TAG, "onStart:");
		if (mapView != null)
			mapView.onStart();
		super.onStart();
	}

	/***
	 * 위치 업데이트 중지 및 관련 데이터 삭제
	 */
	final void releaseLocation() {
		// Stops updates and unbinds under the same guards as onDestroy; because isBound is cleared
		// here, a later onDestroy skips the second unbind.
		if (locationCallback != null) locationController.stop();
		try {
			if (isBound && serviceConnection != null) {
				getActivity().unbindService(serviceConnection);
				isBound = false;
			}
		} catch (IllegalArgumentException e) {
		}





		// routeLine is cleared and nulled so a later screen recording starts a new line.
		if (routeLine != null) {
			routeLine.remove();
			routeLine = null;
		}
		routeOptions = null;

		LocationService.setGotFix(false);
	}


	/**
	 * One listener shared by the control buttons, built with this fragment at construction, before
	 * any view exists.
	 */
	public final View.OnClickListener mOnClickListener = new ControlClickListener(this);


	final Camera.ShutterCallback shutterCallback = new CameraShutterSoundCallback(this);


	/**
	 * Shutter and picture callbacks for still capture, each built with this fragment.
	 */
	final Camera.PictureCallback pictureCallback = new PhotoCaptureCallback(this);


	/**
	 * listener passed to the encoders.
	 */
	public final MediaEncoder.RecorderCallback recorderCallback = new VideoEncoderListener(this);


	/**
	 * States 1 and 2 get the recording-end title and message, every other state gets the live-end
	 * ones; yes goes to StopSendingDialogListener and no to CancelDialogListener.
	 */
	public void showEndDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (recordState == 1 || recordState == 2) {
			builder.setTitle(R.string.preview_record_end_title);
			builder.setMessage(R.string.preview_record_end_message);
		} else {
			builder.setTitle(R.string.live_end_title);
			builder.setMessage(R.string.live_end_message);
		}

		builder.setPositiveButton(R.string.alert_yes, new StopSendingDialogListener(this));

		builder.setNegativeButton(R.string.alert_no, new CancelDialogListener(this));
		builder.show();
	}


	/**
	 * Moves the state and views on, then builds and starts a Recorder. From the ready states, 0
	 * goes to 1 (recording) and 6 to 7 (live). From the map states, 3 goes to 5 and 8 to 10; these
	 * also reset the trip readouts and add routeLine. Any other state keeps its value but still
	 * starts a new Recorder.
	 */
	public void startRecording() {
		Log.v(TAG, "startRecording:");
		try {
			modeLayout.setVisibility(View.GONE);
			channelLogo.setVisibility(View.GONE);

			// True only when entering 7 or 10; it goes to every encoder and decides whether
			// getMuxer is passed to prepare.
			boolean isLiveRecording = false;

			// 녹화 시작시 버튼 등 셋팅
			if (recordState == 0 || recordState == 6) {
				if (recordState == 0) {
					recordState = 1;
					recordButton.setImageResource(R.drawable.cam_stop_selector);
					// CameraShowViewRunnable is posted on pauseButton to run two seconds after the
					// start.
					pauseButton.postDelayed(new CameraShowViewRunnable(this), 2000);

				} else {
					recordState = 7;
					shareButton.setVisibility(View.GONE);
					sendButton.setImageResource(R.drawable.cam_stop_selector);
					isLiveRecording = true;
				}
				micButton.setVisibility(View.GONE);
				resolutionButton.setVisibility(View.GONE);

				timeView.setVisibility(View.VISIBLE);
			} else if (recordState == 3 || recordState == 8) {
				if (recordState == 3) {
					recordState = 5;
					recordButton.setVisibility(View.GONE);
				} else {
					recordState = 10;
					shareButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.GONE);
					isLiveRecording = true;
				}

				distanceKm = 0.0;
				speedView.setText(String.format("%.1f km/h", 0.0));
				lapTimeView.setText("00:00:00");

				dateView.setText(currentDate());
				distanceView.setText(String.format("%.1f",distanceKm) + " Km");

				previewButton.setVisibility(View.GONE);
				descriptionLayout.setVisibility(View.GONE);
				screenViewLayout.setVisibility(View.VISIBLE);
				logoView.setVisibility(View.VISIBLE);

				// googleMap from onMapReady and routeOptions from initLocation must both be
				// non-null here, or this throws NullPointerException outside the IOException
				// catch.
				routeLine = googleMap.addPolyline(routeOptions);
				routeLine.setVisible(true);
			}

			// A new Recorder for each start; each encoder below is constructed with it and
			// recorderCallback and is not kept in a field.
			recorder = new Recorder(".mp4");

			// The size comes from cameraView, which onCreateView and onActivityResult set from
			// videoWidth and videoHeight.
			new VideoEncoder(recorder,recorderCallback, mediaProjection, cameraView.getVideoWidth(), cameraView.getVideoHeight(), isLiveRecording);

			// audio is recorded only when the mic is not muted
			if (!micMuted) {
				// Only the "RTMP" channel uses RtmpAudioEncoder; every other channel uses
				// AudioEncoder.
				if (channelName.equals("RTMP")) {
					// The last argument is 1 only when a Bluetooth device is paired and A2DP is
					// on, and 0 otherwise.
					new RtmpAudioEncoder(recorder,recorderCallback, isLiveRecording, (DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn()) ? 1 : 0);
				} else {
					new AudioEncoder(recorder,recorderCallback, isLiveRecording, (DeviceChecks.isBluetoothPaired() && audioManager.isBluetoothA2dpOn()) ? 1 : 0);
				}
			}

			// The live muxer is passed only for live recording.
			recorder.prepare(AvcSettings.bitRate, AvcSettings.frameRate, isLiveRecording ? getMuxer() : null);

			recorder.startRecording();

			// elapsedTime restarts at 0 and the first tick is queued one second later;
			// stopRecording removes it.
			elapsedTime = 0;
			handler.sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000);
		} catch (final IOException e) {
			// The recording did not start: the live sender is stopped, and stopRecording takes
			// recordState and the views back to the ready state.
			recordButton.setImageResource(R.drawable.cam_record_selector);
			sendButton.setImageResource(R.drawable.cam_live_selector);
			if (recordState == 7 || recordState == 10) stopSending();
			stopRecording();
		}
	}

	/** 동영상 녹화 및 스트리밍을 중지한다.*/
	public void stopRecording() {
		// Reverses startRecording: 1 and 2 go back to 0, 7 to 6, 5 to 3 and 10 to 8, each
		// restoring its views; other states keep their value. In every state TTS speech is stopped
		// and any recorder is stopped and dropped.
		Log.v(TAG, "stopRecording:mMuxer=" + recorder);
		// Removing the queued MSG_TIMER_TICK first keeps it from being handled after the stop.
		if (handler.hasMessages(MSG_TIMER_TICK)) {
			handler.removeMessages(MSG_TIMER_TICK);
		}

		modeLayout.setVisibility(View.VISIBLE);
		channelLogo.setVisibility(View.VISIBLE);


		if (recordState == 1 || recordState == 2 || recordState == 7) {
			timeView.setText("00:00");
			timeView.setVisibility(View.GONE);

			micButton.setVisibility(View.VISIBLE);
			resolutionButton.setVisibility(View.VISIBLE);

			if (recordState == 1 || recordState == 2) {
				recordButton.setImageResource(R.drawable.cam_record_selector);

				pauseButton.setImageResource(R.drawable.cam_pause_selector);
				pauseButton.setVisibility(View.GONE);
				recordState = 0;
			} else {
				shareButton.setVisibility(View.VISIBLE);
				sendButton.setImageResource(R.drawable.cam_live_selector);
				recordState = 6;
			}

		} else if (recordState == 5 || recordState == 10) {
			// Only states 5 and 10 add routeLine, so only they remove it; the next map recording
			// adds a new one.
			routeLine.remove();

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
		}

		// stop TTS voice
		if (textToSpeech != null) {
			textToSpeech.stop();
		}

		// With no recorder, as on a repeated call, this step is skipped.
		if (recorder != null) {
			recorder.stopRecording();
			recorder = null;
		}
	}

	/**
	 * Only state 0 is skipped, so a call in the live-ready state 6 still runs stopRecording.
	 */
	public void stopIfRecording() {
		if (recordState != 0) {
			stopRecording();
		}
	}

	/**
	 * Posts ButtonsEnabler to the UI thread, so it can be called from any thread while getActivity
	 * is non-null.
	 */
	private void updateLiveUi(final boolean enable) {
		getActivity().runOnUiThread(new ButtonsEnabler(this, enable));
	}

	/**
	 * Posts PreviewLockUpdater to the UI thread with the lock state and whether to show a toast.
	 */
	final void updateLockUi(final boolean unlocked, final boolean showToast) {
		getActivity().runOnUiThread(new PreviewLockUpdater(this, unlocked, showToast));
	}

	@Override
	public void onMapReady(GoogleMap map) {

		boolean granted = PermissionHelper.hasPermissions(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
				|| PermissionHelper.hasPermissions(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);

		// googleMap is only set here. updateRoute and startRecording dereference it, so both must
		// run after the map is ready. The my-location layer needs a location permission.
		googleMap = map;
		if (granted) googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);

	}

	/** Network lost (message 305). */
	protected void stopStreaming() {
	}

	/** Network back after a loss (message 306). */
	protected void startStreaming() {
	}

	protected void onRecordStarted() {
	}

	/** Starts the live sender, just before a live recording starts. */
	protected void startSending() {
	}

	/** Stops the live sender when a live state stops. */
	protected void stopSending() {
	}

	/**
	 * Muxer handed to the recorder for live recording; none by default.
	 */
	protected Muxer getMuxer() {
		// Returning null means a live recording is prepared with no muxer unless an override
		// returns one.
		return null;
	}


	/**
	 * Reads the hidden AudioSystem.STREAM_SYSTEM_ENFORCED constant through reflection when it
	 * exists, otherwise keeps stream type 1. Any earlier pool is released first so only one
	 * exists, then a two-stream pool loads the click sound; SoundPool loads asynchronously, so the
	 * sound may not play right away.
	 */
	private void initSound() {
		int streamType = 1;

		// use the enforced system stream when the platform exposes it
		try {
			final Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
			final Field sseField = audioSystemClass.getDeclaredField("STREAM_SYSTEM_ENFORCED");
			streamType = sseField.getInt(null);
		} catch (final Exception e) {
		}

		if (soundPool != null) {
			try {
				soundPool.release();
			} catch (final Exception e) {
			}
			soundPool = null;
		}

		soundPool = new SoundPool(2, streamType, 0);
		clickSoundId = soundPool.load(context, R.raw.camera_click, 1);
	}

	/**
	 * Only REQUEST_CODE results are handled here; a non-OK result returns without calling super.
	 * An OK result binds location, forces and saves 1280x720, moves 0 to 3 and 6 to 8, hides the
	 * lock, mic, resolution and capture buttons, swaps the mode icons, then gets mediaProjection;
	 * a null projection also returns before super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode != Activity.RESULT_OK) {
				Log.e(TAG, "REQUEST_CODE : FAIL ");
				return;
			}

			startLocationService();


			// The saved resolution choice is overwritten with index 0 so the map mode always
			// records at 1280x720.
			resizeIndex = 0;

			resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
			videoWidth = 1280;
			videoHeight = 720;
			LooknTellApp.getPrefStore().putInt("camera_resolution", resizeIndex);
			cameraView.setVideoSize(videoWidth, videoHeight);


			if (recordState == 0) {
				recordState = 3;
				previewButton.setVisibility(View.VISIBLE);
			}else if (recordState == 6) {
				recordState = 8;
			}
			lockButton.setVisibility(View.GONE);
			micButton.setVisibility(View.GONE);
			resolutionButton.setVisibility(View.GONE);
			captureButton.setVisibility(View.GONE);
			descriptionLayout.setVisibility(View.VISIBLE);
			arModeButton.setImageResource(R.drawable.cam_mode02_sel);
			normalModeButton.setImageResource(R.drawable.cam_mode01_nor);


			mediaProjection = projectionManager.getMediaProjection(resultCode, data);
			if (mediaProjection == null) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}


	/**
	 * Location 정보를 받는 리스너 인스턴스 정의
	 */
	LocationService.LocationCallback locationListener = new LocationUpdateListener(this);

	/**
	 * Handles MSG_TIMER_TICK and MSG_RESUME_CAMERA among its messages; it is created at
	 * construction, so it exists before anything is queued on it.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler handler = new ActivityHandler(this);

	//위치정보 콜백
	private boolean isBound = false;
	/**
	 * isBound records whether bindService succeeded; releaseLocation and onDestroy both check it
	 * before unbinding and clear it after.
	 */
	private ServiceConnection serviceConnection = new CameraLocationServiceConnection(this);

	/**
	 * Registered in onCreateView and unregistered in onDestroy.
	 */
	private BroadcastReceiver deviceReceiver=new FragmentBroadcastReceiver(this);

}

/*
 * Handles a double tap on the camera view according to the fragment's liveState. In state 10 it
 * switches Bluetooth SCO off if it is on, then calls onLiveStopped and stopRecording. In any other
 * state it drops pending message 301, removes the route polyline and swaps the screen layouts back
 * to description and mode. It then moves state 4 to 3 and any other state to 8.
 */
package com.serenegiant.activity.social;

import android.media.AudioManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Built by CameraTouchListener, which feeds it every touch, and reaches the fragment only through
 * that listener.
 */
class CameraDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

	final CameraTouchListener tapHandler;

	CameraDoubleTapListener(CameraTouchListener tapHandler){
		super();
		this.tapHandler = tapHandler;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Log.d("CameraLiveFragment","onDoubleTap ");
		if(tapHandler.fragment.liveState == 10){
			AudioManager audioManager = tapHandler.fragment.audioManager;
			if(audioManager != null){
				// SCO is only switched off when it is on; LiveFragment switches it on after
				// creating an event when A2DP is on.
				if(audioManager.isBluetoothScoOn()){
					audioManager.setBluetoothScoOn(false);
			        audioManager.stopBluetoothSco();
					Log.v("CameraLiveFragment", "stopBluetoothSco");
				}
			}
			tapHandler.fragment.onLiveStopped();
			tapHandler.fragment.stopRecording();
		}else{
			if(tapHandler.fragment.messageHandler.hasMessages(301)){
				tapHandler.fragment.messageHandler.removeMessages(301);
			}
			tapHandler.fragment.routePolyline.remove();
			tapHandler.fragment.screenViewLayout.setVisibility(View.GONE);
			tapHandler.fragment.logoImage.setVisibility(View.GONE);
			tapHandler.fragment.screenDescriptionLayout.setVisibility(View.VISIBLE);
			tapHandler.fragment.modeLayout.setVisibility(View.VISIBLE);
			if(tapHandler.fragment.liveState == 4){
				tapHandler.fragment.previewButton.setVisibility(View.VISIBLE);
				tapHandler.fragment.readyButton.setVisibility(View.VISIBLE);
				tapHandler.fragment.liveState = 3;
			}else{
				tapHandler.fragment.sendButton.setVisibility(View.VISIBLE);
				tapHandler.fragment.liveState = 8;
			}
		}
		// Returns the superclass result, so the double tap is not reported as consumed.
		return super.onDoubleTap(e);
	}

}

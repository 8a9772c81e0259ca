/*
 * Sends every touch on its view to a GestureDetector backed by CameraDoubleTapListener, so a
 * double tap can change the fragment's live state.
 */
package com.serenegiant.activity.social;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class CameraTouchListener implements View.OnTouchListener {

	final CameraLiveFragment fragment;
	private GestureDetector gestureDetector;

	CameraTouchListener(CameraLiveFragment fragment){

		this.fragment = fragment;
		gestureDetector = new GestureDetector(fragment.activity,new CameraDoubleTapListener(this));
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		gestureDetector.onTouchEvent(motionEvent);
		// Returning true consumes ACTION_DOWN, which the view needs in order to receive the later
		// events of a double tap.
		return true;
	}
}

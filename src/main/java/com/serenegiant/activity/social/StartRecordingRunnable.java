/*
 * Wraps fragment.startRecording in a Runnable so onLiveStart can pass it to runOnUiThread.
 */
package com.serenegiant.activity.social;

class StartRecordingRunnable implements Runnable {

	final FacebookLiveFragment fragment;
	StartRecordingRunnable(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.startRecording();
	}

}

package com.serenegiant.activity.social;

/**
 * Posted with runOnUiThread from onLiveStart so that startRecording runs on the UI thread.
 */
class UiUpdateRunnable implements Runnable {

	final FacebookLiveFragment fragment;
	UiUpdateRunnable(final FacebookLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.startRecording();
	}

}

/*
 * Shows the Google Play Services error dialog for the stored code on the fragment's activity; as a
 * Runnable it can be posted to the UI thread.
 */
package com.serenegiant.activity.social;

import android.app.Dialog;

import com.google.android.gms.common.GooglePlayServicesUtil;

class PlayServicesErrorRunnable implements Runnable {

	final YoutubeUsbLiveFragment fragment;
	final int errorCode;
	
	PlayServicesErrorRunnable(YoutubeUsbLiveFragment fragment,int errorCode){
		this.fragment = fragment;
		this.errorCode = errorCode;
	}
	
	@Override
	public void run() {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(this.errorCode, fragment.getActivity(), 0);
		dialog.show();
	}
}

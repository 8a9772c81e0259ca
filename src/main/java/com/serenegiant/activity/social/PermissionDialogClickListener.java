/*
 * Dialog button handler that cancels the dialog and opens GetYouTubeLivePermissionActivity through
 * the fragment, without waiting for a result.
 */
package com.serenegiant.activity.social;

import android.content.DialogInterface;
import android.content.Intent;

import com.belmeto.lookntell.activity.GetYouTubeLivePermissionActivity;

class PermissionDialogClickListener implements DialogInterface.OnClickListener {

	final YoutubeUsbLiveFragment fragment;

	PermissionDialogClickListener(YoutubeUsbLiveFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		dialog.cancel();
		Intent permit = new Intent(fragment.getContext(), GetYouTubeLivePermissionActivity.class);
		fragment.startActivity(permit);
	}

}

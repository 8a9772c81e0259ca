/*
 * Dialog button handler that, on any click, cancels the dialog, shows a short not-enabled toast
 * and finishes the hosting activity.
 */
package com.serenegiant.activity.social;

import android.content.DialogInterface;
import android.widget.Toast;

import com.belmeto.lookntell.R;

class NotEnabledDialogClickListener implements DialogInterface.OnClickListener {

	final YoutubeUsbLiveFragment fragment;
	
	NotEnabledDialogClickListener(YoutubeUsbLiveFragment fragment){ 
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		Toast.makeText(fragment.getContext(), R.string.live_not_enable, Toast.LENGTH_SHORT).show();
		// Needs the fragment still attached, since getActivity is used without a check.
		fragment.getActivity().finish();
	}
	
}

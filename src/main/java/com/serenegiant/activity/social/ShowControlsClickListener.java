/*
 * On click, drops any pending message 306, shows the preview layout, hides the reconnect layout
 * and sends message 304 to the fragment's handler at once.
 */
package com.serenegiant.activity.social;

import android.view.View;

class ShowControlsClickListener implements View.OnClickListener {
	
	final CameraLiveFragment fragment;
	
	ShowControlsClickListener(CameraLiveFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if(fragment.messageHandler.hasMessages(306)){
			fragment.messageHandler.removeMessages(306);
		}
		fragment.previewLayout.setVisibility(View.VISIBLE);
		fragment.reconnectLayout.setVisibility(View.GONE);
		fragment.messageHandler.sendEmptyMessage(304);
	}

}

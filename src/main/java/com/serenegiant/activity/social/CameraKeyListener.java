/*
 * Reacts to the Back key for the camera live fragment, choosing an action from liveState.
 * Depending on the state it does nothing, ends or cancels the event, asks the user first, or hands
 * the key to exitController. Every Back release is consumed, whatever the state.
 */
package com.serenegiant.activity.social;

import android.media.projection.MediaProjection;
import android.view.KeyEvent;
import android.view.View;

import com.belmeto.lookntell.R;

class CameraKeyListener implements View.OnKeyListener {

	final CameraLiveFragment fragment;

	CameraKeyListener(CameraLiveFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public boolean onKey(View view, int i, KeyEvent keyEvent) {
		// The Back key's ACTION_DOWN fails this test and returns false, so it passes on; only the
		// release is acted on.
		if ((i == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_UP)){
			// In states 5 and 10, Back is swallowed and nothing happens.
			if(this.fragment.liveState != 5 && this.fragment.liveState != 10){
				// States 6 and 8 end the event through cancelLiveEvent. State 8 first restores the
				// normal-mode controls and stops screen projection.
				if(this.fragment.liveState == 6 || this.fragment.liveState == 8){
					if(this.fragment.liveState == 8){
						this.fragment.previewButton.setVisibility(View.GONE);
						this.fragment.screenViewLayout.setVisibility(View.GONE);
						this.fragment.screenDescriptionLayout.setVisibility(View.GONE);
						this.fragment.lockButton.setVisibility(View.VISIBLE);
						this.fragment.micButton.setVisibility(View.VISIBLE);
						this.fragment.resolutionButton.setVisibility(View.VISIBLE);
						this.fragment.arModeButton.setImageResource(R.drawable.cam_mode02_nor);
						this.fragment.normalModeButton.setImageResource(R.drawable.cam_mode01_sel);
						// Location updates are released and any running projection is stopped and
						// dropped before the event is cancelled.
						this.fragment.releaseLocation();
						MediaProjection projection = this.fragment.mediaProjection;
						if(projection != null){
							projection.stop();
							this.fragment.mediaProjection = null;
						}
						this.fragment.projectionManager = null;
					}
					this.fragment.cancelLiveEvent();
				}else{
					// State 1 asks before ending. Other states are left to exitController.
					if(this.fragment.liveState == 1){
						this.fragment.showEndDialog();
					}else{
						this.fragment.exitController.onBackPressed();
					}
				}
			}
			// Consumed here for every state, including 5 and 10 where nothing was done.
			return true;
		}
		return false;
	}
}

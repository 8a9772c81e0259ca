/*
 * Reacts to four broadcast actions for a UsbLiveFragment, reaching straight into its fields. USB
 * detach tears down the camera client, stops the timer, resets the controls, steps mode back and
 * finishes the activity. A cancelled USB permission shows a toast and also finishes it. A low
 * battery only speaks a warning in mode 7, and a battery level change stops recording in mode 1
 * below 10 percent.
 */
package com.serenegiant.activity.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.R;

class LiveEventReceiver extends BroadcastReceiver {

	final UsbLiveFragment fragment;
	LiveEventReceiver(final UsbLiveFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction(); 
		if (action.equals("com.belmeto.lookntell.USB_DETACH_ACTION")) {
			if (fragment.cameraClient != null) {
				// The surface is removed before disconnect and release, and only when the fragment
				// has it marked as attached.
				if (fragment.surfaceAttached && (fragment.cameraView.getSurface() != null)) {
					fragment.cameraClient.removeSurface(fragment.cameraView.getSurface());
				}
				fragment.cameraClient.disconnect();
				fragment.cameraClient.release();
				// Code such as LiveStartCallback checks cameraClient for null, so nothing is sent
				// to the released client.
				fragment.cameraClient = null;
			}
			// If message 301 is pending, elapsedStart is reset to 0 and HANDLER_MESSAGE_TIMER
			// messages are removed; otherwise both are left alone.
			if (fragment.uiHandler.hasMessages(301)) {
				fragment.elapsedStart = 0L;
				fragment.uiHandler.removeMessages(UsbLiveFragment.HANDLER_MESSAGE_TIMER);
			}
			fragment.timeText.setText("00:00");
			fragment.timeText.setVisibility(View.GONE);
			
			fragment.pauseButton.setVisibility(View.GONE);
			fragment.micButton.setVisibility(View.VISIBLE);
			fragment.resolutionButton.setVisibility(View.VISIBLE);
			fragment.setControlsEnabled(false);
			fragment.updateCameraDialog();

			// fall back from an active state to the base state of the same mode
			if ((fragment.mode == 1) || (fragment.mode == 2)) {
				fragment.mode = 0;
			} else if ((fragment.mode == 4) || (fragment.mode == 5)) {
				fragment.mode = 3;
			} else if (fragment.mode == 7){
				fragment.mode = 6;
			} else if ((fragment.mode == 9) || (fragment.mode == 10)) {
				fragment.mode = 8;
			}
			// The activity is finished after the reset whatever the mode, so the mode change only
			// matters to code that still reads the fragment.
			fragment.getActivity().finish();
		} else if (action.equals("com.belmeto.lookntell.USB_PERMISSION_CANCEL_ACTION")) {
			Toast.makeText(fragment.appContext, R.string.permission_request_fail, Toast.LENGTH_SHORT).show();
			fragment.getActivity().finish();
		} else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			if (fragment.mode == 7) {
				// The four-argument speak exists from Lollipop on; older releases use the
				// three-argument form. QUEUE_FLUSH drops any queued speech, such as comments still
				// waiting to be read.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
					fragment.tts.speak(fragment.getString(R.string.preview_stop_sending_lowbattery_msg), TextToSpeech.QUEUE_FLUSH,  null, null);
					} else {
					fragment.tts.speak(fragment.getString(R.string.preview_stop_sending_lowbattery_msg), TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			int level = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			// Percent stays 100 when either extra is missing, so the stop below cannot fire then.
			// Example: level 9 of scale 100 gives 0.09, times 100, truncated to 9.
			int percent = 100;
			if ((level != -1) && (scale  != -1)) {
				float temp = (float)level / scale;
				percent = (int)((temp) * 100);
			}
			// Only in mode 1 and under 10 percent: SCO is turned off if it is on, recording stops
			// and a toast gives the reason.
			if ((fragment.mode == 1) && (percent < 10)) {
				if ((fragment.audioManager!=null) && fragment.audioManager.isBluetoothScoOn()) {
					fragment.audioManager.setBluetoothScoOn(false);
					fragment.audioManager.stopBluetoothSco();
					Log.v("CameraUSBLiveFragment", "stopBluetoothSco");
				}
				fragment.stopRecording();
				Toast.makeText(fragment.appContext, fragment.getString(R.string.preview_stop_recording_lowbattery_msg), Toast.LENGTH_SHORT).show();
			}
		}
	}
}

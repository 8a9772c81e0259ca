package com.serenegiant.activity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.activity.ShareHelper;
import com.serenegiant.activity.common.DeviceChecks;

/**
 * Dispatches clicks on the camera fragment's controls by view id, and each branch reads or changes
 * the fragment's fields directly. recordState drives most branches: record starts only from 0 or
 * 3, send only from 6 or 8, preview moves 3 to 4 or anything else to 9, and pause toggles between
 * 1 and 2. Several branches post delayed work, such as the capture, timer ticks and the pause
 * button re-enablers, instead of acting inline. Mic mute and the resolution index are written to
 * the app's preference store as soon as they change.
 */
class ControlClickListener implements View.OnClickListener {

    final CameraFragment fragment;

    ControlClickListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Log.v("CameraFragment", "onClick :"+v.getId());

        switch (v.getId()) {
            case R.id.ib_capture: {
                // capturePending blocks repeat captures. The capture is posted to a new Handler, so
                // it runs after this click returns.
                if (fragment.capturePending) {
                    return;
                }
                fragment.capturePending = true;
                final Handler handler = new Handler();
                handler.post(new CaptureRunnable(this));
                break;
            }
            case R.id.ib_record:

                // Record starts only from state 0 or 3. Any other state, including an active
                // recording, opens the end dialog instead. Low storage ends the click with a toast
                // before anything changes.
                if (fragment.recordState == 0 || fragment.recordState == 3) {
                    if (DeviceChecks.isStorageLow()) {
                        Toast.makeText(fragment.context, fragment.getString(R.string.preview_check_storage_msg), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Toast.makeText(fragment.context, fragment.getString(R.string.preview_start_recording_msg), Toast.LENGTH_SHORT).show();
                    // Bluetooth SCO is switched on only when it is usable off call and a paired
                    // device has A2DP on, and it is turned on before startRecording is called.
                    if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoAvailableOffCall()) {
                        if (DeviceChecks.isBluetoothPaired() && fragment.audioManager.isBluetoothA2dpOn()) {
                            fragment.audioManager.setBluetoothScoOn(true);
                            fragment.audioManager.startBluetoothSco();
                        }
                    }
                    fragment.startRecording();
                } else {
                    fragment.showEndDialog();
                }

                break;
            case R.id.ib_send:

                // Sending needs a network; without one the click ends with a toast and recordState
                // is unchanged.
                if (!DeviceChecks.isNetworkAvailable(fragment.context)) {
                    Toast.makeText(fragment.context, fragment.getString(R.string.preview_network_error_msg), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Send starts only from state 6 or 8. State 8 also needs mediaProjection to be
                // set; without it a toast reports the missing permission and nothing starts.
                if (fragment.recordState == 6 || fragment.recordState == 8) {
                    if (fragment.recordState == 8 && fragment.mediaProjection == null) {
                        Toast.makeText(fragment.context, fragment.getString(R.string.preview_capture_no_permission_msg), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoAvailableOffCall()) {
                        if (DeviceChecks.isBluetoothPaired() && fragment.audioManager.isBluetoothA2dpOn()) {
                            fragment.audioManager.setBluetoothScoOn(true);
                            fragment.audioManager.startBluetoothSco();
                        }
                    }
                    // startSending runs before startRecording.
                    fragment.startSending();
                    fragment.startRecording();
                } else {
                    fragment.showEndDialog();
                }
                break;
            case R.id.ib_share:
                // outputName is used both as the videoUrl extra and inside the formatted share
                // message handed to ShareHelper.
                String sendMessage = String.format(fragment.getString(R.string.share_livemessage), fragment.outputName);
                Intent intent = new Intent(fragment.getActivity(), ShareHelper.class);
                intent.putExtra("videoTitle", fragment.getString(R.string.share_text));
                intent.putExtra("videoUrl", fragment.outputName);
                intent.putExtra("msgText", sendMessage);
                fragment.startActivity(intent);
                break;
            case R.id.ib_lock:
                // Flips unlocked and passes the new value to updateLockUi together with true.
                fragment.unlocked = !fragment.unlocked;
                fragment.updateLockUi(fragment.unlocked, true);
                break;
            case R.id.ib_mic:
                // Toggles mute and swaps the mic icon to match. The new value is stored under
                // camera_mic_mute.
                if (fragment.micMuted) {
                    fragment.micMuted = false;
                    fragment.micButton.setImageResource(R.drawable.cam_left03_selector01);
                } else {
                    fragment.micMuted = true;
                    fragment.micButton.setImageResource(R.drawable.cam_left03_selector02);
                }
                LooknTellApp.getPrefStore().putBoolean("camera_mic_mute", fragment.micMuted);
                break;
            case R.id.ib_preview:
                // Preview moves state 3 to 4 and hides record; any other state moves to 9 and
                // hides send. A double tap reverses this, taking 4 back to 3 and anything else to
                // 8.
                if (fragment.recordState == 3) {
                    fragment.recordState = 4;
                    fragment.recordButton.setVisibility(View.GONE);
                } else {
                    fragment.recordState = 9;
                    fragment.sendButton.setVisibility(View.GONE);
                }
                // Resets elapsed time, distance and the on-screen readouts to zero and today's
                // date. It then draws a new route polyline from routeOptions, so googleMap must be
                // non-null here.
                fragment.elapsedTime = 0;
                fragment.distanceKm = 0;
                fragment.speedView.setText(String.format("%.1f km/h", 0.0));
                fragment.lapTimeView.setText("00:00:00");
                fragment.dateView.setText(fragment.currentDate());
                fragment.distanceView.setText(String.format("%.1f", fragment.distanceKm) + " Km");
                fragment.routeLine = fragment.googleMap.addPolyline(fragment.routeOptions);
                fragment.routeLine.setVisible(true);
                fragment.modeLayout.setVisibility(View.GONE);
                fragment.previewButton.setVisibility(View.GONE);
                fragment.descriptionLayout.setVisibility(View.GONE);
                fragment.screenViewLayout.setVisibility(View.VISIBLE);
                fragment.logoView.setVisibility(View.VISIBLE);
                // Starts the timer with its first tick one second later.
                fragment.handler.sendEmptyMessageDelayed(CameraFragment.MSG_TIMER_TICK, 1000);
                break;
            case R.id.ib_resolution:
                // Cycles the index 0 → 1 → 2 → 0, where 0 is 1280x720, 1 is 1920x1080 and 2 is
                // 640x480. For example, a tap at index 2 sets 0 and 1280x720. Any other index
                // matches no branch, so the size stays as it was but the index is still saved and
                // reapplied.
                if (fragment.resizeIndex == 2) {
                    fragment.resizeIndex = 0;
                    fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
                    fragment.videoWidth = 1280;
                    fragment.videoHeight = 720;
                } else if (fragment.resizeIndex == 0) {
                    fragment.resizeIndex = 1;
                    fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
                    fragment.videoWidth = 1920;
                    fragment.videoHeight = 1080;
                } else if (fragment.resizeIndex == 1) {
                    fragment.resizeIndex = 2;
                    fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
                    fragment.videoWidth = 640;
                    fragment.videoHeight = 480;
                }
                LooknTellApp.getPrefStore().putInt("camera_resolution", fragment.resizeIndex);

                // The camera view gets the size right after the index is saved.
                fragment.cameraView.setVideoSize(fragment.videoWidth, fragment.videoHeight);
                break;
            case R.id.ib_pause:
                // From state 2 it resumes: the state goes back to 1, the recorder resumes and the
                // timer restarts after 1200 ms. From state 1 it pauses: pending timer ticks are
                // removed and the recorder pauses. Any other state ignores the click.
                if (fragment.recordState == 2) {
                    fragment.recordState = 1;
                    fragment.recorder.resume();
                    fragment.pauseButton.setImageResource(R.drawable.cam_pause_selector);
                    // pause resume disable
                    fragment.pauseButton.setEnabled(false);
                    // The button is disabled right after each toggle and re-enabled by a posted
                    // runnable, 1200 ms after a resume or 1000 ms after a pause, so taps within
                    // that window do nothing.
                    fragment.pauseButton.postDelayed(new ResumeButtonEnabler(this), 1200);
                    fragment.handler.sendEmptyMessageDelayed(CameraFragment.MSG_TIMER_TICK, 1200);
                } else if (fragment.recordState == 1) {
                    fragment.recordState = 2;
                    if (fragment.handler.hasMessages(CameraFragment.MSG_TIMER_TICK)) {
                        fragment.handler.removeMessages(CameraFragment.MSG_TIMER_TICK);
                    }
                    fragment.recorder.pause();
                    fragment.pauseButton.setImageResource(R.drawable.cam_replay_selector);
                    // pause resume disable
                    fragment.pauseButton.setEnabled(false);
                    fragment.pauseButton.postDelayed(new ReplayButtonEnabler(this), 1000);
                }
                break;
            case R.id.ib_normal_mode:
                // Normal mode maps state 3 back to 0, and 8 back to 6.
                if (fragment.recordState == 3) {
                    fragment.recordState = 0;
                } else if (fragment.recordState == 8) {
                    fragment.recordState = 6;
                }
                // Restores the normal controls, stops location through releaseLocation, and stops
                // and drops any screen projection along with projectionManager, so no screen-mode
                // object is kept.
                fragment.previewButton.setVisibility(View.GONE);
                fragment.screenViewLayout.setVisibility(View.GONE);
                fragment.descriptionLayout.setVisibility(View.GONE);
                fragment.lockButton.setVisibility(View.VISIBLE);
                fragment.micButton.setVisibility(View.VISIBLE);
                fragment.resolutionButton.setVisibility(View.VISIBLE);
                fragment.captureButton.setVisibility(View.VISIBLE);
                fragment.arModeButton.setImageResource(R.drawable.cam_mode02_nor);
                fragment.normalModeButton.setImageResource(R.drawable.cam_mode01_sel);
                fragment.releaseLocation();
                if (fragment.mediaProjection != null) {
                    fragment.mediaProjection.stop();
                    fragment.mediaProjection = null;
                }
                fragment.projectionManager = null;
                break;
            case R.id.ib_ar_mode:
                // pendingCameraResume is set before the screen-capture request. The result comes back
                // with request code 777.
                fragment.pendingCameraResume = true;
                // createScreenCaptureIntent opens the system capture prompt, and its result
                // returns through startActivityForResult under REQUEST_CODE.
                fragment.projectionManager = (MediaProjectionManager) fragment.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent permissionIntent = fragment.projectionManager.createScreenCaptureIntent();
                fragment.startActivityForResult(permissionIntent, CameraFragment.REQUEST_CODE);
                break;
        }
    }
}

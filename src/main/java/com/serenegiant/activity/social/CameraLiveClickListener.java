/*
 * Turns taps on the camera live screen's controls into changes on the owning CameraLiveFragment,
 * and reads and writes that fragment's fields and views directly. Each button id maps to one case.
 * The microphone mute and text-to-speech toggles are stored in the preference store, and the
 * resolution button cycles through three sizes. The mode buttons switch between the camera and the
 * screen capture request, and the send button starts the stream or asks to end it. Ids with no
 * case are ignored.
 */
package com.serenegiant.activity.social;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.activity.ShareHelper;
import com.serenegiant.activity.common.DeviceChecks;

class CameraLiveClickListener implements View.OnClickListener {
    /**
     * The fragment whose state every case changes; the listener keeps no state of its own.
     */
    final CameraLiveFragment owner;

    CameraLiveClickListener(CameraLiveFragment parent) {
        owner = parent;
    }

    @Override
    public void onClick(View v) {
        Log.v("CameraLiveFragment", "onClick :" + v.getId());
        Intent chooser;
        switch (v.getId()) {
            // Flips the mute flag, shows the matching icon and stores the new value under
            // "camera_mic_mute" in the preference store.
            case R.id.ib_mic:
                if (owner.micMuted) {
                    owner.micMuted = false;
                    owner.micButton.setImageResource(R.drawable.cam_left03_selector01);
                } else {
                    owner.micMuted = true;
                    owner.micButton.setImageResource(R.drawable.cam_left03_selector02);
                }
                LooknTellApp.getPrefStore().putBoolean("camera_mic_mute", owner.micMuted);
                break;

            case R.id.ib_normal_mode:
                // Value 6 is one of the two states in which ib_send starts a stream rather than
                // opening the end dialog. The preview button and the screen view and description
                // layouts are hidden, and the lock, mic and resolution buttons are shown.
                owner.liveState = 6;
                owner.previewButton.setVisibility(View.GONE);
                owner.screenViewLayout.setVisibility(View.GONE);
                owner.screenDescriptionLayout.setVisibility(View.GONE);

                owner.lockButton.setVisibility(View.VISIBLE);
                owner.micButton.setVisibility(View.VISIBLE);
                owner.resolutionButton.setVisibility(View.VISIBLE);

                owner.arModeButton.setImageResource(R.drawable.cam_mode02_nor);
                owner.normalModeButton.setImageResource(R.drawable.cam_mode01_sel);
                // Any running projection is stopped and both projection references are cleared, so
                // state 8 in ib_send has no grant until ib_ar_mode asks for one again.
                owner.releaseLocation();

                if (owner.mediaProjection != null) {
                    owner.mediaProjection.stop();
                    owner.mediaProjection = null;
                }
                owner.projectionManager = null;
                break;

            case R.id.ib_ready:
                // Passes the entered title and the two spinner positions, as zero-based indexes,
                // to the fragment's createLiveEvent.
                owner.createLiveEvent(owner.titleEdit.getText().toString(), owner.privacySpinner.getSelectedItemPosition(), owner.latencySpinner.getSelectedItemPosition());
                break;

            case R.id.ib_send:
                // With no network, the tap only shows a toast and nothing else is checked or
                // started.
                if (!DeviceChecks.isNetworkAvailable(owner.activity)) {
                    Toast.makeText(owner.activity, owner.getString(R.string.preview_network_error_msg), Toast.LENGTH_SHORT).show();
                    return;
                }
                // In state 6 or 8 the tap starts streaming, and in any other state it opens the
                // end dialog. State 8 also needs the capture grant in mediaProjection; without it
                // a toast shows and nothing starts.
                if (owner.liveState == 6 || owner.liveState == 8) {
                    if (owner.liveState == 8) {
                        if (owner.mediaProjection == null) {
                            Toast.makeText(owner.activity, owner.getString(R.string.preview_capture_no_permission_msg), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // check sco on state, if bluetooth headset connected, turn on bluetooth sco
                    if (owner.audioManager != null && owner.audioManager.isBluetoothScoAvailableOffCall() && DeviceChecks.isBluetoothPaired() && owner.audioManager.isBluetoothA2dpOn()) {
                        // SCO is switched on before startLive runs, so the headset route is
                        // already requested when the stream begins.
                        owner.audioManager.setBluetoothScoOn(true);
                        owner.audioManager.startBluetoothSco();
                    }
                    owner.startLive();
                } else {
                    owner.showEndDialog();
                }
                break;

            // Toggles spoken feedback and stores it under "live_tts_onoff". When it is enabled the
            // icon is cam_tts_nor, and when it is disabled the icon is cam_tts_sel.
            case R.id.ib_tts_onoff:
                if (owner.ttsEnabled) {
                    owner.ttsEnabled = false;
                    owner.ttsButton.setImageResource(R.drawable.cam_tts_sel);
                } else {
                    owner.ttsEnabled = true;
                    owner.ttsButton.setImageResource(R.drawable.cam_tts_nor);
                }
                LooknTellApp.getPrefStore().putBoolean("live_tts_onoff", owner.ttsEnabled);
                break;

            case R.id.ib_ar_mode:
                // resumePending is set before the system capture dialog opens. The user's answer
                // returns to the fragment's onActivityResult with request code 777.
                owner.resumePending = true;
                owner.projectionManager = (MediaProjectionManager) owner.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                chooser = owner.projectionManager.createScreenCaptureIntent();
                owner.startActivityForResult(chooser, 777);
                break;

            case R.id.ib_resolution:
                // Cycles the index 0 to 1 to 2 to 0, giving 1920x1080, then 640x480, then
                // 1280x720. For example, a tap at index 2 gives index 0 and 1280x720. Any other
                // index is left as it is, but the current size is still stored and applied to the
                // camera view again.
                if (owner.resolutionIndex == 2) {
                    owner.resolutionIndex = 0;
                    owner.resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
                    owner.videoWidth = 1280;
                    owner.videoHeight = 720;
                } else if (owner.resolutionIndex == 0) {
                    owner.resolutionIndex = 1;
                    owner.resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
                    owner.videoWidth = 1920;
                    owner.videoHeight = 1080;
                } else if (owner.resolutionIndex == 1) {
                    owner.resolutionIndex = 2;
                    owner.resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
                    owner.videoWidth = 640;
                    owner.videoHeight = 480;
                }
                LooknTellApp.getPrefStore().putInt("camera_resolution", owner.resolutionIndex);
                owner.cameraView.setVideoSize(owner.videoWidth, owner.videoHeight);
                break;

            case R.id.ib_lock:
                // applyLockState receives the flipped flag and true, and updates the controls from
                // them.
                owner.controlsUnlocked = !owner.controlsUnlocked;
                owner.applyLockState(owner.controlsUnlocked, true);
                break;

            case R.id.rl_comment:
                // Only GONE counts as hidden, so a list that is VISIBLE or INVISIBLE is set to
                // GONE. The icon and label are swapped to the matching open or close text.
                if (owner.commentList.getVisibility() == View.GONE) {
                    owner.commentVisibleIcon.setImageResource(R.drawable.bt_dropdown_spread);
                    owner.commentVisibleText.setText(R.string.live_close_comment);
                    owner.commentList.setVisibility(View.VISIBLE);
                } else {
                    owner.commentVisibleIcon.setImageResource(R.drawable.bt_dropdown_collapse);
                    owner.commentVisibleText.setText(R.string.live_open_comment);
                    owner.commentList.setVisibility(View.GONE);
                }
                break;

            case R.id.ib_share:
                // shareUrl is used both in the message text and as the shared URL.
                String msgText = String.format(owner.getString(R.string.share_youtube_live_message), owner.shareUrl);
                // ShareHelper gets the fixed share title, the URL and the formatted message as
                // extras; shareUrl is whatever value the fragment last set.
                chooser = new Intent(owner.getActivity(), ShareHelper.class);
                chooser.putExtra("videoTitle", owner.getString(R.string.share_text));
                chooser.putExtra("videoUrl", owner.shareUrl);
                chooser.putExtra("msgText", msgText);
                owner.startActivity(chooser);
                break;
        }
    }

}

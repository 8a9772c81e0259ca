/*
 * Dispatches clicks on the live screen's buttons by view id. The buttons start the screen-capture
 * permission request, toggle the lock, mic and text-to-speech, create the live event, and start or
 * end streaming. Others share the live URL, switch back to normal camera mode, show or hide
 * comments, and cycle the USB camera resolution. Mic, text-to-speech and resolution choices are
 * written to the app's preference store so they persist. Mode 6 is the normal camera state, and
 * mode 8 the state before screen sharing.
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

/**
 * Button OnClickListener
 */
/*package*/
class UsbLiveClickListener implements View.OnClickListener {
    final UsbLiveFragment fragment;

    UsbLiveClickListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Log.v("CameraUSBLiveFragment", "onClick :" + v.getId());
        switch (v.getId()) {
            case R.id.ib_ar_mode:
                // Asks for screen-capture permission; the result comes back to the fragment under
                // REQUEST_MEDIA_PROJECTION.
                fragment.projectionManager = (MediaProjectionManager) fragment.appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent capture = fragment.projectionManager.createScreenCaptureIntent();
                fragment.startActivityForResult(capture, UsbLiveFragment.REQUEST_MEDIA_PROJECTION);
                break;
            case R.id.ib_lock:
                // The lock flag is flipped before it is applied, and here the second argument is
                // true, unlike the false passed when the camera connects.
                fragment.controlsUnlocked = !fragment.controlsUnlocked;
                fragment.applyLockState(fragment.controlsUnlocked, true);
                break;
            case R.id.ib_mic:
                // The icon tracks the new state, with selector01 for unmuted and selector02 for
                // muted. The flag is saved under "camera_mic_mute".
                if (fragment.micMuted) {
                    fragment.micMuted = false;
                    fragment.micButton.setImageResource(R.drawable.cam_left03_selector01);
                } else {
                    fragment.micMuted = true;
                    fragment.micButton.setImageResource(R.drawable.cam_left03_selector02);
                }
                LooknTellApp.getPrefStore().putBoolean("camera_mic_mute", fragment.micMuted);
                break;
            case R.id.ib_ready:
                // The spinners pass their selected positions, not item values, so the order of the
                // spinner entries decides the privacy and latency that are sent.
                fragment.createLiveEvent(fragment.titleEdit.getText()
                        .toString(), fragment.privacySpinner.getSelectedItemPosition(), fragment.latencySpinner
                        .getSelectedItemPosition());
                break;
            case R.id.ib_send:

                // Without a network the click ends here with a toast, before any mode check or
                // Bluetooth setup.
                if (!DeviceChecks.isNetworkAvailable(fragment.appContext)) {
                    Toast.makeText(fragment.appContext, fragment.getString(R.string
                            .preview_network_error_msg), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Mode 8 needs a granted projection before screen sharing starts, and mode 6 calls
                // startCameraLive. Any other mode shows the end dialog.
                if (fragment.mode == 6 || fragment.mode == 8) {
                    if (fragment.mode == 8) {
                        if (fragment.mediaProjection != null) {
                            // Bluetooth SCO is turned on only when it is available off call, a
                            // device is paired and A2DP is on. Otherwise audio stays on its
                            // current route and streaming still starts.
                            if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoAvailableOffCall()) {
                                if (DeviceChecks.isBluetoothPaired() && fragment.audioManager.isBluetoothA2dpOn()) {
                                    fragment.audioManager.setBluetoothScoOn(true);
                                    fragment.audioManager.startBluetoothSco();
                                }
                            }
                            fragment.onScreenShareStart();
                        } else {
                            Toast.makeText(fragment.appContext, fragment.getString(R.string
                                    .preview_capture_no_permission_msg), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoAvailableOffCall()) {
                            if (DeviceChecks.isBluetoothPaired() && fragment.audioManager.isBluetoothA2dpOn()) {
                                fragment.audioManager.setBluetoothScoOn(true);
                                fragment.audioManager.startBluetoothSco();
                            }
                        }
                        fragment.startCameraLive();
                    }
                } else {
                    fragment.showEndDialog();
                }
                break;
            case R.id.ib_share:

                String shareSubject;
                String shareText;

                // The subject's template depends on the channel: exactly "Facebook" uses the
                // Facebook message, and anything else the YouTube one.
                if (fragment.channelName.equals("Facebook")) {
                    shareSubject = String.format(fragment.getString(R.string.share_facebook_live_message),
                            fragment.shareUrl);
                } else {
                    shareSubject = String.format(fragment.getString(R.string.share_youtube_live_message),
                            fragment.shareUrl);
                }

                // shareUrl fills both the formatted subject and the "videoUrl" extra.
                shareText = fragment.shareUrl;

                // ShareHelper receives three extras: a fixed title, the raw URL and the formatted
                // message.
                Intent shareIntent = new Intent(fragment.getActivity(), ShareHelper.class);
                shareIntent.putExtra("videoTitle", fragment.getString(R.string.share_text));
                shareIntent.putExtra("videoUrl", shareText);
                shareIntent.putExtra("msgText", shareSubject);
                fragment.startActivity(shareIntent);
                break;
            case R.id.ib_tts_onoff:
                // The icon is the reverse of the flag: disabled shows cam_tts_sel and enabled
                // shows cam_tts_nor. The flag is saved under "live_tts_onoff".
                if (fragment.ttsEnabled) {
                    fragment.ttsEnabled = false;
                    fragment.ttsButton.setImageResource(R.drawable.cam_tts_sel);
                } else {
                    fragment.ttsEnabled = true;
                    fragment.ttsButton.setImageResource(R.drawable.cam_tts_nor);
                }
                LooknTellApp.getPrefStore().putBoolean("live_tts_onoff", fragment.ttsEnabled);
                break;
            case R.id.ib_normal_mode:
                // Returns to mode 6 and restores the camera controls. It then stops and drops any
                // media projection, so the next screen share has to request permission again.
                fragment.mode = 6;
                fragment.previewButton.setVisibility(View.GONE);
                fragment.screenViewLayout.setVisibility(View.GONE);
                fragment.screenDescriptionLayout.setVisibility(View.GONE);
                fragment.lockButton.setVisibility(View.VISIBLE);
                fragment.micButton.setVisibility(View.VISIBLE);
                fragment.arModeButton.setImageResource(R.drawable.cam_mode02_nor);
                fragment.normalModeButton.setImageResource(R.drawable.cam_mode01_sel);

                // Only the "Youtube" channel offers the resolution button in this mode.
                if (fragment.channelName.equals("Youtube")) {
                    fragment.resolutionButton.setVisibility(View.VISIBLE);
                }
                fragment.leaveScreenMode();
                if (fragment.mediaProjection != null) {
                    fragment.mediaProjection.stop();
                    fragment.mediaProjection = null;
                }
                fragment.projectionManager = null;
                break;
            case R.id.rl_comment:
                // Visibility of the list decides the toggle, and the icon and label always change
                // together with it.
                if (fragment.commentList.getVisibility() == View.GONE) {
                    fragment.commentVisibleIcon.setImageResource(R.drawable.bt_dropdown_spread);
                    fragment.commentVisibleText.setText(R.string.live_close_comment);
                    fragment.commentList.setVisibility(View.VISIBLE);
                } else {
                    fragment.commentVisibleIcon.setImageResource(R.drawable.bt_dropdown_collapse);
                    fragment.commentVisibleText.setText(R.string.live_open_comment);
                    fragment.commentList.setVisibility(View.GONE);
                }
                break;
            case R.id.ib_resolution:
                // Both the client and the view must exist; without either the click is ignored and
                // nothing is saved.
                if (fragment.cameraClient == null) {
                    return;
                }

                if (fragment.cameraView == null) {
                    return;
                }

                // resolution index: 0 = 1280x720, 1 = 1920x1080, 2 = 640x480
                if (fragment.resolutionIndex == 2) {
                    if (fragment.resolutions.has1280) {
                        fragment.resolutionIndex = 0;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
                        fragment.previewWidth = 1280;
                        fragment.previewHeight = 720;
                    } else if (fragment.resolutions.has1920) {
                        fragment.resolutionIndex = 1;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
                        fragment.previewWidth = 1920;
                        fragment.previewHeight = 1080;
                    } else
                        return;
                } else if (fragment.resolutionIndex == 0) {
                    if (fragment.resolutions.has1920) {
                        fragment.resolutionIndex = 1;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
                        fragment.previewWidth = 1920;
                        fragment.previewHeight = 1080;
                    } else if (fragment.resolutions.has640) {
                        fragment.resolutionIndex = 2;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
                        fragment.previewWidth = 640;
                        fragment.previewHeight = 480;
                    } else
                        return;
                } else if (fragment.resolutionIndex == 1) {
                    if (fragment.resolutions.has640) {
                        fragment.resolutionIndex = 2;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
                        fragment.previewWidth = 640;
                        fragment.previewHeight = 480;
                    } else if (fragment.resolutions.has1280) {
                        fragment.resolutionIndex = 0;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
                        fragment.previewWidth = 1280;
                        fragment.previewHeight = 720;
                    } else
                        return;
                }
                // An index outside 0–2 matches no branch and is saved unchanged, with the current
                // preview size reapplied.
                LooknTellApp.getPrefStore().putInt("usb_camera_resolution", fragment.resolutionIndex);
                fragment.resizePreview(fragment.previewWidth, fragment.previewHeight);
                break;
        }
    }
}

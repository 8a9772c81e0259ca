/*
 * Handles clicks from the camera screen's control buttons by view id, reading and writing fields
 * of the CameraUsbFragment it was built with instead of keeping state of its own. The fragment's
 * recordState number decides most branches: record acts on 0 or 3, send acts on 6 or 8, pause
 * toggles between 1 and 2, and preview moves 3 to 4 and any other state to 9. Screen mode first
 * asks for screen capture permission, and normal mode stops the projection and shows the camera
 * controls again. The other buttons toggle lock, mic mute, mirror and resolution, and the mic and
 * resolution choices are saved in the app preference store.
 */
package com.serenegiant.activity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.activity.ShareHelper;
import com.serenegiant.activity.common.DeviceChecks;

import com.serenegiant.encoder.Recorder;

class ControlButtonListener implements View.OnClickListener {
    /**
     * Every case reads and changes this fragment's views and fields, so they must already be set
     * up before any click arrives.
     */
    final CameraUsbFragment fragment;
    ControlButtonListener(CameraUsbFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        Log.v("CameraUSBFragment", "onClick :" + v.getId());
        // Ids that are not listed fall through the switch, so those clicks do nothing.
        switch (v.getId()) {
            //Screen mode
            case R.id.ib_ar_mode: {
                // Screen mode only asks for capture permission on this click; Android returns the
                // consent result to the fragment's onActivityResult under request code 777, and no
                // views change here.
                fragment.projectionManager = (MediaProjectionManager)
                        fragment.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent intent = fragment.projectionManager.createScreenCaptureIntent();
                fragment.startActivityForResult(intent, 777);
                break;
            }

            //Normal mode
            case R.id.ib_normal_mode: {
                // Leaving screen mode: state 3 becomes 0, which the record button accepts, and 8
                // becomes 6, which the send button accepts.
                if(fragment.recordState == 3)
                    fragment.recordState = 0;
                else if(fragment.recordState == 8)
                    fragment.recordState = 6;
                // Restores the camera layout by hiding the preview and screen panels and showing
                // the camera-only controls, and the two mode buttons swap their selected images.
                fragment.previewButton.setVisibility(View.GONE);
                fragment.screenViewLayout.setVisibility(View.GONE);
                fragment.descriptionLayout.setVisibility(View.GONE);
                fragment.lockButton.setVisibility(View.VISIBLE);
                fragment.micButton.setVisibility(View.VISIBLE);
                fragment.resolutionButton.setVisibility(View.VISIBLE);
                fragment.mirrorButton.setVisibility(View.VISIBLE);
                fragment.captureButton.setVisibility(View.VISIBLE);
                fragment.arModeButton.setImageResource(R.drawable.cam_mode02_nor);
                fragment.normalModeButton.setImageResource(R.drawable.cam_mode01_sel);
                fragment.releaseLocation();
                // Stopping and dropping the projection and its manager ends screen capture, so
                // entering screen mode again needs a new permission request through the 777
                // intent.
                if (fragment.mediaProjection != null) {
                    fragment.mediaProjection.stop();
                    fragment.mediaProjection = null;
                }
                fragment.projectionManager = null;
                break;
            }

            case R.id.ib_record: {
                // Only states 0 and 3 start a recording; in any other state the click opens the
                // end dialog instead.
                if (fragment.recordState == 0
                        || fragment.recordState == 3) {
                    // With low storage the click returns before any toast or audio routing, and
                    // recordState stays as it was.
                    if (DeviceChecks.isStorageLow()) {
                        Toast.makeText(fragment.context, fragment.getString(R.string.preview_check_storage_msg),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(fragment.context, fragment.getString(R.string.preview_start_recording_msg), Toast.LENGTH_SHORT).show();
                    // Use Bluetooth SCO audio if a BT earphone is connected.
                    if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoAvailableOffCall()
                            && DeviceChecks.isBluetoothPaired() && fragment.audioManager.isBluetoothA2dpOn()) {
                        fragment.audioManager.setBluetoothScoOn(true);
                        fragment.audioManager.startBluetoothSco();
                        Log.v("CameraUSBFragment", "startBluetoothSco");
                    }
                    // This path starts recording without starting a send.
                    fragment.startRecording();
                } else {
                    fragment.showEndDialog();
                }
                break;
            }

            case R.id.ib_share: {
                // The stream URL goes into the share message and is also passed as the video
                // URL.
                String strMsg = String.format(fragment.getString(R.string.share_livemessage), fragment.streamUrl);
                Intent intent = new Intent(fragment.getActivity(), ShareHelper.class);
                intent.putExtra("videoTitle", fragment.getString(R.string.share_text));
                intent.putExtra("videoUrl", fragment.streamUrl);
                intent.putExtra("msgText", strMsg);
                fragment.startActivity(intent);
                break;
            }

            case R.id.ib_send: {
                // Without a network the click returns before recordState is checked, so this
                // button cannot open the end dialog while offline.
                if (!DeviceChecks.isNetworkAvailable(fragment.context)) {
                    Toast.makeText(fragment.context, fragment.getString(R.string.preview_network_error_msg),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // State 8 needs a granted projection and starts the screen sending; state 6
                // starts the camera sending. Both then start recording, and any other state opens
                // the end dialog.
                if (fragment.recordState == 6
                        || fragment.recordState == 8) {
                    if (fragment.recordState == 8) {
                        // Returning here leaves recordState at 8, and no send or recording has
                        // started.
                        if (fragment.mediaProjection == null) {
                            Toast.makeText(fragment.context, fragment.getString(R.string.preview_capture_no_permission_msg),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        fragment.startScreenSending();
                    } else {
                        fragment.startCameraSending();
                    }
                    // Use Bluetooth SCO audio if a BT earphone is connected.
                    if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoAvailableOffCall()
                            && DeviceChecks.isBluetoothPaired() && fragment.audioManager.isBluetoothA2dpOn()) {
                        fragment.audioManager.setBluetoothScoOn(true);
                        fragment.audioManager.startBluetoothSco();
                        Log.v("CameraUSBFragment", "startBluetoothSco");
                    }
                    // Recording starts only after the screen or camera send has been started.
                    fragment.startRecording();
                } else {
                    fragment.showEndDialog();
                }
                break;
            }

            //capture
            case R.id.ib_capture: {
                // Without a camera client the click does nothing and shows no toast.
                if (fragment.cameraClient != null) {
                    // When storage_type is 1, the JPEG goes under the path saved as
                    // storage_sdcard; any other value puts it under the public DCIM directory
                    // through Recorder.getOutputFile.
                    if (LooknTellApp.getPrefStore().getInt("storage_type") == 1) {
                        fragment.cameraClient.captureStill(Recorder.getOutputFileIn(LooknTellApp.getPrefStore().getString("storage_sdcard"), ".jpg").toString());
                    } else {
                        fragment.cameraClient.captureStill(Recorder.getOutputFile(Environment.DIRECTORY_DCIM, ".jpg").toString());
                    }
                    Toast.makeText(fragment.context, fragment.getString(R.string.preview_capture_completed), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.ib_lock: {
                fragment.locked = !fragment.locked;
                // updateLockUi gets the inverted flag, so locking passes false and unlocking
                // passes true, and the second argument is always true here.
                fragment.updateLockUi(!fragment.locked, true);
                break;
            }

            case R.id.ib_preview: {
                // PreviewStateRunnable later turns 4 back into 3 and 9 back into 8, which brings
                // back the record or send button hidden here.
                if(fragment.recordState == 3) {
                    fragment.recordState = 4;
                    fragment.recordButton.setVisibility(View.GONE);
                } else {
                    fragment.recordState = 9;
                    fragment.sendButton.setVisibility(View.GONE);
                }

                // The trip counters and overlay texts are reset, so the preview starts at 0.0
                // km/h, 00:00:00 and 0.0 Km.
                fragment.elapsedTime = 0;
                fragment.distanceKm = 0;
                fragment.speedText.setText(String.format("%.1f km/h", 0.0));
                fragment.lapTimeText.setText("00:00:00");
                fragment.dateText.setText(fragment.getCurrentDate());
                fragment.distanceText.setText(String.format("%.1f", fragment.distanceKm) + " Km");
                // Each preview adds a new polyline to the map from the shared options, and
                // PreviewStateRunnable removes it when the preview ends.
                fragment.routePolyline = fragment.googleMap.addPolyline(fragment.polylineOptions);
                fragment.routePolyline.setVisible(true);

                fragment.mirrorButton.setVisibility(View.GONE);
                fragment.modeLayout.setVisibility(View.GONE);
                fragment.previewButton.setVisibility(View.GONE);
                fragment.descriptionLayout.setVisibility(View.GONE);
                fragment.screenViewLayout.setVisibility(View.VISIBLE);
                fragment.logoView.setVisibility(View.VISIBLE);
                // Message 301 is posted after one second; the pause branch cancels this same
                // message and the resume branch posts it again.
                fragment.uiHandler.sendEmptyMessageDelayed(301, 1000);
                break;
            }

            case R.id.ib_mic: {
                // Each click flips micMuted and swaps the icon, and the new value is stored under
                // camera_mic_mute so the setting is kept.
                if (fragment.micMuted) {
                    fragment.micMuted = false;
                    fragment.micButton.setImageResource(R.drawable.cam_left03_selector01);
                } else {
                    fragment.micMuted = true;
                    fragment.micButton.setImageResource(R.drawable.cam_left03_selector02);
                }
                LooknTellApp.getPrefStore().putBoolean("camera_mic_mute", fragment.micMuted);
                break;
            }

            case R.id.ib_mirror: {
                // mirrored flips only after setMirror is called on a client that exists, so
                // without a client neither the flag nor the icon changes.
                if (fragment.cameraClient != null) {
                    fragment.cameraClient.setMirror();
                    fragment.mirrored = !fragment.mirrored;
                    if (fragment.mirrored) {
                        fragment.mirrorButton.setImageResource(R.drawable.cam_mirror_selector);
                    } else {
                        fragment.mirrorButton.setImageResource(R.drawable.cam_mirror_selector02);
                    }
                }
                break;
            }

            case R.id.ib_resolution: {
                if (fragment.cameraClient == null || fragment.cameraView == null) {
                    return;
                }
                // Indices cycle 0 (1280x720), then 1 (1920x1080), then 2 (640x480), then back to
                // 0, skipping sizes the camera lacks. Example: at index 0 with has1920 false and
                // has640 true, the index becomes 2 and the preview becomes 640x480. If neither
                // other size is supported, the click returns without saving or resizing.
                if (fragment.resolutionIndex == 2) {
                    if (fragment.resolutionSupport.has1280) {
                        fragment.resolutionIndex = 0;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
                        fragment.previewWidth = 1280;
                        fragment.previewHeight = 720;
                    } else if (fragment.resolutionSupport.has1920) {
                        fragment.resolutionIndex = 1;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
                        fragment.previewWidth = 1920;
                        fragment.previewHeight = 1080;
                    } else {
                        return;
                    }
                } else if (fragment.resolutionIndex == 0) {
                    if (fragment.resolutionSupport.has1920) {
                        fragment.resolutionIndex = 1;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector03);
                        fragment.previewWidth = 1920;
                        fragment.previewHeight = 1080;
                    } else if (fragment.resolutionSupport.has640) {
                        fragment.resolutionIndex = 2;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
                        fragment.previewWidth = 640;
                        fragment.previewHeight = 480;
                    } else {
                        return;
                    }
                } else if (fragment.resolutionIndex == 1) {
                    if (fragment.resolutionSupport.has640) {
                        fragment.resolutionIndex = 2;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector01);
                        fragment.previewWidth = 640;
                        fragment.previewHeight = 480;
                    } else if (fragment.resolutionSupport.has1280) {
                        fragment.resolutionIndex = 0;
                        fragment.resolutionButton.setImageResource(R.drawable.cam_left04_selector02);
                        fragment.previewWidth = 1280;
                        fragment.previewHeight = 720;
                    } else {
                        return;
                    }
                }
                //save the selected resolution
                LooknTellApp.getPrefStore().putInt("usb_camera_resolution", fragment.resolutionIndex);
                // showFrameSize gets the new width and height after the index has been stored.
                fragment.showFrameSize(fragment.previewWidth, fragment.previewHeight);
                break;
            }

            case R.id.ib_pause: {
                // Pause acts only in state 1 and resume only in state 2; any other state ignores
                // the click.
                if (fragment.recordState == 1) {
                    fragment.recordState = 2;
                    // Pending 301 messages are cancelled so that message does not run while
                    // recording is paused.
                    if (fragment.uiHandler.hasMessages(301))
                        fragment.uiHandler.removeMessages(301);
                    fragment.cameraClient.pauseRecording();
                    fragment.pauseButton.setImageResource(R.drawable.cam_replay_selector);
                    // The button stays disabled while the switch settles: AfterPauseRunnable is
                    // posted 1000 ms later, AfterResumeRunnable 1200 ms later, and on resume
                    // message 301 is posted again after the same 1200 ms.
                    fragment.pauseButton.setEnabled(false);
                    fragment.pauseButton.postDelayed(new AfterPauseRunnable(this), 1000);
                } else if (fragment.recordState == 2) {
                    fragment.recordState = 1;
                    fragment.cameraClient.resumeRecording();
                    fragment.pauseButton.setImageResource(R.drawable.cam_pause_selector);
                    fragment.pauseButton.setEnabled(false);
                    fragment.pauseButton.postDelayed(new AfterResumeRunnable(this), 1200);
                    fragment.uiHandler.sendEmptyMessageDelayed(301, 1200);
                }
                break;
            }
        }
    }
}

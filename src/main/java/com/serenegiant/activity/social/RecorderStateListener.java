/*
 * Reacts to encoder lifecycle events for the live fragment. A prepared video encoder is connected
 * to the camera view. A stopped one is disconnected, and its output file is then either deleted or
 * passed to the media scanner. Encoders of other types are ignored in both callbacks.
 */
package com.serenegiant.activity.social;

import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.VideoEncoder;

import java.io.File;

class RecorderStateListener implements MediaEncoder.RecorderCallback {
    final CameraLiveFragment owner;

    RecorderStateListener(CameraLiveFragment parent) {
        owner = parent;
    }

    @Override
    public void onPrepared(final MediaEncoder encoder) {
        // Only video encoders are attached to the camera view; other types are ignored.
        if (encoder instanceof VideoEncoder)
            owner.cameraView.setVideoEncoder((VideoEncoder) encoder);
    }

    @Override
    public void onStopped(final MediaEncoder encoder, boolean cancelTask) {
        if (encoder instanceof VideoEncoder) {
            owner.cameraView.setVideoEncoder(null);

            String filePath = encoder.getOutputPath();
            // A cancelled recording's file is removed. A finished recording with a non-empty path
            // is scanned so that it is added to the media store.
            if (cancelTask) {
                File videoFile = new File(filePath);
                if (videoFile.exists())
                    videoFile.delete();
            } else {
                if (!TextUtils.isEmpty(filePath)) {
                    MediaScannerConnection.scanFile(owner.activity, new String[]{filePath}, null, null);
                }
            }

        }
    }
}

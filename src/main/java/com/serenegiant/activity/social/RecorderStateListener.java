package com.serenegiant.activity.social;

import android.media.MediaScannerConnection;
import android.text.TextUtils;

import java.io.File;

class RecorderStateListener implements b.e.c.c_2.a_2 {
    final CameraLiveFragment owner;

    RecorderStateListener(CameraLiveFragment parent) {
        owner = parent;
    }

    @Override
    public void onPrepared(final b.e.c.c_2 encoder) {
        // Only b.e.c.s encoders are attached to the camera view; other types are ignored.
        if (encoder instanceof b.e.c.s)
            owner.cameraView.setVideoEncoder((b.e.c.s) encoder);
    }

    @Override
    public void onStopped(final b.e.c.c_2 encoder, boolean cancelTask) {
        if (encoder instanceof b.e.c.s) {
            owner.cameraView.setVideoEncoder(null);

            String filePath = encoder.c();
            // A cancelled recording deletes its file. Otherwise a non-empty path is passed to the
            // media scanner.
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

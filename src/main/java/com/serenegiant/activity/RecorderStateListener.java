/*
 * Receives encoder lifecycle callbacks for CameraUsbFragment and handles each encoder type
 * differently.
 */
package com.serenegiant.activity;

import android.media.MediaScannerConnection;
import android.text.TextUtils;

import java.io.File;

import com.serenegiant.encoder.FileEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.ScreenEncoder;

class RecorderStateListener implements MediaEncoder.RecorderCallback {
    final CameraUsbFragment fragment;
    RecorderStateListener(CameraUsbFragment fragment){
        this.fragment = fragment;
    }
    /**
     * callback methods from encoder
     */
    @Override
    public void onPrepared(final MediaEncoder encoder) {
        // Only a screen encoder's path is kept in outputPath.
        if (encoder instanceof ScreenEncoder) {
            fragment.outputPath = encoder.getOutputPath();
        }
    }

    @Override
    public void onStopped(final MediaEncoder encoder, final boolean isTimeout) {
        // When a FileEncoder stops, its output file is deleted; when a ScreenEncoder stops, a
        // non-empty path is given to the media scanner. Other encoder types are ignored, and
        // isTimeout is never read.
        if (encoder instanceof FileEncoder) {
            String path = encoder.getOutputPath();
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } else if (encoder instanceof ScreenEncoder) {
            String path = encoder.getOutputPath();
            if (!TextUtils.isEmpty(path)) {
                MediaScannerConnection.scanFile(fragment.context, new String[]{path}, null, null);
            }
        }
    }
}

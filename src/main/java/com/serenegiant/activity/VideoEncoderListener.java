/*
 * Reacts to encoder lifecycle callbacks, acting only for the video encoder. On prepare it attaches
 * the encoder to the camera view and records its output path, which the timer tick checks for file
 * size. On stop it detaches the encoder and either deletes the file when interrupted or hands a
 * finished file to the media scanner.
 */
package com.serenegiant.activity;

import android.media.MediaScannerConnection;
import android.text.TextUtils;

import java.io.File;

import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.VideoEncoder;

class VideoEncoderListener implements MediaEncoder.RecorderCallback {

    final CameraFragment fragment;

    VideoEncoderListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPrepared(MediaEncoder encoder) {
        if (encoder instanceof VideoEncoder) {
            fragment.cameraView.setVideoEncoder((VideoEncoder) encoder);
            fragment.outputPath = encoder.getOutputPath();
        }
    }

    @Override
    public void onStopped(MediaEncoder encoder, boolean interrupted) {
        if (encoder instanceof VideoEncoder) {
            fragment.cameraView.setVideoEncoder(null);
            final String path = encoder.getOutputPath();
            if (interrupted) {
                // An interrupted recording's file is discarded rather than indexed.
                final File f = new File(path);
                if (f.exists())
                    f.delete();
            } else {
                if (!TextUtils.isEmpty(path)) {
                    MediaScannerConnection.scanFile(fragment.context, new String[]{
                            path}, null, null);
                }
            }
        }
    }

}

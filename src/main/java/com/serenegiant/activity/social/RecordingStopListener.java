/*
 * Encoder callback for the recording path. It does nothing on prepare, and on stop it removes a
 * FileEncoder's output file from disk if the file exists.
 */
package com.serenegiant.activity.social;

import java.io.File;

import com.serenegiant.encoder.FileEncoder;
import com.serenegiant.encoder.MediaEncoder;

/**
 * Encoder callback that deletes the output file once a file encoder stops.
 */
/*package*/
class RecordingStopListener implements MediaEncoder.RecorderCallback {
    final UsbLiveFragment fragment;

    RecordingStopListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPrepared(MediaEncoder encoder) {
    }

    @Override
    public void onStopped(MediaEncoder encoder, boolean force) {
        // Only FileEncoder outputs are removed, and the force flag makes no difference. Other
        // encoder types leave their output untouched.
        if (encoder instanceof FileEncoder) {
            String output_file = encoder.getOutputPath();
            File file = new File(output_file);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}

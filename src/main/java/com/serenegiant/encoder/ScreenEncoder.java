/*
 * A VideoEncoder built with a MediaProjection, so a virtual display, rather than the camera
 * preview, fills the codec's input surface at width by height.
 */
package com.serenegiant.encoder;

import android.media.projection.MediaProjection;

/**
 * Records the screen through a MediaProjection into H.264.
 */
public class ScreenEncoder extends VideoEncoder {

    public ScreenEncoder(final int width, final int height, final Recorder recorder, final RecorderCallback callback,
                         final MediaProjection projection, final boolean live) {
        super(recorder, callback, projection, width, height, live);
    }
}

package com.serenegiant.encoder;

/**
 * The audio encoder for RTMP channels: AAC at 44.1 kHz, the highest rate an FLV audio tag names.
 */
public class RtmpAudioEncoder extends AudioEncoder {

    public RtmpAudioEncoder(final Recorder recorder, final RecorderCallback callback, final boolean live, final int source) {
        super(recorder, callback, live, source, 44100);
    }
}

package com.serenegiant.encoder;

/**
 * An encoder whose output is a scratch file of its own; its listeners delete that file when it
 * stops.
 */
public abstract class FileEncoder extends MediaEncoder {

    FileEncoder(final Recorder recorder, final RecorderCallback callback, final boolean live) {
        super(recorder, callback, live);
    }
}

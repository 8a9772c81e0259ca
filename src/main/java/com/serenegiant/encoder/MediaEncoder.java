package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

/**
 * One track of a Recorder: a MediaCodec encoder that runs on its own thread from startRecording
 * until stopRecording, handing each encoded sample to the Recorder.
 */
public abstract class MediaEncoder implements Runnable {

    public interface RecorderCallback {
        void onPrepared(MediaEncoder encoder);

        /**
         * interrupted is true when the encoder or the file failed; the file is then not usable.
         */
        void onStopped(MediaEncoder encoder, boolean interrupted);
    }

    static final long TIMEOUT_US = 10000;

    final Recorder recorder;
    final RecorderCallback callback;
    final boolean live;
    MediaCodec codec;
    MediaFormat format;
    int track;
    volatile boolean capturing;
    boolean interrupted;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    MediaEncoder(final Recorder recorder, final RecorderCallback callback, final boolean live) {
        this.recorder = recorder;
        this.callback = callback;
        this.live = live;
        recorder.addEncoder(this);
    }

    public String getOutputPath() {
        return recorder.getOutputPath();
    }

    /** Creates and starts the codec. */
    abstract void prepare() throws IOException;

    /** Gives the codec its next input, waiting at most about TIMEOUT_US. */
    abstract void encode();

    /** Tells the codec that no more input follows. */
    abstract void endOfStream();

    void startEncoding() {
        capturing = true;
        new Thread(this, getClass().getSimpleName()).start();
    }

    void release() {
        codec.stop();
        codec.release();
    }

    @Override
    public void run() {
        try {
            while (capturing) {
                encode();
                drain(false);
            }
            endOfStream();
            drain(true);
        } catch (final RuntimeException e) {
            Log.e(getClass().getSimpleName(), "encoding:", e);
            interrupted = true;
        }
        release();
        recorder.encoderStopped();
    }

    /**
     * Takes what the codec has encoded. At the end it waits for the end-of-stream buffer, giving up
     * after a few empty waits.
     */
    private void drain(final boolean end) {
        int waits = 0;
        while (waits < 5) {
            final int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return;
                waits++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format = codec.getOutputFormat();
                track = recorder.addTrack(format);
            } else if (index >= 0) {
                // SPS/PPS and the AAC config come in the format (csd-0/csd-1), not as samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    recorder.writeSampleData(this, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }
}

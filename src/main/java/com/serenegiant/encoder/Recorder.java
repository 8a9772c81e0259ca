package com.serenegiant.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import com.belmeto.lookntell.LooknTellApp;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import media.publish.flv.Muxer;
import streaming.rtsp.core.client.RtspClient;
import stream.avc.config.AvcSettings;

/**
 * One recording: the encoders that registered themselves write their tracks into one time-stamped
 * MP4 file, and the live encoders' samples also go to the live Muxer given to prepare and to the RTSP client.
 */
public class Recorder {

    private static final String TAG = "Recorder";

    private final String outputPath;
    private final MediaMuxer mediaMuxer;
    private final List<MediaEncoder> encoders = new ArrayList<>();
    private Muxer liveMuxer;
    int bitRate, frameRate;
    private int tracks, running;
    private boolean started;
    // Microseconds spent paused, and the start of the current pause (0 while not paused).
    private long pausedUs, pauseStartUs;

    /**
     * Creates the output file in DCIM/Look&Tell, or in the folder of pref storage_sdcard when
     * storage_type is 1.
     */
    public Recorder(final String ext) throws IOException {
        final LooknTellApp.PrefStore prefs = LooknTellApp.getPrefStore();
        final File file = prefs.getInt("storage_type") == 1
                ? getOutputFileIn(prefs.getString("storage_sdcard"), ext)
                : getOutputFile(Environment.DIRECTORY_DCIM, ext);
        outputPath = file.toString();
        mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public static File getOutputFile(final String dirType, final String ext) {
        return getOutputFileIn(Environment.getExternalStoragePublicDirectory(dirType) + "/Look&Tell", ext);
    }

    public static File getOutputFileIn(final String dir, final String ext) {
        final File folder = new File(dir);
        folder.mkdirs();
        return new File(folder, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ext);
    }

    String getOutputPath() {
        return outputPath;
    }

    synchronized void addEncoder(final MediaEncoder encoder) {
        encoders.add(encoder);
    }

    /**
     * Prepares every encoder that registered itself; a null rate takes the one in AvcSettings, and
     * a null liveMuxer publishes nothing.
     */
    public void prepare(final Integer bitRate, final Integer frameRate, final Muxer liveMuxer) throws IOException {
        this.bitRate = bitRate != null ? bitRate : AvcSettings.bitRate;
        this.frameRate = frameRate != null ? frameRate : AvcSettings.frameRate;
        this.liveMuxer = liveMuxer;
        for (final MediaEncoder encoder : encoders) {
            encoder.prepare();
            encoder.callback.onPrepared(encoder);
        }
    }

    public synchronized void startRecording() {
        running = encoders.size();
        for (final MediaEncoder encoder : encoders) {
            encoder.startEncoding();
        }
    }

    /**
     * Asks every encoder to finish; the file is closed once the last one has drained.
     */
    public synchronized void stopRecording() {
        for (final MediaEncoder encoder : encoders) {
            encoder.capturing = false;
        }
    }

    public synchronized void pause() {
        pauseStartUs = System.nanoTime() / 1000;
    }

    public synchronized void resume() {
        pausedUs += System.nanoTime() / 1000 - pauseStartUs;
        pauseStartUs = 0;
    }

    synchronized boolean isPaused() {
        return pauseStartUs != 0;
    }

    /**
     * The presentation time for a sample taken now: the monotonic clock less the time spent
     * paused, so the file plays on without a gap where a pause was.
     */
    synchronized long ptsUs() {
        return (isPaused() ? pauseStartUs : System.nanoTime() / 1000) - pausedUs;
    }

    synchronized int addTrack(final MediaFormat format) {
        final int track = mediaMuxer.addTrack(format);
        // The MP4 muxer starts once every encoder has given its format.
        if (++tracks == encoders.size()) {
            mediaMuxer.start();
            started = true;
        }
        return track;
    }

    synchronized void writeSampleData(final MediaEncoder encoder, final ByteBuffer buffer, final MediaCodec.BufferInfo info) {
        if (!started) return;
        mediaMuxer.writeSampleData(encoder.track, buffer, info);
        if (encoder.live) {
            if (liveMuxer != null) liveMuxer.writeSampleData(encoder.format, buffer, info);
            // The RTSP client sends the video of whichever stream it is recording.
            RtspClient.writeSampleData(encoder.format, buffer, info);
        }
    }

    /**
     * Called by each encoder's thread when it has drained; the last one closes the file and then
     * every callback hears that its encoder stopped.
     */
    synchronized void encoderStopped() {
        if (--running > 0) return;
        boolean failed = !started;
        try {
            if (started) mediaMuxer.stop();
        } catch (final IllegalStateException e) {
            Log.e(TAG, "stop:", e);
            failed = true;
        }
        mediaMuxer.release();
        for (final MediaEncoder encoder : encoders) {
            encoder.callback.onStopped(encoder, encoder.interrupted || failed);
        }
    }
}

/*
 * Checks Recorder with its encoders on Robolectric codecs. A file recording must land in the
 * storage folder the preferences choose and report its path in order through the callbacks. A live
 * recording must hand only audio samples to a Muxer and keep the pause out of their timestamps.
 * The callback turns every prepare and stop into a string in `events`, and take() reads them back
 * in order. A last test checks that CameraGLView takes SPS and PPS from an encoder's first output
 * into AvcSettings and the preferences.
 */
package com.serenegiant.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Base64;

import com.belmeto.lookntell.LooknTellApp;
import com.serenegiant.activity.TestDevice;
import com.serenegiant.activity.common.CameraGLView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import media.publish.flv.Muxer;
import stream.avc.config.AvcSettings;

/**
 * Robolectric runs the codecs that a test registers (here: a fake AAC and H.264 encoder that copy or
 * emit bytes), feeds the mic from the source TestDevice sets, and writes MediaMuxer's samples raw.
 * A codec's input surface is given by TestDevice's shadow; without its camera nothing is drawn into
 * it, so the video track gets its format but no frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowDeviceCodec.class)
public class RecorderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled by the callback, which the encoders may call from other threads, and drained by
     * take().
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final MediaEncoder.RecorderCallback callback = new MediaEncoder.RecorderCallback() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
            events.add("prepared " + encoder.getClass().getSimpleName() + " " + encoder.getOutputPath());
        }

        @Override
        public void onStopped(MediaEncoder encoder, boolean interrupted) {
            events.add("stopped " + encoder.getClass().getSimpleName() + " " + encoder.getOutputPath() + " " + interrupted);
        }
    };
    private LooknTellApp.PrefStore prefs;

    @Before
    public void codecs() {
        prefs = LooknTellApp.getPrefStore();
        TestDevice.fakeCodecs();
    }

    private String take() throws InterruptedException {
        // Returns null after 5 seconds, so a missing event shows up as null in the compared list.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void recordingWritesItsFileInTheStorageFolderAndReportsItsPath() throws Exception {
        File sdcard = temp.newFolder("sdcard");
        prefs.putString("storage_sdcard", sdcard.getPath());
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Look&Tell");
        for (File folder : Arrays.asList(dcim, sdcard)) {
            // 1 selects the folder in "storage_sdcard". 0 is expected to write to DCIM/Look&Tell.
            prefs.putInt("storage_type", folder == sdcard ? 1 : 0);
            Recorder recorder = new Recorder(".mp4");
            // The encoders are built on the recorder, and the test keeps no reference of its own
            // to them.
            new VideoEncoder(recorder, callback, null, 640, 480, false);
            new AudioEncoder(recorder, callback, false, 0);
            recorder.prepare(AvcSettings.bitRate, AvcSettings.frameRate, null);
            String path = recorder.getOutputPath();
            assertEquals(folder, new File(path).getParentFile());
            // The file name is a dash-joined timestamp: four digits, then five pairs of digits,
            // then ".mp4".
            assertTrue(path.matches(".*/\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
            recorder.startRecording();
            Thread.sleep(300);
            recorder.stopRecording();
            // Both encoders report prepared before either reports stopped, video before audio each
            // time, and none of them is interrupted.
            assertEquals(Arrays.asList("prepared VideoEncoder " + path, "prepared AudioEncoder " + path,
                    "stopped VideoEncoder " + path + " false", "stopped AudioEncoder " + path + " false"),
                    Arrays.asList(take(), take(), take(), take()));
            assertTrue(new File(path).length() > 2048);
        }
    }

    @Test
    public void liveRecordingHandsSamplesToTheMuxerAndLeavesPausesOut() throws Exception {
        // Synchronized, because the test counts and reads these lists while recording is still
        // running.
        final List<String> mimes = Collections.synchronizedList(new ArrayList<String>());
        final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
        Muxer live = new Muxer(null) {
            @Override
            public void writeSampleData(MediaFormat format, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                // The sample lies between the buffer's position and limit, as the codec gave it.
                mimes.add(format.getString(MediaFormat.KEY_MIME) + " " + format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        + " " + (buffer.remaining() == info.size));
                times.add(info.presentationTimeUs);
            }
        };
        Recorder recorder = new Recorder(".mp4");
        new VideoEncoder(recorder, callback, null, 640, 480, true);
        new RtmpAudioEncoder(recorder, callback, true, 1);
        // Passing the Muxer as the third argument makes this a live recording. No file output is
        // checked here.
        recorder.prepare(null, null, live);
        recorder.startRecording();
        Thread.sleep(300);
        recorder.pause();
        Thread.sleep(600);
        // The count after 300 ms of recording plus 600 ms paused. Samples that arrive later come
        // after resume.
        int whilePaused = times.size();
        recorder.resume();
        Thread.sleep(300);
        recorder.stopRecording();
        // Waits for the four callbacks, so no sample is added after the checks begin.
        take(); take(); take(); take(); // until both encoders have stopped

        // More than three samples before the pause and more than three after resume, so both sides
        // of the pause are covered.
        assertTrue(whilePaused > 3 && times.size() > whilePaused + 3);
        // Only audio reaches the muxer, because no frames are drawn into the video encoder's
        // surface.
        assertEquals(Collections.singleton("audio/mp4a-latm 44100 true"), new HashSet<>(mimes));
        for (int i = 1; i < times.size(); i++) {
            long gap = times.get(i) - times.get(i - 1);
            // The pause lasted 600 ms. If the paused time stayed in the timestamps, the first
            // sample after resume would sit at least 600000 µs past the last one before the pause,
            // which fails this 400000 µs limit.
            assertTrue("gap " + gap, gap >= 0 && gap < 400000);
        }
    }

    @Test
    public void cameraViewProbesSpsAndPpsIntoAvcSettings() throws Exception {
        final byte[] sps = {0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40};
        final byte[] pps = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        // The encoder's first output holds both parameter sets, each after a start code.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 64, (in, out) -> {
            // A 4-byte start code before the SPS and a 3-byte one before the PPS, so both forms
            // have to be split on.
            out.put(new byte[] {0, 0, 0, 1}).put(sps).put(new byte[] {0, 0, 1}).put(pps);
        }));
        // Cleared so that the loop below waits for the value this probe writes.
        AvcSettings.sps = null;
        new CameraGLView(RuntimeEnvironment.getApplication()).setVideoSize(1280, 720);
        // Waits up to 100 × 50 ms = 5 s for the probe to fill in AvcSettings.sps.
        for (int i = 0; i < 100 && AvcSettings.sps == null; i++) Thread.sleep(50);

        assertEquals(Base64.encodeToString(sps, Base64.NO_WRAP), AvcSettings.sps);
        assertEquals(Base64.encodeToString(pps, Base64.NO_WRAP), AvcSettings.pps);
        // The expected value is sps bytes 1 to 3 written as hex: 0x42, 0xc0, 0x1f.
        assertEquals("42c01f", AvcSettings.profileLevel);
        // The preference key carries the probed size, here 1280x720.
        assertEquals(AvcSettings.sps, prefs.getString("avc_1280x720_sps"));
    }
}

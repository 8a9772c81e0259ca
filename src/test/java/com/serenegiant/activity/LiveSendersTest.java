package com.serenegiant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.serenegiant.activity.common.HostAddressResolver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import live.rtmp.core.handler.RtmpEventHandler;
import media.publish.flv.Muxer;
import stream.avc.config.AvcSettings;
import streaming.rtsp.core.client.RtspClient;

// The live senders as LiveCameraFragment / UsbLiveFragment drive them, against ffmpeg listening on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class LiveSendersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Process> servers = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    // Records each callback's name on the main thread.
    private final RtmpEventHandler.Listener listener = (RtmpEventHandler.Listener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[]{RtmpEventHandler.Listener.class}, (p, m, a) -> {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                events.add(m.getName());
                return null;
            });
    private MediaFormat videoFormat, audioFormat;
    private final List<Object[]> samples = new ArrayList<>();

    @After
    public void stopServers() {
        for (Process p : servers) p.destroyForcibly();
    }

    @Test
    public void publishesH264AndAacOverRtmp() throws Exception {
        loadSamples();
        int port = freePort();
        File out = new File(tmp.getRoot(), "rtmp.flv");
        Process server = listen(port, "-listen", "1", "-i", "rtmp://127.0.0.1:" + port + "/app/key", "-c", "copy", out.getPath());
        servers.add(server);

        Muxer muxer = new Muxer(new RtmpEventHandler(listener));
        muxer.start("rtmp://127.0.0.1:" + port + "/app/key");
        muxer.setVideoResolution(320, 240);
        await("onRtmpConnected");
        for (Object[] s : samples) muxer.writeSampleData((MediaFormat) s[0], (ByteBuffer) s[1], (MediaCodec.BufferInfo) s[2]);
        await("onRtmpAudioStreaming");
        await("onRtmpVideoStreaming");
        muxer.stop();
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("h264,video,320,240," + count(videoFormat), "aac,audio," + count(audioFormat)), probe(out));
        await("onRtmpDisconnected");
        assertTrue(events.contains("onRtmpStopped"));
    }

    @Test
    public void refusedConnectionAndBadUrlReachTheListener() throws Exception {
        new Muxer(new RtmpEventHandler(listener)).start("rtmp://127.0.0.1:" + freePort() + "/app/key");
        await("onRtmpSocketException");
        new Muxer(new RtmpEventHandler(listener)).start("127.0.0.1/key");
        await("onRtmpIllegalArgumentException");
        assertEquals(Arrays.asList("onRtmpConnecting", "onRtmpSocketException", "onRtmpIllegalArgumentException"), events);
    }

    @Test
    public void rtspClientAnnouncesRecordsAndTearsDown() throws Exception {
        loadSamples();
        int port = freePort();
        File out = new File(tmp.getRoot(), "rtsp.mkv");
        Process server = listen(port, "-rtsp_flags", "listen", "-i", "rtsp://127.0.0.1:" + port + "/live", "-c", "copy", out.getPath());
        servers.add(server);

        URI uri = new URI("rtsp://localhost:" + port + "/live");
        String url = new HostAddressResolver(uri.getHost()).execute().get();
        List<Exception> errors = new ArrayList<>();
        RtspClient sender = new RtspClient();
        sender.setDestination(url, uri.getPort());
        sender.setPath(uri.getPath());
        sender.setListener((message, e) -> errors.add(e));
        sender.start();
        Thread.sleep(500);
        AvcSettings.address = InetAddress.getByName(url);
        for (Object[] s : samples) {
            RtspClient.writeSampleData((MediaFormat) s[0], (ByteBuffer) s[1], (MediaCodec.BufferInfo) s[2]);
            Thread.sleep(5);
        }
        sender.stop();
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        String[] video = probe(out).get(0).split(",");
        assertEquals("h264,video,320,240", String.join(",", Arrays.copyOf(video, 4)));
        assertTrue("frames received: " + video[4], Integer.parseInt(video[4]) > count(videoFormat) * 2 / 3);
        assertEquals(new ArrayList<>(), errors);
    }

    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 1500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // Starts ffmpeg as the receiving server and waits until it listens on the port.
    public static Process listen(int port, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        String hex = String.format(":%04X 00000000:0000 0A", port);
        for (int i = 0; i < 500 && !new String(Files.readAllBytes(Paths.get("/proc/net/tcp"))).contains(hex); i++) {
            Thread.sleep(10);
        }
        return p;
    }

    private static List<String> probe(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,codec_type,width,height,nb_read_packets",
                "-of", "csv=p=0", f.getPath()).start();
        List<String> l = new ArrayList<>();
        for (Scanner s = new Scanner(p.getInputStream()); s.hasNextLine(); ) l.add(s.nextLine());
        p.waitFor();
        return l;
    }

    private static byte[] run(File dir, String out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out);
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
        return Files.readAllBytes(new File(dir, out).toPath());
    }

    // Three seconds of 320x240 H.264 (Annex-B, one frame per slice) and ADTS AAC, cut into the
    // encoder output samples and formats the recorder hands over, ordered by time.
    private void loadSamples() throws Exception {
        byte[] h264 = run(tmp.getRoot(), "v.h264", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "3",
                "-c:v", "libx264", "-bf", "0", "-g", "25", "-pix_fmt", "yuv420p");
        byte[] aac = run(tmp.getRoot(), "a.aac", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "3", "-c:a", "aac");
        videoFormat = MediaFormat.createVideoFormat("video/avc", 320, 240);
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < h264.length; i++) {
            if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1) starts.add(i + 3);
        }
        starts.add(h264.length + 3);
        int frame = 0;
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k), to = starts.get(k + 1) - 3, type = h264[from] & 0x1f;
            if (to < h264.length && h264[to - 1] == 0) to--;
            ByteBuffer nal = ByteBuffer.allocate(to - from + 4).put(new byte[]{0, 0, 0, 1}).put(h264, from, to - from);
            nal.flip();
            if (type == 7 || type == 8) videoFormat.setByteBuffer(type == 7 ? "csd-0" : "csd-1", nal);
            if (type == 7) AvcSettings.profileLevel = String.format("%02x%02x%02x", h264[from + 1], h264[from + 2], h264[from + 3]);
            if (type == 7 || type == 8) {
                String b64 = android.util.Base64.encodeToString(h264, from, to - from, android.util.Base64.NO_WRAP);
                if (type == 7) AvcSettings.sps = b64; else AvcSettings.pps = b64;
            }
            if (type == 1 || type == 5) sample(videoFormat, nal, frame++ * 40000L, type == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000}, n = 0;
        for (int i = 0; i < aac.length; n++) {
            int header = (aac[i + 1] & 1) == 1 ? 7 : 9, len = (aac[i + 3] & 3) << 11 | (aac[i + 4] & 0xff) << 3 | (aac[i + 5] & 0xff) >> 5;
            int object = ((aac[i + 2] & 0xff) >> 6) + 1, rate = (aac[i + 2] >> 2) & 15, channels = (aac[i + 2] & 1) << 2 | (aac[i + 3] & 0xff) >> 6;
            if (audioFormat == null) {
                audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", rates[rate], channels);
                audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (object << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)}));
            }
            sample(audioFormat, ByteBuffer.wrap(aac, i + header, len - header).slice(), n * 1024 * 1000000L / rates[rate], 0);
            i += len;
        }
        samples.sort((a, b) -> Long.compare(((MediaCodec.BufferInfo) a[2]).presentationTimeUs, ((MediaCodec.BufferInfo) b[2]).presentationTimeUs));
    }

    private int count(MediaFormat format) {
        int n = 0;
        for (Object[] s : samples) if (s[0] == format) n++;
        return n;
    }

    private void sample(MediaFormat format, ByteBuffer data, long ptsUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.remaining(), ptsUs, flags);
        samples.add(new Object[]{format, data, info});
    }
}

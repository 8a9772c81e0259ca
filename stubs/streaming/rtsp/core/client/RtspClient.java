// Stand-in for the RTSP library's client (not served by any registry): ANNOUNCEs the H.264 stream
// with an SDP from AvcSettings, SETUPs one UDP video track, RECORDs, sends the video as RTP
// (RFC 6184) to AvcSettings.address at the server's port, and TEARDOWNs on stop.
package streaming.rtsp.core.client;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stream.avc.config.AvcSettings;

public class RtspClient {

    public interface Listener {
        // message: the RTSP status code of a refused request, or 0 when the connection failed.
        void onRtspUpdate(int message, Exception e);
    }

    // The client that is recording; the recorder's video samples go to it.
    private static volatile RtspClient recording;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String host, path, session;
    private int port, cseq, serverPort, seq;
    private Listener listener;
    private Socket socket;
    private BufferedReader in;
    private DatagramSocket rtp;

    public void setDestination(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        worker.execute(() -> {
            try {
                socket = new Socket(host, port);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                rtp = new DatagramSocket();
                String sdp = "v=0\r\no=- 0 0 IN IP4 " + socket.getLocalAddress().getHostAddress()
                        + "\r\ns=Live\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\n"
                        + "a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id="
                        + AvcSettings.profileLevel + ";sprop-parameter-sets=" + AvcSettings.sps + ","
                        + AvcSettings.pps + "\r\na=control:trackID=0\r\n";
                request("ANNOUNCE", "", "Content-Type: application/sdp\r\n", sdp);
                Matcher m = Pattern.compile("server_port=(\\d+)").matcher(request("SETUP", "/trackID=0",
                        "Transport: RTP/AVP/UDP;unicast;client_port=" + rtp.getLocalPort() + "-"
                                + (rtp.getLocalPort() + 1) + ";mode=record\r\n", ""));
                m.find();
                serverPort = Integer.parseInt(m.group(1));
                request("RECORD", "", "Range: npt=0.000-\r\n", "");
                recording = this;
            } catch (Exception e) {
                listener.onRtspUpdate(e instanceof RtspException ? ((RtspException) e).status : 0, e);
            }
        });
    }

    public void stop() {
        if (recording == this) recording = null;
        worker.execute(() -> {
            try {
                if (session != null) request("TEARDOWN", "", "", "");
                socket.close();
                rtp.close();
            } catch (Exception ignored) {
            }
        });
        worker.shutdown();
    }

    // The recorder hands every encoded sample here (same entry as the Muxer's); the H.264 ones
    // (Annex-B) leave as RTP while a client records, the rest are ignored.
    public static void writeSampleData(MediaFormat format, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        RtspClient client = recording;
        if (client == null || !"video/avc".equals(format.getString(MediaFormat.KEY_MIME))
                || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
        byte[] data = new byte[info.size];
        ByteBuffer sample = buffer.duplicate();
        sample.position(info.offset);
        sample.get(data);
        try {
            client.send(data, info.presentationTimeUs * 9 / 100);
        } catch (IOException e) {
            client.listener.onRtspUpdate(0, e);
        }
    }

    // Single NAL unit packets, or FU-A fragments for NAL units over 1400 bytes; the marker bit
    // ends the access unit.
    private synchronized void send(byte[] data, long ts) throws IOException {
        // Each NAL unit's start and end in data.
        List<int[]> nals = new ArrayList<>();
        for (int i = 0; i + 2 < data.length; i++) {
            if (data[i] != 0 || data[i + 1] != 0 || data[i + 2] != 1) continue;
            if (!nals.isEmpty()) nals.get(nals.size() - 1)[1] = data[i - 1] == 0 ? i - 1 : i;
            nals.add(new int[]{i + 3, data.length});
            i += 2;
        }
        for (int j = 0; j < nals.size(); j++) packets(data, nals.get(j)[0], nals.get(j)[1], ts, j == nals.size() - 1);
    }

    private void packets(byte[] data, int nal, int stop, long ts, boolean last) throws IOException {
        int len = stop - nal;
        if (len <= 1400) {
            packet(data, nal, len, ts, last, null);
            return;
        }
        for (int i = nal + 1; i < stop; i += 1398) {
            int size = Math.min(1398, stop - i);
            byte[] fu = {(byte) (data[nal] & 0xe0 | 28),
                    (byte) ((i == nal + 1 ? 0x80 : 0) | (i + size == stop ? 0x40 : 0) | data[nal] & 0x1f)};
            packet(data, i, size, ts, last && i + size == stop, fu);
        }
    }

    private void packet(byte[] data, int off, int len, long ts, boolean marker, byte[] fu) throws IOException {
        int fuLength = fu == null ? 0 : 2, sequence = seq++;
        byte[] packet = new byte[12 + fuLength + len];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) (marker ? 0xe0 : 0x60);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (ts >> (24 - 8 * i));
            packet[8 + i] = (byte) (0x4c54 >> (24 - 8 * i));
        }
        if (fu != null) System.arraycopy(fu, 0, packet, 12, 2);
        System.arraycopy(data, off, packet, 12 + fuLength, len);
        rtp.send(new DatagramPacket(packet, packet.length, AvcSettings.address, serverPort));
    }

    // One request on the RTSP connection; returns the reply's headers, throws on a non-200 status.
    private String request(String method, String track, String headers, String body) throws IOException {
        String auth = AvcSettings.username.isEmpty() ? "" : "Authorization: Basic " + Base64.encodeToString(
                (AvcSettings.username + ":" + AvcSettings.password).getBytes("UTF-8"), Base64.NO_WRAP) + "\r\n";
        String req = method + " rtsp://" + host + ":" + port + path + track + " RTSP/1.0\r\nCSeq: " + ++cseq
                + "\r\n" + auth + headers + (session == null ? "" : "Session: " + session + "\r\n")
                + (body.isEmpty() ? "" : "Content-Length: " + body.getBytes("UTF-8").length + "\r\n") + "\r\n" + body;
        OutputStream out = socket.getOutputStream();
        out.write(req.getBytes("UTF-8"));
        out.flush();
        String status = in.readLine(), reply = "";
        if (status == null) throw new IOException("connection closed");
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            reply += line + "\n";
            if (line.toLowerCase().startsWith("session:")) session = line.substring(8).trim().split(";")[0];
        }
        Matcher m = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(reply);
        if (m.find()) in.skip(Long.parseLong(m.group(1)));
        int code = Integer.parseInt(status.split(" ")[1]);
        if (code != 200) throw new RtspException(code, method + ": " + status);
        return reply;
    }

    private static class RtspException extends IOException {
        final int status;

        RtspException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}

// Stand-in for the RTMP library's event handler (not served by any registry): delivers the
// publisher's events to a Listener on the main thread.
package live.rtmp.core.handler;

import java.io.IOException;
import java.net.SocketException;

public class RtmpEventHandler {

    public interface Listener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }

    final Listener listener;

    public RtmpEventHandler(Listener listener) {
        this.listener = listener;
    }
}

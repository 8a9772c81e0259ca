// Stand-in for the RTMP library's event handler (not served by any registry): delivers the
// publisher's events to a Listener on the main thread.
package live.rtmp.core.handler;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;
import java.util.function.Consumer;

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
    private final Handler main = new Handler(Looper.getMainLooper());

    public RtmpEventHandler(Listener listener) {
        this.listener = listener;
    }

    // The publisher's thread hands each event here; the listener gets it on the main thread.
    public void emit(final Consumer<Listener> event) {
        main.post(() -> event.accept(listener));
    }
}

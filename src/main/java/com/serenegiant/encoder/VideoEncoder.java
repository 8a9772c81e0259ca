/*
 * Turns frames into H.264 through the input surface of a MediaCodec that prepare creates and
 * starts. In camera mode the preview's GL thread calls setEglContext and then onFrameAvailable for
 * each frame, and both store their state under this object's lock. Each call to encode waits for a
 * frame, builds its own EGL context shared with the preview's on first use, and draws the texture
 * stamped with the recorder's pause-adjusted time. In projection mode sharedContext stays null, so
 * encode never draws and the virtual display writes the surface directly. endOfStream and release
 * close the codec side and free the display, the EGL objects and the surface.
 */
package com.serenegiant.encoder;

import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;

import media.video.gl.GlDrawer;

/**
 * Encodes H.264 from the codec's input surface. Without a projection the camera preview's texture
 * is drawn into it, frame by frame, through an EGL context shared with the preview's; with a
 * projection a virtual display mirrors the screen into it.
 */
public class VideoEncoder extends MediaEncoder {

    /**
     * Non-null selects projection mode, and prepare then gives it a callback and a virtual
     * display.
     */
    private final MediaProjection projection;
    private final int width, height;
    private Surface surface;
    private VirtualDisplay display;
    private EGLContext sharedContext;
    private int texId;
    /**
     * Copies of the preview's texture and model-view-projection matrices for the pending frame, 16
     * floats each.
     */
    private final float[] texMatrix = new float[16], mvpMatrix = new float[16];
    /**
     * Set by onFrameAvailable and cleared by encode, so each camera frame is drawn at most once.
     */
    private boolean frameReady;
    private EGLDisplay eglDisplay;
    /**
     * Stays null until makeEglSurface runs on the first drawn frame; release checks it to tell
     * whether any EGL objects exist.
     */
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private GlDrawer drawer;

    public VideoEncoder(final Recorder recorder, final RecorderCallback callback, final MediaProjection projection,
                        final int width, final int height, final boolean live) {
        super(recorder, callback, live);
        this.projection = projection;
        this.width = width;
        this.height = height;
    }

    @Override
    void prepare() throws IOException {
        codec = createAvcEncoder(width, height, recorder.bitRate, recorder.frameRate,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // MediaCodec requires createInputSurface after configure and before start, and the encoder
        // then takes its frames only from this surface.
        surface = codec.createInputSurface();
        codec.start();
        if (projection != null) {
            // Android 14 and later refuse a capture whose projection has no callback.
            projection.registerCallback(new MediaProjection.Callback() {
            }, null);
            // The virtual display uses the system screen density and mirrors the screen into the
            // codec surface at the encoder's size; the two nulls mean no display callback and no
            // handler.
            display = projection.createVirtualDisplay("Look&Tell", width, height, Resources.getSystem().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        }
    }

    /**
     * An H.264 encoder configured for the size and rates, with a key frame every second.
     */
    public static MediaCodec createAvcEncoder(final int width, final int height, final int bitRate,
                                              final int frameRate, final int colorFormat) throws IOException {
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // KEY_I_FRAME_INTERVAL is in seconds, so at 30 frames per second a key frame comes about
        // every 30 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // No surface or crypto is given here; the caller creates any input surface and starts the
        // codec.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Called on the preview's GL thread: context is its EGL context and texId its camera texture.
     */
    public synchronized void setEglContext(final EGLContext context, final int texId) {
        // With a projection the virtual display fills the surface; camera frames are not drawn.
        if (projection == null) {
            sharedContext = context;
            this.texId = texId;
        }
    }

    /**
     * Called on the preview's GL thread when a camera frame is in the texture.
     */
    public synchronized void onFrameAvailable(final float[] tex, final float[] mvp) {
        // Frames that arrive while paused are dropped, so none is stamped with a time inside the
        // pause.
        if (recorder.isPaused()) return;
        // The matrices are copied so encode draws with this frame's values even if the caller
        // reuses its arrays.
        System.arraycopy(tex, 0, texMatrix, 0, 16);
        System.arraycopy(mvp, 0, mvpMatrix, 0, 16);
        frameReady = true;
        notifyAll();
    }

    @Override
    synchronized void encode() {
        if (!frameReady) {
            try {
                // wait releases this object's lock so onFrameAvailable can run; TIMEOUT_US / 1000
                // is passed as milliseconds and bounds the wait when no frame comes.
                wait(TIMEOUT_US / 1000);
            } catch (final InterruptedException e) {
                return;
            }
        }
        // A timeout leaves frameReady false, and in projection mode sharedContext stays null, so
        // nothing is drawn in either case.
        if (!frameReady || sharedContext == null) return;
        frameReady = false;
        // The EGL context is made on the first frame, on the thread running encode, and stays
        // current there for later draws.
        if (eglContext == null) makeEglSurface();
        GLES20.glViewport(0, 0, width, height);
        drawer.setMatrix(mvpMatrix, 0);
        drawer.draw(texId, texMatrix);
        // eglPresentationTimeANDROID takes nanoseconds: a ptsUs of 2,500,000 becomes
        // 2,500,000,000, the time the codec gives this frame.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, recorder.ptsUs() * 1000);
        // Swapping buffers submits the drawn frame to the codec's input surface.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private void makeEglSurface() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        final EGLConfig[] configs = new EGLConfig[1];
        // EGL_RECORDABLE_ANDROID asks for a config whose window surface can feed a video encoder;
        // only the first matching config is used.
        EGL14.eglChooseConfig(eglDisplay, new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE},
                0, configs, 0, 1, new int[1], 0);
        // Sharing the preview's context makes its camera texture texId usable in this context.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, new int[] {EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        drawer = new GlDrawer();
    }

    @Override
    void endOfStream() {
        // With surface input, end of stream is signalled on the codec instead of by queuing an
        // empty buffer.
        codec.signalEndOfInputStream();
    }

    @Override
    void release() {
        // The virtual display is released first so it stops writing into the surface released
        // below.
        if (display != null) display.release();
        if (eglContext != null) {
            // The drawer's program is deleted while this context is still current; the context is
            // then unbound before the surface and the context are destroyed.
            drawer.release();
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        surface.release();
        super.release();
    }
}

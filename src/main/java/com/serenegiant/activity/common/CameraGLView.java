/*
 * Runs a GLES 2.0 surface that draws live frames from camera 0 and also passes them to an optional
 * video encoder. A renderer on the GL thread owns an external texture and the SurfaceTexture that
 * the camera writes into. Once the surface has a size, the renderer starts a separate looper
 * thread that opens and configures the camera. That thread posts the real preview size back to the
 * UI thread, which stores it and queues a viewport, projection and AVC config update onto the GL
 * thread. Each draw latches the newest frame, draws it scaled by the chosen mode, and hands every
 * second frame to the encoder.
 */
package com.serenegiant.activity.common;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.serenegiant.encoder.VideoEncoder;
import media.video.gl.GlDrawer;
import stream.avc.config.source.AvcConfigSource;
import stream.avc.config.params.AvcParams;
import stream.avc.config.AvcSettings;

import com.belmeto.lookntell.LooknTellApp;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the camera preview and hands the frames to a video encoder.
 */
public final class CameraGLView extends GLSurfaceView {

    private static final boolean DEBUG = true;
    private static final String TAG = "CameraGLView";

    /**
     * Scale modes used by updateViewport. Mode 0 letterboxes by shrinking the GL viewport. Mode 1
     * fills the view and crops by scaling the projection. Mode 2 fits inside the view by scaling
     * the projection.
     */
    private static final int SCALE_KEEP_ASPECT_VIEWPORT = 0;
    private static final int SCALE_CROP_CENTER = 1;
    private static final int SCALE_KEEP_ASPECT = 2;

    final CameraRenderer renderer;
    /**
     * Set on the GL thread once the texture exists and cleared in surfaceDestroyed. onResume reads
     * it to decide whether it can restart the camera on the existing surface.
     */
    private boolean surfaceReady;
    /**
     * Preview size as shown on screen, already swapped for rotation. Both stay 0 until the camera
     * reports its size, and updateViewport skips scaling while either is 0.
     */
    private int videoWidth, videoHeight;
    /**
     * Display orientation in degrees. The camera thread writes it in setRotation before it posts
     * the preview size, so setVideoSize sees the new value.
     */
    private int videoRotation;
    /**
     * Handler of the running camera thread, or null when none runs. It is cleared by
     * surfaceDestroyed and by stopPreview on the camera thread.
     */
    private CameraHandler cameraHandler = null;

    /**
     * フレームバッファへの描画時にカメラ映像のアスペクトを維持するためのスケールモード</br>
     */
    private int scaleMode = SCALE_CROP_CENTER;

    public CameraGLView(final Context context) {
        this(context, null, 0);
    }

    public CameraGLView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * defStyle is not passed on. The GLES version has to be set before setRenderer, which starts
     * the GL thread.
     */
    public CameraGLView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        if (DEBUG) Log.v(TAG, "CameraGLView:");
        renderer = new CameraRenderer(this);

        setEGLContextClientVersion(2);	// GLES 2.0, API >= 8
        setRenderer(renderer);
    }

    /**
     * フレームバッファへの描画時に映像のアスペクトをそのままにするためのスケールモード
     */
    public int getScaleMode() {
        return scaleMode;
    }

    /**
     * フレームバッファへの描画時に映像のアスペクトをそのままにするためのスケールモードをセット
     * @param mode (SCALE_KEEP_ASPECT_VIEWPORT/SCALE_CROP_CENTER/SCALE_KEEP_ASPECT)
     */
    public void setScaleMode(final int mode) {
        if (scaleMode != mode) {
            scaleMode = mode;
            // The viewport is recalculated on the GL thread because it issues GL calls. An
            // unchanged mode queues nothing.
            queueEvent(new ViewportUpdater(this));
        }
    }

    /**
     * Returns the SurfaceTexture that receives the camera preview
     */
    public SurfaceTexture getSurfaceTexture() {
        if (DEBUG) Log.v(TAG, "getSurfaceTexture:");
        // Null until onSurfaceCreated has run on the GL thread, and null again after release.
        return renderer != null ? renderer.surfaceTexture : null;
    }

    /**
     * カメラ映像の幅を取得
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * カメラ映像の高さを取得
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * MediaCodecのエンコーダーに映像を送るためのセット
     */
    public void setVideoEncoder(final VideoEncoder encoder) {
        android.util.Log.v(TAG, "setVideoEncoder:" + "tex_id=" + renderer.textureId + ",encoder=" + encoder);
        // Applied on the GL thread so the encoder can capture that thread's current EGL context.
        // Passing null detaches the encoder.
        queueEvent(new EncoderSetter(this, encoder));
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        if (DEBUG) Log.v(TAG,"surfaceDestroyed:");
        // Waits until the camera thread has stopped the preview and released the camera, and only
        // then does the renderer free the texture the camera writes into.
        if (cameraHandler != null) {
            // カメラ操作用スレッドを終了させる
            cameraHandler.stopThread(true);
        }
        cameraHandler = null;
        surfaceReady = false;
        renderer.release();
        super.surfaceDestroyed(holder);
    }

    @Override
    public void onPause() {
        if (DEBUG) Log.v(TAG, "onPause:");
        // Unlike surfaceDestroyed, this does not wait. cameraHandler is cleared later by
        // stopPreview on the camera thread.
        if (cameraHandler != null) {
            // カメラ操作用スレッドを終了させる
            cameraHandler.stopThread(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (DEBUG) Log.v(TAG, "onResume:");
        super.onResume();
        // Restarts only when the surface already exists and no camera thread is left; otherwise
        // onSurfaceChanged starts the camera.
        if (surfaceReady && (cameraHandler == null)) {
            if (DEBUG) Log.v(TAG, "surface already exist");
            startCamera(getVideoWidth(), getVideoHeight());
        }
    }

    /**
     * Stores the preview size, swapping width and height when the display orientation is rotated by 90/270 degrees
     */
    public void setVideoSize(final int width, final int height) {
        // Example: rotation 90 with a 1280x720 preview stores 720x1280, while rotation 0 or 180
        // keeps 1280x720.
        if ((videoRotation % 180) == 0) {
            videoWidth = width;
            videoHeight = height;
        } else {
            videoWidth = height;
            videoHeight = width;
        }
        // A new size changes both the projection and the AVC config, and both are updated on the
        // GL thread.
        queueEvent(new ViewSizeUpdater(this));
    }

    /**
     * カメラ映像をレンダリングするためのレンダラークラス
     */
    static final class CameraRenderer
            implements GLSurfaceView.Renderer,
            SurfaceTexture.OnFrameAvailableListener { // API >= 11

        /**
         * Weak, so the renderer does not keep the view alive.
         */
        private final WeakReference<CameraGLView> viewRef;
        private SurfaceTexture surfaceTexture;	// API >= 11
        int textureId;
        /**
         * Texture transform read from the SurfaceTexture on each new frame. It is reused for
         * redraws and sent to the encoder.
         */
        private final float[] textureMatrix = new float[16];
        private GlDrawer drawer;

        /**
         * Identity until updateViewport scales it. The drawer and the encoder both receive this
         * same array.
         */
        private final float[] projectionMatrix = new float[16];

        /**
         * フレーム更新があるかどうか
         */
        private volatile boolean frameAvailable = false;

        /*control if encodeFrame or not*/
        private boolean encodeFrame = true;
        /**
         * Written under the renderer's lock by EncoderSetter and read under the same lock in
         * onDrawFrame.
         */
        VideoEncoder encoder;

        public CameraRenderer(final CameraGLView view) {
            if (DEBUG) Log.v(TAG, "CameraSurfaceRenderer:");
            viewRef = new WeakReference<CameraGLView>(view);
            Matrix.setIdentityM(projectionMatrix, 0);
        }

        @Override
        public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
            if (DEBUG) Log.v(TAG, "onSurfaceCreated:");
            // The camera texture is an external OES texture, so without this extension nothing can
            // be shown, and setup stops with a RuntimeException.
            final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);	// API >= 8
            if (!extensions.contains("OES_EGL_image_external"))
                throw new RuntimeException("This system does not support OES_EGL_image_external.");
            // create OES texture for incoming camera preview
            textureId = GlDrawer.initTex();
            // The camera writes into this SurfaceTexture, and each new frame sets frameAvailable
            // through onFrameAvailable.
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

            final CameraGLView parent = viewRef.get();
            if (parent != null) {
                parent.surfaceReady = true;
            }
            drawer = new GlDrawer();    // 描画クラス生成
            // The drawer starts with the identity projection; updateViewport sets the matrix again
            // once the size is known.
            drawer.setMatrix(projectionMatrix, 0); // 投影変換行列をセット
        }

        @Override
        public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
            if (DEBUG) Log.v(TAG, String.format("onSurfaceChanged:(%d,%d)", width, height));
            // A zero size is ignored, so the camera is not started with no surface to show it.
            if ((width == 0) || (height == 0)) return;
            updateViewport();
            final CameraGLView parent = viewRef.get();
            // Every size change resends the preview request. Once the camera is open, this only
            // restarts its preview.
            if (parent != null)
                parent.startCamera(parent.getVideoWidth(), parent.getVideoHeight());
        }

        @Override
        public void onDrawFrame(final GL10 unused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (frameAvailable) {
                // The flag is cleared before updateTexImage, so a frame that arrives in between
                // sets it again and is picked up on the next draw.
                frameAvailable = false;
                // ここでテクスチャ画像を更新しないと次の再描画まで映像更新されない
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(textureMatrix);
            }
            // フレームバッファへ描画
            if (drawer != null) {
                // Redraws the last latched frame even when no new frame arrived.
                drawer.draw(textureId, textureMatrix);
            }

            // Flips on each draw, starting from true. The first draw is therefore skipped and
            // every second draw is sent to the encoder.
            encodeFrame = encodeFrame ? false : true;
            if (encodeFrame) {
                // Same lock as EncoderSetter, so the encoder is not swapped in the middle of a
                // call.
                synchronized(this) {
                    if (encoder != null) {
                        // フレームをエンコーダーへ送る
                        encoder.onFrameAvailable(textureMatrix, projectionMatrix);
                    }
                }
            }
        }

        @Override
        public void onFrameAvailable(final SurfaceTexture st) {
            frameAvailable = true;
        }

        /**
         * ビューポートと投影変換行列を更新する
         */
        final void updateViewport() {
            // Runs on the GL thread after a size change or a scale mode change.
            final CameraGLView parent = viewRef.get();
            if (parent != null) {
                final int view_width = parent.getWidth();
                final int view_height = parent.getHeight();
                // Resets to the full view first, so the modes that scale the projection draw
                // across the whole view.
                GLES20.glViewport(0, 0, view_width, view_height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                final double video_width = parent.videoWidth;
                final double video_height = parent.videoHeight;
                // With no preview size yet, the projection is left as it was.
                if (video_width == 0 || video_height == 0) return;
                Matrix.setIdentityM(projectionMatrix, 0);
                final double view_aspect = view_width / (double) view_height;
                Log.i(TAG, String.format("view(%d,%d)%f,video(%1.0f,%1.0f)", view_width, view_height, view_aspect, video_width, video_height));
                switch (parent.scaleMode) {
                    // Example: view 1080x1920, video 1280x720. req is 1.78, which is above the
                    // view's 0.5625, so the else branch gives width 1080, height 607 and y 656, a
                    // centred band.
                    case SCALE_KEEP_ASPECT_VIEWPORT: {
                        final double req = video_width / video_height;
                        int x, y;
                        int width, height;
                        if (view_aspect > req) {
                            // if view is wider than camera image, calc width of drawing area based on view height
                            y = 0;
                            height = view_height;
                            width = (int) (req * view_height);
                            x = (view_width - width) / 2;
                        } else {
                            // if view is higher than camera image, calc height of drawing area based on view width
                            x = 0;
                            width = view_width;
                            height = (int) (view_width / req);
                            y = (view_height - height) / 2;
                        }
                        // set viewport to draw keeping aspect ration of camera image
                        if (DEBUG) Log.v(TAG, String.format("xy(%d,%d),size(%d,%d)", x, y, width, height));
                        GLES20.glViewport(x, y, width, height);
                        break;
                    }
                    case SCALE_KEEP_ASPECT:
                    // Example with view 1080x1920 and video 1280x720: scale_x is 0.84 and scale_y
                    // is 2.67. Crop takes 2.67, giving 3413x1920, so x is scaled by 3.16 and the
                    // sides are cut off. Keep aspect takes 0.84, giving 1080x608, so y is scaled
                    // by 0.32 and bands are left above and below.
                    case SCALE_CROP_CENTER: {
                        final double scale_x = view_width / video_width;
                        final double scale_y = view_height / video_height;
                        final double scale = (parent.scaleMode == SCALE_CROP_CENTER ? Math.max(scale_x, scale_y) : Math.min(scale_x, scale_y));
                        final double width = scale * video_width;
                        final double height = scale * video_height;
                        if (DEBUG) Log.v(TAG, String.format("size(%1.0f,%1.0f),scale(%f,%f),mat(%f,%f)", width, height, scale_x, scale_y, width / view_width, height / view_height));
                        Matrix.scaleM(projectionMatrix, 0, (float) (width / view_width), (float) (height / view_height), 1.0f);
                        break;
                    }
                }
                if (drawer != null) {
                    drawer.setMatrix(projectionMatrix, 0);
                }
            }
        }

        /**
         * 描画用リソースを解放する
         * CameraGLView#surfaceDestroyedから呼び出し
         */
        public void release() {
            // Fields are nulled after release, so a second call skips the drawer and the
            // SurfaceTexture.
            if (DEBUG) Log.v(TAG, "onSurfaceDestroyed:");
            if (drawer != null) {
                drawer.release();
                drawer = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            GlDrawer.deleteTex(textureId);
        }
    }

    /**
     * カメラをコントロールするためのヘルパーメソッド
     */
    private synchronized void startCamera(final int width, final int height) {
        // Synchronized so that two callers do not start two camera threads. A thread starts only
        // when none is running, and awaitHandler blocks until its looper and handler exist, so the
        // request below never goes to a null handler.
        if (cameraHandler == null) {
            final CameraThread thread = new CameraThread(this);
            thread.start();
            cameraHandler = thread.awaitHandler();
        }
        // Width and height travel as arg1 and arg2 of the message.
        cameraHandler.requestPreview(width, height);
    }

    /**
     * カメラ操作スレッド
     */
    static final class CameraThread extends Thread {
        /**
         * Guards handler, and wakes awaitHandler once the handler exists.
         */
        private final Object lock = new Object();
        private final WeakReference<CameraGLView> viewRef;
        private CameraHandler handler;
        private Camera camera;
        private boolean frontFacing;
        /**
         * Read by stopThread to decide whether there is a thread to wait for.
         */
        private volatile boolean running = false;

        public CameraThread(final CameraGLView view) {
            super("Camera thread");
            viewRef = new WeakReference<CameraGLView>(view);
        }

        @Override
        public void run() {
            if (DEBUG) Log.d(TAG, "Camera thread start");
            // The looper must exist before the Handler is built, so that the handler runs its
            // messages on this thread.
            Looper.prepare();
            synchronized (lock) {
                handler = new CameraHandler(this);
                running = true;
                lock.notify();	// awaitHandlerで終了待ちしている可能性があるので解除しておく
            }
            // Handles messages until a stop request quits the looper.
            Looper.loop();
            if (DEBUG) Log.d(TAG, "Camera thread finish");
            synchronized (lock) {
                handler = null;
                running = false;
            }
        }

        private final void startPreview(final int width, final int height) {
            if (DEBUG) Log.v(TAG, "startPreview:");
            // Runs on the camera thread. The camera is opened and configured only on the first
            // request; later requests just restart the preview and ignore the size.
            final CameraGLView parent = viewRef.get();
            //camera 초기화.
            if ((parent != null) && (camera == null)) {
                // just use 0 as camera ID
                try {
                    camera = Camera.open(0);
                    android.hardware.Camera.Parameters params = camera.getParameters();

                    final List<String> focusModes = params.getSupportedFocusModes();
                    // Prefers continuous video focus, then auto focus, and otherwise leaves the
                    // camera's default.
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    } else {
                        Log.i(TAG, "Camera does not support autofocus");
                    }

                    final List<int[]> fps_list = params.getSupportedPreviewFpsRange();   //프리뷰 프레임속도.
                    // Takes the last range the camera lists and uses both of its bounds.
                    final int[] max_fps = fps_list.get(fps_list.size() - 1);//가장 높은 프레임.
                    Log.i(TAG, String.format("fps:%d-%d", max_fps[0], max_fps[1]));
                    params.setPreviewFpsRange(max_fps[0], max_fps[1]);
                    params.setRecordingHint(true);
                    // Set the preview size
                    params.setPreviewSize(width, height);
                    // setRotation also records the display angle in the view, and setVideoSize
                    // uses that angle to swap width and height.
                    setRotation(params);
                    camera.setParameters(params);
                    // read back the preview size the camera actually uses
                    final Camera.Size closestSize = camera.getParameters().getPreviewSize();
                    Log.i(TAG, String.format("previewSize(%d, %d)", closestSize.width, closestSize.height));
                    // Posted to the UI thread, where setVideoSize stores the size and queues the
                    // viewport and config update.
                    parent.post(new PreviewSizeApplier(this, parent, closestSize));

                    final SurfaceTexture st = parent.getSurfaceTexture();
                    // Sizes the SurfaceTexture buffer to the preview before the texture is
                    // attached to the camera.
                    st.setDefaultBufferSize(closestSize.width, closestSize.height);
                    camera.setPreviewTexture(st);
                } catch (final IOException e) {
                    // On failure the camera is released and left null. The preview is not started,
                    // and a later request tries to open the camera again.
                    Log.e(TAG, "startPreview:", e);
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                } catch (final RuntimeException e) {
                    Log.e(TAG, "startPreview:", e);
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                }
                if (camera != null) {
                    camera.startPreview();
                }
            } else {
                if (camera != null) {
                    camera.startPreview();
                }
            }
        }

        private void stopPreview() {
            // Runs on the camera thread for the stop message. Clearing cameraHandler lets
            // startCamera create a fresh thread next time.
            if (DEBUG) Log.v(TAG, "stopPreview:");
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }

            final CameraGLView parent = viewRef.get();
            if (parent == null) return;
            parent.cameraHandler = null;
        }

        /**
         * Called from startPreview while the camera is open, since it sets the display orientation
         * on that camera.
         */
        private final void setRotation(final Camera.Parameters params) {
            if (DEBUG) Log.v(TAG, "setRotation:");
            final CameraGLView parent = viewRef.get();
            if (parent == null) return;

            final WindowManager wm = (WindowManager)parent.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay();
            // the display rotation is not read; it is taken as 90 degrees
            int degrees = 90;
            // get whether the camera is front camera or back camera
            final Camera.CameraInfo info =
                    new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(0, info);
            frontFacing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            if (frontFacing) {	// front camera
                // Front camera example: orientation 270 gives (270+90)%360 = 0, then (360-0)%360 =
                // 0. The second step reverses the direction for the front camera.
                degrees = (info.orientation + degrees) % 360;
                degrees = (360 - degrees) % 360;  // reverse
            } else {  // back camera
                // Back camera example: orientation 90 gives (90-90+360)%360 = 0, and orientation
                // 270 gives 180. Adding 360 keeps the result from going negative.
                degrees = (info.orientation - degrees + 360) % 360;
            }
            // apply rotation setting
            camera.setDisplayOrientation(degrees);
            // Stored for setVideoSize, which swaps the size when this is 90 or 270.
            parent.videoRotation = degrees;
        }

        /**
         * Waits until run has created the handler. The loop rechecks after every wakeup, and
         * interrupts are ignored so the method keeps waiting.
         */
        public CameraHandler awaitHandler() {
            synchronized (lock) {
                while (handler == null)
                    try {
                        lock.wait();
                    } catch (final InterruptedException e) {
                    }
            }
            return handler;
        }

        /**
         * Runs on the caller's thread, not through the handler, and does nothing without an open
         * camera.
         */
        private void takePicture(final Camera.ShutterCallback shutterCallback, final Camera.PictureCallback pictureCallback) {
            if (camera != null)
                camera.takePicture(shutterCallback, null, pictureCallback);
        }
    }

    /**
     * カメラ制御スレッドへの処理要求を受け取るためのhandler
     */
    private static final class CameraHandler extends Handler {
        private static final int MSG_PREVIEW_START = 1;
        private static final int MSG_PREVIEW_STOP = 2;
        private CameraThread thread;

        public CameraHandler(final CameraThread thread) {
            this.thread = thread;
        }

        public void requestPreview(final int width, final int height) {
            sendMessage(obtainMessage(MSG_PREVIEW_START, width, height));
        }

        /**
         * When sync_request is true and the thread is running, this blocks until the stop message
         * has been handled. The message is sent while holding this handler's lock, so the camera
         * thread cannot notify before wait releases that lock.
         */
        public void stopThread(final boolean sync_request) {
            synchronized (this) {
                sendEmptyMessage(MSG_PREVIEW_STOP);
                if (sync_request && thread.running) {
                    try {
                        if (DEBUG) Log.d(TAG, "wait for terminating of camera thread");
                        wait();
                    } catch (final InterruptedException e) {
                    }
                }
            }
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_PREVIEW_START:	// プレビュー画面開始要求
                    thread.startPreview(msg.arg1, msg.arg2);
                    break;
                case MSG_PREVIEW_STOP:	// プレビュー画面終了要求
                    // Stops and releases the camera, wakes any caller waiting in stopThread, then
                    // ends the looper so run can finish.
                    thread.stopPreview();
                    synchronized (this) {
                        this.notifyAll();
                    }
                    Looper.myLooper().quit();
                    thread = null;
                    break;
                default:
                    // Only the two message codes above are expected.
                    throw new RuntimeException("unknown message:what=" + msg.what);
            }
        }

        public void takePicture(final Camera.ShutterCallback shutterCallback, final Camera.PictureCallback pictureCallback) {
            thread.takePicture(shutterCallback, pictureCallback);
        }
    }

    /**
     * Does nothing when no camera thread is running.
     */
    public void takePicture(final Camera.ShutterCallback shutterCallback, final Camera.PictureCallback pictureCallback) {
        if (cameraHandler != null) {
            cameraHandler.takePicture(shutterCallback, pictureCallback);
        }
    }

    /**
     * Resends the preview request with the current size. With the camera open, this only restarts
     * its preview.
     */
    public void restartCamera() {
        if (cameraHandler != null) {
            startCamera(getVideoWidth(), getVideoHeight());
        }
    }

    /**
     * Computes the AVC profile level, SPS and PPS for the current video size and stores them.
     */
    public void setMp4Config() {
        // Builds the AVC config from stored preferences and the current video size, and runs on
        // the GL thread after each size change. The results go into static fields of AvcSettings.
        final AvcConfigSource config = AvcConfigSource.create(LooknTellApp.getPrefStore(), getVideoWidth(), getVideoHeight());

        final AvcParams params
                = new AvcParams(config.getSpsData(), config.getPpsData());
        AvcSettings.profileLevel = params.getProfileLevel();
        AvcSettings.sps = params.getSps();
        AvcSettings.pps = params.getPps();
        Log.e(TAG, "setMP4Config() ProfileLevel : " + params.getProfileLevel() + " SPS : " + params.getSps() + " PPS : " + params.getPps());
    }

}

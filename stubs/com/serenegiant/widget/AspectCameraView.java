// Stand-in for the UVC camera library's preview view (no registry serves it): a SurfaceView that
// keeps the camera's aspect ratio and reports its surface to a callback.
package com.serenegiant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AspectCameraView extends SurfaceView implements SurfaceHolder.Callback {

    public interface CameraViewCallback {
        void onSurfaceCreated(Surface surface);

        void onSurfaceChanged(Surface surface, int width, int height);

        void onSurfaceDestroyed(Surface surface);
    }

    private float aspectRatio;
    private CameraViewCallback callback;
    private Surface surface;

    public AspectCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    // ratio is width / height; the mode (0) fits the view inside the space it is given.
    public void setAspectRatio(float ratio, int mode) {
        aspectRatio = ratio;
        requestLayout();
    }

    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    public Surface getSurface() {
        return surface;
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void onResume() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        if (aspectRatio > 0 && width > 0 && height > 0) {
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio);
            } else {
                height = (int) (width / aspectRatio);
            }
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        if (callback != null) callback.onSurfaceCreated(surface);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (callback != null) callback.onSurfaceChanged(surface, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (callback != null) callback.onSurfaceDestroyed(surface);
        surface = null;
    }
}

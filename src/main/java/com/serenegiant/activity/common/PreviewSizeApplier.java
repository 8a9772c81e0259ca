/*
 * Posted by the camera thread to the UI thread with the size the camera actually applied, and
 * passes that size to setVideoSize, which swaps it for rotation.
 */
package com.serenegiant.activity.common;

import android.hardware.Camera;

final class PreviewSizeApplier implements Runnable {
	final CameraGLView.CameraThread thread;
	final CameraGLView view;
	final Camera.Size size;

	PreviewSizeApplier(final CameraGLView.CameraThread thread, final CameraGLView view, final Camera.Size size) {
		this.thread = thread;
		this.view = view;
		this.size = size;
	}

	@Override
	public void run() {
		view.setVideoSize(size.width, size.height);
	}
}

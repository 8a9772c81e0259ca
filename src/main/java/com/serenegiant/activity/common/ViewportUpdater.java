/*
 * Queued to the GL thread when the scale mode changes, and redoes only the viewport and projection
 * for the current sizes.
 */
package com.serenegiant.activity.common;

/**
 * フレームバッファ更新
 */
final class ViewportUpdater implements Runnable {
	final CameraGLView view;
	ViewportUpdater(final CameraGLView view) {
		this.view = view;
	}
	@Override
	public void run() {
		view.renderer.updateViewport();
	}
}

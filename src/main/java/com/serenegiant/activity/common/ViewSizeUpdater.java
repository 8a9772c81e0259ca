/*
 * Runs on the GL thread after a preview size change. It rescales the projection first, then
 * rebuilds the AVC config from the new size.
 */
package com.serenegiant.activity.common;

final class ViewSizeUpdater implements Runnable {
	final CameraGLView view;
	ViewSizeUpdater(final CameraGLView view) {
		this.view = view;
	}
	@Override
	public void run() {
		view.renderer.updateViewport();
		view.setMp4Config();
	}
}

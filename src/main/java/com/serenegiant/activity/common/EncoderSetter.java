/*
 * Runs on the GL thread so the encoder receives that thread's current EGL context and the camera
 * texture. Under the renderer's lock it then becomes the renderer's encoder, and null detaches it.
 */
package com.serenegiant.activity.common;

import android.opengl.EGL14;

import com.serenegiant.encoder.VideoEncoder;

final class EncoderSetter implements Runnable {
	final CameraGLView view;
	final VideoEncoder encoder;
	EncoderSetter(final CameraGLView view, final VideoEncoder encoder) {
		this.view = view;
		this.encoder = encoder;
	}
	@Override
	public void run() {
		synchronized (view.renderer) {
			if (encoder != null) {
				encoder.setEglContext(EGL14.eglGetCurrentContext(), view.renderer.textureId); 
			}
			view.renderer.encoder = encoder;
		}
	}
}

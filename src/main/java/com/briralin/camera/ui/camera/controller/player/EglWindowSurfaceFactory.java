/*
 * Supplies GLSurfaceView with the window surfaces it draws into and destroys them on request;
 * createWindowSurface asks for a back-buffered render target and polls eglCreateWindowSurface
 * every 10 ms until a surface comes back.
 */
package com.briralin.camera.ui.camera.controller.player;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates window surfaces that render to the back buffer, retrying while none is returned; an error
 * or an interrupt gives null.
 */
public class EglWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
	private static int backBufferValue = EGL14.EGL_BACK_BUFFER;

	@Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
		Log.d("EGLWindowSurfaceFactory", "createWindowSurface");
		EGLSurface result = null;
		int[] surfaceAttribs = { EGL14.EGL_RENDER_BUFFER, backBufferValue, EGL10.EGL_NONE };
		// keep retrying while no surface is returned
		while (result == null) {
			try {
				result = egl.eglCreateWindowSurface(display, config, nativeWindow, surfaceAttribs);
			} catch (Throwable e) {
				Log.e("EGLWindowSurfaceFactory", "eglCreateWindowSurface failed", e);
				return null;
			} finally {
				// This finally block also runs after the catch has returned, so a thrown failure
				// still waits 10 ms before null goes back, and an interrupt during that wait
				// returns null from here instead.
				if (result == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// Restores the interrupt flag that sleep cleared, so the caller's thread
						// can still see the interrupt.
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		return result;
	}

	@Override
	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		Log.d("EGLWindowSurfaceFactory", "destroySurface");
		egl.eglDestroySurface(display, surface);
	}
}

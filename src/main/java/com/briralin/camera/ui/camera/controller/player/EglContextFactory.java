/*
 * Supplies GLSurfaceView with OpenGL ES 2.0 rendering contexts and destroys them again.
 * createContext builds an attribute list that asks for client version 2, creates a context that
 * shares objects with no other context, and drains the EGL error queue before and after the call
 * so each logged error is tagged with the step it followed.
 */
package com.briralin.camera.ui.camera.controller.player;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.briralin.camera.common.utils.AppLogger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    private static int contextVersionKey = EGL14.EGL_CONTEXT_CLIENT_VERSION;

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		Log.d("EGLContextFactory", "createContext");
		int eglContextClientVersion = 2;
		int[] attrib_list = {contextVersionKey, eglContextClientVersion,
				EGL14.EGL_NONE};
		checkEglError("Before eglCreateContext", egl);
		EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
		checkEglError("After eglCreateContext", egl);
		return context;
	}

	private static void checkEglError(String msg, EGL10 egl) {
		int error;

		// eglGetError returns and clears the oldest pending error, so looping until EGL_SUCCESS
		// empties the queue; errors are only logged, and createContext still returns whatever
		// eglCreateContext gave.
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			AppLogger.logDebugWithTag("EGLContextFactory",
					String.format("%s: EGL error: 0x%x", msg, error));
		}
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		Log.d("EGLContextFactory", "destroyContext");
		egl.eglDestroyContext(display, context);
	}
}

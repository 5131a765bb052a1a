package com.briralin.camera.common.video.gles;

import android.opengl.EGLSurface;

/**
 * An off-screen surface of the given size: it gives the combine task a current context before the
 * encoder's surface exists.
 */
public class EglWindowSurface {
    private final EglCore eglCore;
    private EGLSurface eglSurface;

    public EglWindowSurface(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        this.eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
    }
}

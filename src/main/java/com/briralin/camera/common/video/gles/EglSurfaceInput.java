/*
 * Wraps one EGL window surface made from the given Surface through a shared EglCore. Its
 * make-current, timestamp and swap calls all act on that surface.
 */
package com.briralin.camera.common.video.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over an encoder's input Surface: each swap hands one frame, stamped with
 * its presentation time, to the encoder.
 */
public class EglSurfaceInput {
    private final EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    /**
     * Tells whether this object owns the Surface and must release it.
     */
    private final boolean releaseSurface;

    public EglSurfaceInput(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        this.eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void release() {
        // Both fields are cleared, so calling release() again does nothing.
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}

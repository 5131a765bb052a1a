/*
 * Picks the EGL framebuffer configuration for a GLSurfaceView in two stages. chooseConfig asks EGL
 * for every configuration meeting the fixed minimums in configSpec. selectConfig then walks that
 * list and returns the first one whose depth and stencil sizes reach the constructor's values and
 * whose red, green, blue and alpha sizes equal them exactly. If either stage finds nothing, an
 * IllegalArgumentException is thrown.
 */
package com.briralin.camera.ui.camera.controller.player;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

    protected int redSize;
    protected int greenSize;
    protected int blueSize;
    protected int alphaSize;
    protected int depthSize ;
    protected int stencilSize;

    /**
     * Minimum attributes passed to eglChooseConfig: at least 4 bits per colour channel, any depth
     * and stencil, window surfaces only; the constructor's sizes are applied afterwards in
     * selectConfig, not here.
     */
    private static int[] configSpec = new int[]{
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_ALPHA_SIZE, 4,
            EGL10.EGL_STENCIL_SIZE, EGL10.EGL_DONT_CARE,
            EGL10.EGL_DEPTH_SIZE, EGL10.EGL_DONT_CARE,
            EGL10.EGL_RENDERABLE_TYPE, 4,
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
            EGL10.EGL_NONE
    };

    public EglConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] num = new int[1];
        // This first call passes no array, so EGL only writes the number of matches into num; the
        // second call fills an array of exactly that size.
        egl.eglChooseConfig(display, configSpec, null, 0, num);
        int numConfigs = num[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(display, configSpec, configs, numConfigs, num);
        EGLConfig config = selectConfig(egl, display, configs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    /**
     * Depth and stencil are minimums, while colour sizes must match exactly; with the 8,8,8,8,0,0
     * sizes PreviewSurfaceView uses, a 5/6/5 colour config is skipped and an 8/8/8/8 config with a
     * 24-bit depth buffer is accepted. Returns null when none qualify.
     */
    public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] mConfigs) {
        for (EGLConfig config : mConfigs) {
            int d = getConfigAttrib(egl, display, config,
                    EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config,
                    EGL10.EGL_STENCIL_SIZE, 0);
            if ((d >= depthSize) && (s >= stencilSize)) {
                int r = getConfigAttrib(egl, display, config,
                        EGL10.EGL_RED_SIZE, 0);
                int g = getConfigAttrib(egl, display, config,
                        EGL10.EGL_GREEN_SIZE, 0);
                int b = getConfigAttrib(egl, display, config,
                        EGL10.EGL_BLUE_SIZE, 0);
                int a = getConfigAttrib(egl, display, config,
                        EGL10.EGL_ALPHA_SIZE, 0);
                if ((r == redSize) && (g == greenSize)
                        && (b == blueSize) && (a == alphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to defaultValue when the query fails; selectConfig passes 0, so a failed depth or
     * stencil query still meets requested sizes of 0.
     */
    private int getConfigAttrib(EGL10 egl, EGLDisplay display,
            EGLConfig config, int attribute, int defaultValue) {

        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return defaultValue;
    }

    /**
     * Scratch array for eglGetConfigAttrib, overwritten by each query.
     */
    private int[] mValue = new int[1];
}

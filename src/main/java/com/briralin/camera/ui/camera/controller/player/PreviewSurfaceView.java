/*
 * GL surface for the camera preview. It sets up an OpenGL ES 2 context with an 8-bit RGBA
 * configuration, no minimum depth or stencil, custom window-surface and context factories, and GL
 * error checking plus call logging, then attaches its own PlayerRenderer.
 */
package com.briralin.camera.ui.camera.controller.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class PreviewSurfaceView extends GLSurfaceView {

    public PlayerRenderer renderer = null;

    public PreviewSurfaceView(Context context) {
        this(context,null);
    }

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getHolder().setFormat(PixelFormat.RGBA_8888);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 8, 0, 0));
        setEGLWindowSurfaceFactory(new EglWindowSurfaceFactory());
        setEGLContextFactory(new EglContextFactory());
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
        renderer = new PlayerRenderer();
        // setRenderer comes after every setEGL call because GLSurfaceView rejects those setters
        // once a renderer is set.
        setRenderer(renderer);

    }

    public PlayerRenderer getRenderer(){
        return renderer;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

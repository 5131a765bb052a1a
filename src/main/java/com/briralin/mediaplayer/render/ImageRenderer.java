/*
 * Shows one still image through the base renderer's camera. A bitmap given to showBitmap is
 * uploaded at once only while drawEnabled is set; otherwise it is kept, and onSurfaceCreated
 * uploads it if it has not been recycled. Each upload clears drawEnabled, selects texture type 0
 * and recycles the bitmap, so each new surface takes at most one upload. Frames are drawn once the
 * camera has an image target, and the playback methods do nothing.
 */
package com.briralin.mediaplayer.render;

import android.graphics.Bitmap;

import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.briralin.mediaplayer.listener.TouchListener;
import com.briralin.mediaplayer.objects.base.CombineParams;

import javax.microedition.khronos.egl.EGLConfig;

public class ImageRenderer extends BaseRenderer {
    private Bitmap bitmap;

    public ImageRenderer(CombineParams params) {
        super(params);
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // drawEnabled is set by onSurfaceCreated and cleared by the first upload, so later calls
        // only store the bitmap until the surface is created again.
        if (drawEnabled) {
            drawEnabled = false;
            camera.textureType = 0;
            // The flag is true for landscape bitmaps: 1920x1080 gives true, while 1080x1080 and
            // 1080x1920 give false.
            camera.loadBitmap(bitmap.getWidth() > bitmap.getHeight(), this.bitmap);
            // The bitmap is recycled right after upload, so the caller must not draw it again;
            // onSurfaceCreated and release then skip it because isRecycled returns true.
            this.bitmap.recycle();
        }
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        headTransform.getHeadView(modelMatrix, 0);
    }

    @Override
    protected boolean isReady() {
        // Until the camera has an image target, isReady returns false and no eye is drawn.
        return camera.getImageTarget(false) != null;
    }

    @Override
    protected void onEyeChanged(int eyeType) {
        camera.draw();
    }

    @Override
    public void onFinishFrame(Viewport viewport) {}

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        super.onSurfaceCreated(eglConfig);
        drawEnabled = true;
        // a bitmap handed over before the surface existed is loaded now
        if (bitmap != null && !bitmap.isRecycled()) {
            drawEnabled = false;
            camera.textureType = 0;
            camera.loadBitmap(bitmap.getWidth() > bitmap.getHeight(), bitmap);
            bitmap.recycle();
        }
    }

    @Override
    public void onRendererShutdown() {
        release();
    }

    @Override
    public void loadFile(String dataSource) {}

    @Override
    public void setTouchListener(TouchListener listener) {}

    @Override
    public void release() {
        // Clearing the flag stops a later showBitmap from uploading to the released camera.
        drawEnabled = false;
        camera.release();
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    @Override
    public void releasePlayer() {
    }

    @Override
    public void play() {
    }

    @Override
    public void pausePlayer() {
    }

    @Override
    public void seekTo(int position) {
    }

    @Override
    public void pause() {}

    @Override
    public void onReset() {}
}

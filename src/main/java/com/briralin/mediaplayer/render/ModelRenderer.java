/*
 * Renders mesh data supplied from outside through the camera in texture type 2. Callers pass
 * params with setParams and vertex, normal and UV buffers with updateBuffers. When the surface is
 * created, the camera is released. It is sized and prepared again in onSurfaceChanged, after which
 * playerState, if set, is told the surface is ready. A frame is drawn only when the camera reports
 * one ready, and the media and playback methods do nothing.
 */
package com.briralin.mediaplayer.render;

import android.graphics.Bitmap;

import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.briralin.mediaplayer.listener.TouchListener;
import com.briralin.mediaplayer.objects.base.CombineParams;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;

public class ModelRenderer extends BaseRenderer {

    public ModelRenderer() {
        // The texture type is fixed in the constructor, before any surface exists, and nothing
        // here changes it afterwards.
        camera.textureType = 2;
    }

    public void setParams(CombineParams params) {
        camera.setCombineParams(params);
    }

    public void updateBuffers(ByteBuffer verts, ByteBuffer norms, ByteBuffer uvs) {
        camera.updateBuffers(verts, norms, uvs);
    }

    public void setPreviewMode(int mode) {
        setMode(mode);
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        camera.setViewSize(viewWidth, viewHeight);
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        // Objects tied to the previous GL context are dropped here; onSurfaceChanged builds them
        // again.
        camera.release();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // The size must be set before prepare so that the camera is prepared for the current
        // surface.
        camera.setSurfaceSize(width, height);
        camera.prepare();
        // playerState may be null, in which case no one is told that the surface is ready.
        if (playerState != null)
            playerState.onSurfaceReady();
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }

    @Override
    public void onRendererShutdown() {

    }

    @Override
    protected boolean isReady() {
        // Drawing waits for the camera's own frame flag rather than for a texture target.
        return camera.isFrameReady();
    }

    @Override
    protected void onEyeChanged(int eyeType) {
        camera.drawFrame();
    }

    @Override
    public void release() {
        camera.release();
    }

    @Override
    public void showBitmap(Bitmap bitmap) {

    }

    @Override
    public void loadFile(String dataSource) {

    }

    @Override
    public void setTouchListener(TouchListener listener) {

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
    public void pause() {

    }

    @Override
    public void onReset() {

    }

}

/*
 * Stand-in for the camera's preview decoder. The product decodes the camera's RTSP stream
 * (rtsp://<camera>/live, H.264) natively into PlayerRenderer's YUV planes and draws it with GL;
 * that decoder and renderer can't be had here. This plain stand-in keeps the player state the
 * preview screen drives (the URL it was handed, playing, paused, render mode) and decodes nothing.
 */
package com.briralin.camera.ui.camera.controller.player;

import android.app.Activity;
import android.text.TextUtils;

public class CameraMediaPlayer {

    public interface PlaybackErrorListener {
        void onPlaybackError();
    }

    private final Activity activity;
    private PlaybackErrorListener errorListener;
    private PreviewSurfaceView surfaceView;
    private volatile String url;
    private volatile boolean playing;
    private volatile boolean paused;

    public CameraMediaPlayer(Activity activity) {
        this.activity = activity;
    }

    public void setOnBufferingListener(PlaybackErrorListener listener) {
        this.errorListener = listener;
    }

    public void setGLSurface(PreviewSurfaceView surfaceView, PlayerRenderer renderer) {
        this.surfaceView = surfaceView;
    }

    /**
     * An empty URL can't be opened: the listener hears of it on the UI thread.
     */
    public void play(String url) {
        this.url = url;
        if (TextUtils.isEmpty(url)) {
            playing = false;
            if (errorListener != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onPlaybackError();
                    }
                });
            }
            return;
        }
        playing = true;
        paused = false;
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void stop() {
        playing = false;
    }

    public void destroy() {
        playing = false;
        surfaceView = null;
    }

    public void setRenderMode(int mode) {
        if (surfaceView != null && surfaceView.getRenderMode() != mode) {
            surfaceView.setRenderMode(mode);
        }
    }
}

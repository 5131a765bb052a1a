/*
 * Tracks the play state of a view driven by the renderer in Config and tells the StateListener of
 * each real change. setup has to run first: it gives the renderer its mode and a PlayerState whose
 * surface-ready report moves the state from IDLE to READY, and it sets the compact view from the
 * orientation. Pausing remembers the state that resume returns to. After release, setPlayState and
 * onPause change nothing, and onResume acts only from PAUSED.
 */
package com.briralin.mediaplayer.player.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.briralin.mediaplayer.MediaPlayerController;
import com.briralin.mediaplayer.common.PlayerState;
import com.briralin.mediaplayer.common.TaskQueue;
import com.briralin.mediaplayer.render.BaseRenderer;

/**
 * The play state of a renderer-driven view (the camera's live preview): gestures turn the view,
 * the state (2 playing, 5 paused) goes to the state listener, and the renderer reports its surface
 * through a PlayerState.
 */
public class VideoPlayer {
    public static final int STATE_IDLE = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_RELEASED = 6;

    public static class Config {
        public BaseRenderer renderer;
        public Callback callback;
    }

    public interface Callback {
    }

    private final int mode;
    private final TaskQueue taskQueue;
    private final Config config;
    private MediaPlayerController.StateListener stateListener;
    /**
     * volatile so that a state written on one thread is seen on another.
     */
    private volatile int state = STATE_IDLE;
    /**
     * Overwritten by each onPause before onResume reads it.
     */
    private int stateBeforePause = STATE_PLAYING;

    public VideoPlayer(int mode, TaskQueue taskQueue, Config config) {
        this.mode = mode;
        this.taskQueue = taskQueue;
        this.config = config;
    }

    public void setup(Activity activity, MediaPlayerController.StateListener listener) {
        this.stateListener = listener;
        config.renderer.setMode(mode);
        config.renderer.setPlayerState(new PlayerState(new PlayerState.Listener() {
            @Override
            public void onSurfaceReady() {
                // Only from IDLE, so a surface that becomes ready again later does not push a
                // playing or paused view back to READY.
                if (state == STATE_IDLE) {
                    changeState(STATE_READY);
                }
            }
        }));
        updateOrientation(activity);
    }

    public void scroll(float dx, float dy) {
        config.renderer.rotate(dx, dy);
    }

    public void fling(float vx, float vy) {
        config.renderer.setAngularVelocity(vx, vy);
    }

    public void onResume(Context context) {
        // Example: pausing while PLAYING stores 2 and resume returns to PLAYING; pausing while
        // READY returns to READY.
        if (state == STATE_PAUSED) {
            changeState(stateBeforePause);
        }
    }

    public void onPause(Context context) {
        // A second pause is skipped, so stateBeforePause is never overwritten with PAUSED.
        if (state != STATE_PAUSED && state != STATE_RELEASED) {
            stateBeforePause = state;
            changeState(STATE_PAUSED);
        }
    }

    public void updateOrientation(Activity activity) {
        // Landscape gives the compact view; any other orientation gives the full one.
        config.renderer.setCompactView(activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE);
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public void restoreState(Activity activity, int state) {
        setPlayState(activity, state);
    }

    public void setPlayState(Activity activity, int state) {
        // Once released, requested states are ignored.
        if (this.state != STATE_RELEASED) {
            changeState(state);
        }
    }

    public void release() {
        changeState(STATE_RELEASED);
    }

    private void changeState(final int newState) {
        // Setting the current state again notifies no one. The listener runs on the caller's
        // thread.
        if (state == newState) return;
        state = newState;
        if (stateListener != null) {
            stateListener.onStateChanged(newState);
        }
    }
}

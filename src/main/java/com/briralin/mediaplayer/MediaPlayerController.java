/*
 * Ties a VideoPlayer, a BaseRenderer and a TouchGestureHandler together behind one object created
 * through Builder. A single TaskQueue is shared: the renderer receives it, the player is built
 * with it, and field-of-view changes and release are posted to it rather than run directly.
 * Touches on the builder's view go to TouchGestureHandler. Its scroll and fling callbacks reach
 * the player and the optional GestureListener, while its scale values go only to the renderer's
 * field of view. switchMode changes the play state around a renderer display-mode switch and
 * treats mode 3 specially, using skipResume to link entering and leaving that mode.
 */
package com.briralin.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

import com.briralin.mediaplayer.common.AppContextHolder;
import com.briralin.mediaplayer.common.PlayerEnvironment;
import com.briralin.mediaplayer.common.TaskQueue;
import com.briralin.mediaplayer.model.ScaleModel;
import com.briralin.mediaplayer.player.core.VideoPlayer;
import com.briralin.mediaplayer.render.BaseRenderer;
import com.briralin.mediaplayer.render.callback.ModeSwitchCallback;

public class MediaPlayerController {

  /**
   * Play-state value passed to setPlayState and restoreState; updatePlayback uses 5 as its other
   * state.
   */
  private static final int START = 2;
  private VideoPlayer player;

  private TaskQueue postExecutor;
  private BaseRenderer renderer;
  private TouchGestureHandler touchHandler;
  /**
   * Set by checkState when switching into mode 3 and read by restart when switching out of it.
   */
  private boolean skipResume = false;
  private GestureListener listener;

  
  private MediaPlayerController(Builder builder) {
    PlayerEnvironment.init();
    postExecutor = new TaskQueue();

    // build() needs renderer and view; without either, construction throws a
    // NullPointerException.
    renderer = builder.renderer;
    // The renderer must have the queue before the player is created with the same queue.
    renderer.setTaskQueue(postExecutor);

    // A static field, so every build overwrites the application context seen by other users of
    // AppContextHolder.
    AppContextHolder.appContext = builder.activity.getApplicationContext();
    this.listener = builder.listener;

    createPlayer(builder);
    // Must run after createPlayer, because the gesture callbacks call player and applyModel
    // triggers onScale immediately.
    createTouchHandler(builder);
  }

  public static Builder builder(Activity activity) {
    return new Builder(activity);
  }

  private void createPlayer(Builder builder) {
    VideoPlayer.Config playerConfig = new VideoPlayer.Config();

    playerConfig.renderer = renderer;

    playerConfig.callback = new VideoPlayer.Callback() {
    };

    // The builder has no setter for mode, so this is always the default 2.
    player = new VideoPlayer(builder.mode, postExecutor, playerConfig);

    player.setup(builder.activity, builder.stateListener);
  }

  private void createTouchHandler(Builder builder) {
    touchHandler = new TouchGestureHandler(builder.activity.getApplicationContext());
    touchHandler.setZoomEnabled(builder.zoomEnabled);
    touchHandler.setListener(new GestureListener() {

      // One instance is reused; each onScale overwrites its value before posting, so a run reads
      // whichever value was set last.
      private SeekRunnable seek = new SeekRunnable();

      @Override
      public void onSingleTap(MotionEvent e) {
        if (listener != null) {
          listener.onSingleTap(e);
        }
      }

      @Override
      public void onScroll(float dx, float dy) {
        player.scroll(dx, dy);

        if (listener != null) {
          listener.onScroll(dx, dy);
        }
      }

      @Override
      public void onFling(float vX, float vY) {
        player.fling(vX, vY);

        if (listener != null) {
          listener.onFling(vX, vY);
        }
      }

      // Scale values are not passed to the external listener; they only set the renderer's field
      // of view through the queue.
      @Override
      public void onScale(float scale) {
        seek.setPendingPosition(scale);
        postExecutor.post(seek);
      }
    });
    // Called after setListener so the clamped initial scale goes through onScale above and is
    // posted to the renderer.
    touchHandler.applyModel(builder.model);
    builder.view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // handleTouchEvent returns true for every event, so the view consumes all touches.
        return touchHandler.handleTouchEvent(event);
      }
    });
  }


  /**
   * Resumes the renderer and the player.
   *
   * @param context app context
   */
  public void resume(Context context) {
    if (renderer != null) {
      renderer.onResume();
    }
    player.onResume(context);
  }

  /**
   * Pauses the renderer and the player.
   *
   * @param context app context
   */
  public void pause(Context context) {
    if (renderer != null) {
      renderer.onPause();
    }
    player.onPause(context);
  }

  /**
   * Applies the activity's current orientation to the player and the renderer.
   */
  public void configure(Activity context) {
    player.updateOrientation(context);
    // Only ORIENTATION_LANDSCAPE enables dual perspective; portrait and undefined orientations
    // turn it off.
    boolean useDualPerspective = context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;

    renderer.setDualPerspective(useDualPerspective);
  }

  public void release() {
    ReleaseRunnable releaseRunnable = new ReleaseRunnable();
    // Release goes through the same task queue as the field-of-view updates.
    postExecutor.post(releaseRunnable);
  }

  /**
   * Switches the renderer to the given display mode.
   *
   * @param activity activity hosting the player.
   * @param mode new mode to switch to.
   */
  public void switchMode(Activity activity,
                         final int mode) {
    if (renderer != null) {
      // Both values are captured before the switch, because the callbacks run later and the state
      // may have changed by then.
      final int previousMode = renderer.getMode();
      final boolean isPlaying = player.isPlaying();
      renderer.switchDisplayMode(mode, new ModeSwitchCallback() {
        @Override
        public void onSwitchStart() {
          // Play state is changed only when the player was playing at the call: START at switch
          // start and 5 at switch end, through updatePlayback.
          if (isPlaying) {
            updatePlayback(activity, false);
          }
        }

        @Override
        public void onSwitchEnd() {
          if (isPlaying) {
            updatePlayback(activity, true);
          }

          // Switching into mode 3 runs checkState; switching from mode 3 to another mode runs
          // restart; other transitions do nothing more.
          if (mode == 3) {
            checkState(activity);
          } else if (previousMode == 3) {
            restart(activity);
          }
        }
      });
    }
  }

  private void checkState(Activity activity) {
    // Example: entering mode 3 while stopped sets skipResume false and state 5; leaving mode 3
    // later then restores START.
    skipResume = player.isPlaying();

    if (!skipResume) {
      updatePlayback(activity, true);
    }
  }

  private void restart(Activity activity) {
    if (!skipResume) {
      player.restoreState(activity, START);
    }
  }

  public void updatePlayback(Activity activity, boolean pause) {
    // true maps to state 5 and false to START.
    if (pause) {
      player.setPlayState(activity, 5);
    } else {
      player.setPlayState(activity, START);
    }
  }

  

  public interface GestureListener {
    void onSingleTap(MotionEvent e);

    void onScroll(float x, float y);

    void onFling(float x, float y);

    void onScale(float scale);
  }

  public interface StateListener {
    void onStateChanged(int state);
  }

  private class SeekRunnable implements Runnable {

    private float pendingPosition;

    public void setPendingPosition(float pendingPosition) {
      this.pendingPosition = pendingPosition;
    }

    @Override
    public void run() {
      if (renderer != null) {
        renderer.setFov(pendingPosition);
      }
    }
  }

  private class ReleaseRunnable implements Runnable {
    @Override
    public void run() {
      player.release();
      if (renderer != null) {
        renderer.resetView();
      }
    }
  }

  /**
   * Only listener, view and renderer have setters; mode, model, stateListener and zoomEnabled keep
   * the defaults shown.
   */
  public static class Builder {
    private View view;
    private int mode = 2;
    private ScaleModel model = new ScaleModel();
    private Activity activity;
    private StateListener stateListener;
    private BaseRenderer renderer;
    private GestureListener listener;
    private boolean zoomEnabled = true;

    private Builder(Activity activity) {
      this.activity = activity;
    }

    /**
     * Setup the gesture event listener.
     */
    public Builder listener(GestureListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder view(View view) {
      this.view = view;
      return this;
    }

    /**
     * Sets the renderer.
     */
    public Builder renderer(BaseRenderer renderer) {
      this.renderer = renderer;
      return this;
    }

    public MediaPlayerController build() {
      return new MediaPlayerController(this);
    }
  }
}

/*
 * Turns raw touch events into GestureListener callbacks. While one finger is down (touchMode 0), a
 * GestureDetector reports single taps, scrolls and flings. A second finger switches touchMode to
 * 1, which suppresses those callbacks, and pinch distance changes are then reported through
 * onScale as incremental deltas from ScaleTracker when zoom is enabled. applyModel clamps the
 * model's current scale into its bounds and sends that absolute value through the same onScale
 * callback. For the listener to receive this initial value, it must be set before applyModel.
 */
package com.briralin.mediaplayer;

import android.content.Context;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.briralin.mediaplayer.model.ScaleModel;

public class TouchGestureHandler {

  /**
   * Read once from system resources when the class loads.
   */
  private static final float density = Resources.getSystem().getDisplayMetrics().density;
  
  private MediaPlayerController.GestureListener listener;
  private GestureDetector gestureDetector;
  /**
   * 0 means single-pointer gestures; 1 means a pinch is in progress.
   */
  private int touchMode = 0;
  private boolean zoomEnabled;

  private ScaleTracker scaleTracker = new ScaleTracker();
  private float initialScale, currentScale, lastScale;
  private float minScale, maxScale;

  public TouchGestureHandler(Context context) {
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // While pinching, taps, scrolls and flings are swallowed so the view does not also pan.
        if (touchMode == 1) {
          return false;
        }
        if (listener != null) {
          listener.onSingleTap(e);
        }

        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        if (touchMode == 1) {
          return false;
        }

        if (listener != null) {
          // Distances are converted to density-independent units and scaled by 0.2; with density
          // 2, dx of 40 px gives 40 / 2 * 0.2 = 4, passed as the first argument.
          float flY = dx / density * 0.2f;
          float flX = dy / density * 0.2f;
          listener.onScroll(flY, flX);
        }

        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        if (touchMode == 1) {
          return false;
        }

        if (listener != null) {
          // Fling velocities are forwarded unscaled, unlike scroll distances.
          listener.onFling(vX, vY);
        }

        return true;
      }
    });
  }

  public boolean handleTouchEvent(MotionEvent e) {

    int code = e.getAction();

    // Masking with 0xff drops the pointer-index bits and leaves only the action code.
    code = code & 0xff;


    if (code == MotionEvent.ACTION_UP || code == MotionEvent.ACTION_CANCEL) {
      
      if (touchMode == 1) {
        // The tracker is reset so a later pinch starts from a fresh baseline.
        resetGesture();
      }

      touchMode = 0;
    } else if (code == MotionEvent.ACTION_POINTER_DOWN) {
      
      // The second finger down seeds a new distance baseline.
      touchMode = 1;
      // Resetting first makes the first tracked distance the new baseline, so the first move
      // reports a delta from here.
      resetGesture();
      updatePointers(
          e.getX(0),
          e.getY(0),
          e.getX(1),
          e.getY(1)
      );
    } else if (code == MotionEvent.ACTION_MOVE) {
      
      // The pointer count check keeps getX(1) from being read when only one pointer remains.
      if (touchMode == 1 && e.getPointerCount() > 1) {
        updatePointers(
            e.getX(0),
            e.getY(0),
            e.getX(1),
            e.getY(1)
        );

        // Example: baseline 200 px, fingers move to 230 px, giving onScale(30); a next move to 225
        // px gives onScale(-5).
        dispatchZoom();
      }
    } else if (code == MotionEvent.ACTION_POINTER_UP) {
      
      // Only when three or more pointers are down is the pair rebased. With two pointers, lifting
      // one leaves touchMode at 1 until the final up, so the remaining finger does not scroll.
      if (touchMode == 1 && e.getPointerCount() > 2) {
        
        // Shifting by 8 gives the lifted pointer's index; if index 0 or 1 lifts, the pair becomes
        // the remaining one of those two plus pointer 2.
        if ((e.getAction() >> 8) == 0) {
          resetGesture();
          updatePointers(
              e.getX(1),
              e.getY(1),
              e.getX(2),
              e.getY(2)
          );
          
        } else if ((e.getAction() >> 8) == 1) {
          resetGesture();
          updatePointers(
              e.getX(0),
              e.getY(0),
              e.getX(2),
              e.getY(2)
          );
          
        }
      }
    }

    // Every event is fed to the detector so it sees whole gesture sequences; the mode checks above
    // decide whether its callbacks act.
    gestureDetector.onTouchEvent(e);

    return true;
  }

  public void resetGesture() {
    scaleTracker.reset();
  }

  private void dispatchZoom() {
    if (zoomEnabled) {
      float scaleDistance = scaleTracker.consumeDelta();
      setScale(scaleDistance);
    }
  }

  private void setScale(float scale) {
    if (listener != null) {
      listener.onScale(scale);
    }

    lastScale = scale;
  }

  private void updatePointers(float x0, float y0, float x1, float y1) {
    scaleTracker.track(x0, y0, x1, y1);
  }

  /**
   * Euclidean distance; for example, (0,0) and (30,40) give 50.
   */
  private static float pointDistance(float x0, float y0, float x1, float y1) {
    double s0 = x0 - x1;
    double s1 = y0 - y1;
    return (float) Math.sqrt(Math.pow(s0, 2) + Math.pow(s1, 2));
  }

  private class ScaleTracker {
    private float lastDistance, currentDistance;

    /**
     * Track the distance in between pointers to calculate zoom change event
     */
    public void track(float x0, float y0, float x1, float y1) {
      currentDistance = pointDistance(x0, y0, x1, y1);

      // A baseline below 0.1 is treated as unset, so the first track after a reset seeds it and
      // the next consume returns 0.
      if (lastDistance < 0.1f) {
        lastDistance = currentDistance;
      }
    }

    /**
     * @return Distance scale delta
     */
    public float consumeDelta() {
      // The baseline advances on every call, so each delta is the change since the previous
      // consume, not since the pinch began.
      float delta = currentDistance - lastDistance;
      lastDistance = currentDistance;

      return delta;
    }

    public void reset() {
      lastDistance = currentDistance = 0;
    }
  }

  public void setListener(MediaPlayerController.GestureListener listener) {
    this.listener = listener;
  }
  
  public void setZoomEnabled(boolean zoomEnabled) {
    this.zoomEnabled = zoomEnabled;
  }

  public void applyModel(ScaleModel model) {
    minScale = model.getMinScale();
    maxScale =  model.getMaxScale();
    initialScale =  model.getInitialScale();
    currentScale = model.getCurrentScale();

    // Example: with bounds 1 and 4, a current scale of 5 becomes 4 and 0.5 becomes 1.
    currentScale = Math.max(minScale, currentScale);
    currentScale = Math.min(maxScale, currentScale);
    // This sends an absolute scale through onScale, the same callback that carries pinch deltas.
    setScale(currentScale);
  }
}

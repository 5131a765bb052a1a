/*
 * An ImageView in matrix mode that displays baseMatrix, which fits and centres the bitmap in the
 * view, followed by suppMatrix, the extra pan and zoom. A bitmap set before the view has a width
 * is held back and applied in onLayout, which also refits the picture on every layout. Each
 * HighlightView gets the same mapping without the bitmap's rotation, is drawn over the picture,
 * and is moved by the touch handler with per-event deltas.
 */
package com.pd.picedit.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the picture fitted into the view and the crop rectangles over it; touches drag the
 * rectangle that was hit.
 */
public class CropImageView extends ImageView {

    /**
     * Public list: add also redraws, but changes made to the list directly need their own
     * invalidate.
     */
    public ArrayList<HighlightView> highlightViews = new ArrayList<>();

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private RotateBitmap bitmapDisplayed;
    /**
     * Holds only the most recent call made before layout; earlier ones are replaced.
     */
    private Runnable onLayoutRunnable;
    private HighlightView motionHighlightView;
    /**
     * The value getHit returned for the touched highlight, passed back on each move.
     */
    private int motionEdge;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void add(HighlightView hv) {
        highlightViews.add(hv);
        invalidate();
    }

    /** Image pixels to view pixels, without the bitmap's own rotation. */
    public Matrix getUnrotatedMatrix() {
        Matrix unrotated = new Matrix();
        // With no bitmap this is suppMatrix alone, since getProperBaseMatrix leaves the matrix at
        // identity.
        getProperBaseMatrix(bitmapDisplayed, unrotated, false);
        unrotated.postConcat(suppMatrix);
        return unrotated;
    }

    public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
        // Before the first layout the width is 0 and no fit can be computed, so the call is
        // replayed from onLayout.
        if (getWidth() <= 0) {
            onLayoutRunnable = new Runnable() {
                public void run() {
                    setImageRotateBitmapResetBase(bitmap, resetSupp);
                }
            };
            return;
        }
        bitmapDisplayed = bitmap;
        if (bitmap != null && bitmap.getBitmap() != null) {
            getProperBaseMatrix(bitmap, baseMatrix, true);
            super.setImageBitmap(bitmap.getBitmap());
        } else {
            baseMatrix.reset();
            super.setImageBitmap(null);
        }
        // false keeps the current zoom and pan on top of the new fit.
        if (resetSupp) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
    }

    private Matrix getImageViewMatrix() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        return m;
    }

    /** Fits the (rotated) bitmap into the view, centred. */
    private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix, boolean includeRotation) {
        matrix.reset();
        if (bitmap == null || bitmap.getBitmap() == null) {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (includeRotation) {
            matrix.postConcat(bitmap.getRotateMatrix());
        }
        // Fits the whole picture. Example: a 1000×500 view and an 800×800 bitmap give min(1.25,
        // 0.625) = 0.625, so the picture is drawn 500×500 with a 250 px margin left and right.
        float scale = Math.min(viewWidth / w, viewHeight / h);
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    /** The zoom on top of the fitted picture (1 = none). */
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // Reads the x scale only; suppMatrix starts as identity, so this is 1 until something
        // zooms it.
        return values[Matrix.MSCALE_X];
    }

    /** Moves the picture back to the middle of the view. */
    public void center() {
        if (bitmapDisplayed == null || bitmapDisplayed.getBitmap() == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmapDisplayed.getBitmap().getWidth(), bitmapDisplayed.getBitmap().getHeight());
        getImageViewMatrix().mapRect(rect);
        // Shifts by the gap between the centred and the current position. Example: view width 600
        // and a picture 300 wide at left 100 move x by 150 - 100 = 50.
        suppMatrix.postTranslate((getWidth() - rect.width()) / 2f - rect.left, (getHeight() - rect.height()) / 2f - rect.top);
        setImageMatrix(getImageViewMatrix());
        for (HighlightView hv : highlightViews) {
            // Highlights follow the picture so they stay over the same part of it.
            hv.setMatrix(getUnrotatedMatrix());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Any pending call runs first; the fit is then redone for the current size.
        Runnable r = onLayoutRunnable;
        if (r != null) {
            onLayoutRunnable = null;
            r.run();
        }
        if (bitmapDisplayed != null) {
            getProperBaseMatrix(bitmapDisplayed, baseMatrix, true);
            setImageMatrix(getImageViewMatrix());
            for (HighlightView hv : highlightViews) {
                hv.setMatrix(getUnrotatedMatrix());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (HighlightView hv : highlightViews) {
                    // The first highlight in list order that reports a hit takes the gesture.
                    int edge = hv.getHit(event.getX(), event.getY());
                    if (edge != HighlightView.GROW_NONE) {
                        motionEdge = edge;
                        motionHighlightView = hv;
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlightView != null) {
                    // Deltas are measured from the previous event, so the last position is moved
                    // forward after each step.
                    motionHighlightView.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionHighlightView = null;
                break;
        }
        // Consumes every event so the view keeps receiving the rest of the gesture, even when
        // nothing was hit.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : highlightViews) {
            hv.draw(canvas);
        }
    }
}

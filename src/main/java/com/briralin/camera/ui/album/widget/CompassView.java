/*
 * Draws an arrow bitmap rotated to a direction in degrees, switching to a highlighted bitmap while
 * the view is touched and firing a click when the touch lifts. onMeasure derives a scale from the
 * view width and the normal arrow's width, and onDraw rebuilds the matrix from that scale, the
 * direction and the view centre each time it draws.
 */
package com.briralin.camera.ui.album.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briralin.camera.R;

public class CompassView extends View {
    private int viewWidth;
    private int viewHeight;
    private long direction = 0;
    private boolean pressed = false;
    private Paint paint;
    private Bitmap normalArrow;
    private Bitmap highlightArrow;
    /**
     * Starts at 1 and is replaced by the decoded arrow's width during construction, before any
     * measure divides by it.
     */
    private int arrowWidth = 1;
    private Matrix matrix;
    private float scale;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initResources(context, attrs, defStyleAttr);
    }

    private void initResources(Context context, AttributeSet attrs, int defStyleAttr) {
        normalArrow = BitmapFactory.decodeResource(getResources(), R.drawable.album_direction_arrow_nor);
        highlightArrow = BitmapFactory.decodeResource(getResources(), R.drawable.album_direction_arrow_hl);
        arrowWidth = normalArrow.getWidth();
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        matrix = new Matrix();
    }

    /**
     * Clamps to -360 through 360 inclusive: 450 is stored as 360 and -500 as -360, while -90 is
     * kept as it is.
     */
    public void setDirection(long direction) {
        if (direction > 360) {
            this.direction = 360;
        } else if (direction < -360) {
            this.direction = -360;
        } else {
            this.direction = direction;
        }
        invalidate();
    }

    public long getDirection() {
        return this.direction;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        matrix.reset();
        // Scaling is applied first, about the origin, then rotation about the view centre; both
        // bitmaps share this matrix, which is sized from the normal arrow.
        matrix.setScale(scale, scale);
        matrix.postRotate(direction, viewWidth / 2, viewHeight / 2);

        if (pressed) {
            canvas.drawBitmap(highlightArrow, matrix, paint);
        } else {
            canvas.drawBitmap(normalArrow, matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean consumed = true;
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view, so
        // MOVE, UP and CANCEL arrive and the highlight can be cleared.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                invalidate();
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
            default:
                consumed = super.onTouchEvent(event);
        }
        return consumed;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Fits the arrow to the view width: a 200 px view with a 50 px arrow gives a scale of 4,
        // used on both axes so the arrow keeps its proportions.
        scale = (float) viewWidth / (float) arrowWidth;
        setMeasuredDimension(viewWidth, viewHeight);
    }
}

/*
 * Draws a translucent fill over the view whose shape depends on an integer state: nothing, a band
 * sized by a percent progress, or the whole area. States 2 and 3 instead hide the view and zero
 * progress during the next draw. setState and setProgress only store their value and ask for a
 * redraw, and onDraw works out the shape from the size saved in onMeasure.
 */
package com.briralin.camera.ui.album.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.briralin.camera.R;

public class AlbumProgressView extends View {

    private int state = 0;
    private int viewHeight;
    private int viewWidth;
    private long progress;
    private int color;

    private Paint paint;
    private RectF rect = new RectF();

    public AlbumProgressView(Context context) {
        this(context, null);
    }

    public AlbumProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaint(context, attrs, defStyle);
    }

    private void initPaint(Context context, AttributeSet attrs, int defStyle) {
        color = getResources().getColor(R.color.half_transparent);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        progress = 0;
        state = 0;
    }

    public void setState(int state) {
        this.state = state;
        refresh();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        refresh();
    }

    public long getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        switch (state) {
            case 0:
                break;
            case 1:
                // Progress is read as a percent of the height: with progress 40 and viewHeight
                // 200, drawHeight is 80 and the fill covers y 80 to 200, leaving the top 40%
                // clear.
                long drawHeight = progress * viewHeight / 100;
                rect.set(0, drawHeight, viewWidth, viewHeight);
                canvas.drawRect(rect, paint);
                break;
            case 2:
                // Hiding happens inside the draw pass, and nothing in this class sets the view
                // visible again, so the owner has to do that itself.
                resetProgress();
                break;
            case 3:
                resetProgress();
                break;
            case 4:
                rect.set(0, 0, viewWidth, viewHeight);
                canvas.drawRect(rect, paint);
                break;
            default:
                break;
        }
    }

    private void resetProgress() {
        setVisibility(GONE);
        progress = 0;
    }

    private void refresh() {
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used as they are, whatever the measure mode, for both the stored size
        // and the default rect.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        rect.set(0, 0, viewWidth, viewHeight);
        setMeasuredDimension(viewWidth, viewHeight);
    }
}

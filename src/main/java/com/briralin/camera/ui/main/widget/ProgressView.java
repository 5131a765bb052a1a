/*
 * Draws a circular progress indicator whose look depends on an integer state: nothing at all, a
 * ring filling clockwise from the top with either a centred icon or a percentage, a full ring over
 * one of two centred bitmaps, or a bare track ring. Colours, sizes and the three bitmaps are read
 * from the ProgressView styled attributes once, at construction. A bitmap is decoded only when its
 * resource id is set. setState and setProgress store the value and invalidate, so onDraw picks it
 * up on the next frame. onMeasure must run before drawing, because it sets the view size and the
 * square arcBounds that every arc uses.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.briralin.camera.R;

public class ProgressView extends View {

    /**
     * Ring diameter in pixels; onMeasure also uses it as the minimum width and height of the view.
     */
    private int diameter;
    private int strokeWidth;

    private int viewHeight;
    private int viewWidth;
    private int iconWidth;
    private int textSize;

    /**
     * Selects the onDraw branch: 0 draws nothing, 1 draws the progress ring, 2 and 3 draw a full
     * ring with a bitmap, and 4 draws only the track; any other value draws nothing.
     */
    private int state = 0;
    /**
     * Read as a percentage of 100 when state is 1.
     */
    private long progress;

    private float sweepAngle;

    private Paint trackPaint;
    private Paint progressPaint;
    private Paint bitmapPaint;
    private Paint textPaint;
    private Bitmap finishBitmap;
    private Bitmap loadingBitmap;
    private Bitmap errorBitmap;
    private RectF arcBounds = new RectF();

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);

    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
        // The first arguments are positions in the styleable array, and the fallback sizes are raw
        // pixels, e.g. a 36 px ring with a 4 px stroke when the attributes are unset.
        diameter = typedArray.getDimensionPixelSize(0, 36);
        strokeWidth = typedArray.getDimensionPixelSize(1, 4);
        int trackPaintColor = typedArray.getColor(2, getResources().getColor(R.color.white));
        int arcPaintColor = typedArray.getColor(3, getResources().getColor(R.color.primary_text_blue));
        int textColor = typedArray.getColor(8, getResources().getColor(R.color.black));

        textSize = typedArray.getDimensionPixelSize(7, 16);

        // -1 marks an unset image; the checks below then leave the bitmap null, so onDraw skips it
        // or, for the loading icon, shows text instead.
        int finishSrc = typedArray.getResourceId(5, -1);
        int errorSrc = typedArray.getResourceId(6, -1);
        int iconSrc = typedArray.getResourceId(4, -1);

        // The ids have already been copied into locals, so decoding can follow recycle.
        typedArray.recycle();
        if (finishSrc != -1)
            finishBitmap = BitmapFactory.decodeResource(getResources(), finishSrc);

        if (errorSrc != -1)
            errorBitmap = BitmapFactory.decodeResource(getResources(), errorSrc);
        if (iconSrc != -1) {
            loadingBitmap = BitmapFactory.decodeResource(getResources(), iconSrc);
            // iconWidth is set only here and is used as both width and height when centring the
            // loading icon.
            iconWidth = loadingBitmap.getWidth();
        }
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setAntiAlias(true);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(trackPaintColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(arcPaintColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint(Paint.DITHER_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);

        progress = 0L;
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
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (state) {
            case 0:
                break;
            case 1:
                // Maps progress to degrees out of 360, e.g. 25 gives 90; starting at -90 puts the
                // arc's origin at the top, drawn over the full track ring painted just before it.
                sweepAngle = 360f * progress / 100;
                canvas.drawArc(arcBounds, -90, 360, false, trackPaint);
                canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
                if (loadingBitmap != null) {
                    canvas.drawBitmap(loadingBitmap, (viewWidth - iconWidth) / 2, (viewHeight - iconWidth) / 2, bitmapPaint);
                } else {
                    // The text is capped at 100, so 150 shows "100%"; the baseline drops by a
                    // third of the text size to centre the digits, e.g. 16 px text in a 100 px
                    // tall view lands at 55.
                    long tempProgress = progress > 100 ? 100 : progress;
                    canvas.drawText(tempProgress + "%", viewWidth / 2, viewHeight / 2 + textSize / 3, textPaint);
                }
                break;
            case 2:
                if (finishBitmap != null) {
                    canvas.drawBitmap(finishBitmap, (viewWidth - finishBitmap.getWidth()) / 2, (viewHeight - finishBitmap.getHeight()) / 2, bitmapPaint);
                }
                // Drawn after the bitmap, so the full ring sits on top of it.
                canvas.drawArc(arcBounds, -90, 360, false, progressPaint);
                break;
            case 3:
                if (errorBitmap != null) {
                    canvas.drawBitmap(errorBitmap, (viewWidth - errorBitmap.getWidth()) / 2, (viewHeight - errorBitmap.getHeight()) / 2, bitmapPaint);
                }
                canvas.drawArc(arcBounds, -90, 360, false, progressPaint);
                break;
            case 4:
                canvas.drawArc(arcBounds, -90, 360, false, trackPaint);
                break;
            default:
                break;
        }
    }

    private void refresh() {
        // Only redraws; size and arcBounds stay as the last onMeasure left them.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec size is taken whatever the mode, then raised to at least the diameter.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (viewWidth < diameter) viewWidth = diameter;
        if (viewHeight < diameter) viewHeight = diameter;
        // Centres a diameter-sized square, e.g. width 100 and diameter 36 give left 32 and right
        // 68.
        arcBounds.set((viewWidth - diameter) / 2, (viewHeight - diameter) / 2, (viewWidth + diameter) / 2, (viewHeight + diameter) / 2);
        setMeasuredDimension(viewWidth, viewHeight);
    }
}

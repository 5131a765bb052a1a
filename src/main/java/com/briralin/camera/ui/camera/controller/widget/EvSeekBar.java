/*
 * Horizontal exposure picker that draws one spot per label from ev_value_array along a line, with
 * a dot over the selected one. onMeasure splits the width into equal slots, and onDraw places
 * spots, labels and the dot from those sizes. Touch events map the finger's x to a slot index, and
 * ValueSelectListener is told only when the finger lifts. setProgress moves the dot without
 * telling it.
 */
package com.briralin.camera.ui.camera.controller.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.briralin.camera.R;

import java.util.ArrayList;

public class EvSeekBar extends View {

    private final String logTag = "EvSeekBar";

    private int downX = 0, downY = 0, upX = 0, upY = 0, moveX = 0, moveY = 0;

    private float dragStartX = 0.0f, itemWidth = 0.0f, stepWidth = 0.0f;
    private int selectedIndex = 2;

    private int dotHalfSize = 38, labelOffsetY = 60, strokeWidth = 6;

    private ArrayList<String> evLabels;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private Bitmap dotBitmap, spotBitmap;
    private Paint linePaint, textPaint, dotPaint;
    private int lineColor, textSize;
    private int viewWidth, viewHeight;
    private ValueSelectListener listener;

    public interface ValueSelectListener {
        void onValueSelected(int idx);
    }

    public EvSeekBar(Context context) {
        this(context, null);
    }

    public EvSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EvSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The selection starts at the first label, overriding the field's initial value.
        selectedIndex = 0;

        cacheBitmap = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);

        dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo_ev_dot);
        spotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spot);
        // Label text sits below the line by half the dot's height plus 40 pixels.
        dotHalfSize = dotBitmap.getHeight() / 2;
        labelOffsetY = dotHalfSize + 40;

        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        linePaint = new Paint(Paint.DITHER_FLAG);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3);

        textPaint = new Paint(Paint.DITHER_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(getResources().getColor(R.color.white));

        dotPaint = new Paint(Paint.DITHER_FLAG);
        dotPaint.setAntiAlias(true);
        lineColor = getResources().getColor(R.color.white);

        loadLabels();
    }

    private void loadLabels() {

        String[] sarr = getResources().getStringArray(R.array.ev_value_array);
        evLabels = new ArrayList<>();
        for (int i = 0; i < sarr.length; i++)
            evLabels.add(sarr[i]);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = w;
        float ow = w / 1080;
        float oh = h / 1920;
        viewHeight = h;
        setMeasuredDimension(viewWidth, viewHeight);

        // Both operands are ints, so itemWidth is a whole number of pixels; stepWidth spreads the
        // remaining width across the gaps, so spot i lies at itemWidth/2 + i*stepWidth. With 1080
        // pixels and 5 labels, itemWidth is 216 and stepWidth is (1080-216)/4 = 216.
        itemWidth = viewWidth / evLabels.size();
        stepWidth = (viewWidth - itemWidth) / (evLabels.size() - 1);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        linePaint.setColor(0xffffffff);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAlpha(0);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), linePaint);

        canvas.drawBitmap(cacheBitmap, 0, 0, null);
        linePaint.setAlpha(255);
        linePaint.setColor(lineColor);
        // The line runs between the centres of the first and last slots, a third of the way down
        // the view.
        canvas.drawLine(itemWidth / 2.0f, viewHeight / 3, viewWidth - itemWidth / 2.0f, viewHeight / 3, linePaint);

        for (int i = 0; i < evLabels.size(); i++) {
            if (i == selectedIndex) {
                textPaint.setColor(getResources().getColor(R.color.primary_param_marked_color));
            } else {
                textPaint.setColor(getResources().getColor(R.color.white));
            }

            float xpos = itemWidth / 2.0f + i * stepWidth;

            // keep the last spot inside the line's end
            if (i == evLabels.size() - 1) {
                xpos -= spotBitmap.getWidth();
            }
            canvas.drawBitmap(spotBitmap, xpos, viewHeight / 3 - spotBitmap.getHeight(), linePaint);
            String txt = evLabels.get(i);
            int slen = 0;
            if (txt != null)
                slen = evLabels.get(i).length();
            // Labels are placed by slot (i*itemWidth) rather than by spot step, and shifted left
            // by their length times textSize/4, an integer quotient; with textSize 36 a
            // four-character label moves 36 pixels left, roughly centring it.
            canvas.drawText(evLabels.get(i), itemWidth / 2.0f - slen * (textSize / 4) + i * itemWidth, viewHeight / 3 + labelOffsetY, textPaint);

        }

        // The dot's left edge is the selected spot position minus dotHalfSize, and its top is
        // dotHalfSize above the line, so it sits over the line at that slot.
        canvas.drawBitmap(dotBitmap, itemWidth / 2.0f + selectedIndex * stepWidth - dotHalfSize, viewHeight / 3 - dotHalfSize, dotPaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();

                updateSelection(downX, downY);

                break;

            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                moveY = (int) event.getY();

                updateSelection(moveX, moveY);

                break;

            case MotionEvent.ACTION_UP:
                upX = (int) event.getX();
                upY = (int) event.getY();

                updateSelection(upX, upY);

                if (listener != null)
                    listener.onValueSelected(selectedIndex);
                break;

        }

        // Returning true claims the whole gesture, so move and up events keep arriving.
        return true;
    }

    private void updateSelection(int x, int y) {
        // Truncating x/itemWidth picks the slot under the finger; for example, x 500 with
        // itemWidth 216 gives 2, and values past either end clamp to the first or last index. The
        // y coordinate plays no part.
        selectedIndex = (int) (x / itemWidth);

        if (selectedIndex >= evLabels.size())
            selectedIndex = (int) evLabels.size() - 1;

        if (selectedIndex < 0)
            selectedIndex = 0;

        invalidate();
    }

    public void setResponseOnTouch(ValueSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Takes an index into the labels and only redraws; the listener is not called.
     */
    public void setProgress(int progress) {
        this.selectedIndex = progress;
        invalidate();
    }
}

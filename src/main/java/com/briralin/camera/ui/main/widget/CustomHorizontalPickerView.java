/*
 * Draws a row of text values centred on the selected index and turns touch gestures into a new
 * selection. onDraw places each value one item width from its neighbour and shifts the row by the
 * current drag offset. onTouchEvent tracks the drag, and finishAt settles on a clamped index,
 * clears the offset and calls the listener. Drag start, a selection change and a drag that ends
 * where it began each get their own callback.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A row of values with the selected one in the middle. Dragging sideways or tapping a neighbour
 * selects another value; only the user's choice is reported, setSelectedItem reports nothing.
 */
public class CustomHorizontalPickerView extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(CustomHorizontalPickerView pickerView, int index);

        /** A drag ended on the item that was already selected. */
        void onScrollStopped(int index);

        void onScrollStarted();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    /**
     * Starts empty so drawing works before setValues is called; onTouchEvent ignores touches while
     * the array is empty.
     */
    private CharSequence[] values = new CharSequence[0];
    private int selectedItem;
    private OnItemSelectedListener listener;
    private float downX;
    /**
     * Horizontal offset of the whole row during a drag; it is zero whenever no drag is shown.
     */
    private float dragX;
    private boolean dragging;

    public CustomHorizontalPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setValues(CharSequence[] values) {
        this.values = values;
        // Clamps the current index into the new range. With an empty array the result is max(0,
        // -1) = 0, which onDraw never reads because its loop runs zero times.
        selectedItem = Math.max(0, Math.min(selectedItem, values.length - 1));
        invalidate();
    }

    public void setSelectedItem(int index) {
        if (index >= 0 && index < values.length) {
            selectedItem = index;
            invalidate();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private float itemWidth() {
        // One third of the width, so one neighbour fits on each side of the middle value. The
        // floor of 1 keeps the divisions in onTouchEvent from dividing by zero before layout.
        return Math.max(1, getWidth() / 3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the middle.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < values.length; i++) {
            paint.setAlpha(i == selectedItem ? 255 : 120);
            float x = getWidth() / 2f + dragX + (i - selectedItem) * itemWidth();
            canvas.drawText(values[i].toString(), x, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || values.length == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // Moves within the touch slop do not count as a drag, so a slightly shaky tap is
                // still handled as a tap on ACTION_UP.
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    if (listener != null) {
                        listener.onScrollStarted();
                    }
                }
                if (dragging) {
                    dragX = dx;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag to the right of more than half an item selects the item to the left:
                // dragX 130 with itemWidth 100 rounds to 1, so target is selectedItem - 1. A tap
                // 110 pixels right of centre rounds to +1, which selects the right neighbour.
                int target = dragging ? selectedItem - Math.round(dragX / itemWidth())
                        : selectedItem + Math.round((event.getX() - getWidth() / 2f) / itemWidth());
                finishAt(Math.max(0, Math.min(values.length - 1, target)));
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back without changing the selection, but an ongoing
                // drag still gets onScrollStopped.
                finishAt(selectedItem);
                return true;
            default:
                return true;
        }
    }

    private void finishAt(int target) {
        dragX = 0;
        invalidate();
        if (target != selectedItem) {
            selectedItem = target;
            if (listener != null) {
                listener.onItemSelected(this, target);
            }
        } else if (dragging && listener != null) {
            listener.onScrollStopped(target);
        }
        // Cleared only after the callbacks, because the branch above needs to know whether this
        // gesture was a drag.
        dragging = false;
    }
}

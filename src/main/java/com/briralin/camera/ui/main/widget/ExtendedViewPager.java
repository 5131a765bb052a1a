/*
 * Extends ViewPager in three ways. One flag turns paging on and off for both touch handling and
 * interception. A TouchImageView child decides whether it can pan before the pager takes a
 * horizontal drag. The pager's height is forced to a fixed ratio of its width.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager whose paging can be switched off and which lets a TouchImageView
 * scroll its image before the pager takes the gesture.
 */
public class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While scrolling is disabled, returning false here and in onInterceptTouchEvent means the
        // pager neither consumes nor steals touches, so its children still get them.
        return scrollEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    private boolean scrollEnabled = true;

    public void setScrollEnable(boolean b) {
        this.scrollEnabled = b;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The sign of dx is flipped to match the direction argument canPanHorizontally expects. If
        // the image can still pan, the pager leaves the drag to it.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canPanHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent's spec, and the height is then set to 0.7486 of it. For
        // example, a width of 1000 px gives a height of (int) 748.6 = 748 px, passed to the pager
        // as exact specs.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int measuredWidth = getMeasuredWidth();
        getMeasuredHeight();

        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (measuredWidth * 0.7486), MeasureSpec.EXACTLY));
    }
}

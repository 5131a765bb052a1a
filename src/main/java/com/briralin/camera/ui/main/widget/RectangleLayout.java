/*
 * Lays out its children like a RelativeLayout but forces its own height to the measured width
 * times 0.7486, ignoring the height it is offered.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RectangleLayout extends RelativeLayout {

    public RectangleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RectangleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Width is the primary measurement, the height is derived from it
        int specWidth = getDefaultSize(0, widthMeasureSpec);
        int specHeight = getDefaultSize(0, heightMeasureSpec);
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY and the passed 0 for
        // UNSPECIFIED, so an unconstrained width yields a 0 by 0 layout.
        setMeasuredDimension(specWidth, specHeight);

        int width = getMeasuredWidth();
        getMeasuredHeight();

        double newWidth = width;
        // E.g. width 1000 gives 748.6, which the cast below cuts to 748; both sizes then go to the
        // parent measure as EXACTLY, so children are laid out in that box.
        double newHeight = width * 0.7486;
        int widthMeasureSpecNew = MeasureSpec.makeMeasureSpec((int) newWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpecNew = MeasureSpec.makeMeasureSpec((int) newHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpecNew, heightMeasureSpecNew);
    }
}

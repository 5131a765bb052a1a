/*
 * GridView that measures to the full height of its content, so it can sit inside a scrolling
 * parent.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * MAX_VALUE >> 2 fits within the 30-bit size field of a MeasureSpec. With AT_MOST, the grid
     * reports the height of all its rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {

        /*设置高度为最大值*/
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Customizes the support SwipeRefreshLayout. Both constructors apply the same spinner offset and
 * color. Nested scrolling started by a child is refused while a refresh is running.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.DisplayUtils;

/**
 * @Description: 自定义SwipeRefreshLayout
 */

public class BaseSwipeRefreshLayout extends SwipeRefreshLayout {


    public BaseSwipeRefreshLayout(Context context) {
        super(context);
        setupRefreshStyle();
    }

    public BaseSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRefreshStyle();
    }

    /**
     * The start offset of -50 dp places the spinner above the top edge. The end offset of 30 dp is
     * where it rests while refreshing. Both are converted to pixels by DisplayUtils.dpToPx.
     */
    private void setupRefreshStyle() {
        setProgressViewOffset(false, DisplayUtils.dpToPx(getContext(), -50.0F), DisplayUtils.dpToPx(getContext(), 30.0F));
        setColorSchemeColors(getContext().getResources().getColor(R.color.primary_text_blue));
    }


    /**
     * Override onStartNestedScroll so we can disallow scrolling when refreshing.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return !isRefreshing() && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

}

package com.briralin.camera.ui.camera.controller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

/**
 * The row of menu items a RayMenu folds out. Collapsed, the items are hidden; switchState shows
 * or hides them all, fading them in when animated.
 */
public class RayLayout extends LinearLayout {

    private boolean expanded = false;

    public RayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void switchState(boolean showAnimation) {
        expanded = !expanded;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (showAnimation && expanded) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(200);
                child.startAnimation(fadeIn);
            }
        }
    }
}

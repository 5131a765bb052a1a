/*
 * ImageView that spins itself with the media_loading_animation resource, using a linear
 * interpolator. The spin starts as soon as the view is built with an AttributeSet.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.briralin.camera.R;

/**
 * @Description: 自定义progress view
 */

public class CustomProgressView extends ImageView{


    public CustomProgressView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAnimation(attrs);
    }

    public CustomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAnimation(attrs);
    }

    /**
     * This constructor starts no animation; call setAnimation(int) to begin spinning.
     */
    public CustomProgressView(Context context) {
        super(context);

    }

    /**
     * Reads the duration from the first CustomProgressView styleable attribute, defaulting to 1500
     * ms. The TypedArray is recycled before the animation starts.
     */
    private void setAnimation(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.CustomProgressView);
        int duration = typedArray.getInt(0, 1500);
        typedArray.recycle();
        setAnimation(duration);
    }


    public void setAnimation(int duration) {
        final Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.media_loading_animation);
        //动画时长
        rotateAnimation.setDuration(duration);
        //设置动画的变化速率
        rotateAnimation.setInterpolator(new LinearInterpolator());
        //开始动画
        startAnimation(rotateAnimation);
    }

    /**
     * Every visibility change cancels the spin, including a change back to VISIBLE.
     * setAnimation(int) must be called again to restart it.
     */
    @Override
    public void setVisibility(int visibility) {
        clearAnimation();
        super.setVisibility(visibility);
    }
}

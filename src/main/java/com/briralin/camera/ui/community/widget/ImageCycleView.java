/*
 * Banner that inflates a ViewPager plus a dot container and advances one page 3000 ms after the
 * pager comes to rest. The page listener maps each pager position onto the dot array by modulo and
 * highlights that dot. A posted Runnable moves the pager forward. Each time scrolling settles or a
 * touch is released, the pending advance is cancelled and a fresh one is posted, so a drag
 * restarts the delay. Touch phases are also reported to an optional TouchStateListener.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briralin.camera.R;

/**
 * @Description: 无限循环的图片轮播
 */

public class ImageCycleView extends LinearLayout{



    /**触摸事件监听器*/
    private TouchStateListener touchStateListener;
    private ViewPager pager = null;

    /**当前轮播页*/
    private ImageView selectedDot = null;

    /**原点底部原点容器*/
    private ViewGroup circlesContainer;
    private float density;
    /**原点数组*/
    private ImageView[] dots = null;
    private int currentPosition = 0;
    private Handler handler = new Handler();

    private Context context;
    /**是否停止自动翻页*/
    private boolean stopped;

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;

        LayoutInflater.from(context).inflate(R.layout.ad_cycle_view, this);
        pager = (ViewPager) findViewById(R.id.adv_pager);
        pager.addOnPageChangeListener(new DotPageChangeListener());

        // Returning false leaves the touch to the pager so swiping still works. A move reports
        // false, while a release or cancel reports true to the listener; only a release restarts
        // the delay.
        pager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        resumeAutoScroll();
                        if (touchStateListener != null) {
                            touchStateListener.onPauseChanged(true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchStateListener != null) {
                            touchStateListener.onPauseChanged(false);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (touchStateListener != null) {
                            touchStateListener.onPauseChanged(true);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        circlesContainer = (ViewGroup) findViewById(R.id.circles);
    }


    private final class DotPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

            // Positions may exceed the dot count, so modulo picks the dot: with 3 dots, position 7
            // selects dot 1.
            currentPosition = position % dots.length;
            ImageView selectedIndexView = dots[currentPosition];
            selectedIndexView.setBackgroundResource(R.drawable.banner_dot_focus);
            //把其他原点状态设置成未点击状态
            for (int i = 0; i < dots.length; i++) {
                if (currentPosition != i) {
                    dots[i].setBackgroundResource(R.drawable.banner_dot_normal);
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Whenever the pager comes to rest, the pending advance is replaced by a new one 3000
            // ms later.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                resumeAutoScroll();
            }
        }
    }

    /**
     * Cancels any queued advance before posting, so each call leaves one pending advance rather
     * than a stack of them.
     */
    private void resumeAutoScroll() {
        stopAutoScroll();
        handler.postDelayed(autoScrollTask, 3000);
    }

    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Skips the move while the dot array is null; the repost runs only when stopped is
            // false.
            if (dots != null) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);

                if (!stopped) {
                    handler.postDelayed(autoScrollTask, 3000);
                }
            }

        }
    };

    /**
     * Sets stopped, which keeps a running task from reposting itself, and removes any queued run.
     */
    private void stopAutoScroll() {
        stopped = true;
        handler.removeCallbacks(autoScrollTask);
    }

    public interface TouchStateListener {
        /**
         * flag is true when a touch is released or cancelled, and false while a finger moves.
         */
        void onPauseChanged(Boolean flag);
    }
}

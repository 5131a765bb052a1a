/*
 * Shows a three-page swipeable tutorial for connecting to the camera. A ViewPager is fed by an
 * inner adapter that inflates one page layout per position and sets that page's image. Only the
 * last page shows a finish button. The title bar's left button and that finish button both close
 * the activity.
 */
package com.briralin.camera.ui.camera.connect.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

/**
 * 相机连接引导界面
 */
public class CameraTutorialActivity extends BaseActivity {
    private CustomTitleBar titleBar;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_tutorial);
        // Views are looked up only after setContentView has inflated the layout, since
        // findViewById finds nothing before that.
        initViews();
    }

    private void initViews() {
        titleBar = this.findViewById(R.id.titleBar);
        titleBar.setLeftBackground(R.drawable.connect_icon_back);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {

            }
        });

        viewPager = this.findViewById(R.id.viewPager);
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Starts on the first page, which shows the first tutorial image and hides the finish
        // button.
        viewPager.setCurrentItem(0);
    }

    /**
     * Builds pages on demand, each from a fresh inflation of tutorial_view. The returned view is
     * itself the key object the pager tracks, which is why isViewFromObject compares by identity.
     */
    private class TutorialPagerAdapter extends android.support.v4.view.PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at three to match the three position branches in instantiateItem, so position
            // is always 0, 1 or 2.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = LayoutInflater.from(CameraTutorialActivity.this).inflate(R.layout.tutorial_view, null);
            ImageView ivTutorial = v.findViewById(R.id.ivTutorial);
            TextView tvFinish = v.findViewById(R.id.tvFinish);

            tvFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // Only position 2, the last page, makes the finish button visible, so the user reaches
            // it after swiping past the first two pages.
            if (position == 0) {
                ivTutorial.setImageResource(R.drawable.iv_tutorial_1);
                tvFinish.setVisibility(View.GONE);
            } else if (position == 1) {
                ivTutorial.setImageResource(R.drawable.iv_tutorial_2);
                tvFinish.setVisibility(View.GONE);
            } else if (position == 2) {
                ivTutorial.setImageResource(R.drawable.iv_tutorial_3);
                tvFinish.setVisibility(View.VISIBLE);
            }

            // The pager only records the returned object, so this method must attach the page view
            // to the container itself.
            if (v != null) {
                container.removeView(v);
                container.addView(v);
            }
            return v;
        }

        /**
         * Leaves the page view in the container, so every page created stays attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}

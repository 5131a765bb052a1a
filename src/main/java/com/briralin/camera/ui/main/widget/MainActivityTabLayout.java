/*
 * Shows a bottom tab bar of three image buttons: home, camera and picture. Taps are reported to an
 * optional listener by tab number, and the matching button is then marked as selected. Tab 0 is
 * selected during construction.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briralin.camera.R;

public class MainActivityTabLayout extends LinearLayout implements View.OnClickListener{

    public ImageView homeButton;
    public ImageView cameraButton;
    public ImageView pictureButton;

    private MainActivityTabClickListener tabClickListener;
    /**
     * This is the number of valid tab indices, used to bound setCurrentTab to 0 through 2.
     */
    private int tabCount = 3;

    public MainActivityTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MainActivityTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.main_activity_tab_layout, this, true);

        homeButton = (ImageView) findViewById(R.id.btn_home);
        cameraButton = (ImageView) findViewById(R.id.btn_camera);
        pictureButton = (ImageView) findViewById(R.id.btn_picture);

        homeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        pictureButton.setOnClickListener(this);

        // Home is marked as selected before any listener can be set, so this initial selection is
        // never reported.
        setCurrentTab(0);
    }

    public void setOnTabClick(MainActivityTabClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    /**
     * Indices outside 0 to 2 are ignored. Index 1 selects pictureButton. Index 2 passes the range
     * check but matches no case, so the selected states stay as they were.
     */
    public void setCurrentTab(int index) {
        if (index >= tabCount || index < 0) {
            return;
        }

        switch (index) {
            case 0:
                homeButton.setSelected(true);
                cameraButton.setSelected(false);
                pictureButton.setSelected(false);
                break;

            case 1:
                homeButton.setSelected(false);
                cameraButton.setSelected(false);
                pictureButton.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is told first and the selection is updated afterwards. Picture reports 1
        // and camera reports 2, matching the indices setCurrentTab uses.
        switch (v.getId()) {
            case R.id.btn_home:
                if (tabClickListener != null) {
                    tabClickListener.onTabClick(0);
                }
                setCurrentTab(0);
                break;

            case R.id.btn_picture:
                if (tabClickListener != null) {
                    tabClickListener.onTabClick(1);
                }
                setCurrentTab(1);
                break;

            case R.id.btn_camera:
                if (tabClickListener != null) {
                    tabClickListener.onTabClick(2);
                }
                setCurrentTab(2);
                break;
        }
    }

    public interface MainActivityTabClickListener {
        void onTabClick(int tab);
    }
}

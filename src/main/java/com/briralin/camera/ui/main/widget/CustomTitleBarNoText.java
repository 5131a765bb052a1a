/*
 * Shows a title bar of image buttons: a back button and up to three menu buttons. All are inflated
 * from a layout in the constructor. setMenuCount shows the menu buttons from the right, and one
 * onClick forwards taps on any of the four buttons to an optional listener by view id.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briralin.camera.R;

public class CustomTitleBarNoText extends RelativeLayout implements View.OnClickListener{
    private Context context;
    private ImageView backButton;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView middleButton;

    private CustomTitleBarNoTextClickListener titleClickListener;

    public CustomTitleBarNoText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CustomTitleBarNoText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Both constructors call this after storing the context. The inflate call must come first so
     * the lookups that follow can find the buttons.
     */
    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.title_notext_layout, this);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        leftButton = (ImageView) findViewById(R.id.left_button);
        leftButton.setOnClickListener(this);
        middleButton = (ImageView) findViewById(R.id.middle_button);
        middleButton.setOnClickListener(this);
        rightButton = (ImageView) findViewById(R.id.right_button);
        rightButton.setOnClickListener(this);
    }

    public void setTitleClickListener(CustomTitleBarNoTextClickListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    /**
     * Buttons are shown from the right. A count of 1 shows right, 2 shows right and middle, and 3
     * or more shows all three. Only 0 hides buttons, so setMenuCount(3) followed by
     * setMenuCount(1) leaves all three visible. A negative count changes nothing.
     */
    public void setMenuCount(int count) {
        if (count == 0) {
            leftButton.setVisibility(GONE);
            middleButton.setVisibility(GONE);
            rightButton.setVisibility(GONE);
        }
        if (count > 0) {
            rightButton.setVisibility(VISIBLE);
        }
        if (count > 1) {
            middleButton.setVisibility(VISIBLE);
        }
        if (count > 2) {
            leftButton.setVisibility(VISIBLE);
        }
    }

    /**
     * The view is redrawn after the image changes. The same applies to the three setters below.
     */
    public void setLeftImage(int id) {
        leftButton.setImageResource(id);
        invalidate();
    }

    public void setMiddleImage(int id) {
        middleButton.setImageResource(id);
        invalidate();
    }

    public void setRightImage(int id) {
        rightButton.setImageResource(id);
        invalidate();
    }

    public void setBackImage(int id) {
        backButton.setImageResource(id);
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // With no listener, taps on any of the buttons are ignored. Otherwise each id maps to its
        // own callback.
        if (null != titleClickListener) {
            switch (v.getId()) {
                case R.id.left_button:
                    titleClickListener.onLeftClick();
                    break;
                case R.id.middle_button:
                    titleClickListener.onMiddleClick();
                    break;
                case R.id.right_button:
                    titleClickListener.onRightClick();
                    break;
                case R.id.back:
                    titleClickListener.onBackClick();
                    break;
            }
        }
    }

    public interface CustomTitleBarNoTextClickListener{
        void onLeftClick();
        void onMiddleClick();
        void onRightClick();
        void onBackClick();
    }
}

/*
 * Shows two image buttons side by side, inflated from a layout. Their images come from XML
 * drawable attributes read in the constructor, and taps are forwarded to an optional listener with
 * separate left and right callbacks.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briralin.camera.R;

public class DoubleButtonMenu extends LinearLayout implements View.OnClickListener{

    private ImageView leftButton;
    private ImageView rightButton;

    private DoubleButtonMenuClickListener clickListener;
    public DoubleButtonMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleButtonMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The typed array is read inside initView, so it is recycled only after that call returns.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DoubleButtonMenu, defStyleAttr, 0);
        initView(typedArray);
        typedArray.recycle();
    }

    private void initView(TypedArray typedArray) {
        LayoutInflater.from(getContext()).inflate(R.layout.double_button_menu, this);
        leftButton = (ImageView) findViewById(R.id.leftButtonText);
        rightButton = (ImageView) findViewById(R.id.rightButtonText);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Index 0 is the left drawable and index 1 the right, by their position in
        // R.styleable.DoubleButtonMenu. A missing attribute returns null, and the layout's own
        // image is kept.
        Drawable leftDrawable = typedArray.getDrawable(0);
        if (leftDrawable != null) {
            leftButton.setImageDrawable(leftDrawable);
        }

        Drawable rightDrawable = typedArray.getDrawable(1);
        if (rightDrawable != null) {
            rightButton.setImageDrawable(rightDrawable);
        }
    }

    /**
     * Both buttons are switched together. There is no way to enable only one of them.
     */
    public void setButtonEnable(boolean isEnable) {
        leftButton.setEnabled(isEnable);
        rightButton.setEnabled(isEnable);
    }

    public void setClickListener(DoubleButtonMenuClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // Taps arriving before setClickListener is called are dropped.
        if (clickListener != null) {
            switch (v.getId()) {
                case R.id.leftButtonText:
                    clickListener.onLeftClick();
                    break;
                case R.id.rightButtonText:
                    clickListener.onRightClick();
                    break;
            }
        }
    }

    public interface DoubleButtonMenuClickListener {
        void onLeftClick();
        void onRightClick();
    }
}

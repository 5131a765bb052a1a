/*
 * Builds a clickable menu item from an inflated layout holding one image, whose drawable can come
 * from a styled attribute. A click anywhere on the item calls the listener given to
 * setMenuClickListener, if one is set, and setButtonEnable toggles the image's enabled state.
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

public class SingleButtonMenu extends LinearLayout implements View.OnClickListener{

    private ImageView iconView;
    private OnMenuClickListener clickListener;


    public SingleButtonMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleButtonMenu(Context context, AttributeSet attrs,int defStyleAttrs){
        super(context, attrs, defStyleAttrs);

        TypedArray menuArray = context.obtainStyledAttributes(
                attrs, R.styleable.SingleButtonMenu, defStyleAttrs, 0);

        setupView(menuArray);

        menuArray.recycle();
    }

    private void setupView(TypedArray menuArray) {
        // Inflating with this as root attaches the layout's views to this LinearLayout and returns
        // this view, so the click listener set below covers the whole menu.
        View buttonMenu = LayoutInflater.from(getContext())
                .inflate(R.layout.single_button_menu, this);

        iconView = (ImageView)findViewById(R.id.middleButtonText);
        buttonMenu.setOnClickListener(this);

        //图标
        Drawable icon = menuArray.getDrawable(0);
        // Reads position 0 of the styleable; when no drawable is given, the image keeps whatever
        // the layout defines.
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
    }

    public void setMenuClickListener(OnMenuClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // Clicks before a listener is set are dropped.
        if(null != clickListener){
            clickListener.onMenuClick();
        }
    }

    public interface OnMenuClickListener{
        void onMenuClick();
    }

    public void setButtonEnable(boolean enable){
        // Only the image's enabled state changes; clicks on the menu still reach onClick and the
        // listener.
        iconView.setEnabled(enable);
    }
}

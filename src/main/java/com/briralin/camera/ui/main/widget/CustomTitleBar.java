/*
 * Shows a title bar with left, middle and right areas, inflated from a layout and set up from XML
 * attributes read once in the constructor. Each side area shows either a drawable or text, chosen
 * by boolean attributes. Clicks on the left layout, the middle text and the right layout go
 * through one onClick to a single optional listener. The setters use views found during
 * construction, so they work only after the constructor has finished inflating.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralin.camera.R;

public class CustomTitleBar extends LinearLayout implements View.OnClickListener{
    private String leftTitle;
    private String middleTitle;
    private String rightTitle;
    private int leftTextColor;
    private int middleTextColor;
    private int rightTextColor;
    private int splitLineColor;
    private View splitLine;
    private TextView leftText;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private TextView middleText;
    private TextView rightText;

    private boolean showLeftBackground;
    private boolean showRightOkBackground;
    private boolean showRightDeleteBackground;

    private CustomTitleBarClickListener titleClickListener;

    public CustomTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The typed array is read by applyAttributes and must be recycled afterwards, so it is
        // released here after the call returns.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTitleBar, defStyleAttr, 0);
        applyAttributes(typedArray);
        typedArray.recycle();
    }

    /**
     * The layout is inflated before any findViewById call, so every view lookup below can find its
     * view.
     */
    private void applyAttributes(TypedArray typedArray) {
        LayoutInflater.from(getContext()).inflate(R.layout.custom_title_bar, this);

        // Indices 0 to 9 are positions in the R.styleable.CustomTitleBar array and must keep
        // matching its attribute order. If a color is missing, the default after it is used, for
        // example Color.GRAY for the left text.
        this.leftTitle = typedArray.getString(0);
        this.middleTitle = typedArray.getString(1);
        this.rightTitle = typedArray.getString(2);
        this.leftTextColor = typedArray.getColor(3, Color.GRAY);
        this.middleTextColor = typedArray.getColor(4, getResources().getColor(R.color.sysem_title_bar_middle_text_color));
        this.rightTextColor = typedArray.getColor(5, Color.GRAY);
        this.splitLineColor = typedArray.getColor(6, getResources().getColor(R.color.black_10_percent));
        this.showLeftBackground = typedArray.getBoolean(7, false);
        this.showRightOkBackground = typedArray.getBoolean(8, false);
        this.showRightDeleteBackground = typedArray.getBoolean(9, false);

        leftText = (TextView) findViewById(R.id.tvLeftTitle);
        middleText = (TextView) findViewById(R.id.tvMiddleTitle);
        middleText.setOnClickListener(this);
        rightText = (TextView) findViewById(R.id.tvRightTitle);
        splitLine = findViewById(R.id.title_split_line);
        leftLayout = (LinearLayout) findViewById(R.id.llLeft);
        leftLayout.setOnClickListener(this);
        rightLayout = (LinearLayout) findViewById(R.id.llRight);
        rightLayout.setOnClickListener(this);

        // The back drawable takes precedence over leftTitle. When both are set, the title is never
        // applied, because setLeftBackground empties the text.
        if (showLeftBackground) {
            setLeftBackground(R.drawable.btn_back);
        } else if (!TextUtils.isEmpty(leftTitle)) {
            setLeftTitle(leftTitle);
        }

        if (!TextUtils.isEmpty(middleTitle)) {
            setMiddleTitle(middleTitle);
        }

        // The order of precedence is the OK drawable, then the delete drawable, then rightTitle.
        // Only the first one that matches is applied.
        if (showRightOkBackground) {
            setRightBackground(R.drawable.btn_sure);
        } else if (showRightDeleteBackground) {
            setRightBackground(R.drawable.delete_btn_selector);
        } else if (!TextUtils.isEmpty(rightTitle)) {
            setRightTitle(rightTitle);
        }

        // Text colors are applied even when a side shows a drawable, so they take effect if text
        // is set there later.
        setLeftTextColor(leftTextColor);
        setMiddleTextColor(middleTextColor);
        setRightTextColor(rightTextColor);

        splitLine.setBackgroundColor(splitLineColor);
    }

    public void setLeftTitle(String title) {
        this.leftText.setText(title);
    }

    /**
     * Unlike the String overload, this one also resets the background to transparent. This removes
     * a drawable set earlier by setLeftBackground.
     */
    public void setLeftTitle(int titleId) {
        this.leftText.setText(titleId);
        this.leftText.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
    }

    public void setMiddleTitle(String title) {
        this.middleText.setText(title);
    }

    public void setMiddleTitle(int titleId) {
        this.middleText.setText(titleId);
    }

    public void setRightTitle(String title) {
        this.rightText.setText(title);
    }

    public void setRightTitle(int titleId) {
        this.rightText.setText(titleId);
    }

    /**
     * Only the text view is hidden. rightLayout stays in place and keeps its click listener.
     */
    public void setRightVisible(boolean visible) {
        rightText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLeftTextSize(float size) {
        this.leftText.setTextSize(size);
    }

    public void setMiddleTextSize(float size) {
        this.middleText.setTextSize(size);
    }

    public void setRightTextSize(float size) {
        this.rightText.setTextSize(size);
    }

    public void setLeftTextColor(int color) {
        this.leftText.setTextColor(color);
    }

    public void setMiddleTextColor(int color) {
        this.middleText.setTextColor(color);
    }

    public void setRightTextColor(int color) {
        this.rightText.setTextColor(color);
    }

    /**
     * The text is cleared so that only the drawable shows. A later setLeftTitle(String) puts text
     * back on top of the drawable.
     */
    public void setLeftBackground(int resourceId) {
        this.leftText.setText("");
        this.leftText.setBackgroundResource(resourceId);
    }

    public void setRightBackground(int resourceId) {
        this.rightText.setText("");
        this.rightText.setBackgroundResource(resourceId);
    }

    /**
     * This enables or disables the layout that carries the click listener, not the text view
     * inside it.
     */
    public void setRightTextEnable(boolean enable) {
        this.rightLayout.setEnabled(enable);
    }

    public void setLeftTextEnable(boolean enable) {
        this.leftLayout.setEnabled(enable);
    }

    public void setTitleClickListener(CustomTitleBarClickListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    public TextView getRightText() {
        return rightText;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id. When no listener is set, the click is dropped.
        switch (v.getId()) {
            case R.id.llLeft:
                if (null != titleClickListener) {
                    titleClickListener.onLeftClick();
                }
                break;
            case R.id.tvMiddleTitle:
                if (null != titleClickListener) {
                    titleClickListener.onMiddleClick();
                }
                break;
            case R.id.llRight:
                if (null != titleClickListener) {
                    titleClickListener.onRightClick();
                }
                break;
        }
    }

    public interface CustomTitleBarClickListener {
        void onLeftClick();
        void onMiddleClick();
        void onRightClick();
    }
}

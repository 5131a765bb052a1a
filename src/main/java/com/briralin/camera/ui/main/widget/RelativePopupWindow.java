/*
 * Shows a PopupWindow positioned against an anchor view by turning vertical and horizontal gravity
 * codes into offsets for showAsDropDown. The content view must be set before showRelativeTo is
 * called, because it is measured first to learn the popup's size.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.support.v4.widget.PopupWindowCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 父类PopupWindow
 *
 * <pre>
 *      1,可相对AnchorView
 * </pre>
 */
public class RelativePopupWindow extends PopupWindow {

    public RelativePopupWindow(Context context) {
        super(context);
    }

    public RelativePopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativePopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RelativePopupWindow() {
        super();
    }

    public void showRelativeTo(View anchor, int vGravity, int hGravity) {
        showRelativeTo(anchor, vGravity, hGravity, 0, 0);
    }

    public void showRelativeTo(View anchor, int vGravity, int hGravity, int xOffset, int yOffset) {
        View contentView = getContentView();

        //需要先测量，PopupWindow还未弹出时，宽高为0
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();

        //上下位置
        switch (vGravity) {
            // showAsDropDown puts the popup's top-left at the anchor's bottom-left, so each case
            // shifts from there; e.g. anchor height 40 and popup height 20 in case 0 subtract 30,
            // putting the popup 10 px below the anchor's top and centred on it. Code 2 and unknown
            // codes leave the popup below the anchor.
            case 0: // center
                yOffset -= popupHeight / 2 + anchor.getHeight() / 2;
                break;
            case 1: // above
                yOffset -= popupHeight + anchor.getHeight();
                break;
            case 3: // align top
                yOffset -= anchor.getHeight();
                break;
            case 4: // align bottom
                yOffset -= popupHeight;
                break;
            default:
                break;
        }

        //左右位置
        switch (hGravity) {
            // Code 3 and unknown codes keep the left edges aligned; e.g. case 4 with a popup 60
            // wide and an anchor 100 wide adds 40, which lines up the right edges.
            case 0: // center
                xOffset += (anchor.getWidth() / 2) - (popupWidth / 2);
                break;
            case 1: // left
                xOffset -= popupWidth;
                break;
            case 2: // right
                xOffset += anchor.getWidth();
                break;
            case 4: // align right
                xOffset -= popupWidth - anchor.getWidth();
                break;
            default:
                break;
        }


        // The computed shift is added to the caller's offsets, which the short overload passes as
        // zero; gravity 0 keeps the default anchor-relative placement.
        PopupWindowCompat.showAsDropDown(this, anchor, xOffset, yOffset, 0);
    }

}

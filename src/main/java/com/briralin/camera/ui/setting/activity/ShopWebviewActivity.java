/*
 * Adds a region picker to the web view screen. After the base setup it loads the shopping link for
 * the current region and shows that country's name at the right of the title bar. A tap there
 * opens a drop-down listing each stored link's country, and choosing one loads its url and updates
 * the title. The title bar listener set by the base class is replaced, keeping back on the left
 * button.
 */
package com.briralin.camera.ui.setting.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.setting.update.RegionUtils;
import com.briralin.camera.ui.setting.update.ShoppingLinks;

public class ShopWebviewActivity extends SnsWebViewActivity {

    private ShoppingLinks.ShoppingLink shoppingLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which binds titleBar and creates the webView used here.
        initShopLinks();
    }

    private void initShopLinks() {
        // Called before the lookup by region; its return value is not used.
        ShoppingLinks.getShoppingLinks();
        shoppingLink = ShoppingLinks.getShoppingLink(RegionUtils.region);
        titleBar.setRightTextColor(getResources().getColor(R.color.black));
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {
                showRegionPopup();
            }
        });

        showShop(shoppingLink);
    }

    private void showRegionPopup() {
        final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_shop, null);
        final PopupWindow popupWindow = new PopupWindow(linearLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Builds one centered row per non-null link, in the map's key iteration order, each with a
        // 16dp top margin.
        for (String key : ShoppingLinks.shoppingLinks.keySet()) {
            final ShoppingLinks.ShoppingLink link = ShoppingLinks.shoppingLinks.get(key);
            if (link != null) {
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = DisplayUtils.dpToPx(this, 16.0F);
                textView.setLayoutParams(layoutParams);
                textView.setText(link.countryName);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.primary_white));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showShop(link);
                        popupWindow.dismiss();
                    }
                });
                linearLayout.addView(textView);
            }
        }

        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets every touch go on to the normal popup handling.
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.primary_item_bg));
        popupWindow.showAsDropDown(titleBar.getRightText(), 0, 0);
    }

    private void showShop(ShoppingLinks.ShoppingLink link) {
        // Unlike the first load in the base class, this loads the url with no Accept-Language
        // header.
        titleBar.setRightTitle(link.countryName);
        webView.loadUrl(link.url);
    }
}

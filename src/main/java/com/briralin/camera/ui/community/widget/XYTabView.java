/*
 * Tab bar of two or three equal-width TextViews. setTabText stores the titles and calls buildTabs,
 * which creates the three views once, restyles and re-adds them, and resets the selection to the
 * first tab. With two titles the middle view stays in the layout but is GONE. Clicks and
 * setSelectedTab move the selected state that drives the text color, but only clicks notify the
 * OnTabViewClickListener.
 */
package com.briralin.camera.ui.community.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralin.camera.R;

public class XYTabView extends LinearLayout {
    /**
     * Called after a click moves the selection to a new tab, with that tab's view and index (0, 1,
     * or tabTitles.length - 1 for the last tab).
     */
    public interface OnTabViewClickListener {
        void onTabSelected(View v, int position);
    }

    private int selectedTextColor = this.getResources().getColor(R.color.primary_text_marked_color);
    private int unselectedTextColor = this.getResources().getColor(R.color.xy_tab_unselected);
    private OnTabViewClickListener tabClickListener;

    private TextView firstTab;
    private TextView lastTab;
    private TextView middleTab;

    /**
     * Background resource id; a value of 0 or less makes buildTabs use R.color.primary_item_bg.
     */
    private int backgroundRes;
    private final float tabHeight = getResources().getDimension(R.dimen.primary_tab_height);
    private float tabTextSize;
    private String[] tabTitles;
    Context context;

    public XYTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadTextSize();
    }

    @TargetApi(11)
    public XYTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        loadTextSize();
    }

    private void loadTextSize() {
        tabTextSize = getResources().getDimensionPixelSize(R.dimen.primary_title_size);
    }

    /**
     * Takes a dimension resource id, not a pixel value. Tabs are rebuilt at once only if titles
     * are already set, and the rebuild resets the selection to the first tab.
     */
    public void setTabTextSize(int textSizeRes) {
        tabTextSize = getResources().getDimensionPixelSize(textSizeRes);
        if (tabTitles != null) {
            buildTabs();
        }
    }

    public void setOnTabViewClickListener(OnTabViewClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    /**
     * Only stored here: it takes effect the next time buildTabs runs, so call it before setTabText
     * or setTabTextSize.
     */
    public void setBackGround(int resource) {
        backgroundRes = resource;
    }

    /**
     * Changes selected states only and never calls the listener. With two titles lastTab answers
     * to position 1, so it is selected (the hidden middle tab is marked too); the null checks
     * cover calls made before any tabs exist.
     */
    public void setSelectedTab(int position) {
        if (firstTab != null)
            firstTab.setSelected(position == 0);
        if (middleTab != null)
            middleTab.setSelected(position == 1);
        if (lastTab != null)
            lastTab.setSelected(position == tabTitles.length - 1);
    }

    public void setTabText(String[] titles) {
        if (titles.length > 3 || titles.length < 2) {
            throw new IllegalStateException("tab页只允许有2项或3项");
        }
        tabTitles = titles;
        buildTabs();
    }

    private void buildTabs() {
        try {
            if (backgroundRes > 0) {
                this.setBackgroundResource(backgroundRes);
            } else {
                this.setBackgroundResource(R.color.primary_item_bg);
            }
            if (firstTab == null)
                firstTab = new TextView(getContext());
            if (middleTab == null)
                middleTab = new TextView(getContext());
            if (lastTab == null)
                lastTab = new TextView(getContext());

            // A width of 0 with weight 1 makes the visible tabs split the row's width equally.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            firstTab.setLayoutParams(param);
            lastTab.setLayoutParams(param);
            middleTab.setLayoutParams(param);

            firstTab.setText(tabTitles[0]);
            middleTab.setText(tabTitles[1]);
            // With two titles, indexes 1 and length - 1 are the same, so the hidden middle tab
            // gets the last tab's text.
            lastTab.setText(tabTitles[tabTitles.length - 1]);

            firstTab.setTextColor(getTextColor());
            lastTab.setTextColor(getTextColor());
            middleTab.setTextColor(getTextColor());

            firstTab.setGravity(Gravity.CENTER);
            middleTab.setGravity(Gravity.CENTER);
            lastTab.setGravity(Gravity.CENTER);

            // The size was loaded with getDimensionPixelSize, so it is applied in raw pixels to
            // avoid scaling it a second time.
            firstTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            lastTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            middleTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);

            // Every build starts with the first tab selected, whatever was selected before.
            firstTab.setSelected(true);
            lastTab.setSelected(false);
            middleTab.setSelected(false);

            // Needed because the reused views may already be children of this layout, and adding a
            // view that still has a parent throws.
            removeAllViews();
            addView(firstTab);
            addView(middleTab);
            if (tabTitles.length == 2) {
                middleTab.setVisibility(GONE);
            } else {
                middleTab.setVisibility(VISIBLE);
            }
            addView(lastTab);
            invalidate();

            firstTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the tab that is already selected does nothing, so the listener
                    // fires only when the selection changes.
                    if (!firstTab.isSelected()) {
                        firstTab.setSelected(true);
                        middleTab.setSelected(false);
                        lastTab.setSelected(false);
                        if (tabClickListener != null)
                            tabClickListener.onTabSelected(firstTab, 0);
                    }
                }
            });
            middleTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!middleTab.isSelected()) {
                        middleTab.setSelected(true);
                        firstTab.setSelected(false);
                        lastTab.setSelected(false);

                        if (tabClickListener != null)
                            tabClickListener.onTabSelected(middleTab, 1);
                    }
                }
            });
            lastTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!lastTab.isSelected()) {
                        lastTab.setSelected(true);
                        middleTab.setSelected(false);
                        firstTab.setSelected(false);
                        if (tabClickListener != null)
                            tabClickListener.onTabSelected(lastTab, tabTitles.length - 1);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception during the build is only printed, which can leave the tabs partly
            // configured.
            e.printStackTrace();
        }
    }

    private ColorStateList getTextColor() {
        // ColorStateList uses the first entry that matches: a selected tab gets selectedTextColor,
        // and any other enabled tab gets unselectedTextColor.
        int[] colors = new int[]{selectedTextColor, unselectedTextColor};
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{android.R.attr.state_enabled};

        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }
}

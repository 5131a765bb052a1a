/*
 * Lays children out in lines along a major axis: rows when horizontal, columns when vertical. A
 * new line starts when the next child would pass the available length, or when its params ask for
 * one. onMeasure measures every visible child, computes its top-left corner and stores it in the
 * child's FlowLayout.LayoutParams. onLayout only places children at those stored corners, so a
 * measure pass must run first. Spacing comes from layout-wide attributes unless a child's params
 * override it, and debug mode draws spacing and new-line markers over each child.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.briralin.camera.R;

public class FlowLayout extends ViewGroup {

    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    /**
     * Compared only against LinearLayout.HORIZONTAL; any other value lays lines out vertically.
     */
    private int orientation = LinearLayout.HORIZONTAL;
    /**
     * When true, drawChild paints spacing arrows and new-line ticks after each child.
     */
    private boolean debugMode = false;

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return newDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return newLayoutParams(attrs);
    }

    /**
     * Params copied from another type keep only width and height. Spacing overrides reset to
     * unset, and newLine resets to false.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return copyLayoutParams(lp);
    }

    /**
     * Both constructors take an AttributeSet, so spacing, orientation and debug mode are read once
     * here.
     */
    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int selfWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int selfHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Measure mode along the major axis of our orientation
        int selfMajorMode;

        // For a vertical flow, selfWidth is reused as the available height, so it holds the length
        // along the major axis that lines may fill.
        if (orientation == LinearLayout.HORIZONTAL) {
            selfMajorMode = selfWidthMode;
        } else {
            selfMajorMode = selfHeightMode;
            selfWidth = selfHeight;
        }

        // Cursor state: curMajor is where the next child starts on the current line, including
        // spacing. curMinor is the offset of the current line. curLineMinor and
        // curLineMinorWithSpace are the line's thickest extent, without and with minor spacing.
        int curLineMinorWithSpace = 0;
        int curLineMinor = 0;
        int curMajor = 0;
        int curMinor = 0;
        int maxMajor = 0;
        int maxMinor = 0;

        // Size of the "spaces" around the child
        int childHorizontalSpace = 0;
        int childVerticalSpace = 0;

        // Our children
        int childCount = getChildCount();

        // Iterate through the children
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // Skip gone views
            if (child.getVisibility() != GONE) {
                FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();

                // Each child is measured against this layout's own specs minus padding, not
                // against the room left on its line.
                child.measure(
                        getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                        getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));

                // Get sizes, add spacing if necessary
                childHorizontalSpace = getHorizontalSpacing(lp);
                childVerticalSpace = getVerticalSpacing(lp);

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                // Sizes along major axis and minor axis relative to ourselves
                int childMinor;
                int childMajorSpace;
                int childMinorSpace;
                int childMajor;

                // Do the axes
                if (orientation == LinearLayout.HORIZONTAL) {
                    childMajor = childWidth;
                    childMinor = childHeight;
                    childMajorSpace = childHorizontalSpace;
                    childMinorSpace = childVerticalSpace;
                } else {
                    childMajor = childHeight;
                    childMinor = childWidth;
                    childMajorSpace = childVerticalSpace;
                    childMinorSpace = childHorizontalSpace;
                }

                // End of this child along the major axis
                int curLineMajor = curMajor + childMajor;
                // curLineMajor is the child's end without its trailing spacing, so spacing after
                // the last child of a line never forces a wrap. curMajor adds that spacing for the
                // next child.
                curMajor = curLineMajor + childMajorSpace;

                int lineMinorWithSpace;
                // Worked example, horizontal, 100 px available, 40 px children with 10 px spacing:
                // the first child ends at 40 and the second at 90. The third would end at 140, so
                // it wraps, and the new line starts with curLineMajor 40 and curMajor 50. Wrapping
                // is off when the major spec is UNSPECIFIED.
                if (lp.newLine || // start a new line if requested or out of room
                        (selfMajorMode != MeasureSpec.UNSPECIFIED && curLineMajor > selfWidth)) {
                    curLineMinor = childMinor;
                    lineMinorWithSpace = childMinor + childMinorSpace;
                    curMajor = childMajor + childMajorSpace;

                    // The new line begins past the previous line's thickness plus spacing. For a
                    // newLine flag on the first child this adds 0, so no empty line appears.
                    curMinor += curLineMinorWithSpace;

                    curLineMajor = childMajor;
                } else {
                    lineMinorWithSpace = curLineMinorWithSpace;
                }
                // Thickness with spacing is the largest childMinor plus childMinorSpace in the
                // line. A thin child with large spacing can therefore set the gap to the next
                // line.
                curLineMinorWithSpace = Math.max(lineMinorWithSpace, childMinor + childMinorSpace);
                curLineMinor = Math.max(curLineMinor, childMinor);


                // Place the child
                int childX;
                int childY;
                if (orientation == LinearLayout.HORIZONTAL) {
                    // curLineMajor minus childMajor is the child's start along the line; padding
                    // shifts every position into this view's content area.
                    childX = getPaddingLeft() + curLineMajor - childMajor;
                    childY = getPaddingTop() + curMinor;
                } else {
                    childX = getPaddingLeft() + curMinor;
                    childY = getPaddingTop() + curLineMajor - childHeight;
                }

                lp.setPosition(childX, childY);

                // Save this for when we've finished this line and need to know its dimensions for final placement
                maxMajor = Math.max(maxMajor, curLineMajor);
                // maxMajor is the longest line, without trailing spacing. maxMinor is the current
                // line's offset plus its thickness, leaving out spacing after the last line.
                maxMinor = curMinor + curLineMinor;
            }
        }


        int selfFinalMeasuredWidth;
        int selfFinalMeasuredHeight;

        // Let our parent know how big we were so we can play nice
        if (orientation == LinearLayout.HORIZONTAL) {
            // The content extents are mapped back to width and height by orientation, and padding
            // is added on both sides.
            selfFinalMeasuredWidth = getPaddingLeft() + getPaddingRight() + maxMajor;
            selfFinalMeasuredHeight = maxMinor + getPaddingBottom() + getPaddingTop();
        } else {
            selfFinalMeasuredWidth = maxMinor + getPaddingLeft() + getPaddingRight();
            selfFinalMeasuredHeight = getPaddingBottom() + getPaddingTop() + maxMajor;
        }

        // resolveSize keeps the content size under UNSPECIFIED, caps it under AT_MOST and uses the
        // spec size under EXACTLY.
        if (orientation == LinearLayout.HORIZONTAL) {
            // Account for AT_MOST measures
            setMeasuredDimension(
                    resolveSize(selfFinalMeasuredWidth, widthMeasureSpec),
                    resolveSize(selfFinalMeasuredHeight, heightMeasureSpec));

        } else {
            // Account for AT_MOST measures
            setMeasuredDimension(
                    resolveSize(selfFinalMeasuredWidth, widthMeasureSpec),
                    resolveSize(selfFinalMeasuredHeight, heightMeasureSpec));
        }
    }


    /**
     * A per-child verticalSpace of -1 means unset and falls back to the layout value. Any other
     * value, including 0, overrides it.
     */
    private int getVerticalSpacing(FlowLayout.LayoutParams lp) {
        return lp.hasVerticalSpace()
                ? lp.verticalSpace
                : verticalSpacing;
    }

    /**
     * Same rule for horizontal space: any child value other than -1 replaces horizontalSpacing.
     */
    private int getHorizontalSpacing(FlowLayout.LayoutParams lp) {
        return lp.hasHorizontalSpace()
                ? lp.horizontalSpace
                : horizontalSpacing;
    }

    /**
     * Positions were computed in onMeasure relative to this view, with padding included, so the
     * bounds passed in are not needed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Since we do the children, we actually don't care what the flag is
        // Our children
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            FlowLayout.LayoutParams childLp = (FlowLayout.LayoutParams) child.getLayoutParams();

            // Right and bottom come from the measured size, so a child gets exactly the size it
            // was measured at.
            child.layout(childLp.left, childLp.top, childLp.left + child.getMeasuredWidth(), childLp.top + child.getMeasuredHeight());

        }

    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Markers are drawn after the child so they appear on top of it.
        boolean more = super.drawChild(canvas, child, drawingTime);
        drawDebugMarkers(canvas, child);
        return more;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Backs the casts to FlowLayout.LayoutParams in onMeasure, onLayout and drawDebugMarkers;
        // other params are converted through generateLayoutParams.
        return p instanceof FlowLayout.LayoutParams;
    }

    protected FlowLayout.LayoutParams newDefaultLayoutParams() {
        return new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public FlowLayout.LayoutParams newLayoutParams(AttributeSet attrs) {
        return new FlowLayout.LayoutParams(getContext(), attrs);
    }

    protected FlowLayout.LayoutParams copyLayoutParams(ViewGroup.LayoutParams lp) {
        return new FlowLayout.LayoutParams(lp);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Index 0 is orientation, indices 1 and 2 are horizontal and vertical spacing in pixels,
        // and index 3 is debug mode. recycle runs in finally even if reading throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);

        try {
            horizontalSpacing = a.getDimensionPixelSize(1, 0);
            verticalSpacing = a.getDimensionPixelSize(2, 0);
            orientation = a.getInteger(0, LinearLayout.HORIZONTAL);
            debugMode = a.getBoolean(3, false);
        } finally {
            a.recycle();
        }
    }

    private void drawDebugMarkers(Canvas canvas, View child) {
        // Yellow marks a child's own spacing override, green the layout-wide spacing, and red a
        // forced new line. Arrowheads are 4 px strokes, and the new-line tick spans 12 px. New
        // Paint objects are created on every call while debug mode is on.
        if (debugMode) {
            // Pre-gen colors and paints
            Paint hPaint = createPaint(Color.YELLOW);
            Paint vPaint = createPaint(Color.GREEN);
            Paint nlPaint = createPaint(Color.RED);

            // Get our params
            FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();

            if (lp.horizontalSpace > 0) {
                // Draw the horizontal from the current view's right border
                float x = child.getRight();
                float y = child.getTop() + (child.getHeight() / 2.0f);
                canvas.drawLine(x, y, x + lp.horizontalSpace, y, hPaint);
                // Draw horizontal arrows
                canvas.drawLine(x + lp.horizontalSpace - 4, y - 4, x + lp.horizontalSpace, y, hPaint);
                canvas.drawLine(x + lp.horizontalSpace - 4, y + 4, x + lp.horizontalSpace, y, hPaint);
            } else if (horizontalSpacing > 0) {
                // Draw the horizontal from the current view's right border
                float x = child.getRight();
                float y = child.getTop() + (child.getHeight() / 2.0f);
                canvas.drawLine(x, y, x + horizontalSpacing, y, vPaint);
                // Draw horizontal arrows
                canvas.drawLine(x + horizontalSpacing - 4, y - 4, x + horizontalSpacing, y, vPaint);
                canvas.drawLine(x + horizontalSpacing - 4, y + 4, x + horizontalSpacing, y, vPaint);

            }

            if (lp.verticalSpace > 0) {

                // Draw the vertical from the current view's bottom border
                float x = child.getLeft() + (child.getWidth() / 2.0f);
                float y = child.getBottom();
                canvas.drawLine(x, y, x, y + lp.verticalSpace, hPaint);
                // Draw vertical arrows
                canvas.drawLine(x - 4, y + lp.verticalSpace - 4, x, y + lp.verticalSpace, hPaint);
                canvas.drawLine(x + 4, y + lp.verticalSpace - 4, x, y + lp.verticalSpace, hPaint);

            } else if (verticalSpacing > 0) {
                // Draw the vertical from the current view's bottom border
                float x = child.getLeft() + (child.getWidth() / 2.0f);
                float y = child.getBottom();
                canvas.drawLine(x, y, x, y + verticalSpacing, vPaint);
                // Draw vertical arrows
                canvas.drawLine(x - 4, y + verticalSpacing - 4, x, y + verticalSpacing, vPaint);
                canvas.drawLine(x + 4, y + verticalSpacing - 4, x, y + verticalSpacing, vPaint);
            }
            if (lp.newLine) {
                // Draw the marker for a new line
                if (orientation == LinearLayout.HORIZONTAL) {
                    float x = child.getLeft();
                    float y = child.getTop() + (child.getHeight() / 2.0f);
                    canvas.drawLine(x, y - 6, x, y + 6, nlPaint);
                } else {
                    float x = child.getLeft() + (child.getWidth() / 2.0f);
                    float y = child.getTop();
                    canvas.drawLine(x - 6, y, x + 6, y, nlPaint);

                }
            }
        }
    }

    /**
     * Two-pixel antialiased stroke in the given color, used for every marker line.
     */
    private Paint createPaint(int color) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStrokeWidth(2.0f);
        return p;
    }

    /**
     * Carries per-child spacing overrides and the new-line flag from XML, plus the top-left corner
     * that onMeasure computes for onLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Sentinel -1 marks a spacing override as unset; a spacing attribute that is absent reads
         * back as this same value.
         */
        private static int unsetValue = -1;

        // For saving our position in the layout
        private int left, top;
        // Set to >= 0 to override the horizontal spacing for this view
        private int horizontalSpace = unsetValue;
        // Set to >= 0 to override the vertical spacing for this view
        private int verticalSpace = unsetValue;
        // Whether this widget should start a new line
        private boolean newLine = false;

        public boolean hasHorizontalSpace() {
            return horizontalSpace != unsetValue;
        }

        public boolean hasVerticalSpace() {
            return verticalSpace != unsetValue;
        }

        /**
         * Written on each measure pass for a visible child; left and top are in this layout's
         * coordinates.
         */
        public void setPosition(int x, int y) {
            left = x;
            top = y;
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            readAttributes(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Index 0 is newLine, and indices 1 and 2 are the horizontal and vertical overrides in
         * pixels.
         */
        private void readAttributes(Context context, AttributeSet attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);

            try {
                horizontalSpace = a.getDimensionPixelSize(1, unsetValue);
                verticalSpace = a.getDimensionPixelSize(2, unsetValue);
                newLine = a.getBoolean(0, false);
            } finally {
                a.recycle();
            }
        }
    }
}

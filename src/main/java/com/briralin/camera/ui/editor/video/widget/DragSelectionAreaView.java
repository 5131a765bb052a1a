/*
 * Draws a horizontal trim bar for a video: two slider handles bound a selected range, a progress
 * thumb moves inside it, and the start and end times are drawn below. setSelection must run first,
 * after layout, because it sets the pixel limits minX and maxX from the view width and uses the
 * right time as the full duration. Touches go through hitTest, which records a region code in
 * touchArea. dragTo then moves a handle or the thumb and converts pixels to times with the same
 * linear scale that setProgress uses in reverse. onDraw clamps the handles again before drawing
 * and tells listeners nothing itself.
 */
package com.briralin.camera.ui.editor.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.TimeUtil;

/**
 * 视频截取区域
 */
public class DragSelectionAreaView extends View {
    /**
     * 滑块宽度
     */
    private int sliderWidth;
    /**
     * 左边滑块
     */
    private Drawable leftSlider;
    /**
     * 左边x轴坐标
     */
    private int leftX;
    /**
     * 右边滑块
     */
    private Drawable rightSlider;
    /**
     * 右边x轴坐标
     */
    private int rightX;
    /**
     * 进度x轴坐标
     */
    private int progressX;
    /**
     * Drawable for the progress thumb, drawn thumbWidth pixels wide at progressX; it uses the same
     * resource whether enabled or disabled.
     */
    private Drawable frameDrawable;
    /**
     * 左右两块画笔颜色
     */
    private Paint selectedPaint;
    /**
     * 中间画笔颜色
     */
    private Paint dimPaint;
    /**
     * 禁用颜色
     */
    private Paint disabledPaint;
    /**
     * Paint for the two time labels; setDrawableEnable switches its color between enabled and
     * disabled looks.
     */
    private Paint textPaint;
    /**
     * 选择区边距，也是左右滑块的最小间距
     */
    private int selectionMargin;
    /**
     * Height of the bar in pixels; labels are drawn below it, so the view needs extra height to
     * show them.
     */
    private int areaHeight;
    /**
     * Width of the progress thumb, subtracted from the pixel span in every time conversion so the
     * thumb's right edge stays within maxX.
     */
    private int thumbWidth;

    /**
     * 文字偏移量
     */
    private int textOffset = 20;

    public DragSelectionAreaView(Context context) {
        super(context);
        init();
    }

    public DragSelectionAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint = new Paint();
        selectedPaint = new Paint();
        dimPaint      = new Paint();
        disabledPaint = new Paint();

        float scale = getContext().getResources().getDisplayMetrics().density;
        // 默认大小
        float defalutTextSize = 13;
        // 设置大小
        textPaint.setTextSize(defalutTextSize * scale);

        selectedPaint.setColor(getResources().getColor(R.color.white_10_percent));
        dimPaint.setColor(getResources().getColor(R.color.black_50_percent));
        disabledPaint.setColor(getResources().getColor(R.color.video_edit_bg_disable));
        textPaint.setColor(getResources().getColor(R.color.white_80_percent));

        // 初始化默认是enable状态
        setDrawableEnable(true);

        // Read before the widths below; setSelection later adds it to sliderWidth to get the inner
        // pixel limits.
        selectionMargin = (int) getResources().getDimension(R.dimen.video_edit_selection_margin);
        // 默认4dp
        sliderWidth = DisplayUtils.dpToPx(getContext(), 4.0f);
        // 默认7dp
        thumbWidth = DisplayUtils.dpToPx(getContext(), 7.0f);
        // 默认高60
        areaHeight = DisplayUtils.dpToPx(getContext(), 60.0f);
    }

    /**
     * 设置是否显示为可用状态
     * @param enable true 可用样式,false 禁用样式
     */
    public void setDrawableEnable(boolean enable) {
        // Only stored here; onDraw passes it to drawSelectionMask to pick the mask paints.
        this.drawableEnabled = enable;
        if (enable) {
            textPaint.setColor(getResources().getColor(R.color.white_80_percent));
            leftSlider = getResources().getDrawable(R.drawable.video_clip_slide_nor);
            rightSlider = getResources().getDrawable(R.drawable.video_clip_slide_nor);
            frameDrawable = getResources().getDrawable(R.drawable.video_clip_frame);
        } else {
            textPaint.setColor(getResources().getColor(R.color.primary_hint_color));
            leftSlider = getResources().getDrawable(R.drawable.video_clip_slide_disable);
            rightSlider = getResources().getDrawable(R.drawable.video_clip_slide_disable);
            frameDrawable = getResources().getDrawable(R.drawable.video_clip_frame);
        }
        invalidate();
    }

    /**
     * 自定义拖动监听
     */
    public static interface OnDragSelectListener {
        /**
         * 跳转到指定位置
         *
         * @param seekTime 跳转时间
         */
        void onSeekPosition(float seekTime);

        void onSelectionChanged();
    }

    private OnDragSelectListener dragListener;

    /**
     * 选择区间
     *
     * @param leftSelectTime  最左边时间
     * @param rightSelectTime 最右边时间
     */
    public void setSelection(int leftSelectTime, int rightSelectTime) {
        // Lets drawTimeLabels draw; before this call the view shows handles but no times.
        this.hasTimes = true;

        // Needs the laid-out width; if the view has not been measured, getWidth() is 0 and maxX
        // goes negative. Example: width 1080, margin 30, slider 12 gives minX 42 and maxX 1038.
        minX = selectionMargin + sliderWidth;
        maxX = getWidth() - selectionMargin - sliderWidth;

        leftX        = minX;
        rightX       = maxX;
        progressX    = minX;

        this.leftTime   = leftSelectTime;
        this.rightTime  = rightSelectTime;
        // The right time becomes the full scale, so the time-to-pixel mapping always starts at 0
        // ms at minX, and leftSelectTime does not move the left handle.
        this.totalDuration = rightSelectTime;

        invalidate();
    }

    public int getLeftSelectTime() {
        return leftTime;
    }

    public int getRightSelectTime() {
        return rightTime;
    }

    /**
     * 设置进度条
     *
     * @param time 当前进度时间
     */
    public void setProgress(float time) {
        // Times outside the current selection are ignored, leaving the thumb where it was.
        if (!(time >= leftTime && time <= rightTime)) {
            return;
        }

        // Linear map from time to pixels. Example: minX 42, maxX 1038, thumbWidth 21 gives a span
        // of 975; time 5000 of 10000 puts the thumb at 487 + 42 = 529.
        progressX = (int) (time / totalDuration * (maxX - minX - thumbWidth) + minX);

        invalidate();
    }

    private boolean hasTimes;
    private int leftTime;
    private int rightTime;
    private float totalDuration;

    /**
     * Set whenever a drag moves the thumb; it carries over across move events so that one seek is
     * sent on release, then it is cleared.
     */
    private boolean changed;

    private boolean drawableEnabled = true;
    // 左边最小x坐标
    private int minX = 0;
    // 右边时间的最右边的坐标
    private int maxX = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawSelectionMask(canvas, drawableEnabled);

        // Clamps run here as well as in dragTo, so draw-time state is kept inside the limits even
        // if fields were set elsewhere.
        if (leftX < minX) {
            leftX = minX;
        }

        // When the handles are closer than selectionMargin, the handle being dragged gives way:
        // code 3 pulls the left one back, code 4 pushes the right one out.
        if (leftX > rightX - selectionMargin) {
            if (touchArea == 3) {
                leftX = rightX - selectionMargin;
            }else if (touchArea == 4) {
                rightX = leftX + selectionMargin;
            }
        }

        if (rightX > maxX) {
            rightX = maxX;
        }

        // 绘制左边图片
        leftSlider.setBounds(leftX - sliderWidth, 0, leftX, areaHeight);
        leftSlider.draw(canvas);

        // 给进度条设置区域并且绘制
        frameDrawable.setBounds(progressX, 0, progressX + thumbWidth, areaHeight);
        frameDrawable.draw(canvas);
        // 给右边图片设置区域
        rightSlider.setBounds(rightX, 0, rightX + sliderWidth, areaHeight);
        rightSlider.draw(canvas);

        drawTimeLabels(canvas);
    }

    /**
     * 绘制选择区外两侧和选择区内的遮罩
     */
    private void drawSelectionMask(Canvas canvas, boolean drawableEnabled) {
        // The two outer strips run from the margins to the handles and the dim strip covers the
        // selection between them; when disabled, all three use the same paint.
        Rect rightRect = new Rect(rightX, 0, getWidth() - selectionMargin, areaHeight);
        Rect leftRect = new Rect(selectionMargin, 0, leftX - sliderWidth, areaHeight);
        Rect dimRect = new Rect(leftX, 0, rightX, areaHeight);

        //判断是否是enable，然后设置不同的颜色
        if (drawableEnabled) {
            canvas.drawRect(leftRect, selectedPaint);
            canvas.drawRect(rightRect, selectedPaint);
            canvas.drawRect(dimRect, dimPaint);
        } else {
            canvas.drawRect(leftRect, disabledPaint);
            canvas.drawRect(rightRect, disabledPaint);
            canvas.drawRect(dimRect, disabledPaint);
        }
    }

    /**
     * 绘制文字
     */
    private void drawTimeLabels(Canvas canvas) {
        if (!hasTimes) {
            return;
        }

        // Times are in milliseconds; integer division turns them into whole seconds before
        // formatting.
        String beginS = TimeUtil.formatDuration((int)(leftTime/1000));
        String endS = TimeUtil.formatDuration((int)(rightTime/1000));

        // The begin label's width is used as the width of both labels in every placement test
        // below.
        float beginTextSize = textPaint.measureText(beginS);

        // There are four placements: both labels under their handles when the selection is at
        // least two label widths wide; pinned to the right screen edge when the right handle is
        // near it; pinned to the left edge when the left handle is near it; otherwise outside each
        // handle.
        if (rightX - leftX > beginTextSize * 2) {
            canvas.drawText(beginS, leftX - sliderWidth,  areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
            canvas.drawText(endS,  rightX + sliderWidth - beginTextSize, areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
        } else if (DisplayUtils.getScreenWidth(getContext()) - rightX < beginTextSize) {
            if (DisplayUtils.getScreenWidth(getContext()) - leftX < beginTextSize + DisplayUtils.dpToPx(getContext(), 2)) {
                canvas.drawText(beginS,  DisplayUtils.getScreenWidth(getContext()) - beginTextSize * 2 - DisplayUtils.dpToPx(getContext(), 2), areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
            } else {
                canvas.drawText(beginS,  leftX - beginTextSize, areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
            }
            canvas.drawText(endS,  DisplayUtils.getScreenWidth(getContext()) - beginTextSize, areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
        } else if (leftX < beginTextSize) {
            canvas.drawText(beginS,  0, areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
            if (rightX < beginTextSize + DisplayUtils.dpToPx(getContext(), 2)) {
                canvas.drawText(endS,  beginTextSize + DisplayUtils.dpToPx(getContext(), 2), areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
            } else {
                canvas.drawText(endS, rightX, areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
            }
        } else {
            canvas.drawText(beginS,  leftX - beginTextSize, areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
            canvas.drawText(endS,  rightX, areaHeight + DisplayUtils.dpToPx(getContext(), textOffset), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean processed = true;

        switch (ev.getAction()) {
            // Only the down event runs hitTest; later events reuse the stored touchArea.
            case MotionEvent.ACTION_DOWN: {
                processed = handleTouchDown(ev.getX(), ev.getY());
            }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Release and cancel both finish the drag with sync true, so a pending thumb move
                // is sent as onSeekPosition before onSelectionChanged.
                dragTo((int) ev.getX(), true);
                if (dragListener != null) {
                    dragListener.onSelectionChanged();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
            }
                break;
            case MotionEvent.ACTION_MOVE: {
                // onSelectionChanged fires on every move event, before the handle positions are updated.
                if (dragListener != null) {
                    dragListener.onSelectionChanged();
                }
                processed = dragTo((int) ev.getX(), false);
                // While a drag is handled, the parent is told not to intercept, so a scrolling
                // container cannot take the gesture mid-drag.
                if (processed) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
                break;
            default:
                processed = false;
                break;
        }
        return processed;
    }

    /**
     * Region code from hitTest: 1 top edge and 2 bottom edge inside the selection, 3 left handle,
     * 4 right handle, 6 thumb, 5 the rest of the selection, -1 elsewhere.
     */
    private int touchArea;

    private boolean handleTouchDown(float x, float y) {
        touchArea = hitTest(x, y);

        // Only code 5 is refused; -1, 1 and 2 are still accepted, though dragTo moves nothing for
        // them.
        return touchArea != 5;
    }

    /**
     * Moves the element chosen at touch down, clamps it, updates the matching time and may drag
     * the thumb along. With sync true it reports the thumb's time, using the same scale as
     * setProgress.
     */
    private boolean dragTo(int x, boolean sync) {
        if (touchArea == 5) {
            return false;
        }

        if (touchArea == 3) {
            // 如果左滑块大于右滑块减去最小间距，赋值左滑块最大位置
            if (x > rightX - selectionMargin) {
                leftX = rightX - selectionMargin;
                // 如果左滑块小于最小x值，赋值左滑块最小位置
            } else if (x < minX) {
                leftX = minX;
            } else {
                leftX = x;
            }

            // 判断进度条赋值
            if (leftX >= progressX && leftX <= rightX - selectionMargin) {
                // A left handle passing the thumb pushes the thumb to the handle, so the thumb
                // never lies left of the selection.
                progressX = leftX;
                changed = true;
            }

            // 计算左时间
            leftTime = (int) ((leftX - minX) * totalDuration / (maxX - minX - thumbWidth));

        } else if (touchArea == 4) {
            // 如果右滑块小于左滑块加最小间距，赋值最小的x值
            if (x < leftX + selectionMargin) {
                rightX = leftX + selectionMargin;
                // 如果右滑块大于最大x值，赋值最大的x值
            } else if (x > maxX) {
                rightX = maxX;
            } else {
                rightX = x;
            }
            if (rightX <= progressX + thumbWidth && rightX >= leftX + selectionMargin) {
                // A right handle reaching the thumb's right edge pulls the thumb left by its width
                // so it stays inside.
                progressX = rightX - thumbWidth;
                changed = true;
            }

            // 计算右时间
            rightTime = (int) ((rightX - minX - thumbWidth) * totalDuration / (maxX - minX - thumbWidth));

        } else if (touchArea == 6) {
            // The thumb is kept between the handles, with its right edge no further than rightX.
            if (x < leftX) {
                progressX = leftX;
            } else if (x + thumbWidth > rightX) {
                progressX = rightX - thumbWidth;
            } else {
                progressX = x;
            }

            changed = true;
        }

        if (sync && changed) {
            changed = false;
            if (dragListener != null) {
                // Inverse of setProgress: thumb pixels back to time in the same units as
                // totalDuration.
                dragListener.onSeekPosition((progressX - minX) * totalDuration / (maxX - minX - thumbWidth));
            }
        }

        invalidate();

        return true;
    }

    /**
     * True when x lies strictly between x1 and x2 and y is within halfHeight of top, above or
     * below.
     */
    private static boolean isInsideBounds(float eventX, float eventY, float x1, float x2, float top, float halfHeight) {
        return eventX > x1 && eventX < x2 && Math.abs(eventY - top) <= halfHeight;
    }

    /**
     * Accepts x from 3 margins left to 2 margins right of the handle, favouring the outside of the
     * selection.
     */
    private static boolean isNearLeftHandle(float eventX, float eventY, float x, float top, float bottom, float margin) {
        // 触摸点在滑块左侧3倍margin以内、右侧2倍margin以内，且在上下范围内
        return -2 * margin < x - eventX && x - eventX < 3 * margin && eventY > top && eventY < bottom;
    }

    /**
     * Mirror of the left test: 2 margins left to 3 margins right of the handle.
     */
    private static boolean isNearRightHandle(float eventX, float eventY, float x, float top, float bottom, float margin) {
        // 触摸点在滑块右侧3倍margin以内、左侧2倍margin以内，且在上下范围内
        return -2 * margin < eventX - x && eventX - x < 3 * margin && eventY > top && eventY < bottom;
    }

    private static boolean isInsideRect(float eventX, float eventY, float x1, float top, float x2, float bottom) {
        return eventX > x1 && eventX < x2 && eventY > top && eventY < bottom;
    }

    /**
     * Same test as isNearRightHandle; hitTest uses it with thumbWidth as the margin around the
     * thumb's left edge.
     */
    private static boolean isNearHandle(float eventX, float eventY, float x, float top, float bottom, float margin) {
        return -2 * margin < eventX - x && eventX - x < 3 * margin && eventY > top && eventY < bottom;
    }

    /**
     * The locals minX and maxX hold the handle positions, not the field limits, and halfHeight is
     * the full areaHeight. The order of tests sets priority: edge strips, then the left handle,
     * the right handle, the thumb, and finally the inside of the selection.
     */
    private int hitTest(float x, float y) {
        final int minX = leftX;
        final int maxX = rightX;

        final int progressX = this.progressX;
        final int halfHeight = areaHeight;

        if (isInsideBounds(x, y, minX, maxX, 0, sliderWidth)) {
            return 1;
        } else if (isInsideBounds(x, y, minX, maxX, halfHeight, sliderWidth)) {
            return 2;
        } else if (isNearLeftHandle(x, y, minX, 0, halfHeight, sliderWidth)) {
            return 3;
        } else if (isNearRightHandle(x, y, maxX, 0, halfHeight, sliderWidth)) {
            return 4;
        } else if (isNearHandle(x, y, progressX, 0, halfHeight, thumbWidth)) {
            return 6;
        } else if (isInsideRect(x, y, minX, 0, maxX, halfHeight)) {
            return 5;
        } else {
            return -1;
        }
    }

    public void setOnDragSelectListener(OnDragSelectListener listener) {
        this.dragListener = listener;
    }
}

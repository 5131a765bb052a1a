/*
 * Hosts movable image stickers over a picture. Each sticker is an inflated content view that holds
 * a container with the image, plus a cancel handle and a scale handle, all placed by FrameLayout
 * margins. Dragging or pinching the container moves or resizes it through DecalViewTouchListener.
 * Dragging the scale handle resizes and rotates the container about its centre through
 * ScaleViewTouchListener, and clicking the cancel handle removes the sticker. Each content view
 * carries its position as an Integer tag; getIndex reads it from a handle's or container's parent,
 * every change is reported to OnPasterViewChangeListener by that index, and the tags are
 * renumbered after a delete.
 */
package com.pd.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pd.R;
import com.briralin.camera.ui.main.widget.FrameImageView;

/**
 * Registers itself as its own click listener, so a tap on the empty area reaches onClick with v ==
 * this; the cancel handles' clicks also come to onClick.
 */
public class PicStickerView extends FrameLayout implements View.OnClickListener{
    private static String TAG= PicStickerView.class.getName();
    /**
     * Image view of the sticker built most recently; addImageView_Bmp sets bitmaps on it, so with
     * several stickers it targets the last one created.
     */
    private FrameImageView mDecalImageView;
    /**
     * Next tag to assign. After a delete it equals the number of stickers left, and in
     * addImageView_Bmp a value above 0 means a sticker is already present.
     */
    private int imageCount = 0;


    /**
     * May be null. Moves and resizes still happen without it, but nothing is reported and cancel
     * clicks remove nothing.
     */
    private OnPasterViewChangeListener mChangeListener;
    public PicStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnClickListener(this);
    }

    public PicStickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds a sticker the same way addImageView does, but loads a Bitmap instead of a file path.
     */
    public void addImageView_Bmp(Bitmap bmp){
        // Only the first call builds a sticker. Later calls swap the bitmap in the same one until
        // a delete removes it and imageCount is 0 again.
        if(imageCount>0){
            mDecalImageView.setTrackedBitmap(bmp);
        }else{
            // Each new sticker gets its own listener instances, and each listener caches its own
            // layout params for these views.
            View content = View.inflate(getContext(), R.layout.pic_paster_view, null);
            RelativeLayout rlContainer = (RelativeLayout) content.findViewById(R.id.rl_decal_container);
            mDecalImageView = new FrameImageView(getContext(),null);
            mDecalImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageView imgCancel = (ImageView) content.findViewById(R.id.img_cancel_view);
            ImageView imgScale = (ImageView) content.findViewById(R.id.img_scale_view);
            rlContainer.addView(mDecalImageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            rlContainer.setOnTouchListener(new DecalViewTouchListener(imgCancel, imgScale));
            imgScale.setOnTouchListener(new ScaleViewTouchListener(rlContainer, imgCancel));
            imgCancel.setOnClickListener(this);
            this.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mDecalImageView.setTrackedBitmap(bmp);
            // The tag must be set before setImageParam, which finds the index through getIndex on
            // the scale handle, that is, through its parent's tag; with no tag the start report is
            // skipped.
            content.setTag(imageCount);
            setImageParam(rlContainer, imgCancel, imgScale);
            imageCount++;
        }
    }
    /**
     * Unlike the bitmap path, this always adds a new sticker, even when one exists.
     */
    public void addImageView(String imgPath) {
        View content = View.inflate(getContext(), R.layout.pic_paster_view, null);
        RelativeLayout rlContainer = (RelativeLayout) content.findViewById(R.id.rl_decal_container);
        mDecalImageView = new FrameImageView(getContext(),null);
        mDecalImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageView imgCancel = (ImageView) content.findViewById(R.id.img_cancel_view);
        ImageView imgScale = (ImageView) content.findViewById(R.id.img_scale_view);
        rlContainer.addView(mDecalImageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rlContainer.setOnTouchListener(new DecalViewTouchListener(imgCancel, imgScale));
        imgScale.setOnTouchListener(new ScaleViewTouchListener(rlContainer, imgCancel));
        imgCancel.setOnClickListener(this);
        this.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mDecalImageView.setImagePath(imgPath);
        content.setTag(imageCount);
        setImageParam(rlContainer, imgCancel, imgScale);
        // Each sticker takes the next index, and after a delete imageCount equals the number left,
        // so indices stay 0..n-1.
        imageCount++;
    }

    /**
     * Centres the container in this view, then centres the cancel handle on the container's
     * top-left corner and the scale handle on its bottom-right corner. Example: this view
     * 1000x800, container 400x300 and handles 60x60 give container margins (300,250), cancel
     * (270,220) and scale (670,520).
     */
    private void setImageParam(RelativeLayout rlContainer,
                                    ImageView imgCancel,
                                    ImageView imgScale){
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        // With no layout params on this view the placement is skipped and the sticker keeps the
        // margins from its layout file; the centre comes from the declared width and height, not
        // the measured size.
        if(lp!=null) {
            int centerX = lp.width / 2;
            int centerY = lp.height / 2;
            // LayoutParams here resolves to FrameLayout.LayoutParams, so these casts need the
            // container and handles to hold that type of params.
            LayoutParams param = (LayoutParams) rlContainer.getLayoutParams();
            param.leftMargin = centerX - param.width / 2;
            param.topMargin = centerY - param.height / 2;
            rlContainer.setLayoutParams(param);
            param = (LayoutParams) imgCancel.getLayoutParams();
            param.leftMargin = ((LayoutParams) rlContainer.getLayoutParams()).leftMargin - param.width / 2;
            param.topMargin = ((LayoutParams) rlContainer.getLayoutParams()).topMargin - param.height / 2;
            imgCancel.setLayoutParams(param);
            param = (LayoutParams) imgScale.getLayoutParams();
            param.leftMargin = ((LayoutParams) rlContainer.getLayoutParams()).leftMargin + ((LayoutParams) rlContainer.getLayoutParams()).width - param.width / 2;
            param.topMargin = ((LayoutParams) rlContainer.getLayoutParams()).topMargin + ((LayoutParams) rlContainer.getLayoutParams()).height - param.height / 2;
            imgScale.setLayoutParams(param);
        }
        // Reports the start state: onMove with the margins, then onChange with the layout width
        // and height and a rotation of 0.
        int index = getIndex(imgScale);
        if (index >= 0 && mChangeListener != null) {
            mChangeListener.onMove(index, ((LayoutParams) rlContainer.getLayoutParams()).leftMargin, ((LayoutParams) rlContainer.getLayoutParams()).topMargin);
            mChangeListener.onChange(index, ((LayoutParams) rlContainer.getLayoutParams()).width, ((LayoutParams) rlContainer.getLayoutParams()).height, 0);
        }
    }

    /**
     * Both overrides only defer to FrameLayout, which places each child from its margins.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onClick(View v) {

        // A tap on this view outside any sticker hides every sticker's frame and handles.
        if (v == this) {
            hideAllButton();
        } else if (v.getId() == R.id.img_cancel_view) {

            // The index is the tag of the cancel handle's parent, the sticker's content view.
            int index = getIndex(v);
            // Removal, onDelete and the renumbering happen only when the index resolves and a
            // listener is registered. The stickers left are numbered again in order, as the
            // listener's list shifts down.
            if (index >= 0 && mChangeListener != null) {
                // The view is removed before onDelete is called, so the listener hears of the
                // delete after the sticker is gone.
                removeChildView(v);
                mChangeListener.onDelete(index);
                // Only children with the content id are counted. Example: stickers tagged 0, 1 and
                // 2, delete 1, and the other two become 0 and 1, with imageCount 2.
                imageCount = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).getId() == R.id.content) getChildAt(i).setTag(imageCount++);
                }
            }
        }
    }

    /**
     * Acts only on children with the content id. It clears each frame background and makes both
     * handles INVISIBLE, so they keep their layout space.
     */
    private void hideAllButton() {

        for (int i = 0, count = getChildCount(); i < count; i++) {

            View sticker = getChildAt(i);
            if (null != sticker && sticker.getId() == R.id.content) {
                ((RelativeLayout) sticker.findViewById(R.id.rl_decal_container)).setBackground(null);
                ((ImageView) sticker.findViewById(R.id.img_cancel_view)).setVisibility(View.INVISIBLE);
                ((ImageView) sticker.findViewById(R.id.img_scale_view)).setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Restores the edit frame background and shows both handles on every sticker, not only the one
     * touched.
     */
    private void showAllButton() {

        for (int i = 0, count = getChildCount(); i < count; i++) {

            View sticker = getChildAt(i);
            if (null != sticker && sticker.getId() == R.id.content) {
                ((RelativeLayout) sticker.findViewById(R.id.rl_decal_container)).setBackgroundResource(R.drawable.widget_decal_edit_view_bg);
                ((ImageView) sticker.findViewById(R.id.img_cancel_view)).setVisibility(View.VISIBLE);
                ((ImageView) sticker.findViewById(R.id.img_scale_view)).setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Removes the whole sticker, the clicked handle's parent, from this view; nothing happens when
     * the parent is not a View.
     */
    private void removeChildView(View v) {
        if (v.getParent() instanceof View) {
            removeView((View) v.getParent());
        }
    }

    /**
     * Returns the Integer tag of v's parent, or -1 when the parent is not a View or its tag is not
     * an Integer; every caller skips the listener on -1.
     */
    private int getIndex(View v) {
        if (v.getParent() instanceof View) {
            View sticker = (View) v.getParent();
            if ((sticker.getTag() instanceof Integer)) {
                return ((Integer)sticker.getTag()).intValue();
            }
        }
        return -1;
    }

    public void setOnChangeListener(OnPasterViewChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    /**
     * Callbacks keyed by sticker index; width and height are pixels, and rotate is degrees as used
     * by View.setRotation.
     */
    public interface OnPasterViewChangeListener {
        public void onChange(int index,float width,float height,float rotate);
        public void onDelete(int index);
        public void onMove(int index,int x,int y);
    }


    /**
     * Attached to a sticker's container. A one-finger drag moves the container and both handles by
     * the same offset, and a pinch resizes the container about its centre.
     */
    public class DecalViewTouchListener implements OnTouchListener{
        private View cancelView;
        private View scaleView;
        private View containView;

        public DecalViewTouchListener(View cancelView, View scaleView) {
            this.cancelView = cancelView;
            this.scaleView = scaleView;
            // Each listener has its own detector, so each sticker tracks its own pinch state.
            mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }

        private Point startPoint;
        /**
         * Fetched on the first ACTION_DOWN and reused after that, so later changes are written
         * into the same objects; the start margins are read again on every ACTION_DOWN.
         */
        private FrameLayout.LayoutParams cancelParams;
        private FrameLayout.LayoutParams scaleParams;
        private FrameLayout.LayoutParams containerParams;
        private int startCancelLeftMargin;
        private int startCancelTopMargin;
        private int startScaleLeftMargin;
        private int startScaleTopMargin;
        private int startContainerLeftMargin;
        private int startContainerTopMargin;

        private ScaleGestureDetector mScaleDetector;
        /**
         * Set when a pinch begins and cleared only on ACTION_UP, so a finger still down after a
         * pinch cannot drag the sticker until all fingers lift.
         */
        private boolean mZooming = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            containView = v;
            // The detector sees each event before the switch, so onScaleBegin can set mZooming
            // before the same ACTION_MOVE is handled.
            mScaleDetector.onTouchEvent(event);
            // getAction is not masked, so a second pointer's down and up events match no case and
            // reach only the detector.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false on ACTION_DOWN declines the gesture, so the rest of its
                    // events do not arrive here.
                    if (cancelView == null || scaleView == null) {
                        return false;
                    }
                    // Raw screen coordinates keep the offset steady while the container moves
                    // under the finger.
                    startPoint = new Point((int) event.getRawX(), (int) event.getRawY());
                    if (cancelParams == null) {
                        cancelParams = (FrameLayout.LayoutParams) cancelView.getLayoutParams();
                    }
                    if (scaleParams == null) {
                        scaleParams = (FrameLayout.LayoutParams) scaleView.getLayoutParams();
                    }
                    if (containerParams == null) {
                        containerParams = (FrameLayout.LayoutParams) containView.getLayoutParams();
                    }

                    startCancelLeftMargin = cancelParams.leftMargin;
                    startCancelTopMargin = cancelParams.topMargin;
                    startScaleLeftMargin = scaleParams.leftMargin;
                    startScaleTopMargin = scaleParams.topMargin;
                    startContainerLeftMargin = containerParams.leftMargin;
                    startContainerTopMargin = containerParams.topMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mZooming) {
                        Point newPoint = new Point((int) event.getRawX(), (int) event.getRawY());
                        // Offsets are measured from the down point, not from the previous move.
                        // Example: down at raw x 500 and now at 540, a container left margin of
                        // 300 becomes 340 and cancel 270 becomes 310.
                        int deltaX = newPoint.x - startPoint.x;
                        int deltaY = newPoint.y - startPoint.y;
                        cancelParams.leftMargin = startCancelLeftMargin + deltaX;
                        cancelParams.topMargin = startCancelTopMargin + deltaY;
                        scaleParams.leftMargin = startScaleLeftMargin + deltaX;
                        scaleParams.topMargin = startScaleTopMargin + deltaY;
                        containerParams.leftMargin = startContainerLeftMargin + deltaX;
                        containerParams.topMargin = startContainerTopMargin + deltaY;
                        cancelView.setLayoutParams(cancelParams);
                        scaleView.setLayoutParams(scaleParams);
                        containView.setLayoutParams(containerParams);
                    }
                    break;
                // On release, when the index resolves and a listener is set, the handles of all
                // stickers are shown and the final margins, laid-out size and rotation are
                // reported.
                case MotionEvent.ACTION_UP:
                    mZooming = false;
                    int index = getIndex(containView);
                    if ((index >= 0) && (mChangeListener != null)) {
                        showAllButton();
                        mChangeListener.onMove(index, containerParams.leftMargin, containerParams.topMargin);
                        mChangeListener.onChange(index, containView.getWidth(), containView.getHeight(), containView.getRotation());
                    }
                    break;
            }
            return true;
        }

        /**
         * Applies the factor since the previous scale event to the current size, so factors
         * compound over one pinch.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mZooming = true;
                return super.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float ratio = detector.getScaleFactor();

                // Example: width 400 and factor 1.1 give 440; the left margin drops by 20 so the
                // centre stays, the cancel handle moves 20 left and the scale handle 20 right. The
                // same happens on the vertical axis.
                int newWidth = (int) (ratio * containerParams.width);
                int newHeight = (int) (ratio * containerParams.height);
                int newLeftMargin = containerParams.leftMargin - (newWidth - containerParams.width) / 2;
                int newTopMargin = containerParams.topMargin - (newHeight - containerParams.height) / 2;
                int newCancelLeftMargin = cancelParams.leftMargin - (newWidth - containerParams.width) / 2;
                int newCancelTopMargin = cancelParams.topMargin - (newHeight - containerParams.height) / 2;
                int newScaleLeftMargin = scaleParams.leftMargin + (newWidth - containerParams.width) / 2;
                int newScaleTopMargin = scaleParams.topMargin + (newHeight - containerParams.height) / 2;

                containerParams.leftMargin = newLeftMargin;
                containerParams.topMargin = newTopMargin;
                containerParams.width = newWidth;
                containerParams.height = newHeight;
                containView.setLayoutParams(containerParams);

                cancelParams.leftMargin = newCancelLeftMargin;
                cancelParams.topMargin = newCancelTopMargin;
                cancelView.setLayoutParams(cancelParams);

                scaleParams.leftMargin = newScaleLeftMargin;
                scaleParams.topMargin = newScaleTopMargin;
                scaleView.setLayoutParams(scaleParams);
                return true;
            }

            /**
             * mZooming is not cleared here; ACTION_UP clears it.
             */
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }
        }
    }


    /**
     * Attached to the scale handle. Dragging it scales the container by the ratio of the finger's
     * distance from the centre, rotates it by the angle swept around that centre, and then moves
     * both handles onto the rotated corners.
     */
    public class ScaleViewTouchListener implements OnTouchListener {
        private View container;
        private View cancelView;
        private LayoutParams containerParams;
        private LayoutParams cancelParams;
        private LayoutParams scaleParams;
        private Point mViewCenter;

        /**
         * All conversions between degrees and radians use this value.
         */
        private static final double PI = 3.14159265359;
        /**
         * -1 marks that no point has been accepted yet; ACTION_DOWN always overwrites these.
         */
        float lastX = -1;
        float lastY = -1;
        int lastPushBtnLeft;
        int lastPushBtnTop;
        int lastImgWidth;
        int lastImgHeight;
        int lastImgAngle;
        /**
         * Last swept angle, kept to choose 0 or 180 when acos yields NaN.
         */
        double lastComAngle;
        Point pushPoint;
        int pushImgWidth;
        int pushImgHeight;
        float ratio;
        int lastImgTop;
        int lastImgLeft;

        /**
         * Kept from the previous gesture until a move passes the 5 pixel threshold, and it is the
         * value ACTION_UP reports.
         */
        float angle;

        public ScaleViewTouchListener(View container, View cancelView) {
            this.container = container;
            this.cancelView = cancelView;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The mask strips the pointer index, so a second finger's down or up falls to default
            // and is ignored.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Everything is captured at press time, and each move works from these start
                    // values rather than from the previous move.
                    scaleParams = (LayoutParams) v.getLayoutParams();
                    cancelParams = (LayoutParams) cancelView.getLayoutParams();
                    containerParams = (LayoutParams) container.getLayoutParams();
                    // The touch point in the parent's margin coordinates: the handle's margins
                    // plus the touch offset inside the handle.
                    pushPoint = getPushPoint(scaleParams, event);
                    lastImgWidth = containerParams.width;// 读取原图片尺寸
                    lastImgHeight = containerParams.height;
                    lastImgLeft = containerParams.leftMargin;
                    lastImgTop = containerParams.topMargin;
                    lastImgAngle = (int) container.getRotation();// 获得原图片的旋转角度（要类型转换）
                    lastPushBtnLeft = scaleParams.leftMargin;// 缩放控制柄原points
                    lastPushBtnTop = scaleParams.topMargin;
                    pushImgWidth = scaleParams.width;
                    pushImgHeight = scaleParams.height;
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    refreshImageCenter();// 获得该控件原中心位置
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX();
                    float y = event.getRawY();
                    // A move under 5 pixels on both axes since the last accepted point is returned
                    // as unhandled and does not update lastX and lastY, so small moves add up
                    // until one passes 5.
                    if (lastX != -1 && Math.abs(x - lastX) < 5 && Math.abs(y - lastY) < 5) {
                        return false;
                    }
                    lastX = x;
                    lastY = y;
                    Point position_C_Buf = mViewCenter;// 控件中点==旋转缩放的中点，图形中心恒定
                    Point position_P_Buf = pushPoint;// 初始点击的点

                    Point pushPoint_buf = getPushPoint(scaleParams, event);// 获取控制柄移动后的点
                    float CP_lengthBuf = getDistance(position_C_Buf, position_P_Buf);
                    float CP1_lengthBuf = getDistance(position_C_Buf, pushPoint_buf);

                    // 计算点距离（计算的是控制柄移动后到图片中心的距离）
                    ratio = CP1_lengthBuf / CP_lengthBuf;// 缩放系数
                    // Scale is measured against the press-time size, not compounded. Example:
                    // centre (500,400) and press (700,550) are 250 apart; a finger at (740,580) is
                    // 300 away, so the ratio is 1.2, 400x300 becomes 480x360, and margins
                    // (300,250) become (260,220).
                    int newWidth = (int) (ratio * lastImgWidth);
                    int newHeight = (int) (ratio * lastImgHeight);
                    int newX = lastImgLeft - (newWidth - lastImgWidth) / 2;
                    int newY = lastImgTop - (newHeight - lastImgHeight) / 2;
                    // 更改图片大小
                    containerParams.leftMargin = lastImgLeft - (newWidth - lastImgWidth) / 2;
                    containerParams.topMargin = lastImgTop - (newHeight - lastImgHeight) / 2;
                    containerParams.width = newWidth;
                    containerParams.height = newHeight;
                    container.setLayoutParams(containerParams);

                    // Cosine of the angle between centre-to-press and centre-to-finger: the
                    // integer dot product divided by the product of the two rounded lengths.
                    double cosbuf = ((position_P_Buf.x - position_C_Buf.x) * (pushPoint_buf.x - position_C_Buf.x)
                            + (position_P_Buf.y - position_C_Buf.y) * (pushPoint_buf.y - position_C_Buf.y))
                            / (CP_lengthBuf * CP1_lengthBuf);
                    double comAngle = Math.acos(cosbuf) * 180.0 / PI;
                    // NaN arises when a length is 0, or when the quotient falls just outside
                    // -1..1, which the two-decimal truncation in getDistance can cause; whichever
                    // of 0 and 180 is nearer the last angle is used.
                    if(Double.isNaN(comAngle)){
                        if(lastComAngle>=90&&lastComAngle<=270){
                            comAngle = 180;
                        }else{
                            comAngle = 0;
                        }
                    }
                    // 像限的判断
                    else if ((pushPoint_buf.y - position_C_Buf.y) * (position_P_Buf.x - position_C_Buf.x) < (position_P_Buf.y - position_C_Buf.y)
                            * (pushPoint_buf.x - position_C_Buf.x)) {// 上下象限
                        // The test is a cross product sign; when the turn is counter-clockwise on
                        // screen the angle becomes 360 minus it. Example: press right of the
                        // centre and finger straight above give acos 90, then 270 here.
                        comAngle = 360 - comAngle;
                    }

                    lastComAngle = comAngle;
                    // 获取当前角度
                    angle = (float) (comAngle + lastImgAngle);// 要加上原来的角度
                    // Adds the press-time rotation and wraps. Example: a swept 270 on a sticker at
                    // 100 degrees gives 10.
                    angle = angle % 360;
                    container.setRotation(angle);
                    // 右下角旋转
                    Point rightPoint = new Point(newX + newWidth, newY
                            + newHeight);// 右下角原位置
                    // Corners come from the unrotated box at its new size and are turned about the
                    // fixed centre by the full angle, so the handles land on the rotated image's
                    // corners.
                    Point cancelPoint = getLTaAnglePoint(mViewCenter, new Point(newX, newY), angle);// 左上角点
                    // This local pushPoint shadows the field, so the press point used for later
                    // moves stays as it was captured on ACTION_DOWN.
                    Point pushPoint = getAnglePoint(mViewCenter, rightPoint, angle);// 旋转后的右下角点

                    // 根据旋转角度，重新确定旋转控制柄的位置控制柄位置
                    scaleParams.leftMargin = pushPoint.x - pushImgWidth / 2;
                    scaleParams.topMargin = pushPoint.y - pushImgHeight / 2;
                    // The scale handle is centred using its press-time layout size, while the
                    // cancel handle below uses its measured size.
                    v.setLayoutParams(scaleParams);

                    // 要将删除按钮也移动
                    cancelParams.leftMargin = cancelPoint.x - cancelView.getWidth() / 2;
                    cancelParams.topMargin = cancelPoint.y - cancelView.getHeight() / 2;
                    cancelView.setLayoutParams(cancelParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // Reports onChange before onMove, the reverse of setImageParam and of the drag
                    // release; the index comes from the scale handle's parent tag.
                    int index = getIndex(v);
                    if ((index >= 0) && (mChangeListener != null)) {
                        mChangeListener.onChange(index, containerParams.width, containerParams.height, angle);
                        mChangeListener.onMove(index, containerParams.leftMargin, containerParams.topMargin);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Centre of the container's laid-out bounds in its parent; a centred resize keeps it in
         * place, so it is read only at press time.
         */
        private void refreshImageCenter() {
            int x = container.getLeft() + container.getWidth() / 2;
            int y = container.getTop() + container.getHeight() / 2;
            mViewCenter = new Point(x, y);
        }

        private Point getPushPoint(LayoutParams LayoutParamsBuf, MotionEvent event) {
            return new Point(LayoutParamsBuf.leftMargin + (int) event.getX(), LayoutParamsBuf.topMargin + (int) event.getY());
        }

        /**
         * Euclidean distance truncated, not rounded, to two decimals. Example: points 1 apart on
         * each axis give sqrt 2, returned as 1.41.
         */
        private float getDistance(Point point1, Point point2) {
            double ComBuf;

            // 计算点距离
            ComBuf = Math.sqrt((float) ((point1.x - point2.x) * (point1.x - point2.x) + (point1.y - point2.y) * (point1.y - point2.y)));
            return (float) ((int) (ComBuf * 100.0)) / 100F;
        }

        /**
         * Rotates a point clockwise on screen by changeAngle degrees about the centre. acos of dx
         * over the length yields only 0..180 degrees, which matches the point's direction only at
         * or below the centre, as a bottom-right corner is. Example: centre (500,400), corner
         * (740,580) and 90 degrees give about (320,640).
         */
        private Point getAnglePoint(Point position_C_Buf, Point OldPoint, float changeAngle) {
            float lengthBuf;
            // 计算点距离
            lengthBuf = getDistance(position_C_Buf, OldPoint);
            double newAngle = changeAngle * PI / 180.0;
            double Cosb = Math.acos((OldPoint.x - position_C_Buf.x) / lengthBuf);

            int newX = (int) (position_C_Buf.x + lengthBuf * Math.cos(Cosb + newAngle));
            int newY = (int) (position_C_Buf.y + lengthBuf * Math.sin(Cosb + newAngle));
            return new Point(newX, newY);
        }

        /**
         * Same rotation for a point at or above the centre. The angle is taken from the
         * point-to-centre vector and the result is subtracted from the centre. Example: centre
         * (500,400), corner (260,220) and 0 degrees give back about (260,220).
         */
        private Point getLTaAnglePoint(Point position_C_Buf, Point OldLT_point, float changeAngle) {
            float lengthBuf;
            // 计算点距离
            lengthBuf = getDistance(position_C_Buf, OldLT_point);

            double newAngle = changeAngle * PI / 180.0;
            double Cosb = Math.acos(((position_C_Buf.x - OldLT_point.x) / lengthBuf));
            int newX = (int) (position_C_Buf.x - lengthBuf * Math.cos(Cosb + newAngle));
            int newY = (int) (position_C_Buf.y - lengthBuf * Math.sin(Cosb + newAngle));
            return new Point(newX, newY);
        }
    }


    /**
     * Mutable int pair in the parent's margin coordinates; an inner class of this view, separate
     * from android.graphics.Point.
     */
    public class Point{
        public int x;
        public int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}

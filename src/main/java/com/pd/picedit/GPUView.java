/*
 * A GLSurfaceView that previews a bitmap through a GPUImage filter and sizes itself to the
 * bitmap's aspect ratio inside the space it first measured. setImage hands the bitmap to the
 * view's own GPUImage and triggers a re-layout, and setFilter swaps the live filter and requests a
 * render. getbmp renders the current or a given bitmap through the last filter from setFilter,
 * using a separate GPUImage.
 */
package com.pd.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUView extends GLSurfaceView {

    private GPUImage mGPUImage;
    private GPUImageFilter mFilter;
    private GPUImageFilterShow filterShow;
    private Bitmap mCurrentBitmap;
    public Bitmap getbmp() {
        // A separate GPUImage renders the result without touching the one bound to this view.
        // mFilter is the last filter passed to setFilter, and it is null before any such call.
        GPUImage mGPUImage = new GPUImage(getContext());
        mGPUImage.setFilter(mFilter);
        return mGPUImage.getBitmapWithFilterApplied(mCurrentBitmap);

    }
    public Bitmap getbmp(Bitmap srnBmp) {
        GPUImage mGPUImage = new GPUImage(getContext());
        mGPUImage.setFilter(mFilter);
        return mGPUImage.getBitmapWithFilterApplied(srnBmp);

    }

    public GPUView(Context context) {
        super(context);
        init();
    }

    public GPUView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mGPUImage = new GPUImage(getContext());
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setGLSurfaceView(this);
        filterShow = new GPUImageFilterShow();
    }

    /**
     * Only the on-screen filter changes here. mFilter keeps the previous value, so getbmp still
     * applies that filter.
     */
    public void showUnfiltered() {
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setFilter(filterShow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until setImage gives a size, the normal measure applies. The surface size is recorded
        // once, on the first measure after an image is set, and is reused after that. For example,
        // a 1000x500 image (ratio 2.0) in a 1080x1920 space gives 1920*2 = 3840 > 1080, so the
        // view is 1080 wide and 1080/2 = 540 high.
        if (mPreviewWidth != 0 && mPreviewHeigh != 0) {
            if(mSurfaceWidth == 0||mSurfaceHeigh == 0){
                mSurfaceWidth  = MeasureSpec.getSize(widthMeasureSpec) ;
                mSurfaceHeigh  = MeasureSpec.getSize(heightMeasureSpec) ;
            }
            
            float Ppreview = (float)mPreviewWidth/ mPreviewHeigh;
            int ViewW ,ViewH;

            if (mSurfaceHeigh * Ppreview>mSurfaceWidth){
                ViewW =mSurfaceWidth;
                ViewH = Math.round((float) mSurfaceWidth / (float) Ppreview);
            }else{
                ViewH =mSurfaceHeigh;
                ViewW = Math.round((float) mSurfaceHeigh * (float) Ppreview); 
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(ViewW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ViewH, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
        mGPUImage.setFilter(mFilter);
        requestRender();
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    public void setImage(Bitmap bimg) {
        // The previous image is cleared first. Recording the new size and calling requestLayout
        // makes onMeasure fit the view to the new aspect ratio.
        mGPUImage.deleteImage();
        mPreviewWidth = bimg.getWidth(); 
        mPreviewHeigh =  bimg.getHeight();
        requestLayout();

        mGPUImage.setImage(bimg);
        mCurrentBitmap = bimg;
    }

    public void saveToPictures(String folderName, String fileName,
            GPUImage.OnPictureSavedListener listener) {
        mGPUImage.saveToPictures(folderName, fileName, listener);
    }

    private int mPreviewWidth = 0;
    private int mPreviewHeigh = 0;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeigh = 0;
}

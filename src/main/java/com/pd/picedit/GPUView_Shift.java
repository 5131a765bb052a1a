/*
 * Shows an image on this GL surface through a GPUImage, scaled with CENTER_INSIDE, and can size
 * itself to a fixed width-to-height ratio. Each constructor runs init, which binds the GPUImage to
 * the view. initShiftFilter installs the shift filter that setpos, setradius, setisradius and
 * setangle then forward to, while setFilter can replace it with any other filter. getbmp returns
 * the current image rendered through whichever filter was set last.
 */
package com.pd.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pd.util.filter.GPUImageFilterShift;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * GLSurfaceView that renders an image through a {@link GPUImageFilterShift}
 * and can keep a fixed aspect ratio.
 */
public class GPUView_Shift extends GLSurfaceView{
    
    private GPUImage mGPUImage;
    /**
     * Width divided by height; 0 means no ratio, so onMeasure uses the default measurement.
     */
    private float mRatio = 0.0f;
    private GPUImageFilter mFilter;
    /**
     * Stays null until initShiftFilter runs, so initShiftFilter must be called before setpos,
     * setradius, setisradius or setangle.
     */
    private GPUImageFilterShift shiftFilter;
    private Context cxt;

    public GPUView_Shift(Context context) {
        super(context);
        cxt = context;
        init();
    }

    public GPUView_Shift(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public Bitmap getbmp(){
        // Renders the loaded image through the active filter into a new bitmap, independent of the
        // on-screen size.
        return mGPUImage.getBitmapWithFilterApplied();
    }
    public void setpos(float[] pos){
        shiftFilter.setpos(pos);
    }
    public void setradius(float radius){
        shiftFilter.setradius(radius);
    }
    public void setisradius(float radius){
        shiftFilter.setisraidus(radius);
    }
    public void setangle(float angel){
        shiftFilter.setAngle(angel);
    }

    private void init() {
        mGPUImage = new GPUImage(getContext());
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setGLSurfaceView(this);

    }

    public void render(){
        mGPUImage.requestRender();
    }

    public void initShiftFilter(float angel, float[] pos, float radius, float isradius, float underradius, Context context ){
        // This replaces any filter given to setFilter, but mFilter is not updated, so getFilter
        // keeps returning the filter last passed to setFilter.
        shiftFilter = new GPUImageFilterShift(angel,pos,radius,isradius,underradius);
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImage.setFilter(shiftFilter);

    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRatio == 0.0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Fits the largest box of the ratio inside the offered size: ratio 1.5 with 300x400
            // gives 300/1.5 = 200 < 400, so 300x200; with 600x300, 400 is not < 300, so width =
            // round(300*1.5) = 450, giving 450x300.
            if (width / mRatio < height) {
                height = Math.round(width / mRatio);
            } else {
                width = Math.round(height * mRatio);
            }

            // EXACTLY specs make the parent accept the fitted size instead of stretching the view.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

    }

    public void setRatio(float ratio) {
        mRatio = ratio;
        // requestLayout re-runs onMeasure with the new ratio; requestRender then redraws at the
        // new size.
        requestLayout();
        requestRender();
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
        mGPUImage.setFilter(filter);
        requestRender();
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    public void setImage(final Bitmap bitmap) {
        // Only the Bitmap overload clears the previous image first; the Uri and File overloads
        // load over it.
        mGPUImage.deleteImage();
        mGPUImage.setImage(bitmap);
    }

    public void setImage(final Uri uri) {
        mGPUImage.setImage(uri);
    }

    public void setImage(final File file) {
        mGPUImage.setImage(file);
    }

    public void saveToPictures(final String folderName, final String fileName,
                               final GPUImage.OnPictureSavedListener listener) {
        mGPUImage.saveToPictures(folderName, fileName, listener);
    }
}

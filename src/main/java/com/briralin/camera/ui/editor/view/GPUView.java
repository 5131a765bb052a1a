/*
 * Shows a bitmap through a GPUImage filter pipeline that renders into this surface with
 * center-inside scaling. An optional width-to-height ratio makes onMeasure shrink one dimension so
 * the view fits that aspect. Filter and image setters hand off to the shared GPUImage instance,
 * and getbmp returns the image with the current filter applied.
 */
package com.briralin.camera.ui.editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUView extends GLSurfaceView {

  /**
   * filter
   */
  private GPUImageFilter filter;

  /**
   * renderstate
   */
  private RenderState renderState;

  /**
   * ratio
   */
  private float ratio = 0.0F;

  public GPUView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * gpu image
   */
  private GPUImage gpuImage;

  public Bitmap getbmp() {
   return gpuImage.getBitmapWithFilterApplied();
  }

  /**
   * 初始化
   */
  private void init() {
    gpuImage = new GPUImage(getContext());
    gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
    gpuImage.setGLSurfaceView(this);
    renderState = new RenderState();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (ratio == 0.0F) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      // Shrinks whichever side overflows. Example: ratio 1.5 in a 1080 by 1920 space gives 1080 /
      // 1.5 = 720 < 1920, so the height becomes 720.
      if ((float) width / ratio < height) {
        height = Math.round((float) width / ratio);
      } else {
        width = Math.round((float) height * ratio);
      }

      super.onMeasure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
  }

  public void setRatio(float ratio) {
    this.ratio = ratio;
    // The layout request makes onMeasure apply the new ratio; the render request redraws at the
    // new size.
    requestLayout();
    requestRender();
  }

  public void setFilter(GPUImageFilter filter) {
    this.filter = filter;
    gpuImage.setFilter(this.filter);
    requestRender();
  }

  /**
   * @return filter
   */
  public GPUImageFilter getFilter() {
    return filter;
  }

  public void setImage(Bitmap bitmap) {
    // The previous image is released before the new bitmap is loaded.
    gpuImage.deleteImage();
    gpuImage.setImage(bitmap);
  }

  public void setImage(Uri uri) {
    gpuImage.setImage(uri);
  }

  public void setImage(File file) {
    gpuImage.setImage(file);
  }
}

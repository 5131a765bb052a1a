/*
 * Shows a crop overlay over a caller's view group and reports the chosen rectangle. The chained
 * setters store the options, and then start inflates the crop layout, wires the cancel and ok
 * buttons and calls startCrop. startCrop shows the bitmap, waits on a background job until the
 * view has been centered on the handler's thread, then posts Cropper.crop to add a centered
 * default HighlightView. The ok button updates the shared PicUtil flags, sets the save label's
 * visibility and passes the crop rectangle to the CropListener. Both buttons then remove the
 * overlay.
 */
package com.pd.picedit.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.R;
import com.pd.util.PicUtil;

import java.util.concurrent.CountDownLatch;

public class PicCropper implements View.OnClickListener{
    /**
     * When both aspect values are nonzero, the default box and the HighlightView keep that ratio.
     * When either is zero, the box is free.
     */
    private int aspectX, aspectY;
    private int maxWidth, maxHeight;
    /**
     * Built with no Looper argument, so it binds to the thread that creates the PicCropper. Every
     * view change is posted here, so that thread must be the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Multiplies the width and height shown in the size label. It stays 0 until scale() is called.
     */
    private int scale;

    private RotateBitmap sourceBitmap;
    private HighlightView cropView;
    private MonitoredActivity mActivity;
    
    private PicCropper(Bitmap bitmap) {
        this.sourceBitmap = new RotateBitmap(bitmap, 0);
    }

    public static PicCropper of(Bitmap uri) {
        return new PicCropper(uri);
    }

    public PicCropper withAspect(int x, int y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public PicCropper asSquare() {
        aspectX = 1;
        aspectY = 1;
        return this;
    }

    public PicCropper scale(int scale) {
        this.scale = scale;
        return this;
    }

    public PicCropper withMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public PicCropper setListener(CropListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Stores its arguments before startCrop runs, because startCrop and the click handlers read
     * them. setListener must also come first, since both buttons call mListener directly.
     */
    public PicCropper start(MonitoredActivity activity,ViewGroup contentView,PicUtil gcapp) {
    	this.mActivity=activity;
    	this.mContentView=contentView;
    	this.gcapp=gcapp;
    	mView=LayoutInflater.from(activity).inflate(R.layout.view_crop_image, null);
    	// MATCH_PARENT lets the overlay cover the content view. Only onSaveClicked and cancel
    	// remove it.
    	contentView.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cropImageView = (CropImageView)mView.findViewById(R.id.crop_image);
        ivCancel=(ImageView)mView.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(this);
        ivOk=(ImageView)mView.findViewById(R.id.ivOk);
        ivOk.setOnClickListener(this);
        sizeView=(TextView)mView.findViewById(R.id.size);
        startCrop() ;
        return this;
    }

    private class Cropper {

        /**
         * Example: a 1000x600 image with aspect 16:9 gives min 600, then 480 wide. Because 16 > 9,
         * the height is 480*9/16 = 270. The box starts at x=(1000-480)/2=260 and
         * y=(600-270)/2=165.
         */
        private void makeDefault() {
            if (sourceBitmap == null) {
                return;
            }

            HighlightView hv = new HighlightView(cropImageView);
            final int width = sourceBitmap.getWidth();
            final int height = sourceBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // Make the default size about 4/5 of the width or height
            int cropWidth = Math.min(width, height);
            int cropHeight = cropWidth;

            // Images under 250 pixels on either side start with the full shorter side as the box.
            if (width >= 250 && height >= 250) {
                cropWidth = Math.min(width, height) * 4/5;
                cropHeight = cropWidth;
            }

            if (aspectX != 0 && aspectY != 0) {
                if (aspectX > aspectY) {
                    cropHeight = cropWidth * aspectY / aspectX;
                } else {
                    cropWidth = cropHeight * aspectX / aspectY;
                }
            }

            int x = (width - cropWidth) /2;
            int y = (height - cropHeight) /2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            // The last argument tells the highlight whether to lock the ratio.
            hv.setup( cropImageView.getUnrotatedMatrix(), imageRect, cropRect, aspectX != 0 && aspectY != 0);
            hv.setSizeChangeListener(new HighlightView.SizeChangeListener() {

				@Override
				public void changeSize(int width, int height) {
					// A 100x50 box with scale 2 displays "200*100".
					sizeView.setText(scale*width+"*"+scale*height);
				}
			});
            cropImageView.add(hv);
        }

        public void crop() {
            // Posted so that the view changes run on the handler's thread.
            handler.post(new Runnable() {
                public void run() {
                    makeDefault();
                    cropImageView.invalidate();
                    // cropView, which onSaveClicked reads, is set only when exactly one highlight
                    // exists.
                    if (cropImageView.highlightViews.size() == 1) {
                        cropView = cropImageView.highlightViews.get(0);
                        cropView.setFocus(true);
                    }
                }
            });
        }
    }
    
    
    private void startCrop() {
        // If the activity is finishing, the overlay stays up with no image or box.
        if (mActivity.isFinishing()) {
            return;
        }
        cropImageView.setImageRotateBitmapResetBase(sourceBitmap, true);
        CropUtil.startBackgroundJob(mActivity, new Runnable() {
            public void run() {
                // The latch holds the background thread until center() has run. Only then is crop
                // posted, so the default box is built against the centered image.
                final CountDownLatch latch = new CountDownLatch(1);
                handler.post(new Runnable() {
                    public void run() {
                        if (cropImageView.getScale() == 1F) {
                        	cropImageView.center();
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // The interruption is rethrown unchecked, which ends the background job.
                    throw new RuntimeException(e);
                }
                new Cropper().crop();
            }
        }, handler);
    }
    
    private View mView;
    private ViewGroup mContentView;
    private CropImageView cropImageView;
    private ImageView ivCancel;
    private ImageView ivOk;
    private CropListener mListener;
    private void onSaveClicked() {
        Rect r = cropView.getScaledCropRect(1.0F);
        int width = r.width();
        int height = r.height();

        mListener.onSave(r.left, r.top, width, height);
        // The overlay is removed only after the listener has returned. cancel uses the opposite
        // order.
        mContentView.removeView(mView);
    }
    
    public void cancel(){
    	mContentView.removeView(mView);
    	mListener.onCancel();
    }
    public interface CropListener{
    	public void onSave(int left, int top, int width, int height);

		public void onCancel();
    }

	private TextView sizeView;
	private PicUtil gcapp;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivCancel:
			cancel();
			break;
		case R.id.ivOk:
			// setAdjusted runs first, so isEdited is always true on the next line and the save
			// label always becomes VISIBLE.
			gcapp.setAdjusted();
			mContentView.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited()?View.VISIBLE:View.INVISIBLE);
			onSaveClicked();
			break;

		default:
			break;
		}
	}
}

/*
 * Shows images in a GIF-capable image view and keeps every bitmap it has shown in a list. These
 * bitmaps are recycled together when a new file is loaded, when recycleBitmaps is called, or when
 * the view leaves the window.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import pl.droidsonroids.gif.GifImageView;

import java.util.ArrayList;

public class FrameImageView extends GifImageView {

    /**
     * Holds each bitmap set through either setter until recycleBitmaps recycles and clears them
     * all.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public FrameImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * A null bitmap is ignored. Bitmaps added earlier are not recycled here, so they stay in the
     * list until recycleBitmaps runs.
     */
    public void setTrackedBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                bitmaps.add(bitmap);
                this.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {

        }
    }

    public void setImagePath(String path) {
        try {
            if (path != null) {
                // The previous bitmaps are freed before decoding, so the new decode has that
                // memory available. If decodeFile returns null, the null is stored and later
                // skipped by the check in recycleBitmaps.
                recycleBitmaps();
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                bitmaps.add(bitmap);
                this.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
            // The bitmaps shown until now are recycled already.
            this.setImageBitmap(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmaps are recycled once the view is detached, after the superclass has handled
        // detaching.
        recycleBitmaps();
    }

    public void recycleBitmaps() {
        for (int i = bitmaps.size() - 1; i >= 0; i--) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        bitmaps.clear();
    }
}

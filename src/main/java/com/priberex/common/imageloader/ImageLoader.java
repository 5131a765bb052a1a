/*
 * Static helpers over Glide for showing images in views and fetching bitmaps synchronously. init
 * registers the OkHttp-backed loader for CameraUrl models; getBitmap goes through that loader,
 * while String URIs use Glide's own loaders. The display methods skip work for a finishing
 * Activity, use one drawable for both placeholder and error, report the outcome to an optional
 * ImageLoadCallback, and then apply ImageLoadOptions. displaySourceCache keeps the original
 * download on disk.
 */
package com.priberex.common.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class ImageLoader {

    private static String filePrefix = "file://";

    public static void init(final Context context) {
        // Must run before getBitmap for CameraUrl loads to use OkHttpStreamFetcher with its
        // retries; String loads are not affected.
        Glide.get(context).register(CameraUrl.class, InputStream.class, new OkHttpGlideLoaderFactory());
    }


    /**
     * Shorthand with no callback and no options, so the default crossFade is applied.
     */
    public static void display(Context context, String uri, ImageView image, int defaultResId) {

        display(context, uri, image, defaultResId, null, null);
    }

    public static void display(Context context,
                          String uri, final ImageView image,
                          final int defaultResId, ImageLoadOptions options) {
        display(context, uri, image, defaultResId, null, options);
    }

    public static void display(Context context,
                          String uri, final ImageView image,
                                   final int defaultResId, final ImageLoadCallback callback, ImageLoadOptions options) {
        // A finishing Activity gets no load and no callback at all.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        DrawableRequestBuilder<String> builder = Glide.with(context)
                .load(uri)
                .placeholder(defaultResId)
                .error(defaultResId)
                .crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                                               Target<GlideDrawable> target,
                                               boolean isFirstResource) {

                        if (callback != null) {
                            callback.onFailure();
                        }
                        // Returning false lets Glide go on to put the error drawable into the
                        // view; the callback is only informed.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource,
                                                   String model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {

                        if (callback != null) {
                            callback.onSuccess();
                        }

                        // Returning false lets Glide set the drawable on the view as usual.
                        return false;
                    }
                });

        if (options != null) {
            if (options.skipCache) {
                // Disables both the memory and the disk cache for this load.
                builder = builder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            // Both sides must be positive, so setSize(200, 0) leaves the size to the view.
            if (options.width >  0 && options.height >  0) {
                builder.override(options.width, options.height);
            }
            if (!options.noAnimation) {
                builder.crossFade();
            }
            if (options.centerCrop) {
                builder.centerCrop();
            }
            // When both flags are set, fitCenter is applied after centerCrop.
            if (options.fitCenter) {
                builder.fitCenter();
            }
        } else {
            // With no options, the load fades in.
            builder.crossFade();
        }

        // Starts the load bound to this view; Glide clears any earlier request on the same view.
        builder.into(image);
    }

    public static void displaySourceCache(Context context,
                                   String uri, final ImageView image,
                                   final int defaultResId, ImageLoadOptions options) {
        // Shorthand without a callback.
        displaySourceCacheWithCallback(context, uri, image, defaultResId, null, options);
    }

    public static void displaySourceCacheWithCallback(Context context,
                                                      String uri, final ImageView image,
                                                      final int defaultResId, final ImageLoadCallback callback, ImageLoadOptions options) {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        DrawableRequestBuilder<String> builder = Glide.with(context)
                .load(uri)
                .placeholder(defaultResId)
                .error(defaultResId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)

                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                                               Target<GlideDrawable> target,
                                               boolean isFirstResource) {

                        if (callback != null) {
                            callback.onFailure();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource,
                                                   String model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {

                        if (callback != null) {
                            callback.onSuccess();
                        }

                        return false;
                    }
                });

        if (options != null) {
            if (options.skipCache) {
                // skipCache replaces the SOURCE disk strategy with NONE.
                builder = builder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            if (options.width >  0 && options.height >  0) {
                builder.override(options.width, options.height);
            }
            if (!options.noAnimation) {
                builder.crossFade();
            }
            // fitCenter is not applied on this path; only centerCrop is honoured.
            if (options.centerCrop) {
                builder.centerCrop();
            }
        } else {
            builder.crossFade();
        }

        builder.into(image);
    }

    public static void displayLocalFile(Context context,
                          String filePath, final ImageView image,
                          final int defaultResId, ImageLoadOptions options) {

        display(context, filePrefix + filePath, image, defaultResId, options);
    }


    public static Bitmap getBitmap(Context context, String url) {
        // SIZE_ORIGINAL asks Glide for the image at its own dimensions.
        return getBitmap(context, url, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    /**
     * Get bitmap from glide synchronously
     */
    public static Bitmap getBitmap(Context context, String url, int width, int height) {
        // Loads through CameraUrl and so through the OkHttp fetcher with retries; with both caches
        // off, each call downloads again. It blocks the calling thread and returns null on
        // interruption or load failure.
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(context)
                    .load(new CameraUrl(url))
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .into(width, height)
                    .get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap getBitmapDirect(Context context, String url) {
        return getBitmapDirect(context, url, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    /**
     * Same caching and null rules as getBitmap, but the String model goes through Glide's default
     * loaders, not OkHttpStreamFetcher.
     */
    public static Bitmap getBitmapDirect(Context context, String url, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .into(width, height)
                    .get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Per-load settings built with create() and chained setters; unset flags stay false and width
     * and height stay 0, which means no override.
     */
    public static class ImageLoadOptions {
        private boolean noAnimation;
        private boolean skipCache;
        private boolean centerCrop;
        private boolean fitCenter;
        private int width;
        private int height;

        private ImageLoadOptions() {
            noAnimation = false;
        }

        public static ImageLoadOptions create() {
            return new ImageLoadOptions();
        }

        public ImageLoadOptions setCenterCrop(boolean centerCrop) {
            this.centerCrop = centerCrop;
            return this;
        }

        /**
         * Sets fitCenter; only display reads it, while the displaySourceCache variants ignore it.
         */
        public ImageLoadOptions setFitCenter(boolean centerCrop) {
            this.fitCenter = centerCrop;
            return this;
        }

        public ImageLoadOptions setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }
    }

    /**
     * Called from Glide's request listener once per outcome; neither method runs if the Activity
     * was finishing.
     */
    public interface ImageLoadCallback {
        void onSuccess();

        void onFailure();
    }
}

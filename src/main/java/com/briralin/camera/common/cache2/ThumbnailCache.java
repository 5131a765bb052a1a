/*
 * Loads thumbnail bitmaps for ImageViews by a long key through three tiers: an in-memory LruCache,
 * DiskBitmapCache, and finally decoding the source path with ImageLoader. loadThumbnail answers
 * memory hits at once on the caller's thread. Otherwise it queues a ThumbLoadTask in pendingTasks
 * and makes sure a ThumbLoadThread is draining the queue. That thread ends when the queue runs
 * dry, and the next enqueue starts another one. A task is worked only while its ImageView's
 * R.integer.camera_imageview_key tag still equals the task key, so views rebound to another item
 * are skipped. Decoded results go to both caches and to the task's listener. All state is static
 * and shared by every caller.
 */
package com.briralin.camera.common.cache2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.priberex.common.imageloader.ImageLoader;
import com.briralin.camera.R;
import com.briralin.camera.common.cache.DiskBitmapCache;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.MediaThumbnailUtils;
import com.briralin.camera.common.video.combine.ImageEffects;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.main.StoragePaths;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

public class ThumbnailCache {
    /**
     * bitmap is null when decoding fails. For queued tasks the call comes from the loader thread,
     * not the UI thread. For memory hits it runs on the thread that called loadThumbnail.
     */
    public interface ThumbLoadListener {
        void onThumbLoaded(Bitmap bitmap, long key, String path, ImageView imageView);
    }

    /**
     * Drains pendingTasks one task at a time until takeTask finds the queue empty or requestStop
     * is called.
     */
    private static class ThumbLoadThread extends Thread {
        public ThumbLoadThread() {
            super.setName("ThumbLoadThread");
            stopped = false;
        }

        /**
         * The run loop only checks the flag between tasks, so a task already in progress still
         * completes.
         */
        private void requestStop() {
            stopped = true;
        }

        private ThumbLoadTask takeTask() {
            ThumbLoadTask itask = null;
            synchronized (pendingTasks) {
                if (pendingTasks != null && pendingTasks.size() > 0) {
                    itask = pendingTasks.poll();
                } else {
                    // Decided under the lock loadThumbnail adds under: a task added after this starts a new thread.
                    stopped = true;
                }
            }
            return itask;
        }

        @Override
        public void run() {
            super.run();
            while (!stopped) {
                try {
                    ThumbLoadTask itask = takeTask();
                    if (itask != null) {
                        // Skips tasks whose view was collected or now carries another key. The tag
                        // must be stored as a Long, because Long.equals on the boxed key is false
                        // for an Integer tag.
                        if (itask.getImageView() != null && itask.getImageView().getTag(R.integer.camera_imageview_key).equals(itask.key)) {
                            // Second tier: a disk hit skips decoding entirely.
                            Bitmap bitmap = loadFromDisk(itask.key);
                            if (bitmap == null || bitmap.isRecycled()) {
                                // Checked again because the disk read takes time and the view may
                                // have been rebound meanwhile.
                                if (itask.getImageView() != null && itask.getImageView().getTag(R.integer.camera_imageview_key).equals(itask.key)) {

                                    // For image content URIs, a bounds-only decode reads the size
                                    // without pixels. The ratio then doubles until both sides fit
                                    // the thumb bounds. For example, a 4000×3000 source with
                                    // bounds of 400×300 stops at ratio 16, giving a 250×187
                                    // request.
                                    if (itask.path.startsWith("content://") && itask.path.contains("image")) {
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(FileUtils.getPathFromUri(CameraApplication.getInstance()
                                                .getApplicationContext(), Uri.parse(itask.path)), opts);
                                        int mOutWidth = opts.outWidth;
                                        int mOutHeight = opts.outHeight;
                                        int ratio = 1;
                                        while (mOutHeight / ratio > MediaThumbnailUtils.thumbHeight
                                                || mOutWidth / ratio > MediaThumbnailUtils.thumbWidth) {
                                            ratio *= 2;
                                        }
                                        bitmap = ImageLoader.getBitmapDirect(CameraApplication
                                                .getInstance().getApplicationContext(), itask.path, mOutWidth / ratio,
                                                mOutHeight / ratio);
                                    } else if (itask.path.startsWith(SettingsManager.getDcimUrl())) {
                                        // Paths under the camera's DCIM URL go through getBitmap;
                                        // every other path goes through getBitmapDirect.
                                        bitmap = ImageLoader.getBitmap(CameraApplication.getInstance()
                                                .getApplicationContext(), itask.path);
                                    } else {
                                        bitmap = ImageLoader.getBitmapDirect(CameraApplication.getInstance()
                                                .getApplicationContext(), itask.path);
                                    }

                                    if (bitmap != null) {
                                        // Only portrait bitmaps enter this branch. If one exceeds
                                        // the thumb bounds, it is scaled so its height equals
                                        // thumbHeight, keeping the aspect ratio. For example,
                                        // 1080×1920 with a thumbHeight of 320 becomes 180×320.
                                        if (bitmap.getWidth() < bitmap.getHeight()) {
                                            int width = bitmap.getWidth();
                                            int height = bitmap.getHeight();

                                            if (width > MediaThumbnailUtils.thumbWidth
                                                    || height > MediaThumbnailUtils.thumbHeight) {
                                                if (width > height) {
                                                    height = height * MediaThumbnailUtils.thumbWidth / width;
                                                    width = MediaThumbnailUtils.thumbWidth;
                                                } else {
                                                    width = width * MediaThumbnailUtils.thumbHeight / height;
                                                    height = MediaThumbnailUtils.thumbHeight;
                                                }

                                                try {
                                                    // createScaledBitmap may return the same instance,
                                                    // so the source is recycled only when a new bitmap
                                                    // came back. On OutOfMemoryError the unscaled bitmap
                                                    // is kept.
                                                    Bitmap temp = Bitmap
                                                            .createScaledBitmap(bitmap, width, height, false);
                                                    if (temp != bitmap) {
                                                        bitmap.recycle();
                                                    }
                                                    bitmap = temp;
                                                } catch (OutOfMemoryError e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // processPortrait's result replaces the bitmap only
                                            // when it is non-null and a different object, and only
                                            // then is the old one recycled.
                                            Bitmap bmp = ImageEffects.processPortrait(bitmap,
                                                    StoragePaths.previewHeight);
                                            if (bmp != null && bmp != bitmap) {
                                                bitmap.recycle();
                                                bitmap = bmp;
                                            }
                                        }

                                        // Applies to every decoded bitmap: anything wider than
                                        // previewWidth is scaled down to that width.
                                        if (bitmap.getWidth() > StoragePaths.previewWidth) {
                                            Bitmap bmp = MediaThumbnailUtils.scaleBitmapToWidth(bitmap,
                                                    StoragePaths.previewWidth);
                                            if (bmp != bitmap) {
                                                bitmap.recycle();
                                                bitmap = bmp;
                                            }
                                        }

                                        // Both tiers are filled, so a later request after memory
                                        // eviction is served from disk without decoding.
                                        putToMemory(itask.key, bitmap);
                                        saveBitmap(itask.key, bitmap);

                                        if (itask.listener != null) {
                                            itask.listener.onThumbLoaded(bitmap, itask.key, itask.path,
                                                    itask.getImageView());
                                        }
                                        AppLogger.logDebugWithTag("debug_file", "Thumbnail load complete, "
                                                + itask.path);
                                    } else {
                                        // Nothing is cached on failure, so the next request for
                                        // this key tries decoding again.
                                        AppLogger.logDebugWithTag("debug_file", "Thumbnail load failed, "
                                                + itask.path);
                                        if (itask.listener != null) {
                                            itask.listener.onThumbLoaded(null, itask.key, itask.path,
                                                    itask.getImageView());
                                        }
                                    }
                                }
                            } else {
                                // A disk hit is only promoted to memory; it is not rewritten to
                                // disk.
                                AppLogger.logDebugWithTag("debug_file", "Thumbnail load complete, "
                                        + itask.path);
                                putToMemory(itask.key, bitmap);
                                if (itask.listener != null) {
                                    itask.listener.onThumbLoaded(bitmap, itask.key, itask.path,
                                            itask.getImageView());
                                }
                            }
                        }
                    } else {
                        stopped = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Volatile because cancelAll and startLoadThread read and write it from other threads.
         */
        private volatile boolean stopped;
    }

    /**
     * Holds the ImageView weakly, so a queued task does not keep a discarded view alive;
     * getImageView returns null once the view is collected.
     */
    static class ThumbLoadTask {
        ThumbLoadTask(long key, String path, ImageView imageView, ThumbLoadListener listener) {
            this.key = key;
            this.path = path;
            imageRef = new WeakReference<ImageView>(imageView);
            this.listener = listener;
        }

        public ImageView getImageView() {
            return imageRef.get();
        }

        public long key;
        public String path;
        private WeakReference<ImageView> imageRef;
        private ThumbLoadListener listener;

        @Override
        public int hashCode() {
            // Mixes the reference object, the key truncated to int, and the path.
            int hash = 31 + imageRef.hashCode();
            hash = hash * 31 + (int) key;
            hash = hash * 31 + path.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof ThumbLoadTask))
                return false;
            ThumbLoadTask other = (ThumbLoadTask) obj;
            if (imageRef != other.imageRef)
                return false;
            if (listener != other.listener)
                return false;
            if (key != other.key)
                return false;
            if (!TextUtils.equals(path, other.path))
                return false;
            return true;
        }
    }

    /**
     * sizeOf counts row bytes times height, so the 15728640 limit is a byte budget of 15 MiB.
     * Least recently used bitmaps are evicted past it. Evicted bitmaps are not recycled here.
     */
    private static LruCache<Long, Bitmap> memoryCache = new LruCache<Long, Bitmap>(15728640) {
        @Override
        protected int sizeOf(Long key, Bitmap bitmap) {
            return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
        }

        @Override
        protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    };

    private static ThumbLoadThread loadThread;
    /**
     * Created lazily on the first enqueue. It stays null until then, which is why cancelAll and
     * the rebound-view path check it.
     */
    private static LinkedBlockingQueue<ThumbLoadTask> pendingTasks;

    /**
     * Empties only the memory tier; disk entries stay.
     */
    public static void clearMemoryCache() {
        AppLogger.logDebugWithTag("debug_album", "clear memory cache");
        synchronized (memoryCache) {
            memoryCache.evictAll();
        }
    }

    /**
     * Despite the name, this also deletes the key's disk entry, so the next load decodes from the
     * source again.
     */
    public static void removeFromMemory(long key) {
        AppLogger.logDebugWithTag("debug_album", "remove bitmap to memory, key:" + key);
        synchronized (memoryCache) {
            memoryCache.remove(key);
        }
        DiskBitmapCache.getInstance().removeBitmap(key, 1001);
    }

    public static void putToMemory(long key, Bitmap bitmap) {
        AppLogger.logDebugWithTag("debug_album", "put bitmap to memory, key:" + key + ", bitmap:" + bitmap);
        synchronized (memoryCache) {
            // Replaces any bitmap already stored under the key.
            memoryCache.put(key, bitmap);
        }
    }

    public static void saveBitmap(long key, Bitmap bitmap) {
        DiskBitmapCache.getInstance().putBitmap(key, 1001, bitmap);
    }

    public static Bitmap getFromMemory(long key) {
        AppLogger.logDebugWithTag("debug_album", "get bitmap from memory, key:" + key);
        synchronized (memoryCache) {
            // Returns null on a miss; a hit also marks the entry as recently used.
            return memoryCache.get(key);
        }
    }

    public static Bitmap loadFromDisk(long key) {
        // Returns whatever DiskBitmapCache holds for this key. saveBitmap and removeFromMemory
        // pass the same second argument, so all three address the same entry.
        return DiskBitmapCache.getInstance().getBitmap(key, 1001);
    }

    public static void loadThumbnail(long key, String path, ImageView imageView, int placeholderId,
                                     boolean showPlaceholder, ThumbLoadListener listener) {
        // The view must already be tagged with this key. If it is not, no task is queued, but a
        // thread is still started so tasks queued earlier get worked.
        if (!imageView.getTag(R.integer.camera_imageview_key).equals(key)) {
            // 视图已绑定其他条目时不加入任务，只确保加载线程在运行
            if (pendingTasks != null) {
                startLoadThread();
            }
            return;
        }

        // A recycled memory hit counts as a miss and falls through to the queue.
        Bitmap temp = getFromMemory(key);
        if (temp != null && !temp.isRecycled()) {
            if (listener != null) {
                listener.onThumbLoaded(temp, key, path, imageView);
            } else {
                imageView.setImageBitmap(temp);
            }
            return;
        }

        if (showPlaceholder) {
            // The placeholder is only set on a memory miss, so hits never flash it.
            imageView.setImageResource(placeholderId);
        }

        ThumbLoadTask itask = new ThumbLoadTask(key, path, imageView, listener);

        if (pendingTasks == null) {
            pendingTasks = new LinkedBlockingQueue<>();
        }

        // Adding and starting the thread under the same lock that takeTask uses means a task
        // cannot be queued unseen while a thread decides to stop.
        synchronized (pendingTasks) {
            if (pendingTasks != null && !pendingTasks.contains(itask)) {
                pendingTasks.add(itask);
            }
            startLoadThread();
        }
    }

    /**
     * Sets the stop flag first and then empties the queue. The task in progress still finishes.
     * Because stopped is now true, the next loadThumbnail starts a fresh thread.
     */
    public static void cancelAll() {
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.requestStop();
        }
        if (pendingTasks != null) {
            synchronized (pendingTasks) {
                pendingTasks.clear();
            }
        }
    }

    /** A thread that is stopping takes no more tasks, so a new one is started. */
    private static synchronized void startLoadThread() {
        // Static synchronized, so concurrent callers cannot both create a thread.
        if (loadThread == null || !loadThread.isAlive() || loadThread.stopped) {
            loadThread = new ThumbLoadThread();
            loadThread.start();
        }
    }
}

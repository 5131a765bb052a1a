/*
 * Fetches the duration and resolution of camera videos by asking the camera for file info, and
 * caches the results by file id. loadMetadata answers from the cache on the caller's thread or
 * queues a task on a single worker thread. The task sends the request and polls until onReply or
 * onError stores the result in shared fields, then passes it to the listener on the worker thread.
 * Since the worker runs one task at a time, only one task waits on those shared fields at once.
 */
package com.briralin.camera.common.utils;

import android.app.ActivityManager;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.module.FileItem;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class VideoMetadataLoader implements CameraMessageListener {
    private static VideoMetadataLoader instance;
    private ExecutorService executor;  

    /**
     * Holds up to 800 entries, each counting as one, keyed by the file's stable id.
     */
    private LruCache<Long, VideoMetadata> metadataCache=new LruCache<Long, VideoMetadata>(800);
    private VideoMetadata currentMetadata;
    /**
     * Set by the reply callbacks or the skipped-send path and polled by the worker; it is volatile
     * so the worker sees the change.
     */
    private volatile boolean metadataReady;

    public static interface MetadataListener {
        public void onLoadStarted(long id, View view);
        public void onMetadataLoaded(long id, View view, VideoMetadata metadata);
        public void onLoadFailed(long id, View view);
    }

    public class VideoMetadata{
        public int duration;
        public int height;
        public int width;
        public VideoMetadata(int duration, int width,int height) {
            this.duration = duration;
            this.height = height;
            this.width = width;
        }
    }

    private VideoMetadataLoader() {
        initExecutor();
    }

    private void initExecutor() {
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CameraVideoMetadataLoader"));
    }

    public static VideoMetadataLoader getInstance() {
        if (instance == null) {
            synchronized (VideoMetadataLoader.class) {
                if (instance == null) {
                    instance = new VideoMetadataLoader();
                }
            }
        }
        return instance;
    }

    public void shutdown() {
        if(executor!=null && !executor.isShutdown()){
            executor.shutdownNow();
        }
    }

    public void loadMetadata(FileItem item, TextView v, MetadataListener listener) {
        long id=item.getStableId();
        String filePath=item.getPath();
        VideoMetadata metadata= metadataCache.get(id);
        if(metadata!=null) {
            listener.onMetadataLoaded(id, v, metadata);
        } else {
            // Only normal and time-lapse videos are requested; any other item gets no listener
            // call at all.
            if(item.getMediaType().equals(FileItem.MediaType.NORMAL_VIDEO)||item.getMediaType().equals(FileItem.MediaType.TIMELAPASE_VIDEO)){
                MetadataLoadTask task = new MetadataLoadTask(id,filePath, v, listener);
                // A shut-down executor accepts no tasks, so a fresh one is created before
                // queueing.
                if(executor.isShutdown()){
                    initExecutor();
                }
                executor.execute(task);
            }
        }
    }

    class MetadataLoadTask implements Runnable
    {
        private final WeakReference<TextView> viewRef;
        private final long fileId;
        private final String filePath;
        private final MetadataListener listener;

        public MetadataLoadTask(long fileId, String filePath, TextView v, MetadataListener listener) {
            this.fileId=fileId;
            this.filePath = filePath;
            this.viewRef = new WeakReference<TextView>(v);
            this.listener = listener;
        }

        @Override
        public void run() {
            // Cleared before sending so that a flag left over from an earlier request does not end
            // this wait early.
            metadataReady=false;
            TextView v = viewRef.get();
            if (v == null) {
                // The view has already been collected, so no request is sent and failure is
                // reported with a null view.
                listener.onLoadFailed(fileId, null);
            } else {
                listener.onLoadStarted(fileId, v);
                sendMetadataRequest(filePath);
                // Wait until the camera has answered the file info request
                while(!metadataReady) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // Failed lookups are not cached, so they are requested again next time, while the
                // listener still receives null.
                if(currentMetadata!=null)
                    metadataCache.put(fileId, currentMetadata);

                if (listener != null) {
                    listener.onMetadataLoaded(fileId, v, currentMetadata);
                }
            }
        }
    }

    @Override
    public void onReply(CameraMessage request, JSONObject param) {
        if (request.getCommand() == 1026) {
            int duration = param.optInt("duration");
            String resolution = param.optString("resolution");
            // A resolution such as "1920x1080" splits into width 1920 and height 1080, which are
            // passed to the constructor in width, height order.
            String[] resArr = resolution.split("x");
            currentMetadata=new VideoMetadata(duration, Integer.valueOf(resArr[0]), Integer.valueOf(resArr[1]));
            metadataReady=true;
        }
    }

    @Override
    public void onError(CameraMessage request, JSONObject param) {
        if (request.getCommand() == 1026) {
            currentMetadata=null;
            metadataReady=true;
        }
    }

    private void sendMetadataRequest(String path) {
        // During a monkey test run no request is sent, and the wait ends at once with null
        // metadata.
        if (!ActivityManager.isUserAMonkey()) {
            SettingsManager.getInstance().send(path, this);
        } else {
            currentMetadata=null;
            metadataReady=true;
        }
    }
}

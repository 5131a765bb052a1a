/*
 * Downloads media from URLs into the DCIM directory one file at a time and records each finished
 * file in the album download store. enqueue adds an item, unique by url, to a synchronized list
 * and starts a DispatchThread when none is running. That thread waits for the shared ready flag,
 * takes the list head and runs it as a DownloadTask on a single-thread executor. The item stays
 * queued while it downloads; the task removes it on success or failure and sets ready again,
 * letting the dispatcher take the next head. remove() drops an item and, if it is the running one,
 * sets cancelled so the task stops and deletes its partial file.
 */
package com.briralin.camera.common.cache2;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.ui.album.event.AlbumEventExtra;
import com.briralin.camera.ui.main.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadManager2 {
    /**
     * The head is the item being downloaded or about to be. Compound steps such as scanning,
     * check-then-add and taking the head lock on the list itself, the same lock its synchronized
     * wrapper uses.
     */
    public List<DownloadItem> queue;
    private ExecutorService executor;

    /**
     * True when the dispatcher may hand out the next item. It is set when the dispatcher starts
     * and when a task ends, whether it finished, was cancelled or failed with an IOException; the
     * dispatcher clears it before dispatching.
     */
    private volatile boolean ready;
    /**
     * Raised by remove for the running item; the task checks it after each read and clears it when
     * it ends.
     */
    private volatile boolean cancelled;
    /**
     * The item last handed to a task; remove compares it by identity to tell whether the running
     * download must be cancelled.
     */
    private DownloadItem current;

    private DispatchThread dispatcher;
    private DownloadListener listener;
    private static volatile DownloadManager2 instance;

    public interface DownloadListener {
        void onDownloaded(String url);

        void onProgress(String url, int percent);

        void onFailed(String url);

        void onRemoved(String url);
    }

    public DownloadManager2() {
        queue = Collections.synchronizedList(new ArrayList<DownloadItem>());
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Lazy singleton with double-checked locking; the volatile field makes the fully built
     * instance visible to other threads.
     */
    public static DownloadManager2 getInstance() {
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    instance = new DownloadManager2();
                }
            }
        }
        return instance;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Removes the first item with this url; the break right after queue.remove keeps the for-each
     * from stepping over the changed list. For the running item it only raises cancelled, and the
     * task then deletes the partial file and frees the dispatcher. onRemoved is called while the
     * queue lock is held.
     */
    public void remove(String url) {
        synchronized (queue) {
            for (DownloadItem item : queue) {
                if (item.url.equals(url)) {
                    if (item == current) {
                        cancelled = true;
                    }

                    queue.remove(item);

                    if (listener != null) {
                        listener.onRemoved(url);
                    }
                    break;
                }
            }
        }
    }


    /**
     * Items compare by url only, so enqueuing a url that is still queued does nothing, even with
     * another name or type. Adding and starting the dispatcher happen under the same lock as the
     * dispatcher's empty check. An item added just as the dispatcher finds the list empty
     * therefore still gets a new thread.
     */
    public void enqueue(String url, String name, boolean isVideo) {
        try {
            DownloadItem downloadItem = new DownloadItem(url, name, isVideo);
            synchronized (queue) {
                if (!queue.contains(downloadItem)) {
                    queue.add(downloadItem);
                    startDispatcher();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDispatcher() {
        if (dispatcher == null || !dispatcher.isAlive()) {
            dispatcher = new DispatchThread();
            dispatcher.start();
        }
    }

    /**
     * The probe item carries only the url, which is all DownloadItem.equals compares.
     */
    public boolean contains(String url) {
        return queue.contains(new DownloadItem(url));
    }

    /**
     * Returns true if an item with the url was found and removed, false if none was queued.
     */
    private boolean removeFromQueue(String url) {
        synchronized (queue) {
            for (DownloadItem item : queue) {
                if (item.url.equals(url)) {
                    queue.remove(item);
                    return true;
                }
            }
            return false;
        }
    }

    private void notifyProgress(String url, int percent) {
        if (listener != null) {
            listener.onProgress(url, percent);
        }
    }

    /**
     * Resetting cancelled and setting ready before onFailed lets the dispatcher move on to the
     * next head, which is no longer this item.
     */
    private void failDownload(String url, String filePath) {
        removeFromQueue(url);
        deleteFile(filePath);
        cancelled = false;
        ready = true;
        if (listener != null) {
            listener.onFailed(url);
        }
    }

    private void notifyDownloaded(String url) {
        if (listener != null) {
            listener.onDownloaded(url);
        }
    }

    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Keyed by url.hashCode(). A missing record is created as finished with the url and path, and
     * a record with an empty local path gets this path. A record that already has a path is left
     * unchanged.
     */
    private void saveToAlbum(String url, String path) {
        AlbumDownloadInfo info = AlbumDownloadStore.getInstance().loadById(url.hashCode());
        if (info == null || TextUtils.isEmpty(info.getLocalPath())) {
            if (info == null) {
                info = new AlbumDownloadInfo((long) url.hashCode(), url, path, null, AlbumDownloadStore.STATE_FINISHED);
            } else {
                info.setLocalPath(path);
            }
            AlbumDownloadStore.getInstance().saveOrUpdate(info);
        }
    }

    class DownloadTask implements Runnable {
        private String url;
        private String name;
        private boolean isVideo;

        public DownloadTask(DownloadItem item) {
            this.url = item.url;
            this.name = item.name;
            this.isVideo = item.isVideo;
        }

        @Override
        public void run() {
            File file = new File(StoragePaths.dcimDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;
            String filePath;
            // For example, a video gets dcimDir + commPrefix + name + ".mp4", anything else
            // ".jpg"; an existing file of that name is overwritten.
            if (isVideo) {
                filePath = StoragePaths.dcimDir + StoragePaths.commPrefix + name + ".mp4";
            } else {
                filePath = StoragePaths.dcimDir + StoragePaths.commPrefix + name + ".jpg";
            }
            try {
                URLConnection conn = new URL(url).openConnection();
                inputStream = conn.getInputStream();
                // In bytes, to match the count of bytes written. For example, with 5,120,000 bytes
                // percent is 50 once 2,560,000 have been written.
                int totalSize = conn.getContentLength();

                // 保存到本地
                outputStream = new FileOutputStream(filePath);
                byte[] buffer = new byte[1024];
                int count = 0;
                int written = 0;
                while (true) {
                    count = inputStream.read(buffer);
                    // cancelled is checked after each read, so a cancel stops the copy within one
                    // 1 KB chunk and that chunk is dropped.
                    if (count == -1 || cancelled) {
                        break;
                    }
                    outputStream.write(buffer, 0, count);
                    written += count;
                    // getContentLength gives -1 when the size is unknown, so percent stays 0. The
                    // long cast keeps written * 100 from overflowing an int past about 21.4
                    // million bytes.
                    int percent = totalSize > 0 ? (int) ((long) written * 100 / totalSize) : 0;
                    notifyProgress(url, percent);
                }

                outputStream.close();
                inputStream.close();

                // A cancelled item was already taken out of the queue by remove(), so only the
                // file is cleaned up here.
                if (cancelled) {
                    deleteFile(filePath);
                } else {
                    // When the media scanner finishes, an AlbumEventExtra is posted on EventBus.
                    MediaInfoUtil.scanMediaFile(filePath, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new AlbumEventExtra());
                        }
                    });
                    // The item leaves the queue before ready is set, so the dispatcher's next head
                    // is the following item.
                    removeFromQueue(url);
                    saveToAlbum(url, filePath);

                    if (!isVideo) {
                        MediaInfoUtil.applyPanoramaMetadataFromFile(filePath);
                    }
                    notifyDownloaded(url);
                }
                ready = true;
                cancelled = false;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FileUtils.close(outputStream);
                FileUtils.close(inputStream);
                failDownload(url, filePath);
            } catch (IOException e) {
                e.printStackTrace();
                FileUtils.close(outputStream);
                FileUtils.close(inputStream);
                failDownload(url, filePath);
            }
        }
    }

    public class DownloadItem {
        String url;
        String name;
        boolean isVideo;

        DownloadItem(String url) {
            this.url = url;
        }

        DownloadItem(String url, String name, boolean isVideo) {
            this.url = url;
            this.name = name;
            this.isVideo = isVideo;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = true;
            if (this == o) {
                isEqual = true;
            } else if (null == o) {
                isEqual = false;
            } else if (!(o instanceof DownloadItem)) {
                isEqual = false;
            } else {
                DownloadItem di = (DownloadItem) o;
                isEqual = TextUtils.equals(this.url, di.url);
            }
            return isEqual;
        }
    }

    class DispatchThread extends Thread {
        private boolean stopped = false;

        public DispatchThread() {
        }

        /**
         * Peeks at the head without removing it; run calls it under the queue lock.
         */
        public DownloadItem nextItem() {
            return queue.size() == 0 ? null : queue.get(0);
        }

        @Override
        public void run() {
            super.run();
            // Setting ready at start lets the first item go out at once; after that, while a task
            // runs, the loop polls every 100 ms.
            ready = true;
            current = null;
            while (!stopped) {
                if (!ready) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                ready = false;

                // When the list is empty the thread clears its own field under the queue lock and
                // exits, so the next enqueue starts a fresh dispatcher.
                synchronized (queue) {
                    current = nextItem();
                    if (current == null) {
                        dispatcher = null;
                    }
                }
                if (current == null) {
                    break;
                } else {
                    DownloadTask task = new DownloadTask(current);
                    if (!executor.isShutdown()) {
                        executor.execute(task);
                    }
                }
            }
        }
    }
}

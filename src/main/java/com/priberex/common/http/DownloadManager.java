/*
 * Downloads a URL into a local file through OkHttpUtils and reports to an optional
 * DownloadCallback. download() builds a GET call whose parse step streams the response body into
 * the file via writeToFile. writeToFile first creates any missing directories with ensureFile,
 * then posts each progress update through OkHttpUtils' delivery executor. Success is reported only
 * after parsing returns, and request errors go to the callback's onError.
 */
package com.priberex.common.http;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadManager {
    private static DownloadManager instance;

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * The callback may be null, and every use checks for it; an existing file at path is
     * overwritten, because FileOutputStream truncates it.
     */
    public void download(String url, String path, final DownloadCallback callback) {

        OkHttpUtils.get().url(url).build().execute(new Callback<File>() {

            @Override
            public File parseNetworkResponse(Response response) throws IOException {
                // Runs before onResponse, so the file is fully written by the time success is
                // reported.
                return writeResponse(response);
            }

            @Override
            public void onResponse(File file) {
                notifySuccess(file);
            }

            @Override
            public void onError(Call call, Exception e) {
                if (null != callback) callback.onError(e);
            }

            public File writeResponse(Response response) throws IOException {
                return writeToFile(path, response, callback);
            }

            public void notifySuccess(File file) {
                if (null != callback) callback.onSuccess();
            }
        });
    }

    // Creates the missing parent directories, then the file or directory itself
    public void ensureFile(File file, boolean isFile) {
        // Existing paths are left as they are, which also ends the upward recursion.
        if (file.exists()) return;
        if (!file.getParentFile().exists()) {
            // Recurses upward so each missing ancestor is created as a directory before its child.
            ensureFile(file.getParentFile(), false);
        }
        if (isFile) {
            try {
                file.createNewFile();
            } catch (IOException err) {
                // A failure to create the file is only printed, not thrown.
                err.printStackTrace();
            }
        } else {
            file.mkdirs();
        }
    }

    private File writeToFile(String path, Response response, final DownloadCallback callback) throws IOException {
        InputStream is = null;
        byte[] buf      = new byte[2048];
        File outFile    = null;
        FileOutputStream fos = null;
        try {
            is              = response.body().byteStream();
            // OkHttp reports -1 when the length is unknown, and the progress fractions then come
            // out negative.
            long total      = response.body().contentLength();
            long current    = 0;
            outFile         = new File(path);

            ensureFile(outFile, true);
            fos = new FileOutputStream(outFile);

            while (true) {
                int read = is.read(buf);
                if (read ==  -1) {
                    break;
                }
                current += read;
                fos.write(buf, 0, read);
                if (null != callback) {
                    // Copied into a final local because the Runnable runs later on the delivery
                    // executor while current keeps growing; e.g. after 4096 of 10240 bytes,
                    // inProgress gets 0.4 and 10240.
                    final long snapshot = current;
                    OkHttpUtils.getInstance().getDelivery().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.inProgress(1.0f * snapshot / total, total);
                        }
                    });
                }
            }
            fos.flush();
        } finally {
            // Close errors are swallowed so they can't replace an exception thrown by the copy
            // loop.
            if (is != null) {
                try { is.close(); } catch(IOException err) { }
            }
            if (fos != null) {
                try { fos.close(); } catch(IOException err) { }
            }
        }
        return outFile;
    }
}

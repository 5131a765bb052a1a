package com.briralin.camera.ui.setting.firmware;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the firmware file from the firmware server into the firmware directory. download()
 * blocks; it throws when the transfer fails, and a cancelled download ends without the "complete"
 * callback and leaves no partial file.
 */
public class FirmwareInstaller {

    private final String url;
    private final File file;
    private volatile FirmwareDownloadListener listener;
    private volatile boolean cancelled = false;

    /**
     * @param mode download mode; callers pass 1, a plain full download
     * @param totalSize the size the server announced; progress is counted against it by the caller
     */
    public FirmwareInstaller(Context context, String url, File dir, String fileName, int mode, long totalSize,
                             FirmwareDownloadListener listener) {
        this.url = url;
        this.file = new File(dir, fileName);
        this.listener = listener;
    }

    public void setListener(FirmwareDownloadListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    public void download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("firmware download answered " + connection.getResponseCode());
            }
            int written = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    FirmwareDownloadListener l = listener;
                    if (l != null) {
                        l.onProgress(written);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                return;
            }
            FirmwareDownloadListener l = listener;
            if (l != null) {
                l.onDownloadComplete();
            }
        } finally {
            connection.disconnect();
        }
    }
}

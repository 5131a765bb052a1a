package com.briralin.camera.ui.setting.firmware;

import com.briralin.camera.common.device.LogStreamProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends a file's bytes to the camera on its data channel, once the camera has accepted the
 * put-file command. The transfer runs on its own thread; progress is the number of bytes written.
 * A cancelled transfer stops quietly.
 */
public class FileUploader {

    private final File file;
    private final UploadProgressListener listener;
    private volatile boolean cancelled = false;

    public FileUploader(File file, UploadProgressListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, "firmware-upload").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void upload() {
        try {
            OutputStream out = LogStreamProvider.openUploadStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int written = 0;
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    listener.onProgress(written);
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            if (!cancelled) {
                listener.onUploadFailed();
            }
        }
    }
}

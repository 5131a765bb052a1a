package com.briralin.camera.common.device;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The camera's data channel (a second socket beside the JSON one): after a get-file command
 * (SettingsManager.fetchFile) the camera streams the file's bytes here, and after a put-file
 * command (SettingsManager.uploadFile) it reads the file's bytes from here.
 */
public class LogStreamProvider {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static Socket socket;

    /** Opens the channel unless it is open. */
    public static synchronized void start() throws IOException {
        if (socket != null && !socket.isClosed()) {
            return;
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress(SettingsManager.cameraHost, SettingsManager.dataPort), CONNECT_TIMEOUT_MS);
        s.setSoTimeout(READ_TIMEOUT_MS);
        socket = s;
    }

    public static synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** The bytes the camera sends on the channel (opened if needed). */
    public static synchronized BufferedInputStream openLogStream() throws IOException {
        start();
        return new BufferedInputStream(socket.getInputStream());
    }

    public static void closeLogStream() {
        stop();
    }

    /** Where a file for the camera is written (opened if needed). */
    public static synchronized OutputStream openUploadStream() throws IOException {
        start();
        return socket.getOutputStream();
    }
}

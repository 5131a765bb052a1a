/*
 * Listener for byte-level transfer progress and a single failure signal.
 */
package com.priberex.common.http;

public interface TransferListener {
    void onProgress(long bytesIn, long totalBytes, boolean done);
    void onError();
}

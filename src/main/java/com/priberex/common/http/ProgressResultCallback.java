/*
 * Result callback that also receives byte progress for a transfer.
 */
package com.priberex.common.http;

public interface ProgressResultCallback<T> extends ResultCallback<T> {
    void onProgress(long bytesIn, long totalBytes, boolean done);
}

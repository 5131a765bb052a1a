/*
 * Listener with empty default hooks for download progress, success and failure.
 */
package com.priberex.common.http;

public class DownloadCallback {
    public void inProgress(float progress, long total) { };
    public void onSuccess() { };
    public void onError(Exception e) { };
}

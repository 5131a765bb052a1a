/*
 * Holds one row of the local album-download table: a numeric key plus the remote path, local file
 * path, share URL and an integer source code, with plain getters and setters that
 * AlbumDownloadInfoDao uses to bind and read columns.
 */
package com.briralin.camera.common.dao.album;

/**
 * 相册下载本地存放数据
 */
public class AlbumDownloadInfo {

    /**
     * Null until saved; after an insert the DAO copies the new SQLite row id into it.
     */
    private Long key;

    private String httpPath;
    private String localPath;
    private String shareUrl;
    private Integer downloadFrom;

    public AlbumDownloadInfo() {
    }

    public AlbumDownloadInfo(Long key, String httpPath, String localPath, String shareUrl, Integer downloadFrom) {
        this.key = key;
        this.httpPath = httpPath;
        this.localPath = localPath;
        this.shareUrl = shareUrl;
        this.downloadFrom = downloadFrom;
    }

    public String getHttpPath() {
        return httpPath;
    }

    public void setHttpPath(String url) {
        this.httpPath = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public Integer getDownloadFrom() {
        return downloadFrom;
    }

    public void setDownloadFrom(Integer downloadFrom) {
        this.downloadFrom = downloadFrom;
    }
}

/*
 * Plain data holder for one row of FILE_DOWNLOAD_LOG, read and written by FileDownloadLogDao.
 */
package com.briralin.camera.common.dao.downloadfiledao;

/**
 * Progress of one part of a file download: file name, part index and progress, kept as strings.
 */
public class FileDownloadLog {

    /**
     * The primary key; FileDownloadLogDao uses it as the entity key.
     */
    private String id;
    private String fileName;
    private String partIndex;
    private String progress;

    /**
     * FileDownloadLogDao builds loaded rows with the four-argument constructor; this one creates
     * an empty entry whose fields are set one by one.
     */
    public FileDownloadLog() {
    }

    public FileDownloadLog(String id, String fileName, String partIndex, String progress) {
        this.id = id;
        this.fileName = fileName;
        this.partIndex = partIndex;
        this.progress = progress;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(String partIndex) {
        this.partIndex = partIndex;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}

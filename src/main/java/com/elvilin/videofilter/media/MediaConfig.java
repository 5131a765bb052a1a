/*
 * Process-wide singleton holding the chosen video path, its probed MediaFormat, a filter type and
 * a track index. getInstance creates it lazily and takes the class lock only while instance is
 * still null. getFormat returns null until setPath has run.
 */
package com.elvilin.videofilter.media;

import android.media.MediaFormat;

import com.elvilin.videofilter.filter.helper.MagicFilterType;

public class MediaConfig {
    private static MediaConfig instance;
    public static MediaConfig getInstance() {
        if (instance == null) {
            synchronized (MediaConfig.class) {
                if (instance == null) {
                    instance = new MediaConfig();
                }
            }
        }
        return instance;
    }
    private MediaConfig() {
    }

    private MediaFormat format;
    /**
     * Stays NONE until setFilterType is called.
     */
    private MagicFilterType filterType = MagicFilterType.NONE;
    private int trackIndex;
    private String path;

    public MediaFormat getFormat() {
        return format;
    }

    public MagicFilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(MagicFilterType filterType) {
        this.filterType = filterType;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        // Setting a path re-probes the file, so format follows path. A file with no video track
        // gives a null format.
        format = MediaUtils.probeVideoFormat(this.path);
    }
}

/*
 * Holds one album item's metadata and carries it between components as a Parcelable. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so adding or moving a
 * field means changing both. typeOfFileName maps a file name's suffix to a type code. getKey
 * derives a lookup key from the path and date, and isInvalid flags items by name and size.
 */
package com.briralin.camera.ui.album.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.briralin.camera.common.utils.MediaThumbnailUtils;
import com.briralin.camera.ui.main.StoragePaths;

public class LocalMediaInfo implements Parcelable {

    public int mediaType;
    public String displayName;
    public String filePath;
    public int mediaId;
    public long dateAdded;
    public boolean selected;
    public long size;
    public int duration;
    /**
     * Two entries, and isInvalid compares index 0 with index 1. Unparcelling replaces the array
     * with whatever createIntArray reads.
     */
    public int[] dimensions = new int[2];
    public long dateModified;
    public int rotation;
    public int orientation;
    public String thumbnailPath;
    public String albumName;
    public String mimeType;
    public String sourceUrl;

    public LocalMediaInfo() {
    }

    protected LocalMediaInfo(Parcel in) {
        mediaType = in.readInt();
        displayName = in.readString();
        filePath = in.readString();
        mediaId = in.readInt();
        dateAdded = in.readLong();
        // Stored as a single byte, 1 for true and 0 for false.
        selected = in.readByte() != 0;
        size = in.readLong();
        duration = in.readInt();
        dimensions = in.createIntArray();
        dateModified = in.readLong();
        rotation = in.readInt();
        orientation = in.readInt();
        thumbnailPath = in.readString();
        albumName = in.readString();
        mimeType = in.readString();
        sourceUrl = in.readString();
    }

    /**
     * Used by the Parcelable framework to rebuild single items and arrays of items.
     */
    public static final Creator<LocalMediaInfo> CREATOR = new Creator<LocalMediaInfo>() {
        @Override
        public LocalMediaInfo createFromParcel(Parcel in) {
            return new LocalMediaInfo(in);
        }

        @Override
        public LocalMediaInfo[] newArray(int size) {
            return new LocalMediaInfo[size];
        }
    };

    /**
     * Only an all-lower or all-upper suffix matches, and no dot is needed. "a.MP4" and "clipmp4"
     * give 0 and "b.png" gives 1, while "a.Mp4", "x.jpeg" and null give -1.
     */
    public static int typeOfFileName(String fileName) {
        int mediaType = -1;
        if (fileName != null) {
            if (fileName.endsWith("mp4") || fileName.endsWith("MP4")) {
                mediaType = 0;
            } else if (fileName.endsWith("jpg") || fileName.endsWith("JPG") || fileName.endsWith("png") || fileName.endsWith("PNG")) {
                mediaType = 1;
            } else if (fileName.endsWith("gif") || fileName.endsWith("GIF")) {
                mediaType = 2;
            }
        }
        return mediaType;
    }

    public long getKey() {
        // A 32-bit String hash widened to long, so different files can share a key. A null
        // filePath hashes as "null" followed by the date.
        return (filePath + dateAdded).hashCode();
    }

    public boolean isInvalid() {
        // True for stitched files, when dimensions[0] exceeds dimensions[1], or for names with
        // the edit or community prefixes. displayName must be non-null once the later checks are
        // reached.
        return MediaThumbnailUtils.isStitchedFile(displayName)
                || (dimensions[0] > dimensions[1])
                || displayName.contains(StoragePaths.editPrefix)
                || displayName.contains(StoragePaths.commPrefix);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaType);
        dest.writeString(displayName);
        dest.writeString(filePath);
        dest.writeInt(mediaId);
        dest.writeLong(dateAdded);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeLong(size);
        dest.writeInt(duration);
        dest.writeIntArray(dimensions);
        dest.writeLong(dateModified);
        dest.writeInt(rotation);
        dest.writeInt(orientation);
        dest.writeString(thumbnailPath);
        dest.writeString(albumName);
        dest.writeString(mimeType);
        dest.writeString(sourceUrl);
    }
}

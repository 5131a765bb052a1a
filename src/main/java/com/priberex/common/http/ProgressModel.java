/*
 * Parcelable snapshot of transfer progress: bytes done, total bytes and a done flag. writeToParcel
 * and the Parcel constructor must use the same field order, two longs then one byte, for CREATOR
 * to rebuild matching values.
 */
package com.priberex.common.http;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgressModel implements Parcelable {
    public long bytesDone;
    public long totalBytes;
    public boolean done;

    public ProgressModel(long bytesDone, long totalBytes, boolean done) {
        this.bytesDone  = bytesDone;
        this.totalBytes = totalBytes;
        this.done       = done;
    }

    protected ProgressModel(Parcel read) {
        bytesDone = read.readLong();
        totalBytes = read.readLong();
        // The boolean travels as a byte; any nonzero value reads back as true.
        done = read.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(bytesDone);
        dest.writeLong(totalBytes);
        dest.writeByte((byte) (done ? 1 : 0));
    }

    public static final Creator<ProgressModel> CREATOR = new Creator<ProgressModel>() {
        @Override
        public ProgressModel createFromParcel(Parcel in) {
            return new ProgressModel(in);
        }

        @Override
        public ProgressModel[] newArray(int size) {
            return new ProgressModel[size];
        }
    };
}

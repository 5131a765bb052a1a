/*
 * Models one media file listed by the camera together with its phone-side download progress, paths
 * and selection state, and can be passed between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel mirror each other field by field, and the nested Action,
 * DownLoadState and MediaType enums parcel themselves by ordinal. Identity rests on httpPath
 * alone: equals, hashCode and removeDuplicates all use it, while getStableId also mixes in the
 * date. sortByDate orders lists newest first with ties broken by name, and getThumbUrl rewrites
 * some camera thumbnail names on read.
 */
package com.briralin.camera.common.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briralin.camera.common.utils.MediaThumbnailUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

public class FileItem implements Parcelable {
    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    /**
     * Volatile so a state set by setDownloadState on one thread is seen by isDownloading,
     * isWaiting and isPaused on others; a read followed by a write is still not atomic.
     */
    protected volatile DownLoadState downloadState = DownLoadState.NONE;

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    /**
     * Starts as NONE, for which isPhoto, isVideo and isBurstPhoto all return false.
     */
    private MediaType mediaType = MediaType.NONE;

    protected int fileType;
    //动作:缩略图/下载/删除/列表
    protected Action action;
    //文件大小(相机列表给出)
    protected long fileSize;
    protected long downloadedSize; // 已下载到.tmp临时文件的字节数
    //文件名
    protected String name;
    //文件路径(相机侧)
    protected String path;
    //文件的HTTP绝对地址
    protected String httpPath;
    //缩略图的HTTP地址(照片为 ?type=thumb, 视频为 _thm.THM)
    protected String thumbUrl;
    //文件别名
    protected String alias;
    //下载完成后保存在手机上的文件路径
    protected String savedPath;
    //缩略图路径(手机侧)
    protected String thumbnailPath;
    //文件路径(手机侧)
    protected String localPath;
    //视频时长
    protected int duration;
    //媒体旋转属性
    protected int rotation;
    //创建日期
    protected Date date;
    //选中状态
    private boolean selected;
    //	最后修改时间
    private long modifiedTime;

    private String uniqueId;


    /**
     * Leaves every field at its default: date and all strings are null, groupCount is 1, and
     * downloadState and mediaType are NONE.
     */
    public FileItem() {

    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, ending with groupCount; a new
     * field needs the same slot in both.
     */
    protected FileItem(Parcel in) {
        fileType = in.readInt();
        action = in.readParcelable(Action.class.getClassLoader());
        downloadState = in.readParcelable(DownLoadState.class.getClassLoader());
        fileSize = in.readLong();
        downloadedSize = in.readLong();
        name = in.readString();
        path = in.readString();
        httpPath = in.readString();
        thumbUrl = in.readString();
        alias = in.readString();
        savedPath = in.readString();
        thumbnailPath = in.readString();
        localPath = in.readString();
        // Always builds a Date, so an unparcelled item never has a null date, unlike one made with
        // the no-arg constructor.
        date = new Date(in.readLong());
        duration = in.readInt();
        rotation = in.readInt();
        selected = in.readByte() != 0;
        modifiedTime = in.readLong();
        // Each enum is read through its own CREATOR, which maps the stored ordinal back to a
        // constant.
        mediaType = in.readParcelable(MediaType.class.getClassLoader());
        uniqueId = in.readString();
        groupCount = in.readInt();
    }



    /**
     * How many queued downloads share this item's unique id (the shots of one burst). Defaults to
     * 1 for items built with the no-arg constructor.
     */
    private int groupCount = 1;
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fileType);
        dest.writeParcelable(action, flags);
        dest.writeParcelable(downloadState, flags);
        dest.writeLong(fileSize);
        dest.writeLong(downloadedSize);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(httpPath);
        dest.writeString(thumbUrl);
        dest.writeString(alias);
        dest.writeString(savedPath);
        dest.writeString(thumbnailPath);
        dest.writeString(localPath);
        // date must be non-null when parcelling, as only its millisecond value is written.
        dest.writeLong(date.getTime());
        dest.writeInt(duration);
        dest.writeInt(rotation);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeLong(modifiedTime);
        dest.writeParcelable(mediaType, flags);
        dest.writeString(uniqueId);
        dest.writeInt(groupCount);
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        // DELETE is sticky: once set, every later call leaves it in place, so a pending delete is
        // not replaced by a thumbnail, download or listing action.
        if (this.action != Action.DELETE) {
            this.action = action;
        }
    }

    public DownLoadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownLoadState downloadState) {
        this.downloadState = downloadState;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    /**
     * True when the counters match, or when savedPath is set and does not end in ".tmp". Two zero
     * counters, as on a new item, also count as complete.
     */
    public boolean isComplete() {
        // For example, fileSize 1000, downloadedSize 400 and a savedPath ending in .tmp gives
        // false; the same counters with a savedPath of a.jpg give true.
        return fileSize == downloadedSize ||
                !TextUtils.isEmpty(savedPath) && !savedPath.endsWith(".tmp");
    }

    public boolean isDownloading() {
        return downloadState == DownLoadState.DOWNLOADING;
    }

    public boolean isWaiting() {
        return downloadState == DownLoadState.WAIT;
    }

    public boolean isPaused() {
        return downloadState == DownLoadState.PAUSE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHttpPath() {
        return httpPath;
    }

    public void setHttpPath(String httpPath) {
        this.httpPath = httpPath;
    }


    public String getThumbUrl() {
        // Applies only to names ending in _thm.THM that contain exactly five underscores, or
        // exactly four when Stitch does not appear; any other URL is returned unchanged.
        if (thumbUrl.endsWith("_thm.THM")
                && (thumbUrl.matches("([^_]*_){5}[^_]*") || (!thumbUrl.contains("Stitch")
                && thumbUrl.matches("([^_]*_){4}[^_]*")))) {
            // Drops the last 13 characters (the 8 of _thm.THM plus 5 before them), cuts at the
            // last remaining underscore and appends _360_thm.THM, so a_b_c_d_12345_thm.THM becomes
            // a_b_c_d_360_thm.THM.
            String temp = thumbUrl.substring(0, thumbUrl.length() - "_360_thm.THM".length() - 1);
            return temp.substring(0, temp.lastIndexOf("_"))
                    + "_360_thm.THM";
        }
        return thumbUrl;
    }

    public String getAlias() {
        return alias;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSavedPath() {
        return savedPath;
    }

    public void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * The phone-side file while downloading (the .tmp file, then the final file).
     */
    public String getLocalPath() {
        return localPath;
    }

    //下载速度,如"3.3MB/S"
    protected String speed;

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    //由HTTP地址和日期生成的稳定ID
    public long getStableId() {
        // The int hash of the concatenated text is widened to long, so the value stays in int
        // range; a null httpPath or date contributes the text null rather than throwing.
        return (httpPath + date).hashCode();
    }

    //产出一个HASH值，用于id对比
    public long getUniqueIdHash() {
        // uniqueId must be set before this is called; like getStableId, the result is an int hash
        // widened to long, so distinct ids can collide.
        return uniqueId.hashCode();
    }

    //按创建时间排序
    public static void sortByDate(List<FileItem> files) {
        // A null or empty list is left untouched; otherwise the list is sorted in place.
        if (files != null && !files.isEmpty()) {
            Collections.sort(files, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem o1, FileItem o2) {
                    // Null items sort after non-null ones, then items without a date sort after
                    // dated ones.
                    if (o1 == null) {
                        return 1;
                    }
                    if (o2 == null) {
                        return -1;
                    }
                    if (o1.getDate() == null) {
                        return 1;
                    }
                    if (o2.getDate() == null) {
                        return -1;
                    }
                    // Arguments are swapped to sort newest first; two items with the same date
                    // then order by name in reverse, e.g. b.jpg before a.jpg, which needs both
                    // names non-null.
                    int result = o2.getDate().compareTo(o1.getDate());
                    if (result == 0) {
                        return o2.getName().compareTo(o1.getName());
                    }
                    return result;
                }
            });
        }
    }


    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }


    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
    public boolean isHttpPathValid() {
        // The result comes from MediaThumbnailUtils.isStitchedFile applied to httpPath, not from
        // any null or format check here.
        return MediaThumbnailUtils.isStitchedFile(getHttpPath());
    }

    public boolean isBurstPhoto() {
        return mediaType == MediaType.BURST_PHOTO;
    }

    public boolean isVideo() {
        return (mediaType == MediaType.NORMAL_VIDEO ||
                mediaType == MediaType.TIMELAPASE_VIDEO);
    }

    public boolean isPhoto() {
        return (mediaType == MediaType.NORMAL_PHOTO ||
                mediaType == MediaType.BURST_PHOTO);
    }

    /**
     * Keeps the first of each group of equal items, in order.
     */
    public static void removeDuplicates(List<FileItem> files) {
        // LinkedHashSet drops items whose httpPath equals an earlier one's, per equals and
        // hashCode below, while keeping insertion order; the list is then refilled in place so
        // callers holding it see the result.
        List<FileItem> unique = new ArrayList<>(new LinkedHashSet<>(files));
        files.clear();
        files.addAll(unique);
    }

    @Override
    public int hashCode() {
        // Hashes httpPath only, matching equals, so equal items always share a hash; items with a
        // null httpPath all hash to 0.
        return httpPath == null ? 0 : httpPath.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FileItem))
            return false;
        // TextUtils.equals treats two null paths as equal, so items lacking an httpPath all count
        // as one another's duplicates.
        return TextUtils.equals(getHttpPath(), ((FileItem)obj).getHttpPath());
    }



    /**
     * 动作:缩略图/下载/删除/列表
     */
    public enum Action implements Parcelable{

        THUMBNAIL,
        DOWNLOAD,
        DELETE,
        LISTING;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so the parcel depends on constant order; inserting or
            // reordering constants changes what an already written value decodes to.
            dest.writeInt(ordinal());
        }

        public static final Creator<Action> CREATOR = new Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel in) {
                // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
                return Action.values()[in.readInt()];
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

    }

    /**
     * Written and read by ordinal exactly as Action is, so the same rule on constant order holds
     * here and for MediaType.
     */
    public enum DownLoadState implements Parcelable{

        NONE,
        WAIT,DOWNLOADING,PAUSE,FAILED,SAVED;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<DownLoadState> CREATOR = new Creator<DownLoadState>() {
            @Override
            public DownLoadState createFromParcel(Parcel in) {
                return DownLoadState.values()[in.readInt()];
            }

            @Override
            public DownLoadState[] newArray(int size) {
                return new DownLoadState[size];
            }
        };
    }

    public enum MediaType implements Parcelable {

        NONE,NORMAL_PHOTO,BURST_PHOTO,NORMAL_VIDEO, TIMELAPASE_VIDEO;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<MediaType> CREATOR = new Creator<MediaType>() {
            @Override
            public MediaType createFromParcel(Parcel in) {
                return MediaType.values()[in.readInt()];
            }

            @Override
            public MediaType[] newArray(int size) {
                return new MediaType[size];
            }
        };
    }

    @Override
    public String toString() {
        // Omits every field but name, path and httpPath.
        return "name: "+name + " path: " +path+ " httpPath: "+httpPath;
    }
}

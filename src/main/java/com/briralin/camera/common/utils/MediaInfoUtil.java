/*
 * Reads and edits Android MediaStore rows for videos and images by file path, turning cursor rows
 * into FileInfo records that can travel through a Parcel. The list methods either keep only paths
 * starting with a prefix or leave those paths out. The exclusion lists also keep only rows whose
 * name ends in a known extension and whose width divided by height is 2. Lookup methods return one
 * FileInfo or a content Uri, and the Uri methods insert a new row when the file exists but is not
 * indexed. A nested MediaScanClient runs a one-shot MediaScannerConnection scan, and two methods
 * pass image dimensions to ExivJni.
 */
package com.briralin.camera.common.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.briralin.camera.common.ExivJni;
import com.briralin.camera.main.CameraApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaInfoUtil {

    /**
     * Collects video rows first, then image rows, whose DATA path starts with pathPrefix, by
     * appending % to make a SQL LIKE prefix match. Any % or _ inside the prefix itself also acts
     * as a LIKE wildcard.
     */
    public static List<FileInfo> listVideosAndImagesByPathPrefix(Context context, String pathPrefix) {
        List<FileInfo> list = new ArrayList<>();

        //视频集合
        String[] videoProjection = new String[]{
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };
        Cursor videoCursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoProjection, MediaStore.Video.Media.DATA
                        + " like ?", new String[]{pathPrefix + "%"}, null);
        if (videoCursor != null) {
            while (videoCursor.moveToNext()) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.displayName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                fileInfo.path = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                fileInfo.dateAdded = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                // DATE_ADDED is stored in seconds, so it is multiplied by 1000 before formatting;
                // for example 1500000000 s becomes 1500000000000 ms. TimeUtil.formatDate must
                // return only digits here, or Long.valueOf throws NumberFormatException.
                fileInfo.dateAddedDay = Long.valueOf(TimeUtil.formatDate(fileInfo.dateAdded * 1000L));
                fileInfo.id = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                fileInfo.size = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                fileInfo.width = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                fileInfo.height = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                fileInfo.duration = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                list.add(fileInfo);
            }
            videoCursor.close();

            String[] imageProjection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            };
            Cursor imageCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageProjection, MediaStore.Images.Media.DATA
                            + "  like ?", new String[]{pathPrefix + "%"}, null);
            if (imageCursor != null) {
                while (imageCursor.moveToNext()) {
                    // The image projection has no SIZE or DURATION column, so image entries keep
                    // size and duration at 0 and can be told apart from videos by those fields.
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.displayName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    fileInfo.path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    fileInfo.dateAdded = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    fileInfo.dateAddedDay = Long.valueOf(TimeUtil.formatDate(fileInfo.dateAdded * 1000L));
                    fileInfo.id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    fileInfo.width = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    fileInfo.height = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    list.add(fileInfo);
                }
                imageCursor.close();
            }
        }

        return list;
    }


    public static List<FileInfo> listImagesExcludingPathPrefix(Context context, String excludePathPrefix) {
        List<FileInfo> list = new ArrayList<>();

        String[] imageProjection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        };
        Cursor imageCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjection, MediaStore.Images.Media.DATA
                        + "  not like ?", new String[]{excludePathPrefix + "%"}, null);
        if (imageCursor != null) {
            while (imageCursor.moveToNext()) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.displayName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                fileInfo.path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                fileInfo.dateAdded = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                fileInfo.dateAddedDay = Long.valueOf(TimeUtil.formatDate(fileInfo.dateAdded * 1000L));
                fileInfo.id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                fileInfo.width = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                fileInfo.height = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                // Rows outside the excluded prefix are added only when the name ends in jpg, JPG,
                // png or PNG and width divided by height truncates to 2. Size and duration are not
                // queried, so they stay 0.
                if (isImageFileName(fileInfo.displayName) && isTwoToOneRatio(fileInfo.width, fileInfo.height))
                    list.add(fileInfo);
            }
            imageCursor.close();
        }

        return list;
    }


    public static List<FileInfo> listVideosExcludingPathPrefix(Context context, String excludePathPrefix) {
        List<FileInfo> list = new ArrayList<>();

        //视频集合
        String[] projection = new String[]{
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };
        Cursor videoCursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Video.Media.DATA
                        + " not like ?", new String[]{excludePathPrefix + "%"}, null);

        if (videoCursor != null) {
            while (videoCursor.moveToNext()) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.displayName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                fileInfo.path = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                fileInfo.dateAdded = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                fileInfo.dateAddedDay = Long.valueOf(TimeUtil.formatDate(fileInfo.dateAdded * 1000L));
                fileInfo.id = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                fileInfo.size = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                fileInfo.width = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                fileInfo.height = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                fileInfo.duration = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                // Videos are kept only when the name ends in mp4 or MP4 and the integer ratio of
                // width to height is 2, so a 3840x1920 clip passes and a 1920x1080 clip does not.
                if (isVideoFileName(fileInfo.displayName) && isTwoToOneRatio(fileInfo.width, fileInfo.height))
                    list.add(fileInfo);
            }
            videoCursor.close();
        }


        return list;
    }


    /**
     * Returns the first video row whose DATA exactly equals videoPath, or null when the query
     * gives no cursor (this is written to the debug_scan_file log) or no row matches.
     */
    public static FileInfo getVideoInfoByPath(Context context, String videoPath) {
        FileInfo fileInfo = null;

        String[] projection = new String[]{
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Video.Media.DATA + " = ?",
                new String[]{videoPath},
                null);
        if (cursor == null) {
            AppLogger.appendToLogFile("debug_scan_file", "getVideoMediaInfoFail videoPath=" + videoPath);
        } else {
            try {
                if (cursor.moveToFirst()) {
                    fileInfo = new FileInfo();
                    fileInfo.displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    fileInfo.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    fileInfo.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                    fileInfo.dateAddedDay = Long.valueOf(TimeUtil.formatDate(fileInfo.dateAdded * 1000L));
                    fileInfo.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    fileInfo.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    fileInfo.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                    fileInfo.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                    fileInfo.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                }
            } finally {
                // The finally block closes the cursor even when a column read throws, so the
                // cursor never outlives this call.
                cursor.close();
            }

        }

        return fileInfo;
    }


    /**
     * Removes the video index rows whose DATA equals path and reports true when at least one row
     * matched; zero matches give false.
     */
    public static boolean deleteVideoByPath(Context context, String path) {

        int rowsDeleted = context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + " = ?",
                new String[]{path});

        return rowsDeleted > 0;
    }

    /**
     * Works like deleteVideoByPath, but against the image table.
     */
    public static boolean deleteImageByPath(Context context, String path) {

        int rowsDeleted = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + " = ?",
                new String[]{path});

        return rowsDeleted > 0;
    }

    /**
     * Returns the first image row for picPath, or null when there is no cursor or no match. Unlike
     * getVideoInfoByPath, it leaves dateAddedDay, size and duration at 0, and the MINI_THUMB_MAGIC
     * column is requested but never read.
     */
    public static FileInfo getImageInfoByPath(Context context, String picPath) {
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        };
        // MediaStore.Audio.Media.DATA names the same _data column as Images.Media.DATA, so the
        // filter matches the image path.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Audio.Media.DATA + " = ?",
                new String[]{picPath},
                null);

        FileInfo fileInfo = null;
        if (cursor == null) {
            AppLogger.appendToLogFile("debug_scan_file", "getImageMediaInfo picPath=" + picPath);
        } else {
            try {
                if (cursor.moveToFirst()) {
                    fileInfo = new FileInfo();
                    fileInfo.displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    fileInfo.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    fileInfo.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    fileInfo.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    fileInfo.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    fileInfo.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                }
            } finally {
                cursor.close();
            }
        }

        return fileInfo;
    }


    /**
     * Resolves picPath to an image content Uri. An indexed row gives a Uri built from its _ID. An
     * unindexed file that exists on disk is inserted as a new row, and the Uri from insert is
     * returned. A missing file gives null, and a null cursor is logged and also gives null.
     */
    public static Uri getImageContentUri(Context context, String picPath) {

        Uri contentUri = null;

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{picPath}, null);
        if (cursor == null) {
            AppLogger.appendToLogFile("debug_scan_file", "fail.getImageContentUri picPath=" + picPath);
        } else {
            try {
                if (!cursor.moveToFirst()) {
                    // Not in the media store yet: register the file if it exists
                    File imageFile = new File(picPath);
                    if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, picPath);
                        // Returning from inside try still runs the finally block, so the cursor is
                        // closed on the insert path and the null path as well.
                        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        return null;
                    }
                }
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                contentUri = Uri.withAppendedPath(baseUri, "" + id);
            } finally {
                cursor.close();
            }
        }


        return contentUri;

    }

    public static Uri getVideoContentUri(Context context, String picPath) {

        Uri contentUri = null;

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{picPath}, null);
        if (cursor == null) {
            AppLogger.appendToLogFile("debug_scan_file", "fail.getVideoContentUri picPath=" + picPath);
        } else {
            try {
                if (!cursor.moveToFirst()) {
                    // Not in the media store yet: register the file if it exists
                    File imageFile = new File(picPath);
                    if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DATA, picPath);
                        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        return null;
                    }
                }
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                Uri baseUri = Uri.parse("content://media/external/video/media");
                contentUri = Uri.withAppendedPath(baseUri, "" + id);
            } finally {
                cursor.close();
            }
        }


        return contentUri;

    }


    /**
     * Matches by suffix and exact case only: photo.jpg and PHOTO.JPG pass, while photo.Jpg and
     * photo.jpeg do not. A name that ends in those letters without a dot, such as xjpg, also
     * passes.
     */
    public static boolean isImageFileName(String displayName) {
        return displayName != null && (displayName.endsWith("jpg") || displayName.endsWith("JPG") || displayName.endsWith("png") || displayName.endsWith("PNG"));
    }

    /**
     * Same suffix rule for video: clip.mp4 and CLIP.MP4 pass, clip.Mp4 does not, and null returns
     * false.
     */
    public static boolean isVideoFileName(String displayName) {
        return displayName != null && (displayName.endsWith("mp4") || displayName.endsWith("MP4"));
    }


    /**
     * A zero height returns false before the division, so there is no ArithmeticException.
     */
    public static boolean isTwoToOneRatio(int width, int height) {
        if (height == 0) return false;
        // Integer division truncates, so any width from 2×height up to 3×height−1 passes:
        // 3840x1920 gives 2, 3000x1400 gives 2, and 3839x1920 gives 1 and fails.
        int mode = width / height;
        return mode == 2;
    }

    /**
     * Overwrites DATE_ADDED, which the list methods read as seconds, on the row at uri. It uses
     * the application's resolver rather than a caller's context, so
     * CameraApplication.getInstance() must be set.
     */
    public static void updateDateAdded(Uri uri, long dateAdded) {
        ContentValues imageValues = new ContentValues(1);
        imageValues.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        CameraApplication.getInstance().getContentResolver().update(
                uri, imageValues, null, null);
    }

    /**
     * Starts an asynchronous scan of one path. The scan itself is issued later, from
     * onMediaScannerConnected, once the connection is up.
     */
    private static void startMediaScan(Context context,
                                       String path,
                                       String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener listener) {
        // The client exists before the connection because the connection needs it as its callback,
        // and the client then needs the connection to call scanFile on.
        final MediaScanClient client = new MediaScanClient(path, mimeTypes, listener);
        client.connection = new MediaScannerConnection(context, client);
        client.connection.connect();
    }

    public static void scanMediaFile(String path,
                                     MediaScannerConnection.OnScanCompletedListener listener) {
        // getFileExtensionFromUrl takes the text after the last dot. When MimeTypeMap knows no
        // type for it, mimeType is null and is still wrapped in a one-element array, so the
        // scanner receives a null type.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        final String mimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final String[] mimeTypes = {mimeType};

        startMediaScan(CameraApplication.getInstance(), path, mimeTypes, listener);
    }

    /**
     * Returns true for every width and height, including zero and negative values.
     */
    public static boolean acceptAnyRatio(int width, int height) {
        return true;
    }

    /**
     * Reads the image's pixel size and passes it to setGPanoMetadata.
     */
    public static void applyPanoramaMetadataFromFile(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the header is read and outWidth/outHeight are filled
        // without allocating a bitmap. If decoding fails, both are -1, and those values are passed
        // on unchanged.
        BitmapFactory.decodeFile(path, opt);
        setGPanoMetadata(path, opt.outWidth, opt.outHeight);
    }

    public static void setGPanoMetadata(String inputFilePath, int width, int height) {
        ExivJni.getInstance().setImageGPano(inputFilePath, width, height);
    }

    /**
     * Client for a single scan. It holds the path, MIME types and caller's listener until the
     * scanner reports back, and index is never changed from 0, so only the first MIME type is
     * used.
     */
    static class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        MediaScannerConnection connection;
        final String path;
        final String[] mimeTypes;
        MediaScannerConnection.OnScanCompletedListener listener;
        int index;

        MediaScanClient(String path,
                        String[] mimeTypes,
                        MediaScannerConnection.OnScanCompletedListener listener) {
            this.path = path;
            this.mimeTypes = mimeTypes;
            this.listener = listener;
        }

        @Override
        public void onMediaScannerConnected() {
            // A null mimeTypes array sends a null type to scanFile; otherwise the entry at index 0
            // is used.
            String mimeType = mimeTypes != null ? mimeTypes[index] : null;
            connection.scanFile(path, mimeType);
        }

        /**
         * Forwards the scanner's reply path and Uri to the caller's listener if one was given,
         * then disconnects and clears the connection and listener, so this client is spent after
         * one scan.
         */
        @Override
        public void onScanCompleted(String pathReply, Uri uri) {
            if (listener != null) {
                listener.onScanCompleted(pathReply, uri);
            }
            connection.disconnect();
            connection = null;
            listener = null;
        }
    }

    /**
     * One MediaStore row. Fields that a query's projection does not include keep their zero or
     * null defaults.
     */
    public static class FileInfo implements Parcelable {
        public String displayName;
        public String path;
        public long dateAdded;
        public long dateAddedDay;
        public int id;
        public long size;
        public int width;
        public int height;
        public int duration;

        public FileInfo() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Any added field must be
         * written and read at the same position, or every later value is shifted.
         */
        protected FileInfo(Parcel in) {
            path = in.readString();
            displayName = in.readString();
            id = in.readInt();
            dateAdded = in.readLong();
            size = in.readLong();
            width = in.readInt();
            height = in.readInt();
            dateAddedDay = in.readLong();
            duration = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeString(displayName);
            dest.writeInt(id);
            dest.writeLong(dateAdded);
            dest.writeLong(size);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeLong(dateAddedDay);
            dest.writeInt(duration);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable needs this static CREATOR so that Parcel can rebuild single FileInfo objects
         * and arrays of them.
         */
        public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
            @Override
            public FileInfo createFromParcel(Parcel in) {
                return new FileInfo(in);
            }

            @Override
            public FileInfo[] newArray(int size) {
                return new FileInfo[size];
            }
        };
    }
}

/*
 * Stands in for the phone's MediaStore. install registers it under the media authority, and after
 * that every insert, query, update and delete on video or image URIs hits one in-memory SQLite
 * table. Each row stores a kind taken from the URI path. Every WHERE clause combines that kind, an
 * optional trailing numeric id and the caller's selection. add writes a three-byte file and
 * inserts its row with fixed 3840x1920 dimensions.
 */
package com.briralin.camera.ui.album;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test fixture: the phone's MediaStore (video and images tables of the external volume) as an
 * in-memory SQLite provider under the "media" authority.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Made in onCreate; create(null) gives an in-memory database, so rows last only as long as
     * this provider instance.
     */
    private SQLiteDatabase db;

    /**
     * Must run before any resolver call to the media authority in a test.
     */
    public static void install() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // one id space for both kinds, as in the platform's files table
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT,"
                + " _display_name TEXT, date_added INTEGER, _size INTEGER, width INTEGER,"
                + " height INTEGER, duration INTEGER, mime_type TEXT)");
        return true;
    }

    private static String kind(Uri uri) {
        // Any URI with a "video" path segment is video; every other URI, including unrelated ones,
        // counts as images.
        return uri.getPathSegments().contains("video") ? "video" : "images";
    }

    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        // For .../video/media/7 the numeric last segment gives "kind = 'video' AND _id = 7"; a
        // collection URI gets only the kind filter.
        String where = "kind = '" + kind(uri) + "'" + (last != null && last.matches("\\d+") ? " AND _id = " + last : "");
        // The caller's selection is wrapped in parentheses so an OR inside it cannot widen past
        // the kind filter.
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /** Writes a file of a few bytes at path and adds its MediaStore row; returns the row's uri. */
    public static Uri add(android.content.Context context, File file, boolean video, long dateAddedSeconds) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Three bytes, matching the _size of 3 stored below.
        out.write(new byte[]{1, 2, 3});
        out.close();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("date_added", dateAddedSeconds);
        values.put("_size", 3);
        // Every row gets 3840x1920, plus a 5000 ms duration for videos and 0 for images.
        values.put("width", 3840);
        values.put("height", 1920);
        values.put("duration", video ? 5000 : 0);
        return context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No groupBy or having; the selection args bind to placeholders in the caller's selection
        // only.
        return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // kind is set here from the URI, so callers never supply it.
        values.put("kind", kind(uri));
        // The new row id is appended to the request URI; a failed insert returns -1 and so yields
        // a URI ending in -1.
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

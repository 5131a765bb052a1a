/*
 * Maps AlbumDownloadInfo objects to the ALBUM_DOWNLOAD_INFO SQLite table for greenDAO. Static
 * createTable and dropTable hold the schema. bindValues writes an entity's five fields to an
 * insert or update statement in column order, and the two readEntity methods rebuild an entity
 * from a cursor, starting at a given column offset. The column order in Properties, createTable,
 * bindValues and readEntity must stay in step, since positions, not names, link them.
 */
package com.briralin.camera.common.dao.album;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "ALBUM_DOWNLOAD_INFO".
*/
public class AlbumDownloadInfoDao extends AbstractDao<AlbumDownloadInfo, Long> {

    public static final String TABLENAME = "ALBUM_DOWNLOAD_INFO";

    /**
     * Properties of entity AlbumDownloadInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position: readers use offset plus this ordinal, and
         * bindValues uses it plus one, since SQLite bind indexes start at 1.
         */
        public final static Property Key = new Property(0, Long.class, "key", true, "KEY");
        public final static Property HttpPath = new Property(1, String.class, "httpPath", false, "HTTP_PATH");
        public final static Property LocalPath = new Property(2, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property ShareUrl = new Property(3, String.class, "shareUrl", false, "SHARE_URL");
        public final static Property DownloadFrom = new Property(4, Integer.class, "downloadFrom", false, "DOWNLOAD_FROM");
    }


    public AlbumDownloadInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring KEY as INTEGER PRIMARY KEY makes it the table's row id, so a null key on
        // insert gets a fresh id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'ALBUM_DOWNLOAD_INFO' (" + //
                "'KEY' INTEGER PRIMARY KEY ," + // 0: key
                "'HTTP_PATH' TEXT," + // 1: httpPath
                "'LOCAL_PATH' TEXT," + // 2: localPath
                "'SHARE_URL' TEXT," + // 3: shareUrl
                "'DOWNLOAD_FROM' INTEGER);"); // 4: downloadFrom
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ALBUM_DOWNLOAD_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AlbumDownloadInfo entity) {
        // Clearing first matters because null fields are skipped below; without it, a reused
        // statement would keep the previous entity's values in those slots instead of NULL.
        stmt.clearBindings();
 
        Long key = entity.getKey();
        if (key != null) {
            stmt.bindLong(1, key);
        }
 
        String httpPath = entity.getHttpPath();
        if (httpPath != null) {
            stmt.bindString(2, httpPath);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(3, localPath);
        }
 
        String shareUrl = entity.getShareUrl();
        if (shareUrl != null) {
            stmt.bindString(4, shareUrl);
        }
 
        Integer downloadFrom = entity.getDownloadFrom();
        if (downloadFrom != null) {
            // The Integer is widened to long; SQLite stores both as INTEGER.
            stmt.bindLong(5, downloadFrom);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor: 0 for a plain query, non-zero
        // when other columns come before them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AlbumDownloadInfo readEntity(Cursor cursor, int offset) {
        AlbumDownloadInfo entity = new AlbumDownloadInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // httpPath
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // localPath
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // shareUrl
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // downloadFrom
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AlbumDownloadInfo entity, int offset) {
        // Fills an existing instance in place, using the same null checks so that NULL columns
        // become null rather than a default number.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHttpPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setShareUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDownloadFrom(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AlbumDownloadInfo entity, long rowId) {
        // Because KEY aliases the row id, the rowId returned by the insert is the key, and setting
        // it lets the saved entity be used for later updates and deletes.
        entity.setKey(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AlbumDownloadInfo entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows update calls on this table.
        return true;
    }
    
}

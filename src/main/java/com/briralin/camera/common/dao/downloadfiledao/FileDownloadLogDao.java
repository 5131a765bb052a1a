/*
 * Maps FileDownloadLog objects to the four TEXT columns of FILE_DOWNLOAD_LOG for greenDAO.
 * DownloadFileDaoMaster creates and drops the table. DownloadFileDaoSession builds this DAO with
 * its own cloned config and registers it for the entity class. bindValues writes a row, and
 * readKey and readEntity load one. The key is the entity's string id, so the SQLite row id is not
 * used after an insert.
 */
package com.briralin.camera.common.dao.downloadfiledao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FILE_DOWNLOAD_LOG", keyed by a String id.
 */
public class FileDownloadLogDao extends AbstractDao<FileDownloadLog, String> {

    public static final String TABLENAME = "FILE_DOWNLOAD_LOG";

    public static class Properties {
        /**
         * The ordinal of each property is its column position. For example, PartIndex has ordinal
         * 2, binds at index 3 and is read at offset + 2.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property FileName = new Property(1, String.class, "fileName", false, "FILE_NAME");
        public final static Property PartIndex = new Property(2, String.class, "partIndex", false, "PART_INDEX");
        public final static Property Progress = new Property(3, String.class, "progress", false, "PROGRESS");
    }

    public FileDownloadLogDao(DaoConfig config, DownloadFileDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ID is NOT NULL, so an entry without an id cannot be inserted.
        db.execSQL("CREATE TABLE " + constraint + "'FILE_DOWNLOAD_LOG' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'FILE_NAME' TEXT," + // 1: fileName
                "'PART_INDEX' TEXT," + // 2: partIndex
                "'PROGRESS' TEXT);"); // 3: progress
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FILE_DOWNLOAD_LOG'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FileDownloadLog entity) {
        // Clearing is needed because the statement is reused. A field left null, such as fileName,
        // then binds as SQL NULL and reads back as null instead of keeping the previous row's
        // value.
        stmt.clearBindings();
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(2, fileName);
        }
        String partIndex = entity.getPartIndex();
        if (partIndex != null) {
            stmt.bindString(3, partIndex);
        }
        String progress = entity.getProgress();
        if (progress != null) {
            stmt.bindString(4, progress);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column, at the offset where this entity's columns start in the
        // cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public FileDownloadLog readEntity(Cursor cursor, int offset) {
        // Builds a new object in the same column order as createTable.
        return new FileDownloadLog( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fileName
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // partIndex
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // progress
        );
    }

    @Override
    public void readEntity(Cursor cursor, FileDownloadLog entity, int offset) {
        // Overwrites every field of an existing object, including setting fields back to null when
        // the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFileName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPartIndex(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProgress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected String updateKeyAfterInsert(FileDownloadLog entity, long rowId) {
        // The id the entry already carries stays its key, whatever row id SQLite assigned.
        return entity.getId();
    }

    @Override
    public String getKey(FileDownloadLog entity) {
        // Returns null for a null entity rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Lets greenDAO update and refresh rows already stored.
        return true;
    }
}

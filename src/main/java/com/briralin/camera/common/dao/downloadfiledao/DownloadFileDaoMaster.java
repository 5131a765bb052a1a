package com.briralin.camera.common.dao.downloadfiledao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 1) of the "camera_download_db" database: per-part download progress.
*/
public class DownloadFileDaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper. Raising it makes existing databases run onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        FileDownloadLogDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        FileDownloadLogDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade to subclasses and only handles first-time creation.
     */
    public static abstract class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // A fresh database has no tables, so IF NOT EXISTS is not needed.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // All stored progress is lost on any version change.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DownloadFileDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registering puts the DAO's config into daoConfigMap, which every DownloadFileDaoSession looks up.
        registerDaoClass(FileDownloadLogDao.class);
    }

    /**
     * Uses the Session identity scope by default.
     */
    public DownloadFileDaoSession newSession() {
        return new DownloadFileDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DownloadFileDaoSession newSession(IdentityScopeType type) {
        return new DownloadFileDaoSession(db, type, daoConfigMap);
    }
    
}

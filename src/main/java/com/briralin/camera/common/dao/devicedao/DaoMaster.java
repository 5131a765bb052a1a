/*
 * Sets up the greenDAO schema of the device database, which holds two tables, one from
 * SportsCameraDao and one from WifiInfo2Dao, created and dropped together. The constructor
 * registers both DAO classes so their configs sit in daoConfigMap, and each newSession hands that
 * map to a DaoSession, which clones the configs for its own use. DevOpenHelper handles any version
 * change by dropping both tables and building them again.
 */
package com.briralin.camera.common.dao.devicedao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.briralin.camera.common.dao.wifi.WifiInfo2Dao;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 1) of the "device_db" database: the known cameras and the saved live networks.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version. Raising it makes DevOpenHelper wipe and
     * recreate both tables on the next open.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        SportsCameraDao.createTable(db, ifNotExists);
        WifiInfo2Dao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        SportsCameraDao.dropTable(db, ifExists);
        WifiInfo2Dao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means plain CREATE TABLE. SQLiteOpenHelper calls onCreate only when the
            // database file is new, so neither table exists yet.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // All known cameras and saved networks are forgotten on any version change.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Rebuilds both tables, empty, for the new version.
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // DaoSession looks each DAO class up in daoConfigMap, so a class left out here gives it a
        // null config.
        registerDaoClass(SportsCameraDao.class);
        registerDaoClass(WifiInfo2Dao.class);
    }

    public DaoSession newSession() {
        // With Session scope, entities loaded through one session are cached by key inside that
        // session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}

/*
 * Maps WifiInfo2 objects to rows of the SQLite table WIFI_INFO2 for greenDAO's AbstractDao, which
 * calls these hooks: bindValues fills insert and update statements, readKey and readEntity turn a
 * cursor row back into a key or an object, and getKey supplies the MAC as the primary key. Column
 * positions 0 to 3 are shared by Properties, createTable, the bind indexes (one higher) and the
 * cursor offsets, so they must change together.
 */
package com.briralin.camera.common.dao.wifi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "WIFI_INFO2" of the device database, keyed by the network's MAC.
 */
public class WifiInfo2Dao extends AbstractDao<WifiInfo2, String> {

    public static final String TABLENAME = "WIFI_INFO2";

    /**
     * Each Property gives the ordinal, Java type, field name, primary-key flag and column name;
     * only WifiMac is flagged as the key.
     */
    public static class Properties {
        public final static Property WifiMac = new Property(0, String.class, "wifiMac", true, "WIFI_MAC");
        public final static Property WifiName = new Property(1, String.class, "wifiName", false, "WIFI_NAME");
        public final static Property WifiPassword = new Property(2, String.class, "wifiPassword", false, "WIFI_PASSWORD");
        public final static Property WifiType = new Property(3, int.class, "wifiType", false, "WIFI_TYPE");
    }

    public WifiInfo2Dao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'WIFI_INFO2', so it
        // can run when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'WIFI_INFO2' (" + //
                "'WIFI_MAC' TEXT PRIMARY KEY NOT NULL ," + // 0: wifiMac
                "'WIFI_NAME' TEXT," + // 1: wifiName
                "'WIFI_PASSWORD' TEXT," + // 2: wifiPassword
                "'WIFI_TYPE' INTEGER NOT NULL );"); // 3: wifiType
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WIFI_INFO2'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WifiInfo2 entity) {
        // Null fields are skipped below, so clearing first makes each skipped parameter NULL
        // instead of whatever the statement held last; a null MAC therefore reaches the NOT NULL
        // key column as NULL.
        stmt.clearBindings();
        String wifiMac = entity.getWifiMac();
        if (wifiMac != null) {
            stmt.bindString(1, wifiMac);
        }
        String wifiName = entity.getWifiName();
        if (wifiName != null) {
            stmt.bindString(2, wifiName);
        }
        String wifiPassword = entity.getWifiPassword();
        if (wifiPassword != null) {
            stmt.bindString(3, wifiPassword);
        }
        // wifiType is a primitive, so it is always bound, matching its NOT NULL column.
        stmt.bindLong(4, entity.getWifiType());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; column 0 of them is the MAC.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public WifiInfo2 readEntity(Cursor cursor, int offset) {
        return new WifiInfo2( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // wifiMac
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // wifiName
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // wifiPassword
                cursor.getInt(offset + 3) // wifiType
        );
    }

    @Override
    public void readEntity(Cursor cursor, WifiInfo2 entity, int offset) {
        entity.setWifiMac(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setWifiName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setWifiPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // There is no null check here because WIFI_TYPE is declared NOT NULL.
        entity.setWifiType(cursor.getInt(offset + 3));
    }

    @Override
    protected String updateKeyAfterInsert(WifiInfo2 entity, long rowId) {
        // The key is the MAC, not SQLite's rowId, so rowId is ignored.
        return entity.getWifiMac();
    }

    @Override
    public String getKey(WifiInfo2 entity) {
        return entity != null ? entity.getWifiMac() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

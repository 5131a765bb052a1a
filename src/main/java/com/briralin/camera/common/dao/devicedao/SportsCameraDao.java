/*
 * Maps OptionEntry objects to the three TEXT columns of SPORTS_CAMERA for greenDAO. DaoMaster
 * creates and drops the table through the static methods. greenDAO calls bindValues to write a
 * row, and readKey or readEntity to load one. The key column holds the entity's own string, so
 * inserts never take the SQLite row id.
 */
package com.briralin.camera.common.dao.devicedao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.briralin.camera.common.device.protocol.OptionEntry;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SPORTS_CAMERA": one row per known camera, keyed by its BSSID (OptionEntry key),
 * with its SSID (value) and Wi-Fi password (label).
 */
public class SportsCameraDao extends AbstractDao<OptionEntry, String> {

    public static final String TABLENAME = "SPORTS_CAMERA";

    public static class Properties {
        /**
         * The ordinals must match the column order in createTable, the bind indices (ordinal + 1)
         * and the cursor offsets used below.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
        public final static Property Label = new Property(2, String.class, "label", false, "LABEL");
    }

    public SportsCameraDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // KEY is NOT NULL, so inserting an entry whose key is null fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "'SPORTS_CAMERA' (" + //
                "'KEY' TEXT PRIMARY KEY NOT NULL ," + // 0: key (BSSID)
                "'VALUE' TEXT," + // 1: value (SSID)
                "'LABEL' TEXT);"); // 2: label (password)
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SPORTS_CAMERA'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, OptionEntry entity) {
        // The statement is reused across rows, so the old bindings are cleared first. A null field
        // then stays unbound and is stored as SQL NULL instead of the previous row's value.
        stmt.clearBindings();
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(3, label);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start anywhere in the cursor, for example after
        // another table's columns in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OptionEntry readEntity(Cursor cursor, int offset) {
        return new OptionEntry( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // value
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // label
        );
    }

    @Override
    public void readEntity(Cursor cursor, OptionEntry entity, int offset) {
        // Refreshes an object greenDAO already holds, keeping the same instance in the identity
        // scope.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /** The key is the BSSID the entry already carries; the row id is not used. */
    @Override
    protected String updateKeyAfterInsert(OptionEntry entity, long rowId) {
        return entity.getKey();
    }

    @Override
    public String getKey(OptionEntry entity) {
        // Null-safe, so greenDAO gets a null key for a null entity instead of an exception.
        return entity != null ? entity.getKey() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Lets greenDAO update and refresh existing rows.
        return true;
    }
}

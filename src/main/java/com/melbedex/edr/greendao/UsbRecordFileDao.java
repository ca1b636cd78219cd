/*
 * Maps UsbRecordFile to and from the USB_RECORD_FILE table for greenDAO. The Properties fix the
 * column order 0 to 3, bindValues writes an entity into a statement at positions 1 to 4 in that
 * order, and readEntity builds one from a cursor row at offset to offset + 3. The row key is the
 * record's index, stored in _id, and inserting a row whose key already exists replaces the old
 * row.
 */
package com.melbedex.edr.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.melbedex.edr.usb.UsbRecordFile;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The table of recordings read from the dashcam, one row per UsbRecordFile, keyed by its index.
 */
public class UsbRecordFileDao extends AbstractDao<UsbRecordFile, Long> {

    public static final String TABLENAME = "USB_RECORD_FILE";

    public static class Properties {
        /**
         * Ordinal 0 marks the key column; each ordinal n matches bind position n + 1 and cursor
         * offset + n below.
         */
        public static final Property id = new Property(0, long.class, "index", true, "_id");
        public static final Property fileType = new Property(1, int.class, "fileType", false, "FILE_TYPE");
        public static final Property time = new Property(2, int.class, "time", false, "TIME");
        public static final Property fileName = new Property(3, String.class, "fileName", false, "FILE_NAME");
    }

    public UsbRecordFileDao(DaoConfig config, UsbRecordDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Leaving playback makes the next entry read the lists again: a record read again replaces its row. */
    static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + TABLENAME + "\" ("
                + "\"_id\" INTEGER PRIMARY KEY ON CONFLICT REPLACE NOT NULL ,"
                + "\"FILE_TYPE\" INTEGER NOT NULL ,"
                + "\"TIME\" INTEGER NOT NULL ,"
                + "\"FILE_NAME\" TEXT);");
    }

    static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, UsbRecordFile entity) {
        // Cleared first so that a null file name leaves position 4 unbound, which SQLite stores as
        // NULL, instead of keeping the name bound for an earlier entity on a reused statement.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getIndex());
        stmt.bindLong(2, entity.getFileType());
        stmt.bindLong(3, entity.getTime());
        if (entity.getFileName() != null) {
            stmt.bindString(4, entity.getFileName());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UsbRecordFile entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset);
    }

    @Override
    public UsbRecordFile readEntity(Cursor cursor, int offset) {
        // Column 3 is checked with isNull first, so a NULL file name comes back as null.
        return new UsbRecordFile(cursor.getLong(offset), cursor.getInt(offset + 1),
                cursor.getInt(offset + 2), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    public void readEntity(Cursor cursor, UsbRecordFile entity, int offset) {
        // UsbRecordFile can only change its index after construction.
        entity.setIndex(cursor.getLong(offset));
    }

    @Override
    protected Long updateKeyAfterInsert(UsbRecordFile entity, long rowId) {
        // With an INTEGER PRIMARY KEY the row id equals the _id that was bound, so an entity
        // inserted with index 9 keeps 9.
        entity.setIndex(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UsbRecordFile entity) {
        return entity != null ? entity.getIndex() : null;
    }

    @Override
    public boolean hasKey(UsbRecordFile entity) {
        // Every entity counts as keyed, because its index is a primitive long that bindValues
        // always binds.
        return true;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

package com.melbedex.edr.greendao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry point to the record database: creates its table and opens sessions on it.
 */
public class UsbRecordDaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public UsbRecordDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UsbRecordFileDao.class);
    }

    /** A session on the named database, opened for writing. */
    public static UsbRecordDaoSession newDevSession(Context context, String name) {
        Database db = new DevOpenHelper(context, name).getWritableDb();
        return new UsbRecordDaoMaster(db).newSession();
    }

    @Override
    public UsbRecordDaoSession newSession() {
        return new UsbRecordDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public UsbRecordDaoSession newSession(IdentityScopeType type) {
        return new UsbRecordDaoSession(db, type, daoConfigMap);
    }

    /** Creates the table on first open; an upgrade drops and recreates it. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            UsbRecordFileDao.createTable(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            UsbRecordFileDao.dropTable(db, true);
            onCreate(db);
        }
    }
}

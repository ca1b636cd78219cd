/*
 * Builds the session's single DAO from the master's config map: the record table's config is
 * cloned, given an identity scope of the requested type and registered for UsbRecordFile, so
 * getUsbRecordFileDao returns that same DAO for the whole session.
 */
package com.melbedex.edr.greendao;

import com.melbedex.edr.usb.UsbRecordFile;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session over the record database; it hands out the record table's DAO.
 */
public class UsbRecordDaoSession extends AbstractDaoSession {

    private final UsbRecordFileDao usbRecordFileDao;

    public UsbRecordDaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so that the identity scope set up here belongs to this session only and is not
        // kept in the map the master shares with every session it opens.
        DaoConfig config = daoConfigMap.get(UsbRecordFileDao.class).clone();
        config.initIdentityScope(type);
        usbRecordFileDao = new UsbRecordFileDao(config, this);
        registerDao(UsbRecordFile.class, usbRecordFileDao);
    }

    public UsbRecordFileDao getUsbRecordFileDao() {
        return usbRecordFileDao;
    }
}

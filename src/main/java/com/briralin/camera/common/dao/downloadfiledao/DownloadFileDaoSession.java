/*
 * Builds one session over the download database. It clones the FileDownloadLogDao config that
 * DownloadFileDaoMaster registered, scopes the clone by the requested type, and creates the DAO
 * for FileDownloadLog entities.
 */
package com.briralin.camera.common.dao.downloadfiledao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DownloadFileDaoSession extends AbstractDaoSession {

    private final DaoConfig fileDownloadLogConfig;

    private final FileDownloadLogDao fileDownloadLogDao;

    public DownloadFileDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The lookup relies on DownloadFileDaoMaster having registered FileDownloadLogDao. The
        // clone gives this session its own identity cache.
        fileDownloadLogConfig = daoConfigMap.get(FileDownloadLogDao.class).clone();
        fileDownloadLogConfig.initIdentityScope(type);

        fileDownloadLogDao = new FileDownloadLogDao(fileDownloadLogConfig, this);

        registerDao(FileDownloadLog.class, fileDownloadLogDao);
    }

    public FileDownloadLogDao getFileDownloadLogDao() {
        return fileDownloadLogDao;
    }

}

/*
 * Gives per-session access to the album DAO: the constructor copies the master's config for
 * AlbumDownloadInfoDao, gives the copy its own identity scope of the requested type, and builds
 * the DAO on it.
 */
package com.briralin.camera.common.dao.album;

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
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig albumDownloadInfoConfig;

    private final AlbumDownloadInfoDao albumDownloadInfoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the master's shared config and
        // from other sessions.
        albumDownloadInfoConfig = daoConfigMap.get(AlbumDownloadInfoDao.class).clone();
        albumDownloadInfoConfig.initIdentityScope(type);

        albumDownloadInfoDao = new AlbumDownloadInfoDao(albumDownloadInfoConfig, this);

        registerDao(AlbumDownloadInfo.class, albumDownloadInfoDao);
    }

    public AlbumDownloadInfoDao getAlbumDownloadInfoDao() {
        return albumDownloadInfoDao;
    }

}

/*
 * Builds one session over the device database. For each of the two DAO classes, it clones the
 * config that DaoMaster registered, gives the clone an identity scope of the requested type, and
 * makes the DAO from it. Cloning means sessions never share an entity cache.
 */
package com.briralin.camera.common.dao.devicedao;

import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.dao.wifi.WifiInfo2Dao;
import com.briralin.camera.common.device.protocol.OptionEntry;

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

    private final DaoConfig sportsCameraConfig;

    private final SportsCameraDao sportsCameraDao;
    private final WifiInfo2Dao wifiInfo2Dao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps this session's scope off the master's shared config.
        sportsCameraConfig = daoConfigMap.get(SportsCameraDao.class).clone();
        sportsCameraConfig.initIdentityScope(type);

        sportsCameraDao = new SportsCameraDao(sportsCameraConfig, this);

        // The camera DAO's entity class is OptionEntry, so the session's generic calls on an
        // OptionEntry are routed to sportsCameraDao.
        registerDao(OptionEntry.class, sportsCameraDao);

        DaoConfig wifiInfo2Config = daoConfigMap.get(WifiInfo2Dao.class).clone();
        wifiInfo2Config.initIdentityScope(type);
        wifiInfo2Dao = new WifiInfo2Dao(wifiInfo2Config, this);
        registerDao(WifiInfo2.class, wifiInfo2Dao);
    }

    public SportsCameraDao getSportsCameraDao() {
        return sportsCameraDao;
    }

    public WifiInfo2Dao getWifiInfo2Dao() {
        return wifiInfo2Dao;
    }

}

/*
 * Keeps download records for album items in a local SQLite database named album_download_db,
 * reached through a greenDAO session opened once on the application context. Callers get the
 * single store from getInstance. They write records with saveOrUpdate, remove them by primary key,
 * and look them up by local path, share URL or primary key.
 */
package com.briralin.camera.common.cache2;

import android.database.sqlite.SQLiteDatabase;

import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.dao.album.AlbumDownloadInfoDao;
import com.briralin.camera.common.dao.album.DaoMaster;
import com.briralin.camera.common.dao.album.DaoSession;
import com.briralin.camera.main.CameraApplication;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class AlbumDownloadStore {
    public static int STATE_IDLE = 0;
    public static int STATE_DOWNLOADING = 1;
    public static int STATE_PAUSED = 2;
    public static int STATE_FINISHED = 3;

    private static AlbumDownloadStore instance;
    /**
     * Static and created once by initDao. The constructor reads the DAO from it, so initDao must
     * run before that line.
     */
    private static DaoSession daoSession;
    private static AlbumDownloadInfoDao albumDownloadInfoDao;

    private AlbumDownloadStore() {
        initDao();
        albumDownloadInfoDao = daoSession.getAlbumDownloadInfoDao();
    }

    public static AlbumDownloadStore getInstance() {
        if (instance == null) {
            synchronized (AlbumDownloadStore.class) {
                if (instance == null) {
                    instance = new AlbumDownloadStore();
                }
            }
        }
        return instance;
    }

    private void initDao() {
        if (daoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(CameraApplication.getInstance().getApplicationContext(), "album_download_db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
        }
    }

    /**
     * Loads by the record's key first. If no row is stored the record is inserted; otherwise the
     * stored row is overwritten with update. The method is synchronized so two concurrent saves of
     * the same new key cannot both see it missing and both insert.
     */
    public synchronized void saveOrUpdate(AlbumDownloadInfo albumDownloadInfo) {
        AlbumDownloadInfo info = albumDownloadInfoDao.load(albumDownloadInfo.getKey());
        if (info == null) {
            albumDownloadInfoDao.insert(albumDownloadInfo);
        } else {
            albumDownloadInfoDao.update(albumDownloadInfo);
        }
    }

    /**
     * 根据主键删除下载记录
     *
     * @param id 主键
     */
    public synchronized void deleteById(long id) {
        albumDownloadInfoDao.deleteByKey(id);
    }


    /**
     * Returns the first row whose LocalPath equals the argument, or null when none matches. The
     * query sets no ordering, so when several rows match, the database decides which one comes
     * first.
     */
    public AlbumDownloadInfo findByLocalPath(String localPath) {
        QueryBuilder<AlbumDownloadInfo> qb = albumDownloadInfoDao.queryBuilder();
        qb.where(AlbumDownloadInfoDao.Properties.LocalPath.eq(localPath));
        List<AlbumDownloadInfo> itemList = qb.list();
        if (itemList == null || itemList.size() == 0) {
            return null;
        } else {
            return itemList.get(0);
        }
    }

    /**
     * Same lookup as findByLocalPath, but on the ShareUrl column.
     */
    public AlbumDownloadInfo findByUrl(String url) {
        QueryBuilder<AlbumDownloadInfo> qb = albumDownloadInfoDao.queryBuilder();
        qb.where(AlbumDownloadInfoDao.Properties.ShareUrl.eq(url));
        List<AlbumDownloadInfo> itemList = qb.list();
        if (itemList == null || itemList.size() == 0) {
            return null;
        } else {
            return itemList.get(0);
        }
    }

    public AlbumDownloadInfo loadById(long uid) {
        return albumDownloadInfoDao.load(uid);
    }
}

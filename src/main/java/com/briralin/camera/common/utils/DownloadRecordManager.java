/*
 * Stores and reads the per-part download progress of files as rows of a local database table, each
 * row holding a file name, a part index and a progress value as strings. A single instance opens
 * the database on first use and keeps one DAO session. Callers save a whole map of part to
 * progress with saveProgress, adjust one part with updateProgress, read the map back with
 * getProgressMap and drop all rows of a file with deleteRecords.
 */
package com.briralin.camera.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.briralin.camera.common.dao.downloadfiledao.DownloadFileDaoMaster;
import com.briralin.camera.common.dao.downloadfiledao.DownloadFileDaoSession;
import com.briralin.camera.common.dao.downloadfiledao.FileDownloadLog;
import com.briralin.camera.common.dao.downloadfiledao.FileDownloadLogDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadRecordManager {

    private DownloadFileDaoMaster daoMaster;
    private DownloadFileDaoSession daoSession;
    private FileDownloadLogDao fileDownloadLogDao;

    /**
     * daoSession is still null here, so getSession builds the master and a new session before the
     * DAO is taken from it.
     */
    private DownloadRecordManager(Context context){
        daoSession = getSession(context);
        fileDownloadLogDao = daoSession.getFileDownloadLogDao();
    }

    private static DownloadRecordManager instance;

    /**
     * The context given on the first call opens the database; contexts passed on later calls are
     * ignored once the instance exists.
     */
    public static DownloadRecordManager getInstance(Context context){
        if(instance == null)
            instance = new DownloadRecordManager(context);
        return instance;
    }

    /**
     * 取得DaoMaster
     * @param context 上下文
     * @return DaoMaster
     */
    public DownloadFileDaoMaster getMaster(Context context){
        if (daoMaster == null){
            // Opens or creates the database named "camera_download_db" and keeps a writable handle
            // for the master.
            DownloadFileDaoMaster.DatabaseOpenHelper helper = new
                    DownloadFileDaoMaster.DevOpenHelper(context , "camera_download_db" , null);
            daoMaster = new DownloadFileDaoMaster(helper.getWritableDatabase());
        }
        return daoMaster;
    }

    /**
     * 取得DaoSession
     * @param context 上下文
     * @return DaoSession
     */
    public DownloadFileDaoSession getSession(Context context){
        if(daoSession ==null ){
            if(daoMaster == null){
                daoMaster = getMaster(context);
            }
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

    public Map<Integer ,Integer> getProgressMap(String filename){

        List<FileDownloadLog> fileDownloadLogList = fileDownloadLogDao.queryBuilder()
                .where(FileDownloadLogDao.Properties.FileName.eq(filename))
                .orderAsc(FileDownloadLogDao.Properties.Id)
                .list();

        Map<Integer , Integer> fileProgressMap = new HashMap<Integer ,Integer>();

        // Rows come in ascending id order, so when several rows hold the same part index, the one
        // whose id sorts last is the one left in the map. Rows with an empty part index or
        // progress are skipped, and a non-numeric value throws NumberFormatException.
        for(FileDownloadLog log :fileDownloadLogList){
            if(!TextUtils.isEmpty(log.getPartIndex()) && !TextUtils.isEmpty(log.getProgress()))
                fileProgressMap.put(Integer.valueOf(log.getPartIndex()) , Integer.valueOf(log.getProgress()));
        }

        return fileProgressMap;

    }

    public void saveProgress(String fileName , Map<Integer ,Integer> map){

        List<FileDownloadLog> fileDownloadLogList = new ArrayList<>();
        Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            FileDownloadLog fileDownloadLog = new FileDownloadLog();
            Map.Entry<Integer, Integer> entry = it.next();
            fileDownloadLog.setFileName(fileName);
            fileDownloadLog.setPartIndex(entry.getKey().toString());
            fileDownloadLog.setProgress(entry.getValue().toString());
            // The id is the file name, the current millisecond count and the part index, e.g.
            // "a.mp4", time 1234 and part 3 give "a.mp4_12343". Saving again later adds rows rather
            // than replacing earlier ones; two files saved in the same millisecond keep apart.
            fileDownloadLog.setId(fileName + "_" + System.currentTimeMillis()+"" + entry.getKey().toString());
            fileDownloadLogList.add(fileDownloadLog);
        }
        // All rows go in within one transaction; an empty map inserts nothing.
        fileDownloadLogDao.insertOrReplaceInTx(fileDownloadLogList);

    }

    public void updateProgress(String fileName , int key, int value){
       // Picks the row with the greatest id for this file and part, the same row whose value
       // getProgressMap keeps; if no row matches, nothing is written.
       FileDownloadLog fileDownloadLog =
               fileDownloadLogDao.queryBuilder().where(FileDownloadLogDao.Properties.FileName.eq(fileName),FileDownloadLogDao.Properties.PartIndex.eq(key))
                       .orderDesc(FileDownloadLogDao.Properties.Id).limit(1).unique();
       if(fileDownloadLog!=null){
           fileDownloadLog.setFileName(fileName);
           fileDownloadLog.setPartIndex(String.valueOf(key));
           fileDownloadLog.setProgress(String.valueOf(value));
           fileDownloadLogDao.update(fileDownloadLog);
       }
    }

    public void deleteRecords(String fileName){
        List<FileDownloadLog> fileDownloadLogList =
                fileDownloadLogDao.queryBuilder().where(FileDownloadLogDao.Properties.FileName.eq(fileName)).list();
        // Deletes every row of the file in one transaction, and skips the call when none exist.
        if(fileDownloadLogList!=null && fileDownloadLogList.size()!=0){
            fileDownloadLogDao.deleteInTx(fileDownloadLogList);
        }
    }

}

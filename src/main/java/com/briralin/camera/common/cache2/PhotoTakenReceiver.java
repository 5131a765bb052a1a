/*
 * Listens for the app's prefixed photo_taken broadcast. While the profile flag
 * is_in_minus_people_mode is set, it turns each broadcast into a FileItem and queues it with
 * DownloadManager.addItem. The item is built from the intent extras: param gives the camera-side
 * path, name, unique id and HTTP URLs; msize gives the file size; mdate gives the capture date.
 * One instance exists and holds the application context. register adds the receiver once, and
 * unregister removes it so that register can add it again.
 */
package com.briralin.camera.common.cache2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.main.CameraApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoTakenReceiver {
    private static PhotoTakenReceiver instance = null;
    private BroadcastReceiver receiver = null;
    private Context appContext = null;

    private PhotoTakenReceiver() {
        appContext = CameraApplication.getInstance().getApplicationContext();
    }

    public static PhotoTakenReceiver getInstance() {
        if (instance == null) {
            synchronized (PhotoTakenReceiver.class) {
                if (instance == null) {
                    instance = new PhotoTakenReceiver();
                }
            }
        }
        return instance;
    }

    public void register() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    AppLogger.logDebugWithTag("debug", "------------------- BroadcastReceiver action = " + action);
                    if (AppPackageNames.withPrefix("photo_taken").equals(action)) {
                        // With the flag off, the broadcast is only logged.
                        boolean isMinusPeopleMode = ProfilePrefs.getInstance().getBoolean("is_in_minus_people_mode");
                        if (isMinusPeopleMode) {
                            String param = intent.getStringExtra("param");
                            String mdate = intent.getStringExtra("mdate");
                            FileItem item = new FileItem();
                            item.setPath(param);
                            // Takes the text after the last slash. With no slash, lastIndexOf
                            // gives -1, so the whole param is used; for example, a/b/X.JPG gives
                            // X.JPG.
                            String file = param.substring(param.lastIndexOf("/") + 1, param.length());
                            // Names containing _C are treated as burst photos. Their unique id is
                            // param with its last 16 characters cut off, so files that differ only
                            // in that tail share one id. Other photos use the full path as id.
                            if (file.contains("_C")) {
                                item.setUniqueId(param.substring(0, param.length() - 16));
                                item.setMediaType(FileItem.MediaType.BURST_PHOTO);
                            } else {
                                item.setUniqueId(param);
                                item.setMediaType(FileItem.MediaType.NORMAL_PHOTO);
                            }
                            item.setName(file);
                            // 1000 is the fallback size when msize is missing or not a number.
                            // Long.parseLong throws NumberFormatException for null as well as for
                            // bad text.
                            long msize = 1000L;
                            String size = intent.getStringExtra("msize");
                            try {
                                msize = Long.parseLong(size);
                                item.setFileSize(msize);
                            } catch (NumberFormatException e) {
                                item.setFileSize(msize);
                            }

                            // Both URLs swap the device directory prefix for the DCIM URL from
                            // SettingsManager; a param without that prefix is left unchanged. The
                            // thumbnail URL adds the type=thumb query.
                            item.setThumbUrl(param.replace("/tmp/fuse_d/DCIM/", SettingsManager.getDcimUrl()) + "?type=thumb");
                            item.setHttpPath(param.replace("/tmp/fuse_d/DCIM/", SettingsManager.getDcimUrl()));
                            try {
                                // mdate is parsed in the device's default locale. A ParseException
                                // makes the current time the date.
                                SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                Date date = SDF.parse(mdate);
                                item.setDate(date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                item.setDate(new Date(System.currentTimeMillis()));
                            }
                            DownloadManager.getInstance().addItem(item);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(AppPackageNames.withPrefix("photo_taken"));
            // From Android 13 (TIRAMISU), a runtime receiver is registered with
            // RECEIVER_NOT_EXPORTED so broadcasts from other apps do not reach it. Older releases
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
        }
    }

    public void unregister() {
        if (receiver != null) {
            // Nulled after unregistering, so a second unregister does nothing instead of throwing,
            // and register can add a fresh receiver.
            appContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}

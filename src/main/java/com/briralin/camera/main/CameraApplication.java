/*
 * Sets up process-wide services when the app starts and holds static state shared across the app.
 * onCreate stores the instance, then configures statistics (turned on or off from the manifest
 * region flag), crash handling, the social login SDK, BLE logging, profile preferences and the
 * share library's transcoding handler. The application registers itself on the default EventBus.
 * An EmptyState post registers the SD recovery receiver, and a FlagHolder post tears down
 * connection-related state and removes that receiver. It also lazily creates the device database
 * master and session, and broadcasts camera connection changes.
 */
package com.briralin.camera.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.lib.ble.manager.BleConfigurer;
import com.lib.ble.manager.ProfilePreferences;
import com.lib.statistic.StatisticsFacade;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.yi.libshare.ShareConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.protocol.CameraOptions;
import com.briralin.camera.common.device.model.EmptyState;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.dao.devicedao.DaoMaster;
import com.briralin.camera.common.dao.devicedao.DaoSession;
import com.briralin.camera.common.video.combine.ImageEffects;
import com.briralin.camera.common.cache2.PhotoTakenReceiver;
import com.briralin.camera.common.utils.NetworkUtil;
import com.briralin.camera.ui.camera.controller.activity.SdRecoveryActivity;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.crash.CrashHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraApplication extends MultiDexApplication {

  /**
   * Last value passed to sendConnectionBroadcast, written nowhere else.
   */
  private static boolean cameraConnected;
  /**
   * Assigned in onCreate, so getInstance returns null before the application has been created.
   */
  private static CameraApplication instance = null;
  /**
   * Non-null from an EmptyState post until the next FlagHolder post clears it.
   */
  private SdRecoverReceiver sdRecoverReceiver;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installed in attachBaseContext so classes in secondary dex files can be loaded before
    // onCreate runs.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // Statistics are disabled for international builds; isInternational also caches the flag for
    // later callers.
    StatisticsFacade.setUmengEnabled(!RegionChecker.isInternational(this));
    StatisticsFacade.initialize(this);
    CrashHelper.init(this);
    WbSdk.install(this,
        new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://auth.example/weibo/auth",
            "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
    // Registered for the application's whole lifetime, so both onEvent handlers receive every
    // matching post.
    EventBus.getDefault().register(this);
    BleConfigurer.configure(StoragePaths.logDir);
    ProfilePreferences.getInstance().init(this);
    ShareConfig.shareHandler = new ShareListener();
    ShareConfig.appContext = CameraApplication.this.getApplicationContext();
  }

  public static CameraApplication getInstance() {
    return instance;
  }

  private static DaoMaster daoMaster;
  private static DaoSession daoSession;

  /**
   * Opens "device_db" on the first call and caches the master statically; later calls ignore the
   * context argument.
   */
  public static DaoMaster getDaoMaster(Context context) {
    if (daoMaster == null) {
      DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context, "device_db", null);
      daoMaster = new DaoMaster(helper.getWritableDatabase());
    }
    return daoMaster;
  }

  public static DaoSession getDaoSession(Context context) {
    if (daoSession == null) {
      // The session is built from the cached master, opening the database first if needed, and
      // like the master it is created once.
      if (daoMaster == null) daoMaster = getDaoMaster(context);
      daoSession = daoMaster.newSession();
    }
    return daoSession;
  }

  /**
   * Goes through getInstance, so it works only after onCreate has set the instance.
   */
  public static void sendConnectionBroadcast(boolean connected) {
    Intent intent = new Intent();
    if (connected) {
      intent.setAction(AppPackageNames.withPrefix("camera_connected"));
    } else {
      intent.setAction(AppPackageNames.withPrefix("camera_disconnect"));
    }
    CameraApplication.getInstance().sendBroadcast(intent);
    cameraConnected = connected;
  }

  /**
   * On a FlagHolder post, releases the network process binding and the photo receiver, and resets
   * camera options.
   */
  @Subscribe public void onEvent(FlagHolder flag) {
    NetworkUtil.clearBindProcess(this);
    PhotoTakenReceiver.getInstance().unregister();
    CameraOptions.reset();
    //取消sd卡广播接收
    if (sdRecoverReceiver != null) {
      getApplicationContext().unregisterReceiver(sdRecoverReceiver);
      // Clearing the field lets the next EmptyState post build and register a fresh receiver.
      sdRecoverReceiver = null;
    }
  }

  /**
   * Registered on the application context, so the receiver outlives any activity until a
   * FlagHolder post removes it.
   */
  @Subscribe public void onEvent(EmptyState state) {
    if (sdRecoverReceiver == null) {
      sdRecoverReceiver = new SdRecoverReceiver();
    }
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(AppPackageNames.withPrefix("enter_mvrecover"));
    getApplicationContext().registerReceiver(sdRecoverReceiver, intentFilter);
  }

  /**
   * Adapter that forwards the share library's transcode and cancel requests to ImageEffects.
   */
  private class ShareListener implements ShareConfig.ShareHandler {
    @Override
    public void transcode(int width, int height, int start, int end,
        String src, String dst, boolean useParams, final ShareConfig.ShareCallback callback) {
      // ImageEffects.transcode takes the range before the size, so arguments are reordered here.
      ImageEffects.transcode(src, dst, start, end, width, height, useParams, callback);
    }

    @Override
    public void cancelTranscode(String src) {
      // Cancellation is keyed by the source path given to transcode.
      ImageEffects.cancelTransform(src);
    }
  }

  class SdRecoverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (AppPackageNames.withPrefix("enter_mvrecover").equals(action)) {
        // Records that a card is inserted before opening the recovery screen.
        SettingsManager.getInstance().putString("sd_card_status", "insert");
        Intent sdRecover = new Intent(CameraApplication.this.getApplicationContext(), SdRecoveryActivity.class);
        // NEW_TASK is required because the activity is started from a receiver rather than from an
        // activity.
        sdRecover.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sdRecover);
      }
    }
  }
}

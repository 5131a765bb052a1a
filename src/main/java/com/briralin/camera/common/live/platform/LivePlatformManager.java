/*
 * Keeps one shared manager that routes every live operation to a platform chosen by numeric id. It
 * creates a platform object only when the id names a different type than the one it holds. Because
 * the held platform persists between calls, state such as Facebook's login callback holder or
 * YouTube's stored title and credential carries from one call to the next while the same id is
 * used. Each public method selects first and then delegates, doing nothing or returning -1 when no
 * platform is held.
 */
package com.briralin.camera.common.live.platform;

import android.app.Activity;

public class LivePlatformManager {
    private BaseLivePlatform platform = null;
    static private LivePlatformManager instance;

    /**
     * Created lazily on the first call; the second null check inside the lock stops two threads
     * that race on that first call from both creating one.
     */
    static public LivePlatformManager getInstance() {
        if (instance == null) {
            synchronized (LivePlatformManager.class) {
                if (instance == null) {
                    instance = new LivePlatformManager();
                }
            }
        }
        return instance;
    }

    public void createLive(Activity activity, int platformId, BaseLivePlatform.LiveCallback callback, String title, String content, int privacy) {
        selectPlatform(platformId);

        if (platform != null) {
            platform.createLive(activity, callback, title, content, privacy);
        }
    }

    public void stopLive(Activity activity, int platformId) {
        selectPlatform(platformId);

        if (platform != null) {
            platform.stopLive();
        }
    }

    public void login(Activity activity, int platformId, BaseLivePlatform.LiveCallback callback) {
        selectPlatform(platformId);

        if (platform != null) {
            platform.login(activity, callback);
        }

    }

    public void getLiveInfo(int platformId, String liveId, BaseLivePlatform.LiveCallback callback) {
        selectPlatform(platformId);

        if (platform != null) {
            platform.getLiveInfo(liveId, callback);
        }
    }

    public void deleteLive(int platformId, String liveId) {
        selectPlatform(platformId);

        if (platform != null) {
            platform.deleteLive(liveId);
        }
    }

    /**
     * Returns -1 when no platform is held, for example when the very first call uses an unknown
     * id.
     */
    public int getBitrateRes(Activity activity, int platformId, int type) {
        selectPlatform(platformId);

        return (platform != null ? platform.getBitrateRes(type) : -1);
    }

    public int getPrivacyRes(Activity activity, int platformId) {
        selectPlatform(platformId);

        return (platform != null ? platform.getPrivacyRes() : -1);
    }

    // 2: Facebook, 1: YouTube, 3: Weibo, 0: custom push url
    private void selectPlatform(int platformId) {
        if (platformId == 2 &&
                (platform == null || !(platform instanceof FacebookLivePlatform))) {
            platform = new FacebookLivePlatform();
        } else if (platformId == 1 &&
                (platform == null || !(platform instanceof YoutubeLivePlatform))) {
            platform = new YoutubeLivePlatform();
        } else if (platformId == 3 &&
                (platform == null || !(platform instanceof WeiboLivePlatform))) {
            platform = new WeiboLivePlatform();
        } else if (platformId == 0 &&
                (platform == null || !(platform instanceof CustomPushLivePlatform))) {
            platform = new CustomPushLivePlatform();
        }
    }

    /**
     * The last selected platform, or null if no known id has been selected yet.
     */
    public BaseLivePlatform getPlatform() {
        return platform;
    }
}

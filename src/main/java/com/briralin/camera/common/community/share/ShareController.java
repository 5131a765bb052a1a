/*
 * Picks a PlatformShare for an Argument.Platform and, when built from an Argument, also a
 * ShareTask chosen by file type, then drives both for one ShareListener. The Argument constructor
 * registers with the default EventBus, so posted ShareInfo events reach the listener's onResult
 * until unregisterEvents is called; the Platform constructor neither registers nor creates a task.
 * startShare runs the task after a network check, while share hands a ready ShareInfo straight to
 * the platform. cancel and resumeShare act on the task only.
 */
package com.briralin.camera.common.community.share;

import android.app.Activity;
import android.content.Context;

import com.briralin.camera.common.community.platform.FacebookShare;
import com.briralin.camera.common.community.platform.MomentsShare;
import com.briralin.camera.common.community.platform.PlatformShare;
import com.briralin.camera.common.community.platform.QqShare;
import com.briralin.camera.common.community.platform.VeerShare;
import com.briralin.camera.common.community.platform.WechatShare;
import com.briralin.camera.common.community.platform.WeiboShare;
import com.briralin.camera.common.community.platform.YoutubeShare;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.community.model.ShareInfo;
import com.briralin.camera.common.utils.WifiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ShareController {

    /**
     * Facebook, YouTube and Veer shares are built with this Activity; the other platforms get the
     * application context.
     */
    private Activity activity;

    private Context context;

    private PlatformShare platformShare;

    private ShareTask shareTask;

    /**
     * share compares against this value and rebuilds platformShare only when the requested
     * platform differs.
     */
    private Argument.Platform platform = Argument.Platform.NONE;

    private Argument argument;

    private ShareListener listener;

    public ShareController(Activity activity, Argument.Platform platform) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        setPlatform(platform);
    }

    public ShareController(Activity activity, Argument argument) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.argument = argument;
        EventBus.getDefault().register(this);
        initPlatformAndTask();
    }

    /**
     * Rebuilds both the platform share and the task. The new task does not get the listener, so
     * call setListener after this.
     */
    public void setArgument(Argument argument) {
        this.argument = argument;
        initPlatformAndTask();
    }

    private void initPlatformAndTask() {
        setPlatform(argument.getPlatform());
        createShareTask();
    }

    /**
     * A platform not listed here, such as NONE or MORE, leaves platformShare as it was.
     */
    public void setPlatform(Argument.Platform platform) {
        this.platform = platform;
        switch (platform) {
            case WECHAT:
                platformShare = new WechatShare(context);
                break;

            case MOMENTS:
                platformShare = new MomentsShare(context);
                break;

            case QQ:
                platformShare = new QqShare(context);
                break;

            case WEIBO:
                platformShare = new WeiboShare(context);
                break;
            case FACEBOOK:
                platformShare = new FacebookShare(activity);
                break;

            case YOUTUBE:
                platformShare = new YoutubeShare(activity);
                break;
            case VEER:
                platformShare = new VeerShare(activity);
                break;
        }
    }

    /**
     * The listener reaches only the objects that exist now; share passes it to a platform created
     * later, but a task made later does not get it.
     */
    public void setListener(ShareListener listener) {
        this.listener = listener;
        if (listener != null) {
            if (shareTask != null) {
                shareTask.setCallback(listener);
            }
            if (platformShare != null) {
                platformShare.setListener(listener);
            }
        }
    }

    /**
     * The task receives the current platformShare, so setPlatform must run first, as
     * initPlatformAndTask does. Other file types leave shareTask unchanged.
     */
    private void createShareTask() {
        switch (argument.getFileType()) {
            case VIDEO:
                shareTask = new VideoShareTask(context, argument, platformShare);
                break;

            case IMAGE:
                shareTask = new PreloadShareTask(context, argument, platformShare);
                break;

            default:
                break;
        }
    }

    /**
     * Called for each ShareInfo posted to the default EventBus while this controller is
     * registered.
     */
    @Subscribe
    public void onEvent(ShareInfo info) {
        listener.onResult(info);
    }

    /**
     * Skips the share task and the network check that startShare makes.
     */
    public void share(ShareInfo info, Argument.Platform platform) {
        if (this.platform != platform) {
            setPlatform(platform);
        }

        if (platformShare != null) {
            platformShare.setListener(listener);
            platformShare.share(info);
        }
    }

    private boolean hasNetwork() {
        return WifiUtils.hasAnyConnection(context);
    }

    /**
     * Any platform but MORE needs a created PlatformShare; without one the answer is false.
     */
    public boolean canShare() {
        if (platform == Argument.Platform.MORE) {
            return true;
        } else {
            return platformShare != null && platformShare.canShare();
        }
    }

    /**
     * Does nothing without an argument. With no connection of any kind, reports error 1002 instead
     * of starting the task.
     */
    public void startShare() {
        if (argument != null) {
            if (hasNetwork()) {
                shareTask.start();
            } else {
                listener.onError(1002);
            }
        }
    }

    public void cancel() {
        if (shareTask != null) {
            shareTask.cancel();
        }
    }

    /**
     * Pairs with the registration in the Argument constructor.
     */
    public void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Goes on with an upload held back on mobile data, now over mobile data.
     */
    public void resumeShare() {
        shareTask.resume();
    }


    /**
     * Used by the share task, the platform share and EventBus results; after onPaused, resumeShare
     * continues.
     */
    public interface ShareListener {

        void onProgress(int progress);

        void onError(int error);

        void onPaused();

        void onResult(ShareInfo info);
    }
}

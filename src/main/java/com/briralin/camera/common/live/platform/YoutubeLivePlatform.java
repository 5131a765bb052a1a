/*
 * Creates and runs YouTube live broadcasts through the YouTube Data API and YouTubeLiveHelper.
 * createLive stores the title, content and privacy in fields and builds an OAuth2 credential for
 * the saved account. CreateYoutubeLiveTask then builds the API client in the background, creates
 * the broadcast and passes the ingest URL to the callback, while a 30-second timeout on the main
 * thread runs alongside it. reportStatus polls the stream status on a background executor and goes
 * live once it is active. stopLive and deleteLive run helper calls on that same executor and only
 * print failures.
 */
package com.briralin.camera.common.live.platform;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.lib.ble.manager.BleConfigurer;
import com.briralin.camera.R;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.live.module.YouTubeLiveHelper;
import com.briralin.camera.ui.main.crash.CrashHelper;

import java.io.IOException;
import java.util.Arrays;

public class YoutubeLivePlatform extends BaseLivePlatform {
    /**
     * Poll count for reportStatus, reset on each call and read by the loop running on the executor
     * thread.
     */
    private int retryCount = 0;
    /** Where the YouTube API is reached; null for the service itself. */
    public static String rootUrl = null;
    /**
     * Main-thread handler that carries the create timeout.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in createLive and read by the background task, so createLive must run before
     * runCreateTask.
     */
    GoogleAccountCredential credential;
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    private final String[] scopes = {
            "profile",
            "https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.force-ssl",
            "https://www.googleapis.com/auth/youtube.readonly"};
    /**
     * Parameters of the latest createLive call, read by the task when it runs.
     */
    private String title;
    private String content;
    private int privacy;

    @Override
    public void login(Activity activity, LiveCallback callback) {
    }

    @Override
    public void createLive(Activity activity, LiveCallback callback, String title, String content, int privacy) {
        this.title = title;
        this.content = content;
        this.privacy = privacy;

        credential = GoogleAccountCredential.usingOAuth2(activity.getApplicationContext(), Arrays.asList(scopes));
        credential.setBackOff(new ExponentialBackOff());
        // Passes null when no account name has been stored.
        credential.setSelectedAccountName(ProfilePrefs.getInstance().getStringWithDefault("youtubeAccountName", null));

        runCreateTask(activity, callback);
    }

    @Override
    public void reportStatus(LiveCallback callback) {
        if (callback != null) {
            // Status 2 reports that polling has begun; 0 follows on going live, and 1 on timeout
            // or error, both sent from the executor thread.
            callback.onStatus(2);
        }
        retryCount = 0;

        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // poll the stream status until it becomes active, at most 10 times
                    while (retryCount < 10) {
                        // With a 3000 ms wait after each inactive check, giving up takes about ten
                        // polls, or roughly 30 seconds.
                        BleConfigurer.log("CreateYoutubeLive", "youtube streamStatus:" + YouTubeLiveHelper.getStreamStatus() + " retryTime:" + retryCount);
                        if (!YouTubeLiveHelper.getStreamStatus().equalsIgnoreCase("active")) {
                            retryCount++;
                            Thread.sleep(3000);
                            continue;
                        } else {
                            // Goes live on the broadcast id stored as live_last_id.
                            String liveID = ProfilePrefs.getInstance().getString("live_last_id");
                            YouTubeLiveHelper.goLive(liveID);

                            if (callback != null) {
                                callback.onStatus(0);
                            }
                            break;
                        }
                    }

                    // retryCount reaches 10 only when every poll found the stream inactive.
                    if (retryCount == 10 && callback != null) {
                        callback.onStatus(1);
                    }
                } catch (IOException e) {
                    // A helper I/O failure during polling ends it with status 1.
                    CrashHelper.logInfo("live", "youtube fail");
                    CrashHelper.reportException(e);

                    e.printStackTrace();

                    if (callback != null) {
                        callback.onStatus(1);
                    }
                } catch (InterruptedException e) {
                    CrashHelper.logInfo("live", "youtube fail");
                    CrashHelper.reportException(e);

                    if (callback != null) {
                        callback.onStatus(1);
                    }

                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void stopLive() {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String liveID = ProfilePrefs.getInstance().getString("live_last_id");
                    YouTubeLiveHelper.endBroadcast(liveID);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void deleteLive(String liveId) {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    YouTubeLiveHelper.deleteBroadcast(liveId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getBitrateRes(int type) {
        int bitrateRes = -1;

        // Same type mapping as the base table but with YouTube arrays; types other than 0 to 2
        // give -1.
        switch (type) {
            case 0:
                bitrateRes = R.array.live_bitrate_youtube_15k;
                break;
            case 1:
                bitrateRes = R.array.live_bitrate_youtube_25k;
                break;
            case 2:
                bitrateRes = R.array.live_bitrate_youtube_38k;
                break;
        }

        return bitrateRes;
    }

    @Override
    public int getPrivacyRes() {
        return R.array.live_youtube_privacy;
    }

    public void runCreateTask(final Activity activity, final LiveCallback callback) {
        new CreateYoutubeLiveTask(activity, callback).execute(new Void[0]);
    }

    /**
     * Maps the privacy int to API values: 1 gives unlisted, 2 gives private, and anything else
     * gives public.
     */
    private String getPrivacyString(int privacy) {
        String privacyStr = "public";

        if (privacy == BaseLivePlatform.PrivacyType.FriendsOrWeiboPrivate.value()) {
            privacyStr = "unlisted";
        } else if (privacy == BaseLivePlatform.PrivacyType.Private.value()) {
            privacyStr = "private";
        }

        return privacyStr;
    }

    private class CreateYoutubeLiveTask extends AsyncTask {
        /**
         * Fires 30 seconds after onPreExecute unless handleResult removes it first, and then
         * reports a timeout failure.
         */
        private Runnable timeoutRunnable = new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    callback.onLiveCreated(false, CameraApplication.getInstance().getApplicationContext().getString(R.string.live_create_youtube_time_out));
                }
            }
        };
        Activity activity;
        BaseLivePlatform.LiveCallback callback;

        CreateYoutubeLiveTask(Activity act, final LiveCallback cb) {
            activity = act;
            callback = cb;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLogger.appendToLogFile("debug_live", "create youtube live.");

            handler.postDelayed(timeoutRunnable, 30000);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createStream((Void[]) params);
        }

        protected String createStream(Void... param) {
            YouTube.Builder builder = new YouTube.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name));
            // Points the client at rootUrl only when one is set; null leaves the builder's default
            // endpoint.
            if (rootUrl != null) {
                builder.setRootUrl(rootUrl);
            }
            YouTube youtubeService = builder.build();

            // The helper returns a string that is either a stream URL or an error message, and
            // handleResult sorts it.
            return YouTubeLiveHelper.createBroadcast(activity, youtubeService, content, title, getPrivacyString(privacy));
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        /**
         * Sorts the result. Empty means a generic failure. A string that starts with the YouTube
         * RTMP ingest prefix checked here is a success and is passed on as the URL. The exact
         * not-enabled message, compared case-insensitively, asks the user to enable live
         * streaming. Anything else is a generic failure.
         */
        protected void handleResult(String res) {
            super.onPostExecute(res);
            AppLogger.appendToLogFile("debug_live", "create youtube live result:" + res);

            // Removing the timeout first stops it from firing after a result has arrived in time.
            handler.removeCallbacks(timeoutRunnable);

            if (callback != null) {
                if (TextUtils.isEmpty(res)) {
                    callback.onLiveCreated(false, CameraApplication.getInstance().getApplicationContext().getString(R.string.live_create_youtube_fail));
                } else if (res.startsWith("rtmp://a.rtmp.youtube.com/live2")) {
                    callback.onLiveCreated(true, res);
                } else if (res.equalsIgnoreCase("The user is not enabled for live streaming.")) {
                    callback.onLiveCreated(false, CameraApplication.getInstance().getApplicationContext().getString(R.string.live_create_youtube_need_open_live));
                } else {
                    callback.onLiveCreated(false, CameraApplication.getInstance().getApplicationContext().getString(R.string.live_create_youtube_fail));
                }
            }
        }
    }
}

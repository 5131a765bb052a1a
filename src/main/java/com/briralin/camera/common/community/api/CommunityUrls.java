/*
 * Holds the community server's hosts, path templates and external URLs, and turns a path into a
 * full request URL. buildUrl prefers a base URL given through setBaseUrl or the community.baseUrl
 * system property. Otherwise it picks host and scheme from the device region through
 * RegionChecker. Templates containing %s are filled by callers with String.format before the
 * result goes to buildUrl and sign. getWeekdayAbbreviation supplies the weekday that the HTTP
 * client puts in front of its date header.
 */
package com.briralin.camera.common.community.api;

import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.SystemInfo;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.main.RegionChecker;

import java.util.Calendar;

public class CommunityUrls {
    /**
     * The two response codes isTokenError accepts; any other code gives false.
     */
    public static int tokenErrorCode1 = 50104;
    public static int tokenErrorCode2 = 50105;

    public static int maxPageSize = 200;
    public static int defaultPageSize = 20;

    public static String releaseHost = "snsapi.vendor.example";
    public static String testHost = "snsapitest.vendor.example";
    public static String httpsScheme = "https://";
    public static String httpScheme = "http://";
    public static String testSgHost = "snsapisgtest.vendor.example";
    public static String usHost = "snsapius.vendor.example";

    public static String pidTokenPath = "/pid/token";
    public static String loginPath = "/user/login";
    public static String mediaFindPath = "/vr/medias/find";
    public static String mediaIndexPath = "/vr/medias/index";
    public static String mediaDetailPath = "/vr/medias/%s";
    public static String mediaUrlPath = "/media/url";
    public static String mediaPath = "/vr/media";
    public static String mediaItemPath = "/vr/media/%s";
    public static String createMediaInfoPath = "/media/createinfo";
    public static String likePath = "/vr/media/like";
    public static String commentsPath = "/vr/comments";
    public static String tagsPath = "/vr/tags";
    public static String noticesPath = "/vr/notices";
    public static String claimPath = "/vr/claim";
    public static String inviteCodePath = "/invite_code";
    /**
     * One %s slot filled by String.format, e.g. "42" gives "/vr/media/42/likes".
     */
    public static String mediaLikesPath = "/vr/media/%s/likes";
    /**
     * The colon stays in the result, so "x" gives "/vr/tag/:x/latest".
     */
    public static String tagLatestPath = "/vr/tag/:%s/latest";
    public static String userUrlPath = "/user/url";
    public static String userInfoPath = "/user/info";
    public static String vrUserUrlPath = "/vr/user/url";
    public static String vrUserPath = "/vr/user/%s";
    public static String userFansPath = "/user/%s/fans";
    public static String userFollowsPath = "/user/%s/follows";
    public static String userFollowPath = "/user/%s/follow";
    public static String appLogUrlPath = "/app/log/url";
    public static String appLogPath = "/app/log";
    public static String userCreatedFollowPath = "/user/created/follow";
    public static String iqiyiFilePath = "/iqiyi/file ";
    public static String mediaBasePath = "/media";
    public static String iqiyiUploadFinishUrl = "http://upload.iqiyi.com/uploadfinish";
    public static String iqiyiFileInfoUrl = "http://openapi.iqiyi.com/api/file/info";
    public static String iqiyiTokenPath = "/iqiyi/token";
    public static String noticeDeletePath = "/notice/delete";
    public static String mediaByIdPath = "/vr/media/%s";
    /**
     * ACCESS_TOKEN and FILE_ID are literal text rather than %s slots, so String.format does not
     * fill them.
     */
    public static String iqiyiFullStatusUrl = "http://openapi.iqiyi.com/api/file/fullStatus?access_token=ACCESS_TOKEN&file_id=FILE_ID";
    public static String commentPath = "/vr/comment/%s";
    public static String bannerPath = "/vr/carousels/banner";
    public static String channelPath = "/vr/carousels/channel";
    public static String vrUserUpdatePath = "/vr/user/%s";
    public static String stickiesVideoCategoryPath = "/stickies/video/category";
    public static String musicCategoryPath = "/music/category";
    public static String musicListPath = "/music/list";
    public static String stickiesVideoListPath = "/stickies/video/list";
    public static String stickiesPicListPath = "/stickies/pic/list";
    public static String stickiesPicCategoryPath = "/stickies/pic/category";
    public static String recommUserListPath = "/user/recomm/list";
    public static String liveUsersPath = "/live/users";
    public static String liveCommentListPath = "/live/comment/list";
    public static String liveMediaInfoPath = "/live/media/info";
    public static String liveThumbnailUrlPath = "/live/thumbnail/url";
    public static String liveMediaReleasePath = "/live/media/release";
    public static String liveOnlineInfoPath = "/live/online/info";
    public static String liveMediaListPath = "/live/media/list";
    public static String liveUserListPath = "/live/user/list";
    public static String liveVideoFetchHlsUrl = "http://livevideo.vendor.example/fetchhls";
    public static String liveUsFetchHlsUrl = "http://live.us.vendor.example/fetchhls";
    public static String liveCommentPath = "/live/comment";
    public static String liveLikePath = "/live/like";
    /**
     * Evaluated once when the class loads; every request built afterwards reuses this value.
     */
    public static String userAgent = SystemInfo.getInstance().getUserAgent();
    public static String weiboLiveUpdateUrl = "https://api.weibo.com/2/proxy/live/update";
    public static String weiboLiveShowUrl = "https://api.weibo.com/2/proxy/live/show";
    public static String weiboLiveDeleteUrl = "https://api.weibo.com/2/proxy/live/delete";

    public static String vrPolicyTestUrl = "http://baseapitest.vendor.example/appconfig/vr_policy";
    /**
     * getVrPolicyUrl returns this field, never vrPolicyTestUrl.
     */
    public static String vrPolicyUrl = "http://baseapi.vendor.example/appconfig/vr_policy";

    public static String liveStatusPath = "/live/status";

    public static String copywriterPath = "/copywriter/writer";

    // Setting: the community server's base URL (scheme, host, port). Unset, the region's host is used.
    // Runs and tests point it at the local stand-in (http://127.0.0.1:<port>), also with -Dcommunity.baseUrl.
    private static String baseUrl = System.getProperty("community.baseUrl");

    /**
     * Replaces the value read from the system property at class load. Setting null sends buildUrl
     * back to region-based host selection.
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getVrPolicyUrl(){
        return vrPolicyUrl;
    }


    /**
     * Takes DAY_OF_WEEK from a default Calendar and maps it to an English three-letter name
     * whatever the locale; WEDNESDAY gives "Wed". Calendar only yields SUNDAY through SATURDAY, so
     * the empty initial value is always overwritten.
     */
    public static String getWeekdayAbbreviation() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        String result = "";
        switch (day) {
            case Calendar.SUNDAY:
                result = "Sun";
                break;
            case Calendar.MONDAY:
                result = "Mon";
                break;
            case Calendar.TUESDAY:
                result = "Tue";
                break;
            case Calendar.WEDNESDAY:
                result = "Wed";
                break;
            case Calendar.THURSDAY:
                result = "Thu";
                break;
            case Calendar.FRIDAY:
                result = "Fri";
                break;
            case Calendar.SATURDAY:
                result = "Sat";
                break;
        }
        return result;
    }

    public static boolean isTokenError(int code) {
        return code == tokenErrorCode1 || code == tokenErrorCode2;
    }

    // International builds use plain HTTP, all others HTTPS.
    public static String buildUrl(String path) {
        String url;
        // With an override the path is simply appended, so base "X" and "/user/login" give
        // "X/user/login". No region check or debug log happens in that case.
        if (baseUrl != null) {
            return baseUrl + path;
        }
        AppLogger.logDebugWithTag("request_url", httpsScheme + getHost() + path);
        if (RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext())) {
            url = httpScheme + getHost() + path;
        } else {
            url = httpsScheme + getHost() + path;
        }
        return url;
    }

    /**
     * The international region gives usHost and any other region gives releaseHost; the test hosts
     * are never returned. The HTTP client also sends this value as its Host header, even when
     * buildUrl uses a base URL override.
     */
    public static String getHost() {
        if (RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext())) {
            return usHost;
        }
        return releaseHost;
    }
}

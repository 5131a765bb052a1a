/*
 * Builds and sends the app's community-server requests over one shared asynchronous HTTP client,
 * plus a few calls to external endpoints. Each request method fills RequestParams and computes a
 * signature with sign. It then sets an Authorization header from the token captured at
 * construction, applies the common headers through applyHeaders, and hands the response to the
 * caller's handler without waiting. The Authorization header is set only when logged in for most
 * methods, and always for a few. The date and token are fixed when the object is created, so every
 * request from one instance signs with that same date. Headers and the timeout are stored on the
 * shared client, so what one call sets stays for later calls until replaced or removed.
 */
package com.briralin.camera.common.community.api;

import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.briralin.camera.common.community.model.BaseModel;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ChineseTextChecker;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.setting.update.RegionUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CommunityHttpClient {

    /**
     * The false flag keeps the library's default SSL socket handling, and 80 and 443 are the HTTP
     * and HTTPS ports. It is public and shared by every request method, so headers and timeout set
     * on it carry over between calls.
     */
    public AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
    /**
     * Built once in the constructor and both hashed by sign and sent as the date header. Because
     * of that, signature and header always carry the same text for this instance.
     */
    public String dateHeader;
    /**
     * Read once at construction, so a token stored in ProfilePrefs later is not seen by this
     * instance.
     */
    public String accessToken;

    public CommunityHttpClient() {
        // Weekday abbreviation, then ", ", then Date.toGMTString's day, month, year and time in
        // GMT; for example "Wed, " followed by that text.
        dateHeader = CommunityUrls.getWeekdayAbbreviation() + ", " + new Date(System.currentTimeMillis()).toGMTString();
        accessToken = ProfilePrefs.getInstance().getAccountToken();
    }

    /**
     * Sets user agent, date and Host headers and a 30000 ms timeout on the given client. addHeader
     * replaces a header of the same name, so repeated calls don't pile up duplicates. Calling it
     * before sending also undoes the 3000 ms timeout that checkUpgrade leaves behind.
     */
    public void applyHeaders(AsyncHttpClient c) {
        c.addHeader("User-Agent", CommunityUrls.userAgent);
        c.addHeader("X-Xiaoyi-Date", dateHeader);
        c.addHeader("Host", CommunityUrls.getHost());
        c.setTimeout(30000);
        AppLogger.logDebugWithTag("headers", "User-Agent" + CommunityUrls.userAgent + "X-Xiaoyi-Date" + dateHeader + "Host" + CommunityUrls.getHost());
    }

    /**
     * Uses the absolute policy URL without signing or applyHeaders, so it goes out with whatever
     * headers and timeout earlier calls left on the shared client.
     */
    public void getPolicy(ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v1.0");
        httpClient.get(CommunityUrls.getVrPolicyUrl(), params, httpHandle);
    }

    public void login(String code, String loginType, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("loginType", loginType);
        params.put("product", "1");
        params.put("v", "v3.2");
        params.put("code", code);
        applyHeaders(httpClient);
        // Removed after applyHeaders, which never touches Authorization, so a token left by an
        // earlier call isn't sent along with the login code.
        httpClient.removeHeader("Authorization");
        httpClient.post(CommunityUrls.buildUrl(CommunityUrls.loginPath), params, httpHandle);
    }

    /**
     * Always attaches the token header, whatever LoginManager reports, and sends the pid stored
     * under "userPid" to the fixed pid token path.
     */
    public void getPidToken(ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("pid", ProfilePrefs.getInstance().getString("userPid"));
        applyHeaders(httpClient);
        String queryString = String.valueOf(params);
        String sign = sign("GET", CommunityUrls.pidTokenPath, queryString);
        String auth = "token=" + accessToken + "&signature=" + sign;
        httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        httpClient.get(CommunityUrls.buildUrl(CommunityUrls.pidTokenPath), params, httpHandle);
    }

    /**
     * Sends only page id, page size and query type, all as decimal text. When logged out, the
     * Authorization header is not touched here.
     */
    public void findMedias(int queryType, int pageId, int pageSize, String mediaType, String keyword, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("pageId", String.valueOf(pageId));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("queryType", String.valueOf(queryType));
        params.put("v", "v3.2");
        String queryString = String.valueOf(params);
        String sign = sign("GET", CommunityUrls.mediaFindPath, queryString);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        httpClient.get(CommunityUrls.buildUrl(CommunityUrls.mediaFindPath), params, httpHandle);
    }

    /**
     * The user id fills the detail path template; "42" gives "/vr/medias/42". That one formatted
     * path is both signed and requested, so the signed path matches the URL.
     */
    public void getMediaPage(String userId, int pageId, int pageSize, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("pageId", String.valueOf(pageId));
        params.put("pageSize", String.valueOf(pageSize));
        String queryString = String.valueOf(params);
        String path = String.format(CommunityUrls.mediaDetailPath, userId);
        String sign = sign("GET", path, queryString);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        logRequest(path, params);
        httpClient.get(CommunityUrls.buildUrl(path), params, httpHandle);
    }

    /**
     * Logs the parameters and signature at debug level before the header is set and the request is
     * queued.
     */
    public void getMediaUrl(String mediaType, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("mediaType", mediaType);
        String queryString = String.valueOf(params);
        String sign = sign("GET", CommunityUrls.mediaUrlPath, queryString);
        AppLogger.logDebugWithTag("params", String.valueOf(params));
        AppLogger.logDebugWithTag("signature", sign);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        logRequest(CommunityUrls.mediaUrlPath, params);
        httpClient.get(CommunityUrls.buildUrl(CommunityUrls.mediaUrlPath), params, httpHandle);
    }

    /**
     * Posts the media description as form fields: mediaUrl goes out as "fileId", time as "length",
     * and location, latitude and longitude as the last three fields. The request is signed with
     * method POST on mediaPath.
     */
    public void shareToCommunity(String mediaUrl, String mediaType, String mediaTags, String mediaContent,
                                 String mediaMemo, String shareChannel, String width, String height, String time,
                                 String location, String latitude, String longitude, ResponseHandlerInterface httpHandle){
        RequestParams params = new RequestParams();
        params.put("fileId", mediaUrl);
        params.put("height", height);
        params.put("length", time);
        params.put("mediaMemo", mediaMemo);
        params.put("mediaType", mediaType);
        params.put("shareChannel", shareChannel);
        params.put("tags", mediaTags);
        params.put("v", "v3.2");
        params.put("width", width);

        params.put("locationDesc",location);
        params.put("latitude", latitude);
        params.put("longitude", longitude);

        String queryString = String.valueOf(params);
        AppLogger.logDebugWithTag("CommunityHttpClient", "CommunityHttpClient" + "分享到社区 请求字段: " + queryString);
        String sign = sign("POST", CommunityUrls.mediaPath, queryString);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        httpClient.post(CommunityUrls.buildUrl(CommunityUrls.mediaPath), params, httpHandle);
    }

    /**
     * The media id is sent both as a parameter and inside the path; "7" gives "/vr/media/7",
     * signed with method DELETE. Passing null for Context and headers means only the client's
     * stored headers go out.
     */
    public void deleteMedia(String mediaId, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("mediaId", mediaId);
        String queryString = String.valueOf(params);
        String path = String.format(CommunityUrls.mediaItemPath, mediaId);
        String sign = sign("DELETE", path, queryString);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        httpClient.delete(null, CommunityUrls.buildUrl(path), null, params, httpHandle);
    }

    /**
     * Clears Authorization when logged out, so an anonymous request carries no token from a
     * previous call. buildSortedQuery orders the parameters before they reach sign.
     */
    public void getLikes(String userId, int pageId, int pageSize, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("pageId", String.valueOf(pageId));
        params.put("pageSize", String.valueOf(pageSize));
        String path = String.format(CommunityUrls.mediaLikesPath, userId);
        String sign = sign("GET", path, buildSortedQuery(params));
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }else{
            httpClient.removeHeader("Authorization");
        }
        applyHeaders(httpClient);
        httpClient.get(CommunityUrls.buildUrl(path), params, httpHandle);
    }

    public void getLogUrl(ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("product", "1");
        String queryString = String.valueOf(params);
        String sign = sign("GET", CommunityUrls.appLogUrlPath, queryString);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }else{
            httpClient.removeHeader("Authorization");
        }
        applyHeaders(httpClient);
        httpClient.get(CommunityUrls.buildUrl(CommunityUrls.appLogUrlPath), params, httpHandle);
    }

    /**
     * Posts a file id and memo to the log path, signed as POST, and drops Authorization when
     * logged out, the same way getLogUrl does.
     */
    public void uploadLog(String fileId, String memo, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("product", "1");
        params.put("fileId", fileId);
        params.put("memo", memo);
        String queryString = String.valueOf(params);
        String sign = sign("POST", CommunityUrls.appLogPath, queryString);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }else{
            httpClient.removeHeader("Authorization");
        }
        applyHeaders(httpClient);
        httpClient.post(CommunityUrls.buildUrl(CommunityUrls.appLogPath), params, httpHandle);
    }

    /**
     * Adds the token header before applyHeaders and removes it afterwards when logged out, which
     * ends in the same state as getLikes's if/else. The signature is taken with an empty query
     * string over the formatted user path.
     */
    public void getUser(String userId, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        String queryString = "";
        String path = String.format(CommunityUrls.vrUserPath, userId);
        String sign = sign("GET", path, queryString);
        String auth = "token=" + accessToken + "&signature=" + sign;
        httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        applyHeaders(httpClient);
        if(!LoginManager.getInstance().isLoggedIn()){
            httpClient.removeHeader("Authorization");
        }
        httpClient.get(CommunityUrls.buildUrl(String.format(CommunityUrls.vrUserPath, userId)), params, httpHandle);
    }

    /**
     * Always sends the token header, with the file name as the "name" parameter.
     */
    public void getUserUrl(String fileName, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("name", fileName);
        String queryString = String.valueOf(params);
        String sign = sign("GET", CommunityUrls.vrUserUrlPath, queryString);
        String auth = "token=" + accessToken + "&signature=" + sign;
        httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        applyHeaders(httpClient);
        httpClient.get(CommunityUrls.buildUrl(CommunityUrls.vrUserUrlPath), params, httpHandle);
    }

    /**
     * Only model fields that are not null are added: userName as "name", content as "sign",
     * coverUrl as "gender", summary as "nation" and userIcon as "iconUrlId". The target user is
     * always the stored account server id, which is sent as "userId" and also fills the path,
     * never an id from the model.
     */
    public void updateUser(BaseModel data, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        String userId = ProfilePrefs.getInstance().getAccountServerId();
        if (data.userName != null) {
            params.put("name", data.userName);
        }
        if (data.content != null) {
            params.put("sign", data.content);
        }
        if (data.coverUrl != null) {
            params.put("gender", data.coverUrl);
        }
        if (data.summary != null) {
            params.put("nation", data.summary);
        }
        if (data.userIcon != null) {
            params.put("iconUrlId", data.userIcon);
        }
        params.put("userId", userId);

        String queryString = String.valueOf(params);
        String path = String.format(CommunityUrls.vrUserUpdatePath, userId);
        String sign = sign("PUT", path, queryString);
        String auth = "token=" + accessToken + "&signature=" + sign;
        httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        applyHeaders(httpClient);
        path = String.format(CommunityUrls.vrUserUpdatePath, userId);
        httpClient.put(CommunityUrls.buildUrl(path), params, httpHandle);
    }

    /**
     * The int media type goes out as its decimal text. The path is a literal here rather than a
     * CommunityUrls constant.
     */
    public void getPresignedUrl(int mediaType, ResponseHandlerInterface handler){
        RequestParams params = new RequestParams();
        String path = "/presigned/url";
        params.put("mediaType", "" + mediaType);
        params.put("v", "v3.2");
        params.put("product", "1");
        String queryString = String.valueOf(params);
        String sign = sign("GET", path, queryString);
        AppLogger.logDebugWithTag("params", String.valueOf(params));
        AppLogger.logDebugWithTag("signature", sign);
        logRequest(path, params);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        httpClient.get(CommunityUrls.buildUrl(path), params, handler);
    }

    /**
     * Sends object name, part number and upload id to the refresh path with product "1"; logging
     * and header steps follow getPresignedUrl.
     */
    public void refreshPresignedUrl(String objectName, int partNumber, String uploadId, ResponseHandlerInterface handler){
        RequestParams params = new RequestParams();
        String path = "/presigned/refresh";
        params.put("objectName", objectName);
        params.put("partNumber", "" + partNumber);
        params.put("uploadId", uploadId);
        params.put("v", "v3.2");
        params.put("product", "1");
        String queryString = String.valueOf(params);
        String sign = sign("GET", path, queryString);
        AppLogger.logDebugWithTag("params", String.valueOf(params));
        AppLogger.logDebugWithTag("signature", sign);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        logRequest(path, params);
        httpClient.get(CommunityUrls.buildUrl(path), params, handler);
    }

    /**
     * Sends object name and upload id to the completion path, signed as GET like the other two
     * presigned calls.
     */
    public void completePresignedUpload(String objectName, String uploadId, ResponseHandlerInterface handler){
        RequestParams params = new RequestParams();
        String path = "/presigned/complete";
        params.put("objectName", objectName);
        params.put("uploadId", uploadId);
        params.put("v", "v3.2");
        params.put("product", "1");
        String queryString = String.valueOf(params);
        String sign = sign("GET", path, queryString);
        AppLogger.logDebugWithTag("params", String.valueOf(params));
        AppLogger.logDebugWithTag("signature", sign);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        logRequest(path, params);
        httpClient.get(CommunityUrls.buildUrl(path), params, handler);
    }

    /**
     * Writes only to the debug log. A null header array is skipped, and a null header entry or
     * null body is printed as "null" instead of throwing.
     */
    public static void logSuccess(String type, int arg0, Header[] args, JSONObject arg1) {
        AppLogger.logDebugWithTag("------------------------", type + " : " + "onSuccess ");
        AppLogger.logDebugWithTag("------------------------", type + " : " + "arg0 = " + arg0);
        if (args != null) {
            for (Header object : args) {
                AppLogger.logDebugWithTag("------------------------", type + " : " + "object = " + (object == null ? null : object.toString()));
            }
        }
        AppLogger.logDebugWithTag("------------------------", type + " : " + "response.toString() = " + (arg1 == null ? null : arg1.toString()));
    }

    /**
     * Unlike logSuccess, this writes to the log file through appendToLogFile. The message arg2 is
     * written only when it is not null.
     */
    public static void logFailure(String type, int arg0, Header[] args, String arg2, Throwable arg3) {
        AppLogger.appendToLogFile("------------------------", type + " : " + "onFailure ");
        AppLogger.appendToLogFile("------------------------", type + " : " + "arg0 = " + arg0);

        if (args != null) {
            for (Header object : args) {
                AppLogger.appendToLogFile("------------------------", type + " : " + "object = " + (object == null ? null : object.toString()));
            }
        }
        if (arg2 != null) {
            AppLogger.appendToLogFile("------------------------", type + " : " + "arg2 = " + arg2);

        }
        AppLogger.appendToLogFile("------------------------", type + " : " + "arg3 = " + (arg3 == null ? null : arg3.toString()));
    }

    /**
     * Same layout as logFailure, for JSON error bodies; the body line appears only when
     * errorResponse is not null.
     */
    public static void logErrorResponse(String type, int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        AppLogger.appendToLogFile("------------------------", type + " : " + "onFailure ");
        AppLogger.appendToLogFile("------------------------", type + " : " + "statusCode = " + statusCode);
        if (headers != null) {
            for (Header object : headers) {
                AppLogger.appendToLogFile("------------------------", type + " : " + "object = " + (object == null ? null : object.toString()));
            }
        }
        if (errorResponse != null) {
            AppLogger.appendToLogFile("------------------------", type + " : " + "errorResponse = " + errorResponse);

        }
        AppLogger.appendToLogFile("------------------------", type + " : " + "throwable = " + (throwable == null ? null : throwable.toString()));
    }

    /**
     * Computes HMAC-SHA1 of value under the UTF-8 bytes of the key and Base64-encodes it with
     * Base64.DEFAULT, which ends in a line break. The 20-byte MAC becomes 28 characters plus a
     * newline. Any exception, such as a null key, is logged and yields an empty string, so callers
     * always get a non-null result.
     */
    private String hmacSha1(String keyString, String value) {
        String type = "HmacSHA1";
        String result = "";
        try {
            byte[] bytes = keyString.getBytes("UTF-8");
            SecretKeySpec key = new SecretKeySpec(bytes, type);
            Mac mac = Mac.getInstance(type);
            mac.init(key);
            byte[] text = value.getBytes("UTF-8");
            byte[] rawHmac = mac.doFinal(text);
            result = Base64.encodeToString(rawHmac, Base64.DEFAULT);
        } catch (Exception e) {
            AppLogger.appendToLogFile("CommunityHttpClient", "hmacSha1 failed: " + e.toString());
        }
        return result;
    }

    // Signs date header, method and path with the account secret; the query string is not part of the signature.
    public String sign(String requestMethod, String path, String queryString) {
        // Joined with no separators, e.g. the date text followed directly by "GET" and
        // "/pid/token".
        String rawSignature = dateHeader + requestMethod + path;
        String signature = this.hmacSha1(ProfilePrefs.getInstance().getSecret(), rawSignature);
        // Strips the newline Base64.DEFAULT appends, so the value fits on one header line.
        return signature.replaceAll("\n", "");
    }

    /**
     * Splits the parameters' string form on "&", sorts the "key=value" pieces and passes them to
     * join with "&". Only getLikes uses it.
     */
    public String buildSortedQuery(RequestParams params) {
        String queryString = params.toString();
        String[] paramParts = queryString.split("&");
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < paramParts.length; i++) {
            list.add(paramParts[i]);
        }
        // Whole pieces are compared as strings: "pageId=1" sorts before "pageSize=20" because "I"
        // precedes "S", and "v=v3.2" comes last.
        Collections.sort(list);
        queryString = ChineseTextChecker.join(list, "&");
        return queryString;
    }

    /**
     * Only logs the complete URL, query included, that buildUrl and the parameters produce;
     * nothing is sent.
     */
    public void logRequest(String path, RequestParams params) {
        AppLogger.logDebug(AsyncHttpClient.getUrlWithQueryString(false, CommunityUrls.buildUrl(path), params));
    }


    /**
     * Posts directly to an absolute external endpoint with the caller's access token as a form
     * field. There is no signing or applyHeaders here; only the 30000 ms timeout is set.
     */
    public void initWeiboUpload(String accessToken, String fileName, String length, String check, String statusText, int statusVisible, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        params.put("type", "panorama_image");
        params.put("name", fileName);
        params.put("length", length);
        params.put("check", check);
        params.put("client", "android");
        params.put("status_text", statusText);
        params.put("status_visible", statusVisible);
        String url = "https://multimedia.api.weibo.com/2/multimedia/open_init.json";
        httpClient.setTimeout(30000);
        httpClient.post(url, params, httpHandle);
    }

    /**
     * Sends userId as the number 0 rather than the account id. The literal path "/mediaUrl" is not
     * mediaUrlPath ("/media/url").
     */
    public void getMediaFile(String mediaType, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("mediaType", mediaType);
        params.put("product", "1");
        params.put("userId", 0);
        String path = "/mediaUrl";
        String queryString = String.valueOf(params);
        String sign = sign("GET", path, queryString);
        AppLogger.logDebugWithTag("params", String.valueOf(params));
        AppLogger.logDebugWithTag("signature", sign);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        logRequest(path, params);
        httpClient.get(CommunityUrls.buildUrl(path), params, httpHandle);
    }

    /**
     * Sends the url id to "/completeMediaUrl" with the same signing, logging and header steps as
     * getMediaFile.
     */
    public void completeMediaUrl(String urlId, ResponseHandlerInterface httpHandle) {
        RequestParams params = new RequestParams();
        params.put("v", "v3.2");
        params.put("urlId", urlId);
        String path = "/completeMediaUrl";
        String queryString = String.valueOf(params);
        String sign = sign("GET", path, queryString);
        AppLogger.logDebugWithTag("params", String.valueOf(params));
        AppLogger.logDebugWithTag("signature", sign);
        if (LoginManager.getInstance().isLoggedIn()) {
            String auth = "token=" + accessToken + "&signature=" + sign;
            httpClient.addHeader("Authorization", com.xiaomi.account.openauth.a.a_2.a(auth));
        }
        applyHeaders(httpClient);
        logRequest(path, params);
        httpClient.get(CommunityUrls.buildUrl(path), params, httpHandle);
    }

    /**
     * Targets the firmware URL from WebUrls, unsigned and without applyHeaders. Its 3000 ms
     * timeout stays on the shared client until the next applyHeaders resets it to 30000 ms.
     */
    public void checkUpgrade(String sn, String hwVersion, ResponseHandlerInterface httpHandle) {
        String local = RegionUtils.getLanguage();
        RequestParams params = new RequestParams();
        params.put("local", local);
        params.put("prodId", "1");
        params.put("projectId", "v10");
        params.put("v", "v1.0");
        params.put("sn", sn);
        params.put("hw", hwVersion);
        params.put("lang", "multi");
        String path = WebUrls.getFirmwareDownloadUrl();
        httpClient.setTimeout(3000);
        httpClient.get(path, params, httpHandle);
        // Logged after the request is queued; the true flag gives the URL-encoded form.
        AppLogger.logDebugWithTag("debug_upgrade", AsyncHttpClient.getUrlWithQueryString(true, path, params));
    }
}

/*
 * Singleton that builds and sends requests to the AI style service through OkHttpUtils. The
 * style-service methods pick the base host from isInternal (styleHost when true, styleHostUs
 * otherwise), log the full request URL via appendParams, and hand the outcome to the caller's
 * Callback. The other methods take a caller-supplied URL. The optional tag is added to every
 * builder, so all requests made through this instance carry it when it is set.
 */
package com.priberex.common.http.api;

import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFileBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;

/**
 * Http API of the online editing service
 */
public class EditServerApi {

    /**
     * When non-null, the three builder helpers attach this tag to each request they start; while
     * it is null, requests go out untagged.
     */
    private Object tag;
    /** AI style service bases (China / international); tests point them at a local stand-in. */
    public static String styleHost = "https://cloudml.editor.example";
    public static String styleHostUs = "https://cloudmlus.editor.example";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static EditServerApi instance = new EditServerApi();

    private EditServerApi() {
    }

    public static EditServerApi getInstance() {
        return instance;
    }

    /**
     * Starts a fresh GET builder for each call, so settings from one request never carry over to
     * the next.
     */
    private GetBuilder getRequestBuilder() {
        GetBuilder builder = OkHttpUtils.get();

        if (tag != null) {
            builder.tag(tag);
        }

        return builder;
    }

    private PostFormBuilder getPostBuilder() {
        PostFormBuilder builder = OkHttpUtils.post();

        if (tag != null) {
            builder.tag(tag);
        }
        return builder;
    }

    /**
     * Unlike the form builder, this one sends a single raw body instead of form fields.
     */
    private PostFileBuilder getFileUploadBuilder() {
        PostFileBuilder builder = OkHttpUtils.postFile();

        if (tag != null) {
            builder.tag(tag);
        }
        return builder;
    }


    /**
     * 获取风格列表
     */
    public void getStyles(boolean isInternal, String etag, Callback callback) {

        // true selects styleHost and false selects styleHostUs; the other style-service methods
        // choose the host the same way.
        String baseUrl;
        if (isInternal) {
            baseUrl = styleHost;
        } else {
            baseUrl = styleHostUs;
        }
        String url = baseUrl + "/api/getStyles";
        // The map stays empty, so appendParams returns the bare URL for the log and the request
        // carries no query fields.
        Map<String, String> params = new LinkedHashMap<>();

        Log.d("EditServerApi", "Request:" + appendParams(url, params));
        getRequestBuilder()
                .url(url)
                .params(params)
                .addHeader("if-none-match", etag)
                .build()
                .execute(callback);
    }

    /**
     * 获取图片或视频上传 url
     */
    public void uploadUrl(boolean isInternal, String did, String fileType, Callback callback) {
        String baseUrl;
        if (isInternal) {
            baseUrl = styleHost;
        } else {
            baseUrl = styleHostUs;
        }
        String url = baseUrl + "/api/uploadUrl";
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Sent as query fields, for example did=abc and type=video give
        // .../api/uploadUrl?did=abc&type=video.
        params.put("did", did);
        params.put("type", fileType);

        Log.d("EditServerApi", "Request:" + appendParams(url, params));
        getRequestBuilder()
                .url(url)
                .params(params)
                .build()
                .execute(callback);
    }

    /**
     * 上传文件
     */
    public void uploadFile(File file, String url, Callback callback) {
        // Posts the file's raw bytes as the request body with no media type to whatever URL the
        // caller passes.
        getFileUploadBuilder()
                .url(url)
                .requestBody(RequestBody.create(null, file))
                .build()
                .execute(callback);
    }

    /**
     * 带签名的 URL 请求
     */
    public void getSignedUrl(boolean isInternal, String did, String objectName, String status, String type, Callback callback) {

        String baseUrl;
        if (isInternal) {
            baseUrl = styleHost;
        } else {
            baseUrl = styleHostUs;
        }

        // The type goes straight into the query part, so type "x" gives base + "/api/?x", and type
        // is also sent again as a form field.
        String url = baseUrl + "/api/" + "?" + type;
        Map<String, String> params = new LinkedHashMap<>();

        // The form fields are filled from the arguments as written here: did is sent as expires
        // and status is sent as signature.
        params.put("expires", did);
        params.put("objectName", objectName);
        params.put("signature", status);
        params.put("type", type);

        Log.d("EditServerApi", "Request:" + appendParams(url, params));
        getPostBuilder()
                .url(url)
                .params(params)
                .build()
                .execute(callback);
    }

    /**
     * Builds a GET-style URL for logging and display; a null or empty map returns url unchanged,
     * otherwise entries are joined in map order, e.g. ("h", {a="1 2", b="x"}) gives "h?a=1+2&b=x".
     */
    public static String appendParams(String url, Map<String, String> params) {
        if (params != null && params.size() != 0) {
            StringBuilder builder = new StringBuilder(url);
            builder.append("?");

            // true only before the first entry, so "&" goes between entries and never right after
            // "?".
            boolean hasParam = true;
            Set<Map.Entry<String, String>> tSet = params.entrySet();
            for (Iterator<Map.Entry<String, String>> it = tSet.iterator(); it.hasNext(); ) {
                if (!hasParam) {
                    builder.append("&");
                } else {
                    hasParam = false;
                }

                Map.Entry<String, String> entry = it.next();
                Object key = entry.getKey();
                Object value = entry.getValue();

                try {
                    // Only the value is URL-encoded, the key is appended as is, and value + ""
                    // turns a null value into the text "null".
                    builder.append(key + "=" + URLEncoder.encode(value + "", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            url = builder.toString();
        }

        return url;
    }


    /**
     * Posts category_id as a form field to the full URL the caller passes, with no host selection.
     */
    public void getCategory(String baseUrl, String categoryId, Callback callback) {

        String url = baseUrl;
        Map<String, String> params = new LinkedHashMap<>();

        params.put("category_id", categoryId);

        Log.d("EditServerApi", "Request:" + appendParams(url, params));
        getPostBuilder()
                .url(url)
                .params(params)
                .build()
                .execute(callback);
    }

    /**
     * Plain GET of the given URL with no added parameters or headers.
     */
    public void requestUrl(String url, Callback callback) {
        Log.d("EditServerApi", "Request:" + url);
        getRequestBuilder()
                .url(url)
                .build()
                .execute(callback);
    }
}

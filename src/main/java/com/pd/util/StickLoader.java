/*
 * Fetches sticker category and sticker item lists as JSON from a region-dependent server, stores
 * each raw response in preferences, and parses it into StickerItem lists whose local file paths
 * come from each item's id. On a successful online request the response is cached, parsed and
 * handed to an AsyncTask on a cached thread pool. That task downloads missing preview images and
 * then reports the list to the LoaderListener. The getCache* and getNative* methods instead read
 * the stored responses or bundled asset text synchronously. All paths share the stickerItems field
 * and the single loaderListener field, so the listener given to the latest load* call receives
 * every notification.
 */
package com.pd.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.pd.module.StickerItem;
import com.priberex.common.http.DownloadManager;
import com.priberex.common.http.api.EditServerApi;
import com.priberex.common.http.callback.JsonCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickLoader {
    /**
     * Relative endpoint paths, assigned in the static block; the _MLC variants are used while
     * isMlcServer is true.
     */
    public static String URL_PIC_STICKER_ITEMS;
    public static String URL_PIC_STICKER_ITEMS_MLC;
    public static String URL_PIC_STICKER_CLASSIFY;
    public static String URL_PIC_STICKER_CLASSIFY_MLC;
    private LoaderListener loaderListener;

    /**
     * Executor for MyTask, so each download batch runs off the main thread on a pooled thread
     * rather than on AsyncTask's default executor.
     */
    private ExecutorService threadPool= Executors.newCachedThreadPool();

    public static final String URL_VER = "/v3.0.0";
    public static String HOST = "community-api.example";
    public static String HOST_MLC = "camera-api.example";
    public static String TEST_HOST = "community-test.example";

    public static String HOST_US = "community-api.us.example";
    public static String HOST_US_MLC = "uscamera-api.example";
    public String URL_COMMUNITY_BASE = "http://" + HOST;
    public String TEST_HOST_US = "community-test-us.example";
    public String URL_COMMUNITY_BASE_US = "http://" + HOST_US;
    public String HTTP_PREFIX = "http://";

    /**
     * Nothing shown sets this to false, so the MLC host and MLC paths are what the constructor and
     * every request use.
     */
    private boolean isMlcServer = true;
    /**
     * Preference key under which the raw category response is cached and checked.
     */
    private String clsname = "stickerlist";
    private List<StickerItem> stickerItems = new ArrayList<>();

    private String itemname = "sitem";

    /**
     * Host picked by the constructor from region and server type; for example ischina true with
     * isMlcServer true gives HOST_MLC.
     */
    public String hhost;

    public String useragent = "ANDROID";

    /**
     * Three-letter day name directly followed by Date.toGMTString() with no separator, computed
     * once at construction, so it does not change afterwards.
     */
    public String weekday;
    public boolean ischina;
    public Context ctx;

    static {
        URL_PIC_STICKER_ITEMS = "/stickies/pic/list";
        URL_PIC_STICKER_ITEMS_MLC = "/stickies/list";
        URL_PIC_STICKER_CLASSIFY = "/stickies/pic/category";
        URL_PIC_STICKER_CLASSIFY_MLC = "/stickies/category";
    }

    public StickLoader(boolean ischina, Context ctx) {
        if (ischina) {
            hhost = isMlcServer ? HOST_MLC : HOST;
        } else {
            if (isMlcServer) {
                hhost = HOST_US_MLC;
            } else {
                hhost = HOST_US;
            }
        }
        weekday = getWeekDay() + new Date(System.currentTimeMillis()).toGMTString();
        this.ischina = ischina;
        this.ctx = ctx;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7, to an English abbreviation,
     * using the default time zone's calendar.
     */
    public String getWeekDay() {
        String weekDay = "";
        final Calendar c = Calendar.getInstance();
        int mWay = c.get(Calendar.DAY_OF_WEEK);
        switch (mWay) {
            case 1:
                weekDay = "Sun";
                break;
            case 2:
                weekDay = "Mon";
                break;
            case 3:
                weekDay = "Tue";
                break;
            case 4:
                weekDay = "Wed";
                break;
            case 5:
                weekDay = "Thu";
                break;
            case 6:
                weekDay = "Fri";
                break;
            case 7:
                weekDay = "Sat";
                break;
        }
        return weekDay;
    }

    public String getRequestUrl(String url) {
        if (this.ischina) {
            Log.d("---------------", "getRequestUrl:  " +
            ( isMlcServer ? (HTTP_PREFIX + HOST_MLC) : URL_COMMUNITY_BASE + URL_VER) + url);
            return (isMlcServer ? (HTTP_PREFIX + HOST_MLC) : URL_COMMUNITY_BASE + URL_VER) + url;
        } else {
            return (isMlcServer ? (HTTP_PREFIX + HOST_US_MLC) : URL_COMMUNITY_BASE_US + URL_VER) + url;
        }
    }

    /**
     * onSuccess receives the parsed list after downloads finish or after bundled assets load;
     * onFailed is called when an online request fails or errors.
     */
    public static interface LoaderListener {
        public void onSuccess(List<StickerItem> datas);

        public void onFailed();
    }

    /**
     * Replaces the shared listener for all later notifications, including any still pending from
     * earlier requests.
     */
    public void loadStickerClassifyData(LoaderListener loaderListener) {
        this.loaderListener = loaderListener;
        requestOnlienClassifyData();
    }

    private void updateClassifyRequestCache(String clsname, String value) {
        PreferenceUtil.getInstance(ctx).putPicStickerClassify(clsname, value);
    }

    /**
     * Expects {"result":{"items":[...]}}; a missing result or items yields an empty list, and
     * non-object entries are skipped. Each entry needs a numeric id, or Integer.parseInt throws
     * NumberFormatException, which is not caught here.
     */
    public List<StickerItem> parserResponseItemsData(JSONObject response) {
        List<StickerItem> datas = new ArrayList<>();
        JSONObject object = response.optJSONObject("result");
        if (object != null) {
            JSONArray items = object.optJSONArray("items");
            if (items != null) {
                StickerItem item = null;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject subObject = items.optJSONObject(i);
                    if (subObject != null) {
                        item = new StickerItem();
                        item.id = Integer.parseInt(subObject.optString("id"));
                        // An absent or empty categoryId becomes -1.
                        item.categoryId = Integer
                                .parseInt(TextUtils.isEmpty(subObject
                                        .optString("categoryId")) ? "-1" : subObject.optString("categoryId"));
                        item.name = subObject.optString("name");
                        item.clipUrl = subObject.optString("clipUrl");
                        // img also takes clipUrl, so MyTask downloads the clip image into the
                        // preview path.
                        item.img = subObject.optString("clipUrl");

                        // Both files are named "<id>_v.png" but live in different directories; id
                        // 12 gives ".../12_v.png" in the sticker dir and in the preview dir.
                        item.localClipPath = FileUtil.getEditStickerDir(ctx).getAbsolutePath() + "/"
                                + item.id + "_v.png";
                        item.localImgPath = FileUtil.getEditStickerPreviewDir(ctx).getAbsolutePath() + "/" +
                                item.id + "_v.png";
                        datas.add(item);
                    }
                }
            }
        }
        return datas;
    }

    /**
     * Same response shape as the items parser, but the image URL comes from "androidImg" and no
     * categoryId or clipUrl is read.
     */
    private List<StickerItem> parserResponseClassifyData(JSONObject response) {
        List<StickerItem> datas = new ArrayList<>();
        JSONObject object = response.optJSONObject("result");
        if (object != null) {
            JSONArray items = object.optJSONArray("items");
            if (items != null) {
                StickerItem item = null;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject subObject = items.optJSONObject(i);
                    if (subObject != null) {
                        item = new StickerItem();
                        item.id = Integer.parseInt(subObject.optString("id"));
                        item.name = subObject.optString("name");
                        item.img = subObject.optString("androidImg");
                        item.localClipPath = FileUtil.getEditStickerDir(ctx).getAbsolutePath() + "/"
                                + item.id + "_v.png";
                        item.localImgPath = FileUtil.getEditStickerPreviewDir(ctx).getAbsolutePath() + "/" +
                                item.id + "_v.png";
                        datas.add(item);
                    }
                }
            }
        }
        return datas;
    }

    /**
     * A null or empty list starts no task, so no onSuccess is sent for it.
     */
    private void startDownload(List<StickerItem> datas){
        if(datas!=null&&datas.size()>0){
            new MyTask().executeOnExecutor(threadPool,datas);
        }
    }
    private String getClassifyRequestCacheData() {
        return PreferenceUtil.getInstance(ctx).getPicStickerClassify(clsname);
    }

    /**
     * True when the preference string stored under clsname is non-empty.
     */
    private boolean checkRequestClassifyCache() {
        if (TextUtils.isEmpty(
                PreferenceUtil.getInstance(ctx).getString(clsname))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * With no cache, stickerItems becomes null; if the cached text fails to parse, stickerItems
     * keeps its previous value.
     */
    private void loadOffLineClassifyData() {
        if (checkRequestClassifyCache()) {
            String cache = getClassifyRequestCacheData();
            try {
                JSONObject jsonObject = new JSONObject(cache);
                stickerItems = parserResponseClassifyData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            stickerItems = null;
        }
    }

    /**
     * Returns the cached category list or null, without notifying the listener.
     */
    public List<StickerItem> getCacheClassify() {
        loadOffLineClassifyData();
        return stickerItems;
    }

    /**
     * Loads the bundled item list from assets and copies any missing images from the assets to the
     * local paths. It then notifies the listener synchronously on the calling thread.
     */
    private void loadLocalItemsData() {
        String jsonStr = ResourceUtils.getTextFromAssets(ctx,
                "edit_sticker_preview/stickeritem.txt");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject object = new JSONObject(jsonStr);
                stickerItems = parserResponseItemsData(object);
                for (StickerItem item : stickerItems) {
                    if (!new File(item.localImgPath).exists()) {
                        // The asset is named by item name, not id; name "heart" reads
                        // "edit_sticker_preview/heart.png" and the same file fills both the
                        // preview and clip paths.
                        ResourceUtils.copyToSdcard(ctx,
                                String.format("edit_sticker_preview/%s.%s", item.name, "png"),
                                item.localImgPath);
                    }
                    if (!new File(item.localClipPath).exists()) {
                        ResourceUtils.copyToSdcard(ctx,
                                String.format("edit_sticker_preview/%s.%s", item.name, "png"),
                                item.localClipPath);
                    }
                }
                notifyStcikerDataSetChange(stickerItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like loadLocalItemsData, but only the preview image is copied for each category.
     */
    private void loadLocalClassifyData() {
        String jsonStr = ResourceUtils.getTextFromAssets(ctx,
                "edit_sticker_preview/classify.txt");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject object = new JSONObject(jsonStr);
                stickerItems = parserResponseClassifyData(object);
                for (StickerItem item : stickerItems) {
                    if (!new File(item.localImgPath).exists()) {
                        ResourceUtils.copyToSdcard(ctx,
                                String.format("edit_sticker_preview/%s.%s", item.name, "png"),
                                item.localImgPath);
                    }
                }
                notifyStcikerDataSetChange(stickerItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The parameter shadows the field, so the key checked here is the category id passed in.
     */
    private boolean checkRequestItemsCache(String clsname) {
        if (TextUtils.isEmpty(
                PreferenceUtil.getInstance(ctx).getString(clsname))) {
            return false;
        } else {
            return true;
        }
    }

    private String getItemsRequestCache(String clsname) {
        return PreferenceUtil.getInstance(ctx).getPicStickerItems(clsname);
    }

    /**
     * Null when nothing is cached for the category; a parse failure leaves stickerItems as it was.
     */
    private void loadOfflineItemsData(String classifyId) {
        if (checkRequestItemsCache(classifyId)) {
            String cache = getItemsRequestCache(classifyId);
            try {
                JSONObject jsonObject = new JSONObject(cache);
                stickerItems = parserResponseItemsData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            stickerItems = null;
        }
    }

    /**
     * Returns the cached items for a category or null, without notifying the listener.
     */
    public List<StickerItem> getCacheItems(String classifyId) {
        loadOfflineItemsData(classifyId);
        return stickerItems;
    }

    public List<StickerItem> getNativeClassify() {
        loadLocalClassifyData();
        return stickerItems;
    }

    /**
     * Returns the bundled items and also fires onSuccess on the current listener.
     */
    public List<StickerItem> getNativeItems() {
        loadLocalItemsData();
        return stickerItems;
    }

    /**
     * On success the raw JSON is cached before parsing, so getCacheClassify can later rebuild the
     * same list. Failures only report onFailed and do not fall back to the cache.
     */
    public void requestOnlienClassifyData() {
        String uri = getRequestUrl(isMlcServer ? URL_PIC_STICKER_CLASSIFY_MLC : URL_PIC_STICKER_CLASSIFY);
        EditServerApi.getInstance().requestUrl(uri, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                updateClassifyRequestCache(clsname, response.toString());
                startDownload(parserResponseClassifyData(response));
                Log.d("----------", "onSuccess: "+response );
            }

            @Override
            public void onFailure(int code, String message) {
                if(loaderListener!=null){
                    loaderListener.onFailed();
                }
            }

            @Override
            public void onError(Exception e) {
                if(loaderListener!=null){
                    loaderListener.onFailed();
                }
            }
        });

    }

    private void notifyStcikerDataSetChange(List<StickerItem> datas){
        if(loaderListener!=null){
            loaderListener.onSuccess(datas);
        }
    }

    /**
     * params[0] must be the List<StickerItem>. Downloads are issued one after another on a pool
     * thread, then onPostExecute runs on the main thread and notifies with the same list.
     */
    private class MyTask extends AsyncTask{
        private List<StickerItem> datas;
        @Override
        protected Object doInBackground(Object[] params) {
            datas= (List<StickerItem>) params[0];
            for (int i=0;i<datas.size();i++){
               downloadImg(datas.get(i));
            }
            return "";
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            notifyStcikerDataSetChange(datas);
        }

        /**
         * Skips items whose preview file already exists, so a repeated request does not download
         * the same image again.
         */
        private void downloadImg(StickerItem item){
            if(!new File(item.localImgPath).exists()){
                String absolutePath =new File(item.localImgPath).getAbsolutePath();
                Log.d("absolutePath", "downloadImg: "+absolutePath);
                DownloadManager.getInstance().download(item.img,absolutePath,null);
            }
        }
    }

    private void updateItemsRequestCache(String clsid, String value) {
        PreferenceUtil.getInstance(ctx).putPicStickerItems(clsid, value);
    }


    /**
     * Failure paths call loaderListener without a null check, so a listener must be set first, as
     * loadStickerItemsData does. After reporting failure they load the cached items into
     * stickerItems but send no further notification.
     */
    private void requestOnlienItemsData(String categoryId) {
        String uri = getRequestUrl(isMlcServer ? URL_PIC_STICKER_ITEMS_MLC : URL_PIC_STICKER_ITEMS);
        EditServerApi.getInstance().getCategory(uri,categoryId,new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Cached under the category id, the key that getCacheItems later reads.
                updateItemsRequestCache(categoryId, response.toString());
                startDownload(parserResponseItemsData(response));
                Log.d("requestOnlineItemData", "onSuccess: "+response );
            }

            @Override
            public void onFailure(int code, String message) {
                loaderListener.onFailed();
                loadOfflineItemsData(categoryId);
                Log.d("requestOnlineItemData", "onFailure: " );
            }

            @Override
            public void onError(Exception e) {
                loaderListener.onFailed();
                loadOfflineItemsData(categoryId);
                Log.d("requestOnlineItemData", "onFailure: " );
            }
        });
    }

    /**
     * Sets the shared listener before the request so its callbacks can reach it.
     */
    public void loadStickerItemsData(String categoryId,LoaderListener loaderListener) {
        this.loaderListener = loaderListener;
        requestOnlienItemsData(categoryId);

    }
}

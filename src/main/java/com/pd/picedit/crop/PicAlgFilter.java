/*
 * Runs the picture editor's server-side style filter panel, in which each style's result comes
 * from the server and is then adjusted locally. The caller builds it with of, attaches a listener
 * with setListener and then calls start, which puts a horizontal style strip in the content area,
 * requests the style list and writes a downscaled copy of the source bitmap to disk. Tapping a
 * style first looks for a cached result file; if there is none, it either reuses the upload
 * response stored under "ALG_MID_RESULT" or uploads the downscaled copy, then downloads the styled
 * image to algEdit/<type>.jpg in the disk cache. Every network callback posts a message code to
 * mHandler, which hides the progress overlay and either loads the downloaded file into the GPUView
 * and hands it to AlgFilterAdjust, or shows a connection toast. The cache directory, the
 * "ALG_MID_RESULT" preference and currentDownloadStyle carry state from one step to the next.
 */
package com.pd.picedit.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.module.AlgFilterItem;
import com.pd.picedit.GPUView;
import com.pd.util.DateUtil;
import com.pd.util.FileUtil;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.PicUtil;
import com.pd.util.PreferenceUtil;
import com.priberex.common.http.DownloadCallback;
import com.priberex.common.http.DownloadManager;
import com.priberex.common.http.api.EditServerApi;
import com.priberex.common.http.callback.GsonResultCallback;
import com.priberex.common.http.callback.JsonCallback;
import com.priberex.common.http.callback.StringResultCallback;
import com.priberex.common.imageloader.ImageLoader;
import com.priberex.common.widget.SmoothLinearLayoutManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps hold of views owned by the hosting activity and mutates them: the title bar, seekbar area,
 * tab bar, GPUView and progress overlay.
 */
public class PicAlgFilter implements View.OnClickListener {

    private ViewGroup mTitleVG, mSeekbarVG, mTabVG;
    private GPUView ivImage;
    private Activity mActivity;
    /**
     * 内容可视区域
     */
    private ViewGroup mContentView;
    private RelativeLayout rlProgress;
    private RecyclerView mRecyclerView;
    private View mView;

    /**
     * Absolute path of the downscaled JPEG written by cropBitmap, or null if writing it failed;
     * uploadPic sends this file.
     */
    private String sourceBitmapPath;
    /**
     * Style whose result is being downloaded; mHandler reads it on PROCESS_SUCCEED to find the
     * file to display.
     */
    private String currentDownloadStyle;
    /**
     * Holds the caller's bitmap until init, which replaces it with the bitmap decoded from the
     * downscaled file, so later merge filters use the smaller image.
     */
    private Bitmap sourceBitmap = null;
    private Bitmap bitmap2Save = null;
    /**
     * Application-level editor state obtained from LocalPicEditActivity; it supplies the working
     * bitmap, the isEdited flag and the isChinaUser choice that selects between the two result
     * paths.
     */
    private PicUtil gcapp;

    /**
     * Adapter position of the highlighted style, or -1 when none is selected.
     */
    private int mPrePosition = -1;
    private List<AlgFilterItem> algFilterItemList;
    private AlgFilterAdapter adapter;

    private static final String TAG = "PicAlgFilter";

    /**
     * Message codes handled by mHandler; the two failure codes currently lead to the same toast.
     */
    private static final int PROCESS_SUCCEED = 101;
    private static final int PROCESS_FAILED = 102;
    private static final int GET_STYLE_FAILED = 103;


    private PicAlgFilter(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    /**
     * Entry point for building the panel; the chain is
     * of(bitmap).setListener(listener).start(...), and setListener must come first because
     * algAdjustListener calls mListener without a null check.
     */
    public static PicAlgFilter of(Bitmap bitmap) {
        return new PicAlgFilter(bitmap);
    }

    private AlgFilterListener mListener;

    public interface AlgFilterListener {
        void onSave(Bitmap bitmap);

        void onCancel();
    }

    /**
     * Returns this so the call can be chained between of and start.
     */
    public PicAlgFilter setListener(AlgFilterListener listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Replaces everything in contentView with the inflated bottom bar, so any previous panel there
     * is dropped. The activity is cast to LocalPicEditActivity, so a different Activity type
     * throws ClassCastException.
     */
    public void start(Activity activity, ViewGroup contentView, GPUView gpuView,
                      RelativeLayout progress, ViewGroup tabLayout, ViewGroup adjustSeekbar, ViewGroup mTitleLayout) {
        this.mActivity = activity;
        this.mContentView = contentView;
        this.ivImage = gpuView;
        this.rlProgress = progress;
        this.mTitleVG = mTitleLayout;
        this.mTabVG = tabLayout;
        this.mSeekbarVG = adjustSeekbar;
        mView = LayoutInflater.from(activity).inflate(R.layout.view_paster_bottom, null);
        mContentView.removeAllViews();
        mContentView.addView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gcapp = ((LocalPicEditActivity) mActivity).getApp();
        gcapp.setOpsel(-1);
        init();
    }

    /**
     * Order matters here: the result cache and the stored upload response are cleared before any
     * style can be tapped, so stale results from an earlier session are not reused. cropBitmap
     * runs last and is what replaces sourceBitmap with the downscaled copy.
     */
    private void init() {
        // 初始化 状态
        ivImage.showUnfiltered();
        ivImage.setImage(gcapp.getBmpedit());
        PreferenceUtil.getInstance(mActivity).remove("ALG_MID_RESULT");
        clearPicCache();
        getStyleList();
        initRecyclerView();
        sourceBitmapPath = cropBitmap(sourceBitmap);
        sourceBitmap = BitmapFactory.decodeFile(sourceBitmapPath);
    }

    /**
     * 清除图片缓存
     */
    private void clearPicCache() {
        // Deletes only the plain files directly inside the directory; listFiles returns null when
        // the directory cannot be read, and that case is skipped.
        File directory = FileUtil.getDiskCacheDir(mActivity, "algEdit");
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 获取风格列表，调用API
     */
    private void getStyleList() {
        // The overlay stays up until the style callback hides it; the saved ETag goes with the
        // request so the server can answer 304 and the cached list can be reused.
        showProgress();
        EditServerApi.getInstance().getStyles(
                gcapp.isChinaUser(),
                PreferenceUtil.getInstance(mActivity).getString("STYLE_ETAG_VALUE"),
                mGetStyleObjectCallback);
    }

    /**
     * 初始化RecyclerView
     */
    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster);
        // Horizontal strip of style thumbnails using the smooth-scrolling manager.
        LinearLayoutManager linearLayoutManager = new SmoothLinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        adapter = new AlgFilterAdapter();
        adapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are ignored while the overlay is visible, which keeps it to one request
                // chain at a time; taps are also ignored before the list loads and for
                // out-of-range positions.
                if (rlProgress.getVisibility() != View.VISIBLE && algFilterItemList != null &&
                        position < algFilterItemList.size() && position >= 0) {
                    //选中之后
                    mTitleVG.findViewById(R.id.back).setVisibility(View.VISIBLE);
                    // Save is shown only when the shared editor state reports earlier edits.
                    mTitleVG.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
                    mSeekbarVG.removeAllViews();
                    mSeekbarVG.setVisibility(View.GONE);
                    mTabVG.setVisibility(View.VISIBLE);
                    // Both the new and the old positions are rebound so the highlight in
                    // onBindViewData moves; mPrePosition must be updated after the old value has
                    // been notified.
                    adapter.notifyItemChanged(position);
                    adapter.notifyItemChanged(mPrePosition);
                    mPrePosition = position;
                    //美图处理结果
                    getProcessedPic(algFilterItemList.get(position).model);
                }
            }
        });

        // With no change animation, rebinding a highlighted item does not cross-fade.
        mRecyclerView.getItemAnimator().setChangeDuration(0L);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * @param type:风格  getUploadUrl( type)
     */
    private void getProcessedPic(String type) {

        // An empty model string ends the call with only a log line and leaves the progress overlay
        // as it is.
        if (TextUtils.isEmpty(type)) {
            Log.d(TAG, "getProcessedPic:  empty type");
            return;
        }
        File typePicFile = getPicFileByType(type);
        // A result downloaded earlier in this session is shown straight from disk with no network
        // call.
        if (typePicFile.exists()) {
            refreshGpuView(typePicFile);
            hideProgress();
        } else {
            JSONObject jsonObject = null;
            // A stored upload response means the image was already uploaded in this session, so
            // only a signed URL for the new style is needed. If the JSON is malformed, jsonObject
            // stays null and getPicResult turns that into PROCESS_FAILED.
            String algResultSting = PreferenceUtil.getInstance(mActivity).getString("ALG_MID_RESULT");
            if (!TextUtils.isEmpty(algResultSting)) {
                try {
                    jsonObject = new JSONObject(algResultSting);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                getPicResult(jsonObject, type);
            } else {

                // No stored response, so the full chain runs: upload URL, then upload, then
                // result.
                getUploadUrl(type);
            }
        }
    }

    /**
     * 获取上传权限
     */
    private void getUploadUrl(final String type) {
        // The second argument is passed to the server as given.
        showProgress();

        EditServerApi.getInstance().uploadUrl(gcapp.isChinaUser(),
                "1",
                type,
                new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        // A missing "uploadurl" field gives an empty string, which uploadPic
                        // passes on unchanged.
                        String uploadUrl = response.optString("uploadurl");
                        Log.d(TAG, "onSuccess: uploadPic");
                        uploadPic(uploadUrl, type);
                        Log.d(TAG, "getUploadUrl <onSuccess>: " + response.toString());
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.d(TAG, "getUploadUrl <onFailure>: " + msg + " code:" + code);
                        mHandler.sendEmptyMessage(PROCESS_FAILED);
                    }

                    @Override
                    public void onError(Exception error) {
                        Log.d(TAG, "getUploadUrl <onError>: " + error.getMessage());
                        mHandler.sendEmptyMessage(PROCESS_FAILED);
                    }
                });

    }

    /**
     * 上传图片
     *
     * @param uploadUrl
     * @param type
     */
    private void uploadPic(final String uploadUrl, final String type) {
        // A null or empty path, a missing file or a zero-length file each post PROCESS_FAILED
        // without a network call.
        if (!TextUtils.isEmpty(sourceBitmapPath)) {
            final File file = new File(sourceBitmapPath);
            if (file.exists() && file.length() > 0) {
                EditServerApi.getInstance().uploadFile(file, uploadUrl, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Stores the whole upload response so that later style taps go through
                        // getPicResult instead of uploading again.
                        PreferenceUtil.getInstance(mActivity).putString("ALG_MID_RESULT", response.toString());
                        // For China users the upload response already carries the result "url" and
                        // is downloaded directly; other users first need a signed URL built from
                        // the response fields.
                        if (gcapp.isChinaUser()) {
                            String picUrl = response.optString("url");
                            File copyFile = new File(FileUtil.getDiskCacheDir(mActivity, "algEdit") + "/" + type + ".jpg");
                            DownloadManager.getInstance().download(picUrl, copyFile.getAbsolutePath(), mUpgradeListener);
                            // Set after the download has started; mHandler reads it when the
                            // download callback posts PROCESS_SUCCEED.
                            currentDownloadStyle = type;
                        } else {
                            getPicResult(response, type);
                        }
                        Log.d(TAG, "uploadPic <onSuccess>: " + response.toString());
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.d(TAG, "uploadPic <onFailure>: " + msg + " code:" + code);
                        mHandler.sendEmptyMessage(PROCESS_FAILED);

                    }

                    @Override
                    public void onError(Exception error) {
                        Log.d(TAG, "uploadPic <onError>: " + error.getMessage());
                        mHandler.sendEmptyMessage(PROCESS_FAILED);

                    }
                });
            } else {
                Log.d(TAG, "uploadPic <FileError>");
                mHandler.sendEmptyMessage(PROCESS_FAILED);
            }
        } else {
            Log.d(TAG, "uploadPic <FilePathError>");
            mHandler.sendEmptyMessage(PROCESS_FAILED);
        }
    }

    private void getPicResult(JSONObject response, final String type) {
        // Shows the overlay again, since the cached-response path reaches this method without
        // going through getUploadUrl.
        showProgress();
        if (response == null) {
            mHandler.sendEmptyMessage(PROCESS_FAILED);
            return;
        }
        // Missing fields become empty strings and are sent to the server as they are.
        String expires = response.optString("expires");
        String objectName = response.optString("objectName");
        String signature = response.optString("signature");

        EditServerApi.getInstance().getSignedUrl(
                gcapp.isChinaUser(),
                expires,
                objectName,
                signature,
                type,
                new StringResultCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        String picUrl = response.optString("url");
                        File copyFile = new File(FileUtil.getDiskCacheDir(mActivity, "algEdit") + "/" + type + ".jpg");
                        DownloadManager.getInstance().download(picUrl, copyFile.getAbsolutePath(), mUpgradeListener);
                        currentDownloadStyle = type;
                        Log.d(TAG, "GetPicResult <onSuccess>:" + response.toString());
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // Drops the stored upload response on failure, so the next tap uploads
                        // again instead of reusing a response that did not work.
                        PreferenceUtil.getInstance(mActivity).remove("ALG_MID_RESULT");
                        mHandler.sendEmptyMessage(PROCESS_FAILED);
                        Log.d(TAG, "GetPicResult <onFailure>:" + code + " " + msg);
                    }

                    @Override
                    public void onError(Exception error) {
                        PreferenceUtil.getInstance(mActivity).remove("ALG_MID_RESULT");
                        mHandler.sendEmptyMessage(PROCESS_FAILED);
                        Log.d(TAG, "GetPicResult <onError>:" + error.getMessage());
                    }
                });
    }

    /**
     * Decodes the downloaded result and shows it first, then starts the adjust step, which
     * replaces the GPUView's filter.
     */
    private void refreshGpuView(File picFile) {
        Bitmap alpha = BitmapFactory.decodeFile(picFile.getAbsolutePath());
        ivImage.setImage(alpha);
        startAdjust(alpha);
    }

    /**
     * The merge filter is sized to the result bitmap and combines the downscaled source with the
     * result; the 0f is passed through as given. Control then passes to AlgFilterAdjust, which
     * reports back through algAdjustListener.
     */
    private void startAdjust(Bitmap bitmap) {
        AlgFilterAdjust algFilterAdjust = new AlgFilterAdjust();
        //Get filter
        GPUImageFilter mergeFilter = GPUImageFilterTools.createMergeFilter(mActivity.getApplicationContext(),
                bitmap.getWidth(), bitmap.getHeight(), 0f, sourceBitmap, bitmap);
        algFilterAdjust.start(mActivity, mSeekbarVG, mTabVG, ivImage, bitmap, algAdjustListener, mergeFilter, mTitleVG);
    }

    /**
     * Bridges download completion to mHandler so the follow-up work runs on the handler's looper
     * instead of in the download callback.
     */
    private DownloadCallback mUpgradeListener = new DownloadCallback() {
        @Override
        public void onSuccess() {
            mHandler.sendEmptyMessage(PROCESS_SUCCEED);
        }

        @Override
        public void onError(Exception e) {
            mHandler.sendEmptyMessage(PROCESS_FAILED);
        }
    };
    //获取风格列表回调
    private GsonResultCallback mGetStyleObjectCallback = new GsonResultCallback<List<AlgFilterItem>>() {
        @Override
        public void onSuccess(int code, String etag, List<AlgFilterItem> response) {
            // An ETag is kept only when the server sends one, so an empty header does not erase
            // the stored value.
            if (!TextUtils.isEmpty(etag)) {
                PreferenceUtil.getInstance(mActivity).putString("STYLE_ETAG_VALUE", etag);
            }
            Log.d(TAG, "onSuccess: getStyleList()   hideProgress() " + Thread.currentThread().toString());
            hideProgress();
            Log.d(TAG, "onSuccess: getStyleList()   hideProgress() finish");
            // Replaces the list only after hiding the overlay; taps check both the overlay and the
            // list, so items become tappable once this assignment is done.
            algFilterItemList = response;
            adapter.notifyDataSetChanged();
            Gson gson = new Gson();
            String styleItemList = gson.toJson(response);
            // Cached as JSON so the 304 branch of onError can rebuild the same list.
            PreferenceUtil.getInstance(mActivity).putString("ALG_STYLE_ITEM_LIST", styleItemList);
            Log.d(TAG, "onSuccess: " + "code: " + code + "\nETag: " + etag + "\nResponse: " + response.toString());
        }

        @Override
        public void onFailure(int code, String msg) {
            mHandler.sendEmptyMessage(GET_STYLE_FAILED);
            Log.d(TAG, "onFailure: " + "code: " + code + " errMsg: " + msg);
        }

        @Override
        public void onError(Exception e) {
            // A 304 reply arrives as an error whose message contains "304". In that case the list
            // saved by onSuccess is reused and only the overlay is hidden.
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains(String.valueOf(HttpURLConnection.HTTP_NOT_MODIFIED))) {
                hideProgress();
                Type listType = new TypeToken<List<AlgFilterItem>>() {
                }.getType();
                String stringList = PreferenceUtil.getInstance(mActivity).getString("ALG_STYLE_ITEM_LIST");
                Gson gson = new Gson();
                // If no list was ever stored, gson returns null for the empty or absent string,
                // and the item count then stays 0.
                algFilterItemList = gson.fromJson(stringList, listType);
                adapter.notifyDataSetChanged();
                Log.d(TAG, "onError: same content... ItemList: " + algFilterItemList.toString());
            } else {
                Log.d(TAG, "onError: " + e.getMessage());
                mHandler.sendEmptyMessage(GET_STYLE_FAILED);
            }
        }
    };
    //进度条显示
    private void showProgress() {
        // Sets the overlay visible only if it is not already shown.
        if (!rlProgress.isShown()) {
            rlProgress.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    /**
     * Created by the field initializer, so it is tied to the looper of the thread that constructs
     * PicAlgFilter, normally the main thread, and all view updates below run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message code hides the overlay first, whether the step succeeded or failed.
            hideProgress();
            switch (msg.what) {
                //进度条隐藏并对处理过的图片进行setImage startAdjust
                case PROCESS_SUCCEED:
                    // Uses the same algEdit/<type>.jpg location the download was written to, which
                    // also lets a later tap on this style hit the cache.
                    File picFile = getPicFileByType(currentDownloadStyle);
                    refreshGpuView(picFile);
                    break;
                case PROCESS_FAILED:
                    Toast.makeText(mActivity, mActivity.getString(R.string.pic_edit_check_connection), Toast.LENGTH_SHORT).show();
                    break;
                case GET_STYLE_FAILED:
                    Toast.makeText(mActivity, mActivity.getString(R.string.pic_edit_check_connection), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the outcome of AlgFilterAdjust and forwards a final bitmap to the caller's
     * listener.
     */
    public AlgFilterListener algAdjustListener = new AlgFilterListener() {
        @Override
        public void onSave(Bitmap bitmap) {
            bitmap2Save = bitmap;
            mListener.onSave(bitmap2Save);
        }

        @Override
        public void onCancel() {
            // Cancelling clears the highlight, rebuilds the unfiltered image from sourceBitmap
            // through the GPUView and still reports that bitmap to the caller through onSave, not
            // onCancel.
            mPrePosition = -1;
            adapter.notifyDataSetChanged();
            bitmap2Save = ivImage.getbmp(sourceBitmap);
            ivImage.showUnfiltered();
            ivImage.setImage(bitmap2Save);
            ivImage.requestRender();
            mListener.onSave(bitmap2Save);
        }
    };

    /**
     * Builds the cache path by passing "algEdit/<type>.jpg" as the name to the disk-cache helper.
     */
    private File getPicFileByType(String type) {
        return FileUtil.getDiskCacheDir(mActivity, "algEdit" + File.separator + type + ".jpg");
    }

    /**
     * Scales the longer side down to at most 800 pixels, then trims each side down to a multiple
     * of 4. For example, 1200x900 becomes 800x600, and 500x1003 becomes 398x800 and then 396x800.
     * Returns null if the bitmap is null or if writing fails.
     */
    public String cropBitmap(Bitmap bitmap) {
        int w;
        int h;
        String path = null;
        if (bitmap != null) {
            try {
                if (bitmap != null) {
                    w = bitmap.getWidth();
                    h = bitmap.getHeight();
                    //长边缩放到不超过800，宽高对齐到4的倍数
                    if (w > h) {
                        if (w > 800) {
                            float temp = 800.0f;
                            h = (int) (h * (temp / w));
                            w = (int) temp;
                        }
                    } else {
                        if (h > 800) {
                            float temp = 800.0f;
                            w = (int) (temp / h * w);
                            h = (int) temp;
                        }
                    }
                    int wnew = w - w % 4;
                    int hnew = h - h % 4;
                    Log.i("hlg", "wnew:" + wnew + "  + hnew:" + hnew);
                    // Filtering is off (false), so scaling uses nearest-neighbour sampling.
                    Bitmap bit = Bitmap.createScaledBitmap(bitmap, wnew, hnew, false);


                    if (bit != null) {
                        File dir = FileUtil.getDiskCacheDir(mActivity.getApplicationContext(), "rec_pic");
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        //清空旧的缓存图片
                        File[] df = dir.listFiles();
                        // Empties the directory before writing, so at most one crop file from this
                        // method stays on disk; the timestamp in the name keeps each new file name
                        // distinct.
                        if (df != null)
                            for (int i = 0; i < df.length; i++) {
                                df[i].delete();
                            }
                        String fname = dir.getAbsolutePath() + "/pic_edit_crop_rec_" + DateUtil.formatToNormalStyleV2(System.currentTimeMillis()) + ".jpg";
                        FileOutputStream fos = new FileOutputStream(fname);
                        // Written as JPEG at quality 100; this file is what gets uploaded.
                        bit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        path = fname;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return path;
    }
    /**
     * 风格列表展示
     */
    private class AlgFilterAdapter extends BaseRecyclerAdapter {

        /**
         * Each item uses the filter recycler layout, with an image, a text label and the
         * llviewitem container.
         */
        public AlgFilterAdapter() {
            super(R.layout.view_filter_recycler_item);
        }

        @Override
        public void onBindViewData(ViewHolder viewHolder, int position) {
            ImageView view = viewHolder.getImageView(R.id.image);
            if (algFilterItemList != null && algFilterItemList.size() > position) {
                AlgFilterItem item = algFilterItemList.get(position);
                viewHolder.getTextView(R.id.text).setText(item.title);
                // The image URL is stored as a view tag, so rebinding the same item, as the click
                // handler does, does not reload its thumbnail.
                if (view.getTag(R.string.app_edit_tag) == null ||
                        !item.img.equals(String.valueOf(view.getTag(R.string.app_edit_tag)))) {
                    ImageLoader.displaySourceCache(
                            mActivity,
                            item.img,
                            view,
                            R.drawable.sticker_store_load,
                            ImageLoader.ImageLoadOptions.create().setCenterCrop(true));
                    view.setTag(R.string.app_edit_tag, item.img);
                }
            } else {
                // Positions without data show the loading placeholder.
                view.setImageResource(R.drawable.sticker_store_load);
            }
            // Colours are reset before the selection check because holders are recycled and may
            // still carry another item's highlight.
            viewHolder.getTextView(R.id.text).setBackgroundColor(
                    ContextCompat.getColor(mActivity, R.color.filter_text_bg_color));
            viewHolder.getView(R.id.llviewitem).setBackgroundResource(R.color.transparent);
            if (mPrePosition == position) {
                viewHolder.getTextView(R.id.text).setBackgroundColor(
                        ContextCompat.getColor(mActivity, R.color.primary_select_color));
                viewHolder.getView(R.id.llviewitem).setBackgroundColor(
                        ContextCompat.getColor(mActivity, R.color.primary_select_color));
            }
        }

        @Override
        public int getItemCount() {
            // Reports 0 until the style list has been loaded or restored from the cache.
            return algFilterItemList == null ? 0 : algFilterItemList.size();
        }
    }

}

/*
 * Builds a sticker-placing screen over a bitmap by inflating a layout into a host container, with
 * a category strip, a sticker strip and a PicStickerView laid over the image. Categories come from
 * the StickLoader cache, or native categories when there is no cache, and are then refreshed from
 * the network. Picking a category fills listitem; picking a sticker uses its local file or, when
 * usingOnline is set, downloads it on a worker thread and finishes through the Handler. Each
 * placed sticker is appended to stickerDataList_result, which the sticker view's callbacks keep
 * updated in bitmap pixels. Callers create with of(), set a listener, then call start(); OK hands
 * the list to the listener, while Cancel or an empty list reports cancel.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.module.StickerItem;
import com.pd.util.FileUtil;
import com.pd.util.PicUtil;
import com.pd.util.StickLoader;
import com.priberex.common.imageloader.ImageLoader;
import com.priberex.common.widget.SmoothLinearLayoutManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PicSticker implements View.OnClickListener {

    /**
     * Message codes the download thread posts to handler, so that the outcome is handled on the
     * handler's thread.
     */
    private static final int DOWNLOAD_STICKER_SUCCEED = 1000;
    private static final int DOWNLOAD_STICKER_FAILED = 1001;


    private Activity mActivity;

    private View mView;
    private ViewGroup mContentView;
    private RelativeLayout mTitleRL;
    private RelativeLayout rlImage;
    private RelativeLayout rlProgress;
    private ImageButton ivCancel;
    private ImageButton ivOk;
    private ImageView ivImage;
    private PicStickerView decalView;
    private RecyclerView mRecyclerView;
    private PasterListener mListener;
    private int mPrePosition;
    private String TAG = "Paster";
    /**
     * Categories shown in the category strip (mRecyclerView via adapterlist); listitem holds the
     * stickers of the selected category, shown in the sticker strip (mRecyclerViewtotal via
     * adaptertotal).
     */
    private List<StickerItem> catlistitem;
    private List<StickerItem> listitem;
    /**
     * Selected category and sticker indices, with -1 for none; the adapters compare them with each
     * bound position to draw the highlight.
     */
    private int selectlistpos;
    private int selecttotalpos;
    private StickerStoreAdapterList adapterlist;
    private StickerStoreAdapterT adaptertotal;
    private boolean catlistusline;
    private PicUtil gcapp;
    private RecyclerView mRecyclerViewtotal;
    private Bitmap bitmaponline;
    private Bitmap sourceBitmap;
    private boolean isnative;
    private boolean istj = false;


    /**
     * Private so instances come from of(); the handler field is created here too, so construction
     * must happen on a thread with a Looper.
     */
    private PicSticker(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public static PicSticker of(Bitmap bitmap) {
        return new PicSticker(bitmap);
    }

    public PicSticker setListener(PasterListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Set false after the first resize, because setting layout params causes another layout pass
     * and fires the listener again.
     */
    private boolean isFirstLayout = true;
    private List<StickerData> stickerDataLocal = new ArrayList<>();

    /**
     * loadCat, run by start through init, always reassigns catlistitem, so a list set here is
     * replaced when start runs.
     */
    public PicSticker setStickerStoreList(List<StickerItem> catlistitem) {
        this.catlistitem = catlistitem;
        return this;
    }

    /**
     * The activity must be a LocalPicEditActivity, because it is cast to reach the app object.
     * init fills the views and loads the first category from cache or native data before
     * LoadPicCatList starts the network refresh of the categories.
     */
    public View start(Activity activity, ViewGroup viewGroup, boolean usingOnline) {
        mActivity = activity;
        mContentView = viewGroup;
        gcapp = ((LocalPicEditActivity) activity).getApp();
        gcapp.resetfilter();
        this.usingOnline = usingOnline;
        // Inflated without a parent because addView on the next line supplies match-parent layout
        // params.
        mView = LayoutInflater.from(activity).inflate(R.layout.view_paster, null);
        viewGroup.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        init();
        LoadPicCatList();
        return mView;
    }

    public static final int PASTER_STORE_RESULT_CODE = 10001;


    private List<StickerData> stickerDataList = new ArrayList<>();
    private List<StickerData> stickerDataList_result = new ArrayList<>();

    /**
     * Resets selections and placed stickers, then wires both strips and the sticker view before
     * the first category is loaded at the end.
     */
    private void init() {
        mPrePosition = -1;
        selectlistpos = -1;

        selecttotalpos = -1;
        stickerDataList_result.clear();


        rlProgress = (RelativeLayout) mView.findViewById(R.id.rlprogress);

        mTitleRL = (RelativeLayout) mView.findViewById(R.id.title);

        rlImage = (RelativeLayout) mView.findViewById(R.id.rlImage);

        // On the first layout, fit the image and sticker views to the bitmap's aspect ratio
        rlImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isFirstLayout == true) {
                    ViewGroup.LayoutParams relparas = rlImage.getLayoutParams();
                    ViewGroup.LayoutParams ivimgparas = ivImage.getLayoutParams();
                    ViewGroup.LayoutParams deparas = decalView.getLayoutParams();

                    // Fits the image to the container's measured width when the bitmap is wider
                    // than tall, otherwise to its height. For example, a 1200x800 bitmap in a
                    // 1080-wide container becomes 1080x720, since 1080*800/1200 = 720. Square
                    // bitmaps take the height branch, and the integer division truncates.
                    if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
                        relparas.width = rlImage.getMeasuredWidth();
                        relparas.height = rlImage.getMeasuredWidth() * sourceBitmap.getHeight() / sourceBitmap.getWidth();

                        ivimgparas.width = rlImage.getMeasuredWidth();
                        ivimgparas.height = rlImage.getMeasuredWidth() * sourceBitmap.getHeight() / sourceBitmap.getWidth();

                        deparas.width = rlImage.getMeasuredWidth();
                        deparas.height = rlImage.getMeasuredWidth() * sourceBitmap.getHeight() / sourceBitmap.getWidth();
                    } else {
                        relparas.width = rlImage.getMeasuredHeight() * sourceBitmap.getWidth() / sourceBitmap.getHeight();
                        relparas.height = rlImage.getMeasuredHeight();

                        ivimgparas.width = rlImage.getMeasuredHeight() * sourceBitmap.getWidth() / sourceBitmap.getHeight();
                        ivimgparas.height = rlImage.getMeasuredHeight();

                        deparas.width = rlImage.getMeasuredHeight() * sourceBitmap.getWidth() / sourceBitmap.getHeight();
                        deparas.height = rlImage.getMeasuredHeight();
                    }
                    ivImage.setLayoutParams(ivimgparas);
                    decalView.setLayoutParams(deparas);
                    // The image view, the sticker overlay and their container all get the same
                    // size, so coordinates scaled against ivImage match the overlay.
                    rlImage.setLayoutParams(relparas);
                    isFirstLayout = false;
                }
            }
        });


        //set recycler view layout manager
        mRecyclerViewtotal = (RecyclerView) mView.findViewById(R.id.rvPaster);
        // Horizontal strip of the stickers in the selected category.
        LinearLayoutManager linearlayoutmanager = new SmoothLinearLayoutManager(mActivity);
        linearlayoutmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewtotal.setLayoutManager(linearlayoutmanager);
        //set adapter
        adaptertotal = new StickerStoreAdapterT();
        mRecyclerViewtotal.setAdapter(adaptertotal);
        adaptertotal.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Records the sticker selection and repaints the highlight before adding;
                // addPaster can add nothing when the title is already placed or the file is
                // missing.
                selecttotalpos = position;
                adaptertotal.notifyDataSetChanged();
                addPaster(position);
                rlImage.setVisibility(View.VISIBLE);
            }
        });


        //set recycler view layout manager
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster_Total);
        // Each RecyclerView needs its own layout manager instance, so the variable is reused but a
        // new manager is built.
        linearlayoutmanager = new SmoothLinearLayoutManager(mActivity);
        linearlayoutmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearlayoutmanager);


        ivImage = (ImageView) mView.findViewById(R.id.ivImage);
        ivImage.setImageBitmap(sourceBitmap);

        ivCancel = (ImageButton) mView.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(this);
        ivOk = (ImageButton) mView.findViewById(R.id.ivOk);
        ivOk.setOnClickListener(this);

        // The overlay reports each sticker by position, and that position is used directly as an
        // index into stickerDataList_result. This works because entries are appended in the same
        // order their images are added to the overlay.
        decalView = (PicStickerView) mView.findViewById(R.id.ivWaterMarkView);

        // result mirrors the most recently added sticker; because it is created here, later
        // additions copy into it rather than replacing it.
        result = new StickerData();
        decalView.setOnChangeListener(new PicStickerView.OnPasterViewChangeListener() {
            @Override
            public void onChange(int position, float width, float height, float angle) {
                // The size check skips positions with no recorded entry, such as images added
                // through addPaster(String, String).
                if (stickerDataList_result != null && stickerDataList_result.size() > position) {
                    StickerData data = stickerDataList_result.get(position);
                    // Scales the view size into bitmap pixels, with width truncated to int first.
                    // For example, a 300-wide sticker on a 1080-wide ImageView over a 2160-wide
                    // bitmap stores 600.
                    data.mStickerWidth = (int) width * sourceBitmap.getWidth() / ivImage.getWidth();
                    data.mStickerHeight = (int) height * sourceBitmap.getHeight() / ivImage.getHeight();
                    data.mAngle = angle;
                }
            }

            @Override
            public void onMove(int position, int left, int top) {
                // Same index guard as onChange; offsets are stored after scaling by the
                // bitmap-to-ImageView ratios.
                if (stickerDataList_result != null && stickerDataList_result.size() > position) {
                    StickerData data = stickerDataList_result.get(position);
                    data.mStickerTop = top * sourceBitmap.getWidth() / ivImage.getWidth();
                    data.mStickerLeft = sourceBitmap.getHeight() * left / ivImage.getHeight();
                }
            }

            @Override
            public void onDelete(int position) {
                if (stickerDataList_result != null && stickerDataList_result.size() > position) {

                    // Removing shifts the later entries down by one, so following positions from
                    // the overlay address the next sticker.
                    stickerDataList_result.remove(position);

                }


            }
        });

        adapterlist = new StickerStoreAdapterList();

        adapterlist.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Choosing a category clears the sticker selection, because sticker indices refer
                // to the previous category's list.
                selectlistpos = position;
                selecttotalpos = -1;
                adapterlist.notifyDataSetChanged();
                loadItem(position);

            }
        });
        // Categories are loaded before the adapter is attached, and then the first category is
        // selected and its stickers loaded. When the list is empty, loadItem logs and stops.
        loadCat();
        mRecyclerView.setAdapter(adapterlist);
        selectlistpos = 0;
        adapterlist.notifyDataSetChanged();
        loadItem(0);
    }

    /**
     * Shows progress until stickers are available. In native mode the native sticker set is used
     * whatever the position. Otherwise the category's cached items are used, or an asynchronous
     * load is started whose success also sets usingOnline so missing sticker files can be
     * downloaded.
     */
    public void loadItem(int position) {
        mRecyclerViewtotal.setVisibility(View.VISIBLE);
        rlProgress.setVisibility(View.VISIBLE);
        selectlistpos = position;
        StickLoader stickerLoader = new StickLoader(gcapp.isChinaUser(), mActivity.getBaseContext());
        if (isnative) {
            listitem = stickerLoader.getNativeItems();
            adaptertotal.notifyDataSetChanged();
            rlProgress.setVisibility(View.GONE);
            return;
        }

        // With no categories there is no id to look up, so loading stops here after hiding
        // progress.
        if (catlistitem.size() <= 0) {
            Log.e(TAG, "loadItem: EMPTY STICKER LIST!");
            rlProgress.setVisibility(View.GONE);
            return;
        }
        StickerItem categoryItem = catlistitem.get(position);
        if (categoryItem == null) {
            rlProgress.setVisibility(View.GONE);
            return;
        }
        // The cache is keyed by the category id as a string; null means nothing is cached for it
        // yet.
        listitem = stickerLoader.getCacheItems(String.valueOf(categoryItem.id));
        if (listitem == null) {
            stickerLoader.loadStickerItemsData(String.valueOf(categoryItem.id), new StickLoader.LoaderListener() {
                @Override
                public void onSuccess(List<StickerItem> stickerItems) {
                    usingOnline = true;
                    listitem = stickerItems;
                    adaptertotal.notifyDataSetChanged();
                    rlProgress.setVisibility(View.GONE);
                    Log.d(TAG, "onSuccess:--- load sticker listener---");
                }

                @Override
                public void onFailed() {
                    rlProgress.setVisibility(View.GONE);
                    Log.d(TAG, "onFailed:--- load sticker listener---");
                }
            });
        } else {
            adaptertotal.notifyDataSetChanged();
            rlProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Uses cached categories when there are any and otherwise falls back to the native set;
     * isnative records which one was chosen for loadItem and the category adapter.
     */
    public void loadCat() {
        StickLoader stickerLoader = new StickLoader(gcapp.isChinaUser(), mActivity.getBaseContext());
        isnative = false;
        catlistitem = stickerLoader.getCacheClassify();
        if (catlistitem == null) {
            catlistitem = stickerLoader.getNativeClassify();
            isnative = true;
        }
    }

    /**
     * Highlights a category and shows the sticker strip while hiding the image, without loading
     * that category's items.
     */
    public void selpostion(int position) {
        mRecyclerViewtotal.setVisibility(View.VISIBLE);
        rlImage.setVisibility(View.INVISIBLE);
        selectlistpos = position;
        adapterlist.notifyItemChanged(position);
        adaptertotal.notifyDataSetChanged();
    }


    private StickerData result;


    /**
     * Adds the sticker image at path to the overlay and makes sure the overlay is visible.
     */
    private void refreshStickerView(String path) {
        decalView.setVisibility(View.VISIBLE);
        decalView.addImageView(path);
    }

    private void refreshStickerView_New(Bitmap bmp) {
        decalView.setVisibility(View.VISIBLE);
        decalView.addImageView_Bmp(bmp);
    }

    /**
     * Updates result and adds the image to the overlay, but does not append to
     * stickerDataList_result. Stickers placed this way are therefore not passed to onSaveList and
     * are not tracked by the change callbacks.
     */
    public void addPaster(String mStickerTitle, String mStickerPath) {

        if (result == null) {
            result = new StickerData();

            result.mStickerTitle = mStickerTitle;
            result.mStickerPath = mStickerPath;

        } else {

            result.mStickerTitle = mStickerTitle;
            result.mStickerPath = mStickerPath;


        }
        refreshStickerView(mStickerPath);


    }


    /**
     * Linear scan by title; placed stickers are unique by title, so picking the same sticker twice
     * adds nothing.
     */
    private boolean containTitle(String title) {
        int len = stickerDataList_result.size();
        for (int i = 0; i < len; i++) {
            if (stickerDataList_result.get(i).mStickerTitle.equals(title))
                return true;
        }
        return false;

    }

    private boolean usingOnline = false;

    private boolean usingOnline_list = false;

    private List<StickerItem> stickerItemList = new ArrayList<>();

    /**
     * Returns 1 only when the sticker file already exists locally and is placed at once. It
     * returns 0 for a duplicate title, a missing sticker directory, or a missing file. In the
     * missing-file case a download may have been started, and that download places the sticker
     * later through the handler.
     */
    private int addPaster(int position) {
        final StickerData data = new StickerData();
        StickerItem item = listitem.get(position);
        data.mStickerPath = item.localImgPath;
        data.mdownloadurl = item.clipUrl;
        data.mStickerTitle = item.name;


        if (containTitle(data.mStickerTitle)) {
            return 0;
        }
        if (!FileUtil.getEditStickerDir(mActivity).exists()) {
            return 0;
        }
        String mStickerPath = data.mStickerPath;

        if (!new File(mStickerPath).exists()) {
            {
                // When usingOnline is false, a sticker whose file is missing is ignored without
                // feedback.
                if (usingOnline) {
                    downloadSticker(data);
                }
            }
        } else {


            if (result == null) {
                result = data;

            } else {
                result.copyInfo(data);
            }
            stickerDataList_result.add(data);
            refreshStickerView(mStickerPath);
            return 1;
        }
        return 0;
    }

    /**
     * Writes the downloaded bitmap to mStickerPath so that later picks find the file locally. The
     * worker thread never touches views; both outcomes go through handler.
     */
    private void downloadSticker(final StickerData data) {
        // If the file appeared since the caller checked, the sticker is placed directly and no
        // thread is started.
        if (new File(data.mStickerPath).exists()) {
            downloadStickerSucceed(data);
            return;
        }
        showProgress();
        new Thread() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try {
                    bmp = ImageLoader.getBitmapDirect(mActivity, data.mdownloadurl);


                    if (bmp == null) {
                        handler.sendEmptyMessage(DOWNLOAD_STICKER_FAILED);
                    } else {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(data.mStickerPath));
                        try {
                            // PNG is lossless, so the quality argument of 100 is ignored by the
                            // encoder.
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            bos.flush();
                        } finally {
                            // Closing in finally releases the file even when compress or flush
                            // throws; the IOException still reaches the catch below and reports
                            // failure.
                            bos.close();
                        }
                        handler.sendMessage(handler.obtainMessage(DOWNLOAD_STICKER_SUCCEED, data));
                    }

                } catch (FileNotFoundException e) {
                    handler.sendEmptyMessage(DOWNLOAD_STICKER_FAILED);
                    e.printStackTrace();
                } catch (IOException e) {
                    handler.sendEmptyMessage(DOWNLOAD_STICKER_FAILED);
                    e.printStackTrace();
                }
                // Only the written file is used afterwards, so the bitmap is recycled on every
                // path that decoded one.
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }.start();
    }

    /**
     * Same bookkeeping as the local-file branch of addPaster: update result, append the entry,
     * then add the image to the overlay so overlay positions and list indices stay aligned.
     */
    private void downloadStickerSucceed(StickerData data) {
        hideProgress();

        if (result == null) {
            result = data;

        } else {
            result.copyInfo(data);
        }
        stickerDataList_result.add(data);

        refreshStickerView(data.mStickerPath);
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so messages from the
     * download thread run there, normally the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case DOWNLOAD_STICKER_SUCCEED:
                    hideProgress();
                    StickerData data = (StickerData) msg.obj;
                    downloadStickerSucceed(data);
                    break;
                case DOWNLOAD_STICKER_FAILED:
                    hideProgress();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivCancel) {
            cancel();
        } else if (id == R.id.ivOk) {
            // The host container must contain tvSave; its visibility follows the app's edited
            // state after this adjustment is marked.
            gcapp.setAdjusted();
            mContentView.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
            onSaveClicked();
        }
    }

    /**
     * Removes the screen from the host before notifying, so the listener sees the container
     * without it.
     */
    public void cancel() {
        mContentView.removeView(mView);
        mListener.onCancel();
    }

    /**
     * An empty result is treated as a cancel. Otherwise the filter is set and the listener
     * receives the live stickerDataList_result itself, before the view is removed.
     */
    private void onSaveClicked() {
        if (stickerDataList_result.size() <= 0)
            cancel();
        else {
            gcapp.setfilter();
            mListener.onSaveList(stickerDataList_result);
            mContentView.removeView(mView);
        }
    }

    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    /**
     * One placed sticker. Size, offsets and angle are in bitmap pixels, written by the overlay
     * callbacks.
     */
    public static class StickerData {
        public String mStickerTitle;
        public String mStickerPath;
        public String mStickerPrePath;
        public StickerItem item;
        public String mdownloadurl;
        public int mStickerHeight;
        public int mStickerLeft;
        public int mStickerTop;
        public float mAngle;
        public int mStickerWidth;
        public Bitmap bmp;

        public StickerData() {
        }

        boolean usline;

        /**
         * Copies only the title, paths and item; geometry, download url and bitmap stay as they
         * were on this object.
         */
        private void copyInfo(StickerData info) {
            this.mStickerTitle = info.mStickerTitle;
            this.mStickerPath = info.mStickerPath;
            this.mStickerPrePath = info.mStickerPrePath;

            this.item = info.item;
        }
    }


    public interface PasterListener {


        void onCancel();

        void onSaveList(List<PicSticker.StickerData> stickerDataList);

        void onSave(PicSticker.StickerData data);
    }


    /**
     * Counts the items whose local image file exists; a null list gives 0. Each item's
     * localImgPath is passed to new File, so it must be non-null.
     */
    public int calnumofexistpic(List<StickerItem> listitem) {
        int newcount = 0;
        if (listitem != null) {

            for (int i = 0; i < listitem.size(); i++) {
                StickerItem item = listitem.get(i);
                String localpath = item.localImgPath;

                File file = new File(localpath);
                if (file.exists())
                    newcount++;
            }
        }
        return newcount;
    }


    /**
     * Progress is shown only when there are no categories to display yet. On success, the network
     * categories replace the current ones and native mode ends; only the category strip is
     * refreshed, so the stickers already shown stay until another category is picked. On failure a
     * connection toast is shown.
     */
    void LoadPicCatList() {
        final StickLoader stickerLoader = new StickLoader(gcapp.isChinaUser(), mActivity.getBaseContext());
        if (catlistitem == null || catlistitem.size() <= 0) {
            showProgress();
        }
        stickerLoader.loadStickerClassifyData(new StickLoader.LoaderListener() {
            @Override
            public void onSuccess(List<StickerItem> stickerItems) {
                catlistitem = stickerItems;
                isnative = false;
                adapterlist.notifyDataSetChanged();
                hideProgress();
            }

            @Override
            public void onFailed() {
                Toast.makeText(mActivity.getBaseContext(), R.string.pic_edit_check_connection, Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }

    /**
     * Category strip adapter, reading catlistitem, selectlistpos and isnative from the enclosing
     * instance.
     */
    private class StickerStoreAdapterList extends BaseRecyclerAdapter {

        public StickerStoreAdapterList() {
            super(R.layout.paster_store_item_new);
        }

        @Override
        public void onBindViewData(ViewHolder holder, int position) {
            // Holders are recycled, so the placeholder and text colour are reset before this
            // position's data is applied.
            holder.getImageView(R.id.image_new).setImageResource(R.drawable.sticker_store_load_new);
            if (selectlistpos == position) {
                holder.getTextView(R.id.tv_new).setTextColor(ContextCompat.getColor(mActivity, R.color.edit_selected_cl));
            } else {
                holder.getTextView(R.id.tv_new).setTextColor(ContextCompat.getColor(mActivity, R.color.white));
            }
            if (catlistitem == null)
                return;
            final StickerItem item = catlistitem.get(position);
            String title = item.name;
            // Native categories show their name with one fixed icon and never touch the file
            // system.
            if (isnative) {
                holder.getTextView(R.id.tv_new).setText(item.name);
                holder.getImageView(R.id.image_new).setImageResource(R.drawable.nativeimg);
                return;
            }
            // Prefers the downloaded local image; otherwise it loads the remote img, both
            // centre-cropped with the same placeholder.
            File file = new File(item.localImgPath);
            boolean existfile = file.exists();
            if (existfile) {
                holder.getTextView(R.id.tv_new).setText(item.name);
                ImageLoader.displayLocalFile(mActivity, item.localImgPath, holder.getImageView(R.id.image_new), R.drawable.sticker_store_load_new, ImageLoader.ImageLoadOptions.create().setCenterCrop(true));
            } else {
                holder.getTextView(R.id.tv_new).setText(title);
                ImageLoader.display(mActivity, item.img, holder.getImageView(R.id.image_new), R.drawable.sticker_store_load_new, ImageLoader.ImageLoadOptions.create().setCenterCrop(true));
            }

        }

        @Override
        public int getItemCount() {
            return catlistitem == null ? 0 : catlistitem.size();
        }
    }

    /**
     * Sticker strip adapter over listitem; the selected position gets a highlighted background.
     */
    private class StickerStoreAdapterT extends BaseRecyclerAdapter {

        private boolean usingOnline = false;
        private int width = 200;
        private int height = 200;

        public StickerStoreAdapterT() {
            super(R.layout.paster_store_item);
        }

        @Override
        public void onBindViewData(ViewHolder holder, int position) {

            // Resets the placeholder and background for the recycled holder before the highlight
            // check.
            holder.getImageView(R.id.image).setImageResource(R.drawable.sticker_store_load_new);
            if (selecttotalpos == position) {
                holder.getRelativeLayout(R.id.image_bg_rl).setBackgroundResource(R.drawable.sticker_bg_sel);
            } else {
                holder.getRelativeLayout(R.id.image_bg_rl).setBackgroundResource(0);
            }
            if (listitem == null)
                return;
            final StickerItem item = listitem.get(position);
            File file = new File(item.localImgPath);
            boolean existfile = file.exists();
            // Local files load from disk and others from item.img, fit-centred so the whole
            // sticker shows.
            if (existfile) {
                ImageLoader.displayLocalFile(mActivity, item.localImgPath, holder.getImageView(R.id.image), R.drawable.sticker_store_load_new, ImageLoader.ImageLoadOptions.create().setFitCenter(true));
            } else {
                ImageLoader.display(mActivity, item.img, holder.getImageView(R.id.image), R.drawable.sticker_store_load_new, ImageLoader.ImageLoadOptions.create().setFitCenter(true));
            }

            // Only the first item shows the leading divider line.
            holder.getView(R.id.left_line).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        }

        @Override
        public int getItemCount() {
            return listitem == null ? 0 : listitem.size();
        }


    }
}

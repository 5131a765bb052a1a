/*
 * Builds a horizontal strip of photo filters under an editing view, renders a small preview of
 * each filter on a background task, and acts on a tapped filter. Index 0 re-renders the source
 * photo through a processor; higher indexes pick a GPU filter type and start an adjustment panel.
 * filterList and nameList are filled in the same order, so one index selects both the label shown
 * and the name that chooses the filter type. Results reach the caller through FilterListener, and
 * the progress overlay's visibility also serves as a busy flag that blocks taps. Callers use of(),
 * then setbl() with a non-null list and setListener(), then one of the start overloads.
 */
package com.pd.picedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.PicUtil;
import com.priberex.common.widget.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Holds the filter views, the thumbnail list and the selection state for one editing session;
 * onClick handles the ivCancel and ivOk ids.
 */
public class PicFilter implements View.OnClickListener {

    // Edited photo
    private Bitmap sourceBitmap;
    /**
     * Only ever set to null here; refreshImageView shows it instead of the source only when it is
     * non-null and the selection is a real filter index, and cancel recycles it.
     */
    private Bitmap filtedBitmap;
    private Activity mActivity;
    private ViewGroup mContentView;
    private GPUView ivImage;
    private View mView;
    /**
     * Each entry pairs an int with a localized label; the list index is the adapter position and
     * the tap position.
     */
    private List<Pair<Integer, String>> filterList = new ArrayList<Pair<Integer, String>>();
    private FilterAdapter adapter;
    private RecyclerView mRecyclerView;
    /**
     * Kept parallel to filterList; the string at an index is what onItemClick compares to choose a
     * GPU filter type.
     */
    private List<String> nameList = new ArrayList<String>();
    /**
     * Last position handled by a tap; -1 after init, so the first tap on index 0 is processed
     * while a repeated tap on index 0 is skipped.
     */
    private int statepre;
    /**
     * Row drawn highlighted by the adapter; -1 means no row matches, so nothing is highlighted.
     */
    private int selectedPosition = -1;
    /**
     * Its visibility doubles as the busy flag: onItemClick returns early while it is VISIBLE.
     */
    private RelativeLayout rlProgress;
    private View popview;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so the
     * worker threads started in mml get their results handled back on that thread; both cases hide
     * the overlay before calling the caller.
     */
    private Handler handler_saveimage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideProgress();
                    if (mListener != null) {
                        mListener.onSave(bitmapToSave, selectedPosition);
                    }
                    break;
                case 2:
                    hideProgress();
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                    break;
            }
        }
    };
    /**
     * Written by the worker thread just before message 1 is posted, so the handler forwards the
     * bitmap of that save.
     */
    private Bitmap bitmapToSave = null;
    private Button btn_pop_cal, btn_pop_save;
    private GPUImageView gv;
    private int funsel = -1;
    private PicEditUnit selectedUnit;
    private PicEditProcessor processor;
    BaseRecyclerAdapter.OnItemClickListener itemClickListener;
    private PicEffect.EffectListener mefl;
    private ArrayList<Bitmap> ary_bitmap;
    private GPUImageFilter mGPUImageFilter = null;
    private FilterListener mml;
    private PicUtil gcapp;
    private Bitmap bts;
    /**
     * vg_cur is emptied and hidden and vg_pre shown on every tap; mvg holds the back, tvSave and
     * tvshow header views updated for index 0.
     */
    private ViewGroup vg_cur, vg_pre,mvg;
    /**
     * 160x160 center crop of the source, filtered once per list entry to make the strip
     * thumbnails.
     */
    private Bitmap bmpsmall;
    /**
     * Receives the processor's results for index 0; onSuccess calls mListener without a null
     * check, so setListener must come before such a tap.
     */
    private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener() {
        @Override
        public void onSuccess(Bitmap bitmap) {
            hideProgress();
            mListener.onSave(bitmap, selectedPosition);
        }

        @Override
        public void onFail() {
            hideProgress();
        }

        @Override
        public void onStartProcess() {
            showProgress();
        }

        @Override
        public void doNothing() {

        }
    };
    private FilterListener mListener;
    private filteradjust fd;

    /**
     * Private so instances are only made through of().
     */
    private PicFilter(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public static PicFilter of(Bitmap sourceBitmap) {
        return new PicFilter(sourceBitmap);
    }

    /**
     * Returns this so it can be chained after of().
     */
    public PicFilter setListener(FilterListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * The list is shared: UpdateImage clears and refills it, the adapter reads it and freearymap
     * empties and drops it, so it must be non-null before start.
     */
    public void setbl(ArrayList<Bitmap> bl) {
        this.ary_bitmap = bl;
    }

    /**
     * Stores all containers, replaces mViewGroup's children with the strip layout, resets the
     * app's opsel to -1, then builds the strip; the processor is created after init, which holds
     * because taps only arrive on the UI thread after start returns.
     */
    public void start(Activity activity, ViewGroup mViewGroup, GPUView ivImage, RelativeLayout rl,
                      ViewGroup vg_pre, ViewGroup vg_cur,ViewGroup mvg) {
        this.mActivity = activity;
        this.mContentView = mViewGroup;
        this.ivImage = ivImage;
        this.rlProgress = rl;
        this.vg_cur = vg_cur;
        this.vg_pre = vg_pre;
        this.mvg=mvg;
        mView = LayoutInflater.from(mActivity).inflate(R.layout.view_paster_bottom, null);
        mViewGroup.removeAllViews();
        mViewGroup.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        gcapp = ((LocalPicEditActivity) activity).getApp();
        gcapp.setOpsel(-1);
        init();
        processor = PicEditProcessor.newInstance().init(processListener, false);
    }

    /**
     * Same setup as the other overload but also keeps popview, sets no vg_pre, vg_cur or mvg, and
     * leaves opsel as it was.
     */
    public void start(Activity activity, ViewGroup mViewGroup, GPUView ivImage, RelativeLayout rl, View popview) {
        this.mActivity = activity;
        this.mContentView = mViewGroup;
        this.ivImage = ivImage;
        this.popview = popview;
        this.rlProgress = rl;
        gcapp = ((LocalPicEditActivity) activity).getApp();
        mViewGroup.removeAllViews();
        mView = LayoutInflater.from(mActivity).inflate(R.layout.view_paster_bottom, null);
        mViewGroup.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        processor = PicEditProcessor.newInstance().init(processListener, false);
        init();
    }

    /**
     * Called from UpdateImage's background thread; returns what a FilterUnit for index i produces
     * from the given thumbnail.
     */
    Bitmap getSmb(Bitmap bmpsmall, int i) {
        FilterUnit unit = new FilterUnit(i, filterList, mActivity.getBaseContext());
        Bitmap src = unit.execute(bmpsmall);
        return src;

    }

    /**
     * Sets up the horizontal list, the preview thumbnail, the filter table, the tap handling, and
     * starts thumbnail generation with the overlay shown.
     */
    private void init() {
        mView.findViewById(R.id.divideLeft).setVisibility(View.GONE);
        mView.findViewById(R.id.divideRight).setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster);
        LinearLayoutManager linearLayoutManager = new SmoothLinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Center-crop a square thumbnail used for the filter previews
        int dx = 0, dy = 0;
        int cx = sourceBitmap.getWidth();
        int cy = sourceBitmap.getHeight();
        int length = cx <= cy ? cx : cy;
        // For a 4000x3000 source, length is 3000, dx is (4000-3000)/2 = 500 and dy is 0, giving
        // the middle 3000x3000 square, which is then scaled to 160x160 without bilinear filtering.
        dx = (cx - length) / 2;
        dy = (cy - length) / 2;
        bmpsmall = Bitmap.createBitmap(sourceBitmap, dx, dy, length, length);
        bmpsmall = Bitmap.createScaledBitmap(bmpsmall, 160, 160, false);
        initFilterArray();

        // -1 matches no position, so the first tap on index 0 passes the statepre check.
        statepre = -1;

        // Passed to the adjustment panel; both callbacks show the overlay and post to
        // handler_saveimage from a new thread, and the handler hides the overlay and forwards to
        // mListener.
        mml = new FilterListener() {
            @Override
            public void onSave(final Bitmap bitmap, int selectedPosition) {
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bitmapToSave = bitmap;
                        handler_saveimage.sendEmptyMessage(1);
                    }
                }).start();
            }

            @Override
            public void onCancel() {
                showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler_saveimage.sendEmptyMessage(2);
                    }
                }).start();
            }
        };
        // ary_bitmap is empty at this point, so every row binds the placeholder until UpdateImage
        // publishes the thumbnails.
        adapter = new FilterAdapter(filterList, ary_bitmap);
        itemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View itemView, int position) {
                // Taps during thumbnail generation or processing are dropped.
                if (rlProgress.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (filterList == null || position > filterList.size()) {
                    return;
                }
                // Stored before the branches so the adapter rebind at the end highlights the
                // tapped row.
                selectedPosition = position;
                Log.e("----------", "onItemClick: " + position);
                // Any open adjustment panel is cleared and the preview container shown again
                // before the new choice is handled.
                vg_cur.removeAllViews();
                vg_cur.setVisibility(View.GONE);
                vg_pre.setVisibility(View.VISIBLE);
                StatisticClick(position);
                if (position >= 0) {
                    // Index 0 renders the full source through the processor, whose onStartProcess
                    // shows the overlay and onSuccess hands the result to mListener; back is shown
                    // and tvSave only if the app reports an edit.
                    if (position == 0 && statepre != position) {
                        statepre = position;
                        selectedUnit = new FilterUnit(selectedPosition, filterList, mActivity.getBaseContext());
                        processor.doProcess(sourceBitmap, selectedUnit);
                        mvg.findViewById(R.id.back).setVisibility(View.VISIBLE);
                        mvg.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
                        ((TextView) mvg.findViewById(R.id.tvshow)).setText("");

                    } else if (position >= 1) {
                        // Indexes 1 and up choose a GPU filter type from nameList; for example,
                        // position 1 gives "GPF15" and FilterType.GPF15, and position 7 gives
                        // "Cold" and FilterType.GPF7.
                        statepre = position;
                        gcapp.setFiltersel(position);
                        fd = new filteradjust();
                        String name = nameList.get(position);
                        // Stays null if the name matches no branch; each branch sizes the filter
                        // from the app's edit bitmap and passes 0 as the last argument.
                        GPUImageFilter filter = null;
                        if (name.equals("GPF5")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF5,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF2")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF2,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF4")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF4,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF1")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF1,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF3")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF3,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF6")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF6,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("Cold")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF7,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("Black White")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF8,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("Warm")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF9,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("Nostalgia")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF10,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF11")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF11,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF12")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF12,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF13")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF13,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF14")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF14,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        } else if (name.equals("GPF15")) {
                            filter = GPUImageFilterTools.createFilterForType(mActivity.getApplicationContext(), GPUImageFilterTools.FilterType.GPF15,
                                    gcapp.getBmpedit().getWidth(),gcapp.getBmpedit().getHeight(),0);
                        }
                        // Only a matched name stores the label in the app, keeps the filter and
                        // starts fd with mml, so fd's results return through the handler.
                        if (filter != null) {
                            gcapp.setname(filterList.get(position).second);
                            mGPUImageFilter = filter;
                            fd.start(mActivity, vg_cur, vg_pre, ivImage, sourceBitmap, mml, filter,mvg,position);

                        }
                    }
                } else {
                    // A negative position drops the filtered bitmap, so refreshImageView falls
                    // back to the source.
                    filtedBitmap = null;
                    refreshImageView();
                }
                // Rebinds every row so the highlight moves to selectedPosition.
                adapter.notifyDataSetChanged();
            }
        };
        adapter.setItemClickListener(itemClickListener);
        mRecyclerView.setAdapter(adapter);
        // The overlay stays visible, blocking taps, until onProgressUpdate hides it.
        showProgress();
        new UpdateImage(mActivity).execute();
    }


    /**
     * Selects index 0 and re-renders the source like a tap on index 0, but skips the statepre
     * check and the header updates.
     */
    private void resetFilter() {
        selectedPosition = 0;
        vg_cur.removeAllViews();
        vg_cur.setVisibility(View.GONE);
        vg_pre.setVisibility(View.VISIBLE);

        statepre = 0;
        PicEditUnit unit = new FilterUnit(selectedPosition, filterList, mActivity.getBaseContext());
        processor.doProcess(sourceBitmap, unit);
        adapter.notifyDataSetChanged();
    }


    /**
     * The order here fixes every index: 17 entries (0 to 16) that must stay aligned with nameList,
     * the name checks in onItemClick and the switch in StatisticClick(int).
     */
    private void initFilterArray() {
        filterList.add(new Pair<Integer, String>(R.drawable.filter_origin, mActivity.getString(R.string.pic_edit_filter_origin)));
        nameList.add("None");
        filterList.add(new Pair<Integer, String>(3012, mActivity.getString(R.string.pic_edit_filter_grace)));
        nameList.add("GPF15");
        filterList.add(new Pair<Integer, String>(3009, mActivity.getString(R.string.pic_edit_filter_cloud)));
        nameList.add("GPF12");
        filterList.add(new Pair<Integer, String>(3010, mActivity.getString(R.string.pic_edit_filter_startrek)));
        nameList.add("GPF13");
        filterList.add(new Pair<Integer, String>(3005, mActivity.getString(R.string.pic_edit_filter_sierra)));
        nameList.add("GPF4");
        filterList.add(new Pair<Integer, String>(3008, mActivity.getString(R.string.pic_edit_filter_holo)));
        nameList.add("GPF11");
        filterList.add(new Pair<Integer, String>(3011, mActivity.getString(R.string.pic_edit_filter_rise)));
        nameList.add("GPF14");
        filterList.add(new Pair<Integer, String>(R.drawable.reminiscence, mActivity.getString(R.string.pic_edit_filter_reminiscence)));
        nameList.add("Cold");
        filterList.add(new Pair<Integer, String>(R.drawable.filter_walden, mActivity.getString(R.string.pic_edit_filter_walden)));
        nameList.add("Warm");
        filterList.add(new Pair<Integer, String>(3007, mActivity.getString(R.string.pic_edit_filter_shine)));
        nameList.add("GPF6");
        filterList.add(new Pair<Integer, String>(3006, mActivity.getString(R.string.pic_edit_filter_sutro)));
        nameList.add("GPF5");
        filterList.add(new Pair<Integer, String>(3003, mActivity.getString(R.string.pic_edit_filter_early)));
        nameList.add("GPF2");
        filterList.add(new Pair<Integer, String>(3001, mActivity.getString(R.string.pic_edit_filter_vintage)));
        nameList.add("GPF");
        filterList.add(new Pair<Integer, String>(3002, mActivity.getString(R.string.pic_edit_filter_sakura)));
        nameList.add("GPF1");
        filterList.add(new Pair<Integer, String>(3004, mActivity.getString(R.string.pic_edit_filter_orange)));
        nameList.add("GPF3");
        filterList.add(new Pair<Integer, String>(R.drawable.filter_lomo, mActivity.getString(R.string.pic_edit_filter_literature)));
        nameList.add("Nostalgia");
        filterList.add(new Pair<Integer, String>(R.drawable.filter_black, mActivity.getString(R.string.pic_edit_filter_black)));
        nameList.add("Black White");
    }


    /**
     * Maps a list index to an analytics tag; values outside 0 to 16 log nothing.
     */
    private void StatisticClick(int selectedPosition) {
        switch (selectedPosition) {
            case 0:
                StatisticClick("original");
                break;
            case 1:
                StatisticClick("grace");
                break;
            case 2:
                StatisticClick("skyline");
                break;
            case 3:
                StatisticClick("starSailor");
                break;
            case 4:
                StatisticClick("sierra");
                break;
            case 5:
                StatisticClick("halo");
                break;
            case 6:
                StatisticClick("rise");
                break;
            case 7:
                StatisticClick("cold");
                break;
            case 8:
                StatisticClick("walden");
                break;
            case 9:
                StatisticClick("shine");
                break;
            case 10:
                StatisticClick("sutro");
                break;
            case 11:
                StatisticClick("earlyBird");
                break;
            case 12:
                StatisticClick("vintage");
                break;
            case 13:
                StatisticClick("sakura");
                break;
            case 14:
                StatisticClick("orange");
                break;
            case 15:
                StatisticClick("nostalgia");
                break;
            case 16:
                StatisticClick("blackWhite");
                break;
        }
    }

    /**
     * Called for a negative position; useFilterdBitmap is false there, so the source is shown.
     */
    private void refreshImageView() {
        if (useFilterdBitmap(selectedPosition) && filtedBitmap != null) {
            ivImage.setImage(filtedBitmap);
        } else {
            ivImage.setImage(sourceBitmap);
        }
    }

    /**
     * True for 1 up to size-1; with 17 entries that is 1 to 16, so 0 (original) and -1 select the
     * source.
     */
    private boolean useFilterdBitmap(int selectedPosition) {
        boolean ret = selectedPosition > 0
                && selectedPosition < filterList.size();
        return ret;
    }

    /**
     * ivCancel logs and tears down; ivOk only logs the event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCancel:
                StatisticClick("cancel");
                cancel();
                break;
            case R.id.ivOk:
                StatisticClick("save");
                break;
        }
    }

    /**
     * Every analytics event from this class goes under "PictureEditEvent" with key "filter".
     */
    private void StatisticClick(String tag) {
        StatisticsFacade.onEventWithKey(mActivity, "PictureEditEvent",
                "filter", tag);
    }

    /**
     * Thumbnails are freed and the strip view removed before the caller is told; mListener must be
     * set, and the filtered bitmap is recycled last.
     */
    public void cancel() {
        freearymap();
        mContentView.removeView(mView);
        mListener.onCancel();
        if (filtedBitmap != null) {
            filtedBitmap.recycle();
        }
    }

    /**
     * Walks from the end so each remove leaves the unvisited indexes in place; the adapter still
     * holds the same list object, now empty, so any rebind shows the placeholder.
     */
    void freearymap() {
        if (ary_bitmap != null) {
            for (int i = ary_bitmap.size() - 1; i >= 0; i--) {
                Bitmap bmp = ary_bitmap.get(i);
                if (bmp != null)
                    bmp.recycle();
                ary_bitmap.remove(i);
            }
            ary_bitmap = null;
        }
    }



    /**
     * Implemented by the caller for final results and by mml for results from the adjustment
     * panel.
     */
    public interface FilterListener {
        void onSave(Bitmap editedBitmap, int selectedPosition);

        void onCancel();
    }

    /**
     * onPreExecute and onProgressUpdate run on the UI thread and doInBackground on a worker, so
     * the shared list and the adapter are only touched on the UI thread.
     */
    class UpdateImage extends AsyncTask<Void, Integer, Integer> {
        private Context context;
        /**
         * Filled only by the worker thread and copied into ary_bitmap in one step on the UI
         * thread.
         */
        private ArrayList<Bitmap> built = new ArrayList<Bitmap>();

        UpdateImage(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Needs ary_bitmap non-null, so setbl must have been called with a list.
            ary_bitmap.clear();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Thumbnails are built in a separate list and copied into ary_bitmap on the UI
            // thread, so items bound meanwhile show the placeholder.
            for (int i = 0; i < filterList.size(); i++) {

                // One thumbnail per entry, in filterList order, so a thumbnail's index matches its
                // row.
                built.add(getSmb(bmpsmall, i));
            }
            // The value is not read; the call only moves the copy and the overlay hide onto the UI
            // thread.
            publishProgress(1);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

        }


        @Override
        protected void onProgressUpdate(Integer... progress) {

            // Appends after the clear in onPreExecute, so the list holds exactly one thumbnail per
            // filter entry.
            ary_bitmap.addAll(built);
            adapter.setImgList(filterList, ary_bitmap);
            adapter.notifyDataSetChanged();
            hideProgress();
        }


    }

    /**
     * Binds each filter row from the label list and the shared thumbnail list, and highlights the
     * outer selectedPosition.
     */
    public class FilterAdapter extends BaseRecyclerAdapter {
        private List<Pair<Integer, String>> filterList;
        private ArrayList<Bitmap> bitmaplist;

        /**
         * Replaces both lists the rows read from; a rebind is needed for the change to show.
         */
        public void setImgList(List<Pair<Integer, String>> filterList, ArrayList<Bitmap> bitmaplist) {
            this.filterList = filterList;
            this.bitmaplist = bitmaplist;
        }

        public FilterAdapter(List<Pair<Integer, String>> filterList, ArrayList<Bitmap> bl) {
            super(R.layout.view_filter_recycler_item);
            this.filterList = filterList;
            this.bitmaplist = bl;
        }


        /**
         * Uses the placeholder whenever the thumbnail list is missing or shorter than the
         * position; for example, at size 0 every row gets the placeholder.
         */
        @Override
        public void onBindViewData(BaseRecyclerAdapter.ViewHolder holder, int position) {
            int resId = filterList.get(position).first;
            String filterName = filterList.get(position).second;
            if (bitmaplist == null || bitmaplist.size() <= position) {
                holder.getImageView(R.id.image).setImageResource(R.drawable.sticker_store_load);

            } else {
                holder.getImageView(R.id.image).setImageBitmap(bitmaplist.get(position));
            }
            holder.getTextView(R.id.text).setText(filterName);
            // Backgrounds are reset on each bind because holders are reused, so a recycled row
            // would otherwise keep an old highlight.
            holder.getTextView(R.id.text).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.filter_text_bg_color));
            holder.getView(R.id.llviewitem).setBackgroundResource(R.color.transparent);
            if (selectedPosition == position) {
                holder.getTextView(R.id.text).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.primary_select_color));
                holder.getView(R.id.llviewitem).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.primary_select_color));
            }
        }

        @Override
        public int getItemCount() {
            return filterList.size();
        }
    }

    /**
     * A VISIBLE overlay is what makes onItemClick ignore taps.
     */
    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Called from the handler, the process callbacks and onProgressUpdate, all on the UI thread.
     */
    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }
}

/*
 * Runs a horizontal strip of picture effects. start() inflates the strip into the content
 * container, builds the entry list and wires a click handler. Entry 0 toggles a one-key beautify
 * pass on picUtil's edited bitmap, and entries 1 to 5 open an effectadjust view. Results come back
 * through processListener. It updates filteredBitmap, shows or hides the progress overlay, and
 * then either refreshes the GPUView preview or reports to FilterListener, as isSave decides.
 * setListener must be called before any click or cancel, because the callbacks call mListener
 * without null checks.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.util.PicUtil;
import com.priberex.common.widget.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜操作控制器
 */
public class PicEffect implements View.OnClickListener {

    /**
     * The constructor is private, so this factory is the only way in; chain setListener and then
     * start() before use.
     */
    public static PicEffect of(Bitmap sourceBitmap) {
        return new PicEffect(sourceBitmap);
    }

    /**
     * the source bitmap
     */
    private Bitmap sourceBitmap;

    /**
     * filtered bitmap
     */
    private Bitmap filteredBitmap;

    /**
     * the presenter used to process bitmap
     */
    private PicEditProcessor processor;

    /**
     * the image view used to preview
     */
    private GPUView ivImage;

    /**
     * the parent view that holds the filter list view
     */
    private ViewGroup mContentView;

    /**
     * the parent view, included all the edit tool bar
     */
    private ViewGroup mainView;

    /**
     * the container handed to the effect adjust view
     */
    private ViewGroup currentContainer;

    /**
     * the container shown again when an effect is chosen
     */
    private ViewGroup previewContainer;

    /**
     * Cast to LocalPicEditActivity in start() to reach the shared PicUtil, so any other Activity
     * type fails there.
     */
    private Activity mActivity;

    /**
     * edit view that is added to the content view
     */
    private View mView;

    /**
     * the listener to listen the result of this edit tool
     */
    private FilterListener mListener;

    /**
     * holds the edited bitmap and the edit state
     */
    private PicUtil picUtil;

    private RecyclerView mRecyclerView;

    /**
     * Index in this list is the adapter position and is also handed to FilterUnit; nameList is
     * filled in the same order, six entries each.
     */
    private List<Pair<Integer, String>> filterList = new ArrayList<>();

    private List<String> nameList = new ArrayList<String>(); //filter names

    private effectadjust effectAdjust;

    private EffectListener effectListener;

    /**
     * -1 means nothing highlighted; onSaveClicked treats it as "no filter used" because
     * useFilterdBitmap rejects it.
     */
    private int selectedPosition = -1;

    private RelativeLayout rlProgress;

    /**
     * Set only when entry 1 to 5 is clicked, and read by effectListener.onProcess to rebuild the
     * FilterUnit on each intensity change.
     */
    private int position;  //position为某个效果在recyclerview中的位置

    private PicEditUnit selectedUnit;

    /**
     * Picks the branch in onSuccess: true reports the result through mListener.onSave, false only
     * refreshes the preview.
     */
    private boolean isSave = false;

    private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener() {
        @Override
        public void doNothing() {
        }

        @Override
        public void onSuccess(Bitmap resultBitmap) {
            // A null or identical result leaves the previous filteredBitmap in place, so
            // refreshImageView still has something to show.
            if (resultBitmap != null && resultBitmap != filteredBitmap) {
                filteredBitmap = resultBitmap;
            }
            // The save path passes no edit unit and skips the preview refresh; the progress
            // overlay is hidden either way.
            if (isSave) mListener.onSave(resultBitmap, null);
            else refreshImageView();
            hideProgress();
        }

        @Override
        public void onFail() {
            hideProgress();
        }

        @Override
        public void onStartProcess() {
            showProgress();
        }
    };

    /**
     * Works as a toggle with beautifyBackup: 0 to 1 backs up and beautifies, 1 to 0 hands the
     * backup back.
     */
    private int beautifyFlag; //0表示原图，1表示一键美化滤镜,与beautifyBackup一起使用.

    private Bitmap beautifyBackup;

    private PicEffect(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    public PicEffect setListener(FilterListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Activity must be a LocalPicEditActivity; mvg must contain back, tvSave and tvshow views used
     * by the entry 0 branch.
     */
    public void start(
            Activity activity, ViewGroup contentView, GPUView imageView, RelativeLayout progressView,
            ViewGroup previewContainer, ViewGroup currentContainer, ViewGroup mvg) {
        this.mActivity = activity;
        this.mContentView = contentView;
        this.ivImage = imageView;
        this.rlProgress = progressView;
        this.currentContainer = currentContainer;
        this.previewContainer = previewContainer;
        this.mainView = mvg;
        beautifyFlag = 0;

        // Inflated without a parent, so layout params are supplied explicitly when adding it.
        mView = LayoutInflater.from(activity).inflate(R.layout.view_paster_bottom, null);
        // clean the container and added the edit tool view
        contentView.removeAllViews();
        contentView.addView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        picUtil = ((LocalPicEditActivity) activity).getApp();
        // -1 clears the operation selection; clicking entry 1 to 5 sets it to 1.
        picUtil.setOpsel(-1);

        init();

        processor = PicEditProcessor.newInstance().init(processListener, false);
    }

    private void init() {
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster);
        LinearLayoutManager linearLayoutManager = new SmoothLinearLayoutManager(mActivity);
        // 0 is LinearLayoutManager.HORIZONTAL.
        linearLayoutManager.setOrientation(0);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        initFilterArray();
        position = -1;
        effectListener = new EffectListener() {
            @Override
            public void onProcess(int intensity) {
                // Always processes picUtil.getBmpedit() rather than filteredBitmap, so moving the
                // slider from 40 to 60 gives a 60 pass on the base image and not 40 then 60.
                FilterUnit tempUnit = new FilterUnit(position, filterList, mActivity.getBaseContext());
                tempUnit.setparam1(intensity);
                selectedUnit = tempUnit;
                isSave = false;
                processor.doProcess(picUtil.getBmpedit(), selectedUnit);
            }

            @Override
            public void onSave(int pos, int intensity) {
                // Uses the pos supplied by the adjust view, not the stored position; isSave true
                // makes onSuccess forward the result to mListener.onSave.
                resetView();
                FilterUnit tempUnit = new FilterUnit(pos, filterList, mActivity.getBaseContext());
                tempUnit.setparam1(intensity);
                selectedUnit = tempUnit;
                isSave = true;
                processor.doProcess(picUtil.getBmpedit(), selectedUnit);
            }

            @Override
            public void onSaveBmp(Bitmap resultBitmap) {
                // The adjust view already produced the bitmap, so it is forwarded as-is with no
                // edit unit.
                resetView();
                if (resultBitmap != null) mListener.onSave(resultBitmap, null);
            }

            @Override
            public void onCancel() {
                // The listener is told first, then the strip highlight is cleared.
                mListener.onCancel();
                resetView();
            }
        };

        // The inner adapter reads the outer selectedPosition and beautifyFlag, which is why each
        // change is followed by notifyDataSetChanged.
        FilterAdapter mAdapter = new FilterAdapter(filterList, null);
        mAdapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                /*****************************防止连续点击********************************/
                if (rlProgress.getVisibility() == View.VISIBLE)
                    return;
                /*************************************************************************/
                selectedPosition = position;
                //如果currentContainer中添加的有view，那么先要把这些view给移除掉
                currentContainer.removeAllViews();
                // Any earlier adjust view is dropped and the preview container shown before
                // branching, so switching entries never stacks adjust views.
                currentContainer.setVisibility(View.GONE);
                previewContainer.setVisibility(View.VISIBLE);
                //统计出选中哪一个效果
                StatisticClick(position);

                // First click: flag 0 to 1, a backup is copied and the beautify result goes
                // straight to onSave. Second click: flag 1 to 0 and the backup is returned
                // unprocessed, restoring the pre-beautify image.
                if (0 == position) {//一键美化
                    if (beautifyFlag == 0) {
                        beautifyFlag = 1;
                        isSave = true;
                        // Copied as a mutable bitmap before processing starts, so the pre-beautify
                        // pixels survive whatever the processor returns.
                        beautifyBackup = picUtil.getBmpedit().copy(picUtil.getBmpedit().getConfig(), true);
                        processor.doProcess(picUtil.getBmpedit(), new BeautifyUnit());
                    } else {
                        beautifyFlag = 0;
                        mListener.onSave(beautifyBackup, null);
                    }
                    // Toggled in both branches, so picUtil's beautified state tracks beautifyFlag.
                    picUtil.toggleOneKeyBeautified();
                    picUtil.setOpsel(-1);
                    // 显示mainView中的返回和保存按钮.
                    mainView.findViewById(R.id.back).setVisibility(View.VISIBLE);
                    // Save stays INVISIBLE rather than GONE, which keeps its layout space while no
                    // edit exists.
                    mainView.findViewById(R.id.tvSave).setVisibility(
                            (picUtil.isEdited()) ? View.VISIBLE : View.INVISIBLE);
                    ((TextView)(mainView.findViewById(R.id.tvshow))).setText("");
                }
                else if (position >= 1 && position <= 5) {//加载效果调节界面
                    if (picUtil.getOpsel() != 1)
                        picUtil.setOpsel(1);
                    PicEffect.this.position = position;
                    // A fresh effectadjust per click; it shares effectListener, so its processing
                    // and saves route back through this class's processor.
                    effectAdjust = new effectadjust();
                    effectAdjust.setEffectListener(effectListener);
                    effectAdjust.start(mActivity, currentContainer, previewContainer, ivImage,
                            picUtil.getBmpedit(), mListener, position,mainView);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Clears the highlight only; filteredBitmap and selectedUnit are left untouched.
     */
    private void resetView() {
        selectedPosition = -1;
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void initFilterArray() {
        // Order is meaningful: index 0 is the beautify toggle, 1 to 5 open the adjust view, and
        // the same indexes drive StatisticClick and FilterUnit.
        filterList.add(new Pair<>(R.drawable.edit_auto, mActivity.getString(R.string.pic_edit_filter_onekeybeauty)));
        nameList.add("一键美化");

        filterList.add(new Pair<>(R.drawable.edit_hdr, mActivity.getString(R.string.pic_edit_filter_hdr)));
        nameList.add("HDR");

        filterList.add(new Pair<>(R.drawable.edit_beauty, mActivity.getString(R.string.pic_edit_filter_beautify)));
        nameList.add("beauty");

        filterList.add(new Pair<>(R.drawable.edit_planet_alpha, mActivity.getString(R.string.pic_edit_filter_star_a)));
        nameList.add("Tiny Planet");

        filterList.add(new Pair<>(R.drawable.edit_planet_beta, mActivity.getString(R.string.pic_edit_filter_star_b)));
        nameList.add("Half Planet");

        filterList.add(new Pair<>(R.drawable.edit_planet, mActivity.getString(R.string.pic_edit_filter_spin)));
        nameList.add("Spiral Galaxy");
    }

    /**
     * 统计点击了哪一个效果
     *
     * @param position 点击效果的位置
     */
    private void StatisticClick(int position) {
        // Positions outside 0 to 5 log nothing.
        switch (position) {
            case 0:
                StatisticClick("oneKey");
                break;
            case 1:
                StatisticClick("hdr");
                break;
            case 2:
                StatisticClick("beautify");
                break;
            case 3:
                StatisticClick("starA");
                break;
            case 4:
                StatisticClick("starB");
                break;
            case 5:
                StatisticClick("spin");
                break;
        }
    }

    /**
     * With no processed result yet, the preview keeps whatever it already shows.
     */
    private void refreshImageView() {
        if (filteredBitmap != null) {
            ivImage.setImage(filteredBitmap);
        }
    }

    /**
     * True only for 1 to size-1, that is 1 to 5 with six entries; 0 (beautify, saved directly) and
     * -1 (none) are excluded.
     */
    private boolean useFilterdBitmap(int position) {
        return position > 0 && position < filterList.size();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.ivCancel) {
            StatisticClick("cancel");
            cancel();

        } else if (i == R.id.ivOk) {
            StatisticClick("save");
            onSaveClicked();

        }
    }

    /**
     * 统计点击类型.
     */
    private void StatisticClick(String type) {
        // Every click is logged under the same event and key, only the type value differs.
        StatisticsFacade.onEventWithKey(mActivity, "PictureEditEvent", "effect", type);

    }

    /**
     * Removes the strip, notifies the listener, then recycles filteredBitmap, so no caller may use
     * that bitmap afterwards.
     */
    public void cancel() {
        mContentView.removeView(mView);
        mListener.onCancel();
        if (filteredBitmap != null) filteredBitmap.recycle();
    }

    private void onSaveClicked() {
        // Needs both a filter entry selected and a processed bitmap; otherwise it falls back to
        // cancel(), which also recycles filteredBitmap.
        if (useFilterdBitmap(selectedPosition) && filteredBitmap != null) {
            mListener.onSave(filteredBitmap, selectedUnit);
            mContentView.removeView(mView);
            if (nameList.size() > selectedPosition) {
            }
        } else {
            // 没有使用任何一个滤镜
            cancel();
        }
    }

    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    /**
     * 滤镜、美化等效果列表的ADAPTER.
     */
    public class FilterAdapter extends BaseRecyclerAdapter {
        private List<Pair<Integer, String>> filterList;
        private ArrayList<Bitmap> bitmaplist;

        /**
         * Leaves bitmaplist null; start's init uses the two-argument form with null, so bitmaplist
         * is never read in binding.
         */
        public FilterAdapter(List dates) {
            super(R.layout.view_common_recycler_item);
            this.filterList = dates;
        }

        public FilterAdapter(List dates, ArrayList<Bitmap> bitmaplist) {
            super(R.layout.view_common_recycler_item);
            this.filterList = dates;
            this.bitmaplist = bitmaplist;
        }

        @Override
        public void onBindViewData(ViewHolder holder, final int position) {
           // filterList here is the constructor's list, which init passes as the outer filterList,
           // so counts match.
           int imageResId = filterList.get(position).first;
            String name = filterList.get(position).second;

            holder.getImageView(R.id.image).setImageResource(imageResId);
            holder.getTextView(R.id.text).setText(name);

            // setSelected on both views lets their state-list drawables and colours mark the
            // chosen entry.
            if (selectedPosition == position) {
                holder.getImageView(R.id.image).setSelected(true);
                holder.getTextView(R.id.text).setSelected(true);
            } else {
                holder.getImageView(R.id.image).setSelected(false);
                holder.getTextView(R.id.text).setSelected(false);
            }

            // Overrides the check above: after the second click on entry 0, selectedPosition is 0
            // but beautifyFlag is 0, so it shows unselected.
            if (position == 0 && beautifyFlag == 0) {
                holder.getImageView(R.id.image).setSelected(false);
                holder.getTextView(R.id.text).setSelected(false);
            }
        }

        @Override
        public int getItemCount() {
            return filterList.size();
        }
    }

    /**
     * Receives final results; editUnit is null for beautify, slider saves and onSaveBmp, and
     * selectedUnit only from onSaveClicked.
     */
    public interface FilterListener {
        void onSave(Bitmap bitmap, PicEditUnit editUnit);

        void onCancel();
    }

    /**
     * Contract the effectadjust view drives: onProcess previews an intensity, onSave commits,
     * onSaveBmp delivers a finished bitmap, onCancel backs out.
     */
    public interface EffectListener {
        void onProcess(int intensity);

        // filterType 为滤镜在列表中的位置，intensity为滤镜强度
        void onSave(int filterType, int intensity);

        void onSaveBmp(Bitmap bitmap);

        void onCancel();
    }
}

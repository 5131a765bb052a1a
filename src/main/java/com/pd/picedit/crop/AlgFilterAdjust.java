/*
 * Shows a slider panel for tuning the strength of one GPU filter on a bitmap in a GPUView, then
 * returns the outcome through a listener. start stores the views, bitmap, filter and listener,
 * hides the title's back and save buttons, and calls init. init inflates the panel, binds the
 * filter to an adjuster and swaps the tab bar for the slider. Slider moves re-adjust the filter
 * and redraw; cancel or save restores the title, clears the panel and shows the tabs again.
 */
package com.pd.picedit.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.picedit.GPUView;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.PicUtil;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class AlgFilterAdjust implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private GPUView gpuView;
    private PicAlgFilter.AlgFilterListener filterListener;
    private Bitmap editbmp;
    private Activity mActivity;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private GPUImageFilter mFilter;
    private PicUtil gcapp;

    private View vchild;
    private SeekBar adjustSeekBar;
    private ViewGroup mSeekbarVG;
    private ViewGroup mTabVG;
    private ViewGroup mTitleVG;
    private int mCurrentProgress;


    public void start(Activity activity, final ViewGroup mSeekBarVG, final ViewGroup tabVG, GPUView imgview, Bitmap bmp, PicAlgFilter.AlgFilterListener listener, GPUImageFilter filter, ViewGroup titlevg) {
        mSeekbarVG = mSeekBarVG;
        gpuView = imgview;
        editbmp = bmp;
        mActivity = activity;
        mTabVG = tabVG;
        filterListener = listener;
        mFilter = filter;
        mTitleVG = titlevg;
        // The cast makes start throw a ClassCastException unless the activity is a
        // LocalPicEditActivity.
        gcapp = ((LocalPicEditActivity)mActivity).getApp();
        mTitleVG.findViewById(R.id.back).setVisibility(View.INVISIBLE);
        mTitleVG.findViewById(R.id.tvSave).setVisibility(View.INVISIBLE);
        init();
    }


    public void init() {
        vchild = mActivity.getLayoutInflater().inflate(R.layout.adjustview, null);
        mSeekbarVG.addView(vchild);
        vchild.findViewById(R.id.adjust_cal).setOnClickListener(this);
        vchild.findViewById(R.id.adjust_save).setOnClickListener(this);
        adjustSeekBar = (SeekBar) vchild.findViewById(R.id.adjust_seekbar);

        // The slider starts at full, 100 of 100, before the change listener is attached, so this
        // initial value triggers no adjust call.
        adjustSeekBar.setProgress(100);
        adjustSeekBar.setMax(100);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);

        gpuView.setFilter(mFilter);
        gpuView.setImage(editbmp);

        adjustSeekBar.setOnSeekBarChangeListener(this);
        mSeekbarVG.setVisibility(View.VISIBLE);
        mTabVG.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.adjust_cal) {
            resetTitle();
            // Cancel sets the adjuster back to 100, the slider's starting value, before notifying
            // the listener.
            mFilterAdjuster.adjust(100, 0);
            filterListener.onCancel();
        }
        if (id == R.id.adjust_save) {
            // This runs before resetTitle, which reads gcapp.isEdited() to choose whether the save
            // button shows.
            gcapp.setAdjusted();
            resetTitle();
            filterListener.onSave(gpuView.getbmp(editbmp));
        }
        // This runs on every click of either button and discards the inflated panel, so a later
        // init adds one fresh copy.
        mSeekbarVG.removeAllViews();
        mSeekbarVG.setVisibility(View.GONE);
        mTabVG.setVisibility(View.VISIBLE);
    }


    private void resetTitle() {
        mTitleVG.findViewById(R.id.back).setVisibility(View.VISIBLE);
        mTitleVG.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.e("onProgressChanged: ", "----"+progress);
        mCurrentProgress = progress;
        // Every progress change, from the user or not, reapplies the strength; requestRender then
        // redraws the view with it.
        mFilterAdjuster.adjust(progress, 0);
        gpuView.requestRender();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

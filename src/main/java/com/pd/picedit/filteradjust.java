/*
 * Shows an adjustment panel for one ready-made GPU filter. The caller passes the filter and bitmap
 * to start, which records them, builds the panel through Init and titles it by filterType. Init
 * wraps the filter in a FilterAdjuster, renders it over the bitmap and sets the bar to 100. Each
 * bar change re-adjusts the filter, re-renders and updates the label. The cancel or save button
 * reports to the FilterListener, then empties the panel and restores the previous one.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.PicUtil;
import com.pd.util.filter.GPUImageFilterAlpha;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

public class filteradjust implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
    private GPUImageBrightnessFilter brightfilter;
    private GPUImageFilter gf;
    private GPUImageContrastFilter cmpfilter;
    private GPUImageSaturationFilter saturationfilter;
    private GPUImageSharpenFilter sharpfilter;
    private GPUImageFilterAlpha gfa;
    private ViewGroup vgcur,vgpre,mvg;
    private GPUView gpuView;
    private Activity mActivity;
    private View vchild;
    private SeekBar adjustSeekBar;
    private PicFilter.FilterListener filterListener;
    private TextView textView;

    private Bitmap editbmp;
    private PicUtil gcapp;
    private int filterflag=-1;
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

    /**
     * Last value seen by onProgressChanged and passed to onSave; it stays 0 until the bar changes,
     * because the initial setProgress(100) runs before the listener is attached.
     */
    private int mCurrentProgress;
    /**
     * Init runs before the title is set, so every field must be stored first, and mActivity must
     * be a LocalPicEditActivity for the cast. A filterType from 1 to 16 picks a title string, and
     * any other value leaves the title empty.
     */
    public void start(Activity mActivity, ViewGroup vgcur,
                      ViewGroup vgpre, GPUView gpuView, Bitmap editbmp, PicFilter.FilterListener filterListener, GPUImageFilter mFilter, ViewGroup mvg, int filterType)
    {
        this.vgcur = vgcur;
        this.gpuView = gpuView;
        this.editbmp = editbmp;
        this.mActivity = mActivity;
        this.vgpre = vgpre;
        this.filterListener = filterListener;
        this.filterflag = -1;
        this.mFilter=mFilter;
        this.mvg=mvg;
        gcapp=((LocalPicEditActivity) mActivity).getApp();
        Init();
        mvg.findViewById(R.id.back).setVisibility(View.INVISIBLE);
        mvg.findViewById(R.id.tvSave).setVisibility(View.INVISIBLE);
        TextView tvShow=(TextView)mvg.findViewById(R.id.tvshow);
        tvShow.setText("");
        switch (filterType){
            case 1:
                tvShow.setText(R.string.pic_edit_filter_grace);
                break;
            case 2:
                tvShow.setText(R.string.pic_edit_filter_cloud);
                break;
            case 3:
                tvShow.setText(R.string.pic_edit_filter_startrek);
                break;
            case 4:
                tvShow.setText(R.string.pic_edit_filter_sierra);
                break;
            case 5:
                tvShow.setText(R.string.pic_edit_filter_holo);
                break;
            case 6:
                tvShow.setText(R.string.pic_edit_filter_rise);
                break;
            case 7:
                tvShow.setText(R.string.pic_edit_filter_reminiscence);
                break;
            case 8:
                tvShow.setText(R.string.pic_edit_filter_walden);
                break;
            case 9:
                tvShow.setText(R.string.pic_edit_filter_shine);
                break;
            case 10:
                tvShow.setText(R.string.pic_edit_filter_sutro);
                break;
            case 11:
                tvShow.setText(R.string.pic_edit_filter_early);
                break;
            case 12:
                tvShow.setText(R.string.pic_edit_filter_vintage);
                break;
            case 13:
                tvShow.setText(R.string.pic_edit_filter_sakura);
                break;
            case 14:
                tvShow.setText(R.string.pic_edit_filter_orange);
                break;
            case 15:
                tvShow.setText(R.string.pic_edit_filter_literature);
                break;
            case 16:
                tvShow.setText(R.string.pic_edit_filter_black);
                break;
        }
    }

    /**
     * Linear map from 0..maxProgress onto start..end; for example start 0.2, end 1, progress 50
     * and maxProgress 100 give 0.6.
     */
    public float getRange(float start, float end, int progress, float maxProgress)
    {
        return progress * 1.0F * (end - start) / maxProgress + start;
    }

    public void Init()
    {
        this.vchild = this.mActivity.getLayoutInflater().inflate(R.layout.adjustview, null);
        this.vgcur.addView(this.vchild);
       ((ImageButton)this.vchild.findViewById(R.id.adjust_cal)).setOnClickListener(this);
       ((ImageButton)this.vchild.findViewById(R.id.adjust_save)).setOnClickListener(this);

        textView=(TextView)this.vchild.findViewById(R.id.seekbarrecord);
        this.adjustSeekBar = ((SeekBar)this.vchild.findViewById(R.id.adjust_seekbar));
        // The bar starts at full strength, 100; the listener is set only at the end of Init, so
        // this fires no onProgressChanged.
        this.adjustSeekBar.setProgress(100);
        adjustSeekBar.setMax(100);
        // The adjuster drives the same filter object the GPUView renders, so adjusting it and
        // calling requestRender updates the preview.
        this.mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(this.mFilter);
        this.gpuView.setFilter(this.mFilter);
        this.gpuView.setImage(this.editbmp);
        textView.setText("100");
        this.adjustSeekBar.setOnSeekBarChangeListener(this);
        this.vgcur.setVisibility(View.VISIBLE);
        this.vgpre.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.adjust_cal:
                resetTitle();
                // Cancel returns the passed-in filter to strength 100 before notifying the
                // listener.
                this.mFilterAdjuster.adjust(100, 0);
                this.filterListener.onCancel();
                break;
            case R.id.adjust_save:
                gcapp.setAdjusted();
                resetTitle();
                // Save renders the bitmap through the GPUView with the current filter and hands it
                // over with the last tracked progress.
                this.filterListener.onSave(this.gpuView.getbmp(this.editbmp), this.mCurrentProgress);
        }

        // Runs after either button, since the switch does not return; it clears the selected
        // operation and name, empties the panel and shows vgpre again.
        gcapp.setOpsel(-1);
        gcapp.setname(" ");
        this.vgcur.removeAllViews();
        this.vgcur.setVisibility(View.GONE);
        this.vgpre.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes the title changes made in start; tvSave reappears only when the app reports the image
     * as edited.
     */
    private void resetTitle() {
        mvg.findViewById(R.id.back).setVisibility(View.VISIBLE);
        mvg.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
        ((TextView)mvg.findViewById(R.id.tvshow)).setText("");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The adjuster is set in Init, so this guard only skips changes that arrive before Init
        // has run. Each change records the value, adjusts the filter, re-renders and shows the
        // value padded with spaces in the label.
        if (mFilterAdjuster != null) {
            Log.d("onProgressChanged: ", "----" + progress);
            this.mCurrentProgress=progress;
            this.mFilterAdjuster.adjust(progress, 0);
            this.gpuView.requestRender();
            textView.setText(" " + progress + " ");
        }
    }

    @Override
    public void	onStartTrackingTouch(SeekBar seekBar){

    }

    @Override
    public void	onStopTrackingTouch(SeekBar seekBar) {

    }
}

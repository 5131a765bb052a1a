/*
 * Shows a slider panel that previews one GPU adjustment (contrast, saturation, brightness or
 * sharpen) live on a GPUView. PicTool calls start, which inflates the panel into the current
 * container and hides the previous one, and then setFilter to pick the mode. Slider moves go
 * through disjust to the filter adjuster and a re-render. The buttons close the panel and either
 * cancel or report the mapped value through ToolListener.onSave.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.util.GPUImageFilterTools;
import com.pd.util.PicUtil;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

/**
 * gpuview上进行图像操作
 *
 */
public class ToolAdjust implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Activity mActivity;
	private ViewGroup vgcur, vgpre,mvg;
	private GPUView gpuView;
	private SeekBar adjustSeekBar;
    private TextView mProgressTV;
	private int procur;
	private PicTool.FilterListener filterListener;
	private PicTool.ToolListener toolListener;
	private PicUtil gcapp;
	/**
	 * -1 until setFilter recognises a filter type; selects the value range and the label format.
	 */
	private int filterflag = -1;
	private GPUImageBrightnessFilter brightfilter;
	private GPUImageContrastFilter cmpfilter;
	private GPUImageSaturationFilter saturationfilter;
	private GPUImageSharpenFilter sharpfilter;

	/**
	 * Value range for the chosen mode, read by getRange at save time.
	 */
	private float minv, maxv, ppro;
	private Bitmap editbmp;
	private View vchild;

	private GPUImageFilter mFilter;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;


	private int rd;
	/**
	 * filterflag is reset so a reused instance starts with no mode; the cast requires the host to
	 * be a LocalPicEditActivity.
	 */
	public void start(Activity acty, ViewGroup vgcurchild, ViewGroup vgprent,
			GPUView imageView,Bitmap editbmp,PicTool.FilterListener listener,PicTool.ToolListener ol,ViewGroup mvg) {
		vgcur = vgcurchild;
		gpuView = imageView;
		this.editbmp = editbmp;
		mActivity = acty;
		vgpre = vgprent;
		filterListener = listener;
		toolListener = ol;
		this.mvg = mvg;
		filterflag = -1;
		gcapp = ((LocalPicEditActivity) mActivity).getApp();
		Init();

	}

	/**
	 * The passed filter only chooses the tool; a fresh filter of the same type is built and used
	 * instead. The flags are contrast 0, saturation 1, brightness 2, sharpen 3. Call only after start, since the seek bar comes
	 * from Init.
	 */
	public void setFilter(GPUImageFilter filter) {
		mFilter = filter;
		if (mFilter instanceof GPUImageContrastFilter) {
			cmpfilter = new GPUImageContrastFilter();
			filterflag = 0;
		}
		if (mFilter instanceof GPUImageSaturationFilter) {
			saturationfilter = new GPUImageSaturationFilter(1.0f);
			filterflag = 1;
		}
		if (mFilter instanceof GPUImageBrightnessFilter) {
			brightfilter = new GPUImageBrightnessFilter(0.0f);
			filterflag = 2;
		}
		if (mFilter instanceof GPUImageSharpenFilter) {
			sharpfilter = new GPUImageSharpenFilter();
			filterflag = 3;
		}
		// The seek bar moves before adjustf runs, so the disjust fired by that move still uses the
		// previous adjuster (none on a fresh instance). That is why disjust is called again after
		// adjustf, applying the start value: 0 for sharpen, 50 otherwise.
		if (filterflag == 3)
			adjustSeekBar.setProgress(0);
		else
			adjustSeekBar.setProgress(50);
		adjustSeekBar.setMax(100);
		adjustf(0, filterflag);
		if (filterflag == 3)
			disjust(0);
		else
			disjust(50);

	}

	/**
	 * Points mFilter at the fresh filter for the flag, sets the range and installs a new adjuster
	 * and the filter on the view; with flag -1 no case matches and the caller's filter is used as
	 * is. per is not read.
	 */
	void adjustf(int per, int filterflag) {
		switch (filterflag) {
		case 0:
			minv = 0.8f;
			maxv = 1.2f;
			ppro = 200.0f;
			mFilter = cmpfilter;
			break;
		case 1:
			minv = 0;
			maxv = 2.0f;
			ppro = 200.0f;
			mFilter = saturationfilter;
			break;
		case 2:
			minv = -0.1f;
			maxv = 0.1f;
			ppro = 200.0f;
			mFilter = brightfilter;
			break;
		case 3:
			minv = 0;
			maxv = 2.0f;
			ppro = 100.0f;
			mFilter = sharpfilter;
			break;
		}
		mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
		gpuView.setFilter(mFilter);
	}

	/**
	 * Linear map of cur over ppr onto min to max: contrast (0.8 to 1.2) at 50 of 100 gives 1.0,
	 * and brightness (-0.1 to 0.1) at 50 gives 0.0.
	 */
	public float getRange(float min, float max, int cur, float ppr) {
		return (max - min) * 1.0f * (cur) / ppr + min;
	}
	
	/**
	 * Progress is set to 100 before the listener is attached, so no callback fires here; the panel
	 * becomes visible and the previous container is hidden.
	 */
	public void Init() {
		vchild = mActivity
				.getLayoutInflater()
				.inflate(
						R.layout.adjustview, null);
		vgcur.addView(vchild);
		ImageButton btn = null;
		btn = (ImageButton) vchild.findViewById(R.id.adjust_cal);
		btn.setOnClickListener(this);
		btn = (ImageButton) vchild.findViewById(R.id.adjust_save);
		btn.setOnClickListener(this);
        mProgressTV = (TextView) vchild.findViewById(R.id.seekbarrecord);
		adjustSeekBar = (SeekBar) vchild.findViewById(R.id.adjust_seekbar);
		adjustSeekBar.setProgress(100);
		procur = 100;
        mProgressTV.setText("0");
    	adjustSeekBar.setMax(100);
		adjustSeekBar.setOnSeekBarChangeListener(this);
		vgcur.setVisibility(View.VISIBLE);
		vgpre.setVisibility(View.INVISIBLE);
	}

	/**
	 * Both buttons remove the panel and restore the previous container. Cancel notifies both the
	 * FilterListener and the ToolListener. Save marks the picture adjusted and passes the slider
	 * value mapped with 100 as the divisor, so saturation at 75 gives 1.5.
	 */
	@Override
	public void onClick(View v) {
		vgpre.setVisibility(View.VISIBLE);
		vgcur.removeAllViews();
		vgcur.setVisibility(View.GONE);
		gcapp.setname(" ");
		int id = v.getId();
		if (id == R.id.adjust_cal) {//取消 不改变bitmap
			resetTitle();
			filterListener.onCancel();
			toolListener.onCancel();
		} else if (id == R.id.adjust_save) {//保存
			gcapp.setAdjusted();
			resetTitle();
			int pro = adjustSeekBar.getProgress();
			toolListener.onSave(0, getRange(minv, maxv, pro, 100));
		}
	}
	   private void resetTitle() {
			mvg.findViewById(R.id.back).setVisibility(View.VISIBLE);
			mvg.findViewById(R.id.tvSave).setVisibility(
					!gcapp.isEdited() ? View.INVISIBLE:View.VISIBLE);
			((TextView) mvg.findViewById(R.id.tvshow)).setText("");
	   }

	Bitmap getFilterBitmap() {
		return gpuView.getbmp();
	}

	/**
	 * The label shows progress as -100 to 100 around the midpoint (0 gives -100, 50 gives 0, 100
	 * gives 100), but sharpen shows the raw progress. A render is requested even when no adjuster
	 * exists yet.
	 */
	public void disjust(int procur) {

		if (mFilterAdjuster != null) {
			this.procur = procur;
			mFilterAdjuster.adjust(procur, 100);
		}
		gpuView.requestRender();
		mProgressTV.setText(" " + (procur * 2 - 100));
		if(filterflag == 3)
			mProgressTV.setText(" " + procur);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Also fires for setProgress calls made in code, not only for user drags.
		disjust(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}

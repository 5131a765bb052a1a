/*
 * Drives the picture-edit tool strip, a horizontal list of six tools working on the current edit
 * bitmap held by PicUtil. Callers build it with of, attach a FilterListener and then call start,
 * which inflates the strip into the content view and creates the processor. Rotate is applied at
 * once and crop hands control to PicCropper. The four adjust tools open a ToolAdjust panel whose
 * save comes back through the ToolListener and is applied as a FilterUnit. Processor successes and
 * failures are passed on to the FilterListener, and resetView clears the highlighted tool after
 * each crop or adjust step.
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
import com.pd.picedit.crop.MonitoredActivity;
import com.pd.picedit.crop.PicCropper;
import com.pd.util.PicUtil;
import com.priberex.common.widget.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

public class PicTool implements View.OnClickListener {

	/**
	 * Receives the outcome: onSave gets the processed bitmap, with a null unit when it comes from
	 * the processor, and onCancel fires when a step fails or the tool is dismissed.
	 */
	public static interface FilterListener {
		void onSave(Bitmap bitmap, PicEditUnit unit);

		void onCancel();
	}
	/**
	 * Contract between ToolAdjust and this class: ToolAdjust calls onSave with the mapped slider
	 * value as d and 0 as p, or calls onCancel; onProcess is left empty here.
	 */
	public static interface ToolListener {
		void onProcess(int v);
		void onSave(int p, float d);
		void onCancel();
	}

	private FilterListener mListener;

	private Activity mActivity;
	/**
	 * Icon resource and label per tool, where the list index is the position the click handler
	 * switches on (0 rotate, 1 crop, 2 to 5 adjust), so initFilterArray must add them in that
	 * order.
	 */
	private List<Pair<Integer, String>> filterList = new ArrayList<Pair<Integer, String>>();
	private List<String> nameList = new ArrayList<String>();
	private Bitmap sourceBitmap;
	private ViewGroup mvg, vg_cur, vg_pre;
	private ToolAdjust fadjust;

	private ViewGroup mContentView;
	private View mView;
	private RecyclerView mRecyclerView;
	private GPUView ivImage;
	private ArrayList<Bitmap> ary_bitmap;
	/**
	 * -1 means no tool is selected; set on item click, read by the adapter for the highlight and
	 * by FilterUnit as the tool index, and reset by resetView.
	 */
	private int selectedPosition = -1;
	private RelativeLayout rlProgress;
	private PicUtil gcapp;
	private PicEditProcessor processor;
	private PicEditUnit selectedUnit;

	private PicCropper crop;
	private Bitmap filtedBitmap;
	private ToolListener mtl;
	private Bitmap bmpsmall;

	public static PicTool of(Bitmap source) {
		PicTool instance = new PicTool(source);
		return instance;
	}

	private PicTool(Bitmap source) {
		sourceBitmap = source;
	}

	public PicTool setListener(FilterListener listener) {
		this.mListener = listener;
		return this;
	}

	/**
	 * Handles callbacks from every processor call made here: shows the progress overlay when work
	 * starts and hides it before the FilterListener hears of success or failure.
	 */
	private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener() {
		
		@Override
		public void onSuccess(Bitmap bitmap) {
			hideProgress();
			mListener.onSave(bitmap, null);
		}
		
		@Override
		public void onStartProcess() {
			showProgress();
		}
		
		@Override
		public void onFail() {
			hideProgress();
			mListener.onCancel();
		}

		@Override
		public void doNothing() {
		}
	};
	/**
	 * Opens the cropper on the current edit bitmap at scale 1 inside mvg; the cast requires the
	 * host activity to be a MonitoredActivity. On save the reported rectangle is applied as a
	 * CropUnit, an IllegalArgumentException from that call is reported as a failure, and both save
	 * and cancel clear the selection.
	 */
	private void cropPic() {
		crop =PicCropper.of(gcapp.getBmpedit()).scale(1)
				.setListener(new PicCropper.CropListener() {
					@Override
					public void onSave(int x, int y, int width,
							int height) {
						try {
							processor
									.doProcess(gcapp.getBmpedit(), new CropUnit(x, y, width, height));
						} catch (IllegalArgumentException e) {
							processListener.onFail();
						}
						resetView();
					}

					@Override
					public void onCancel() {
						resetView();
					}
				}).start((MonitoredActivity) mActivity, mvg,gcapp);
	}

	/**
	 * Must run once before any tool is used. init builds the list before the processor exists,
	 * which works because the processor is only used later, from click callbacks.
	 */
	public void start(Activity activity, ViewGroup viewgroup,
			ViewGroup contentView, GPUView imageView, RelativeLayout progress,
			ViewGroup vgpre, ViewGroup cur) {
		mActivity = activity;
		mContentView = contentView;
		ivImage = imageView;
		mvg = viewgroup;
		rlProgress = progress;
		vg_cur = cur;
		vg_pre = vgpre;
		mView = LayoutInflater.from(activity).inflate(
				R.layout.view_paster_bottom, null);
		mContentView.removeAllViews();
		mContentView.addView(mView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		init();

		processor = PicEditProcessor.newInstance().init(processListener, false);
	}
	/**
	 * flag true enters title mode: back and save are hidden and str is shown. flag false restores
	 * the normal bar: back is shown, save is shown only once the picture has been edited, and the
	 * title is cleared.
	 */
	private void resetTitle(String str, boolean flag) {
		mvg.findViewById(R.id.back).setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
		mvg.findViewById(R.id.tvSave).setVisibility(
				(gcapp.isEdited() && !flag) ? View.VISIBLE : View.INVISIBLE);

		((TextView) mvg.findViewById(R.id.tvshow)).setText(flag ? str : "");
	}

	/**
	 * The cast requires the host to be a LocalPicEditActivity; the image view is switched to the
	 * unfiltered edit bitmap before the list is built.
	 */
	private void init() {
		mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster);

		LinearLayoutManager layoutManager = new SmoothLinearLayoutManager(mActivity);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(layoutManager);

		gcapp = ((LocalPicEditActivity) mActivity).getApp();
		ivImage.showUnfiltered();
		ivImage.setImage(gcapp.getBmpedit());
		initFilterArray();
		// On save, the slider value d becomes a FilterUnit for the selected tool index and is
		// applied to the edit bitmap; addCount gets the index plus 8, so contrast at 3 passes 11,
		// while rotate passes 8 directly.
		mtl = new ToolListener() {
			
			@Override
			public void onSave(int p, float d) {
				selectedUnit = new FilterUnit(selectedPosition, filterList, d, mActivity.getBaseContext());
				processor.doProcess(gcapp.getBmpedit(), selectedUnit);
				gcapp.addCount(selectedPosition + 8);
				resetView();
			}
			
			@Override
			public void onProcess(int v) {
			}
			
			@Override
			public void onCancel() {
				resetView();
			}
		};
		final FilterAdapter adapter = new FilterAdapter(filterList, ary_bitmap);
		adapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (filterList == null || position > filterList.size()) {
					return;
				}

				selectedPosition = position;
				vg_cur.removeAllViews();
				vg_cur.setVisibility(View.GONE);
				vg_pre.setVisibility(View.VISIBLE);
				StatisticClick(position);
				// A new ToolAdjust per click. For positions above 1 it is started, inflating its
				// panel into vg_cur, before setFilter runs below, because setFilter uses the seek
				// bar that start creates.
				fadjust = new ToolAdjust();
				if (position > 1) {
					fadjust.start(mActivity, vg_cur, vg_pre, ivImage,
							 sourceBitmap, mListener, mtl,
							mvg);
				}

				// Rotate is applied to the edit bitmap at once, with no panel.
				if (position == 0) {// rotate
					gcapp.addCount(8);
					processor.doProcess(gcapp.getBmpedit(), new RotateUnit());
					gcapp.incrementRotateCount();
					resetTitle(null, false);
				} else if (position == 1) {// crop
					cropPic();
					resetTitle(null, false);
				} else if (position == 2) {// bright
					// Each adjust tool stores its name in PicUtil, switches the bar to title mode
					// and passes a filter whose type alone picks the ToolAdjust mode.
					gcapp.setname(mActivity.getString(R.string.adj_light));
					resetTitle(mActivity.getString(R.string.adj_light), true);
					fadjust.setFilter(new GPUImageBrightnessFilter(0.0f));
				} else if (position == 3) {// contrast
					gcapp.setname(mActivity.getString(R.string.adj_cmp));
					resetTitle(mActivity.getString(R.string.adj_cmp), true);
					fadjust.setFilter(new GPUImageContrastFilter(0.0f));
				} else if (position == 4) {// saturation
					gcapp.setname(mActivity.getString(R.string.adj_hue));
					resetTitle(mActivity.getString(R.string.adj_hue), true);
					fadjust.setFilter(new GPUImageSaturationFilter(0.0f));
				} else if (position == 5) {// sharpen
					gcapp.setname(mActivity.getString(R.string.adj_sharp));
					resetTitle(mActivity.getString(R.string.adj_sharp), true);
					fadjust.setFilter(new GPUImageSharpenFilter(0.0f));
				}
				// Rebinds every item so the new selectedPosition is reflected in the highlight.
				adapter.notifyDataSetChanged();

			}
		});
		mRecyclerView.setAdapter(adapter);

	}

	/**
	 * Called once from init; calling it again would append a second set of entries to both lists.
	 */
	private void initFilterArray() {

		filterList.add(new Pair<Integer, String>(R.drawable.photo_edit_rotate,
				mActivity.getString(R.string.pic_edit_rotate)));

		nameList.add(mActivity.getString(R.string.pic_edit_rotate));
		filterList.add(new Pair<Integer, String>(R.drawable.edit_crop,
				mActivity.getString(R.string.pic_edit_clip)));
		nameList.add(mActivity.getString(R.string.pic_edit_clip));
		filterList.add(new Pair<Integer, String>(R.drawable.edit_luminance,
				mActivity.getString(R.string.adj_light)));
		nameList.add(mActivity.getString(R.string.adj_light));
		filterList.add(new Pair<Integer, String>(R.drawable.edit_contrast,
				mActivity.getString(R.string.adj_cmp)));
		nameList.add(mActivity.getString(R.string.adj_cmp));
		filterList.add(new Pair<Integer, String>(R.drawable.edit_saturability,
				mActivity.getString(R.string.adj_hue)));
		nameList.add(mActivity.getString(R.string.adj_hue));
		filterList.add(new Pair<Integer, String>(R.drawable.edit_acutance,
				mActivity.getString(R.string.adj_sharp)));
		nameList.add(mActivity.getString(R.string.adj_sharp));

	}

	/**
	 * Inner class so onBindViewData can read the outer selectedPosition. The selected state is
	 * cleared explicitly on the other items because view holders are reused between positions.
	 */
	public class FilterAdapter extends BaseRecyclerAdapter {

		private List<Pair<Integer, String>> filterList;
		private ArrayList<Bitmap> bitmaplist;

		public FilterAdapter(List<Pair<Integer, String>> filterList) {
			super(R.layout.view_common_recycler_item);
			this.filterList = filterList;
		}

		public FilterAdapter(List<Pair<Integer, String>> filterList,
				ArrayList<Bitmap> bitmaplist) {
			super(R.layout.view_common_recycler_item);
			this.filterList = filterList;
			this.bitmaplist = bitmaplist;
		}

		@Override
		public void onBindViewData(BaseRecyclerAdapter.ViewHolder viewHolder, int position) {
			int imageResId = filterList.get(position).first;
			String text = filterList.get(position).second;
			viewHolder.getImageView(R.id.image).setImageResource(
					imageResId);
			viewHolder.getTextView(R.id.text).setText(text);
			if (selectedPosition == position) {
				// the rotate item is never shown as selected
				if(selectedPosition == 0){
				}else{
				viewHolder.getImageView(R.id.image).setSelected(true);
				viewHolder.getTextView(R.id.text).setSelected(true);
				}
			} else {
				viewHolder.getImageView(R.id.image).setSelected(false);
				viewHolder.getTextView(R.id.text).setSelected(false);
			}
		}

		@Override
		public int getItemCount() {
			return filterList.size();
		}

	}

	/**
	 * Maps a tool position to its analytics event name; positions outside 0 to 5 send nothing.
	 */
	private void StatisticClick(int position) {
		switch (position) {
		case 0:
			StatisticClick("rotate");
			break;
		case 1:
				StatisticClick("cut");
			break;
		case 2:
			StatisticClick("brightness");
			break;
		case 3:
			StatisticClick("contrast");
			break;
		case 4:
			StatisticClick("saturation");
			break;
		case 5:
			StatisticClick("sharpen");
			break;
		default:
			break;
		}
	}


	private void refreshImageView() {
		if (useFilterdBitmap(selectedPosition) && filtedBitmap != null) {

			ivImage.setImage(filtedBitmap);
			sourceBitmap = filtedBitmap;
		} else {
			ivImage.setImage(sourceBitmap);
		}
	}

	/**
	 * True only when a tool is selected and its index lies within the list, so the -1 left by
	 * resetView yields false.
	 */
	private boolean useFilterdBitmap(int position) {
		if (position < 0 || position >= filterList.size()) {
			return false;
		}
		return true;
	}

	/**
	 * Cancel and OK each log an event and then cancel or save; clicks from any other view are
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivCancel) {
			StatisticClick("cancel");
			cancel();
		} else if (id == R.id.ivOk) {
			StatisticClick("save");
			onSaveClicked();
		}
	}

	/**
	 * All events share one event key and the tool category; only the value differs.
	 */
	private void StatisticClick(String ename) {
		StatisticsFacade.onEventWithKey(mActivity, "PictureEditEvent", "tool",
				ename);
	}

	/**
	 * Removes the strip, tells the listener, and recycles filtedBitmap when present, so that
	 * bitmap must not be used afterwards.
	 */
	public void cancel() {
		mContentView.removeView(mView);
		mListener.onCancel();
		if (filtedBitmap != null) {
			filtedBitmap.recycle();
		}
	}

	/**
	 * -1 makes useFilterdBitmap false and removes the highlight once the adapter rebinds.
	 */
	private void resetView() {
		selectedPosition = -1;

		mRecyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Hands over filtedBitmap with the last chosen unit only when a tool is selected and a
	 * filtered bitmap exists; otherwise it falls back to cancel.
	 */
	private void onSaveClicked() {
		if (useFilterdBitmap(selectedPosition) && filtedBitmap != null) {
			mListener.onSave(filtedBitmap, selectedUnit);
			mContentView.removeView(mView);
			if (nameList.size() > selectedPosition) {

			}
		} else {
			cancel();
		}
	}

	private void showProgress() {
		rlProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		rlProgress.setVisibility(View.GONE);
	}

}

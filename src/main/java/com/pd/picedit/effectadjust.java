/*
 * Drives the adjustment panel for five effect modes chosen by alghor_sel. Modes 1 and 2 pass
 * seekbar values to the EffectListener's onProcess, while modes 3, 4 and 5 build a
 * GPUImageFilterTools filter and preview it live in the GPUView. start stores the views, bitmap
 * and listeners, then calls Init, which inflates the panel, presets the seekbar, sets up the
 * preview and runs one initial process call. Seekbar events update the preview or the listener.
 * The cancel and save buttons report to the listeners, clear the panel and bring the previous
 * panel back. Mode 2 keeps separate skin and whiten values and sends both packed into one int.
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

public class effectadjust implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
    private GPUImageBrightnessFilter brightfilter;
    private GPUImageFilter gf;
    private GPUImageContrastFilter cmpfilter;
    private GPUImageSaturationFilter saturationfilter;
    private GPUImageSharpenFilter sharpfilter;
    private GPUImageFilterAlpha gfa;
    private ViewGroup vgcur,vgpre,mvg;
    private GPUView gv;
    private Activity cxt;
    private View vchild;
    private SeekBar adjustSeekBar;
    private PicEffect.FilterListener listen;
    private TextView ttv;
    private PicEffect.EffectListener pel;
    /**
     * Mode from 1 to 5, fixed by start, and every branch in this class keys off it; any other
     * value gets no title, progress 0 and the unfiltered preview.
     */
    private int alghor_sel;

    private Bitmap editbmp;
    private PicUtil gcapp;
    private int filterflag=-1;
    /**
     * Set, together with mFilterAdjuster, only for modes 3, 4 and 5; the null checks in
     * onProgressChanged and process rely on that.
     */
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

    /**
     * Last committed values of the skin and whiten tabs in mode 2, both preset to 50 and raised to
     * at least 1 when a drag ends; packed as whiten << 16 plus skin, 50 and 50 give 3276800 + 50 =
     * 3276850.
     */
    private int mSkinProgress,mWhitenProgress;
    public void setEffectListener(PicEffect.EffectListener pel)
    {
        this.pel=pel;
    }
    /**
     * Must run before any listener fires, since it sets every field the callbacks read; cxt must
     * be a LocalPicEditActivity or the cast throws ClassCastException. The back and save title
     * buttons stay hidden until resetTitle restores them.
     */
    public void start(Activity cxt, ViewGroup vgcur,
                      ViewGroup vgpre, GPUView gv, Bitmap editbmp, PicEffect.FilterListener listen, int alghor_sel, ViewGroup mvg)
    {
        this.vgcur = vgcur;
        this.gv = gv;
        this.editbmp = editbmp;
        this.cxt = cxt;
        this.vgpre = vgpre;
        this.listen = listen;
        this.filterflag = -1;
        this.alghor_sel=alghor_sel;
        this.mvg=mvg;
        gcapp=((LocalPicEditActivity) cxt).getApp();

        // Only mode 2 shows the skin/whiten tab row; cancel and save hide it again.
        if (alghor_sel == 2)
            mvg.findViewById(R.id.beautify_rl).setVisibility(View.VISIBLE);
        mvg.findViewById(R.id.back).setVisibility(View.INVISIBLE);
        mvg.findViewById(R.id.tvSave).setVisibility(View.INVISIBLE);
        TextView tvShow=(TextView)mvg.findViewById(R.id.tvshow);
        switch (alghor_sel)
        {
            case 1:
                tvShow.setText(R.string.pic_edit_filter_hdr);
               break;
            case 2:
                tvShow.setText(R.string.pic_edit_filter_beautify);
               break;
            case 3:
                tvShow.setText(R.string.pic_edit_filter_star_a);
               break;
            case 4:
                tvShow.setText(R.string.pic_edit_filter_star_b);
               break;
            case 5:
                tvShow.setText(R.string.pic_edit_filter_spin);
        }
        Init();
    }

    /**
     * Maps progress linearly from 0..maxProgress onto start..end; for example start 0, end 1,
     * progress 30 and maxProgress 60 give 0.5.
     */
    public float getRange(float start, float end, int progress, float maxProgress)
    {
        return progress * 1.0F * (end - start) / maxProgress + start;
    }

    public void Init()
    {
        // Inflated with no parent and added to vgcur, which the cancel and save paths empty with
        // removeAllViews.
        this.vchild = this.cxt.getLayoutInflater().inflate(R.layout.adjustview, null);
        this.vgcur.addView(this.vchild);
       ((ImageButton)this.vchild.findViewById(R.id.adjust_cal)).setOnClickListener(this);
       ((ImageButton)this.vchild.findViewById(R.id.adjust_save)).setOnClickListener(this);

        int height = 0;
        int posProgress = 0;
        int maxProgress = 100;

        // The skin tab starts selected, which is why the seekbar below shows the skin value in
        // mode 2.
        mvg.findViewById(R.id.skin_tv).setSelected(true);
        mvg.findViewById(R.id.whiten_tv).setSelected(false);
        mvg.findViewById(R.id.skin_tv).setOnClickListener(this);
        mvg.findViewById(R.id.whiten_tv).setOnClickListener(this);

        ttv=(TextView)this.vchild.findViewById(R.id.seekbarrecord);
        this.adjustSeekBar = ((SeekBar)this.vchild.findViewById(R.id.adjust_seekbar));
        switch (alghor_sel)
        {
            case 1:
                posProgress = 30;
                // Mode 1 uses a 0..60 bar starting at 30; the other modes keep the default
                // maxProgress of 100.
                maxProgress = 60;
                gcapp.setname(this.cxt.getString(R.string.pic_edit_filter_hdr));
                break;
            case 2:
                posProgress = 50;
                mSkinProgress=posProgress;
                mWhitenProgress=posProgress;
                // whiten progress in the high 16 bits, skin progress in the low 16 bits
                posProgress =(mWhitenProgress << 16)+(mSkinProgress&0xffff);
                gcapp.setname(this.cxt.getString(R.string.pic_edit_filter_beautify));
                break;
            case 3:
                gcapp.setname(this.cxt.getString(R.string.pic_edit_filter_star_a));
                posProgress = 50;
                break;
            case 4:
                gcapp.setname(this.cxt.getString(R.string.pic_edit_filter_star_b));
                posProgress = 50;
                break;
            case 5:
                gcapp.setname(this.cxt.getString(R.string.pic_edit_filter_spin));
                posProgress = 50;
                break;
        }



        // Mode 2 shows the skin value because posProgress now holds the packed pair, far outside
        // the bar range. The change listener is attached only later, so these calls fire no
        // callbacks.
        this.adjustSeekBar.setProgress(alghor_sel == 2 ? mSkinProgress : posProgress);
        this.adjustSeekBar.setMax(maxProgress);
        // Modes 3 to 5 create their filter from the bitmap size and the preset progress and
        // install it in the GPUView; the other modes show the plain bitmap.
        if ((this.alghor_sel == 5) || (this.alghor_sel == 4) || (this.alghor_sel == 3))
        {
            int width = this.editbmp.getWidth();
            height = this.editbmp.getHeight();
            if (this.alghor_sel == 5) {
                this.mFilter = GPUImageFilterTools.createFilterForType(this.cxt, GPUImageFilterTools.FilterType.SMALL_GLASS_SPHERE, width, height, posProgress);
            }
            if (this.alghor_sel == 3) {
                this.mFilter = GPUImageFilterTools.createFilterForType(this.cxt, GPUImageFilterTools.FilterType.VERY_SMALL_GLASS_SPHERE, width, height, posProgress);
            }
            if (this.alghor_sel == 4) {
                this.mFilter = GPUImageFilterTools.createFilterForType(this.cxt, GPUImageFilterTools.FilterType.HALF_GLASS_SPHERE, width, height, posProgress);
            }
            this.mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(this.mFilter);
            this.gv.setFilter(this.mFilter);
            // Applies posProgress (50) directly; process at the end of Init then adjusts again
            // with the mapped level.
            this.mFilterAdjuster.adjust(posProgress, 0);
        }else{
            gv.showUnfiltered();
            gv.setImage(this.editbmp);
        }

        this.gv.requestRender();
        this.adjustSeekBar.setOnSeekBarChangeListener(this);
        this.vgcur.setVisibility(View.VISIBLE);
        this.vgpre.setVisibility(View.INVISIBLE);

        // Initial processing: mode 1 sends 30 to onProcess and mode 2 the packed 3276850, while
        // modes 3 to 5 map 50 to level (50 + 20) / 10 = 7.
        process(posProgress);
    }

    public void pelCancel()
    {
        pel.onCancel();
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are ignored while the progress overlay is showing.
        if(gcapp.getProgressLayout().getVisibility()==View.VISIBLE)
            return;
        int buf;
        switch (view.getId())
        {
            // Cancel sends onCancel to the EffectListener in every mode and, in modes 3 to 5, also
            // to the FilterListener; nothing reaches onSave.
            case R.id.adjust_cal:
                resetTitle();
                pel.onCancel();
                if ((this.alghor_sel == 5) || (this.alghor_sel == 4) || (this.alghor_sel == 3))
                {
                    this.listen.onCancel();
                }else{
                    if (this.alghor_sel == 2)
                        mvg.findViewById(R.id.beautify_rl).setVisibility(View.GONE);
                }

                // Teardown shared with save: clears the selected operation and name, empties the
                // panel and swaps vgcur back for vgpre.
                gcapp.setOpsel(-1);
                gcapp.setname(" ");
                this.vgcur.removeAllViews();
                this.vgcur.setVisibility(View.GONE);
                this.vgpre.setVisibility(View.VISIBLE);
                break;
            case R.id.adjust_save:
                gcapp.setAdjusted();
                resetTitle();
                if ((this.alghor_sel == 5) || (this.alghor_sel == 4) || (this.alghor_sel == 3))
                {
                    // map seekbar progress to the filter level
                    buf = (int)(1.0F * (20 + this.adjustSeekBar.getProgress()) / 10.0F);
                    // A bar range of 0..100 gives levels from (0 + 20) / 10 = 2 to (100 + 20) / 10
                    // = 12, the same mapping that onProgressChanged and process use.
                    if(buf < 1) buf = 1;
                    this.pel.onSave(this.alghor_sel, buf);
                }
                else
                {
                    buf = this.adjustSeekBar.getProgress();
                    if (alghor_sel==1){
                       if (buf < 1) buf = 1;
                        this.pel.onSave(this.alghor_sel, buf);
                    }else if (alghor_sel==2){
                        // Mode 2 saves the stored tab values, not the current bar position; those
                        // change only in onStopTrackingTouch, so switching tabs alone does not
                        // alter them.
                        if (mSkinProgress < 1) mSkinProgress = 1;
                        if (mWhitenProgress < 1) mWhitenProgress = 1;
                        int i = (mWhitenProgress << 16) + (mSkinProgress & 0xffff);

                        mvg.findViewById(R.id.beautify_rl).setVisibility(View.GONE);
                        this.pel.onSave(this.alghor_sel, i);
                    }

                }
                gcapp.setOpsel(-1);
                gcapp.setname(" ");
                this.vgcur.removeAllViews();
                this.vgcur.setVisibility(View.GONE);
                this.vgpre.setVisibility(View.VISIBLE);
                break;
            case R.id.skin_tv:
                mvg.findViewById(R.id.skin_tv).setSelected(true);
                mvg.findViewById(R.id.whiten_tv).setSelected(false);
                // Loads the stored value into the bar; onProgressChanged does nothing in mode 2,
                // so this triggers no processing.
                adjustSeekBar.setProgress(mSkinProgress);
                break;
            case R.id.whiten_tv:
                mvg.findViewById(R.id.skin_tv).setSelected(false);
                mvg.findViewById(R.id.whiten_tv).setSelected(true);
                adjustSeekBar.setProgress(mWhitenProgress);
                break;
        }
    }

    /**
     * Restores the title bar hidden by start; tvSave returns only if the app reports the image as
     * edited.
     */
    private void resetTitle() {
        mvg.findViewById(R.id.back).setVisibility(View.VISIBLE);
        mvg.findViewById(R.id.tvSave).setVisibility(gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);
        ((TextView)mvg.findViewById(R.id.tvshow)).setText("");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         // Only modes 3 to 5 preview live while dragging; for example, progress 35 maps to (35 +
         // 20) / 10 = 5.5, truncated to level 5. Modes 1 and 2 are handled when the drag ends.
         if (alghor_sel == 5 || alghor_sel == 4 || alghor_sel == 3) {
            int i=(int)(1.0F*(seekBar.getProgress()+20)/10.0F);
            if (i<1) i=1;
            if (this.mFilterAdjuster != null) {
                this.mFilterAdjuster.adjust(i, 0);
                this.gv.requestRender();
            }
        }
    }

    @Override
    public void	onStartTrackingTouch(SeekBar seekBar){
    }

    @Override
    public void	onStopTrackingTouch(SeekBar seekBar) {
        // Mode 1 sends the raw bar value, raised to at least 1, once the drag ends.
        if (alghor_sel == 1) {
            int progress = seekBar.getProgress();
            if (progress < 1) progress = 1;
            this.pel.onProcess(progress);
            Log.d("-------", "onStopTrackingTouch: "+progress );
        }

        if(alghor_sel == 2)
        {
            // Only the selected tab takes the new bar value, and the other keeps its stored value;
            // both then go to onProcess packed as whiten << 16 plus skin.
            if(mvg.findViewById(R.id.skin_tv).isSelected()){
                mSkinProgress=seekBar.getProgress()<1?1:seekBar.getProgress();
            }

            if(mvg.findViewById(R.id.whiten_tv).isSelected()){
                mWhitenProgress=seekBar.getProgress()<1?1:seekBar.getProgress();
            }

            int param = (mWhitenProgress << 16) + (mSkinProgress & 0xffff);
            pel.onProcess(param);
            Log.d("-------", "onStopTrackingTouch: "+param+" skin:"+mSkinProgress +" whiten:"+mWhitenProgress);
        }
    }

    public void process(int value) {
        // Computed for every mode but used only for modes 3 to 5; for modes 1 and 2 the value goes
        // to onProcess unchanged, so mode 2 receives the packed pair.
        int progress = (int)(1.0F * (value + 20) / 10.0F);
        if ((alghor_sel == 1) || (alghor_sel == 2)) {
            this.pel.onProcess(value);
        }
        if ((alghor_sel == 5) || (alghor_sel == 4) || (alghor_sel == 3)) {
            if (this.mFilterAdjuster != null) {
                this.mFilterAdjuster.adjust(progress, 0);
                this.gv.requestRender();
            }
        }
    }

}

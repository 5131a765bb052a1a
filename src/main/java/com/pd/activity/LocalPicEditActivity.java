/*
 * Loads the picture named by the PIC_PATH extra on a worker thread and scales it so its long side
 * is at most 1600 px. It keeps an untouched original and a mutable working copy in a shared
 * PicUtil holder, and lets the user switch between five editing panels from a bottom bar. Each
 * panel starts from the current working bitmap and reports back through a listener, which stores
 * the result in the holder and redraws the GPUView. Sticker results are rendered by a
 * PicEditProcessor instead. Worker threads hand results to the UI only through the Handler's
 * messages. Saving writes either a JPEG beside the source or a PNG in a share cache, then returns
 * the path to the caller as the activity result.
 */
package com.pd.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.pd.R;
import com.pd.fragment.ConfirmDialog;
import com.pd.module.StickerItem;
import com.pd.picedit.GPUView;
import com.pd.picedit.PicEditProcessor;
import com.pd.picedit.PicEditUnit;
import com.pd.picedit.PicEffect;
import com.pd.picedit.PicFilter;
import com.pd.picedit.PicSticker;
import com.pd.picedit.PicTool;
import com.pd.picedit.StickerUnit;
import com.pd.picedit.crop.MonitoredActivity;
import com.pd.picedit.crop.PicAlgFilter;
import com.pd.util.DateUtil;
import com.pd.util.FileUtil;
import com.pd.util.PicUtil;
import com.pd.util.StickLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Editing screen; the PicUtil instance gcapp is the single owner of the original and working
 * bitmaps that every panel reads and writes.
 */
public class LocalPicEditActivity extends MonitoredActivity{
    public static final String TAG = "LocalPicEditActivity";
    /**
     * Intent extra key used both for the input picture path and for the saved path put in the
     * result intent.
     */
    public static final String PIC_PATH = "pic_path";
    /**
     * Int extra read in onCreate; the default 1 means international, and any other value marks a
     * China user.
     */
    public static final String IS_INTERNATIONAL = "is_international";

    private GPUView ivImage;
    /**
     * Decoded on the worker thread in setData; its mutable copy becomes editedBitmap once
     * LOAD_BITMAP_SUCCESS arrives.
     */
    private Bitmap originBitmap;//原图
    private Bitmap editedBitmap;//最终图
    private String imagePath;
    private String targetPath;
    /**
     * Starts empty so the contains() checks in setData work even when the file does not exist.
     */
    private String picName = "";
    public List<StickerItem> catlistitem;
    private PicEffect piceffect;
    private PicFilter picfilter;
    private PicTool ptool;
    private PicSticker sticker;
    private PicUtil gcapp;
    private PicAlgFilter picAlgFilter;
    /**
     * -1 until the first panel opens, then 0 to 4 for effect, AI filter, filter, tool and
     * decoration, matching the cases in setstate and the click handler.
     */
    private int statenow = -1;
    private TextView btn_pic_filter;
    private TextView btn_pic_doca;
    private TextView btn_pic_tool;
    private TextView btn_pic_alg_filter;
    private TextView btn_pic_effect;

    private ViewGroup contentView;
    private ViewGroup stickerContentView;
    private View mStickerView;

    private ViewGroup adjust_cur;
    private ViewGroup adjust_next;

    private RelativeLayout rlProgress;
    
    public static final int STATE_CLIP = 100;
    public static final int STATE_NORMAL = 101;
    public static final int STATE_PASTER = 102;
    public static final int STATE_FILTER = 102;
    public static final int STATE_ADJUST = 103;
    public static final int STATE_ALG_FILTER = 104;


    
    /**
     * What codes the worker threads post to handler; LOAD_* come from setData and SAVE_* from
     * saveToShare.
     */
    public static final int LOAD_BITMAP_SUCCESS = 1000;
    public static final int LOAD_BITMAP_FAIL = 1001;
    public static final int SAVE_SUCCESS = 1002;
    public static final int SAVE_FAIL = 1003;
    


    
    private TextView tvSave;
    private TextView ivBack;
    
    
    
    /**
     * True while a save is running or has succeeded, so repeated taps on Save start only one
     * worker thread.
     */
    private boolean thread_flag;
    /**
     * Set once the sticker category list has loaded and passed to the sticker panel when it
     * starts.
     */
    private boolean isonline = false;
    /**
     * Shared with the filter panel; every bitmap it holds is recycled in onDestroy.
     */
    private ArrayList<Bitmap> ary_bitmap;
    
    public PicUtil getApp() {
        return gcapp;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picedit);
        gcapp = new PicUtil();
        // With the default of 1, setChinaUser receives false.
        int isInternational = getIntent().getIntExtra(IS_INTERNATIONAL, 1);
        gcapp.setChinaUser(isInternational != 1);

        // initView must run first: it creates the buttons that setstate selects, the bars that the
        // panels swap, and the processor that the sticker panel uses.
        initView();
        statenow = -1;
        gcapp.resetmodify(); 
        gcapp.setname(" ");
        // The effect panel opens before the picture is decoded; the bitmap arrives later through
        // LOAD_BITMAP_SUCCESS, which redraws the view.
        EffectPic();
        statenow = 0;
        setstate();
        setData();
        thread_flag = false;
        // Created before any click can open FilterPic, which hands this list to the filter panel.
        ary_bitmap = new ArrayList<Bitmap>();
        loadPicCatList();
    }

    /**
     * On success the category list is stored and isonline set; on failure both stay unchanged, so
     * the sticker panel is started in offline mode.
     */
    private void loadPicCatList(){
        StickLoader mStickerLoader = new StickLoader(gcapp.isChinaUser(), this.getBaseContext());
        mStickerLoader.loadStickerClassifyData(new StickLoader.LoaderListener() {
            @Override
            public void onSuccess(List<StickerItem> list) {
                catlistitem = list;
                isonline = true;
            }

            @Override
            public void onFailed() {

            }
        });
    } 
    @Override
    protected void onDestroy() {
        // Each bitmap in ary_bitmap is recycled before cleanbitmap releases the holder's two
        // bitmaps and drops gcapp.
        super.onDestroy();
        for (int id = 0; id < ary_bitmap.size(); id ++){
            ary_bitmap.get(id).recycle();
        }
        ary_bitmap.clear();
        ary_bitmap = null;
        cleanbitmap();        
    }
    /**
     * Recycles the working and original bitmaps if they are still live, clearing each slot so
     * nothing keeps a recycled bitmap; gcapp is null afterwards.
     */
    void cleanbitmap()
    { 
        Bitmap bmp = gcapp.getBmpedit();
        Bitmap bmp2; 
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            gcapp.setBmpedit(null);
        }   
        bmp2 = gcapp.getBmpori(); 
        if (bmp2 != null && !bmp2.isRecycled()) {
            bmp2.recycle();
            gcapp.setBmpori(null);
        }
        gcapp = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the holder each time the screen returns to the foreground; it does nothing
        // before the first bitmap has loaded.
        refreshImageView();
    }

    private void initView() {
        ivImage = (GPUView) findViewById(R.id.ivImage);
        rlProgress = (RelativeLayout) findViewById(R.id.rlprogress);

        // One listener instance serves all five panel buttons plus Save and Back, dispatching on
        // the view id.
        btnpiclistener = new btnClickListener();
        btn_pic_effect = (TextView) findViewById(R.id.btImageEffect);
        btn_pic_effect.setOnClickListener(btnpiclistener);
        btn_pic_filter = (TextView) findViewById(R.id.btImageFilter);
        btn_pic_filter.setOnClickListener(btnpiclistener);
        btn_pic_tool = (TextView) findViewById(R.id.btImageTool);
        btn_pic_tool.setOnClickListener(btnpiclistener);
        btn_pic_alg_filter = (TextView) findViewById(R.id.btImageAI);
        btn_pic_alg_filter.setOnClickListener(btnpiclistener);
        btn_pic_doca = (TextView) findViewById(R.id.btImageDecoration);
        btn_pic_doca.setOnClickListener(btnpiclistener);

        tvSave = (TextView) findViewById(R.id.tvSave);
        // Save is only shown if the holder already reports an edit at this point.
        tvSave.setVisibility(gcapp.isEdited() ? View.VISIBLE : View.GONE);
        tvSave.setOnClickListener(btnpiclistener);
        ivBack = (TextView) findViewById(R.id.back);
        ivBack.setOnClickListener(btnpiclistener);

        // The main tool bar and the adjustment bar are handed to each panel, which switches
        // between them while a panel is in use.
        adjust_cur = (ViewGroup) findViewById(R.id.MainBar);
        adjust_next = (ViewGroup)findViewById(R.id.lladjust) ;
        gcapp.setProgressLayout(rlProgress);

        // processListener is a field initializer, so it is already set when this runs during
        // onCreate.
        processor = PicEditProcessor.newInstance().init(processListener, true);
    }

    /**
     * Marks exactly one of the five bar buttons as selected for statenow 0 to 4; any other value,
     * such as -1, leaves the selection as it is.
     */
    public void setstate() {
        switch (statenow) {
            case 0:
                btn_pic_effect.setSelected(true);

                btn_pic_filter.setSelected(false);
                btn_pic_tool.setSelected(false);
                btn_pic_alg_filter.setSelected(false);
                btn_pic_doca.setSelected(false);

                break;
            case 1:
                btn_pic_alg_filter.setSelected(true);

                btn_pic_filter.setSelected(false);
                btn_pic_effect.setSelected(false);
                btn_pic_tool.setSelected(false);

                btn_pic_doca.setSelected(false);
                break;
            case 2:
                btn_pic_filter.setSelected(true);

                btn_pic_effect.setSelected(false);
                btn_pic_tool.setSelected(false);
                btn_pic_alg_filter.setSelected(false);
                btn_pic_doca.setSelected(false);
                break;
            case 3:
                btn_pic_tool.setSelected(true);

                btn_pic_effect.setSelected(false);
                btn_pic_filter.setSelected(false);
                btn_pic_alg_filter.setSelected(false);
                btn_pic_doca.setSelected(false);
                break;
            case 4:
                btn_pic_doca.setSelected(true);

                btn_pic_effect.setSelected(false);
                btn_pic_filter.setSelected(false);
                btn_pic_tool.setSelected(false);
                btn_pic_alg_filter.setSelected(false);
                break;

            default:
                break;
        }
    }

    /**
     * Sends one "PictureEditEvent" event with the given point and operation as its key values.
     */
    private void StatisticClick(String point, String operation) {
        StatisticsFacade.onEventWithKey(LocalPicEditActivity.this, "PictureEditEvent", point, operation);
    }

    /**
     * The progress overlay goes up on the main thread before the worker starts; the handler hides
     * it on either load result.
     */
    private void setData() {
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                imagePath = getIntent().getStringExtra(PIC_PATH);
                // If the file is missing, picName stays empty and only the decode result decides
                // the outcome.
                if (new File(imagePath).exists()) {
                    picName = new File(imagePath).getName();
                }
                if (picName.contains(".")) {
                    picName = picName.substring(0, picName.lastIndexOf("."));
                }
                if (picName.contains("/")) {
                    picName = picName.substring(picName.lastIndexOf("/"));
                }
                // Strips the prefix and suffix added by earlier saves so names do not pile up. For
                // example, "Edit_beach_123.jpg" becomes "Edit_beach_123" without the extension;
                // the last "_" is at index 10, which is at least 5, so substring(5, 10) gives
                // "beach".
                if (picName.contains("Edit_") && picName.lastIndexOf("_") >= "Edit_".length()) {
                    picName = picName.substring("Edit_".length(), picName.lastIndexOf("_"));
                }
                // A null result, from an undecodable file or an OutOfMemoryError, is posted as
                // LOAD_BITMAP_FAIL, which only hides the progress overlay.
                originBitmap = getBitmap(imagePath, true);
                if (null == originBitmap) {
                    handler.sendEmptyMessage(LOAD_BITMAP_FAIL);
                }else {
                    handler.sendEmptyMessage(LOAD_BITMAP_SUCCESS);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For this request code, result 1 shows the working bitmap and result 0 shows the
        // original; other codes are ignored.
        if (requestCode == 65281) {
            if (resultCode == 1) {
                ivImage.setImage(gcapp.getBmpedit());
            } else if (resultCode == 0) {
                ivImage.setImage(gcapp.getBmpori());
            }
        }
    }


    /**
     * Decodes in two passes: a bounds-only pass reads the size, then a sampled decode follows,
     * then an exact rescale so the long side fits 1600 px at the source's aspect ratio. For
     * example, 4000x3000 is sampled by 2 to 2000x1500, then scaledHeight is min(1500,
     * 1600*3000/4000) = 1200 and scaledWidth is 1200*4000/3000 = 1600.
     */
    public Bitmap getBitmap(String path, boolean define1600) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path, options);
            int w = options.outWidth;
            int h = options.outHeight;

            int size, scaledWidth, scaledHeight;

            int maxWidth = Math.max(w, h);
            // Only sources whose long side exceeds 1600 are subsampled; smaller ones decode at
            // full size.
            if (maxWidth > 1600) {
                size = getSampleSize(maxWidth, 1600, 1024, 2);
                options.inSampleSize = size;
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(path, options);
            } else {
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(path, options);
            }
            // the file could not be decoded
            if (bm == null) {
                return null;
            }
            boolean useOriginBitmap = false;
            if (Math.max(bm.getHeight(), bm.getWidth()) <= 1600) {
                // Cross-multiplies to test whether the decoded bitmap kept the source's aspect
                // ratio, since sampling can round each side differently. For example, 1200x800
                // decoded at full size keeps the ratio and is used as is.
                if (bm.getWidth() * h == bm.getHeight() * w) {
                    scaledWidth = bm.getWidth();
                    scaledHeight = bm.getHeight();
                    useOriginBitmap = true;
                } else {
                    // In portrait the width is capped so the height lands near 1600. For example,
                    // 3000x4000 sampled to 1500x2000 gives width min(1500, 1200) = 1200 and height
                    // 1200*4000/3000 = 1600.
                    if (h > w) {
                        scaledWidth = Math.min(bm.getWidth(), 1600 * w / h);
                        scaledHeight = scaledWidth * h / w;
                    } else {
                        scaledHeight = Math.min(bm.getHeight(), 1600 * h / w);
                        scaledWidth = scaledHeight * w / h;
                    }
                }
            } else {
                if (h > w) {
                    scaledWidth = Math.min(bm.getWidth(), 1600 * w / h);
                    scaledHeight = scaledWidth * h / w;
                } else {
                    scaledHeight = Math.min(bm.getHeight(), 1600 * h / w);
                    scaledWidth = scaledHeight * w / h;
                }
            }
            if (useOriginBitmap) {
                Log.d(TAG, "getBitmap, width : " + bm.getWidth() + ", height : " + bm.getHeight());
            } else {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true);
                // createScaledBitmap can return the same instance when the size is unchanged, so
                // the source is recycled only when a new bitmap was made.
                if (scaledBitmap != bm) {
                    bm.recycle();
                    bm = scaledBitmap;
                }
                Log.d(TAG, "getScaledBitmap, width : " + bm.getWidth() + ", height : " + bm.getHeight());
            }
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            bm = null;
        }

        return bm;
    }

    /**
     * Doubles tempSize while max/tempSize is still above limit, then steps back one power of two
     * if that overshot below minLimit; the result is never below 1. For example, max 4000 tries 2
     * (2000 > 1600) and then 4, but 1000 < 1024 gives 2. Max 1700 gives 850 < 1024, so it returns
     * 1.
     */
    private int getSampleSize(int max, int limit, int minLimit, int tempSize) {
        int resizeScale = tempSize;
        if ((max / tempSize) > limit) {
            resizeScale = getSampleSize(max, limit, minLimit, tempSize * 2);
        } else if ((max / tempSize) < minLimit) {
            resizeScale /= 2;
        }
        return Math.max(resizeScale, 1);
    }

    /**
     * Replaces the working bitmap, marks the edit and recycles the old bitmap. This happens only
     * when a working bitmap already exists and the new one is a different instance; otherwise
     * nothing changes.
     */
    public void UpdateBitmap(Bitmap newbitmap) {
        Bitmap oldbitmap = gcapp.getBmpedit();
        if(oldbitmap != null && newbitmap != oldbitmap){
            gcapp.setBmpedit(newbitmap);
            gcapp.setmodify();
            oldbitmap.recycle();
        }
    }


    private void FilterPic() {
        if (contentView == null) {
            contentView = (ViewGroup) findViewById(R.id.llBottomBar);
        }
        // The filter selection starts cleared each time the panel opens; saveToShare counts it
        // only when it is positive.
        gcapp.setFiltersel(-1);
        picfilter = PicFilter.of(gcapp.getBmpedit()).setListener(new PicFilter.FilterListener() {
            @Override
            public void onSave(Bitmap mBitmap, int filtersel) {
                hideProgress();
                if (mBitmap != null) {
                    // A positive filter index counts as one more modification; index 0 or below
                    // clears the count. In that case saveToShare sees a change only if the modify
                    // flag was set elsewhere.
                    gcapp.setBmpedit(mBitmap);
                    if(filtersel > 0){
                        gcapp.incrementCountmodify();
                    }else{
                        gcapp.zerocountmodify();
                    }
                }
                refreshImageView();
            }

            @Override
            public void onCancel() {
                hideProgress();
                refreshImageView();
            }
        });
        // Whatever the filter panel keeps in this list stays alive until onDestroy recycles it.
        picfilter.setbl(ary_bitmap);
        picfilter.start(LocalPicEditActivity.this, contentView, ivImage, rlProgress,adjust_cur,adjust_next,
                (ViewGroup) findViewById(R.id.content));
    }

    private void EffectPic() {
        if (contentView == null) {
            contentView = (ViewGroup) findViewById(R.id.llBottomBar);
        }
        // Saved results go through UpdateBitmap, so the previous working bitmap is recycled and
        // the modify flag is set.
        piceffect = PicEffect.of(gcapp.getBmpedit()).setListener(new PicEffect.FilterListener() {

            @Override
            public void onSave(Bitmap bitmap, PicEditUnit unit) {
                if(bitmap != null){
                    UpdateBitmap(bitmap);
                }
                refreshImageView();
            }

            @Override
            public void onCancel() {
                refreshImageView();
            }
        });
        piceffect.start(LocalPicEditActivity.this, contentView, ivImage, rlProgress, adjust_cur, adjust_next,
                (ViewGroup) findViewById(R.id.content));
    }


    private void algFilterPic() {
        if (contentView == null) {
            contentView = (ViewGroup) findViewById(R.id.llBottomBar);
        }
        // Both the filter selection and the modification count are cleared on entry; each saved
        // result then adds one to the count.
        gcapp.setFiltersel(-1);
        gcapp.zerocountmodify();
        picAlgFilter = PicAlgFilter.of(gcapp.getBmpedit()).setListener(new PicAlgFilter.AlgFilterListener() {

            @Override
            public void onSave(Bitmap bitmap) {
                hideProgress();
                if (bitmap != null) {
                    gcapp.setBmpedit(bitmap);
                    gcapp.incrementCountmodify();
                }
                refreshImageView();
            }

            @Override
            public void onCancel() {
                hideProgress();
                refreshImageView();
            }
        });
        picAlgFilter.start(LocalPicEditActivity.this, contentView, ivImage, rlProgress, adjust_cur, adjust_next,
                (ViewGroup) findViewById(R.id.content));
    }

    private void ToolPic() {
        if (contentView == null) {
            contentView = (ViewGroup) findViewById(R.id.llBottomBar);
        }
        // Like the effect panel, results go through UpdateBitmap; note that start takes the
        // content root before the bottom bar here.
        ptool = PicTool.of(gcapp.getBmpedit()).setListener(new PicTool.FilterListener() {
            @Override
            public void onSave(Bitmap bitmap, PicEditUnit unit) {
                if (bitmap != null) {
                    UpdateBitmap(bitmap);
                }
                refreshImageView();
            }
            @Override
            public void onCancel() {
                refreshImageView();
            }
        });
        ptool.start(LocalPicEditActivity.this, (ViewGroup) findViewById(R.id.content), contentView,
                ivImage, rlProgress, adjust_cur, adjust_next);
    }

    /**
     * Sticker edits return sticker data rather than a bitmap; processor renders them onto the
     * working bitmap and reports through processListener.
     */
    private void stickerPic() {
        if (stickerContentView == null) {
            stickerContentView = (ViewGroup) findViewById(R.id.content);
        }
        catlistitem = null;
        sticker = PicSticker.of(gcapp.getBmpedit()).setStickerStoreList(catlistitem).setListener(new PicSticker.PasterListener() {
            @Override
            public void onSaveList(List<PicSticker.StickerData> list) {
                Log.e(TAG,"onSaveList: " + list.size());
                processor.doProcess(gcapp.getBmpedit(), new StickerUnit(list));
            }

            @Override
            public void onSave(PicSticker.StickerData unit) {
                processor.doProcess(gcapp.getBmpedit(), new StickerUnit(unit));
            }

            // Cancelling falls back to the effect panel and its selected button.
            @Override
            public void onCancel() {
                statenow = 0;
                EffectPic();
                setstate();
            }
        });
        // Resets the holder's filter marker; processListener.onSuccess reopens the effect panel
        // only when that marker reads 1.
        gcapp.resetfilter();
        mStickerView = sticker.start(LocalPicEditActivity.this, (ViewGroup) findViewById(R.id.content), isonline);
    }

    private PicEditProcessor processor;
    /**
     * Shows progress while a sticker render runs. A result is stored as the working bitmap with
     * the modify flag set. A failure only redraws and hides the overlay.
     */
    private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener() {
        @Override
        public void doNothing() {
        }

        @Override
        public void onStartProcess() {
            showProgress();
        }

        @Override
        public void onSuccess(Bitmap result) {
            hideProgress();
            if (result != null) {
                gcapp.setBmpedit(result);
                gcapp.setmodify();
            }
            if (gcapp.getfilters() == 1) {
                gcapp.resetfilter();
                statenow = 0;
                setstate();
                EffectPic();
            }
            refreshImageView();
        }

        @Override
        public void onFail() {
            refreshImageView();
            hideProgress();
        }
    };

    /**
     * Empties the share cache directory first, so only the newest temporary PNG remains, then
     * writes the bitmap losslessly. It returns the file path, or "" for a null bitmap or an I/O
     * error, which saveToShare treats as failure.
     */
    public String savecamerabitmap(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            FileOutputStream fileOutputStream;
            try {    
                File file = FileUtil.getPicEidtShareCache(context);                 
                File[] files = file.listFiles();
                for (File f : files) {
                    f.delete();
                }
                String savedpath = file.getAbsolutePath() + File.separator + "pic_edit_tmp_" + DateUtil
                        .formatToNormalStyleV2(System.currentTimeMillis()) + ".png" ;
                fileOutputStream = new FileOutputStream(savedpath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
                return savedpath;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * A modified picture is written as a full-quality JPEG beside the source; an unmodified one is
     * copied to the share cache. Either way, targetPath holds the result for onSaveResult.
     */
    private void saveToShare() {
        showProgress();
        // Only one save runs at a time. The flag is cleared in onCreate and after a failed save,
        // and a successful save finishes the activity.
        if (!thread_flag) {
            thread_flag = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedOutputStream bos;
                    boolean saved = true;
                    // The picture counts as modified if the modify flag is set or any panel raised
                    // the modification count.
                    if(gcapp.getmodifystate() || gcapp.getcountmodify() > 0){
                        if (gcapp.getFiltersel() > 0) {
                            // The chosen filter is recorded once, then cleared so a later save
                            // does not record it again.
                            PicUtil.addCount(gcapp.getFiltersel() + 13);
                            gcapp.setFiltersel(-1);
                        }
                        
                        String dateString = DateUtil.formatToNormalStyleV2(System.currentTimeMillis());
                        // Keeps the source directory including its trailing slash. For example,
                        // the name "beach" becomes "Edit_beach_<timestamp>.jpg" in that directory.
                        targetPath = imagePath.substring(0, imagePath.lastIndexOf("/") + 1) + "Edit_"
                                + picName + "_" + dateString + ".jpg";
                        File targetFile = new File(targetPath);
                        // An existing file with this name is left untouched, and its path is still
                        // reported.
                        if (!targetFile.exists()) {
                            try {
                                bos = new BufferedOutputStream(new FileOutputStream(
                                        targetFile));
                                gcapp.getBmpedit().compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                bos.flush();
                                bos.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                saved = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                saved = false;
                            }
                        }
                    }else{
                        targetPath = savecamerabitmap(LocalPicEditActivity.this, gcapp.getBmpedit());
                        saved = !targetPath.isEmpty();
                    }
                    if (!saved) {
                        handler.sendMessage(handler.obtainMessage(SAVE_FAIL));
                        return;
                    }
                    // The modify state is cleared only after a successful write, so a failed save
                    // still triggers the quit confirmation.
                    gcapp.resetmodify();
                    handler.sendMessage(handler.obtainMessage(SAVE_SUCCESS));
                }
            }).start();
        }
    }

    /**
     * On success the path is returned with RESULT_OK and the screen closes; on failure thread_flag
     * is cleared so Save can be tried again.
     */
    private void onSaveResult(boolean success) {
        hideProgress();
        if (success) {
            Log.d(TAG, "-----onSaveResult: succeed-----");
            Intent intent = new Intent();
            intent.putExtra(PIC_PATH, targetPath);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Log.d(TAG, "-----onSaveResult: failed-----");
            thread_flag = false;
        }
    }

    /**
     * Built during activity construction on the main thread, so messages from the load and save
     * threads are handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_BITMAP_FAIL:
                    hideProgress();
                    Log.e(TAG, "handleMessage: load bitmap fail");
                    break;

                case LOAD_BITMAP_SUCCESS:
                    hideProgress();
                    // The activity may have been destroyed, and gcapp dropped, before the decode
                    // finished.
                    if (gcapp == null) {
                        break;
                    }
                    // The working bitmap is a mutable copy, so edits never touch the original that
                    // onActivityResult can show again.
                    editedBitmap = originBitmap.copy(originBitmap.getConfig(), true);
                    gcapp.setBmpori(originBitmap);
                    gcapp.setBmpedit(editedBitmap);
                    gcapp.resetmodify();
                    refreshImageView();
                    break;
                case SAVE_SUCCESS:
                    onSaveResult(true);
                    break;

                case SAVE_FAIL:
                    onSaveResult(false);
                    break;
            }
        }
    };

    /**
     * Switches the GPU view to the unfiltered display of the current working bitmap and asks it to
     * draw; it does nothing until a bitmap is loaded.
     */
    private void refreshImageView() {
        if (gcapp.getBmpedit() != null) {
            ivImage.showUnfiltered();
            ivImage.setImage(gcapp.getBmpedit());
            ivImage.requestRender();
        }
    }

    private btnClickListener btnpiclistener;
    
    /**
     * Each panel button opens its panel only when it is not already current, so repeated taps do
     * not restart it; Back and Save act on every tap.
     */
    public class btnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // clicks are ignored while an operation is in progress
            if (rlProgress.getVisibility() != View.VISIBLE) {
                gcapp.setname(" ");
                if (v.getId() == R.id.btImageEffect) {
                    StatisticClick("effect", "click");
                    if (statenow != 0) {
                        statenow = 0;
                        setstate();
                        EffectPic();
                    }
                } else if (v.getId() == R.id.btImageAI) {
                    if (statenow != 1) {
                        statenow = 1;
                        setstate();
                        algFilterPic();
                    }
                } else if (v.getId() == R.id.btImageFilter) {
                    StatisticClick("filter", "click");
                    if (statenow != 2) {
                        statenow = 2;
                        setstate();
                        FilterPic();
                    }
                } else if (v.getId() == R.id.btImageTool) {
                    StatisticClick("tool", "click");
                    if (statenow != 3) {
                        statenow = 3;
                        setstate();
                        ToolPic();
                    }
                } else if (v.getId() == R.id.btImageDecoration) {
                    if (statenow != 4) {
                        statenow = 4;
                        setstate();
                        stickerPic();
                    }
                } else if (v.getId() == R.id.back) {
                    StatisticClick("result", "cancel");
                    // quit may show a confirmation instead of finishing; the exit animation is
                    // applied either way.
                    quit();
                    overridePendingTransition(R.anim.anim_fade_in_edit, R.anim.anim_bottom_out_edit);

                } else if (v.getId() == R.id.tvSave) {
                    StatisticClick("result", "save");
                    saveToShare();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    /**
     * Asks for confirmation when the holder reports unsaved edits; otherwise it closes at once.
     */
    private void quit(){
        if(gcapp.isEdited()){
            showConfirmDialog();
        }else {
            finish();
        }
    }

    private void showProgress() {
        rlProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        rlProgress.setVisibility(View.GONE);
    }

    /**
     * "Yes" dismisses the dialog and closes the screen with the same exit animation as Back; "No"
     * only dismisses the dialog.
     */
    private void showConfirmDialog(){ 
        ConfirmDialog.getInstance(getSupportFragmentManager())
                .setTitleText(getString(R.string.pic_edit_quit_confirm))
                .setPositiveListener(getString(R.string.pic_edit_yes),new ConfirmDialog.PositiveListener() {
                    @Override
                    public void onClick(ConfirmDialog confirmDialog) {
                        confirmDialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.anim_fade_in_edit, R.anim.anim_bottom_out_edit);
                    }
                }).setNegativeListener(getString(R.string.pic_edit_no), new ConfirmDialog.NegativeListener() {
                    @Override
                    public void onClick(ConfirmDialog confirmDialog) {
                        confirmDialog.dismiss();
                    }
                }).show();
    }
}

/*
 * Shows a single panoramic picture. loadMedia sets up the cardboard view, then decodes the picture
 * on a background executor through loadPicture, which scales it down until neither side exceeds
 * GlDebug.maxSize. The result reaches mainHandler as message 0 (a bitmap is ready) or message 1
 * (loading failed). The handler then passes the bitmap to the cardboard view's queue and enables
 * the controls, or disables them and reports the failure. The bitmap field and
 * originalWidth/originalHeight are shared between the worker thread and the handler.
 */
package com.briralin.camera.ui.album.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lib.statistic.StatisticsFacade;
import com.priberex.common.imageloader.ImageLoader;
import com.briralin.camera.R;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.album.model.MediaTypes;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;
import com.briralin.mediaplayer.common.GlDebug;

public class PictureDetailFragment extends BaseDetailFragment
        implements View.OnClickListener,
        CustomCardboardView.CardboardClickListener {

    private Bitmap bitmap;

    /**
     * The Handler takes the looper of the thread that creates the fragment, so these cases run
     * there. Message 0 means the bitmap field holds a decoded picture, and message 1 means no
     * bitmap could be produced.
     */
    private Handler mainHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    setLoadingVisible(false);
                    // The Runnable reads the bitmap field when the view's queue runs it, not when
                    // it is posted.
                    cardboardView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            cardboardView.setDataSource(bitmap);
                        }
                    });
                    renderModeButton.setEnabled(true);
                    editButton.setEnabled(true);
                    moreButton.setEnabled(true);
                    if (!isDownloadDisabled) {
                        downloadButton.setEnabled(true);
                    }
                    // Each successful load leaves the view in render mode 1, which also shows the
                    // compass through setRenderMode.
                    if (getRenderMode() != 1) {
                        setRenderMode(1);
                    }
                    break;
                case 1:
                    setLoadingVisible(false);
                    ToastUtils.showToast(getContext(), R.string.load_file_fail);
                    disableControls();
                    // The size in the event is the first decoded size, or -1*-1 when no bitmap was
                    // ever decoded.
                    StatisticsFacade.onEventWithKey(
                            getActivity(),
                            "MediaDetailEvent",
                            "load",
                            "loadPictureFailed_" + originalWidth + "*" + originalHeight);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_picture_detail, null);
        initViews(view);

        compassView.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        cardboardView.setCardboardViewClickListener(this);
        renderModeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        // These buttons stay disabled until message 0 enables them. The delete button is not
        // disabled here.
        renderModeButton.setEnabled(false);
        downloadButton.setEnabled(false);
        editButton.setEnabled(false);
        moreButton.setEnabled(false);

        // On recreation the load waits for onResume, which runs it only when the fragment is
        // visible to the user.
        if (savedInstanceState == null) {
            loadMedia();
        } else {
            needsLoad = true;
        }
        return view;
    }

    @Override
    protected void loadMedia() {
        // The cardboard view gets its media before decoding starts. Either handler message hides
        // the loading indicator again.
        setupCardboard();
        loadPictureAsync(mediaPath);
        setLoadingVisible(true);
    }

    @Override
    public void stopPlayback() {

    }

    @Override
    public void onDownloadStateChanged(boolean downloading) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.original_point:
                onResetVisualAngleClick();
                break;
            case R.id.renderModeBtn:
                onRenderModeClick();
                break;
            case R.id.editBtn:
                StatisticsFacade.onResult(getContext(), "MediaDetailEvent", "clickEditPicture");
                triggerEdit();
                break;
            case R.id.deleteBtn:
                if (MediaTypes.isCommunityType(mediaType)) {
                    StatisticsFacade.onEventWithKey(
                            getContext(),
                            "MediaDetailEvent",
                            "delete",
                            "clickDelete_Community_Picture");
                } else if (MediaTypes.isCameraType(mediaType)) {
                    StatisticsFacade.onEventWithKey(
                            getContext(),
                            "MediaDetailEvent",
                            "delete",
                            "clickDelete_Camera_Picture");
                }
                triggerDelete();
                break;
            case R.id.downloadBtn:
                if (MediaTypes.isCommunityType(mediaType)) {
                    StatisticsFacade.onEventWithKey(
                            getContext(),
                            "MediaDetailEvent",
                            "download",
                            "clickDownload_Community_Picture");
                } else if (MediaTypes.isCameraType(mediaType)) {
                    StatisticsFacade.onEventWithKey(
                            getContext(),
                            "MediaDetailEvent",
                            "download",
                            "clickDownload_Camera_Picture");
                }
                triggerDownload();
                break;
            case R.id.moreBtn:
                toggleMoreMenu();
                break;
        }
    }

    /**
     * A tap on the picture closes the more menu if it is open, and otherwise shows or hides the
     * bottom bar (not in mode 3).
     */
    @Override
    public void onCardboardClick() {
        handleBackPress();
    }

    /**
     * Loads the provided photo asynchronously.
     *
     * @param url The url to load the media.
     */
    private void loadPictureAsync(final String url) {
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                // Integer.MIN_VALUE for both sides means no target size, so the local branch skips
                // the target-size downsampling. When loadPicture returns false, either it has
                // already sent message 1 itself or the context was null and no message is sent.
                if (loadPicture(Integer.MIN_VALUE, Integer.MIN_VALUE, url)) {
                    if (bitmap == null) {
                        mainHandler.sendEmptyMessage(1);
                    } else {
                        mainHandler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * Load picture
     */
    private boolean loadPicture(int width, int height, String mediaPath) {
        boolean reportResult = true;
        if (getContext() == null) {
            AppLogger.appendToLogFile("debug_album", "load picture fail, context null, url:" + mediaPath);
            reportResult = false;
        } else {
            AppLogger.appendToLogFile("debug_album", "load picture, url: " + mediaPath + ", width: " + width + ", height: " + height);
            // The sample size starts at 1 and only doubles, so it stays a power of two.
            int options = 1;
            // Any earlier bitmap, for example one from the pass before a recursive retry, is
            // recycled before the next decode replaces it.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            System.gc();
            if (MediaTypes.isCameraType(mediaType)) {
                // When GlDebug.maxSize is positive and below 5760, camera pictures load with
                // "?type=screen" appended. The contains check keeps it from being added twice.
                if (GlDebug.maxSize > 0 && GlDebug.maxSize < 5760 && !mediaPath.contains("?type=screen")) {
                    mediaPath += "?type=screen";
                    AppLogger.appendToLogFile("debug_album", "load picture oversize, load screen, url: " + mediaPath);
                }
                bitmap = ImageLoader.getBitmap(getContext().getApplicationContext(), mediaPath, width, height);
            } else if (MediaTypes.isLocalType(mediaType)) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // This first pass reads only outWidth and outHeight and allocates no pixels.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mediaPath, opt);
                int dstWidth = opt.outWidth;
                int dstHeight = opt.outHeight;
                // Example: an 8000x4000 file with a 4096x2048 target. 8000/1 > 4096, so options
                // becomes 2. Then 4000 <= 4096 and 2000 <= 2048, so the loop stops at 2.
                if (width > 0 && (width < opt.outWidth || height < opt.outHeight)) {
                    while (dstHeight / options > height
                            || dstWidth / options > width) {
                        options *= 2;
                    }
                }
                // The second loop keeps doubling until both sides divided by options fit within
                // GlDebug.maxSize, even when no target size was given.
                if (GlDebug.maxSize > 0 && (opt.outWidth / options > GlDebug.maxSize || opt.outHeight / options > GlDebug.maxSize)) {
                    while (dstHeight / options > GlDebug.maxSize
                            || dstWidth / options > GlDebug.maxSize) {
                        options *= 2;
                    }
                }
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = options;
                decodeWithRetry(opt, mediaPath);
            } else {
                // Types that are neither camera nor local are loaded through
                // ImageLoader.getBitmapDirect with the requested size.
                bitmap = ImageLoader.getBitmapDirect(getContext().getApplicationContext(), mediaPath, width, height);
            }
            if (bitmap == null) {
                mainHandler.sendEmptyMessage(1);
                reportResult = false;
            } else {
                int realWidth = bitmap.getWidth();
                int realHeight = bitmap.getHeight();
                // Only the first successful decode sets the original size, because later passes
                // find the fields no longer -1.
                if (originalWidth == -1 && originalHeight == -1) {
                    originalWidth = realWidth;
                    originalHeight = realHeight;
                }
                // Too large for maxSize: a camera picture is reloaded once as its "?type=screen"
                // variant. Any other picture is reloaded with a target that keeps the aspect
                // ratio. Example with maxSize 4096 and an 8000x4000 bitmap: height =
                // 4096*4000/8000 = 2048 and width = 4096, and the next local decode then uses a
                // sample size of 2.
                if (GlDebug.maxSize > 0 && (realWidth > GlDebug.maxSize || realHeight > GlDebug.maxSize)) {
                    if (MediaTypes.isCameraType(mediaType) && !mediaPath.contains("?type=screen")) {
                        reportResult = loadPicture(Integer.MIN_VALUE, Integer.MIN_VALUE, mediaPath + "?type=screen");
                    } else {
                        if (realWidth > realHeight) {
                            realHeight = GlDebug.maxSize * realHeight / realWidth;
                            realWidth = GlDebug.maxSize;
                        } else {
                            realWidth = realWidth * GlDebug.maxSize / realHeight;
                            realHeight = GlDebug.maxSize;
                        }
                        reportResult = loadPicture(realWidth, realHeight, mediaPath);
                    }
                } else {
                    AppLogger.appendToLogFile("debug_album", "load picture, real size, width: " + realWidth + ", height: " + realHeight);
                }
            }
        }
        // Returns false when there is no context or when the final bitmap is null, and otherwise
        // the result of the last recursive pass.
        return reportResult;
    }

    /**
     * Each OutOfMemoryError doubles inSampleSize and decodes again with the same options object,
     * so the retry keeps halving both sides until a decode succeeds.
     */
    private void decodeWithRetry(BitmapFactory.Options opt, String path) {
        try {
            bitmap = BitmapFactory.decodeFile(path, opt);
        } catch (OutOfMemoryError e) {
            opt.inSampleSize *= 2;
            decodeWithRetry(opt, path);
        }
    }
}

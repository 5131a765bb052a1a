/*
 * Lets the user trim a local panoramic video and sends the result to the filter screen. The
 * LocalMediaInfo from the intent plays in a CustomCardboardView, while a DragSelectionAreaView
 * picks a start and end time in milliseconds; player callbacks keep the playhead inside that span.
 * The title bar's right action calls cutVideo, which checks length and free space and then runs
 * clipVideo on a background executor, using either an ffmpeg command or ImageEffects.transcode
 * depending on mediaInfo.isInvalid(). Results pass through preFilterEdit and onClipSuccess and end
 * at the main-thread handler, which reports success or failure, opens LibFilterActivity and
 * finishes. The processing flag, set by showProgress and cleared by onProcessFinished, blocks back
 * navigation and pausing while a cut runs.
 */
package com.briralin.camera.ui.editor.video.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.yi.libshare.ShareConfig;
import com.priberex.ffmpeg.CommandParse;
import com.briralin.camera.R;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.SphericalMetadataWriter;
import com.briralin.camera.common.utils.StorageUtils;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.video.combine.ImageEffects;
import com.briralin.camera.ui.album.activity.LibFilterActivity;
import com.briralin.camera.ui.album.event.AlbumEventExtra;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.editor.video.clip.ClipSizeHelper;
import com.briralin.camera.ui.editor.video.widget.DragSelectionAreaView;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.ProgressView;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;
import com.briralin.mediaplayer.listener.TouchListener;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

public class LocalVideoEditActivity extends BaseActivity
        implements View.OnClickListener,
        DragSelectionAreaView.OnDragSelectListener,
        CustomCardboardView.CardboardClickListener,
        TouchListener {

    private final static String TAG = "LocalVideoEditActivity";
    /**
     * Simulated milliseconds added on each progressRunnable tick; ticks come every 200 ms, so
     * simulated time runs 1.5 times faster than real time.
     */
    private final static int SIMULATE_PROGRESS = 300;
    /**
     * Message codes handled by handler; background threads send them so the outcome is processed
     * on the thread that created handler.
     */
    private final static int MSG_PROCESS_SUCCESS = 10000;
    private final static int MSG_PROCESS_FAIL = 10001;

    private CustomTitleBar titleBar;
    private DragSelectionAreaView dragSelectionView;
    private CustomCardboardView cardboardView;
    private TextView errorText;
    private LinearLayout loadingLayout;
    private LinearLayout progressLayout;
    private ImageView playButton;

    private ProgressView progressView;


    private LocalMediaInfo mediaInfo;
    private String sourcePath;
    private String outputPath;

    private int simulatedProgress = 0;
    private int videoDuration;

    /**
     * Expected cut length in simulated milliseconds, set in clipVideo just before progressRunnable
     * is first posted; it is the divisor for the simulated percentage.
     */
    private int estimatedCutTime;
    /**
     * -1 means the player has not reported ready yet; onPrepared uses it to set the initial selection.
     */
    private int playPosition = -1;
    private boolean playing = false;
    /**
     * Set only by onSelectionChanged; if it is still false when an isInvalid() video is cut, no
     * ffmpeg cut runs and the original file goes straight to preFilterEdit.
     */
    private boolean editChanged = false;
    /**
     * True from showProgress until onProcessFinished; while true, back presses are refused,
     * pausePlayback does nothing and onPrepared leaves the loading overlay alone.
     */
    private boolean processing;
    /**
     * Set by onPrepared and cleared by onError; pausePlayback, onPosition and onCompletion do
     * nothing to the UI until it is true.
     */
    private boolean playerReady;


    /**
     * Starts LibFilterActivity with the cut file as source, a new timestamped "_edit.mp4" path in
     * videoEditDir as target, and the source video's dimensions as the target size.
     */
    private void openLibFilter(String fileName) {
        File file =  new File(StoragePaths.videoEditDir);
        // mkdir creates only the last directory level, so the parent of videoEditDir must already
        // exist.
        if(file != null && !file.exists()){
            file.mkdir();
        }

        String technologyFileSave = StoragePaths.videoEditDir +System.currentTimeMillis()+"_edit.mp4";
        Intent intent = new Intent(LocalVideoEditActivity.this,LibFilterActivity.class);
        intent.putExtra(LibFilterActivity.EXTRA_SRC_PATH, fileName);
        intent.putExtra(LibFilterActivity.EXTRA_TARGET_PATH, technologyFileSave);
        intent.putExtra(LibFilterActivity.EXTRA_TARGET_WIDTH, mediaInfo.dimensions[0]);
        intent.putExtra(LibFilterActivity.EXTRA_TARGET_HEIGHT,  mediaInfo.dimensions[1]);
        startActivity(intent);

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Order matters here: the result is set before finish(), and the filter screen is
                // started before this activity closes.
                case MSG_PROCESS_SUCCESS: {
                    // State 2 also pins the bar to 100 inside onProcessFinished.
                    onProcessFinished(2);
                    showToastResId(R.string.video_edit_success);
                    Intent intent = new Intent();
                    intent.putExtra("LocalInfo", mediaInfo);
                    setResult(Activity.RESULT_OK, intent);
                    openLibFilter(outputPath);
                    StatisticsFacade.onEventWithKey(LocalVideoEditActivity.this, "EditVideoEvent",
                            "cutRate", "CutSuccess");
                    LocalVideoEditActivity.this.finish();

                }
                break;
                case MSG_PROCESS_FAIL: {
                    onProcessFinished(3);
                    showToastResId(R.string.video_edit_fail);
                    StatisticsFacade.onEventWithKey(LocalVideoEditActivity.this, "EditVideoEvent",
                            "cutRate", "CutFail");
                }
                break;
            }
        }
    };

    /**
     * Fakes progress for the ffmpeg path, which gives no progress reports. Example: an 8000 ms cut
     * from 0 gives estimatedCutTime 1000, so ticks show 30, 60 and 90 percent, and at 120 the
     * runnable stops reposting itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            simulatedProgress += SIMULATE_PROGRESS;
            int percent = (int) (simulatedProgress * 100 / estimatedCutTime);
            // Self-posting stops once the estimate reaches 99, so the bar stays below 100 until
            // onProcessFinished or onClipSuccess sets it.
            if (percent < 99) {
                updateProgress(percent);
                handler.postDelayed(progressRunnable, 200);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video_edit);
        initViews();
        loadMedia();

    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending progressRunnable from reposting itself after the activity is gone.
        handler.removeCallbacks(progressRunnable);
        // Called directly so the player is released here rather than waiting for the view to be
        // detached.
        cardboardView.onDetachedFromWindow();


    }


    private void initViews() {
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {
                // Playback is paused before the cut; cutVideo itself then stops the player once
                // both checks pass.
                pausePlayback();
                cutVideo();
            }
        });
        dragSelectionView = (DragSelectionAreaView) findViewById(R.id.dragView);
        cardboardView = (CustomCardboardView) findViewById(R.id.surfaceView);


        errorText = (TextView) findViewById(R.id.tvError);
        loadingLayout = (LinearLayout) findViewById(R.id.llLoading);
        progressLayout = (LinearLayout) findViewById(R.id.llProgress);
        playButton = (ImageView) findViewById(R.id.ivPlay);
        progressView = (ProgressView) findViewById(R.id.progressView);


        playButton.setOnClickListener(this);
        dragSelectionView.setOnDragSelectListener(this);

        // Both overlays consume every touch, so the views under them cannot be used while loading
        // or processing is shown.
        loadingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * Finishes at once when no "LocalInfo" extra is present; otherwise it shows the loading
     * overlay until onPrepared or onError. The render type is chosen by mediaInfo.isInvalid(), the
     * same test clipVideo uses to choose how to cut.
     */
    private void loadMedia() {
        mediaInfo = getIntent().getParcelableExtra("LocalInfo");
        if (mediaInfo == null) {
            finish();
        } else {
            showLoading();
            // The display name, not filePath, is kept, because cutVideo builds the output file
            // name from it.
            sourcePath = mediaInfo.displayName;
            if (mediaInfo.isInvalid()){
                cardboardView.init(CustomCardboardView.RenderType.VRVideo, this, mediaInfo.filePath);
            }else {
                cardboardView.init(CustomCardboardView.RenderType.DualVRVideo, this, mediaInfo.filePath);
            }

            cardboardView.setDataSource(mediaInfo.filePath);
            cardboardView.setCustomRenderMode(1);
            // This activity receives the player callbacks: onPrepared, onPosition, onError and
            // onCompletion.
            cardboardView.setRenderListener(this);
            cardboardView.setCardboardViewClickListener(this);
        }

    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    private void showProgress() {
        processing = true;
        progressView.setState(1);
        progressLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Posted to the UI thread because it is called from progressRunnable, the transcode callbacks
     * and the media-scanner callback.
     */
    private void updateProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(percent);
            }
        });
    }

    /**
     * Shared end point for a run: it stops the simulated progress, clears processing, sets the
     * progress view state and hides the progress overlay. onPrepared also calls it with 0.
     */
    private void onProcessFinished(int state) {
        handler.removeCallbacks(progressRunnable);
        processing = false;
        if (state == 2)
            progressView.setProgress(100L);
        progressView.setState(state);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Called on player error: it hides play, shows the error text, dims and disables the save
     * action, and swallows every touch on the selection view, so no cut can start.
     */
    private void disableEditing() {
        playButton.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        titleBar.setRightTextEnable(false);
        titleBar.setRightTextColor(getResources().getColor(R.color.white_20_percent));
        cardboardView.setEnabled(false);
        dragSelectionView.setDrawableEnable(false);
        dragSelectionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivPlay: {
                playing = true;
                playButton.setVisibility(View.GONE);
                if (playPosition > dragSelectionView.getRightSelectTime() - 100) {
                    // restart from the left position when progress is at the right position
                    playPosition = dragSelectionView.getLeftSelectTime();
                }
                cardboardView.seekTo(playPosition);
                cardboardView.play();
            }
            break;
        }
    }

    /**
     * Requires a span of at least 1000 ms and enough free space, then builds the output name and
     * starts clipVideo. videoDuration is set only in onPrepared, so this assumes the player has
     * reported ready.
     */
    private void cutVideo() {


        if (dragSelectionView.getRightSelectTime() - dragSelectionView.getLeftSelectTime() < 1000) {
            showToastResId(R.string.video_edit_video_length_too_short);
            return;
        }

        // Scales the file size by the selected span over videoDuration. For example, size 400 MB and
        // a span of 10000 out of 40000 gives 100 MB needed. videoDuration is set only in onPrepared.
        if (StorageUtils.getAvailableStorageSize() <= mediaInfo.size * (dragSelectionView.getRightSelectTime() - dragSelectionView.getLeftSelectTime()) / videoDuration) {
            showToastResId(R.string.video_edit_space_not_enough);
            return;
        }


        cardboardView.stop();

        // Drops the last four characters, which assumes an extension such as ".mp4": "trip.mp4"
        // becomes "trip".
        String source = sourcePath.substring(0, sourcePath.length() - 4);
        String name;
        // Re-cutting an edited file strips the prefix and the old time suffix, so editPrefix +
        // "trip_123" becomes "trip" and names do not keep growing.
        if(source.contains(StoragePaths.editPrefix)){
            int l = StoragePaths.editPrefix.length();
            int n = source.lastIndexOf("_");
            name = source.substring(l,n);
        }else {
            name = source;
        }


        String location = StoragePaths.dcimDir;
        String time = TimeUtil.formatTime(System.currentTimeMillis());
        // The new file goes in the DCIM directory as editPrefix, base name, "_" and the formatted
        // current time, followed by ".mp4".
        String finalName = StoragePaths.editPrefix + name + "_" + time + ".mp4";

        AppLogger.logDebugWithTag(TAG, "cut_path:" + location + "  name:" + finalName);
        // processing is set before the background work starts, so back presses are refused from
        // this point on.
        showProgress();
        // The float selection times are cast to int in milliseconds before being passed on.
        clipVideo(mediaInfo.filePath, location + finalName, (int) dragSelectionView.getLeftSelectTime(), (int) dragSelectionView.getRightSelectTime());

    }

    /**
     * Runs off the main thread. Every branch ends in preFilterEdit or in MSG_PROCESS_FAIL, so
     * processing is always cleared through the handler. start and end are milliseconds.
     */
    private void clipVideo(String filePath, String targetPath, float start, float end) {
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebugWithTag(TAG, "start = " + start + " end = " + end + " filePath = " + filePath + " targetPath = " + targetPath);
                long timeStarted = System.currentTimeMillis();
                if (mediaInfo.isInvalid()) {
                    if (!editChanged){
                        AppLogger.logDebugWithTag(TAG, "no need to cut, go to lib directly");
                        preFilterEdit(filePath);
                    }else {
                        simulatedProgress = 0;
                        // Expected time grows with the cut length and with how far the start lies
                        // into the file. Example: start 40000 and end 80000 give 40000 / 8 + 40000
                        // / 40 = 6000.
                        estimatedCutTime = (int) ((end - start) / 8 + start / 40);
                        handler.post(progressRunnable);
                        // Spaces in both paths are escaped with a backslash because the command is
                        // a single string; times are converted to seconds.
                        String s = new com.priberex.ffmpeg.CommandBuilder().setInput(filePath.replace(" ", "\\ ")).setStartTime(start / 1000).setDuration((end - start) / 1000).setOutput(targetPath.replace(" ", "\\ ")).build();
                        AppLogger.logDebugWithTag(TAG, "command = " + s);
                        int i = new CommandParse().ffmpegRunCommand(s);
                        // A zero return code is not enough: output smaller than 10240 bytes also
                        // counts as a failure.
                        if (i == 0 && new File(targetPath).length() >= 10240) {
                            long useTime = (System.currentTimeMillis() - timeStarted);
                            int cutTime = (int) (useTime / 1000);
                            StatisticsFacade.onResultWithValue(LocalVideoEditActivity.this, "CutStitchVideoUseTimeEvent", cutTime);
                            preFilterEdit(targetPath);
                        } else {
                            handler.sendEmptyMessage(MSG_PROCESS_FAIL);
                            AppLogger.logDebugWithTag(TAG, "clip failed");
                        }
                    }

                    // Duration statistic in whole seconds of the selected span, logged whether or
                    // not a cut actually ran.
                    StatisticsFacade.onResultWithValue(LocalVideoEditActivity.this, "CutStitchVideoDurationEvent", (int) (end - start) / 1000);
                } else {
                    // The non-isInvalid path gets real progress from the transcoder. Its times are
                    // scaled by 1000 from milliseconds, and its dimensions are passed in the order
                    // [1], [0].
                    ImageEffects.transcode(filePath, targetPath, (int) start * 1000, (int) end * 1000, mediaInfo.dimensions[1], mediaInfo.dimensions[0], true, new ShareConfig.ShareCallback() {
                        @Override
                        public void onStatus(String s, int i) {
                            // Reported progress is scaled to at most 99, so only onClipSuccess
                            // shows 100.
                            updateProgress(i * 99 / 100);
                        }

                        @Override
                        public void onCancelled(String s) {
                            // On cancel, the file named by the callback is deleted; no message is
                            // sent to handler here.
                            File file = new File(s);
                            if (file.exists()) {
                                file.delete();
                            }
                        }

                        @Override
                        public void onFailed(String s, String s1) {

                            // The partial output is deleted before the failure is reported.
                            File file = new File(s1);
                            if (file.exists()) {
                                file.delete();
                            }

                            handler.sendEmptyMessage(MSG_PROCESS_FAIL);
                            AppLogger.logDebugWithTag(TAG, "clip failed");

                        }

                        @Override
                        public void onCompleted(String s, String s1) {
                            long useTime = (System.currentTimeMillis() - timeStarted);
                            int cutTime = (int) (useTime / 1000);
                            StatisticsFacade.onResultWithValue(LocalVideoEditActivity.this, "CutNonStitchVideoUseTimeEvent", cutTime);
                            // The path from the completion callback, not targetPath, goes on to
                            // the filter check.
                            preFilterEdit(s1);

                        }
                    });
                    StatisticsFacade.onResultWithValue(LocalVideoEditActivity.this, "CutNonStitchDurationEvent", (int) (end - start) / 1000);

                }
                StatisticsFacade.onEventWithKey(LocalVideoEditActivity.this, "EditVideoEvent", "videoStitchType", (mediaInfo.isInvalid() ? "stitch" : "nonStitch") + "_" + mediaInfo.dimensions[0] + "*" + mediaInfo.dimensions[1]);

            }
        });

    }

    /**
     * 有一种特殊的情况：剪辑后的双鱼眼中每个子视频的分辨率大于滤镜能够处理的分辨率。出现这种情况的时候，
     * 需要先把剪辑后的视频压缩，然后再进行滤镜。
     */
    private void preFilterEdit(String path) {

        // Re-enters with the compressed output when compression is needed, so the chain ends only
        // once ClipSizeHelper.resizeForFilter returns false for mediaInfo; then onClipSuccess
        // takes the last path.
        if (ClipSizeHelper.resizeForFilter(mediaInfo)) {
            final String targetPath = StoragePaths.videoEditDir + "compress_" + System.currentTimeMillis() + ".mp4";
            Log.d(TAG, "preFilterEdit: compress needed to do filter edit, " + mediaInfo.dimensions[0] + ", " + mediaInfo.dimensions[1] + "path: " + path + ", targetPath: " + targetPath);
            // With -1 as start and end the whole clip is transcoded; dimensions are passed in the
            // order [0], [1], with false where clipVideo passes true.
            ImageEffects.transcode(
                path, 
                targetPath, 
                -1 /* start */, 
                -1 /* endTime */, 
                mediaInfo.dimensions[0], 
                mediaInfo.dimensions[1], 
                false, 
                new ShareConfig.ShareCallback() {
                    @Override
                    public void onStatus(String s, int i) {
                        // Updates only when the new value is higher, so the bar never moves back
                        // below the progress reached during the cut. Example: i = 50 gives 49.
                        if (progressView.getProgress() < i * 99 / 100)
                            updateProgress(i * 99 / 100);
                    }

                    @Override
                    public void onCancelled(String s) {
                        File file = new File(s);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    @Override
                    public void onFailed(String s, String s1) {

                        File file = new File(s1);
                        if (file.exists()) {
                            file.delete();
                        }

                        handler.sendEmptyMessage(MSG_PROCESS_FAIL);
                        AppLogger.logDebugWithTag(TAG, "clip failed");

                    }

                    @Override
                    public void onCompleted(String s, String s1) {
                        preFilterEdit(s1);
                    }
                }
            );
            return;
        }
        onClipSuccess(path);


    }


    /**
     * Records outputPath for the success message, then scans the file, writes spherical metadata,
     * waits one second and scans again before reporting success. A write failure deletes the file
     * and reports failure.
     */
    private void onClipSuccess(String path) {
        outputPath = path;
        AppLogger.logDebugWithTag(TAG, "clip success time" + System.currentTimeMillis() + " path=" + path);
        MediaInfoUtil.scanMediaFile(path, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(final String scanPath, Uri uri) {

                try {
                    // Runs inside the first scan callback, so the scanner has already seen the
                    // file before the metadata is written.
                    SphericalMetadataWriter.addSphericalMetadata(scanPath);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The simulated ticks are stopped before the bar is set to 100, so a late tick
                    // cannot overwrite it.
                    handler.removeCallbacks(progressRunnable);
                    updateProgress(100);
                    // A second scan picks up the file after the metadata change; only after it are
                    // the album event and the success message sent.
                    MediaInfoUtil.scanMediaFile(scanPath, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            EventBus.getDefault().post(new AlbumEventExtra());
                            handler.sendEmptyMessage(MSG_PROCESS_SUCCESS);
                        }
                    });
                } catch (IOException e) {
                    File file = new File(scanPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    handler.sendEmptyMessage(MSG_PROCESS_FAIL);
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while a cut runs; otherwise the player is stopped before finishing.
        if (processing) {
            showToastResId(R.string.video_edit_processing);
        } else {
            cardboardView.stop();
            finish();
        }
    }

    /**
     * Any drag of the selection pauses playback and marks the edit as changed, which decides
     * whether an isInvalid() video is cut.
     */
    @Override
    public void onSelectionChanged() {
        pausePlayback();
        editChanged = true;
    }

    @Override
    public void onSeekPosition(float seekPosition) {
        // Stored so that the play button and onPrepared resume from the dragged point.
        playPosition = (int) seekPosition;
        cardboardView.seekTo(playPosition);
    }

    /**
     * On the first ready call the selection spans 0 to videoDuration. Later calls re-seek to the
     * saved position. Loading is hidden only when no cut is running.
     */
    @Override
    public void onPrepared(int durationMs, int fps) {
        playerReady = true;
        playing = true;
        // Later used as the divisor in cutVideo's free-space estimate.
        this.videoDuration = durationMs;

        if (playPosition == -1) {
            playPosition = 0;
            dragSelectionView.setSelection(playPosition, this.videoDuration);
            playButton.setVisibility(View.GONE);
        } else {
            cardboardView.seekTo(playPosition);
        }
        if (!processing) {
            hideLoading();
            // State 0 also clears any pending progress ticks and hides the progress overlay.
            onProcessFinished(0);
        }


    }

    @Override
    public void onPosition(final int position) {
        // Moves forward only while playing; a reported position at or below the stored one is
        // ignored, so seeks made by onSeekPosition are not overwritten.
        if (playPosition < position && playing) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!playerReady) return;
                    playPosition = position;
                    dragSelectionView.setProgress(position);
                    // Reaching the right edge pauses and rewinds the playhead to the left edge, so
                    // playback stays inside the selection.
                    if (dragSelectionView.getRightSelectTime() <= position) {
                        pausePlayback();
                        playPosition = dragSelectionView.getLeftSelectTime();
                        dragSelectionView.setProgress(playPosition);
                    }
                }
            });
        }
    }

    @Override
    public void onError(int what, int extra) {
        // Clearing both flags turns pausePlayback, onPosition and onCompletion into no-ops for the
        // UI from here on.
        playerReady = false;
        playing = false;
        disableEditing();
        hideLoading();
    }

    @Override
    public void onBufferingUpdate(int buffered) {

    }



    @Override
    public void onCompletion() {
        // When the end is reached, the play button is shown and the playhead goes back to the left
        // edge, but only while the player is still usable.
        playing = false;
        if (playerReady) {
            playButton.setVisibility(View.VISIBLE);
            playPosition = dragSelectionView.getLeftSelectTime();
            dragSelectionView.setProgress(playPosition);
        }

    }

    @Override
    public void onFrameAvailable() {

    }

    @Override
    public void onCardboardClick() {
        // Tapping the video pauses it, under the same conditions as pausePlayback.
        pausePlayback();
    }

    /**
     * Posted to the UI thread because player callbacks may arrive elsewhere. It does nothing
     * unless the player is ready and playing and no cut is running, so a pause during processing
     * leaves playing unchanged.
     */
    private void pausePlayback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(playerReady && cardboardView!=null){
                    if (playing) {
                        if (!processing) {
                            playButton.setVisibility(View.VISIBLE);
                            cardboardView.pause();
                            playing = false;
                        }
                    }
                }
            }
        });
    }
}

/*
 * Plays one video in the cardboard view and keeps the play button, seek bar, loading indicator and
 * bottom bar in step with the player. onCreateView wires the views and either loads at once or, on
 * restore, sets needsLoad. loadMedia leads through checkMobileDataAndPlay to startPlayback, which
 * hands the path to the view. The view reports back through onPrepared, onPosition,
 * onBufferingUpdate, onFrameAvailable, onError and onCompletion, several of which post UI work
 * with runOnUiThread or post. These callbacks share playing, seeking, currentPosition and
 * frameFailed, and hideControlsTask on handler hides the bottom bar 5 s into playback.
 */
package com.briralin.camera.ui.album.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.album.model.MediaTypes;
import com.briralin.camera.ui.album.widget.CompassView;
import com.briralin.camera.ui.main.widget.VideoSeekBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;
import com.briralin.mediaplayer.listener.TouchListener;

import java.io.File;

/**
 * Show video.
 */
public class VideoDetailFragment extends BaseDetailFragment
        implements View.OnClickListener, VideoSeekBar.SeekBarListener, CustomCardboardView.CardboardClickListener, TouchListener {

    /**
     * Hidden as a whole by showResolutionUnsupported, with the unsupported text shown in its
     * place.
     */
    private FrameLayout mainLayout;
    /**
     * Length in ms from onPrepared. onPosition ignores ticks past it, and onBufferingUpdate treats
     * a buffered position equal to it as fully loaded.
     */
    private int duration;
    /**
     * Last accepted position. Set by onPosition ticks and seek bar drags, reset to 0 by onPrepared
     * and onCompletion, and used as the seek target in onStopTracking.
     */
    private int currentPosition;
    private TextView unsupportedText;
    private TextView playNoteView;
    private ImageView playButton;
    private VideoSeekBar seekBar;
    /**
     * Bound to the looper of the thread that constructs the fragment; only hideControlsTask is
     * posted to it.
     */
    private Handler handler = new Handler();

    /**
     * True from onPlayStarted until pausePlayback or onCompletion; gates the auto-hide timer,
     * position ticks and the resume in onResume.
     */
    private boolean playing = false;
    /**
     * Set only when onBufferingUpdate pauses for a shown download, so onDownloadStateChanged
     * resumes only playback that was paused this way.
     */
    private boolean resumeAfterDownload = false;
    /**
     * Set true only by onFrameAvailable and never cleared here. While it is false, onPosition
     * treats playback as failed, and onError shows the unsupported message for local media.
     */
    private boolean frameFailed = false;
    /**
     * Visibility of playNoteView when onVrModeEnter ran, so onVrModeExit restores the note only if
     * it had been shown.
     */
    private boolean playNoteWasVisible = false;
    /**
     * True while the seek bar is being dragged; onPosition and onBufferingUpdate skip their normal
     * work meanwhile.
     */
    private boolean seeking = false;

    /**
     * Posted by scheduleAutoHide 5 s after playback starts or a seek ends. Pausing, dragging the
     * seek bar, onPause and onCompletion remove it first, so it never fires on a paused screen.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            setBottomBarHidden(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_video_detail, null);

        initViews(view);

        seekBar = (VideoSeekBar) view.findViewById(R.id.vrSeekBar);
        compassView = (CompassView) view.findViewById(R.id.original_point);
        unsupportedText = (TextView) view.findViewById(R.id.tvResolutionUnSupport);
        mainLayout = (FrameLayout) view.findViewById(R.id.flmain);
        playButton = (ImageView) view.findViewById(R.id.playBtn);
        playNoteView = (TextView) view.findViewById(R.id.tvPlayNote);

        seekBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Kept hidden until loadMedia makes it visible.
        cardboardView.setVisibility(View.GONE);

        compassView.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        renderModeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangedListener(this);

        // Camera media shows the play note. Local media whose path is non-empty and lacks "YITL"
        // shows the IMU option, enabled only when a sidecar file exists: for "/a/b.mp4" that file
        // is "/a/b.mp4.imu". Other types change neither.
        if (MediaTypes.isCameraType(mediaType)) {
            playNoteView.setVisibility(View.VISIBLE);
        } else if (MediaTypes.isLocalType(mediaType) && !MediaTypes.isEmptyOrYitl(mediaPath)) {
            // check if has generated imu file
            File imuFile = new File(mediaPath + ".imu");
            if (imuFile.exists()) {
                moreMenu.setIMUModeEnabled(true);
            }
            moreMenu.setIMUModeVisible(View.VISIBLE);
        }

        // A fresh fragment starts loading now; a restored one only sets needsLoad and loads
        // nothing here.
        if (savedInstanceState == null) {
            loadMedia();
        } else {
            needsLoad = true;
        }

        return view;
    }

    @Override
    protected void loadMedia() {
        // The listeners are set before checkMobileDataAndPlay can start playback, so the first
        // callbacks already reach this fragment.
        setupCardboard();
        cardboardView.setRenderListener(this);
        cardboardView.setCardboardViewClickListener(this);
        cardboardView.setVisibility(View.VISIBLE);

        // Drops any hide still pending from an earlier play; the compass stays hidden until
        // startPlayback shows it.
        handler.removeCallbacks(hideControlsTask);
        setCompassVisible(false);

        checkMobileDataAndPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelled so the bar is not hidden while the fragment is paused.
        handler.removeCallbacks(hideControlsTask);
        // The view is always paused here, matching the resume in onResume.
        if (cardboardView != null) {
            cardboardView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cardboardView != null) {
            cardboardView.onResume();
        }
        // Playback that was running when paused resumes here. The bar is shown first unless render
        // mode is 3, and mode 3 always ends with the bar hidden.
        if (playing) {
            if (bottomBarHidden && getRenderMode() != 3) {
                setBottomBarHidden(false);
            }
            resumePlayback();
        }
        if (getRenderMode() == 3) {
            setBottomBarHidden(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Edit stops playback before triggerEdit. Delete and download log a statistics event only
        // for community and camera types, then act for every type.
        switch (v.getId()) {
            case R.id.original_point:
                onResetVisualAngleClick();
                break;
            case R.id.renderModeBtn:
                restartAutoHide();
                onRenderModeClick();
                break;
            case R.id.editBtn:
                StatisticsFacade.onResult(activity, "MediaDetailEvent", "clickEditVideo");
                if (cardboardView != null) {
                    cardboardView.stopPlayback();
                }
                triggerEdit();
                break;
            case R.id.deleteBtn:
                if (MediaTypes.isCommunityType(mediaType)) {
                    StatisticsFacade.onEventWithKey(getContext(), "MediaDetailEvent",
                            "delete", "clickDelete_Community_Video");
                } else if (MediaTypes.isCameraType(mediaType)) {
                    StatisticsFacade.onEventWithKey(getContext(), "MediaDetailEvent",
                            "delete", "clickDelete_Camera_Video");
                }
                triggerDelete();
                break;
            case R.id.downloadBtn:
                if (MediaTypes.isCommunityType(mediaType)) {
                    StatisticsFacade.onEventWithKey(getContext(), "MediaDetailEvent",
                            "download", "clickDownload_Community_Video");
                } else if (MediaTypes.isCameraType(mediaType)) {
                    StatisticsFacade.onEventWithKey(getContext(), "MediaDetailEvent",
                            "download", "clickDownload_Camera_Video");
                }
                triggerDownload();
                break;
            case R.id.moreBtn:
                toggleMoreMenu();
                break;
            case R.id.playBtn:
                togglePlayPause();
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onCardboardClick() {
        // The auto-hide timer is updated only when handleBackPress returns true.
        if (handleBackPress()) {
            updateAutoHide(bottomBarHidden);
        }
    }

    private void updateAutoHide(boolean barHidden) {
        // Showing the bar while playing restarts the 5 s timer; any other case just cancels it.
        if (!barHidden && playing) {
            restartAutoHide();
        } else {
            handler.removeCallbacks(hideControlsTask);
        }
    }

    private void checkMobileDataAndPlay() {
        // Community media on mobile data waits for the dialog: the right button dismisses it and
        // plays, and the left finishes the activity. setCancelable(false) keeps back presses and
        // outside touches from cancelling it.
        if (MediaTypes.isCommunityType(mediaType) && WifiUtils.isMobileDataConnected(getContext())) {
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.play_video_with_mobile_data));
            bundle.putString("right_button", getString(R.string.play_video_with_mobile_data_button_right));
            CustomCenterDialogFragment dialog = (CustomCenterDialogFragment)
                    CustomCenterDialogFragment.instantiate(getActivity(),
                            CustomCenterDialogFragment.class.getName(), bundle);
            dialog.setCancelable(false);
            dialog.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onRightClick(DialogFragment f) {
                    f.dismissAllowingStateLoss();
                    startPlayback();
                }

                @Override
                public void onLeftClick(DialogFragment f) {
                    getActivity().finish();
                }

                @Override
                public void onCancelled(DialogFragment f) {
                }
            });
            dialog.showIn(getActivity());
        } else {
            startPlayback();
        }
    }

    /**
     * Called by onError and by the frame-failure path of onPosition.
     */
    public void showResolutionUnsupported() {
        mainLayout.setVisibility(View.GONE);
        unsupportedText.setVisibility(View.VISIBLE);
        activity.hideMediaActions();
    }

    public void startPlayback() {
        // Render mode is forced to 1 before the source is set. Loading stays visible until
        // onPlayStarted (local media), onBufferingUpdate, onError or onCompletion hides it.
        if (getRenderMode() != 1) {
            setRenderMode(1);
        }
        setCompassVisible(true);
        setLoadingVisible(true);
        cardboardView.setDataSource(mediaPath);
    }

    private void setSeekProgress(int pos) {
        seekBar.setProgress(pos);
    }

    @Override
    protected void onVrModeEnter() {
        // Records whether the note was shown, so onVrModeExit brings it back only in that case.
        playNoteWasVisible = playNoteView.getVisibility() == View.VISIBLE;
        if (playNoteWasVisible) {
            playNoteView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onVrModeExit() {
        if (playNoteWasVisible) {
            playNoteView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUserProgressChanged(int progress) {
        // Dragging only moves the bar and currentPosition; the player seeks once, in
        // onStopTracking.
        currentPosition = progress;
        setSeekProgress(currentPosition);
    }

    @Override
    public void onStartTracking() {
        // Blocks position and buffering updates and keeps the bar from hiding while the user
        // drags.
        seeking = true;
        handler.removeCallbacks(hideControlsTask);
    }

    @Override
    public void onStopTracking() {
        // The seek runs off the main thread with the position taken when it is queued. seeking is
        // cleared before the seek completes.
        final int seekTarget = currentPosition;
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                cardboardView.seekTo(seekTarget);
            }
        });
        seeking = false;
        // Starts the 5 s hide again only if still playing; onStartTracking already removed the
        // earlier one.
        scheduleAutoHide();
    }

    public void togglePlayPause() {
        if (playing) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    @Override
    public void onPrepared(final int videoDuration, final int fps) {
        // The view is started at once, while the menu, seek bar and onPlayStarted go through
        // runOnUiThread. playing turns true only there, so onPosition ignores ticks that arrive
        // before it.
        duration = videoDuration;
        currentPosition = 0;
        cardboardView.startPlayback();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // IMU samples follow frames of up to 40 fps: a faster video hides and disables
                // IMU mode.
                if (fps > 40) {
                    moreMenu.setIMUModeVisible(View.GONE);
                    moreMenu.setIMUModeEnabled(false);
                }
                setSeekProgress(currentPosition);
                // Sets the bar's range to the duration, with the thumb at 0.
                seekBar.setDurationAndPosition(videoDuration, 0);
                onPlayStarted();
            }
        });
    }

    @Override
    public void onPosition(int position) {
        // Only ticks that cross at least one whole-second boundary count. For example, 4999 to 5000
        // gives 5 - 4 = 1 and counts, while 5000 to 5999 gives 0 and is skipped. Positions past
        // duration are ignored.
        if (playing && !seeking && ((position / 1000) - (currentPosition / 1000) >= 1) && position <= duration) {
            // Until onFrameAvailable sets frameFailed, a counted tick is reported as a frame failure: the
            // unsupported message is shown and playback stops.
            if (!frameFailed) {
                // show frame fail info
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResolutionUnsupported();
                        pausePlayback();
                        // Resets position, button and bar after the unsupported message replaces
                        // the player.
                        onCompletion();
                    }
                });
                StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent",
                        "playVideo", "frameFail");
            } else {
                // currentPosition is written here and read when the posted runnable runs, so the
                // bar shows the latest accepted tick at that moment.
                currentPosition = position;
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        setSeekProgress(currentPosition);
                    }
                });
            }
        }
    }

    /**
     * Marks playback as running, asks for music-stream audio focus with no change listener, and
     * starts the 5 s hide. Reached from onPrepared through runOnUiThread and from resumePlayback.
     */
    public void onPlayStarted() {
        playing = true;
        playButton.setImageResource(R.drawable.video_pause);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // For other media types, loading is hidden by buffering reports in onBufferingUpdate.
        if (MediaTypes.isLocalType(mediaType)) {
            setLoadingVisible(false);
        }
        restartAutoHide();
    }

    @Override
    public void onError(int type, int errorID) {
        AppLogger.logDebug("play video failed.type = " + type + " errorID = " + errorID);
        // A local video that never produced a frame is shown as unsupported. Any other failure,
        // including a local one after frames arrived, only gets a toast. Both paths then reset
        // through onCompletion and disable actions and controls.
        if (MediaTypes.isLocalType(mediaType) && !frameFailed) {
            showResolutionUnsupported();
            StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent",
                    "playVideo", "errorFail");
        } else {
            ToastUtils.showToast(getContext(), R.string.open_video_failed);
        }
        setLoadingVisible(false);
        onCompletion();
        activity.setMediaActionsEnabled(false);
        disableControls();
        // The event key carries the source size, such as "loadVideoFailed_3840*1920".
        StatisticsFacade.onResult(getActivity(), "MediaDetailEvent", "loadVideoFailed_" + mediaWidth + "*" + mediaHeight);
    }

    @Override
    public void onBufferingUpdate(int position) {
        // position: the buffered part of the video in ms (the view turns the player's percentage
        // into a position).
        // A position equal to duration, or a report during a seek, only hides loading.
        if (position != duration && !seeking) {
            // If a download is shown while playing, playback pauses and resumeAfterDownload marks it
            // for onDownloadStateChanged to resume.
            if (activity.isDownloading && playing) {
                resumeAfterDownload = true;
                pausePlayback();
            }
            seekBar.setSecondaryProgress(position);
            // Loading hides once the buffer reaches the playhead. With currentPosition 12000, a
            // buffered 15000 hides it, while 10000 or 0 shows it.
            if (position > 0 && currentPosition <= position) {
                setLoadingVisible(false);
            } else {
                setLoadingVisible(true);
            }
        } else {
            setLoadingVisible(false);
        }
    }

    @Override
    public void onCompletion() {
        // Also reached from onError and the frame-failure path, so it resets state itself. The
        // button and bar change via seekBar.post, and the bar is shown after the timer is removed
        // so it cannot be hidden again.
        currentPosition = 0;
        playing = false;
        setLoadingVisible(false);
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                playButton.setImageResource(R.drawable.video_play);
                setSeekProgress(currentPosition);
            }
        });
        if (getRenderMode() == 3) {
            // Leaves render mode 3 through onVrModeChanged(false) when playback ends.
            onVrModeChanged(false);
        }
        handler.removeCallbacks(hideControlsTask);
        setBottomBarHidden(false);
    }

    @Override
    public void onFrameAvailable() {
        // Records that a frame arrived. From then on, onPosition advances the bar and onError
        // shows a toast instead.
        frameFailed = true;
        setLoadingVisible(false);
    }

    @Override
    public void onDownloadStateChanged(boolean downloading) {
        // The else branch also runs when a download is reported while already paused.
        // resumeAfterDownload is cleared the first time it resumes.
        if (downloading && playing) {
            pausePlayback();
        } else if (!playing && resumeAfterDownload) {
            resumeAfterDownload = false;
            resumePlayback();
        }
    }

    @Override
    public void stopPlayback() {
        // Pauses first so playing, the button and the bar follow, then stops the view; nothing
        // happens while the view is null.
        if (cardboardView != null) {
            if (playing) {
                pausePlayback();
            }
            cardboardView.stopPlayback();
        }
    }

    public void pausePlayback() {
        // Clears playing, swaps the icon, pauses the view and cancels the pending hide.
        playing = false;
        playButton.setImageResource(R.drawable.video_play);
        cardboardView.pausePlayback();
        handler.removeCallbacks(hideControlsTask);
        // Toggled only when hidden, so pausing never hides the bar.
        if (bottomBarHidden) {
            toggleBottomBar();
        }
    }

    public void resumePlayback() {
        // The view resumes first; onPlayStarted then sets playing, takes audio focus and restarts
        // the hide timer.
        cardboardView.resumePlayback();
        onPlayStarted();
    }

    public void restartAutoHide() {
        // Removing first leaves at most one hide pending after this call.
        handler.removeCallbacks(hideControlsTask);
        scheduleAutoHide();
    }

    public void scheduleAutoHide() {
        // Posts without removing earlier posts, so callers that need a single pending hide use
        // restartAutoHide. Does nothing while paused.
        if (playing) {
            handler.postDelayed(hideControlsTask, 5000L);
        }
    }
}

/*
 * Shows a live camera preview stream in a GL surface and drives its playback through the fragment
 * lifecycle. onCreateView wires a CameraMediaPlayer to the surface view's PlayerRenderer, builds a
 * MediaPlayerController around the same view and model renderer, and subscribes to EventBus.
 * Starting, stopping and destroying the player are posted to background executors. The hidden
 * flag, guarded by the fragment's monitor, keeps a start that is already queued from running after
 * onPause. Player errors show a retry layout whose button replays the last URL, and single taps go
 * to an optional TouchListener.
 */
package com.briralin.camera.ui.camera.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.manager.event.UpdateParamsEvent;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.ui.camera.controller.player.CameraMediaPlayer;
import com.briralin.camera.ui.camera.controller.player.PlayerRenderer;
import com.briralin.camera.ui.camera.controller.player.PreviewSurfaceView;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;
import com.briralin.mediaplayer.MediaPlayerController;
import com.briralin.mediaplayer.render.ModelRenderer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PreviewFragment extends BaseTrackFragment implements View.OnClickListener, CameraMediaPlayer.PlaybackErrorListener, PlayerRenderer.FrameListener, MediaPlayerController.GestureListener {

    /**
     * Written under the fragment's monitor in onPause and read under it by the queued play task;
     * volatile lets the unlocked checks in playUrl see the latest value from any thread.
     */
    private volatile boolean hidden = false;

    private CameraMediaPlayer mediaPlayer;
    private PreviewSurfaceView surfaceView;
    private TextView retryButton;
    private LinearLayout retryLayout,mLyoLoading;
    private PlayerRenderer renderer;
    private ModelRenderer yuvRender;

    /**
     * Last URL given to playUrl, recorded even when playback is then skipped, so playCurrent and
     * the retry button can replay it; starts empty.
     */
    private String currentUrl = "";
    private TouchListener touchListener;
    private MediaPlayerController playerHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preview, container, false);
        surfaceView = (PreviewSurfaceView) rootView.findViewById(R.id.preview_surface);

        retryButton = ((TextView) rootView.findViewById(R.id.preview_retry));
        retryButton.setOnClickListener(this);
        retryLayout = (LinearLayout) rootView.findViewById(R.id.llRetry);
        mLyoLoading = (LinearLayout) rootView.findViewById(R.id.llLoading);
        mediaPlayer = new CameraMediaPlayer(getActivity());
        mediaPlayer.setOnBufferingListener(this);
        renderer = surfaceView.getRenderer();
        renderer.setPlayerRenderListener(this);
        // yuvRender and surfaceView must both be set before the player helper is built below,
        // since createPlayerHelper hands both to the builder.
        yuvRender = renderer.getGLRender();
        mediaPlayer.setGLSurface(surfaceView, renderer);

        //初始化player helper
        playerHelper = createPlayerHelper(getActivity());
        // Balanced by the unregister in onDestroy; until then each UpdateParamsEvent reaches
        // onEvent.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before the stop is queued so that a play task already queued on the
        // recreating-preview executor sees it and does not start playback.
        synchronized (this) {
            hidden = true;
        }
        // Only queues the stop on the preview executor, so the player may still be running when
        // onPause returns.
        pausePlayback();
        playerHelper.pause((Context) getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the player is posted to the preview executor, the same one pausePlayback
        // uses, instead of running on the UI thread.
        AsyncExecutors.executePreview(new Runnable() {
            @Override
            public void run() {
                mediaPlayer.destroy();
            }
        });

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing hidden does not start playback by itself; it only lets later playUrl calls
        // through, and the loading layout stays visible until showLoading(false) is called.
        hidden = false;
        playerHelper.resume((Context) getActivity());
        showLoading(true);
        AppLogger.logDebugWithTag("debug_preview", "PreviewFragment onResume and " + "vf_start_status = " + SettingsManager.getInstance().getString("camera_vf_start_status"));
    }

    @Subscribe
    public void onEvent(UpdateParamsEvent event) {
        // Makes the renderer rebuild its combine parameters from settings on the next frame;
        // skipped if the view was never created.
        if (renderer != null) {
            renderer.updateParams();
        }
    }

    protected MediaPlayerController createPlayerHelper(Activity activity) {
        return MediaPlayerController.builder(activity)
                .view(surfaceView)
                .renderer(yuvRender)
                .listener(this)
                .build();
    }

    /**
     * With enable true, shows the surface and queues a restart of url; with enable false, hides
     * the surface behind a solid background and queues a stop. Returns early while the fragment is
     * hidden, and also without recording the URL while the activity is finishing.
     */
    public void playUrl(final String url, final boolean enable) {
        if (BaseActivity.isActivityFinishing(getActivity())) {
            return;
        }
        currentUrl = url;
        AppLogger.logDebugWithTag("debug_preview", "play preview url: " + url + " enable: " + enable + "mHidden = " + hidden);
        if(hidden){
            return;
        }
        if (surfaceView != null && mediaPlayer != null) {
            if (enable) {
                surfaceView.setVisibility(View.VISIBLE);
                surfaceView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                surfaceView.setKeepScreenOn(true);
                AsyncExecutors.executeRecreatingPreview(new Runnable() {
                    @Override
                    public void run() {
                        // If a stream is already running, it is stopped first and the task waits
                        // one second before starting the new one, blocking this executor thread
                        // for that time.
                        if (mediaPlayer.isPlaying()) {
                            AppLogger.logDebugWithTag("debug_preview", "start play while playing");
                            mediaPlayer.stop();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // hidden is checked again under the lock onPause takes, because onPause
                        // may run between queuing and this point; once onPause has set hidden,
                        // this task does not start playback.
                        synchronized (PreviewFragment.this) {
                            if (!hidden) {
                                AppLogger.logDebugWithTag("debug_preview", "start play and mHidden = false");
                                mediaPlayer.resume();
                                mediaPlayer.play(url);
                            }
                        }
                    }
                }, true);
            } else {
                if(hidden){
                    return;
                }
                showLoading(false);
                surfaceView.setVisibility(View.INVISIBLE);
                surfaceView.setBackgroundColor(getResources().getColor(R.color.primary_item_bg));
                pausePlayback();
            }

        } else {
            AppLogger.logDebugWithTag("debug_preview", "mPvSurfaceView =  " + surfaceView + " mPlayer: " + mediaPlayer);
        }
    }
    /**
     * 显示正在加载进度条
     * @param isVisable true表示显示进度条， false表示隐藏进度条
     */
    public void showLoading(final boolean isVisable) {
        // Posts to the UI thread so callers on player or executor threads can also toggle the
        // loading layout.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AppLogger.logDebugWithTag("debug_preview","show loading layout:"+isVisable);
                mLyoLoading.setVisibility(isVisable ? View.VISIBLE : View.GONE);
            }
        });
    }
    public void playCurrent(boolean enable) {
        playUrl(currentUrl, enable);
    }

    public void pausePlayback() {
        AsyncExecutors.executePreview(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the queued task in playUrl calls resume before play to
                // start again.
                mediaPlayer.pause();
                mediaPlayer.stop();
            }
        });
    }

    public void changePreviewMode(int type) {
        renderer.changePreviewMode(type);
    }

    @Override
    public void onPlaybackError() {
        // Ignored once the activity is finishing; otherwise the loading indicator is swapped for
        // the retry layout.
        if (BaseActivity.isActivityFinishing(getActivity())) {
            return;
        }
        showLoading(false);
        retryLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_retry:
                // Hides the retry layout and replays currentUrl with playback enabled, which still
                // does nothing while the fragment is hidden.
                retryLayout.setVisibility(View.GONE);
                playCurrent(true);
                break;
        }
    }

    @Override
    public void onSingleTap(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTap();
        }
    }

    /**
     * Only single taps are acted on; scroll, fling and scale gestures are accepted and ignored.
     */
    @Override
    public void onScroll(float distanceX, float distanceY) {

    }

    @Override
    public void onFling(float velocityX, float velocityY) {

    }

    @Override
    public void onScale(float scaleFactor) {
    }

    @Override
    public void onNewFrame() {
        // Called from PlayerRenderer's fireOnNewFrame and changePreviewMode.
        mediaPlayer.setRenderMode(1);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Lets the host react to a single tap on the preview; set through setTouchListener and may
     * stay null.
     */
    public interface TouchListener {
        void onTap();
    }

}

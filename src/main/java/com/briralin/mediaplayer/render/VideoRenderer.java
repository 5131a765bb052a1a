/*
 * Plays a video into an external GL texture and draws it through the camera, optionally turned by
 * one IMU sample per frame. loadFile and play open a media player that decodes into a Surface
 * built on a SurfaceTexture. On each frame, isReady latches the newest image, hands its transform
 * matrix to the camera, turns the decoder frame number into an IMU index and reports the position.
 * onEyeChanged then applies the IMU sample and draws. The lock field guards mediaPlayer across the
 * GL thread, the player callbacks and the worker threads that stop the player.
 */
package com.briralin.mediaplayer.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.PowerManager;
import android.view.Surface;

import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.briralin.mediaplayer.listener.TouchListener;
import com.briralin.mediaplayer.common.GlDebug;
import com.briralin.mediaplayer.model.ImuData;
import com.briralin.mediaplayer.objects.base.CombineParams;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoRenderer extends BaseRenderer implements SurfaceTexture.OnFrameAvailableListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {
    private String dataSource;

    /**
     * The value -1 means no texture exists yet; openPlayer creates one only in that state, and
     * releaseTextures sets -1 again.
     */
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private IMediaPlayer mediaPlayer;
    private Surface surface;
    private Context context;
    private int displayMode;

    /**
     * An all-zero sample used whenever IMU input is turned off.
     */
    private ImuData defaultImu = new ImuData(0, 0, 0, 0, 0);
    private TouchListener listener;
    private Object lock = new Object();

    private float[] transformMatrix = new float[16];
    /**
     * Starts at -1 so that the first latched frame always counts as new.
     */
    private long lastTimestamp = -1;
    /**
     * Index into imuSamples, set in isReady and reset to 0 by stopPlayer.
     */
    private int frameIndex = 0;
    private int screenWidth;
    private int screenHeight;
    private int frameNum = 0;
    public VideoRenderer(Context context, int displayMode, CombineParams params) {
        super(params);
        this.context = context;
        // The size passed to initVideo is fixed at 1920x960 and is never changed in this class,
        // whatever the surface size.
        screenWidth = 1920;
        screenHeight = 960;
        this.displayMode = displayMode;
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        headTransform.getHeadView(modelMatrix, 0);
    }

    @Override
    protected boolean isReady() {
        // Without a video target or SurfaceTexture no frame is drawn; updateTexImage needs the
        // texture that openPlayer creates.
        if (camera.getVideoTarget(false) == null || surfaceTexture == null)
            return false;
        // updateTexImage latches the newest decoded frame into the external texture and must run
        // on the thread that owns the GL context.
        surfaceTexture.updateTexImage();
        long curTimestamp = surfaceTexture.getTimestamp();
        surfaceTexture.getTransformMatrix(transformMatrix);
        camera.setTextureMatrix(transformMatrix);

        synchronized (lock) {
            if (mediaPlayer != null) {
                // The index moves only when a new frame was latched; a timestamp of 0 always
                // counts as new.
                if (lastTimestamp != curTimestamp || curTimestamp == 0) {
                    // map the decoder frame number to an index into the IMU samples
                    frameNum = (int) mediaPlayer.getCurFrameNum();
                    // Worked numbers: frame 3000 is a multiple of 1000 and gives 3, frame 3003
                    // gives 3003/1001 = 3, and frame 2500 gives 2500/1001 = 2.
                    if(frameNum % 1000 ==0){
                        frameIndex = frameNum /1000;
                    }else{
                        frameIndex = frameNum / 1001;
                    }
                    lastTimestamp = curTimestamp;
                }
                // The position is reported on every call while a player exists, even when no new
                // frame arrived.
                notifyPosition((int) mediaPlayer.getCurrentPosition());
            }
            return true;
        }
    }

    @Override
    protected void onEyeChanged(int eyeType) {
        applyImuData();
        camera.draw();
    }

    private void applyImuData() {
        // With IMU off, the zero sample is set every eye, so no earlier sample lingers.
        if (!imuEnabled) {
            camera.setImuData(defaultImu);
        } else {
            // With no samples or an index out of range, the camera keeps whatever IMU data it had.
            if (imuSamples == null || imuSamples.size() == 0)
                return;
            if (frameIndex < 0 || frameIndex >= imuSamples.size())
                return;
            ImuData imu = imuSamples.get(frameIndex);
            camera.setImuData(imu);
        }
    }

    @Override
    public void onFinishFrame(Viewport viewport) {}

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        camera.textureType = 1;
        // The flag is true only for display mode 1; the mode itself is passed as well.
        camera.initVideo(displayMode == 1, displayMode, screenWidth, screenHeight);
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        super.onSurfaceCreated(eglConfig);
    }

    @Override
    public void onRendererShutdown() {
        release();
    }

    @Override
    public void loadFile(String dataSource) {
        openPlayer(dataSource);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (listener != null)
            listener.onFrameAvailable();
    }

    private void openPlayer(String dataSource) {
        synchronized (lock) {
            this.dataSource = dataSource;
            // The texture and SurfaceTexture are built once and both video targets get the same
            // texture id; later opens reuse them.
            if (textureId < 0) {
                textureId = GlDebug.createExternalTexture();
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener(this);
                if (camera.getVideoTarget(false) != null)
                    camera.getVideoTarget(false).setTextureId(textureId);
                if (camera.getVideoTarget(true) != null)
                    camera.getVideoTarget(true).setTextureId(textureId);
            }
            // An existing player is restarted and prepared is reported again with its current
            // duration and fps; if it is in an illegal state, it is released and a new one is
            // built below.
            if (mediaPlayer != null) {
                try {
                    notifyPrepared((int) mediaPlayer.getDuration(), (int) mediaPlayer.getFps());
                    mediaPlayer.start();
                    return;
                } catch (IllegalStateException e) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            try {
                // A source path containing "YITL" gets AndroidMediaPlayer; any other path, null
                // included, gets IjkMediaPlayer.
                if (dataSource != null && dataSource.contains("YITL")) {
                    mediaPlayer = new AndroidMediaPlayer();
                } else {
                    IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
                    ijkMediaPlayer.setLogEnabled(true);
                    // The options turn on MediaCodec hardware decoding, turn off auto rotation,
                    // resolution-change handling, frame dropping and OpenSL ES, and turn off
                    // start-on-prepared, so playback begins in onPrepared.
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0);
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
                    mediaPlayer = ijkMediaPlayer;
                }
                mediaPlayer.setDataSource(dataSource);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setWakeMode(context, PowerManager.FULL_WAKE_LOCK);
                // An earlier Surface on the same SurfaceTexture is released before a new one wraps
                // it.
                if (surface != null) {
                    surface.release();
                }
                surface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(surface);
                // Preparation runs asynchronously; onPrepared later checks the decoder and starts
                // playback.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (listener != null) {
                    listener.onError(-1, -1);
                }
            }
        }
    }

    @Override
    public void release() {
        // Teardown runs on a worker thread so the caller does not wait. The player is stopped
        // before the surfaces it decodes into are released, and the camera goes last.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopPlayer();
                releaseTextures();
                camera.release();
            }
        }, "videoRenderDestroy").start();
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
    }

    /**
     * The listener receives frame, prepared, position, buffering, completion and error events; it
     * may stay null.
     */
    @Override
    public void setTouchListener(TouchListener listener) {
        this.listener = listener;
    }

    public void notifyPrepared(int duration, int fps) {
        if (listener != null) {
            listener.onPrepared(duration, fps);
        }
    }

    public void notifyPosition(int position) {
        if (listener != null) {
            listener.onPosition(position);
        }
    }

    /**
     * Only the player is stopped. The texture and SurfaceTexture stay, so play can rebuild the
     * player on them.
     */
    @Override
    public void releasePlayer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopPlayer();
            }
        }, "releasePlayer").start();
    }

    /**
     * frameIndex is reset outside the lock. A failing stop is only printed, release still runs in
     * finally, and the null player makes play open a new one.
     */
    private void stopPlayer() {
        frameIndex = 0;
        synchronized (lock) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaPlayer.release();
                }
                mediaPlayer = null;
            }
        }
    }

    /**
     * Each resource is released once and reset to its empty value, so a second call does nothing
     * and the next openPlayer builds a new texture.
     */
    private void releaseTextures() {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }
    }


    @Override
    public void pause() {
        // This behaves the same as pausePlayer.
        synchronized (lock) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }
    }


    @Override
    public void onReset() {
    }

    @Override
    public void play() {
        // openPlayer takes the same lock again, which Java's reentrant monitors allow.
        synchronized (lock) {
            // With no player, the last data source is opened again. A player whose video size is
            // still 0 has not finished preparing, so nothing happens and onPrepared starts it.
            if (mediaPlayer == null) {
                openPlayer(dataSource);
            } else if (mediaPlayer != null && mediaPlayer.getVideoHeight() != 0 && mediaPlayer.getVideoWidth() != 0) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
        }
    }

    @Override
    public void pausePlayer() {
        synchronized (lock) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Seeks the player to position, in ms.
     */
    @Override
    public void seekTo(int position) {
        // Without a player the seek is dropped, not queued.
        synchronized (lock) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(position);
            }
        }
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        synchronized (lock) {
            if (mediaPlayer != null) {
                String videoDecoder = mediaPlayer.getMediaInfo().mVideoDecoder;
                // software decoding is not used: drop the player and report an error
                if (videoDecoder != null && videoDecoder.equals("avcodec")) {
                    try {
                        mediaPlayer.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                    if (listener != null) {
                        listener.onError(-1, -1);
                    }
                } else {
                    // The fps is truncated to int, so 90.5 becomes 90 and is not slowed; 120 plays
                    // at speed 0.5 and 60 plays at normal speed.
                    int fps = (int) mediaPlayer.getFps();
                    notifyPrepared((int) (mediaPlayer.getDuration()), fps);
                    if (fps > 90) {
                        mediaPlayer.setPlaySpeed(0.5f);
                    }
                    mediaPlayer.start();
                }
            }
        }
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        if (listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, final int what, final int extra) {
        // The player is stopped on a worker thread while the listener is told at once; returning
        // true marks the error as handled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopPlayer();
            }
        }, "videoRenderError").start();
        if (listener != null) {
            listener.onError(what, extra);
        }
        return true;
    }
}

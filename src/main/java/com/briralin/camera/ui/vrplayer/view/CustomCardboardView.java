/*
 * Shows a picture or video through the mediaplayer renderer on a GLSurfaceView whose GL thread
 * calls back here for surface creation, size changes and frames. setMedia has to build the
 * renderer before the surface is created, because every GL callback does nothing while renderer is
 * null and a later renderer never gets onSurfaceCreated. setDataSource(String) parks a path under
 * sourceLock until onSurfaceChanged marks the surface ready. Touch scrolls and the renderer's yaw
 * reports both go through turn, which keeps the reported direction. With the gyro on, the sensor
 * thread writes sensorMatrix and onDrawFrame turns it, together with the recentering reference,
 * into the head view.
 */
package com.briralin.camera.ui.vrplayer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.briralin.camera.ui.vrplayer.listener.PositionListener;
import com.briralin.mediaplayer.MediaPlayerController;
import com.briralin.mediaplayer.TouchGestureHandler;
import com.briralin.mediaplayer.common.PlayerState;
import com.briralin.mediaplayer.listener.ProgressListener;
import com.briralin.mediaplayer.listener.TouchListener;
import com.briralin.mediaplayer.render.BaseRenderer;
import com.briralin.mediaplayer.render.ImageRenderer;
import com.briralin.mediaplayer.render.VideoRenderer;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The 360° view of a picture or video: a GLSurfaceView that drives the mediaplayer renderers
 * (one eye, or two side by side in VR mode 3), turns the view by touch and, when enabled, by the
 * phone's rotation sensor, and reports the view direction in degrees. Render modes: 1 sphere,
 * 2 planet, 3 VR, 4 overall, 5 plane.
 */
public class CustomCardboardView extends GLSurfaceView implements GLSurfaceView.Renderer, SensorEventListener {

    /**
     * setMedia maps VRPicture to an ImageRenderer and each video type to a VideoRenderer display
     * mode: VRVideo 0, DualVRVideo 1, TBVRVideo 2.
     */
    public enum RenderType {VRPicture, VRVideo, DualVRVideo, TBVRVideo}

    public interface CardboardClickListener {
        void onCardboardClick();
    }

    /**
     * relay posts every player event through this handler, so the render listener runs on the main
     * thread whatever thread the renderer reports from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HeadTransform headTransform = new HeadTransform();
    /**
     * Written by onSensorChanged on the sensor thread and read by onDrawFrame on the GL thread;
     * both hold this array's monitor while they touch it.
     */
    private final float[] sensorMatrix = new float[16];
    /**
     * Transpose of the reading taken at recenter, which for a rotation is its inverse, so
     * reference × sensor is the identity at the recentered attitude.
     */
    private final float[] referenceMatrix = new float[16];
    private final float[] headMatrix = new float[16];
    /**
     * Index 0 draws the single view; indices 1 and 2 draw the left and right halves in stereo.
     */
    private final Eye[] eyes = {new Eye(Eye.Type.MONOCULAR), new Eye(Eye.Type.LEFT), new Eye(Eye.Type.RIGHT)};
    private final Viewport fullViewport = new Viewport();
    private TouchGestureHandler touchHandler;
    private BaseRenderer renderer;
    /**
     * Kept here so a mode set before setMedia is applied to the renderer it builds.
     */
    private int renderMode = 1;
    private boolean stereoModeEnabled;
    private boolean gyroEnabled;
    private boolean imuEnabled;
    private boolean surfaceReady;
    /**
     * Starts true so the first sensor reading after the gyro is enabled becomes straight ahead.
     */
    private boolean recenterRequested = true;
    /**
     * A path given before the surface is ready; onSurfaceChanged loads it and clears it.
     */
    private String pendingSource;
    private final Object sourceLock = new Object();
    /**
     * View direction in degrees, kept in [0, 360) by turn.
     */
    private float yaw;
    /**
     * Set by onPrepared; onBufferingUpdate needs it to turn a percentage into milliseconds, and it
     * is 0 until then.
     */
    private int duration;
    private int width, height;
    private TouchListener renderListener;
    private CardboardClickListener clickListener;
    private PositionListener directionListener;

    public CustomCardboardView(Context context) {
        this(context, null);
    }

    public CustomCardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Matrix.setIdentityM(sensorMatrix, 0);
        Matrix.setIdentityM(referenceMatrix, 0);
        // The GL ES version has to be chosen before setRenderer starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(this);
        touchHandler = new TouchGestureHandler(context);
        // Pinch gestures have no effect here: zoom is off and onScale below is empty.
        touchHandler.setZoomEnabled(false);
        touchHandler.setListener(new MediaPlayerController.GestureListener() {
            @Override
            public void onSingleTap(MotionEvent e) {
                if (clickListener != null) clickListener.onCardboardClick();
            }

            @Override
            public void onScroll(float dx, float dy) {
                if (renderer != null) {
                    renderer.rotate(dx, dy);
                    // The reported direction moves opposite to the finger's dx, while the
                    // renderer's own yaw reports below are added with their sign.
                    turn(-dx);
                }
            }

            @Override
            public void onFling(float vx, float vy) {
                if (renderer != null) renderer.setAngularVelocity(vx, vy);
            }

            @Override
            public void onScale(float scale) {
            }
        });
    }

    /**
     * Makes the renderer for the media: a picture, a single panorama video, a dual-lens video or
     * a top-bottom stereo video at path.
     */
    public void setMedia(RenderType type, Context context, String path) {
        if (type == RenderType.VRPicture) {
            renderer = new ImageRenderer(null);
            renderer.setDrawEnabled(false);
        } else {
            // A ternary chain: DualVRVideo gives 1, TBVRVideo gives 2, VRVideo gives 0.
            int displayMode = type == RenderType.DualVRVideo ? 1 : type == RenderType.TBVRVideo ? 2 : 0;
            renderer = new VideoRenderer(context, displayMode, null);
            // Only video renderers get the relay, so the render listener hears nothing for a
            // picture.
            renderer.setTouchListener(relay);
        }
        // A player state with no listener: nothing is told when this renderer's surface is ready.
        renderer.setPlayerState(new PlayerState(null));
        renderer.setImuEnabled(imuEnabled);
        renderer.setMode(renderMode);
        // The renderer's yaw changes go through turn so the direction listener also hears about
        // turns the renderer makes itself.
        renderer.setProgressListener(new ProgressListener() {
            @Override
            public void onYawChanged(float dx) {
                turn(dx);
            }
        });
    }

    public void init(RenderType type, Context context, String path) {
        setMedia(type, context, path);
    }

    private void turn(float dx) {
        // Java's % keeps the sign of the dividend, so the second +360 and % fold negatives back.
        // Example: yaw 10, dx -30 gives -20 % 360 = -20, then 340 % 360 = 340; yaw 350, dx 20
        // gives 10.
        yaw = ((yaw + dx) % 360 + 360) % 360;
        // The listener gets the whole degrees only: 340.7 is cast to 340.
        if (directionListener != null) directionListener.onDirectionChanged((long) yaw);
    }

    /** The picture to show; called on the GL thread. */
    public void setDataSource(Bitmap bitmap) {
        if (renderer != null) renderer.showBitmap(bitmap);
    }

    /** Opens the video at a local path or URL once the surface exists. */
    public void setDataSource(final String path) {
        // A path given before setMedia is dropped, not parked.
        if (renderer == null) return;
        // Pairs with the lock in onSurfaceChanged. Without it this method could read surfaceReady
        // false, onSurfaceChanged could then set it and find nothing pending, and the path parked
        // afterwards would never load.
        synchronized (sourceLock) {
            if (!surfaceReady) {
                // A second path before the surface is ready replaces the first; only the last one
                // loads.
                pendingSource = path;
            } else {
                // queueEvent runs loadFile on the GL thread.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.loadFile(path);
                    }
                });
            }
        }
    }

    public void setCustomRenderMode(int mode) {
        renderMode = mode;
        if (renderer != null) renderer.setMode(mode);
    }

    public int getCustomRenderMode() {
        return renderer != null ? renderer.getMode() : renderMode;
    }

    public void setStereoModeEnabled(boolean enabled) {
        // This forces the side-by-side split even when the render mode is not 3.
        stereoModeEnabled = enabled;
    }

    public void setImuEnabled(boolean enabled) {
        imuEnabled = enabled;
        if (renderer != null) renderer.setImuEnabled(enabled);
    }

    public void setGyroEnabled(boolean enabled) {
        // A repeated call with the same value returns here, so the listener is never registered
        // twice.
        if (gyroEnabled == enabled) return;
        gyroEnabled = enabled;
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (enabled) {
            recenterRequested = true;
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // Without a rotation-vector sensor nothing registers, and the identity matrices keep
            // the head view straight ahead.
            if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensorManager.unregisterListener(this);
            // Both are reset so a stale attitude is not used, and so a device without the sensor,
            // enabled later, still draws straight ahead.
            Matrix.setIdentityM(sensorMatrix, 0);
            Matrix.setIdentityM(referenceMatrix, 0);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (sensorMatrix) {
            // A 16-entry array receives the rotation as a 4×4 matrix.
            SensorManager.getRotationMatrixFromVector(sensorMatrix, event.values);
            if (recenterRequested) {
                recenterRequested = false;
                // The recenter is done on this thread, under the same lock as the reading, so
                // onDrawFrame never sees a reference from one reading paired with another.
                Matrix.transposeM(referenceMatrix, 0, sensorMatrix, 0);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setViewDirectionListener(PositionListener listener) {
        directionListener = listener;
    }

    public void setRenderListener(TouchListener listener) {
        renderListener = listener;
    }

    public void setCardboardViewClickListener(CardboardClickListener listener) {
        clickListener = listener;
    }

    /** Back to the mode's default direction and field of view. */
    public void resetView() {
        if (renderer != null) renderer.resetView();
        // The renderer's reset gives no yaw report, so the yaw is zeroed here and the listener is
        // told 0 directly.
        yaw = 0;
        if (directionListener != null) directionListener.onDirectionChanged(0);
    }

    /** Takes the phone's present attitude as straight ahead. */
    public void recenterView() {
        // The new straight ahead is taken from the next sensor reading, so this takes effect only
        // while the gyro is on.
        recenterRequested = true;
        resetView();
    }

    /** Saves the next drawn frame as a JPEG at path. */
    public void setSaveTarget(String path, BaseRenderer.SaveCallback callback) {
        if (renderer != null) renderer.setSaveTarget(path, callback);
    }

    public void startPlayback() {
        if (renderer != null) renderer.play();
    }

    public void resumePlayback() {
        if (renderer != null) renderer.play();
    }

    public void pausePlayback() {
        if (renderer != null) renderer.pause();
    }

    public void stopPlayback() {
        // Stop releases the player rather than pausing it.
        if (renderer != null) renderer.releasePlayer();
    }

    public void seekTo(int position) {
        if (renderer != null) renderer.seekTo(position);
    }

    public void play() {
        resumePlayback();
    }

    public void pause() {
        pausePlayback();
    }

    public void stop() {
        stopPlayback();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.handleTouchEvent(event);
    }

    @Override
    public void onDetachedFromWindow() {
        // The sensor listener is removed before the renderer is released.
        setGyroEnabled(false);
        if (renderer != null) renderer.release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (renderer != null) renderer.onSurfaceCreated(config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The size is stored before the renderer check because onDrawFrame splits the viewport
        // from these fields.
        this.width = width;
        this.height = height;
        fullViewport.setViewport(0, 0, width, height);
        if (renderer == null) return;
        renderer.onSurfaceChanged(width, height);
        // surfaceReady is set only when a renderer exists. setDataSource drops paths while
        // renderer is null, so nothing is parked for a surface that is never marked ready.
        synchronized (sourceLock) {
            surfaceReady = true;
            if (pendingSource != null) {
                // This is already the GL thread, so the parked path loads directly without
                // queueEvent.
                renderer.loadFile(pendingSource);
                pendingSource = null;
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (renderer == null) return;
        // The combined matrix is built under the lock so the sensor thread cannot rewrite
        // sensorMatrix halfway through the multiply.
        synchronized (sensorMatrix) {
            if (gyroEnabled) {
                // The result is the attitude relative to the recentered one: the identity right
                // after recenter, then the turn made since.
                Matrix.multiplyMM(headMatrix, 0, referenceMatrix, 0, sensorMatrix, 0);
            } else {
                Matrix.setIdentityM(headMatrix, 0);
            }
        }
        headTransform.setHeadView(headMatrix);
        renderer.onNewFrame(headTransform);
        renderer.setViewMatrix(renderer.modelMatrix);
        // Example: width 1920 and height 1080 give the left eye x 0 and the right eye x 960, each
        // 960 × 1080. The eye viewport and glViewport are set alike, so the renderer and GL agree
        // on the area.
        if (stereoModeEnabled || renderer.getMode() == 3) {
            for (int i = 1; i <= 2; i++) {
                eyes[i].getViewport().setViewport((i - 1) * width / 2, 0, width / 2, height);
                GLES20.glViewport((i - 1) * width / 2, 0, width / 2, height);
                renderer.onDrawEye(eyes[i]);
            }
        } else {
            eyes[0].getViewport().setViewport(0, 0, width, height);
            renderer.onDrawEye(eyes[0]);
        }
        // The whole-surface viewport is passed to onFinishFrame in both the single and the split
        // layout.
        renderer.onFinishFrame(fullViewport);
    }

    /**
     * Player events reach the listener on the main thread. The buffering report comes as a
     * percentage and is handed on as a position in ms of the video's duration.
     */
    private final TouchListener relay = new TouchListener() {
        @Override
        public void onCompletion() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (renderListener != null) renderListener.onCompletion();
                }
            });
        }

        @Override
        public void onFrameAvailable() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (renderListener != null) renderListener.onFrameAvailable();
                }
            });
        }

        @Override
        public void onPrepared(final int durationMs, final int fps) {
            // The duration is stored on the reporting thread, before posting, so later buffering
            // reports can already use it.
            duration = durationMs;
            post(new Runnable() {
                @Override
                public void run() {
                    if (renderListener != null) renderListener.onPrepared(durationMs, fps);
                }
            });
        }

        @Override
        public void onError(final int what, final int extra) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (renderListener != null) renderListener.onError(what, extra);
                }
            });
        }

        @Override
        public void onPosition(final int position) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (renderListener != null) renderListener.onPosition(position);
                }
            });
        }

        @Override
        public void onBufferingUpdate(final int percent) {
            // Widened to long because duration × 100 can pass the int limit for long videos.
            // Example: 120000 ms at 25 % gives 30000.
            final int position = (int) ((long) duration * percent / 100);
            post(new Runnable() {
                @Override
                public void run() {
                    if (renderListener != null) renderListener.onBufferingUpdate(position);
                }
            });
        }

        private void post(Runnable task) {
            mainHandler.post(task);
        }
    };
}

/*
 * Abstract stereo renderer for the GVR view that forwards view-direction, mode and field-of-view
 * calls to a ViewController and leaves playback and drawing to subclasses. Every eye draw clears
 * the color and depth buffers. Only when the subclass reports ready does it first update the
 * shared PlayerState, then call onEyeChanged with the eye type, and then take any pending
 * snapshot. setPlayerState must run before onSurfaceChanged, because that method calls update on
 * the player state. A snapshot is armed with setSaveTarget and taken once, on the next ready eye
 * draw, which then clears the path.
 */
package com.briralin.mediaplayer.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.briralin.mediaplayer.common.GlDebug;
import com.briralin.mediaplayer.common.PlayerState;
import com.briralin.mediaplayer.common.TaskQueue;
import com.briralin.mediaplayer.listener.ProgressListener;
import com.briralin.mediaplayer.listener.TouchListener;
import com.briralin.mediaplayer.model.ImuData;
import com.briralin.mediaplayer.objects.base.CombineParams;
import com.briralin.mediaplayer.render.callback.ModeSwitchCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;

public abstract class BaseRenderer implements GvrView.StereoRenderer {//基本render

    protected PlayerState playerState;//玩家状态
    /**
     * Toggled by onResume and onPause; the draw path here checks isReady, not this flag.
     */
    protected boolean active;
    /**
     * Owns the view-direction state: every orientation, mode and FOV setter below delegates to it,
     * and the surface callbacks pass their events on to it.
     */
    protected ViewController camera = new ViewController();//方向控制器
    /**
     * Public 4x4 matrix storage of 16 floats, left for subclasses or callers; this class never
     * writes it.
     */
    public float[] modelMatrix = new float[16];
    /**
     * imuSamples, imuEnabled, dualPerspective and taskQueue are only stored here for subclasses;
     * this class never reads them.
     */
    protected ArrayList<ImuData> imuSamples;
    protected boolean imuEnabled;
    protected boolean dualPerspective;
    protected TaskQueue taskQueue;

    /**
     * Hands the combined parameters to the camera, whereas the no-argument constructor derives the
     * FOV from the aspect ratio instead.
     */
    protected BaseRenderer(CombineParams arguments) {
        this.camera.setParams(arguments);
    }

    protected BaseRenderer() {
        camera.updateFovFromAspect();
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    public void setImuSamples(ArrayList<ImuData> samples) {
        // Stores the caller's list reference as given, so later changes the caller makes to the
        // list are visible here.
        imuSamples = samples;
    }

    public void setImuEnabled(boolean imuEnabled) {
        this.imuEnabled = imuEnabled;
    }

    public void setTaskQueue(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
    }

    public void onResume() {
        active = true;
    }

    public void onPause() {
        active = false;
    }

    public void setDualPerspective(boolean dualPerspective) {
        this.dualPerspective = dualPerspective;
    }

    /**
     * Switches the render mode between the callback's start and end.
     */
    public void switchDisplayMode(int mode, ModeSwitchCallback callback) {
        // setMode runs synchronously between the two callbacks, so onSwitchEnd runs after the new
        // mode has been applied. The callback must not be null.
        callback.onSwitchStart();
        setMode(mode);
        callback.onSwitchEnd();
    }

    public abstract void release();

    public abstract void loadFile(String path);

    public abstract void pausePlayer();

    public abstract void pause();

    public abstract void onReset();

    public abstract void play();

    public abstract void releasePlayer();

    public abstract void setTouchListener(TouchListener touchListener);

    public abstract void showBitmap(Bitmap bitmap);

    /**
     * 设置进度监听器
     */
    public void setProgressListener(ProgressListener listener) {
        camera.setProgressListener(listener);
    }

    /**
     * 设置模式监听器
     */
    public void setModeListener(int mode, ViewController.ModeListener listener) {
        camera.setModeListener(mode, listener);
    }

    /**
     * Sets the render mode.
     */
    public void setMode(int mode) {
        // Passes the mode to the camera together with a null listener.
        setModeListener(mode, null);
    }

    /**
     * Returns the current render mode.
     */
    public int getMode() {
        return camera.getMode();
    }

    /**
     * 设置视角
     */
    public void setFov(float fov) {
        camera.setFov(fov);
    }

    /**
     * 设置紧凑视角
     */
    public void setCompactView(boolean compact) {
        // Compact view maps onto the camera's landscape flag.
        camera.setLandscape(compact);
    }

    /**
     * 设置视角矩阵
     */
    public void setViewMatrix(float[] mat) {
        camera.setViewMatrix(mat);
    }

    /**
     * 重置方向
     */
    public void resetView() {
        camera.reset();
    }

    /**
     * 旋转摄像头方向
     */
    public void rotate(float dx, float dy) {
        camera.rotate(dx, dy);
    }

    /**
     * 角速度
     */
    public void setAngularVelocity(float vx, float vy) {
        camera.setAngularVelocity(vx, vy);
    }

    @Override
    public void onDrawEye(Eye eye) {
        // Both branches clear color and depth; when the subclass is not ready nothing else is
        // drawn, so the eye shows only the clear color.
        if (!isReady()) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        } else {
            // The player state is updated once per onDrawEye call, before the clear and the
            // subclass draw.
            playerState.update();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // A null eye maps to eye type 0 before the subclass draws.
            onEyeChanged(eye == null ? 0 : eye.getType());
            // Runs after onEyeChanged so the snapshot contains this eye's finished drawing; it
            // returns at once when no save path is set.
            saveEyeFrame(eye);
        }
    }

    protected abstract boolean isReady();

    protected abstract void onEyeChanged(int eyeType);

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        // Checks for a pending GL error before handing surface creation to the camera's scene.
        GlDebug.checkError();
        camera.scene.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // The viewport covers the whole surface and the camera gets the same size; playerState
        // must already be set, because update is called on it.
        GLES20.glViewport(0, 0, width, height);
        camera.setViewSize(width, height);
        this.playerState.update();
    }

    public abstract void seekTo(int position);


     /**
      * Set through setDrawEnabled for subclasses; this class never reads it.
      */
     protected boolean drawEnabled = false;

    /**
     * 设置是否启用绘图
     */
    public void setDrawEnabled(boolean enabled) {
        this.drawEnabled = enabled;
    }

    protected String savePath;//保存路径
    protected SaveCallback saveCallback;//保存回调

    /**
     * Arms a one-shot snapshot: the next ready onDrawEye writes that eye's viewport to savePath as
     * a JPEG and reports through the callback.
     */
    public void setSaveTarget(String savePath, SaveCallback saveCallback) {
        this.savePath = savePath;
        this.saveCallback = saveCallback;
    }

    private void saveEyeFrame(Eye eye) {
        // A null or empty path means no snapshot is pending, which is the normal per-frame case.
        if (TextUtils.isEmpty(savePath)) return;
        int viewWidth = eye.getViewport().width;
        int viewHeight = eye.getViewport().height;
        // pixels receives the raw read-back, and data holds the converted, flipped copy used to
        // build the bitmap.
        int[] pixels = new int[viewWidth * viewHeight];
        int[] data = new int[viewWidth * viewHeight];
        IntBuffer ib = IntBuffer.wrap(pixels);
        ib.position(0);
        // Reads only this eye's viewport rectangle, not the whole surface.
        GLES20.glReadPixels(eye.getViewport().x, eye.getViewport().y,
                eye.getViewport().width, eye.getViewport().height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        // RGBA -> ARGB, rows flipped vertically
        int offset1, offset2;
        // GL rows start at the bottom and Bitmap rows at the top, so row i goes to row viewHeight
        // - i - 1; with a height of 100, row 0 lands at row 99.
        for (int i = 0; i < viewHeight; i++) {
            for (int j = 0; j < viewWidth; j++) {
                offset1 = i * viewWidth + j;
                offset2 = (viewHeight - i - 1) * viewWidth + j;
                int texturePixel = pixels[offset1];
                // Moves bits 16-23 down to the low byte and the low 16 bits up by 16, then ORs
                // both over the pixel's 0xff00ff00 bits; for example, 0xFF0000FF becomes
                // 0xFFFF0000.
                int blue = (texturePixel >> 16) & 0xff;
                int red = (texturePixel << 16) & 0xffff0000;
                int pixel = (texturePixel & 0xff00ff00) | red | blue;
                data[offset2] = pixel;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(data, viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        FileOutputStream fos = null;
        File file = null;
        if (bitmap != null) {
            try {
                // Creates the file if it is absent, and the stream then overwrites its contents at
                // JPEG quality 100.
                file = new File(savePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A write failure sets file to null so the callback reports false; the stream is
                // still closed in the finally block.
                file = null;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            file = null;
        }

        if (saveCallback != null) {
            // Success is reported as file != null, and the requested path is passed back either
            // way.
            saveCallback.onSaved(file != null, savePath);
        }

        // Cleared after every attempt, successful or not, so each setSaveTarget call saves at most
        // one frame.
        savePath = null;
    }

    /**
     * Called from inside onDrawEye after each snapshot attempt.
     */
    public interface SaveCallback {
        void onSaved(boolean success, String path);
    }
}

/*
 * Draws decoded YUV video frames through a ModelRenderer inside GLSurfaceView's render callbacks,
 * backed by the native methods declared at the end. On each surface change it registers three
 * direct buffers, one per Y, U and V plane, with the native side. fireOnNewFrame duplicates these
 * buffers and hands them to the model renderer, and on the first frame after construction or
 * updateParams it also loads combine parameters from SettingsManager. fireOnNewFrame and
 * onDrawFrame both hold mBufferLock, so a buffer update and a draw never overlap. A FrameListener
 * is told about new frames and mode changes.
 */
package com.briralin.camera.ui.camera.controller.player;

import android.opengl.GLSurfaceView;

import com.briralin.camera.common.device.SettingsManager;
import com.briralin.mediaplayer.render.ModelRenderer;
import com.briralin.mediaplayer.objects.base.CombineParams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlayerRenderer implements GLSurfaceView.Renderer {

    /**
     * Largest frame the plane buffers can hold: the Y plane takes 1920 × 1080 = 2,073,600 bytes,
     * and U and V each take a quarter of that, 960 × 540 = 518,400 bytes.
     */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;

    public int screenWidth = 0, screenHeight = 0;

    // Video render
    private ModelRenderer mYUVVideoRender;
    private FrameListener mListener;

    /**
     * Duplicates of the native buffers handed to the model renderer; each shares the contents but
     * has its own position and limit.
     */
    private ByteBuffer bb_y, bb_u, bb_v;
    private ByteBuffer bb_y_jni, bb_u_jni, bb_v_jni;

    private int mNativeRenderer;

    private Object mBufferLock = new Object();
    /**
     * Cleared inside mBufferLock by fireOnNewFrame and set again by updateParams.
     */
    private boolean mFirstFrame = true; //第一帧才更新参数


    public PlayerRenderer() {
        mYUVVideoRender = new ModelRenderer();
    }

    public void setPlayerRenderListener(FrameListener listener) {
        mListener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Native state is created before the model renderer sets up its GL objects on the new
        // context.
        _create();
        mYUVVideoRender.onSurfaceCreated(config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        initWindowSize(width, height);
        _init(width, height);
        mYUVVideoRender.onSurfaceChanged(width, height);
        // Runs after _init; the buffers are allocated only once, so a later size change registers
        // the same buffers with the native side again instead of reallocating them.
        allocatBuffer();
    }

    public ModelRenderer getGLRender() {
        return mYUVVideoRender;
    }

    private void allocatBuffer() {

        if (bb_y_jni == null)
            bb_y_jni = ByteBuffer.allocateDirect(MAX_WIDTH * MAX_HEIGHT).order(ByteOrder.nativeOrder());

        if (bb_u_jni == null)
            bb_u_jni = ByteBuffer.allocateDirect((MAX_WIDTH / 2) * (MAX_HEIGHT / 2)).order(ByteOrder.nativeOrder());

        if (bb_v_jni == null)
            bb_v_jni = ByteBuffer.allocateDirect((MAX_WIDTH / 2) * (MAX_HEIGHT / 2)).order(ByteOrder.nativeOrder());

        // Channel 0 takes the Y plane, 1 the U plane and 2 the V plane.
        setDirectBuffer(bb_y_jni, 0);
        setDirectBuffer(bb_u_jni, 1);
        setDirectBuffer(bb_v_jni, 2);
    }

    private void initWindowSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (mBufferLock) {
            // The view size follows the frame size reported by native code, not the surface size
            // kept in screenWidth and screenHeight.
            mYUVVideoRender.setViewSize(getFrameWidth(), getFrameHeight());
            mYUVVideoRender.onDrawEye(null);
        }
    }

    public void changePreviewMode(int type) {
        // The listener runs before the mode switch; PreviewFragment uses it to set the player's
        // render mode.
        if (null != mListener) {
            mListener.onNewFrame();
        }
        mYUVVideoRender.setPreviewMode(type);
    }

    public void updateParams() {
        // The next fireOnNewFrame reloads the combine parameters from settings before updating the
        // buffers.
        mFirstFrame = true;
    }

    public void destroy() {
        // The model renderer is released before the native state.
        mYUVVideoRender.release();
        _destroy();
    }

    protected void fireOnNewFrame() {

        synchronized (mBufferLock) {
            if (null != mListener)
                mListener.onNewFrame();

            // Taken while holding the lock that onDrawFrame also holds, so the model renderer
            // never switches buffers in the middle of a draw.
            bb_y = bb_y_jni.duplicate();
            bb_u = bb_u_jni.duplicate();
            bb_v = bb_v_jni.duplicate();

            if (mFirstFrame) {
                mFirstFrame = false;
                SettingsManager settingsManager = SettingsManager.getInstance();
                CombineParams combineParams = new CombineParams(1920,960,16,
                        settingsManager.getString("fisheye_panoparams_core"),
                        settingsManager.getString("fisheye_front_ocammodel"),
                        settingsManager.getString("fisheye_back_ocammodel"),
                        settingsManager.getString("fisheye_front_extparam"),
                        settingsManager.getString("fisheye_back_extparam"));
                mYUVVideoRender.setParams(combineParams);
            }
            mYUVVideoRender.updateBuffers(bb_y, bb_u, bb_v);
        }
    }

    public interface FrameListener {
        void onNewFrame();
    }


    /**
     * native funcs
     **/
    private final native void _create();

    private final native void _destroy();

    private final native void _init(int width, int height);

    private final native void _draw();

    public final native void setFrame(byte[] yuv, int frameWidth, int frameHeight);

    public final native void refresh();


    public final native void setDirection(int type);

    public final native int getDirection();

    public final native void setTranslate(float x, float y, float z);

    public final native float getTranslate(int axis);

    public final native void setRotate(float rotate);

    public final native float getRotate();

    public final native void setAspectState(int state);

    public final native void keepAspectRatio(boolean enable);

    public final native int getAspectState();

    public final native void setFlip(int flip);

    public final native int getFlip();

    public final native void setScale(float scale, float scaleX, float scaleY);

    public final native float getScale(int axis);


    public final native int getFrameHeight();

    public final native int getFrameWidth();

    private native void setDirectBuffer(Object buffer, int ch);

}

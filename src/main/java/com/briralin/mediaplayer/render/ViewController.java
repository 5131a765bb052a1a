package com.briralin.mediaplayer.render;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.briralin.mediaplayer.common.GlDebug;
import com.briralin.mediaplayer.model.ImuData;
import com.briralin.mediaplayer.objects.base.BaseFilter;
import com.briralin.mediaplayer.objects.base.CombineParams;
import com.briralin.mediaplayer.objects.filters.ParamsFilter;
import com.briralin.mediaplayer.objects.filters.SimpleFilter;
import com.briralin.mediaplayer.render.view.PerspectiveViewMode;
import com.briralin.mediaplayer.render.view.SphereViewMode;
import com.briralin.mediaplayer.render.view.SplitViewMode;
import com.briralin.mediaplayer.render.view.StaticViewMode;
import com.briralin.mediaplayer.render.view.ViewMode;
import com.briralin.mediaplayer.render.view.WideViewMode;

import java.nio.ByteBuffer;

/**
 * The renderers' camera: the orientation (yaw, pitch, fov, view mode) of OrientationController
 * plus what is drawn: a picture texture (textureType 0), video frames (1) or YUV preview frames
 * (2). Render modes: 1 sphere, 2 planet, 3 VR, 4 overall, 5 plane.
 */
public class ViewController extends OrientationController {

    public interface ModeListener {
        void onModeChanged(int mode);
    }

    /** A texture and the meshes it is drawn on. */
    public static class Target {
        private int textureId = -1;
        private final float[] texMatrix = new float[16];
        private final BaseFilter sphere;
        private final BaseFilter plane;

        Target(int textureTarget, int width, int height) {
            Matrix.setIdentityM(texMatrix, 0);
            sphere = new SimpleFilter(width, height);
            plane = new ParamsFilter(width, height, null);
            sphere.setTextureTarget(textureTarget);
            plane.setTextureTarget(textureTarget);
        }

        public void setTextureId(int textureId) {
            this.textureId = textureId;
            sphere.setTextureId(textureId);
            plane.setTextureId(textureId);
        }

        public int getTextureId() {
            return textureId;
        }

        void release() {
            sphere.release();
            plane.release();
        }
    }

    /** GL state of the current surface. */
    public class Scene {
        public void onSurfaceCreated() {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GlDebug.readMaxSize();
            // programs of an earlier context are gone with it
            if (imageTarget != null) imageTarget.release();
            for (Target target : videoTargets) {
                if (target != null) target.release();
            }
        }
    }

    public final Scene scene = new Scene();
    public int textureType;
    private CombineParams params;
    private ModeListener modeListener;
    private ViewMode viewMode = viewModeFor(mode);
    private Target imageTarget;
    private final Target[] videoTargets = new Target[2];
    private final float[] identity = new float[16];
    private ByteBuffer yBuffer, uBuffer, vBuffer;
    private int[] yuvTextures;
    private boolean prepared;
    private boolean viewportChanged = true;

    public ViewController() {
        Matrix.setIdentityM(identity, 0);
        resetMatrix();
    }

    public void setParams(CombineParams params) {
        this.params = params;
    }

    /**
     * Switches the render mode (with its field of view and view mode) and tells the listener.
     */
    public void setModeListener(int mode, ModeListener listener) {
        setMode(mode);
        viewMode = viewModeFor(mode);
        viewportChanged = true;
        reset();
        modeListener = listener;
        if (modeListener != null) {
            modeListener.onModeChanged(mode);
        }
    }

    public int getMode() {
        return mode;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    private static ViewMode viewModeFor(int mode) {
        switch (mode) {
            case 2:
                return new WideViewMode();
            case 3:
                return new StaticViewMode();
            case 4:
                return new SphereViewMode();
            case 5:
                return new SplitViewMode();
            default:
                return new PerspectiveViewMode();
        }
    }

    @Override
    public void setViewSize(int w, int h) {
        super.setViewSize(w, h);
        viewportChanged = true;
    }

    public void setImuData(ImuData imu) {
        accelX = imu.x;
        accelY = imu.y;
        accelZ = imu.z;
    }

    /** Uploads a picture (on the GL thread); landscape is true for a wider-than-tall picture. */
    public void loadBitmap(boolean landscape, Bitmap bitmap) {
        if (imageTarget != null) {
            GLES20.glDeleteTextures(1, new int[]{imageTarget.getTextureId()}, 0);
            imageTarget.release();
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        imageTarget = new Target(GLES20.GL_TEXTURE_2D, bitmap.getWidth(), bitmap.getHeight());
        imageTarget.setTextureId(textures[0]);
    }

    /** The uploaded picture, or null while there is none. */
    public Object getImageTarget(boolean landscape) {
        return imageTarget;
    }

    /**
     * Video targets: one, or two when the source carries one picture per eye (dual).
     */
    public void initVideo(boolean dual, int mode, int width, int height) {
        for (int i = 0; i < 2; i++) {
            if (videoTargets[i] == null && (i == 0 || dual)) {
                videoTargets[i] = new Target(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, width, height);
            }
        }
    }

    /** The left (false) or right (true) eye's video target; null before initVideo. */
    public Target getVideoTarget(boolean right) {
        return videoTargets[right ? 1 : 0];
    }

    public void setTextureMatrix(float[] matrix) {
        for (Target target : videoTargets) {
            if (target != null) System.arraycopy(matrix, 0, target.texMatrix, 0, 16);
        }
    }

    /** Draws the picture or the video frame with the current view (on the GL thread). */
    public void draw() {
        if (viewportChanged) {
            viewportChanged = false;
            viewMode.setViewport(viewWidth, viewHeight);
        }
        viewMode.beginFrame(false);
        viewMode.applyParams(this);
        Target target = textureType == 0 ? imageTarget : videoTargets[0];
        if (target == null) return;
        if (mode == 5) {
            target.plane.draw(identity, target.texMatrix, 0);
        } else {
            target.sphere.draw(accumMatrix, target.texMatrix, 0);
        }
    }

    public void setCombineParams(CombineParams params) {
        setParams(params);
    }

    /** The Y, U and V planes of the newest preview frame (viewWidth x viewHeight). */
    public void updateBuffers(ByteBuffer y, ByteBuffer u, ByteBuffer v) {
        yBuffer = y;
        uBuffer = u;
        vBuffer = v;
    }

    /** Makes the preview's textures for the current surface. */
    public void prepare() {
        int[] old = yuvTextures;
        yuvTextures = new int[3];
        GLES20.glGenTextures(3, yuvTextures, 0);
        if (imageTarget != null && old != null && imageTarget.getTextureId() == old[0]) {
            imageTarget.setTextureId(yuvTextures[0]);
        }
        if (old != null) GLES20.glDeleteTextures(3, old, 0);
        prepared = true;
    }

    public boolean isFrameReady() {
        return prepared && yBuffer != null && uBuffer != null && vBuffer != null;
    }

    /** Uploads the preview's Y plane and draws it with the current view (luminance only). */
    public void drawFrame() {
        if (imageTarget == null) {
            imageTarget = new Target(GLES20.GL_TEXTURE_2D, viewWidth, viewHeight);
            imageTarget.setTextureId(yuvTextures[0]);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        yBuffer.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, viewWidth, viewHeight, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer);
        int type = textureType;
        textureType = 0;
        draw();
        textureType = type;
    }

    /** Drops the textures and targets (on the GL thread). */
    public void release() {
        if (imageTarget != null) {
            GLES20.glDeleteTextures(1, new int[]{imageTarget.getTextureId()}, 0);
            imageTarget.release();
            imageTarget = null;
        }
        for (int i = 0; i < 2; i++) {
            if (videoTargets[i] != null) {
                videoTargets[i].release();
                videoTargets[i] = null;
            }
        }
        if (yuvTextures != null) {
            GLES20.glDeleteTextures(3, yuvTextures, 0);
            yuvTextures = null;
        }
        prepared = false;
        yBuffer = uBuffer = vBuffer = null;
    }
}

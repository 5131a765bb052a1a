/*
 * Plays a video in a loop into an external texture and shows each frame through a chosen filter in
 * two passes. MovieRenderer owns the GL side: onSurfaceCreated makes the movie filter, the
 * SurfaceTexture and a new MediaPlayer. onSurfaceChanged sizes an offscreen framebuffer and
 * rebuilds the filter. onDrawFrame draws the newest decoded frame with movieFilter into the
 * framebuffer's texture, then draws that texture on the screen with the filter. Frames are drawn
 * only on request, and filter swaps and release run on the GL thread through queueEvent.
 */
package com.elvilin.videofilter.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.elvilin.videofilter.filter.PhotoMovieFilter;
import com.elvilin.videofilter.filter.base.BaseGlFilter;
import com.elvilin.videofilter.filter.helper.MagicFilterHelper;
import com.elvilin.videofilter.filter.helper.MagicFilterType;
import com.elvilin.videofilter.media.MediaConfig;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the video of MediaConfig's path in a loop and shows each frame through the chosen filter:
 * the decoded frame is drawn into a texture, which the filter then draws on the screen.
 */
public class VideoFilterView extends GLSurfaceView {
    private static final String TAG = "VideoFilterView";

    public interface OnSaveProgressListener {
        void onSaveProgress(int percent);
    }

    private final MovieRenderer movieRender;
    private OnSaveProgressListener saveProgressListener;
    private MediaPlayer player;

    public VideoFilterView(Context context) {
        this(context, null);
    }

    public VideoFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Asks for a GLES 2 context, since every filter draws with GLES20 shader programs.
        setEGLContextClientVersion(2);
        movieRender = new MovieRenderer();
        setRenderer(movieRender);
        // Draws only when requestRender is called, by onFrameAvailable for each decoded frame or
        // by refresh, never continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setOnSaveProgress(OnSaveProgressListener listener) {
        saveProgressListener = listener;
    }

    public MovieRenderer getMovieRender() {
        return movieRender;
    }

    /** Draws the current frame again, e.g. after the filter changed. */
    public void refresh() {
        requestRender();
    }

    public void play() {
        if (player != null) player.start();
    }

    public void pause() {
        // Pauses only while the player is playing, since MediaPlayer throws IllegalStateException
        // on pause in some states.
        if (player != null && player.isPlaying()) player.pause();
    }

    /** Pauses playback and drawing while the screen is away. */
    public void suspend() {
        pause();
        // Pauses the GL thread as well; if the context is lost, onSurfaceCreated runs again on
        // resume and builds a new player and filters.
        onPause();
    }

    /**
     * The player is released at once on the calling thread; the GL objects are freed later on the
     * GL thread, where their context is current.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                movieRender.releaseFilters();
            }
        });
    }

    public class MovieRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        private PhotoMovieFilter movieFilter;
        private BaseGlFilter filter;
        private SurfaceTexture surfaceTexture;
        private int oesTexture;
        private final int[] frameBuffer = new int[1];
        private final int[] frameTexture = new int[1];
        private final float[] transform = new float[16];
        private int width;
        private int height;

        /** Shows the video through the filter of this type from the next frame on. */
        public void setFilter(MagicFilterType type) {
            MediaConfig.getInstance().setFilterType(type);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (filter != null) filter.destroy();
                    createFilter();
                }
            });
        }

        /**
         * Uses the size from the last onSurfaceChanged, which is 0 before the first one. When
         * getFilter gives null, frames still reach the framebuffer but nothing is drawn on the
         * screen.
         */
        private void createFilter() {
            filter = MagicFilterHelper.getFilter(getContext());
            if (filter != null) {
                filter.init();
                filter.onOutputSizeChanged(width, height);
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs for every new EGL context, so every GL object is built again. The framebuffer
            // ids are zeroed because the old ones went with the old context, and onSurfaceChanged
            // must not delete ids from another context.
            movieFilter = new PhotoMovieFilter(getContext());
            movieFilter.init();
            oesTexture = movieFilter.getProgram();
            frameBuffer[0] = 0;
            frameTexture[0] = 0;
            if (surfaceTexture != null) surfaceTexture.release();
            surfaceTexture = new SurfaceTexture(oesTexture);
            // Each decoded frame calls onFrameAvailable, which asks for a draw.
            surfaceTexture.setOnFrameAvailableListener(this);
            startPlayer(new Surface(surfaceTexture));
        }

        /**
         * Releases any earlier player first, so one player at a time decodes into the surface.
         * When setup fails the field is null, so play and pause do nothing. The Surface wrapper is
         * released either way.
         */
        private void startPlayer(Surface surface) {
            if (player != null) player.release();
            player = new MediaPlayer();
            try {
                player.setDataSource(MediaConfig.getInstance().getPath());
                player.setSurface(surface);
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (IOException | IllegalStateException e) {
                Log.e(TAG, "can't play " + MediaConfig.getInstance().getPath(), e);
                player.release();
                player = null;
            }
            surface.release();
        }

        /**
         * Recreates the offscreen target at the new size: an RGBA texture with no initial pixels,
         * attached as the colour buffer of a framebuffer. A 1080x1920 surface, for example, gives
         * a 1080x1920 texture for the movie pass to fill.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            // A nonzero id means this context already made a framebuffer on an earlier size
            // change, so it and its texture are freed first.
            if (frameBuffer[0] != 0) {
                GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
                GLES20.glDeleteTextures(1, frameTexture, 0);
            }
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glGenTextures(1, frameTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
            // Binds the screen again, so only onDrawFrame's first pass draws into the framebuffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            movieFilter.onOutputSizeChanged(width, height);
            // The filter is rebuilt so it starts with the new output size.
            if (filter != null) filter.destroy();
            createFilter();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Latches the newest decoded frame into the external texture and fetches the transform
            // that goes with it, both before the movie pass reads them.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transform);
            movieFilter.setTransformMatrix(transform);
            // Pass one draws the frame into the framebuffer's texture; the viewport is set for
            // each pass at the surface's full size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glViewport(0, 0, width, height);
            movieFilter.processFrame(oesTexture);
            // Pass two draws the texture on the screen through the chosen filter.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, width, height);
            if (filter != null) {
                filter.processFrame(frameTexture[0]);
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            requestRender();
        }

        /**
         * Runs on the GL thread from release(); the fields are nulled so that a second call does
         * nothing.
         */
        void releaseFilters() {
            if (filter != null) filter.destroy();
            if (movieFilter != null) movieFilter.destroy();
            if (surfaceTexture != null) surfaceTexture.release();
            filter = null;
            movieFilter = null;
            surfaceTexture = null;
        }
    }
}

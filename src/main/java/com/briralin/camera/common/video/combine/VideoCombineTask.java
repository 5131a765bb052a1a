/*
 * Re-encodes a video on its own thread by decoding frames into a GL external texture, drawing them
 * through a filter into the encoder's input surface, and writing the result to mOutputPath. run
 * first deletes any old output, then prepareGl builds the EGL context, SurfaceTexture,
 * VideoRecorder and encoder. The loop draws one frame per pass until the recorder reports it is
 * finished or mStopped is set. Progress and the final outcome go to the ShareCallback, and then
 * all recorder and GL objects are released. stop and cancel reach the loop only through the two
 * volatile flags.
 */
package com.briralin.camera.common.video.combine;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.Surface;

import com.elvilin.videofilter.filter.effects.MatrixHelper;
import com.yi.libshare.ShareConfig;
import com.briralin.camera.common.video.codec.VideoEncoder;
import com.briralin.camera.common.video.codec.VideoRecorder;
import com.briralin.camera.common.video.gles.EglCore;
import com.briralin.camera.common.video.gles.EglSurfaceInput;
import com.briralin.camera.common.video.gles.EglWindowSurface;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.CommonUtils;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.main.CameraApplication;
import com.briralin.mediaplayer.common.AppContextHolder;
import com.briralin.mediaplayer.common.GlDebug;
import com.briralin.mediaplayer.objects.filters.ParamsFilter;
import com.briralin.mediaplayer.objects.filters.SimpleFilter;
import com.briralin.mediaplayer.objects.base.BaseFilter;
import com.briralin.mediaplayer.objects.base.CombineParams;
import com.briralin.mediaplayer.render.OrientationController;
import com.briralin.mediaplayer.render.view.SphereViewMode;

import java.io.File;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glViewport;

public class VideoCombineTask implements Runnable {

	private final String TAG = "VideoCombineTask";
	private EglCore mEglCore;
	private EglWindowSurface mEglSurface;
	private EglSurfaceInput mEncoderSurface;

	private int mWidth;
	private int mHeight;

	private volatile boolean mStopped = false;
	/**
	 * Lets run tell a cancel from other stops: cancel leads to onCancelled, while stop, or an
	 * error before the recorder finishes, leads to onFailed.
	 */
	private volatile boolean cancelled = false;

	private VideoRecorder mRecorder;
	private VideoEncoder mEncoder;

	private String mTaskName;
	private String mOutputPath;
	/**
	 * -1 for both means the whole video; otherwise they bound the span whose progress is reported,
	 * in the same units as the recorder's position.
	 */
	private int rangeStart;
	private int rangeEnd;

	private int mTextureId;
	private SurfaceTexture mSurfaceTexture;
	private Surface mDecoderSurface;
	private BaseFilter mFilter;
	private boolean useParams = false;
	private float[] mMVPMatrix = new float[16];
	private float[] mTexMatrix = new float[16];

	SphereViewMode sphereViewMode = new SphereViewMode();
	OrientationController orientationController = new OrientationController();
	private ShareConfig.ShareCallback listener;

	public VideoCombineTask(int width, int height, int rangeStart, int rangeEnd, String taskName, String outputPath, boolean useParams, ShareConfig.ShareCallback listener) {
		this.mWidth = width;
		this.mHeight = height;
		this.mTaskName = taskName;
		this.mOutputPath = outputPath;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.useParams = useParams;
		this.listener = listener;
		// Without params, frames go through a sphere view whose camera sits on the z axis looking
		// at the origin, with a frustum as wide as the output aspect ratio; for example, 1920x1080
		// gives a ratio of about 1.78.
		if (!useParams) {
			MatrixHelper.setLookAt(0, 0, 2200, 0, 0, 0, 0, 1, 0);
			MatrixHelper.initMatrices();
			float ratio = (float) width / height;
			MatrixHelper.setFrustum(-ratio, ratio, -1, 1, 4, 2200);
			sphereViewMode.setViewport(width, height);
			orientationController.setSurfaceSize(width, height);
			orientationController.resetMatrix();
			orientationController.fov = 80;
			orientationController.depth = 1.0f;
			sphereViewMode.applyParams(orientationController);
			glEnable(GL_DEPTH_TEST);
			ShareConfig.endIndex = 1;
		}
	}

	public void stop() {
		this.mStopped = true;
	}

	public void cancel() {
		this.mStopped = true;
		this.cancelled = true;
	}

	@Override
	public void run() {

		// A leftover file at the output path is removed before encoding starts, along with its
		// media entry.
		File file = new File(mOutputPath);
		if (file.exists()) {
			file.delete();

			MediaInfoUtil.deleteVideoByPath(CameraApplication.getInstance().getBaseContext(), mOutputPath);
		}

		if (prepareGl()) {
			boolean finished = false;
			long duration = mRecorder.getDuration();

			long nextProgress = 0;

			long playTime;
			long pos = 0;

			while (!mStopped) {
				try {
					if (mRecorder.isFinished()) {
						AppLogger.logDebugWithTag(TAG, "combine finish: " + mTaskName);
						mStopped = true;
						finished = true;
						mRecorder.finish();
					} else {
						drawFrame(System.nanoTime());
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mStopped = true;
				}

				// A zero duration skips progress, which also avoids dividing by it.
				if (duration != 0) {
					playTime = mRecorder.getPosition();
					// Example: for the whole video, position 3000 of duration 12000 gives 25; for
					// range 2000 to 6000 at position 4000, (4000-2000)*100/(6000-2000) = 50.
					if (rangeStart == -1 && rangeEnd == -1) {
						pos = playTime * 100 / duration;
					} else {
						pos = (playTime - rangeStart) * 100 / (rangeEnd - rangeStart);
					}

					// Only rising values up to 100 are reported, so the listener sees each percent
					// at most once and never sees a drop.
					if (pos > nextProgress && pos <= 100) {
						if (listener != null) {
							listener.onStatus(mTaskName, (int) pos);
						}
						nextProgress = pos;
					}
				}
			}

			if (finished) {
				if (listener != null) {
					listener.onCompleted(mTaskName, mOutputPath);
				}
			} else if (listener != null) {
				if (cancelled) {
					listener.onCancelled(mOutputPath);
					cancelled = false;
				} else {
					listener.onFailed(mTaskName, mOutputPath);
				}
			}
			releaseRecorder();
			releaseGl();
		} else {
			// Release still runs here because prepareGl may have built part of the context,
			// surfaces and recorder before failing.
			releaseRecorder();
			releaseGl();
			AppLogger.logDebugWithTag(TAG, "prepareGl failed: " + mTaskName);
			if (listener != null) {
				listener.onFailed(mTaskName, mOutputPath);
			}
		}
	}

	private boolean prepareGl() {
		boolean effectProcess = false;

		AppLogger.logDebugWithTag(TAG, "prepareGl, " + mWidth + " * " + mHeight);
		mEglCore = new EglCore(null, 3);
		mEglSurface = new EglWindowSurface(mEglCore, mWidth, mHeight);
		mEglSurface.makeCurrent();

		if (AppContextHolder.appContext == null) {
			AppContextHolder.appContext = CameraApplication.getInstance().getApplicationContext();
		}
		// The decoder writes into a SurfaceTexture on this external texture, and the filter
		// samples the same texture id when drawing.
		mTextureId = GlDebug.createExternalTexture();

		if (useParams) {
			CombineParams combineParams = CommonUtils.createCombineParams(mWidth, mHeight, mTaskName);
			mFilter = new ParamsFilter(mWidth, mHeight, combineParams);
		} else {
			mFilter = new SimpleFilter(mWidth / 2, mHeight / 2);
		}
		mFilter.setTextureId(mTextureId);
		mSurfaceTexture = new SurfaceTexture(mTextureId);
		Surface surface = new Surface(mSurfaceTexture);
		mDecoderSurface = surface;
		mRecorder = new VideoRecorder(mTaskName, rangeStart, rangeEnd);
		mRecorder.setOutputSurface(surface);
		boolean prepare = mRecorder.prepare();

		if (prepare) {
			try {
				mRecorder.start();
				mEncoder = mRecorder.startEncoder(mWidth, mHeight, mOutputPath);

				// A missing encoder input surface leaves effectProcess false, so run reports
				// failure.
				if (mEncoder.getInputSurface() == null) {
					AppLogger.logDebugWithTag("debug_clip", "encoder input surface null");
				} else {
					mEncoderSurface = new EglSurfaceInput(mEglCore, mEncoder.getInputSurface(), true);
					effectProcess = true;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				File f = new File(mOutputPath);
				if (f.exists()) {
					f.delete();
				}
				// retry with the next smaller size unless the smallest one already failed
				if (mWidth != CombineSizes.SIZES[CombineSizes.SIZES.length - 1][0]) {
					boolean resized = false;
					// Takes the first SIZES entry narrower than the current width and retries with
					// that entry's width and height.
					for (int i = 0; i < CombineSizes.SIZES.length; i++) {
						if (mWidth > CombineSizes.SIZES[i][0]) {
							mWidth = CombineSizes.SIZES[i][0];
							mHeight = CombineSizes.SIZES[i][1];
							resized = true;
							break;
						}
					}
					if (resized) {
						releaseRecorder();
						releaseGl();
						// Each retry needs a strictly smaller width, and the outer check stops at
						// the last entry's width, so the recursion ends; its result becomes this
						// call's result.
						effectProcess = prepareGl();
					}
				}
			}
		}

		return effectProcess;
	}

	private void drawFrame(long timeStampNanos) {

		glViewport(0, 0, mWidth, mHeight);
		// Drawing targets the encoder's input surface, so each rendered frame becomes an encoded
		// frame once the buffers are swapped.
		mEncoderSurface.makeCurrent();

		glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		glClear(GL_COLOR_BUFFER_BIT);

		renderFrame();

		mEncoderSurface.setPresentationTime(timeStampNanos);
		boolean swapped = mEncoderSurface.swapBuffers();
		try {
			// A record failure stops the task without throwing, so the loop ends and run reports
			// onFailed unless cancel was called.
			mRecorder.record();
		} catch (IllegalStateException e) {
			AppLogger.logDebugWithTag(TAG, "do record failed");
			stop();
			return;
		}

		if (!swapped) {
			AppLogger.logDebugWithTag(TAG, "swapBuffers failed, killing renderer thread");
			stop();
		}
	}

	private void renderFrame() {
		glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT);
		Matrix.setIdentityM(mMVPMatrix, 0);
		glEnable(GL_BLEND);
		glBlendFunc(GL_ONE, GL_ONE);

		// Latches the newest decoded frame into the external texture and fetches its texture
		// transform, which both draw paths pass to the filter.
		mSurfaceTexture.updateTexImage();
		mSurfaceTexture.getTransformMatrix(mTexMatrix);

		if (!useParams) {
			sphereViewMode.applyParams(orientationController);
			// Without params, the orientation controller's accumulated matrix is the transform;
			// with params, an identity matrix is used.
			mFilter.draw(orientationController.accumMatrix, mTexMatrix, 0);
		} else {
			mFilter.draw(mMVPMatrix, mTexMatrix, 0);
		}
		glDisable(GL_BLEND);
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			AppLogger.logDebugWithTag(TAG, "stopping recorder, mEncoder=" + mEncoder);
			// The recorder is stopped before the surfaces it encodes from and decodes into are
			// released.
			mRecorder.stop();

			mRecorder = null;
			mEncoder = null;
		}
		if (mEncoderSurface != null) {
			mEncoderSurface.release();
			mEncoderSurface = null;
		}
		if (mDecoderSurface != null) {
			mDecoderSurface.release();
			mDecoderSurface = null;
		}
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
	}

	private void releaseGl() {
		GlDebug.log("releaseGl start");
		// The context is detached from this thread before its window surface, and then the core
		// itself, are released.
		mEglCore.releaseCurrent();

		if (mEglSurface != null) {
			mEglSurface.release();
			mEglSurface = null;
		}
		mEglCore.release();
		GlDebug.log("releaseGl done");
	}
}

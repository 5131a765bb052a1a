/*
 * Draws one frame from an external OES texture onto a full quad, using shaders read from raw
 * resources. It can also apply a caller-supplied 4x4 matrix to the texture through the
 * "textureTransform" uniform. setTransformMatrix only stores that matrix, and each drawFrame
 * uploads it after binding the texture and before the draw call. adjustTextureCoords fits the
 * source size into the output size once, rewriting the inherited vertex and texture coordinate
 * arrays.
 */
package com.elvilin.videofilter.filter;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.elvilin.videofilter.R;
import com.elvilin.videofilter.filter.base.BaseGlFilter;
import com.elvilin.videofilter.filter.base.GlHelper;
import com.elvilin.videofilter.filter.base.Rotation;
import com.elvilin.videofilter.filter.base.TextureRotationUtil;

import java.nio.FloatBuffer;

public class PhotoMovieFilter extends BaseGlFilter {
    public PhotoMovieFilter(Context context) {
        super(context, GlHelper.readRawResource(context, R.raw.photomovie_default_vertex),
                GlHelper.readRawResource(context, R.raw.photomovie_fragment_sharder));
    }

    private int textureTransformLocation;
    private float[] transformMatrix;

    @Override
    public int getProgram() {
        oesTextureId = GlHelper.createOesTexture();
        return oesTextureId;
    }

    private boolean sizeSet;

    public void adjustTextureCoords(int width, int height) {
        // Only the first call has any effect, because sizeSet stays true afterwards. A later
        // change of source or output size leaves the coordinates as they were first fitted.
        if (!sizeSet) {
            TextureRotationUtil.adjustSize(TextureRotationUtil.ScaleType.CENTER_INSIDE, width, height, outputWidth, outputHeight, Rotation.NORMAL.asInt(),
                    false, true, vertexCoords, textureCoords);
            sizeSet = true;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        textureTransformLocation = GLES20.glGetUniformLocation(programId, "textureTransform");
    }

    @Override
    public void setTransformMatrix(float[] transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    @Override
    protected void uploadTransform() {
        // Until a matrix has been set, nothing is uploaded and the uniform keeps whatever value it
        // already had.
        if (null != transformMatrix) {
            GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, transformMatrix, 0);
        }
    }

    @Override
    public int drawFrame(final int textureId, FloatBuffer vertex, FloatBuffer textuer) {
        // The program is made current before pending tasks run, so any queued GL work runs while
        // this program is in use. Returns -1 while not yet initialized, otherwise 1.
        GLES20.glUseProgram(programId);

        runPendingTasks();

        if (!isInitialized) {
            // not initialized yet
            return -1;
        } else {
            vertex.position(0);
            GLES20.glEnableVertexAttribArray(positionAttribute);
            GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertex);

            textuer.position(0);
            GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0,
                    textuer);
            GLES20.glEnableVertexAttribArray(texCoordAttribute);

            // A textureId of -1 skips binding, so whatever texture unit 0 already holds is
            // sampled.
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
                GLES20.glUniform1i(textureUniform, 0);
            }

            uploadTransform();

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(positionAttribute);
            GLES20.glDisableVertexAttribArray(texCoordAttribute);

            afterDraw();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        // frame drawn
        return 1;
    }
}

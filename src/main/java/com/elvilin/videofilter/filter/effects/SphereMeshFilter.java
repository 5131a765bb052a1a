/*
 * Maps a 2D texture onto a sphere of radius 500 and draws it with depth testing. The constructor
 * compiles its own shader pair and builds the mesh into three GL buffers: positions, texture
 * coordinates and indices. It also sets shared MatrixHelper state and primes sceneState through
 * the renderer, so it needs a current GL context. Each drawFrame rotates MatrixHelper's model
 * matrix about y, hands it to sceneState, rebuilds the combined matrix through the renderer and
 * draws indexed triangles. onDestroy frees the buffers and program and turns depth testing off.
 */
package com.elvilin.videofilter.filter.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.elvilin.videofilter.filter.base.BaseGlFilter;
import com.elvilin.videofilter.filter.base.GlHelper;
import com.yi.libshare.ShareConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SphereMeshFilter extends BaseGlFilter {
    protected FloatBuffer vertexBuffer;
    protected ShortBuffer indexBuffer;
    protected int vertexBuffers[], program, positionHandle, texCoordHandle, mvpHandle, stMatrixHandle, samplerHandle, indexCount;
    int width, height;
    String vertexShaderSource = "precision mediump float;\n" +
            "attribute vec4 vPosition;\n" +
            "uniform mat4 mvpMatrix;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform mat4 stMatrix;\n" +
            "void main() {\n" +
            "gl_Position =  mvpMatrix * vPosition ;\n" +
            "vTextureCoord = (stMatrix * vec4(aTextureCoord.x,aTextureCoord.y,0.0,1.0)).xy;\n" +
            "}\n";
    String fragmentShaderSource =
            "precision mediump float;\n" +
            " varying vec2 vTextureCoord;\n" +
            " uniform  sampler2D sTexture;\n" +
            " void main() \n" +
            "{ gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";


    float angle = 0;
    PerspectiveRenderer renderer = new PerspectiveRenderer();
    SpinAnimator sceneState = new SpinAnimator();

    public SphereMeshFilter(Context context) {
        super(context);
        program = GlHelper.createProgram(vertexShaderSource, fragmentShaderSource);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpHandle = GLES20.glGetUniformLocation(program, "mvpMatrix");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "stMatrix");
        samplerHandle = GLES20.glGetUniformLocation(program, "sTexture");
        buildMesh(1920, 960);

        MatrixHelper.setLookAt(0, 0, 2200, 0, 0, 0, 0, 1, 0);
        MatrixHelper.initMatrices();
        MatrixHelper.setLightPosition(0, 0, 800);
        // The cast comes before the division, so the ratio is not truncated. For frameCount 1080
        // and maxFrames 1920 the frustum spans x from -0.5625 to 0.5625.
        float ratio = (float) ShareConfig.frameCount/ ShareConfig.maxFrames;
        MatrixHelper.setFrustum(-ratio, ratio, -1, 1, 4, 2200);
        renderer.setSize(ShareConfig.frameCount, ShareConfig.maxFrames);
        sceneState.setSize(ShareConfig.frameCount, ShareConfig.maxFrames);
        sceneState.resetModelMatrix();
        sceneState.tilt = 80;
        sceneState.offset = 1;
        // Runs the renderer once, so sceneState.tempMatrix is filled before any frame is drawn.
        renderer.applyState(sceneState);

        GLES20.glClearColor(0, 0, 0, 1);
        // Depth testing stays on for the context after construction until onDestroy disables it.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        ShareConfig.startIndex = 1;
    }

    void buildMesh(int width, int height) {
        this.width = width;
        this.height = height;
        // mStacks is the vertex count, (960/16 + 1) * (1920/16 + 1) = 61 * 121 = 7381. indexCount
        // is 60 * 120 cells * 6 = 43200. The largest index, 7380, fits in a short, as the
        // UNSIGNED_SHORT draw needs.
        int mStacks = (this.height / 16 + 1) * (this.width / 16 + 1);
        indexCount = ((this.width / 16)) * (this.height / 16) * 6;
        vertexBuffer = ByteBuffer.allocateDirect(mStacks * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        indexBuffer = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        short[] indexBuf = new short[indexCount];
        int index = 0;
        for (int i = 0; i < this.height / 16; i++) {
            for (int j = 0; j < this.width / 16; j++) {
                // Each cell at row i, column j becomes two triangles, (i,j)-(i+1,j)-(i+1,j+1) and
                // (i,j)-(i+1,j+1)-(i,j+1). A vertex's index is row * 121 + column at the default
                // size.
                indexBuf[index++] = (short) (i * (this.width / 16 + 1) + j);
                indexBuf[index++] = (short) ((i + 1) * (this.width / 16 + 1) + j);
                indexBuf[index++] = (short) ((i + 1) * (this.width / 16 + 1) + (j + 1));
                indexBuf[index++] = (short) (i * (this.width / 16 + 1) + j);
                indexBuf[index++] = (short) ((i + 1) * (this.width / 16 + 1) + (j + 1));
                indexBuf[index++] = (short) (i * (this.width / 16 + 1) + (j + 1));
            }
        }
        indexBuffer.put(indexBuf, 0, indexCount);
        vertexBuffer.position(0);
        // Rewinds so glBufferData reads the indices from the first one.
        indexBuffer.position(0);
        int vSize = (width  / 16 + 1) * (height  / 16 + 1);
        final int r = 500;
        // With a step of PI/height, i running from 0 to height covers polar angle 0 to PI. j
        // running from 0 to width covers longitude 0 to 2*PI when width is twice height, as with
        // 1920 x 960.
        double stepLantitude = Math.PI/height;
        // both directions use the same angular step, derived from the height
        double stepLongitude = Math.PI/height;
        FloatBuffer mTextureBuffer = ByteBuffer.allocateDirect(vSize * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] vertices = new float[(width/16+1)*3];
        float[] textures = new float[(width/16+1)*2];
        // Each pass writes one row of vertices, reusing and fully rewriting the row arrays. For i
        // = 480 and j = 480 both angles are PI/2, giving position (500, 0, 0) and texture
        // coordinate (0.25, 0.5).
        for (int i = 0; i <= this.height; i += 16) {
            int count = 0;
            int texCount = 0;
            for (int j = 0; j <=this.width ; j+=16) {
                float sinC = (float) Math.sin(i*stepLantitude);
                float sinZ = (float) Math.sin(j*stepLongitude);
                float cosC = (float) Math.cos(i*stepLantitude);
                float cosZ = (float) Math.cos(j*stepLongitude);
                vertices[count++] = sinZ * (r * sinC);
                vertices[count++] = r * sinC * cosZ;
                vertices[count++] = r * cosC;
                textures[texCount++] = (float) j / width;
                textures[texCount++] = (float) i / height;
            }
            vertexBuffer.put(vertices, 0, vertices.length);
            mTextureBuffer.put(textures, 0, textures.length);
        }
        vertexBuffer.position(0);
        mTextureBuffer.position(0);
        uploadBuffers(vertexBuffer, mTextureBuffer, indexBuffer);
    }

    protected void uploadBuffers(FloatBuffer vertexBuffer, FloatBuffer texBuffer, ShortBuffer indexBuffer) {
        vertexBuffers = new int[3];
        GLES20.glGenBuffers(3, vertexBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
        // Byte sizes come from capacity, 4 bytes per float and 2 per short, so each whole buffer
        // is uploaded whatever its position.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * vertexBuffer.capacity(), vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,  4 * texBuffer.capacity(), texBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vertexBuffers[2]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indexBuffer.capacity(), indexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    protected int getVertexStride() {
        // Positions are tightly packed as 3 floats of 4 bytes, matching the layout buildMesh
        // writes.
        return 3 * 4;
    }

    protected int getTexCoordStride() {
        return 2 * 4;
    }

    public void drawFrame(int textureId) {
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        MatrixHelper.pushMatrix();
        // Rotates the live model matrix about y by angle + ShareConfig.startX degrees, after the
        // unrotated copy has been pushed.
        MatrixHelper.rotate((angle + ShareConfig.startX), 0, 1, 0);
        // sceneState keeps a reference to this rotated array. popMatrix at the end restores the
        // saved copy, so rotations do not build up across frames.
        sceneState.modelMatrix = MatrixHelper.getModelMatrix();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bound as GL_TEXTURE_2D to match the sampler2D in the fragment shader, so the input must
        // be a 2D texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(samplerHandle, 0);
        renderer.applyState(sceneState);
        // The flip matrix turns each texture v into 1 - v before sampling.
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, MatrixHelper.getFlipMatrix(), 0);
        // Must come after applyState, which writes the combined matrix into sceneState.tempMatrix.
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, sceneState.tempMatrix, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, getVertexStride(), 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, getTexCoordStride(), 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vertexBuffers[2]);
        // Offset 0 reads indices from the start of the bound element buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        MatrixHelper.popMatrix();
    }

    @Override
    public void onPause() {

    }

    @Override
    protected void onInit() {

    }

    @Override
    public int processFrame(int srcTextureId) {
        // Draws into whatever framebuffer is bound and always returns 0.
        drawFrame(srcTextureId);
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the depth-test enable done in the constructor.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDeleteBuffers(3, vertexBuffers, 0);
        GLES20.glDeleteProgram(program);
    }
}

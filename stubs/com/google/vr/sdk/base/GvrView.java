// Stand-in for the Google VR SDK's GvrView (not served by any registry): only the StereoRenderer
// callback interface the project's renderers implement. CustomCardboardView (a GLSurfaceView)
// drives these callbacks in place of the SDK's view.
package com.google.vr.sdk.base;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }
}

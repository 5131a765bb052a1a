package com.briralin.camera.ui.vrplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.briralin.mediaplayer.render.BaseRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CustomCardboardViewTest {

    @Test
    public void frameIsSavedOnceAPictureIsShown() throws Exception {
        CustomCardboardView view = new CustomCardboardView(RuntimeEnvironment.getApplication());
        view.setMedia(CustomCardboardView.RenderType.VRPicture, RuntimeEnvironment.getApplication(), null);
        view.setCustomRenderMode(2);
        assertEquals(2, view.getCustomRenderMode());
        view.setDataSource(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 8, 4);
        final File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        final boolean[] saved = new boolean[1];
        view.setSaveTarget(shot.getPath(), new BaseRenderer.SaveCallback() {
            @Override
            public void onSaved(boolean success, String path) {
                saved[0] = success;
            }
        });
        view.onDrawFrame(null);
        assertTrue(saved[0]);
        assertTrue(shot.length() > 0);
    }
}

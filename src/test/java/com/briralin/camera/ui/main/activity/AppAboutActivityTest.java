package com.briralin.camera.ui.main.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.main.AppStarter;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppAboutActivityTest {

    @Test
    public void clearCacheEmptiesTheCacheAfterConfirming() throws Exception {
        final AppAboutActivity activity = Robolectric.buildActivity(AppAboutActivity.class).setup().get();
        final File cached = new File(FileUtils.getCacheDir(activity, "thumbs"), "a.jpg");
        assertTrue(cached.createNewFile());

        activity.findViewById(R.id.llClearCache).performClick();
        AppStarter.idleFor(100);
        CustomCenterDialogFragment confirm = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof CustomCenterDialogFragment) {
                confirm = (CustomCenterDialogFragment) f;
            }
        }
        confirm.getView().findViewById(R.id.right_button).performClick();

        AppStarter.waitFor(() -> !cached.exists());
        assertFalse(cached.getParentFile().exists());
    }
}

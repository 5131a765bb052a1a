package com.briralin.camera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.album.fragment.AlbumFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppStarter standIns;

    @Before
    public void setUp() throws Exception {
        standIns = AppStarter.withStandIns();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void launcherShowsSplashThenGuideThenAlbumHome() throws Exception {
        ProfilePrefs.getInstance().remove("first_open_app"); // a new user
        Activity activity = AppStarter.launch();
        View splash = activity.findViewById(R.id.splash);
        assertTrue(splash.isShown());

        AppStarter.idleFor(2500);
        assertEquals(View.GONE, splash.getVisibility());
        View guide = activity.findViewById(R.id.RlGuide);
        assertTrue(guide.isShown());
        guide.performClick();
        AppStarter.idleFor(100);
        assertEquals(View.GONE, guide.getVisibility());

        Fragment home = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("AlbumFragment");
        assertTrue(home instanceof AlbumFragment && home.isVisible());
        assertEquals(R.id.flAlbum, ((View) home.getView().getParent()).getId());
        List<String> texts = AppStarter.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.album_camera_tab))
                && texts.contains(activity.getString(R.string.album_phone_tab)));
    }
}

package com.briralin.camera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.stub.update.UpdateServer;
import com.briralin.camera.ui.album.fragment.AlbumFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;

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
        // Without the first_open_app preference the launch counts as a first run, which is when
        // the guide must appear.
        ProfilePrefs.getInstance().remove("first_open_app"); // a new user
        Activity activity = AppStarter.launch();
        View splash = activity.findViewById(R.id.splash);
        assertTrue(splash.isShown());

        // Moves the looper clock 2500 ms, past the splash; the splash must be gone afterwards.
        AppStarter.idleFor(2500);
        assertEquals(View.GONE, splash.getVisibility());
        View guide = activity.findViewById(R.id.RlGuide);
        assertTrue(guide.isShown());
        guide.performClick();
        AppStarter.idleFor(100);
        assertEquals(View.GONE, guide.getVisibility());

        // The home fragment is found by tag and must be visible inside the flAlbum container.
        Fragment home = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("AlbumFragment");
        assertTrue(home instanceof AlbumFragment && home.isVisible());
        assertEquals(R.id.flAlbum, ((View) home.getView().getParent()).getId());
        List<String> texts = AppStarter.visibleTexts(activity.getWindow().getDecorView());
        // Passing the collected texts as the message shows what was on screen if either tab label
        // is missing.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.album_camera_tab))
                && texts.contains(activity.getString(R.string.album_phone_tab)));
    }

    @Test
    public void newerAppVersionIsOfferedAfterTheSplashBeforeAnyFirmwareCheck() throws Exception {
        // Policy version 15 is the newer version this test offers; the dialog must show the
        // English text "Fixes".
        standIns.updateServer.setAppPolicy(15, false, "修复", "Fixes", "http://127.0.0.1/app.apk");
        // Each update test saves a last-connected serial before launch. A firmware request is then
        // expected only when no newer app version is offered.
        FirmwareUpdater.getInstance().saveLastConnectSn("SN1");
        final Activity activity = AppStarter.launch();
        AppStarter.idleFor(2500);

        AppStarter.waitFor(() -> offered(activity) != null);
        assertEquals("Fixes", offered(activity).getArguments().getString("message"));
        // The request log must hold no firmware download request, because the app offer comes
        // first.
        assertFalse(standIns.updateServer.requests.toString().contains("/firmware/download"));
    }

    @Test
    public void sameAppVersionGoesOnToTheFirmwareCheck() throws Exception {
        FirmwareUpdater.getInstance().saveLastConnectSn("SN1");
        final Activity activity = AppStarter.launch();
        AppStarter.idleFor(2500);

        AppStarter.waitFor(() -> standIns.updateServer.requests.toString().contains("/firmware/download?"));
        assertNull(offered(activity));
    }

    @Test
    public void unreachablePolicyServerGoesOnToTheFirmwareCheck() throws Exception {
        // Starting and then stopping a server gives a policy URL with nothing listening on it.
        // This replaces the URL that withStandIns set, so the policy request fails.
        UpdateServer stopped = UpdateServer.start();
        CommunityUrls.vrPolicyUrl = stopped.policyUrl();
        stopped.stop();
        FirmwareUpdater.getInstance().saveLastConnectSn("SN1");
        AppStarter.launch();
        AppStarter.idleFor(2500);

        AppStarter.waitFor(() -> standIns.updateServer.requests.toString().contains("/firmware/download?"));
    }

    /**
     * The offer dialog is a platform android.app fragment, so it is searched in
     * getFragmentManager, not in the support manager. Returns null when no such dialog is shown.
     */
    private static DialogFragment offered(Activity activity) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof CustomCenterDialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}

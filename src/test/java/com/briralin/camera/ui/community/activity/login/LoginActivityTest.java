/*
 * Robolectric tests of LoginActivity against a CommunityServer started and stopped around each
 * test. The first test taps tvMiLogin, waits for the activity to finish and checks that
 * LoginManager reports a login. It also checks that ProfilePrefs holds the name, token and pid of
 * the server user whose id it stored, and then it logs out. The second test points CommunityUrls
 * at a path that answers 404 and checks that the rlBlock overlay is hidden once the error toast
 * appears.
 */
package com.briralin.camera.ui.community.activity.login;

import static com.briralin.camera.ui.community.CommunityTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.ui.community.CommunityTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private CommunityServer server;

    @Before
    public void setUp() throws Exception {
        server = CommunityTestSupport.startServer();
    }

    @After
    public void tearDown() {
        CommunityTestSupport.stopServer(server);
    }

    @Test
    public void xiaomiLoginStoresTheCommunityAccount() throws Exception {
        // This precondition makes sure that the later assertTrue can only pass because the tap
        // logged in.
        assertFalse(LoginManager.getInstance().isLoggedIn());
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        activity.findViewById(R.id.tvMiLogin).performClick();
        await(activity::isFinishing);

        assertTrue(LoginManager.getInstance().isLoggedIn());
        ProfilePrefs prefs = ProfilePrefs.getInstance();
        // The server created the account during login, so the user is found through the server id
        // saved in prefs and no addAccount is needed.
        CommunityServer.User user = server.getUser(prefs.getAccountServerId());
        assertEquals(user.name, prefs.getName());
        assertEquals(user.token, prefs.getAccountToken());
        assertEquals(user.pid, prefs.getString("userPid"));

        // Logging out at the end checks that the state read by isLoggedIn is cleared.
        LoginManager.getInstance().logout();
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void failedServerLoginUnblocksTheScreen() throws Exception {
        CommunityUrls.setBaseUrl(server.getBaseUrl() + "/gone"); // every request answers 404
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        activity.findViewById(R.id.tvMiLogin).performClick();
        // Any toast is taken as the sign that the failed request has been handled, and the
        // blocking overlay is checked after it.
        await(() -> ShadowToast.getLatestToast() != null);

        assertFalse(CommunityTestSupport.visible(activity, R.id.rlBlock));
    }
}

/*
 * Checks that the profile screen shows a signed-in user's name taken from the community server and
 * saves it to ProfilePrefs. The account is added on the server, and its id, token and secret are
 * stored locally with an empty name. After the screen opens, ErrorCode(0) is posted on the default
 * EventBus, and the test waits for the server's name to appear.
 */
package com.briralin.camera.ui.main.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.community.data.ErrorCode;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.main.AppStarter;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.ui.main.activity.HomeProfileActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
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
    public void profileShowsTheSignedInUserFromTheCommunity() throws Exception {
        CommunityServer.User user = standIns.communityServer.addAccount("13800000000", "hash", "Alice");
        ProfilePrefs prefs = ProfilePrefs.getInstance();
        prefs.setAccountServerId(user.userId);
        prefs.setAccountToken(user.token);
        prefs.setSecret(user.secret);
        // With the local name empty, the name shown can only come from the server.
        prefs.setName("");

        final HomeProfileActivity activity = Robolectric.buildActivity(HomeProfileActivity.class).setup().get();
        EventBus.getDefault().post(new ErrorCode(0));

        final TextView name = (TextView) activity.findViewById(R.id.user_name);
        AppStarter.waitFor(() -> "Alice".equals(name.getText().toString()));
        assertEquals("Alice", prefs.getName());
    }
}

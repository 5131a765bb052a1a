/*
 * Tests nickname editing on AccountSettingActivity against the CommunityServer. The signed-in
 * account's name is changed through the edit dialog, the screen must show the new name, and a
 * separate client request must return it from the server. setUp starts the server after signing
 * out, and tearDown clears the base URL and stops the server.
 */
package com.briralin.camera.ui.community.activity;

import static com.briralin.camera.ui.community.CommunityTestSupport.await;
import static com.briralin.camera.ui.community.CommunityTestSupport.clickDialogButton;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.ui.community.CommunityTestSupport;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingActivityTest {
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
    public void nicknameChangeIsReadBackFromTheServer() throws Exception {
        CommunityServer.User me = server.addAccount("13800000004", "hash", "dave");
        // Signing in only stores the account's id, token, secret and name in ProfilePrefs, so the
        // activity opens as this account without a login request.
        CommunityTestSupport.signIn(me);
        AccountSettingActivity activity = Robolectric.setupActivity(AccountSettingActivity.class);

        activity.findViewById(R.id.llAccountNickLayout).performClick();
        // Idling the main looper attaches the dialog fragment, so it is the last fragment when
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> dialogs = activity.getFragmentManager().getFragments();
        EditText edit = (EditText) dialogs.get(dialogs.size() - 1).getView().findViewById(R.id.etContent);
        edit.setText("Dave 360");
        clickDialogButton(activity, R.id.right_button);
        final TextView name = (TextView) activity.findViewById(R.id.tvUserName);
        // The screen's name changes only once the server answers, and await idles the main looper
        // between checks so the answer is delivered.
        await(() -> "Dave 360".equals(name.getText().toString()));

        final String[] readBack = new String[1];
        // A new CommunityHttpClient fetches the user straight from the server, so the check does
        // not depend on anything the activity stored.
        new CommunityHttpClient().getUser(me.userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The name is read from the result object of the JSON reply; this handler runs on
                // the main looper, which the await below idles.
                readBack[0] = response.optJSONObject("result").optString("name");
            }
        });
        await(() -> readBack[0] != null);
        assertEquals("Dave 360", readBack[0]);
    }
}

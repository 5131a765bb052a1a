/*
 * Robolectric test that walks the password reset through ResetPasswordSmsActivity,
 * ResetPasswordNextActivity and ResetPasswordSuccessActivity against a per-test CommunityServer.
 * Each screen's started Intent is taken from its shadow and used to build the next screen, so
 * extras pass between the steps as they would in the app. The captcha answer and the SMS code are
 * read back from the server. The stored hash is compared with RegisterApi.signHmacSha256 of the
 * new password.
 */
package com.briralin.camera.ui.community.activity.login;

import static com.briralin.camera.ui.community.CommunityTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.briralin.camera.R;
import com.briralin.camera.libxiaoyiregister.RegisterApi;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.ui.community.CommunityTestSupport;
import com.briralin.camera.ui.community.widget.EditTextLayout;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    private static final String PHONE = "13800000005";
    private CommunityServer server;

    @Before
    public void setUp() throws Exception {
        server = CommunityTestSupport.startServer();
    }

    @After
    public void tearDown() {
        CommunityTestSupport.stopServer(server);
    }

    /**
     * Writes into the EditText held by an EditTextLayout, the wrapper these screens use for their
     * inputs.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditTextLayout) activity.findViewById(id)).getEdittext().setText(text);
    }

    @Test
    public void resetWalksItsThreeScreens() throws Exception {
        RegisterApi api = new RegisterApi();
        // The account is seeded with the old password signed by RegisterApi, the same form the
        // final assertion compares against.
        CommunityServer.User user = server.addAccount(PHONE, api.signHmacSha256("old-pass"), "erin");

        // 1: account and captcha
        final ResetPasswordSmsActivity sms = Robolectric.setupActivity(ResetPasswordSmsActivity.class);
        // The test waits for pbLoading to turn INVISIBLE before reading the server's last captcha
        // answer, so the answer matches the captcha this screen requested.
        await(() -> sms.findViewById(R.id.pbLoading).getVisibility() == View.INVISIBLE);
        type(sms, R.id.etPhone, PHONE);
        type(sms, R.id.etCode, server.lastCaptchaAnswer());
        sms.findViewById(R.id.tvNext).performClick();
        // peekNextStartedActivity polls without consuming the Intent. getNextStartedActivity then
        // takes the Intent so it can be checked and passed on.
        await(() -> shadowOf(sms).peekNextStartedActivity() != null);
        Intent next = shadowOf(sms).getNextStartedActivity();
        assertEquals(ResetPasswordNextActivity.class.getName(), next.getComponent().getClassName());

        // 2: the code sent by SMS and the new password twice
        final ResetPasswordNextActivity second = Robolectric.buildActivity(ResetPasswordNextActivity.class, next).setup().get();
        // sentCode returns the code the server recorded for PHONE during the first step.
        type(second, R.id.etPhoneCode, server.sentCode(PHONE));
        type(second, R.id.etNewPassword, "new-pass1");
        type(second, R.id.etConfirmNewPassword, "new-pass1");
        second.findViewById(R.id.tvHandIn).performClick();
        await(() -> shadowOf(second).peekNextStartedActivity() != null);
        Intent done = shadowOf(second).getNextStartedActivity();
        assertEquals(ResetPasswordSuccessActivity.class.getName(), done.getComponent().getClassName());
        // The User object is updated in place by the server, so its passwordHash now equals the
        // signed new password.
        assertEquals(api.signHmacSha256("new-pass1"), user.passwordHash);

        // 3: the success screen's button leaves
        ResetPasswordSuccessActivity third = Robolectric.buildActivity(ResetPasswordSuccessActivity.class, done).setup().get();
        third.findViewById(R.id.tvSignIn).performClick();
        // tvSignIn finishes the success screen instead of starting another activity.
        assertTrue(third.isFinishing());
    }
}

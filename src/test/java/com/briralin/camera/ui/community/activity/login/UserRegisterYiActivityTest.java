/*
 * Robolectric test that UserRegisterYiActivity refuses the phone number 23800000000 when
 * tvSendVerifyCode is tapped. The test checks that tvNotePhone becomes visible with the format
 * error text and that no fragment, and so no captcha dialog, was added.
 */
package com.briralin.camera.ui.community.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.ui.community.CommunityTestSupport;
import com.briralin.camera.ui.community.widget.EditTextLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterYiActivityTest {

    @Test
    public void anInvalidPhoneNumberIsRefused() {
        UserRegisterYiActivity activity = Robolectric.setupActivity(UserRegisterYiActivity.class);
        ((EditTextLayout) activity.findViewById(R.id.etPhoneNum)).getEdittext().setText("23800000000");
        activity.findViewById(R.id.tvSendVerifyCode).performClick();
        // Running the main looper's pending work makes every reaction to the click happen before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CommunityTestSupport.visible(activity, R.id.tvNotePhone));
        assertEquals(activity.getString(R.string.yi_user_error_mobile_format),
                ((TextView) activity.findViewById(R.id.tvNotePhone)).getText().toString());
        // The fragment manager's list is empty, which shows that the refusal happens before any
        // dialog fragment is shown.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty()); // no captcha dialog
    }
}

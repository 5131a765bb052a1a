/*
 * Checks the dialog fragments shown over a BaseActivity: the two-button center dialog, the
 * text-entry dialog with password length limits, the progress dialog the activity opens and closes
 * itself, and the share progress dialog. Each dialog is configured through a string-keyed Bundle
 * built by args and shown through the show helper. That helper flushes pending fragment
 * transactions and idles the main looper, so the views exist before they are queried. The tests
 * then look views up by id in dialog.getView(), drive them with performClick or setText, and
 * assert on displayed text, button enablement, whether the fragment is still added, and the
 * callbacks recorded.
 */
package com.briralin.camera.ui.main.widget.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own activity
     * and fragment manager.
     */
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    /**
     * Pairs consecutive arguments as key then value, so callers pass an even count; an odd count
     * would index past the end on the last key. For example, args("message", "Hi") yields one
     * entry, message=Hi.
     */
    private static Bundle args(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    /**
     * showIn only schedules a transaction. executePendingTransactions runs it so the dialog's view
     * exists, and idling the main looper lets work posted during creation finish before assertions
     * read the views.
     */
    private void show(DimPanelFragment dialog) {
        dialog.showIn(activity);
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void centerDialogRightButtonCallsBackAndStaysLeftButtonDismisses() {
        CustomCenterDialogFragment dialog = new CustomCenterDialogFragment();
        // Only the message and the right button label are set; the left label is not checked.
        dialog.setArguments(args("message", "Delete 3 files?", "right_button", "Delete"));
        final StringBuilder calls = new StringBuilder();
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            public void onCancelled(DialogFragment d) { calls.append("C"); }
            public void onLeftClick(DialogFragment d) { calls.append("L"); }
            public void onRightClick(DialogFragment d) { calls.append("R"); }
        });
        show(dialog);
        TextView message = (TextView) dialog.getView().findViewById(R.id.tvMessage);
        TextView right = (TextView) dialog.getView().findViewById(R.id.right_button);
        assertEquals("Delete 3 files?", message.getText().toString());
        assertEquals("Delete", right.getText().toString());

        // The right button reports R but leaves the dialog added, so it is up to the callback's
        // owner to close it.
        right.performClick();
        assertTrue(dialog.isAdded());
        // The left button reports L and dismisses the dialog. The dismissal is a transaction,
        // hence the flush before isAdded. onCancelled must not also fire, so calls ends as RL with
        // no C.
        dialog.getView().findViewById(R.id.left_button).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
        assertEquals("RL", calls.toString());
    }

    @Test
    public void editDialogConfirmsTrimmedPasswordOnlyFromTheMinimumLength() {
        CustomCenterEditDialogFragment dialog = new CustomCenterEditDialogFragment();
        // Password mode with limits of 8 and 16 characters; only the minimum is exercised here.
        Bundle bundle = args("message", "Camera Wi-Fi password");
        bundle.putBoolean("is_password", true);
        bundle.putInt("min_password_len", 8);
        bundle.putInt("max_password_len", 16);
        dialog.setArguments(bundle);
        final StringBuilder confirmed = new StringBuilder();
        dialog.setResultListener(new CustomCenterEditDialogFragment.ResultListener() {
            public void onConfirmed(DialogFragment d, String text) { confirmed.append(text); }
            public void onCancelled(DialogFragment d) { }
        });
        show(dialog);
        EditText content = (EditText) dialog.getView().findViewById(R.id.etContent);
        TextView right = (TextView) dialog.getView().findViewById(R.id.right_button);

        // Seven characters are below min_password_len 8, so the confirm button stays disabled.
        content.setText("1234567");
        assertFalse(right.isEnabled());
        // Nine characters with a trailing space enable the button, and the confirmed text is
        // "12345678". The value is therefore trimmed before it reaches onConfirmed, and eight
        // digits already meet the minimum.
        content.setText("12345678 ");
        assertTrue(right.isEnabled());
        right.performClick();
        assertEquals("12345678", confirmed.toString());
    }

    @Test
    public void editDialogWithoutMaximumLengthTakesTypedText() {
        CustomCenterEditDialogFragment dialog = new CustomCenterEditDialogFragment();
        // With no max_password_len given, the missing limit must not act as zero. A zero limit
        // would leave the field empty, whereas here the three typed characters are read back
        // unchanged.
        dialog.setArguments(args("message", "Change nickname"));
        show(dialog);
        EditText content = (EditText) dialog.getView().findViewById(R.id.etContent);
        content.setText("Lin");
        assertEquals("Lin", content.getText().toString());
    }

    @Test
    public void progressDialogShowsItsMessageUntilTheActivityClosesIt() {
        // showProgress also goes through the fragment manager, so the same flush and looper idle
        // are needed before isProgressShowing and the message can be checked.
        activity.showProgress("Switching network");
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isProgressShowing());
        ProgressDialogFragment dialog = null;
        // The progress fragment is found by type among the activity's fragments; if several
        // matched, the last one would be kept.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof ProgressDialogFragment) {
                dialog = (ProgressDialogFragment) fragment;
            }
        }
        TextView message = (TextView) dialog.getView().findViewById(R.id.tvMessage);
        assertEquals("Switching network", message.getText().toString());
        // The progress dialog is not cancelable, so the user cannot close it and only the
        // activity's dismissProgress does.
        assertFalse(dialog.isCancelable());

        // dismissProgress must both remove the fragment and clear the showing flag; both are
        // checked after the transaction is flushed.
        activity.dismissProgress();
        activity.getFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
        assertFalse(activity.isProgressShowing());
    }

    @Test
    public void shareDialogShowsProgressGivenBeforeAndAfterShowingAndCancelCallsBack() {
        ShareCenterDialogFragment dialog = new ShareCenterDialogFragment();
        // Progress set before the view exists must be kept and applied on creation, where it is
        // displayed as 20%.
        dialog.setProgress(20);
        final StringBuilder cancelled = new StringBuilder();
        dialog.setOnCancelClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { cancelled.append("cancel"); }
        });
        show(dialog);
        TextView percent = (TextView) dialog.getView().findViewById(R.id.tvProgress);
        assertEquals("20%", percent.getText().toString());
        // After showing, setProgress must update the ProgressBar immediately; only the bar's value
        // is checked here.
        dialog.setProgress(65);
        assertEquals(65, ((android.widget.ProgressBar) dialog.getView().findViewById(R.id.pgProgress)).getProgress());
        // The cancel button must call the listener given through setOnCancelClickListener.
        dialog.getView().findViewById(R.id.btnCancelProgress).performClick();
        assertEquals("cancel", cancelled.toString());
    }
}

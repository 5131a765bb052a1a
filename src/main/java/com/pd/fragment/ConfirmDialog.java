/*
 * Builds a full-width confirm dialog with a title and two text buttons, configured by chained
 * setters and shown through a fragment manager held in a static field. getInstance stores the
 * manager and creates a new dialog. The setters write their texts into one arguments bundle and
 * keep the callbacks in fields, and show() then adds the dialog. When the view is built, the texts
 * are read back from the arguments, and each button click goes to its callback along with the
 * dialog.
 */
package com.pd.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pd.R;

public class ConfirmDialog extends DialogFragment{

    /**
     * Shared by every instance, so show() uses whichever manager the latest getInstance call
     * passed.
     */
    private static FragmentManager mFragmentManager;
    /**
     * The dialog from the latest getInstance call; listeners receive the dialog that was clicked.
     */
    private static ConfirmDialog confirmDialog;

    private final String KEY_TITLE = "key_title_text";
    private final String KEY_POSITIVE = "key_positive_text";
    private final String KEY_NEGATIVE = "key_negative_text";

    /**
     * One bundle is reused by all three setters, so keys accumulate. Each setter passes it to
     * setArguments again, which the fragment framework accepts only before the dialog is added, so
     * chain the setters before show().
     */
    private Bundle bundle = new Bundle();
    private PositiveListener mPositiveListener;
    private NegativeListener mNegativeListener;

    public static ConfirmDialog getInstance(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        confirmDialog = new ConfirmDialog();
        return confirmDialog;
    }

    /**
     * reset the width of dialog
     */
    @Override
    public void onStart() {
        super.onStart();
        // The window is reached only after super.onStart, and only its width is changed here.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requesting no title has to happen before the dialog's content view is set, which is why
        // it is done here and not in onStart.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        // The transparent background and the cleared dim flag leave only the inflated layout
        // visible, without darkening the screen behind it.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);

        View rootView = inflater.inflate(R.layout.fragment_confirm_dialog, container);
        TextView titleTv = (TextView) rootView.findViewById(R.id.title_tv);
        TextView confirmTv = (TextView) rootView.findViewById(R.id.confirm_tv);
        TextView cancelTv = (TextView) rootView.findViewById(R.id.cancel_tv);

        confirmTv.setOnClickListener(clickListener);
        cancelTv.setOnClickListener(clickListener);
        // Arguments are null if no setter was called, and then the layout's own texts stay. An
        // empty or null button text also keeps the layout's text, while the title is set as given.
        Bundle args = getArguments();
        if (args != null) {
            titleTv.setText(args.getString(KEY_TITLE));
            String positive = args.getString(KEY_POSITIVE);
            if (!TextUtils.isEmpty(positive)) confirmTv.setText(positive);
            String negative = args.getString(KEY_NEGATIVE);
            if (!TextUtils.isEmpty(negative)) cancelTv.setText(negative);
        }
        return rootView;
    }

    public void show() {
        // The tag is the simple class name, "ConfirmDialog", and the manager is the one stored by
        // the latest getInstance call.
        String tag = ConfirmDialog.this.getClass().getSimpleName();
        ConfirmDialog.this.show(mFragmentManager, tag);
    }

    public ConfirmDialog setTitleText(String title) {
        bundle.putString(KEY_TITLE, title);
        setArguments(bundle);
        return ConfirmDialog.this;
    }

    public ConfirmDialog setNegativeListener(String negativeText, NegativeListener listener) {
        bundle.putString(KEY_NEGATIVE, negativeText);
        setArguments(bundle);
        mNegativeListener = listener;
        return ConfirmDialog.this;
    }

    public ConfirmDialog setPositiveListener(String positiveText, PositiveListener listener) {
        bundle.putString(KEY_POSITIVE, positiveText);
        setArguments(bundle);
        mPositiveListener = listener;
        return ConfirmDialog.this;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click with no listener does nothing, and the dialog is not dismissed here, so a
            // listener that wants it closed must dismiss the dialog it receives.
            int viewId = v.getId();
            if (viewId == R.id.confirm_tv) {
                if (mPositiveListener != null) mPositiveListener.onClick(ConfirmDialog.this);
            } else if (viewId == R.id.cancel_tv) {
                if (mNegativeListener != null) mNegativeListener.onClick(ConfirmDialog.this);
            }
        }
    };

    public interface PositiveListener {
        void onClick(ConfirmDialog dialog);
    }

    public interface NegativeListener {
        void onClick(ConfirmDialog dialog);
    }
}

/*
 * Captcha dialog that loads a verification image when its view is created, lets the user type the
 * code and submits it through RegisterManager. The token sent with the code is the tag passed to
 * show(FragmentManager, tag); the dialog itself is always added under the fixed tag
 * "VerificationDialogFragment". Submitting sends the token, the typed code and the captchaId from
 * the last successful image load, and success dismisses the dialog before calling onVerified. A
 * VerificationListener is notified of input taps, image refreshes, closing and success, and
 * confirm does nothing while no listener is set.
 */
package com.briralin.camera.ui.community.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.libxiaoyiregister.CaptchaData;
import com.briralin.camera.libxiaoyiregister.RegisterManager;

public class VerificationDialogFragment extends DialogFragment implements View.OnClickListener {

    private ImageView closeButton;
    private ImageView codeImage;
    private EditText codeInput;
    private TextView confirmButton;
    private TextView noteText;
    /**
     * Filled by each successful captcha load and sent with the code; a failed load keeps the
     * previous value.
     */
    private String captchaId;
    /**
     * Taken from the tag argument of show(FragmentManager, String) and sent as the first argument
     * of verifyCode.
     */
    private String token;
    private VerificationListener listener;
    private ProgressBar loadingBar;

    /**
     * Creates the dialog without a listener, so confirm stays inert until setListener is called.
     */
    public static VerificationDialogFragment newInstance() {
        return newInstance(null);
    }

    public static VerificationDialogFragment newInstance(VerificationListener listener) {
        VerificationDialogFragment fragment = new VerificationDialogFragment();
        fragment.setListener(listener);
        // Not cancelable by default, so back and outside taps do nothing and the close icon is the
        // way out.
        fragment.withCancelable(false);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sized in onStart, once the dialog window exists: 260dp wide with its height
            // following the content.
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(260.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_verification_dialog,
                container);

        confirmButton = (TextView) rootView.findViewById(R.id.tvOK);
        noteText = (TextView) rootView.findViewById(R.id.tvNote);
        confirmButton.setOnClickListener(this);

        codeInput = (EditText) rootView.findViewById(R.id.tvVerifyCodeInput);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setOnClickListener(this);
        closeButton = (ImageView) rootView.findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);
        codeImage = (ImageView) rootView.findViewById(R.id.ivVerifyCode);
        codeImage.setOnClickListener(this);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        // Runs after every view is found, because the callback updates the progress bar and the
        // image.
        loadCaptcha();

        return rootView;
    }

    public VerificationDialogFragment setListener(VerificationListener listener) {
        this.listener = listener;

        return this;
    }

    public VerificationDialogFragment withCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The caller's tag becomes the token, so a later findFragmentByTag has to use the fixed
        // tag instead.
        token = tag;
        show(manager.beginTransaction(), "VerificationDialogFragment");
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int r = super.show(transaction, tag);
        // Running pending transactions right away means the dialog and its views exist when show
        // returns.
        getFragmentManager().executePendingTransactions();

        return r;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ivClose:
                dismiss();
                if (listener != null) {
                    listener.onClose(this);
                }

                break;
            case R.id.tvOK :
                // With no listener, confirm does nothing; otherwise a trimmed empty code, such as
                // only spaces, shows a note instead of sending a request.
                if (listener != null) {
                    String code = codeInput.getText().toString().trim();

                    if (!TextUtils.isEmpty(code)) {
                        verifyCode(token, code);
                    } else {
                        noteText.setVisibility(View.VISIBLE);
                        noteText.setText(R.string.yi_user_error_validation_code_empty);
                    }
                }
                break;
            case R.id.tvVerifyCodeInput:
                if (listener != null) {
                    listener.onInputClick(this);
                }
                break;
            // A tap on the image fetches a new captcha, and its id replaces captchaId once it
            // loads.
            case R.id.ivVerifyCode:
                loadCaptcha();
                if (listener != null) {
                    listener.onRefreshCode(this);
                }
                break;
        }
    }

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The note hides only once the input is empty, so an error stays visible while the
            // user edits.
            if (TextUtils.isEmpty(codeInput.getText().toString())) {
                noteText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The progress bar shows until the callback arrives; on failure an error image replaces the
     * captcha.
     */
    private void loadCaptcha() {
        loadingBar.setVisibility(View.VISIBLE);
        RegisterManager.getValidationCode(getActivity(), new RegisterManager.Callback<CaptchaData>() {
            @Override
            public void onResult(boolean isSuc, int resultCode, CaptchaData data) {
                loadingBar.setVisibility(View.INVISIBLE);
                if (isSuc) {
                    captchaId = data.getUniqueCode();
                    codeImage.setImageDrawable(data.getImage());
                } else {
                    codeImage.setImageResource(R.drawable.ic_code_error);
                }
            }
        });
    }

    public void verifyCode(String token, String smsValidationCode) {

        // On success the dialog is dismissed and then onVerified gets the captchaId that was sent.
        // Result code -40120 shows the SMS-code error text, and every other failure shows the
        // unknown-error text.
        RegisterManager.getSmsValidationCode(token, smsValidationCode, captchaId, new RegisterManager.Callback() {
            @Override
            public void onResult(boolean isSuc, int resultCode, Object data) {
                if (isSuc) {
                    dismiss();
                    listener.onVerified(VerificationDialogFragment.this, captchaId);
                } else {
                    if (resultCode == -40120) {
                        noteText.setVisibility(View.VISIBLE);
                        noteText.setText(R.string.yi_user_error_sms_validation_code);
                    } else {
                        noteText.setVisibility(View.VISIBLE);
                        noteText.setText(R.string.yi_user_error_unknown);
                    }
                }
            }
        });
    }

    /**
     * Callbacks receive the dialog itself so one listener can tell which instance fired.
     */
    public interface VerificationListener {
        void onInputClick(VerificationDialogFragment fragment);

        void onRefreshCode(VerificationDialogFragment fragment);

        void onClose(VerificationDialogFragment fragment);

        void onVerified(VerificationDialogFragment fragment, String captchaId);
    }
}

/*
 * Builds an alert dialog that explains why a permission is needed and offers to open this app's
 * system settings page. The Builder collects the owner, an activity or support fragment, plus
 * texts, a negative listener and a request code; build creates the dialog at once and show
 * displays it. Pressing the positive button starts the settings screen for result from the owner,
 * so the owner later receives that request code in its activity-result callback.
 */
package com.briralin.camera.common.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class PermissionSettingsDialog {

    private AlertDialog dialog;

    private PermissionSettingsDialog(final Object object, final Context context, String rationale, String title,
                                     String positiveButton, String negativeButton, DialogInterface.OnClickListener onNegativeButtonClickListener,
                                     int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(rationale);
        builder.setTitle(title);
        // Empty or null button texts fall back to the platform's OK and Cancel strings.
        final String buttonPositive = TextUtils.isEmpty(positiveButton) ? context.getString(android.R.string.ok) : positiveButton;
        final String buttonNegative = TextUtils.isEmpty(negativeButton) ? context.getString(android.R.string.cancel) : negativeButton;
        // Any code of zero or below, including the builder's default of -1, is replaced by 16061.
        final int finalRequestCode = requestCode <= 0 ? 16061 : requestCode;
        builder.setPositiveButton(buttonPositive,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This action string is the platform's application details settings
                        // screen, and the package URI selects this app's page.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        startSettingsActivity(object, intent, finalRequestCode);
                    }
                });
        // A null listener leaves the negative button to just dismiss the dialog.
        builder.setNegativeButton(buttonNegative, onNegativeButtonClickListener);
        // The dialog is created once here, so later builder changes do not affect it.
        dialog = builder.create();

    }

    @TargetApi(11)
    private void startSettingsActivity(Object object, Intent intent, int requestCode) {
        // Only activities and support or platform fragments can start the screen; an owner of any
        // other type makes the click do nothing.
        if (object instanceof Activity) {
            ((Activity) object).startActivityForResult(intent, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).startActivityForResult(intent, requestCode);
        } else if (object instanceof android.app.Fragment) {
            ((android.app.Fragment) object).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * show dialog
     */
    public void show() {
        dialog.show();
    }

    public static class Builder {

        private Object object;
        private Context context;
        private String rationale;
        private String title;
        private String positiveButton;
        private String negativeButton;
        private android.content.DialogInterface.OnClickListener onNegativeButtonClickListener;
        private int requestCode = -1;

        public Builder(Activity activity, String rationale) {
            this.object = activity;
            this.context = activity;
            this.rationale = rationale;
        }

        public Builder(Fragment fragment, String rationale) {
            this.object = fragment;
            // The fragment must already be attached, since its context is taken here and used for
            // the dialog and the package name.
            this.context = fragment.getContext();
            this.rationale = rationale;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveButton = positiveText;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButton = text;
            this.onNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public PermissionSettingsDialog build() {
            return new PermissionSettingsDialog(object, context, rationale, title, positiveButton, negativeButton,
                    onNegativeButtonClickListener, requestCode);
        }

    }

}

/*
 * Runtime permission handling, with the same flow for an Activity or a support Fragment. A screen
 * first calls hasPermissions and, if that is false, requestPermissions; when a rationale is due,
 * the system request is made only after the dialog's OK. The screen then hands the system's answer
 * to onRequestPermissionsResult, which sorts the answer and notifies each receiver it is given.
 * After a refusal, somePermissionPermanentlyDenied tells whether asking again can still reach the
 * user. Below Android 6.0 every permission counts as held.
 */
package com.briralin.camera.common.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks, requests with a rationale, and the relay of the system's answer to
 * the screen's {@link PermissionCallbacks} and to its methods marked {@link PermissionRequest}.
 */
public class EasyPermissions {

    /**
     * Each method is called only with a non-empty list, so one answer can bring both calls.
     */
    public interface PermissionCallbacks {

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        // Below Android 6.0 permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // An empty perms array gives true.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions. When the system says the user should first be told why (an earlier
     * refusal), the rationale is shown and the request follows its OK button.
     */
    public static void requestPermissions(final Activity activity, String rationale, final int requestCode,
                                          final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            // The rationale is due if any one permission needs it; once true, the short-circuit
            // skips the remaining checks.
            showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (!showRationale) {
            // No rationale is due, so the system dialog is shown at once.
            ActivityCompat.requestPermissions(activity, perms, requestCode);
            return;
        }
        // Cancel has no listener, so no request is made and no result ever reaches
        // onRequestPermissionsResult.
        showRationale(activity, rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, perms, requestCode);
            }
        });
    }

    /**
     * The same flow as the Activity variant; the result then arrives in the fragment's own
     * onRequestPermissionsResult.
     */
    public static void requestPermissions(final Fragment fragment, String rationale, final int requestCode,
                                          final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale = showRationale || fragment.shouldShowRequestPermissionRationale(perm);
        }
        if (!showRationale) {
            fragment.requestPermissions(perms, requestCode);
            return;
        }
        // The dialog uses the fragment's host activity as its context.
        showRationale(fragment.getActivity(), rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.requestPermissions(perms, requestCode);
            }
        });
    }

    /** After a refusal: true when one of the refused permissions may no longer be asked for. */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
        // Returns at the first permission for which the system would no longer show a rationale;
        // an empty list gives false.
        for (String perm : perms) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }
        }
        return false;
    }

    public static boolean somePermissionPermanentlyDenied(Fragment fragment, List<String> perms) {
        for (String perm : perms) {
            if (!fragment.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the answer into granted and refused permissions and tells each receiver. When all were
     * granted, the receiver's methods marked {@link PermissionRequest} with this request code run.
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Results are paired by index: [CAMERA, RECORD_AUDIO] with [GRANTED, DENIED] gives granted
        // [CAMERA] and denied [RECORD_AUDIO].
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // A receiver need not implement PermissionCallbacks; its annotated methods can still run.
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            // Annotated methods run only when every permission was granted; with mixed results, or
            // empty arrays from a cancelled request, none run.
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // Walks the superclasses up to Object, so annotated methods declared in a parent class
        // also run.
        for (Class<?> clazz = receiver.getClass(); clazz != null && clazz != Object.class;
             clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                PermissionRequest request = method.getAnnotation(PermissionRequest.class);
                // Every method carrying this request code runs, in the order reflection lists
                // them.
                if (request == null || request.requestCode() != requestCode) {
                    continue;
                }
                try {
                    // getDeclaredMethods includes private methods, which cannot be invoked without
                    // this.
                    method.setAccessible(true);
                    // Invoked with no arguments, so annotated methods must take no parameters.
                    method.invoke(receiver);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    // The annotated method's own exception is unwrapped and rethrown unchecked.
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }

    private static void showRationale(Context context, String rationale, DialogInterface.OnClickListener onOk) {
        // With setCancelable(false), only the OK and Cancel buttons close the dialog.
        new AlertDialog.Builder(context)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

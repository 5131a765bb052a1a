/*
 * Lets the signed-in user change their avatar and nickname and log out, keeping the screen,
 * ProfilePrefs and the server in step. An avatar change runs as a chain of activity results.
 * launchImagePicker creates two temp files and starts the camera or the gallery, and
 * onActivityResult sends the picture to a system crop screen that writes into cropUri.
 * uploadAvatar then asks the server for an upload URL, doRealUpload sends the file there with
 * retries, and updateUserInfo records the new icon id. A nickname change goes straight to
 * updateUserInfo, and a saved change sets profileChanged, which finishWithResult reports to the
 * caller when the screen closes.
 */
package com.briralin.camera.ui.community.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.priberex.common.http.FileUploader;
import com.priberex.common.http.ResultCallback;
import com.priberex.common.imageloader.ImageLoader;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.data.ErrorCode;
import com.briralin.camera.common.community.model.BaseModel;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.system.module.constants.AccountEvents;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.main.crash.CrashHelper;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CircleImageView;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomBottomDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterEditDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Account setting activity
 */
public class AccountSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so it can
     * tell which step of the avatar or name flow has returned.
     */
    private static final int RC_CHANGE_NAME = 100;
    private static final int RC_LOCAL_ALBUM = 105;
    private static final int RC_CAMERA_PHOTO = 106;
    private static final int RC_CROP_PHOTO = 116;

    private CustomTitleBar titleBar;
    private TextView logoutButton;
    private TextView nameText;
    private CircleImageView avatarImage;

    /**
     * Set once a name or avatar change has been accepted; finishWithResult reads it to decide
     * whether the caller gets RESULT_OK with the update extra.
     */
    boolean profileChanged = false;
    /**
     * cameraUri is where the camera writes its capture and cropUri is where the crop screen writes
     * its output; both point at files that launchImagePicker creates in the temp dir, so they must
     * be set before the matching result arrives.
     */
    private Uri cropUri;
    private Uri cameraUri;
    /**
     * The decoded crop result, shown in avatarImage once the server accepts the new icon and
     * recycled in onDestroy.
     */
    private Bitmap croppedBitmap;

    private BaseModel userInfo;
    /**
     * Name of the crop output file: it is used as the key for the upload URL request, and
     * doRealUpload uses it again to rebuild the path it reads.
     */
    private String uploadFileName;

    /**
     * Filled from the getUserUrl response. headImgUrl is where doRealUpload sends the file, and
     * headImgUrlId is what updateUserInfo stores as the user's icon.
     */
    private String headImgUrlId;
    private String headImgUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);

		/*
		 * titleBar
		 */
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setMiddleTextSize(16.0f);

        avatarImage = (CircleImageView) findViewById(R.id.ivUserIcon);
        nameText = (TextView) findViewById(R.id.tvUserName);
        logoutButton = (TextView) findViewById(R.id.tvLogoutAccount);

        // The cached icon and name from ProfilePrefs fill the header; nothing is fetched from the
        // server here.
        ImageLoader.display(this, ProfilePrefs.getInstance().getAccountIcon(), avatarImage, R.drawable.head_default);
        nameText.setText(ProfilePrefs.getInstance().getName());

        findViewById(R.id.llAccountNickLayout).setOnClickListener(this);
        findViewById(R.id.llAccountImageLayout).setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // The back arrow goes through finishWithResult, as the hardware back key does, so the
        // update result is set before the screen closes.
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finishWithResult();
            }

            @Override
            public void onMiddleClick() {
                // NOTHING
            }

            @Override
            public void onRightClick() {
                // NOTHING
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each row opens its own dialog and logs a MySettingEvent with the matching action name.
        switch (v.getId()) {
            // avatar
            case R.id.llAccountImageLayout:
                showAvatarDialog();
                StatisticsFacade.onResult(this, "MySettingEvent", "setHeadIcon");
                break;

            // name
            case R.id.llAccountNickLayout:
                showNicknameDialog();
                StatisticsFacade.onResult(this, "MySettingEvent", "setNickname");
                break;

            // logout
            case R.id.tvLogoutAccount:
                showLogoutDialog();
                StatisticsFacade.onResult(this, "MySettingEvent", "logout");
                break;

            default:
                break;
        }
    }

    /**
     * Reuses the launching Intent as the result so its extras go back with the update flag. When
     * nothing changed, no result is set, so the caller gets the default canceled result and no
     * update.
     */
    private void finishWithResult() {
        if (profileChanged) {
            Intent intent = getIntent();
            intent.putExtra(AccountEvents.updateEvent, AccountEvents.updateEvent);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the result is set before finish; letting it fall through would
        // close the screen without the update flag.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Show the pick avatar dialog
     */
    public void showAvatarDialog() {
        Bundle bundle = new Bundle();
        // The right button takes a photo and the left picks from the gallery; each callback
        // dismisses the dialog, with state loss allowed, before it launches the picker.
        bundle.putString("right_button", getString(R.string.take_photo));
        bundle.putString("left_button", getString(R.string.choose_from_phone));
        CustomBottomDialogFragment fragment = (CustomBottomDialogFragment) CustomBottomDialogFragment.instantiate(
                this, CustomBottomDialogFragment.class.getName(), bundle);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                launchImagePicker(RC_CAMERA_PHOTO);
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                launchImagePicker(RC_LOCAL_ALBUM);
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }
        });

        fragment.showIn(this);
    }

    /**
     * Action to start image picker
     */
    private void launchImagePicker(int pickPhoto) {
        try {
            // Creates two empty files that share a millisecond prefix. For example, at time 12345
            // the camera target is 12345upload_cap.jpeg and the crop target is 12345upload.jpeg.
            File dir = FileUtils.getTempDir(this);
            String fileName = System.currentTimeMillis() + "upload_cap.jpeg";
            // uploadFileName comes from replacing the upload_cap marker in the full name; the
            // prefix is only digits, so only the marker changes.
            uploadFileName = fileName.replace("upload_cap", "upload");
            File tempFile = new File(dir, fileName);
            // Both files exist before either picker starts, so the camera and crop screens have a
            // file to write into.
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            cameraUri = Uri.fromFile(tempFile);
            tempFile = new File(dir, uploadFileName);
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            cropUri = Uri.fromFile(tempFile);

            // The gallery returns the chosen image's Uri in the result data, while the camera
            // writes to cameraUri through EXTRA_OUTPUT; that is why onActivityResult crops
            // cameraUri instead of reading the result data.
            if (pickPhoto == RC_LOCAL_ALBUM) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, pickPhoto);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(intent, pickPhoto);
            }
        } catch (Exception e) {
            // A failure while creating the files or starting the picker is only logged, and no
            // picker opens.
            Log.i("HandlerPicError", "处理图片出现错误");
        }
    }

    /**
     * Action to crop image
     */
    private void startCrop(Uri uri) {
        // Starts the system crop action with the extras from putCropExtras; its result comes back
        // under RC_CROP_PHOTO.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        putCropExtras(intent);
        startActivityForResult(intent, RC_CROP_PHOTO);
    }

    private void putCropExtras(Intent intent) {
        // Asks for a square 600x600 JPEG written to cropUri instead of returned in the Intent,
        // since return-data is false. launchImagePicker must therefore have set cropUri first.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK moves the flow forward; the single exception is the crop step handled in
        // the else branch.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Applies a new name returned by another screen, and marks the profile changed
                // whenever data is present, even if the name extra is absent.
                case RC_CHANGE_NAME:
                    if (data != null) {
                        if (data.hasExtra(AccountEvents.changeNameEvent)) {
                            String name = data.getStringExtra(AccountEvents.changeNameEvent);
                            nameText.setText(name);
                            ProfilePrefs.getInstance().setName(name);
                        }

                        profileChanged = true;
                    }
                    break;

                // Gallery result: the picked image's Uri goes to the crop screen; a null data
                // Intent ends the flow without a message.
                case RC_LOCAL_ALBUM:
                    if (data != null) {
                        Uri uri = data.getData();
                        startCrop(uri);
                    }
                    break;

                // Camera result: crops the file the camera wrote into cameraUri.
                case RC_CAMERA_PHOTO:
                    try {
                        startCrop(cameraUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Crop result: the file at cropUri is decoded for later display and that same file
                // is uploaded by name. The data Intent must be non-null even though the image
                // itself is read from cropUri.
                case RC_CROP_PHOTO:
                    if (data != null) {
                        try {
                            croppedBitmap = decodeUri(cropUri);
                            // start to upload avatar
                            uploadAvatar(uploadFileName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }

        } else {
            // A crop screen that returns a non-OK code may still supply a cropped-rect extra. That
            // rectangle is cut from the decoded camera capture to form croppedBitmap, and the
            // upload then sends the file named uploadFileName, as on the OK path.
            if (requestCode == RC_CROP_PHOTO) {
                if (data != null) {
                    try {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Rect r = (Rect) extras.getParcelable("cropped-rect");
                            Bitmap original = decodeUri(cameraUri);
                            // For a rect with left 10, top 20, right 610 and bottom 620, this
                            // copies the 600x600 region that starts at (10, 20).
                            croppedBitmap = Bitmap.createBitmap(original, r.left, r.top, r.width(), r.height(), null,
                                    false);
                            // start to upload avatar
                            uploadAvatar(uploadFileName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the pixels of the last decoded crop, if there is one.
        if (croppedBitmap != null) {
            croppedBitmap.recycle();
        }
    }

    /**
     * uri to bmp
     */
    private Bitmap decodeUri(Uri uri) {
        // Returns null when the Uri cannot be opened or the stream does not decode; the stream
        // goes to FileUtils.close either way.
        Bitmap srcBitmap = null;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            srcBitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            FileUtils.close(in);
        }
        return srcBitmap;
    }

    /**
     * upload avatar to server
     */
    public void uploadAvatar(String fileName) {
        // The first of two steps: the server returns a target url and its urlId for this file
        // name, then the file is sent there off the main thread.
        showProgress("");
        CommunityHttpClient client = new CommunityHttpClient();
        client.getUserUrl(fileName, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("getHeadImgPic", statusCode, headers, response);
                // A response without a result object counts as a failure.
                JSONObject result = response.optJSONObject("result");
                if (result == null) {
                    ToastUtils.showToast(getApplicationContext(), R.string.burst_merge_save_fail);
                    dismissProgress();
                } else {
                    // optString returns empty strings for missing keys, so a result object that
                    // lacks these keys still starts the upload.
                    headImgUrlId = result.optString("urlId");
                    headImgUrl = result.optString("url");
                    try {
                        // The upload runs on a background executor and starts at attempt count 1.
                        AsyncExecutors.executeAsync(new Runnable() {
                            @Override
                            public void run() {
                                doRealUpload(1);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("getHeadImgPic", statusCode, headers, responseString, throwable);
                ToastUtils.showToast(getApplicationContext(), R.string.burst_merge_save_fail);
                dismissProgress();
                CrashHelper.reportException(throwable);
            }
        });
    }

    /**
     * try to update UserInfo
     */
    public void updateUserInfo(final BaseModel info) {
        // Callers set either userIcon or userName on a fresh BaseModel; on success, only the views
        // whose field is non-null are refreshed.
        CommunityHttpClient client = new CommunityHttpClient();
        client.updateUser(info, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("updateUserInfo", statusCode, headers, response);
                // The server signals success with code 1; a missing code defaults to -1 and counts
                // as a failure.
                if (response.optInt("code", -1) != 1) {
                    ToastUtils.showToast(getApplicationContext(), R.string.burst_merge_save_fail);
                    dismissProgress();
                    return;
                }
                ToastUtils.showToast(getApplicationContext(), R.string.burst_merge_save_success);
                if (info.userIcon != null) {
                    // The avatar view shows the local cropped bitmap rather than reloading the
                    // image from the server.
                    avatarImage.setImageBitmap(croppedBitmap);
                }
                if (info.userName != null) {
                    nameText.setText(info.userName);
                }
                // Marking the change makes finishWithResult report it on exit; the ErrorCode(2)
                // event is then posted for EventBus subscribers.
                profileChanged = true;
                EventBus.getDefault().post(new ErrorCode(2));
                dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("updateUserInfo", statusCode, headers, responseString, throwable);
                ToastUtils.showToast(getApplicationContext(), R.string.burst_merge_save_fail);
                dismissProgress();
                CrashHelper.reportException(throwable);
            }
        });
    }

    /**
     * Sends the temp file to headImgUrl; on success it stores headImgUrlId as the new icon through
     * updateUserInfo, and on error it may schedule another attempt.
     */
    private void doRealUpload(final int retry) {
        Log.d("doRealUpload", "start");
        // Rebuilds the path of the crop file, the same file launchImagePicker created behind
        // cropUri.
        String path = FileUtils.getTempDir(AccountSettingActivity.this) + "/" + uploadFileName;
        File file = new File(path);
        FileUploader.getInstance().upload(headImgUrl, file, new ResultCallback<String>() {

            @Override
            public void onSuccess(String s) {
                Log.d("doRealUpload", "onSuccess");
                userInfo = new BaseModel();
                userInfo.userIcon = headImgUrlId;
                updateUserInfo(userInfo);
            }

            @Override
            public void onError(String e) {
                Log.d("doRealUpload", "onFail, error: " + e + ", retry :" + retry);
                // With retry starting at 1, attempts 1 to 9 are made. A failure on attempt 9 gives
                // up, after eight waits of 1200 ms, about 9.6 s in total.
                if (retry > 8) {
                    ToastUtils.showToast(getApplicationContext(), R.string.burst_merge_save_fail);
                    dismissProgress();
                } else {
                    AsyncExecutors.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Sleeping on the executor thread spaces out the retries without
                                // blocking the UI thread.
                                Thread.sleep(1200);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            doRealUpload(retry + 1);
                        }
                    });
                }
            }
        });
    }

    /**
     * Change name
     */
    private void showNicknameDialog() {
        // Passes the dialog the current name, a 20-character limit under the max_password_len key,
        // and the message to show for empty input.
        Bundle bundle = new Bundle();
        bundle.putString("content", nameText.getText().toString());
        bundle.putString("right_button", getString(R.string.save));
        bundle.putString("message", getString(R.string.change_nickname));
        bundle.putString("text_hint", getString(R.string.change_nickname));
        bundle.putString("content_empty", getString(R.string.username_can_not_be_null));
        bundle.putInt("max_password_len", 20);
        CustomCenterEditDialogFragment fragment = (CustomCenterEditDialogFragment) CustomCenterEditDialogFragment
                .instantiate(this, CustomCenterEditDialogFragment.class.getName(), bundle);
        fragment.setResultListener(new CustomCenterEditDialogFragment.ResultListener() {
            @Override
            public void onConfirmed(DialogFragment dialog, String newName) {
                // A confirmed name is sent to the server, and the name view changes only after the
                // server accepts it.
                userInfo = new BaseModel();
                userInfo.userName = newName;
                updateUserInfo(userInfo);
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
            }
        });

        fragment.showIn(this);
    }

    /**
     * Logout
     */
    private void showLogoutDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.account_logout));
        bundle.putString("left_button", getString(R.string.cancel));
        bundle.putString("right_button", getString(R.string.confirm));
        CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(
                this, CustomCenterDialogFragment.class.getName(), bundle);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                // Logs out through LoginManager, then returns the launching Intent with the logout
                // extra as RESULT_OK and closes the screen, without going through
                // finishWithResult.
                LoginManager.getInstance().logout();

                Intent intent = getIntent();
                intent.putExtra(AccountEvents.logoutEvent, AccountEvents.logoutEvent);
                setResult(RESULT_OK, intent);
                finish();
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }
        });

        fragment.showIn(this);
    }

}

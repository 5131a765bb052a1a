/*
 * Lets a newly registered user set a nickname and an avatar. A nickname goes from the edit dialog
 * straight to updateUserInfo. The avatar path chains activity results: launchImagePicker creates
 * an empty file and records photoUri and photoFileName; the gallery (105) or camera (106) result
 * is sent to the system crop action; and the crop result (116) writes the cropped JPEG into that
 * same file. fetchHeadImage then gets an upload url and id, uploadAvatar sends the file there, and
 * updateUserInfo saves the id as the user icon. Each step relies on fields set by the step before
 * it.
 */
package com.briralin.camera.ui.community.activity.login;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.priberex.common.http.FileUploader;
import com.priberex.common.http.ResultCallback;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.data.ErrorCode;
import com.briralin.camera.common.community.model.BaseModel;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CircleImageView;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomBottomDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterEditDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class RegisterYiSuccessActivity extends BaseActivity implements View.OnClickListener {
    private TextView nicknameView;
    private CustomTitleBar titleBar;

    private CircleImageView avatarView;
    /**
     * Replaced by a fresh BaseModel on every update and holding only the field being changed, so
     * each request sends either the name or the icon.
     */
    private BaseModel userInfo;
    /**
     * Points at the file that launchImagePicker created; the camera and the crop action both write
     * into it.
     */
    private Uri photoUri;
    /**
     * Name of that file inside FileUtils.getPhotoDirectory; fetchHeadImage sends it to the server
     * and uploadAvatar uses it to rebuild the path.
     */
    private String photoFileName;
    /**
     * Id returned by getUserUrl; after a successful upload it is sent as the new userIcon.
     */
    private String urlId;
    /**
     * Upload target returned by getUserUrl, also stored in ProfilePrefs as the account icon.
     */
    private String headImageUrl;
    /**
     * Cropped avatar decoded from photoUri; it is shown only after the server accepts the icon
     * update, and it is recycled in onDestroy.
     */
    private Bitmap avatarBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_yi_success);

        avatarView = (CircleImageView) findViewById(R.id.head_show);
        nicknameView = (TextView) findViewById(R.id.tvUserName);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);

        findViewById(R.id.llAccountNickLayout).setOnClickListener(this);
        findViewById(R.id.tvDone).setOnClickListener(this);
        avatarView.setOnClickListener(this);

        // The left and right title buttons both close the screen, the same as tvDone; the middle
        // one does nothing.
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llAccountNickLayout:
                showNicknameDialog();
                break;
            case R.id.head_show:
                showAvatarDialog();
                break;
            case R.id.tvDone:
                finish();
                break;
        }
    }

    private void showNicknameDialog() {
        Bundle args = new Bundle();
        args.putString("right_button", getString(R.string.save));
        args.putString("message", getString(R.string.change_nickname));
        args.putString("text_hint", getString(R.string.change_nickname));
        CustomCenterEditDialogFragment fragment = (CustomCenterEditDialogFragment) CustomCenterEditDialogFragment.instantiate(this,
                CustomCenterEditDialogFragment.class.getName(), args);
        fragment.setResultListener(new CustomCenterEditDialogFragment.ResultListener() {
            @Override
            public void onConfirmed(DialogFragment dialog, String text) {
                // A new model with only userName set, so this request changes just the nickname.
                userInfo = new BaseModel();
                userInfo.userName = text;

                updateUserInfo(userInfo);
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
            }
        });
        fragment.showIn(this);
    }

    /**
     * Shared by the nickname and avatar paths. Only a response whose "code" is 1 counts as
     * success; a missing code defaults to -1 and the response is dropped without any message. On
     * success the view and prefs take the name that the server returns, not the text that was
     * typed.
     */
    public void updateUserInfo(final BaseModel userInfo) {
        CommunityHttpClient communityHttpClient = new CommunityHttpClient();
        communityHttpClient.updateUser(userInfo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("updateUserInfo", statusCode, headers, response);
                int code = response.optInt("code", -1);
                if (code == 1) {
                    ToastUtils.showToast(getApplicationContext(), R.string.burst_merge_save_success);
                    JSONObject result = response.optJSONObject("result");
                    String gender = result.optString("gender");
                    String name = result.optString("name");
                    // userIcon is set only on the avatar path, so this is where the bitmap decoded
                    // from the 116 result finally appears.
                    if (userInfo.userIcon != null) {
                        avatarView.setImageBitmap(avatarBitmap);
                    }
                    if (name != null) {
                        nicknameView.setText(name);
                        ProfilePrefs.getInstance().setName(name);
                    }
                    // Posts an ErrorCode(2) event on the default EventBus after each accepted
                    // update, for any subscribers elsewhere in the app.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ErrorCode(2));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("updateUserInfo", statusCode, headers, responseString, throwable);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap is used only by this screen's avatar view, so its memory is released when the
        // activity goes away.
        if (avatarBitmap != null)
            avatarBitmap.recycle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the previous avatar and the empty photo file are left
        // as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A gallery pick returns the chosen image's Uri in data; the crop still writes its
                // output to photoUri, not back to that Uri.
                case 105:
                    if (data != null) {
                        Uri uri = data.getData();
                        cropImage(uri);
                    }
                    break;
                // The camera wrote its photo to photoUri through EXTRA_OUTPUT, so data may be null
                // here and the crop reads from and writes to the same file.
                case 106:
                    try {
                        cropImage(photoUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Because return-data is false, the cropped image is in photoUri and not in data;
                // it is decoded from that file, and the upload chain starts with the same file
                // name.
                case 116:
                    if (null != data) {
                        try {
                            avatarBitmap = decodeUri(photoUri);
                            fetchHeadImage(photoFileName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Hands the image to the system crop action; its result comes back under request code 116.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        putCropExtras(intent);
        startActivityForResult(intent, 116);
    }

    /**
     * 要发送到图片裁剪程序的参数
     */
    private void putCropExtras(Intent intent) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // With a 1:1 aspect ratio and a 600 by 600 output, the avatar is always square.
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        // Asking for no returned data together with EXTRA_OUTPUT makes the crop write to photoUri;
        // the 116 branch depends on this.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }


    /**
     * The right button takes a photo (request 106) and the left one picks from the gallery (105);
     * each dismisses the dialog before launching the picker.
     */
    public void showAvatarDialog() {
        Bundle args = new Bundle();
        args.putString("right_button", getString(R.string.take_photo));
        args.putString("left_button", getString(R.string.choose_from_phone));
        CustomBottomDialogFragment fragment = (CustomBottomDialogFragment) CustomBottomDialogFragment.instantiate(this,
                CustomBottomDialogFragment.class.getName(), args);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                launchImagePicker(106);
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                launchImagePicker(105);
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }
        });
        fragment.showIn(this);
    }

    /**
     * The file name is the current millis followed by "upload.jpeg", so each attempt gets a new
     * file. The empty file is created first so that the camera and the crop have a target. If any
     * step throws, such as createNewFile, the error is logged and no picker opens.
     */
    private void launchImagePicker(int requestCode) {
        try {
            File photoFilePath = FileUtils.getPhotoDirectory(this);
            photoFileName = System.currentTimeMillis() + "upload.jpeg";
            File photo = new File(photoFilePath, photoFileName);
            if (!photo.exists()) {
                photo.createNewFile();
            }
            photoUri = Uri.fromFile(photo);
            // Only 105 opens the gallery; every other request code opens the camera.
            if (requestCode == 105) {
                Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(albumIntent, 105);
            } else {
                Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(getImageByCamera, 106);
            }
        } catch (Exception e) {
            Log.i("HandlerPicError", "处理图片出现错误");
        }
    }

    /**
     * Returns null if the Uri cannot be opened or the stream is not a decodable image, and the
     * stream is closed in every case once it has been opened.
     */
    private Bitmap decodeUri(Uri selectedImage) {
        Bitmap bitmap = null;
        try {
            InputStream imageStream = getContentResolver().openInputStream(selectedImage);
            try {
                bitmap = BitmapFactory.decodeStream(imageStream);
            } finally {
                imageStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Asks the server, keyed by the local file name, where to upload the avatar; the url and id it
     * returns are kept for uploadAvatar and for the later icon update.
     */
    public void fetchHeadImage(String fileName) {
        CommunityHttpClient communityHttpClient = new CommunityHttpClient();
        communityHttpClient.getUserUrl(fileName, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("getHeadImgPic", statusCode, headers, response);
                JSONObject result = response.optJSONObject("result");
                // With no result object the chain stops here, so nothing is uploaded and the
                // profile is not changed.
                if (result == null) {
                    return;
                }
                urlId = result.optString("urlId");
                headImageUrl = result.optString("url");
                try {
                    uploadAvatar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("getHeadImgPic", statusCode, headers, responseString, throwable);
            }
        });
    }


    private void uploadAvatar() {
        // Rebuilds the path from the photo directory and photoFileName, which gives the same file
        // that photoUri points to and that the crop wrote.
        File file = new File(FileUtils.getPhotoDirectory(this) + "/" + photoFileName);
        FileUploader.getInstance().upload(headImageUrl, file, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onUploadSuccess((String) result);
            }

            public void onUploadSuccess(String result) {

                // The upload's own result string is not used; the icon is sent as the urlId
                // obtained earlier.
                userInfo = new BaseModel();
                userInfo.userIcon = urlId;
                // The account icon in prefs is set to the upload url before the server has
                // confirmed the profile update.
                ProfilePrefs.getInstance().setAccountIcon(headImageUrl);
                updateUserInfo(userInfo);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showToast(getApplicationContext(), R.string.burst_merge_save_fail);
            }
        });
    }
}

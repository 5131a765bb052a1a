/*
 * Lets the user choose a live streaming target (custom URL, YouTube, Facebook or Weibo), authorize
 * it, pick a privacy level and, for Weibo, a cover picture. Whether a platform is authorized is
 * kept in the text of its auth TextView, and selectPlatform accepts a platform only when that text
 * equals authLabel. Logins go through LivePlatformManager and report back through onLoginResult or
 * onActivityResult, which both end in onAuthComplete or showAuthError. Confirming either returns
 * the choice straight away or first uploads the Weibo cover in three network steps: get an upload
 * URL, send the file, then mark the upload complete.
 */
package com.briralin.camera.ui.live.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.lib.ble.manager.BleManager;
import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.priberex.common.http.FileUploader;
import com.priberex.common.http.ProgressResultCallback;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.live.platform.BaseLivePlatform;
import com.briralin.camera.common.live.platform.FacebookLivePlatform;
import com.briralin.camera.common.live.platform.LivePlatformManager;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomBottomDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Handles the privacy rows and the cover frame itself through onClick, while the platform rows use
 * annotated click methods.
 */
public class LivePlatformActivity extends BaseActivity implements View.OnClickListener, BaseLivePlatform.LiveCallback {

    @Bind(R.id.titleBar)
    CustomTitleBar titleBar;
    @Bind(R.id.llWeibo)
    LinearLayout llWeibo;
    @Bind(R.id.weiboDivide)
    View weiboDivide;
    @Bind(R.id.ivWeibo)
    ImageView ivWeibo;
    @Bind(R.id.ivFacebook)
    ImageView ivFacebook;
    @Bind(R.id.tvWeiboAuth)
    TextView tvWeiboAuth;
    @Bind(R.id.tvFacebookAuth)
    TextView tvFacebookAuth;

    @Bind(R.id.ivCustom)
    ImageView ivCustom;
    @Bind(R.id.customUrlLayout)
    LinearLayout customUrlLayout;
    @Bind(R.id.ivYouTube)
    ImageView ivYouTube;
    @Bind(R.id.tvYouTubeAuth)
    TextView tvYouTubeAuth;
    @Bind(R.id.llPrivacy)
    LinearLayout llPrivacy;

    @Bind(R.id.tvPrivacyPublic)
    TextView tvPrivacyPublic;
    @Bind(R.id.tvPrivacyFacebookFriend)
    TextView tvPrivacyFacebookFriend;
    @Bind(R.id.tvPrivacyYoutubeFriend)
    TextView tvPrivacyYoutubeFriend;
    @Bind(R.id.tvPrivacyPrivate)
    TextView tvPrivacyPrivate;
    @Bind(R.id.flAddCover)
    FrameLayout flAddCover;
    @Bind(R.id.ivCover)
    ImageView ivCover;
    @Bind(R.id.tvAddCover)
    TextView tvAddCover;

    /**
     * Filled from the selected platform's privacy string array; returnResult treats non-null as
     * proof that a privacy choice was shown.
     */
    private ArrayList<String> privacyOptions;
    /**
     * The request codes tell the branches of onActivityResult apart, so each must differ from the
     * others and from Facebook's login request code.
     */
    private static final int REQUEST_CAMERA_CAPTURE = 106;
    private static final int REQUEST_CROP_COVER = 116;

    private static final int REQUEST_ADD_CUSTOM_URL = 133;
    private static final int REQUEST_ACCOUNT_AUTH = 118;
    private static final int REQUEST_ACCOUNT_PICKER = 125;
    /**
     * Both URIs are set together by launchImageSource, before the camera or gallery opens, and are
     * reused by the crop step.
     */
    private Uri cameraCaptureUri;
    private Uri cropOutputUri;
    /**
     * The image most recently handed to the crop activity.
     */
    private Uri cropSourceUri;
    /**
     * Selected platform code: -1 none, 0 custom URL, 1 YouTube, 2 Facebook, 3 Weibo;
     * selectPlatform is the only place that sets it.
     */
    private int platformType;
    /**
     * Holds a BaseLivePlatform.PrivacyType value, restored from preferences at start and changed
     * by the privacy rows.
     */
    private int privacyType;
    /**
     * Platform currently being authorized; set before a login starts and read by onAuthComplete
     * and the Facebook result branch.
     */
    private int pendingPlatform;
    private String authLabel;
    /**
     * Stays empty until a crop result arrives in this session, even when loadCover shows a saved
     * cover, so confirmSelection uploads only a newly picked cover.
     */
    private String coverLocalPath = "";


    // For authorization timeout
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1001 is posted only by the Facebook login, 30 seconds after it starts, and
            // onLoginResult removes it; if it fires, the login is treated as timed out.
            switch (msg.what) {
                case 1001:
                    dismissProgress();
                    // The toast is skipped when the screen is not in front, but the progress
                    // dialog is dismissed either way.
                    if (isActivityResumed())
                        ToastUtils.showToast(LivePlatformActivity.this, R.string.live_auth_login_timeout);
                    break;
            }
        }
    };
    private static final int REQUEST_IMAGE_SOURCE = 105;
    GoogleAccountCredential accountCredential;
    /**
     * OAuth scopes passed to GoogleAccountCredential when the YouTube account chooser is first
     * needed.
     */
    private final String[] authScopes = new String[]{"profile", "https://www.googleapis.com/auth/youtube"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_platfrom_avtivity);
        ButterKnife.bind(this);
        // Must be read before initViews, because selectPlatform compares the auth labels
        // against it.
        authLabel = getString(R.string.live_platform_auth);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view references set by ButterKnife.bind in onCreate.
        ButterKnife.unbind(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity returned from LiveUserDefineUrlActivity
        if (requestCode == REQUEST_ADD_CUSTOM_URL) {
            // A saved custom URL makes platform 0 available; selectPlatform reads that URL from
            // preferences, so a cancelled result leaves the selection unchanged.
            if (resultCode == RESULT_OK) {
                pendingPlatform = 0;
                selectPlatform(pendingPlatform);
            }
        } else if (requestCode == REQUEST_ACCOUNT_AUTH) {
            // Only the result code 1003 counts as success here; any other code, RESULT_OK
            // included, shows the login failure toast.
            if (resultCode == 1003) {
                onAuthComplete();
            } else {
                showAuthError(getString(R.string.account_login_fail));
            }
            // Facebook login result
        } else if (pendingPlatform == 2
                && requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            // The current platform object is cast to FacebookLivePlatform, relying on the branch
            // only being reached while pendingPlatform is 2.
            if (resultCode == RESULT_OK && LivePlatformManager.getInstance().getPlatform() != null) {
                FacebookLivePlatform currentPlatform = (FacebookLivePlatform) LivePlatformManager.getInstance().getPlatform();
                currentPlatform.onActivityResult(requestCode, resultCode, data);
            } else {
                showAuthError(getString(R.string.account_login_fail));
            }
        } else if (requestCode == REQUEST_ACCOUNT_PICKER) {
            // A missing intent, missing extras or empty account name all end in showAuthError with
            // an empty message, which only dismisses progress.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                // The saved account name alone marks YouTube as authorized on the next start (see
                // initViews).
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME, "");
                if (!TextUtils.isEmpty(accountName)) {
                    // User is authorized.
                    ProfilePrefs.getInstance().putString("youtubeAccountName", accountName);
                    onAuthComplete();
                } else {
                    showAuthError("");
                }
            } else {
                showAuthError("");
            }
            // Take a photo
        } else if (requestCode == REQUEST_CAMERA_CAPTURE) {
            if (resultCode == RESULT_OK) {
                try {
                    // The camera writes to cameraCaptureUri, so that file is what gets cropped.
                    cropImage(cameraCaptureUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // pick a photo from phone
        } else if (requestCode == REQUEST_IMAGE_SOURCE) {
            // The gallery returns the chosen image's URI in data, which becomes the crop source.
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                cropImage(uri);
            }
            // Crop cover photo complete, get cropped result
        } else if (requestCode == REQUEST_CROP_COVER) {
            // The crop writes its output into cropOutputUri instead of returning data, so the
            // image is read from that file; a success without an intent does nothing.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        Bitmap mCroppedPhotoBitmap = loadBitmapFromUri(cropOutputUri);
                        ivCover.setImageBitmap(mCroppedPhotoBitmap);
                        coverLocalPath = FileUtils.getPathFromUri(this, cropOutputUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Failures here are caught and only logged, leaving the previous cover and
                // coverLocalPath in place.
                if (data != null) {
                    try {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // When the crop returns no success but supplies a "cropped-rect", the
                            // rect is applied here to the source image. The height is width / 2
                            // to keep 2:1, e.g. a 1000 px wide rect gives 1000x500. Any failure
                            // only logs.
                            Rect r = extras.getParcelable("cropped-rect");
                            Bitmap bm = loadBitmapFromUri(cropSourceUri);
                            ivCover.setImageBitmap(Bitmap.createBitmap(bm, r.left, r.top, r.width(), r.width() / 2, null, false));
                            coverLocalPath = FileUtils.getPathFromUri(this, cropSourceUri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Wires the title bar and click listeners, then restores authorization labels, the cover and
     * the last platform and privacy from preferences.
     */
    private void initViews() {
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {
                // The right title button is the confirm action, which may upload a cover before
                // the screen closes.
                confirmSelection();
            }
        });

        tvPrivacyPublic.setOnClickListener(this);
        tvPrivacyFacebookFriend.setOnClickListener(this);
        tvPrivacyYoutubeFriend.setOnClickListener(this);
        tvPrivacyPrivate.setOnClickListener(this);

        flAddCover.setOnClickListener(this);

        // Weibo is hidden for international regions, but a saved Weibo selection is still restored
        // if its token is valid.
        if (RegionChecker.isInternational(this)) {
            llWeibo.setVisibility(View.GONE);
            weiboDivide.setVisibility(View.GONE);
        }

        // Weibo and Facebook count as authorized when a token is stored and its expiry time has
        // not passed.
        if (!TextUtils.isEmpty(ProfilePrefs.getInstance().getString("WEIBO_TOKEN"))
                && !BaseLivePlatform.isExpired(ProfilePrefs.getInstance().getLong("WEIBO_TOKEN_EXPIRE_TIME"))) {
            tvWeiboAuth.setText(R.string.live_platform_auth);
        }
        if (!TextUtils.isEmpty(ProfilePrefs.getInstance().getString("FACEBOOK_TOKEN"))
                && !BaseLivePlatform.isExpired(ProfilePrefs.getInstance().getLong("FACEBOOK_TOKEN_EXPIRE_TIME"))) {
            tvFacebookAuth.setText(R.string.live_platform_auth);
        }
        // YouTube has no token check; a saved account name alone marks it authorized.
        if (!TextUtils.isEmpty(ProfilePrefs.getInstance().getString("youtubeAccountName"))) {
            tvYouTubeAuth.setText(R.string.live_platform_auth);
        }

        // Only shows the last cover image; coverLocalPath is left empty so that cover is not
        // uploaded again.
        loadCover(ProfilePrefs.getInstance().getString("last_cover_local_path"));

        privacyType = ProfilePrefs.getInstance().getIntWithDefault("live_last_privacy", 0);
        // This local shadows the field; selectPlatform sets the field only if the stored platform
        // is still available, otherwise it becomes -1.
        int platformType = ProfilePrefs.getInstance().getIntWithDefault("live_last_platform", -1);
        selectPlatform(platformType);
    }

    private void loadCover(String coverLocalPath) {
        if (!TextUtils.isEmpty(coverLocalPath)) {
            Bitmap coverBitmap = BitmapFactory.decodeFile(coverLocalPath);
            if (coverBitmap != null) {
                ivCover.setImageBitmap(coverBitmap);
            }
        }
    }

    /**
     * Each privacy row stores its PrivacyType value and moves the check mark to itself; the cover
     * frame opens the picture source dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvPrivacyPublic:
                privacyType = BaseLivePlatform.PrivacyType.Public.value();
                selectPrivacy(tvPrivacyPublic);
                break;

            case R.id.tvPrivacyFacebookFriend:
                privacyType = BaseLivePlatform.PrivacyType.FriendsOrWeiboPrivate.value();
                selectPrivacy(tvPrivacyFacebookFriend);
                break;

            case R.id.tvPrivacyYoutubeFriend:
                // This row stores the Private value rather than a separate friends value.
                privacyType = BaseLivePlatform.PrivacyType.Private.value();
                selectPrivacy(tvPrivacyYoutubeFriend);
                break;

            case R.id.tvPrivacyPrivate:
                // The private row maps to FriendsOrWeiboPrivate on Weibo and to Private on every
                // other platform.
                privacyType = platformType == 3 ?
                        BaseLivePlatform.PrivacyType.FriendsOrWeiboPrivate.value() : BaseLivePlatform.PrivacyType.Private.value();
                selectPrivacy(tvPrivacyPrivate);
                break;

            case R.id.flAddCover:
                pickCover();
                break;
        }
    }

    private void pickCover() {
        showCoverSourceDialog();
        StatisticsFacade.onResult(this, "LiveCreateEvent", "pickCover");
    }

    /**
     * Clears all four check marks first, so exactly one row shows as checked.
     */
    private void selectPrivacy(TextView v) {
        resetPrivacyIcons();
        setCheckedIcon(v);
    }

    /**
     * Offers camera or gallery; either choice dismisses the dialog and calls launchImageSource
     * with the matching request code.
     */
    public void showCoverSourceDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("right_button", getString(R.string.take_photo));
        bundle.putString("left_button", getString(R.string.choose_from_phone));
        CustomBottomDialogFragment fragment = (CustomBottomDialogFragment) CustomBottomDialogFragment.instantiate(this, CustomBottomDialogFragment.class.getName(), bundle);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                launchImageSource(REQUEST_CAMERA_CAPTURE);
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                launchImageSource(REQUEST_IMAGE_SOURCE);
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }
        });
        fragment.showIn(this);
    }


    /**
     * Prepares the capture file and the crop output file in the cache directory, then starts the
     * gallery or camera with the given request code.
     */
    private void launchImageSource(int requestCode) {
        try {
            File fileDir = FileUtils.getCacheDir(this);
            String name = "live_cover_cap.jpg";
            File newFile = new File(fileDir, name);
            // Fixed names mean each call reuses the same two files, overwriting the previous
            // capture and crop.
            if (!newFile.exists()) {
                newFile.createNewFile();
            }
            cameraCaptureUri = Uri.fromFile(newFile);
            // Turns the capture file name into the crop output name, so the two files stay
            // separate.
            name = name.replace("live_cover_cap.jpg", "live_cover.jpg");
            File newCroppedFile = new File(fileDir, name);
            if (!newCroppedFile.exists()) {
                newCroppedFile.createNewFile();
            }
            cropOutputUri = Uri.fromFile(newCroppedFile);
            // Any other request code opens the camera, which writes its photo into
            // cameraCaptureUri.
            if (requestCode == REQUEST_IMAGE_SOURCE) {
                Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(albumIntent, REQUEST_IMAGE_SOURCE);

            } else {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        cameraCaptureUri);
                startActivityForResult(cameraIntent, REQUEST_CAMERA_CAPTURE);
            }
        } catch (Exception e) {
            Log.i("HandlerPicError", "处理图片出现错误");
        }

    }

    /**
     * Remembers the source so onActivityResult can fall back to it if the crop does not return
     * RESULT_OK.
     */
    private void cropImage(Uri imageCaptureUri) {
        cropSourceUri = imageCaptureUri;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageCaptureUri, "image/*");
        setCropExtras(intent);
        startActivityForResult(intent, REQUEST_CROP_COVER);
    }

    /**
     * Asks the crop activity for a 2:1 frame scaled to 1200x600 and written as JPEG to
     * cropOutputUri.
     */
    private void setCropExtras(Intent intent) {
        intent.putExtra("crop", "true");
        // aspect ratio of x:y
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        // outputX,outputY
        intent.putExtra("outputX", 1200);
        intent.putExtra("outputY", 600);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        // 设置为不返回数据
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }

    /**
     * Returns null when the URI cannot be opened or the data is not a decodable image; the stream
     * is closed in every case.
     */
    private Bitmap loadBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            FileUtils.close(in);
        }
        return bitmap;
    }

    /**
     * Selected platform changed, update the view
     */
    private void selectPlatform(int type) {
        // Hides every platform check mark, the privacy block and the cover frame first, so only
        // the accepted platform is shown afterwards.
        boolean avaiable = false;
        ivWeibo.setVisibility(View.INVISIBLE);
        ivFacebook.setVisibility(View.INVISIBLE);
        ivYouTube.setVisibility(View.INVISIBLE);
        ivCustom.setVisibility(View.INVISIBLE);
        llPrivacy.setVisibility(View.GONE);
        flAddCover.setVisibility(View.GONE);
        // Each platform is accepted only if it is usable now: custom needs a saved push URL, the
        // others need their auth label to read authLabel; -1 and unknown codes select nothing.
        switch (type) {
            case -1:
                break;

            case 0:
                String lastCustomUrl = ProfilePrefs.getInstance().getString("liva_last_user_push_url");
                if (!TextUtils.isEmpty(lastCustomUrl)) {
                    ivCustom.setVisibility(View.VISIBLE);
                    avaiable = true;
                }
                break;

            case 1:
                if (authLabel.equals(tvYouTubeAuth.getText().toString())) {
                    ivYouTube.setVisibility(View.VISIBLE);
                    avaiable = true;
                }
                break;

            case 2:
                if (authLabel.equals(tvFacebookAuth.getText().toString())) {
                    ivFacebook.setVisibility(View.VISIBLE);
                    avaiable = true;
                }
                break;

            case 3:
                if (authLabel.equals(tvWeiboAuth.getText().toString())) {
                    ivWeibo.setVisibility(View.VISIBLE);
                    avaiable = true;
                }
                break;
        }
        // On rejection platformType becomes -1 and the privacy block stays hidden, e.g. a restored
        // Facebook choice whose token has expired.
        if (avaiable) {
            platformType = type;
            updatePrivacyVisibility();
        } else {
            platformType = -1;
        }
    }

    /**
     * Clear old privacy selectors.
     */
    private void resetPrivacyIcons() {
        tvPrivacyPublic.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.radio_nor), null, null, null);
        tvPrivacyFacebookFriend.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.radio_nor), null, null, null);
        tvPrivacyYoutubeFriend.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.radio_nor), null, null, null);
        tvPrivacyPrivate.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.radio_nor), null, null, null);
    }

    /**
     * Different platform has different number of privacy type.
     */
    private void updatePrivacyVisibility() {
        // The custom URL platform has no privacy choice.
        if (platformType == 0) {
            llPrivacy.setVisibility(View.GONE);
            return;
        }
        // The option list comes from the platform's string array resource, so it differs by
        // platform.
        privacyOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(LivePlatformManager.getInstance().getPrivacyRes(this, platformType))));
        llPrivacy.setVisibility(View.VISIBLE);
        // Public and private rows show on every platform except custom; Weibo adds the cover
        // frame, Facebook and YouTube each add their friends row.
        tvPrivacyPublic.setVisibility(View.VISIBLE);
        tvPrivacyPrivate.setVisibility(View.VISIBLE);
        tvPrivacyFacebookFriend.setVisibility(View.GONE);
        tvPrivacyYoutubeFriend.setVisibility(View.GONE);
        if (platformType == 3) {
            flAddCover.setVisibility(View.VISIBLE);
        } else if (platformType == 2) {
            tvPrivacyFacebookFriend.setVisibility(View.VISIBLE);
        } else if (platformType == 1) {
            tvPrivacyYoutubeFriend.setVisibility(View.VISIBLE);
        }

        // Chooses the row to check: Public when privacyType is Public, the private row for Weibo
        // or a Private value, otherwise the platform's friends row; e.g. Facebook with
        // FriendsOrWeiboPrivate checks the Facebook friends row.
        TextView targetView;
        if (privacyType == BaseLivePlatform.PrivacyType.Public.value()) {
            targetView = tvPrivacyPublic;
        } else if (platformType == 3 || privacyType == BaseLivePlatform.PrivacyType.Private.value()) {
            targetView = tvPrivacyPrivate;
        } else {
            targetView = platformType == 2 ? tvPrivacyFacebookFriend : tvPrivacyYoutubeFriend;
        }
        selectPrivacy(targetView);
    }

    /**
     * Check the privacy selected.
     *
     * @param v Target Privacy.
     */
    private void setCheckedIcon(TextView v) {
        v.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.radio_chk), null, null, null);
    }

    /**
     * Confirm the selection of platform and privacy.
     */
    private void confirmSelection() {
        // The live config gets the platform before any checks, so it is also set to -1 when
        // nothing is chosen.
        BleManager.getInstance().getLiveConfig().platform = platformType;
        if (platformType == -1) {
            ToastUtils.showToast(this, R.string.live_platform_unchoosen);
        } else if (platformType == 3 && !TextUtils.isEmpty(coverLocalPath)) {
            ProfilePrefs.getInstance().putString("last_cover_local_path", coverLocalPath);
            uploadCover(coverLocalPath);
        } else {
            returnResult();
        }
    }

    /**
     * Saves the choices for the next start, returns RESULT_OK and closes the screen.
     */
    private void returnResult() {
        // Read back by initViews on the next start.
        ProfilePrefs.getInstance().putInt("live_last_platform", platformType);
        // Privacy is saved only for platforms that showed privacy rows, so a custom URL choice
        // keeps the earlier saved privacy.
        if (platformType != 0 && privacyOptions != null) {
            ProfilePrefs.getInstance().putInt("live_last_privacy", privacyType);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Dialog when user want to reset their authorized state.
     */
    private void showResetDialog(final int platform) {
        // Confirming deletes the stored credentials for the given platform, marks it unauthorized
        // and clears the selection.
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.live_reset_authorized));
        CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), bundle);
        // Not cancelable, so the dialog closes only through its buttons.
        fragment.setCancelable(false);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                if (platform == 3) {
                    ProfilePrefs.getInstance().remove("WEIBO_TOKEN");
                    ProfilePrefs.getInstance().remove("weibo_uid");
                    ProfilePrefs.getInstance().remove("WEIBO_TOKEN_EXPIRE_TIME");
                    ivWeibo.setVisibility(View.INVISIBLE);
                    tvWeiboAuth.setText(R.string.live_platform_unauth);
                    // selectPlatform(-1) also hides the privacy block and cover frame and sets
                    // platformType to -1.
                    selectPlatform(-1);
                } else if (platform == 2) {
                    ProfilePrefs.getInstance().remove("FACEBOOK_TOKEN");
                    ProfilePrefs.getInstance().remove("FACEBOOK_TOKEN_EXPIRE_TIME");
                    ivFacebook.setVisibility(View.INVISIBLE);
                    tvFacebookAuth.setText(R.string.live_platform_unauth);
                    selectPlatform(-1);
                } else if (platform == 1) {
                    ProfilePrefs.getInstance().remove("youtubeAccountName");
                    ivYouTube.setVisibility(View.INVISIBLE);
                    tvYouTubeAuth.setText(R.string.live_platform_unauth);
                    selectPlatform(-1);
                }
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment dialog) {

            }
        });
        fragment.showIn(this);
    }

    /**
     * Event for Live Platform
     */

    @OnClick(R.id.llWeibo)
    void onWeiboClick() {
        // An authorized platform is selected on the first tap and offers a reset on a second tap
        // while already selected; an unauthorized one starts a login.
        if (authLabel.equals(tvWeiboAuth.getText().toString())) {
            if (platformType == 3) {
                showResetDialog(platformType);
            } else {
                // Privacy is reset to 0 for a newly selected platform, which
                // updatePrivacyVisibility then uses to pick the checked row.
                privacyType = 0;
                selectPlatform(3);
            }
        } else {
            // Set before login because onLoginResult and onAuthComplete read it.
            pendingPlatform = 3;
            LivePlatformManager.getInstance().login(this, pendingPlatform, this);
        }
    }

    @OnClick(R.id.llFacebook)
    void onFacebookClick() {
        // The Facebook SDK is initialized here, before its login can be used.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        if (authLabel.equals(tvFacebookAuth.getText().toString())) {
            if (platformType == 2) {
                showResetDialog(platformType);
            } else {
                privacyType = 0;
                selectPlatform(2);
            }
        } else {
            pendingPlatform = 2;
            showProgress(getString(R.string.live_create_facebook_authorizing));
            // Arms the 30 second timeout for this login; onLoginResult removes it when any result
            // comes back.
            timeoutHandler.sendEmptyMessageDelayed(1001, 30000L);
            LivePlatformManager.getInstance().login(this, pendingPlatform, this);
        }

    }

    @OnClick(R.id.llYouTube)
    void onYouTubeClick() {
        if (authLabel.equals(tvYouTubeAuth.getText().toString())) {
            if (platformType == 1) {
                showResetDialog(platformType);
            } else {
                privacyType = 0;
                selectPlatform(1);
            }
        } else {
            pendingPlatform = 1;
            // The credential is built once and reused for later account picks on this screen.
            if (accountCredential == null) {
                accountCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(authScopes));
                accountCredential.setBackOff(new ExponentialBackOff());
            }
            requestAccountPermission();
        }
    }

    /**
     * Marked with the same request code it passes to requestPermissions; without the accounts
     * permission it only asks for it and returns.
     */
    @PermissionRequest(requestCode = REQUEST_ACCOUNT_PICKER)
    private void requestAccountPermission() {
        if (!EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS})) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_accounts), REQUEST_ACCOUNT_PICKER, new String[]{Manifest.permission.GET_ACCOUNTS});
            return;
        }
        tryPickAccount();
    }

    private void tryPickAccount() {
        if (isPlayServicesAvailable()) {
            startAccountChooser();
        } else {
            ToastUtils.showToast(this, R.string.google_play_service_unavailable);
        }
    }

    private boolean isPlayServicesAvailable() {
        // Only a user-recoverable status counts as unavailable here; any other status lets the
        // chooser start.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return !GooglePlayServicesUtil.isUserRecoverableError(resultCode);
    }

    private void startAccountChooser() {
        // The chosen account comes back to onActivityResult under REQUEST_ACCOUNT_PICKER, which
        // stores its name.
        startActivityForResult(accountCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    @OnClick(R.id.customUrlLayout)
    void onCustormClick() {
        Intent intent = new Intent(this, LiveUserDefineUrlActivity.class);
        // A RESULT_OK from this screen makes onActivityResult select the custom URL platform.
        startActivityForResult(intent, REQUEST_ADD_CUSTOM_URL);
    }

    private void onAuthComplete() {
        // Runs on the UI thread because it is also reached from login callbacks; the pending
        // platform's label is set first so selectPlatform then accepts it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (pendingPlatform == 3) {
                    tvWeiboAuth.setText(R.string.live_platform_auth);
                } else if (pendingPlatform == 2) {
                    tvFacebookAuth.setText(R.string.live_platform_auth);
                } else if (pendingPlatform == 1) {
                    tvYouTubeAuth.setText(R.string.live_platform_auth);
                }
                // Resets privacy for the newly authorized platform before it is selected.
                privacyType = 0;
                selectPlatform(pendingPlatform);
            }
        });
    }

    private void showAuthError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // An empty message only dismisses progress, as the account picker branches rely
                // on.
                if (!TextUtils.isEmpty(message))
                    ToastUtils.showToast(LivePlatformActivity.this, message);
            }
        });
    }

    /**
     * Shared end of every failed cover upload step: logs the reason, dismisses progress and leaves
     * the screen open.
     */
    private void onCoverUploadFailed(String reason) {
        AppLogger.appendToLogFile(LivePlatformActivity.class.getSimpleName(), "cover upload fail, reason : " + reason);
        dismissProgress();
        ToastUtils.showToast(this, R.string.live_upload_cover_fail);
    }

    /**
     * First step of the cover upload: requests an upload URL and id, then hands them to
     * prepareCoverUpload.
     */
    private void uploadCover(final String coverPath) {
        showProgress(getString(R.string.live_cover_uploading));
        CommunityHttpClient client = new CommunityHttpClient();
        client.getMediaFile(String.valueOf(2), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("getUploadUrl", statusCode, headers, response);
                // String.valueOf never returns null, so a null response becomes the text "null",
                // which fails to parse and ends in onCoverUploadFailed.
                String responseString = String.valueOf(response);
                if (responseString != null && responseString.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(responseString);
                        JSONObject data = object.optJSONObject("result");
                        // A response without a result object fails the upload; a missing mediaUrl
                        // or urlId throws and is caught below.
                        if (data == null) {
                            onCoverUploadFailed(String.valueOf(response));
                        } else {
                            String mediaUrl = data.getString("mediaUrl");
                            String urlId = data.getString("urlId");
                            prepareCoverUpload(coverPath, mediaUrl, urlId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onCoverUploadFailed(String.valueOf(response));
                    }
                }
            }

            // The two onFailure overloads cover error bodies parsed as JSON and as plain text;
            // both fail the upload.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CommunityHttpClient.logErrorResponse("getUploadUrl", statusCode, headers, throwable, errorResponse);
                onCoverUploadFailed(String.valueOf(throwable));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("getUploadUrl", statusCode, headers, responseString, throwable);
                onCoverUploadFailed(String.valueOf(throwable));
            }
        });
    }

    /**
     * Decodes the cover on a background thread only to check it is a readable image, frees the
     * bitmap, then starts the upload on the UI thread.
     */
    private void prepareCoverUpload(final String coverPath, final String mediaUrl, final String urlId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(coverPath);
                if (bitmap == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCoverUploadFailed("bitmap null");
                        }
                    });
                    return;
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadMediaFile(coverPath, mediaUrl, urlId);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the cover file to the given upload URL; success moves on to completeCoverUpload with
     * the same urlId.
     */
    private void uploadMediaFile(String mediaPath, String mediaUrl, final String urlId) {
        File file = new File(mediaPath);
        long size = file.length();
        AppLogger.logDebugWithTag(LivePlatformActivity.class.getSimpleName(), "UPLOAD MEDIA SIZE : mediaSize = " + size);
        FileUploader.getInstance().upload(mediaUrl, file, new ProgressResultCallback() {

            @Override
            public void onProgress(long current, long total, boolean isRunning) {

            }

            @Override
            public void onError(String message) {
                onCoverUploadFailed(message);
            }

            // The response text is not used; only urlId is needed to finish the upload.
            public void onCompleted(String response) {
                completeCoverUpload(urlId);
            }

            @Override
            public void onSuccess(Object obj) {
                // Success hands the result to onCompleted, cast to String.
                onCompleted((String)obj);
            }
        });
    }

    /**
     * Last step: tells the server the upload with this id is done, stores the returned cover URL
     * and closes the screen through returnResult.
     */
    private void completeCoverUpload(String urlId) {
        CommunityHttpClient client = new CommunityHttpClient();
        client.completeMediaUrl(urlId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("completeUpload", statusCode, headers, response);
                String responseString = String.valueOf(response);
                if (responseString != null && responseString.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(responseString);
                        // The result field holds the cover URL; if it is missing, getString throws
                        // and the upload fails.
                        final String coverUrl = object.getString("result");
                        ProfilePrefs.getInstance().putString("last_cover_url", coverUrl);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                returnResult();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        onCoverUploadFailed(String.valueOf(response));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                CommunityHttpClient.logErrorResponse("completeUpload", statusCode, headers, throwable, errorResponse);
                onCoverUploadFailed(String.valueOf(throwable));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("getUploadUrl", statusCode, headers, responseString, throwable);
                onCoverUploadFailed(String.valueOf(throwable));
            }
        });
    }

    /**
     * Login callback from LivePlatformManager; removing message 1001 stops the timeout toast from
     * following a result that already arrived.
     */
    @Override
    public void onLoginResult(boolean result, String reason) {
        timeoutHandler.removeMessages(1001);
        if (result) {
            onAuthComplete();
        } else {
            showAuthError(reason);
        }
    }

    /**
     * The remaining live callbacks have no work on this screen, which only uses the login result.
     */
    @Override
    public void onLiveCreated(boolean result, String reason) {

    }

    @Override
    public void onStatus(int status) {

    }

    @Override
    public void onLiveInfo(boolean result, String info) {

    }
}

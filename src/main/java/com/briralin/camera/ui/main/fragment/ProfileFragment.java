/*
 * Runs the profile page: a firmware-update dot, the user header (avatar, name, the ivIsV badge and
 * a login prompt) and entries for account settings, own shares, forum, FAQ, about and the user
 * manual. The header is filled from ProfilePrefs on each resume. An ErrorCode event instead
 * fetches the user from the community server, writes the result back to ProfilePrefs and redraws.
 * In the international region the account entries are hidden, and neither a resume nor a fetch
 * fills the header from account data. Time from the last resume to view destruction is reported as
 * a statistic.
 */
package com.briralin.camera.ui.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.priberex.common.imageloader.ImageLoader;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.data.ErrorCode;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.community.CommunityLoginUtils;
import com.briralin.camera.ui.community.activity.AccountSettingActivity;
import com.briralin.camera.ui.community.activity.CommunityMyShareActivity;
import com.briralin.camera.ui.community.activity.login.LoginActivity;
import com.briralin.camera.ui.community.fragment.BasePageFragment;
import com.briralin.camera.ui.main.activity.AppAboutActivity;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CircleImageView;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;
import com.briralin.camera.ui.setting.firmware.VersionUtils;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class ProfileFragment extends BasePageFragment {
    @Bind(R.id.my_share)
    LinearLayout myShare;
    @Bind(R.id.user_name)
    TextView tvUserName;
    @Bind(R.id.head_show)
    CircleImageView headImage;
    @Bind(R.id.red_dot)
    ImageView redDot;
    @Bind(R.id.v)
    ImageView ivIsV;
    @Bind(R.id.titleBar)
    CustomTitleBar titleBar;
    @Bind(R.id.tvLogin)
    TextView tvLogin;
    @Bind(R.id.flMine)
    FrameLayout flMine;
    @Bind(R.id.vShareSplitLine)
    View vShareSplitLine;

    private String userId;
    /**
     * -1 marks that the fragment has not resumed yet, so onDestroyView reports nothing.
     */
    private long lastResumeTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_profile_fragment, container, false);
        ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                // The left title button closes the host activity; the middle and right buttons do
                // nothing.
                getActivity().finish();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {

            }
        });

        // In the international region the mine and share entries are hidden, together with
        // vShareSplitLine.
        if (RegionChecker.isInternational(getActivity())) {
            flMine.setVisibility(View.GONE);
            myShare.setVisibility(View.GONE);
            vShareSplitLine.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume, so the reported time covers only the latest stretch since
        // resuming.
        lastResumeTime = System.currentTimeMillis();

        refreshUserInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        long curTime = System.currentTimeMillis();
        // Reports milliseconds, e.g. resumed at 1000 and destroyed at 4500 sends 3500; a clock
        // that has not moved forward sends nothing.
        if (lastResumeTime != -1 && curTime > lastResumeTime) {
            long value = curTime - lastResumeTime;
            StatisticsFacade.onResultWithValue(getActivity(), "MyResidenceTime", (int) value);
        }

        // Unbinding nulls tvUserName, which a pending getUser callback checks before applying its
        // reply.
        ButterKnife.unbind(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void refreshUserInfo() {
        //根据 Firmware 是否有升级包来决定是否显示小红点
        boolean needShowDot = VersionUtils.isNewer(
                SettingsManager.getInstance().getString("sw_version"),
                FirmwareUpdater.getInstance().getUpdateVersion()
        ) && !FirmwareUpdater.getInstance().isIgnoredVersion();

        // The dot shows only when the update is newer than the stored sw_version and that update
        // has not been ignored.
        redDot.setVisibility(needShowDot ? View.VISIBLE : View.GONE);

        // The dot is still updated in the international region; only the account header is
        // skipped.
        if (RegionChecker.isInternational(getActivity())) {
            return;
        }

        if (LoginManager.getInstance().isLoggedIn()) {
            userId = ProfilePrefs.getInstance().getAccountServerId();
            String icon = ProfilePrefs.getInstance().getAccountIcon();
            String userName = ProfilePrefs.getInstance().getName();
            // Here only the exact string "1" shows the badge, while applyUserData accepts any
            // positive number.
            if (ProfilePrefs.getInstance().getIsV().equals("1")) {
                ivIsV.setVisibility(View.VISIBLE);
            } else {
                ivIsV.setVisibility(View.GONE);
            }

            // A null or empty icon falls back to the default head image instead of loading.
            if (icon != null && icon.length() > 0) {
                ImageLoader.display(getActivity(), icon, headImage, R.drawable.head_default);
            } else {
                headImage.setImageResource(R.drawable.head_default);
            }
            tvUserName.setText(userName);
            tvLogin.setVisibility(View.GONE);
        } else {
            showLoggedOutState();
        }
    }

    @Subscribe
    public void onEvent(ErrorCode action) {
        // Any non-null ErrorCode event triggers this, whatever its value: when logged in the user
        // is refetched from the server, and when logged out the header is reset.
        if (action != null) {
            if (LoginManager.getInstance().isLoggedIn()) {
                fetchUserData();
            } else {
                showLoggedOutState();
            }
        }
    }

    /**
     * Shared by resume and the ErrorCode event, so both show the same logged-out header.
     */
    private void showLoggedOutState() {
        headImage.setImageResource(R.drawable.head_default);
        tvUserName.setText(R.string.account_click_not_login);
        tvLogin.setVisibility(View.VISIBLE);
        ivIsV.setVisibility(View.GONE);
    }

    public void fetchUserData() {
        // Same guards as refreshUserInfo: no request is made when logged out or in the
        // international region.
        if (!LoginManager.getInstance().isLoggedIn()) {
            return;
        }

        if (RegionChecker.isInternational(getActivity())) {
            return;
        }

        userId = ProfilePrefs.getInstance().getAccountServerId();
        CommunityHttpClient client = new CommunityHttpClient();
        client.getUser(userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("getUserData", statusCode, headers, response);
                // The reply may arrive after the view was destroyed or the fragment detached; a
                // null bound field or activity means there is nothing to update.
                if (tvUserName == null || getActivity() == null) {
                    return;
                }
                applyUserData(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawData, Throwable throwable) {
                super.onFailure(statusCode, headers, rawData, throwable);
                // Failures are only logged; the header keeps what refreshUserInfo drew from
                // preferences.
                CommunityHttpClient.logFailure("getUserData", statusCode, headers, rawData, throwable);
            }
        });
    }

    private void applyUserData(JSONObject rspContent) {
        // A reply without a result object changes nothing; optString gives an empty string for
        // missing keys, so those fields are stored as empty values.
        JSONObject result = rspContent.optJSONObject("result");
        if (result == null) {
            return;
        }

        String icon = result.optString("icon");
        String userId = result.optString("userId");
        String userName = result.optString("name");
        String desc = result.optString("sign");
        String addr = result.optString("nation");
        String gender = result.optString("gender");
        String isV = result.optString("isv");
        // An empty isv hides the badge; e.g. "2" shows it and "0" hides it.
        if (!TextUtils.isEmpty(isV) && Integer.valueOf(isV) > 0) {
            ivIsV.setVisibility(View.VISIBLE);
        } else {
            ivIsV.setVisibility(View.GONE);
        }

        // Writing back to ProfilePrefs lets the next refreshUserInfo show the fetched data without
        // a request.
        ProfilePrefs.getInstance().setAccountServerId(userId);
        ProfilePrefs.getInstance().setAccountIcon(icon);
        ProfilePrefs.getInstance().setName(userName);
        ProfilePrefs.getInstance().setSign(desc);
        ProfilePrefs.getInstance().setNation(addr);
        ProfilePrefs.getInstance().setGender(gender);

        ImageLoader.display(getActivity(), icon, headImage, R.drawable.head_default);
        tvUserName.setText(userName);
        tvLogin.setVisibility(View.GONE);
    }

    @OnClick(R.id.mine)
    void onMineClick() {
        // mine opens account settings and my_share opens the share list, both through the same
        // network check.
        checkLoginAndOpen(true);
    }

    @OnClick(R.id.my_share)
    void onMyShareClick() {
        checkLoginAndOpen(false);
    }

    private void checkLoginAndOpen(final boolean openSetting) {
        // With neither the flag nor WifiUtils showing a camera connection, the page opens at once;
        // otherwise the network switch dialog is shown first.
        if (!AppConfig.cameraConnected && !WifiUtils.isConnectedToCamera(getContext())) {
            openSettingOrShare(openSetting);
        } else {
            CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {
                @Override
                public void onConfirm() {
                    // Confirm and switch failure both go on to the page, the latter after a toast;
                    // cancel opens nothing.
                    openSettingOrShare(openSetting);
                }

                @Override
                public void onSwitchFailed() {
                    ToastUtils.showToast(getActivity(), R.string.network_switch_failed);
                    openSettingOrShare(openSetting);
                }

                @Override
                public void onCancel() {

                }
            }, getActivity(), false);
        }
    }

    private void openSettingOrShare(boolean openSetting) {
        // Login state here comes from CommunityLoginUtils rather than LoginManager; logged-out
        // users go to LoginActivity with login_to_share set to false.
        if (CommunityLoginUtils.isLoggedIn()) {
            Intent intent = new Intent(getContext(), openSetting ? AccountSettingActivity.class : CommunityMyShareActivity.class);
            getContext().startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra("login_to_share", false);
            startActivity(intent);
        }
    }

    @OnClick(R.id.llForum)
    public void onClickForum() {
        // Forum, FAQ and manual each open a web page and record a MySettingEvent with their own
        // label; about opens a screen without recording.
        openWebPage(WebUrls.getForumUrl(), getString(R.string.home_profile_forum));
        StatisticsFacade.onResult(getActivity(), "MySettingEvent", "bbs");
    }

    @OnClick(R.id.llFAQ)
    void onFAQClick() {
        openWebPage(WebUrls.getSupportUrl(), getString(R.string.faq));
        StatisticsFacade.onResult(getActivity(), "MySettingEvent", "faq");
    }

    @OnClick(R.id.llAbout)
    void onAboutClick() {
        startActivity(new Intent(getActivity(), AppAboutActivity.class));
    }

    @OnClick(R.id.llHelp)
    void onHelpClick() {
        openWebPage(WebUrls.getUserManualUrl(), getString(R.string.home_profile_use_hint));
        StatisticsFacade.onResult(getActivity(), "MySettingEvent", "userManual");
    }

    private void openWebPage(String url, String title) {
        // Only a BaseActivity host can open web pages; under any other host the click does
        // nothing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).openWebPage(url, title);
        }
    }
}

/*
 * Runs the app's main page: a title bar with the profile icon and live buttons, a community feed
 * hosted as a child fragment, and a banner shown while the phone is on a bound camera network.
 * onCreateView binds the views, adds the child fragment, registers the live-state listener, asks
 * BleManager to connect to a saved address and registers on EventBus. onDestroyView unregisters,
 * unbinds, removes the listener and disconnects again. Live controller callbacks and EventBus
 * events post their view changes to the UI thread and check that the views are still bound.
 */
package com.briralin.camera.ui.main.fragment;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.ble.manager.BleManager;
import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.wifi.BindingManager;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.community.fragment.BasePageFragment;
import com.briralin.camera.ui.community.fragment.HomeCommunityFragment;
import com.briralin.camera.ui.live.activity.LiveCountActivity;
import com.briralin.camera.ui.live.activity.LiveCreateActivity;
import com.briralin.camera.ui.live.module.LiveController;
import com.briralin.camera.ui.main.activity.HomeProfileActivity;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;
import com.briralin.camera.ui.setting.firmware.VersionUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主页面
 */
public class HomePageFragment extends BasePageFragment {
    @Bind(R.id.ivUserIcon)
    public ImageView userIcon;

    @Bind(R.id.title_layout)
    public RelativeLayout titleLayout;
    @Bind(R.id.ivLive)
    public ImageView ivLive;
    @Bind(R.id.tvLiving)
    public TextView tvLiving;

    @Bind(R.id.rlCameraConnected)
    public RelativeLayout rlCameraConnected;
    @Bind(R.id.tvConnected)
    public TextView tvConnected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_page_fragment, container, false);
        // ButterKnife.bind must run before any bound field is used, and onResume and the listeners
        // rely on that.
        ButterKnife.bind(this, view);

        HomeCommunityFragment communityFragment = new HomeCommunityFragment();
        // replace swaps out any fragment already in flRecommend, so a recreated view holds one
        // community fragment, not two.
        getChildFragmentManager().beginTransaction().replace(R.id.flRecommend, communityFragment).commit();

        // Paired with removeListener in onDestroyView, so the listener is registered only while
        // the view exists.
        LiveController.getInstance().addListener(liveStateListener);

        // The device address is read from profile preferences under live_device_address; the
        // connection is dropped again in onDestroyView.
        BleManager.getInstance().connect(ProfilePrefs.getInstance().getString("live_device_address"));

        // Must match the unregister in onDestroyView; EventBus throws when the same subscriber
        // registers twice.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile icon switches to its badged drawable when the firmware update version is
        // newer than the stored sw_version setting.
        if (VersionUtils.isNewer(SettingsManager.getInstance().getString("sw_version"),
                FirmwareUpdater.getInstance().getUpdateVersion())) {
            userIcon.setImageResource(R.drawable.profile_selector_new);
        } else {
            userIcon.setImageResource(R.drawable.profile_selector);
        }

        String ssidUtf8 = WifiUtils.getWifiSsid(getActivity());
        // This only ever makes the banner visible; it is hidden by a FlagHolder event or a
        // confirmed disconnect.
        if (AppConfig.cameraConnected && !TextUtils.isEmpty(ssidUtf8)) {
            // The first and last characters are stripped, e.g. a six-character value "Cam1" with
            // its quotes gives substring(1, 5), which is Cam1.
            String ssid = ssidUtf8.substring(1, ssidUtf8.length() - 1);
            if (BindingManager.isBound(ssid, ssid)) {
                tvConnected.setText(getString(R.string.community_camera_status_connect, ssid));
                rlCameraConnected.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each call here undoes one made in onCreateView; Runnables already posted to the UI
        // thread may still run after unbind, which is why they check for null fields.
        EventBus.getDefault().unregister(this);
        ButterKnife.unbind(this);
        LiveController.getInstance().removeListener(liveStateListener);
        BleManager.getInstance().disconnect();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Subscribe
    public void onEvent(FlagHolder newFlagsEvent) {
        // Events can arrive after the activity is gone; runOnUiThread is needed because EventBus
        // delivers on the posting thread by default.
        if (getActivity() == null || getActivity().isDestroyed()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null once ButterKnife.unbind has run, so a late Runnable does nothing.
                if (rlCameraConnected != null) {
                    rlCameraConnected.setVisibility(View.GONE);
                }
            }
        });
    }

    @OnClick(R.id.ivUserIcon)
    public void onClickUserIcon() {
        // Each click handler records a MainPageEvent with its own label before opening its screen.
        StatisticsFacade.onResult(getActivity(), "MainPageEvent", "my");
        startActivity(new Intent(getActivity(), HomeProfileActivity.class));
    }

    @OnClick(R.id.ivLive)
    public void onLiveClick() {
        StatisticsFacade.onResult(getActivity(), "MainPageEvent", "createLive");
        startActivity(new Intent(getActivity(), LiveCreateActivity.class));
    }

    @OnClick(R.id.tvLiving)
    public void onLivingClick() {
        StatisticsFacade.onResult(getActivity(), "MainPageEvent", "watchLive");
        startActivity(new Intent(getActivity(), LiveCountActivity.class));
    }

    @OnClick(R.id.tvDisconnect)
    public void onDisconnectClick() {
        StatisticsFacade.onResult(getActivity(), "MainPageEvent", "disconnectCamera");
        showDisconnectDialog();
    }

    public void showDisconnectDialog() {
        // The dialog is offered only when WifiUtils reports a camera connection; otherwise the tap
        // does nothing.
        if (WifiUtils.isConnectedToCamera(getActivity())) {
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.disconnect_from_camera));
            CustomCenterDialogFragment customCenterDialogFragment = new CustomCenterDialogFragment();
            customCenterDialogFragment.setArguments(args);
            customCenterDialogFragment.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onRightClick(DialogFragment dialog) {
                    // dismissAllowingStateLoss avoids the exception plain dismiss would throw once
                    // the activity has saved its state.
                    dialog.dismissAllowingStateLoss();
                    // On confirm the settings manager disconnects, the banner hides and the
                    // network is switched back to the internet with a null callback.
                    SettingsManager.getInstance().disconnect();
                    rlCameraConnected.setVisibility(View.GONE);
                    CameraNetworkController.switchToInternet(null);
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
            customCenterDialogFragment.showIn(getActivity());
        }
    }

    /**
     * Adapts live controller callbacks to the two live buttons: state changes pass hasLiving
     * straight through, while command results set the state only in the cases below.
     */
    private LiveController.LiveControllerListener liveStateListener = new LiveController.LiveControllerListener() {
        @Override
        public void onLiveStateChanged(boolean needAuthRefresh, boolean hasLiving) {
            updateLiveState(hasLiving);
        }

        @Override
        public void onCommandResult(int cmd, int rval, String msg) {
            // rval 102 clears the live state for any command; otherwise cmd 4 or 5 with rval 14
            // clears it and cmd 7 with rval 0 sets it, e.g. cmd 7, rval 0 hides ivLive and shows
            // tvLiving, and any other pair changes nothing.
            if (rval == 102) {
                updateLiveState(false);
            } else {
                switch (cmd) {
                    case 4:
                    case 5:
                        if (rval == 14) {
                            updateLiveState(false);
                        }
                        break;
                    case 7:
                        if (rval == 0) {
                            updateLiveState(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void updateLiveState(final boolean isLiving) {
        // Without an activity there is no UI thread to post to, so the update is dropped.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Runnable can run after ButterKnife.unbind has nulled the fields.
                if (ivLive == null || tvLiving == null) {
                    return;
                }
                // Exactly one of the two live views is visible: ivLive when not living, tvLiving
                // when living.
                if (isLiving) {
                    ivLive.setVisibility(View.GONE);
                    tvLiving.setVisibility(View.VISIBLE);
                } else {
                    ivLive.setVisibility(View.VISIBLE);
                    tvLiving.setVisibility(View.GONE);
                }
            }
        });
    }
}

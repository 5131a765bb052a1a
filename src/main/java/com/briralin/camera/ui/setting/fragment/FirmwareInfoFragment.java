/*
 * Shows firmware details: the current version from the "sw_version" setting, plus the latest
 * version, upload time and update message from the FirmwareUpdater singleton. Any empty value is
 * replaced with the firmware_update_info_content string. Loading is driven by a refresh flag.
 * refreshIfVisible loads at once when the fragment is visible and otherwise sets the flag, and
 * onStart loads only while the flag is set. The views must be bound in onCreateView before any
 * load, because loadFirmwareInfo writes straight into them.
 */
package com.briralin.camera.ui.setting.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.StringUtils;
import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;

public class FirmwareInfoFragment extends BaseTrackFragment {

    // 版本信息标签
    private TextView currentVersionView, latestVersionView, updateTimeView;
    private TextView updateInfoView;
    /**
     * Starts true so the first onStart loads data even when refreshIfVisible found the fragment
     * not yet visible.
     */
    private boolean needsRefresh = true; // 刷新标记

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware_info, container, false);
        bindViews(view);
        // The view has not been returned yet at this point, so this call normally only sets
        // needsRefresh and the actual load happens in onStart.
        refreshIfVisible();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadFirmwareInfo clears the flag, so later starts keep the shown text until
        // refreshIfVisible asks for a new load.
        if (needsRefresh) {
            AppLogger.logDebugWithTag("debug_FirmwareInfoFragment", "initData on start");
            loadFirmwareInfo();
        }
    }


    /**
     * 绑定布局中的视图控件
     * @param view 根布局视图
     */
    private void bindViews(View view) {
        // 固件版本相关
        currentVersionView = view.findViewById(R.id.tvCurrentVersion);
        latestVersionView = view.findViewById(R.id.tvLatestVersion);
        updateTimeView = view.findViewById(R.id.tvUpdateTime);
        updateInfoView = view.findViewById(R.id.update_info_content);
    }

    /**
     * 根据可见性刷新
     */
    public void refreshIfVisible() {
        // When hidden, only the flag is set; the data is read later in onStart, when the values
        // may be newer.
        if (!isVisible()) {
            needsRefresh = true;
        } else {
            loadFirmwareInfo();
        }
    }

    /**
     * 加载固件版本信息
     */
    private void loadFirmwareInfo() {
        // Cleared before reading so that a refresh requested while this runs is not lost.
        needsRefresh = false;
        FirmwareUpdater updater = FirmwareUpdater.getInstance();

        // 设置当前版本
        String currentVersion = SettingsManager.getInstance().getString("sw_version");
        // extractVersion runs only on a non-empty value; null or empty falls back to the same
        // placeholder string used by the three fields below.
        currentVersionView.setText(getString(R.string.firmware_current_version,
                !TextUtils.isEmpty(currentVersion) ? StringUtils.extractVersion(currentVersion) : getString(R.string.firmware_update_info_content)));

        // 设置更新信息
        updateInfoView.setText(!TextUtils.isEmpty(updater.getUpdateMessage()) ? updater.getUpdateMessage() : getString(R.string.firmware_update_info_content));

        // 设置最新版本
        latestVersionView.setText(getString(R.string.firmware_latest_version,
                !TextUtils.isEmpty(updater.getUpdateVersion()) ? updater.getUpdateVersion() : getString(R.string.firmware_update_info_content)));

        // 设置更新时间
        updateTimeView.setText(getString(R.string.firmware_update_time,
                !TextUtils.isEmpty(updater.getUploadTime()) ? updater.getUploadTime() : getString(R.string.firmware_update_info_content)));

        // 滚动设置
        updateInfoView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}

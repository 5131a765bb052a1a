/*
 * Base fragment that routes runtime permission results into EasyPermissions and opens web pages in
 * SnsWebViewActivity. Before opening a page, openUrl checks whether the phone is on the camera's
 * network. If it is, openUrl goes through the camera network switch dialog first.
 */
package com.briralin.camera.ui.main.widget.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.setting.activity.SnsWebViewActivity;

import java.util.List;

public class BaseTrackFragment extends Fragment implements EasyPermissions.PermissionCallbacks{

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This fragment is handed to EasyPermissions as the object to report back to. The grant
        // and deny methods below do nothing here, so subclasses override them to react.
        EasyPermissions.onRequestPermissionsResult(getContext(), requestCode, permissions, grantResults, new Object[]{this});
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    public void openUrl(final String url, final String title) {
        // 当前连着相机网络时，先切换网络再打开网页
        if (AppConfig.cameraConnected || WifiUtils.isConnectedToCamera(getContext()))  {
            // Confirm and a failed switch both open the page, while cancel opens nothing.
            CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {
                @Override
                public void onConfirm() {
                    openWebPage(url, title);
                }

                @Override
                public void onSwitchFailed() {
                    openWebPage(url, title);
                }

                @Override
                public void onCancel() {

                }
            }, getActivity(), false);
        } else {
            openWebPage(url, title);
        }
    }

    private void openWebPage(String url, String title) {
        // The page address and title travel as the "url" and "title" extras of the intent.
        Intent intent = new Intent(getContext(), SnsWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}

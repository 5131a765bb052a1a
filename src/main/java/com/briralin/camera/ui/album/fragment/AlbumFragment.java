/*
 * Runs a two-page album screen: a ViewPager holding a camera album page at index 0 and a local
 * album page at index 1, tab titles with an underline that slides between them, and a header that
 * swaps to a selection title while a child is selecting. The inner pager adapter creates the
 * children lazily, or adopts instances the fragment manager already holds, and registers this
 * fragment as their callback; the children then report back through the AlbumListener methods.
 * EventBus events and the host's live-state listener update the camera and live icons on the UI
 * thread. The embedded flag must be set through markEmbedded before onCreateView; it hides the
 * preview, profile and live controls and starts on the camera page. The planet or grid view mode
 * is kept in ProfilePrefs and applied to both children once the first layout pass has run.
 */
package com.briralin.camera.ui.album.fragment;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.ble.manager.BleManager;
import com.lib.statistic.StatisticsFacade;
import com.priberex.common.widget.HackyViewPager;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.device.model.EmptyState;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.album.model.AlbumListener;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.camera.controller.activity.CameraActivity;
import com.briralin.camera.ui.live.activity.LiveCountActivity;
import com.briralin.camera.ui.live.activity.LiveCreateActivity;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.activity.HomeProfileActivity;
import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.setting.firmware.VersionUtils;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AlbumFragment extends BaseTrackFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, AlbumListener, BaseActivity.LiveStateListener {

    private ImageView backButton;

    private ImageView userIcon;
    private View userLabel;

    private ImageView cameraPreview;

    private ImageView liveIcon;

    private RelativeLayout liveLayout;

    //Embedded fragment will not have preview ui elements.
    private boolean embedded;

    private TextView phoneTab;

    private TextView cameraTab;

    private HackyViewPager viewPager;

    private View animationLine;

    /**
     * Width of the camera tab, measured in the first global layout; the underline moves by exactly
     * this many pixels between the two tabs.
     */
    private int titleWidth;

    private FragmentListPagerAdapter pagerAdapter;

    private LocalAlbumFragment localFragment;

    private CameraAlbumFragment cameraFragment;

    private LinearLayout titleLayout;

    private RelativeLayout chosenTitleLayout;

    private TextView cancelChoose;

    private TextView selectedCount;

    private TextView selectAllView;

    private TextView cancelButton;

    /**
     * Child whose page is on screen; onClick sends select and view commands to it. It stays null
     * until the adapter instantiates pages, onPageStateChanged fills it, or setUserVisibleHint
     * defaults it.
     */
    private AlbumBaseFragment currentFragment;

    private ImageView viewModeButton;

    private LinearLayout viewModeLayout;

    /**
     * Duration in milliseconds of the underline slide and of the delayed onSwitch in
     * setUserVisibleHint.
     */
    private final int animDuration = 300;

    // page index: 0 = camera album, 1 = local album
    private int currentPage = 1;

    /**
     * Time of the last onResume in milliseconds; -1 means the fragment has not resumed yet, so
     * onPause reports nothing.
     */
    private long resumeTime = -1;

    /**
     * Last living state passed to updateLiveIcon; openLive reads it to choose between watching and
     * creating a live session.
     */
    private boolean liveActive = false;

    /**
     * Current view mode shared by both children and the mode button icon; true is grid mode, false
     * is planet mode.
     */
    private boolean gridMode = false;

    /**
     * Set only after the first global layout. Until then restoreViewMode does nothing, so an early
     * call from onResume is skipped and the layout callback applies the stored mode instead.
     */
    private boolean initialized = false;

    public AlbumFragment() {
    }

    /**
     * Pulse animation for the camera preview button, loaded on first use by animateCameraIcon.
     */
    private Animation connectIconAnim = null;

    /**
     * Inflates the layout, binds views and listeners, and loads the bottom-bar animations. It also
     * registers with the host as live-state listener, so the host must be a BaseActivity or the
     * cast throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        bindViews(view);
        loadAnimations();
        ((BaseActivity)getActivity()).setLiveStateListener(this);
        return view;
    }

    /**
     * Finds every view, registers for events, installs the pager and click handlers, applies
     * embedded visibility, and schedules the underline placement and page restore. It runs inside
     * onCreateView, so the embedded flag must already be set.
     */
    public void bindViews(final View view){

        titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
        chosenTitleLayout = (RelativeLayout) view.findViewById(R.id.chosen_title_layout);
        liveLayout = (RelativeLayout) view.findViewById(R.id.rlLive);
        phoneTab = (TextView) view.findViewById(R.id.tvPhone);
        cameraTab = (TextView) view.findViewById(R.id.tvCamera);
        cancelChoose = (TextView) view.findViewById(R.id.cancel_choose);
        selectedCount = (TextView) view.findViewById(R.id.tvSelected);
        selectAllView = (TextView) view.findViewById(R.id.select_all);
        liveIcon = (ImageView)view.findViewById(R.id.ivLiving);
        userIcon = (ImageView) view.findViewById(R.id.ivUserIcon);
        userLabel = view.findViewById(R.id.tvUserLabel);
        cameraPreview = (ImageView) view.findViewById(R.id.ivCameraPreview);
        viewPager =(HackyViewPager) view.findViewById(R.id.viewpager);
        animationLine = view.findViewById(R.id.tvAnimationLine);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        backButton = (ImageView) view.findViewById(R.id.back_button);
        viewModeLayout = (LinearLayout) view.findViewById(R.id.llAlbumViewMode);
        viewModeButton = (ImageView)view.findViewById(R.id.viewMode);

        // Paired with the unregister in onDestroyView; the two @Subscribe handlers below receive
        // connection events from here on.
        EventBus.getDefault().register(this);

        // Loads the stored live device address into BleManager; onDestroyView releases the manager
        // again.
        BleManager.getInstance().setDeviceAddress(ProfilePrefs.getInstance().getString("live_device_address"));

        // Embedded screens open on the camera page, and restoreCurrentPage skips page 0 because
        // that is the pager's default item.
        if(embedded){
            currentPage = 0;
        }

        // Uses the child fragment manager so the album pages belong to this fragment and come back
        // with it when it is recreated.
        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        phoneTab.setOnClickListener(this);
        cameraTab .setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        cancelChoose.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        cameraPreview.setOnClickListener(this);
        liveLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);
        viewModeButton.setOnClickListener(this);
        view.findViewById(R.id.viewSelect).setOnClickListener(this);

        // The long press is consumed only while a camera is connected. Returning false leaves it
        // unhandled, so the normal click still opens CameraActivity when the finger is lifted.
        cameraPreview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(AppConfig.cameraConnected){
                    showDisconnectDialog();
                    return true;
                }
                return false;
            }
        });

        if(embedded) {
            userIcon.setVisibility(View.GONE);
            userLabel.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            cameraPreview.setVisibility(View.GONE);
            liveLayout.setVisibility(View.INVISIBLE);
        }else{
            updateCameraIcon(false);
        }

        cameraTab.setSelected(true);
        // Runs once, after layout, when the tab's width and screen position are known. The
        // underline is 75dp by 3dp and is placed under the camera tab.
        phoneTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cameraTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                titleWidth = cameraTab.getWidth();

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getActivity(),75.0F), DisplayUtils.dpToPx(getActivity(),3.0F));
                int location[] = new int[2];
                cameraTab.getLocationOnScreen(location);
                int screenWidth = DisplayUtils.getScreenWidth(getActivity());

                if(screenWidth < location[0]){
                    params.leftMargin = location[0] - screenWidth;
                }else if(titleWidth <= DisplayUtils.dpToPx(getActivity(),75.0F)){
                    params.leftMargin = location[0];
                } else{
                    params.leftMargin = location[0] + (titleWidth - DisplayUtils.dpToPx(getActivity(),75.0F)) / 2;
                }

                animationLine.setLayoutParams(params);
                // When the local page is current, the underline jumps one tab width to the right
                // in 10 ms, and fillAfter keeps it there.
                if(currentPage == 1) {
                    TranslateAnimation animation = new TranslateAnimation(0, titleWidth, 0, 0);
                    animation.setDuration(10);
                    animation.setFillAfter(true);
                    animationLine.setAnimation(animation);
                }

                // Marks layout as done before restoreViewMode, because that method does nothing
                // until this flag is set.
                initialized = true;
                restoreViewMode();
            }
        });

        restoreCurrentPage();
    }

    /**
     * Waits until the adapter has produced both children, then selects currentPage. Each attempt
     * re-posts itself after the delay: 0 ms when not embedded and 200 ms when embedded. Page 0
     * needs no call because the pager starts there.
     */
    private void restoreCurrentPage(){
        if(currentPage != 0) {
            int delay = !embedded ? 0 : 200;
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraFragment == null || localFragment == null) {
                        restoreCurrentPage();
                    } else {
                        viewPager.setCurrentItem(currentPage);
                    }
                }
            }, delay);
        }
    }

    /**
     * When connected, shows the disconnect image and stops the pulse. When not connected, shows
     * the add image and pulses only while the camera album is the current page.
     */
    private void updateCameraIcon(boolean connected){
        if(connected){
            cameraPreview.setImageResource(R.drawable.main_page_dis);
            animateCameraIcon(false);
        }else{
            cameraPreview.setImageResource(R.drawable.main_page_add);
            if(currentFragment instanceof CameraAlbumFragment){
                animateCameraIcon(true);
            }
        }
    }

    /**
     * Records the resume time for onPause. Outside embedded mode it shows the profile icon with
     * the new badge when the server firmware is newer than the stored sw_version and that version
     * is not ignored, and it refreshes the camera icon. The stored view mode is reapplied in case
     * it changed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumeTime = System.currentTimeMillis();

        if(!embedded) {
            String version = SettingsManager.getInstance().getString("sw_version");
            String serverVersion = FirmwareUpdater.getInstance().getUpdateVersion();

            if(VersionUtils.isNewer(version, serverVersion) && !FirmwareUpdater.getInstance().isIgnoredVersion()){
                userIcon.setImageResource(R.drawable.profile_selector_new);
            }else{
                userIcon.setImageResource(R.drawable.profile_selector);
            }

            updateCameraIcon(AppConfig.cameraConnected);
        }

        restoreViewMode();
    }

    /**
     * Reports the milliseconds since the last resume as an int, but only if a resume was recorded
     * and the clock moved forward.
     */
    @Override
    public void onPause() {
        super.onPause();
        long currentTime = System.currentTimeMillis();
        if(resumeTime != -1 && currentTime > resumeTime){
            long time = currentTime - resumeTime;
            StatisticsFacade.onResultWithValue(getActivity(), "Album_ResidenceTime", (int)time);
        }
    }

    /**
     * Treated as a disconnection: the camera button switches to the add image. EventBus may call
     * this on the posting thread, so the view change is posted to the UI thread, and it is skipped
     * if the activity is gone.
     */
    @Subscribe
    public void onEvent(FlagHolder flag) {
        if(getActivity() != null && !getActivity().isDestroyed()){
            getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    if(!embedded) {
                        updateCameraIcon(false);
                    }
                    }
            });
        }
    }

    /**
     * Treated as a connection: the camera button shows the disconnect image and its pulse stops.
     * This also runs in embedded mode, where the button is hidden.
     */
    @Subscribe
    public void onEvent(EmptyState state) {
        if(getActivity() != null && !getActivity().isDestroyed()){
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateCameraIcon(true);
                }
            });
        }
    }

    //切换page
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Undoes the set-up done by bindViews and the adapter: it detaches the page listener and both
     * child callbacks, cancels pending thumbnail loads, unregisters from EventBus and releases
     * BleManager.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewPager.removeOnPageChangeListener(this);
        localFragment.setCallback(null);
        cameraFragment.setCallback(null);
        ThumbnailCache.cancelAll();
        EventBus.getDefault().unregister(this);
        BleManager.getInstance().release();
    }

    /**
     * Lets the visible child consume back; with no current child it returns false so the host
     * handles back itself.
     */
    public boolean handleBackPressed(){
        return currentFragment != null ? currentFragment.handleBackPressed():false;
    }

    /**
     * Calls onLeave on the old child, makes the child at position current, and slides the
     * underline by titleWidth toward the selected tab over animDuration. It then calls onSwitch on
     * the new child. The camera icon pulses only on the camera page, outside embedded mode, while
     * no camera is connected.
     */
    @Override
    public void onPageSelected(int position) {

        if(currentFragment!=null){
            currentFragment.onLeave();
        }

        if(position == 0){
            currentFragment = cameraFragment;
            TranslateAnimation animation = new TranslateAnimation(titleWidth, 0, 0, 0);
            animation.setDuration(animDuration);
            animation.setFillAfter(true);
            animationLine.setAnimation(animation);

            animateCameraIcon(!embedded && !AppConfig.cameraConnected);
        }else if(position == 1){
            currentFragment = localFragment;
            TranslateAnimation animation = new TranslateAnimation(0, titleWidth, 0, 0);
            animation.setDuration(animDuration);
            animation.setFillAfter(true);
            animationLine.setAnimation(animation);

            animateCameraIcon(false);
        }

        if(currentFragment!=null){
            currentFragment.onSwitch();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * TODO: 重用的fragment,在哪个Item的上面 currentFragment(即可见的Fragment)就是哪个.
     * <p/>
     * 可见性变更时会调用此方法--setUserVisibleHint,每次viewPager的Fragment可见时,
     * 都会调用 currentFragment.onSwitch()方法,不管是Scroll滚动到,selected事件调用还是重建时调用
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the fragment becomes visible it defaults to the local child if none is current,
        // then calls onSwitch after animDuration, so the child refreshes on every reveal.
        if (isVisibleToUser) {
            if (currentFragment == null) {
                currentFragment = localFragment;
            }
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentFragment.onSwitch();
                }
            },animDuration);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {

        // Each case acts on currentFragment or on the pager; the tab titles select page 0 or page
        // 1 directly.
        switch (v.getId()) {
            case R.id.viewSelect:
                // Select and view mode toggles are ignored while the current child's list is empty.
                if(!currentFragment.isListEmpty()){
                    currentFragment.toggleSelectMode();
                    trackSelectEvent("buttonClickToSelect");
                }
                break;
            // Leaves select mode by toggling it again, since the selection header is shown only
            // while select mode is on.
            case R.id.cancel_choose:
                currentFragment.toggleSelectMode();
                trackSelectEvent("cancelSelectAll");
                break;
            case R.id.select_all:
                currentFragment.toggleSelectAll();
                trackSelectEvent("selectAll");
                break;
            // Cancels every queued download; this button appears only when onPageStateChanged sees
            // downloads on the camera page.
            case R.id.cancel_button:
                DownloadManager.getInstance().cancelAll();
                break;
            case R.id.back_button:
                getActivity().finish();
                break;
            case R.id.tvCamera:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tvPhone:
                viewPager.setCurrentItem(1);
                break;
            // With no camera connection and the phone off camera Wi-Fi, the live screen opens at
            // once. Otherwise the user is asked to switch networks. After confirm it opens only if
            // the phone really left the camera network; after a failed switch it opens if already
            // off the camera, else a toast is shown; cancel does nothing.
            case R.id.rlLive:
                if(!AppConfig.cameraConnected && !WifiUtils.isConnectedToCamera(getActivity())){
                    openLive();
                }else {
                    CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {
                        @Override
                        public void onConfirm() {
                            if(!AppConfig.cameraConnected && !WifiUtils.isConnectedToCamera(getActivity())){
                                openLive();
                            }
                        }

                        @Override
                        public void onSwitchFailed() {
                            if(!AppConfig.cameraConnected && !WifiUtils.isConnectedToCamera(getActivity())){
                                openLive();
                            }else{
                                ToastUtils.showToast(getActivity(), R.string.network_switch_failed);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, getActivity(), false);
                }
                break;
            case R.id.ivUserIcon:
                StatisticsFacade.onResult(getActivity(), "MainPageEvent", "my");
                startActivity(new Intent(getActivity(), HomeProfileActivity.class));
                break;
            case R.id.ivCameraPreview:
                AppLogger.logDebugWithTag("debug_smy", cameraPreview.getVisibility()+", is clickable:"+ cameraPreview.isClickable(), new Object[0]);
                StatisticsFacade.onResult(getActivity(), "MainPageEvent", "camera");
                startActivity(new Intent(getActivity(), CameraActivity.class));
                break;
            case R.id.viewMode:
                if(!currentFragment.isListEmpty()){
                    toggleViewMode();
                }
                break;
            default:
        }
    }

    /**
     * Opens the viewer count screen when the last reported state was living and BLE is connected.
     * In every other case it resets the live icon to the create image and opens live creation.
     */
    private void openLive(){
        if(liveActive && BleManager.getInstance().isConnected()){
            StatisticsFacade.onResult(getActivity(), "MainPageEvent", "watchLive");
            startActivity(new Intent(getActivity(), LiveCountActivity.class));
        }else {
            updateLiveIcon(false);
            StatisticsFacade.onResult(getActivity(), "MainPageEvent", "createLive");
            startActivity(new Intent(getActivity(), LiveCreateActivity.class));
        }
    }

    /**
     * Flips the mode for both children together so the two pages always match. The button icon
     * changes to match, and the new mode is saved so restoreViewMode can restore it later.
     */
    private void toggleViewMode(){
        if(gridMode){
            gridMode = false;
            viewModeButton.setImageResource(R.drawable.view_mode_glide);
            cameraFragment.switchToPlanetMode();
            localFragment.switchToPlanetMode();
        }else{
            gridMode = true;
            viewModeButton.setImageResource(R.drawable.view_mode_big);
            cameraFragment.switchToGridMode();
            localFragment.switchToGridMode();
        }

        // stored view mode: 0 = planet mode, 1 = grid mode
        ProfilePrefs.getInstance().putInt("last_album_view_mode", gridMode ? 1 : 0);
    }

    /**
     * Toggles only when the stored mode differs from the current one: a stored 1 with gridMode
     * false switches to grid. A stored value other than 0 or 1 leaves the mode unchanged.
     */
    private void restoreViewMode(){
        if(initialized){
            int viewMode = ProfilePrefs.getInstance().getIntWithDefault("last_album_view_mode", 0);
            if((viewMode == 0 && gridMode) || (viewMode == 1 && !gridMode)){
                toggleViewMode();
            }
        }
    }

    /**
     * Files the event under the camera album category when the current child is the camera page,
     * and under the local category otherwise, including when no child is current.
     */
    private void trackSelectEvent(String label){
        if(currentFragment instanceof CameraAlbumFragment){
            StatisticsFacade.onResult(getActivity(), "CameraAlbumEvent", label);
        }else{
            StatisticsFacade.onResult(getActivity(), "LocalAlbumEvent", label);
        }
    }


    @Override
    public void onSelectModeChanged(boolean selectMode) {
        // While selecting, paging is locked and the selection title replaces the tab title. The
        // preview, profile and live controls are hidden, as is the view mode switch.
        viewPager.setLocked(selectMode);
        chosenTitleLayout.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        titleLayout.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        // Stops any pulse before the button is hidden or shown again, so the animation does not
        // carry over.
        cameraPreview.clearAnimation();
        if(selectMode){
            cameraPreview.setVisibility(View.GONE);
        }else if(!embedded){
            cameraPreview.setVisibility(View.VISIBLE);
        }
        if(!embedded) {
            userIcon.setVisibility(selectMode ? View.GONE : View.VISIBLE);
            userLabel.setVisibility(selectMode ? View.GONE : View.VISIBLE);
            liveLayout.setVisibility(selectMode ? View.INVISIBLE : View.VISIBLE);
        }

        if(selectMode){
            // During selection the underline takes the item background colour and the view mode
            // switch is hidden; leaving selection restores the blue colour and the switch.
            animationLine.setBackgroundColor(getResources().getColor(R.color.primary_item_bg));
            viewModeLayout.setVisibility(View.GONE);
        }else{
            animationLine.setBackgroundColor(getResources().getColor(R.color.primary_text_blue));
            viewModeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The select-all button offers unselect-all once every item is selected. The count is added
     * only when it is nonzero: 3 items show the selected label followed by " : 3".
     */
    @Override
    public void onSelectionChanged(boolean selectedAll, int selectedSize) {
        //全选 or 取消全选
        if(selectedAll){
            selectAllView.setText(R.string.unselect_all);
        }else{
            selectAllView.setText(R.string.select_all);
        }

        //选中个数
        if (selectedSize == 0) {
            selectedCount.setText(R.string.selected);
        } else {
            selectedCount.setText(getString(R.string.selected) + " : "+ selectedSize);
        }
    }

    /**
     * Shown only while the phone is on camera Wi-Fi. The right button disconnects the settings
     * manager and switches the phone back to the internet; the left button and cancel only dismiss
     * the dialog.
     */
    public void showDisconnectDialog() {
        if(WifiUtils.isConnectedToCamera(getActivity())){
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.disconnect_from_camera));

            CustomCenterDialogFragment fragment = new CustomCenterDialogFragment();
            fragment.setArguments(bundle);
            fragment.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onRightClick(DialogFragment fragment) {
                    fragment.dismissAllowingStateLoss();
                    SettingsManager.getInstance().disconnect();
                    CameraNetworkController.switchToInternet(null);
                }

                @Override
                public void onLeftClick(DialogFragment fragment) {
                    fragment.dismissAllowingStateLoss();
                }

                @Override
                public void onCancelled(DialogFragment fragment) {
                    fragment.dismissAllowingStateLoss();
                }
            });
            fragment.showIn(getActivity());
        }
    }

    /**
     * Inner class so it can assign the outer child fields directly. It always holds two pages:
     * camera at 0 and local at 1.
     */
    public class FragmentListPagerAdapter extends FragmentPagerAdapter {

        public FragmentListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * When the fragment manager already holds a fragment for this position, as after
         * recreation, super returns it without calling getItem. That instance is adopted here and
         * passed through the getter again so its callback and preview mark are set. It also
         * becomes currentFragment when its position equals currentPage.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);

            if(fragment != null){
                if(position == 0){
                    if(cameraFragment != fragment) {
                        cameraFragment = (CameraAlbumFragment) fragment;
                        getCameraFragment();
                    }

                    if(currentPage == position){
                        currentFragment = cameraFragment;
                    }
                }else{
                    if(localFragment != fragment){
                        localFragment = (LocalAlbumFragment) fragment;
                        getLocalFragment();
                    }
                    if(currentPage == position){
                        currentFragment = localFragment;
                    }
                }
            }
            return fragment;
        }

        /**
         * Called only when the manager has no fragment for the position; it returns the existing
         * or newly created child.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 1) {
                return getLocalFragment();
            } else if (position == 0) {
                return getCameraFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Creates the camera child on first use. The callback is set on every call so an adopted
     * instance also reports here, and embedded screens mark it as opened from the preview.
     */
    private Fragment getCameraFragment(){
        if (cameraFragment == null) {
            cameraFragment = new CameraAlbumFragment();
        }

        cameraFragment.setCallback(this);

        if(embedded){
            cameraFragment.markFromPreview();
        }

        return cameraFragment;
    }

    /**
     * Same pattern as getCameraFragment for the local child, without the preview mark.
     */
    private Fragment getLocalFragment(){
        if (localFragment == null) {
            localFragment = new LocalAlbumFragment();
        }

        localFragment.setCallback(this);

        return localFragment;
    }

    /**
     * The first report fills currentFragment when it is still null, and reports from the hidden
     * child are ignored. The cancel button, which hides the live entry, shows only for a non-empty
     * camera page with queued downloads. Otherwise the live entry returns, set to INVISIBLE in
     * embedded mode so it keeps its space.
     */
    @Override
    public void onPageStateChanged(boolean empty, AlbumBaseFragment fragment) {
        if(currentFragment == null){
            currentFragment = fragment;
        }

        if(fragment == currentFragment) {
            if (empty) {
                cancelButton.setVisibility(View.GONE);
            } else if (currentFragment instanceof CameraAlbumFragment && DownloadManager.getInstance().hasItems()) {
                cancelButton.setVisibility(View.VISIBLE);
                liveLayout.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.GONE);
                //no live icon in preview
                liveLayout.setVisibility(embedded ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Whether the camera preview button is currently shown by the bottom bar logic; it starts as
     * shown.
     */
    private boolean bottomVisible = true;

    /**
     * Children report scroll-driven visibility here; the bottom bar reacts only outside embedded
     * mode.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (!embedded) {
            if (visible) {
                showBottomBar();
            } else {
                hideBottomBar();
            }
        }
    }

    /**
     * Must be called before onCreateView, since bindViews and onResume read the flag.
     */
    public void markEmbedded(){
        embedded = true;
    }

    /**
     * Starts the pulse when forward is true and clears any animation otherwise; the animation
     * resource is loaded only once.
     */
    private void animateCameraIcon(boolean forward){
        if(connectIconAnim == null){
            connectIconAnim = AnimationUtils.loadAnimation(getContext(), R.anim.connect_icon_scale);
        }

        if(forward){
            cameraPreview.startAnimation(connectIconAnim);
        }else{
            cameraPreview.clearAnimation();
        }
    }

    /**
     * Called by the host activity when its live state changes.
     */
    @Override
    public void onStateChanged(boolean living) {
        updateLiveIcon(living);
    }

    /**
     * Stores the state at once on the calling thread, then posts the icon change to the UI thread.
     * The icon changes only outside embedded mode and only while attached to an activity.
     */
    private void updateLiveIcon(final boolean living) {
        liveActive = living;

        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!embedded) {
                        if (living) {
                            liveIcon.setImageResource(R.drawable.live_living);
                        } else {
                            liveIcon.setImageResource(R.drawable.live_create);
                        }
                    }
                }
            });
        }
    }

    private Animation bottomInAnim;
    private Animation bottomOutAnim;

    /**
     * Loaded in onCreateView so showBottomBar and hideBottomBar always have their animations
     * ready.
     */
    private void loadAnimations() {
        bottomInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bottom_in);
        bottomOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bottom_out);
    }

    /**
     * The flag guard makes repeated calls no-ops, so the slide-in is not restarted while the
     * button is already shown.
     */
    public void showBottomBar() {
        if (!bottomVisible) {
            bottomVisible = true;
            cameraPreview.startAnimation(bottomInAnim);
            cameraPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showBottomBar: it slides the button out once and ignores calls while it is already
     * hidden.
     */
    public void hideBottomBar() {
        if (bottomVisible) {
            bottomVisible = false;
            cameraPreview.startAnimation(bottomOutAnim);
            cameraPreview.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows the camera's SD-card media in a sticky-header grid, either as a three-column thumbnail
 * grid or as one-column wide "planet" cards, and lets the user select, delete and download items.
 * CameraFileControl owns the file list. FileListListener gets its load, delete and download
 * callbacks, copies state into the fragment's fileList and posts view updates to the UI thread.
 * Selection is kept both as a flag on each FileItem and in selectedItems keyed by HTTP path, and a
 * burst group is always selected as a whole. Loading is started through refreshLoadingState and
 * depends on the connection, the SD-card status broadcasts, an app_status reply and a 30-second
 * retry task.
 */
package com.briralin.camera.ui.album.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.statistic.StatisticsFacade;
import com.pd.PicEditHelper;
import com.briralin.camera.R;
import com.briralin.camera.common.cache2.CameraFileControl;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.FileItemCallback;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.VideoMetadataLoader;
import com.briralin.camera.ui.album.activity.AlbumDetailActivity;
import com.briralin.camera.ui.album.activity.BurstAlbumActivity;
import com.briralin.camera.ui.album.activity.CameraAlbumActivity;
import com.briralin.camera.ui.album.event.UpdateCameraAlbumEvent;
import com.briralin.camera.ui.album.model.AlbumListener;
import com.briralin.camera.ui.album.widget.AlbumLoadingLayout;
import com.briralin.camera.ui.camera.connect.activity.CameraConnectActivity;
import com.briralin.camera.ui.camera.connect.adapter.LayoutBaseAdapter;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.DoubleButtonMenu;
import com.briralin.camera.ui.main.widget.ProgressView;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.main.widget.sticky.StickyGridHeadersGridView;
import com.briralin.camera.ui.main.widget.sticky.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The fragment is the click and long-click listener for both grids. In either mode, the position
 * it receives is an index into fileList.
 */
public class CameraAlbumFragment extends AlbumBaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    @Bind(R.id.gvPhotoList)
    StickyGridHeadersGridView gvAlbum;
    @Bind(R.id.gvPhotoListPlanet)
    StickyGridHeadersGridView gvAlbumPlanet;
    @Bind(R.id.loadingLayout)
    AlbumLoadingLayout loadingLayout;
    @Bind(R.id.tvAlbumLoading)
    TextView tvAlbumLoading;
    @Bind(R.id.bottomMenu)
    DoubleButtonMenu bottomMenu;
    /**
     * Both adapters are created lazily by refreshAdapter, one per grid. The planet grid uses
     * BigMediaAdapter.
     */
    private MediaAdapter albumAdapter;
    private BigMediaAdapter planetAdapter;
    /**
     * True while the bottom delete/download menu is shown. It changes only in enterSelectMode and
     * exitSelectMode, which toggleSelectMode chooses between.
     */
    private boolean selectMode;
    /**
     * Set when a load completes or when the camera reports it is recording, and cleared by the
     * FlagHolder event. While it is false, onSwitch registers the app_status listener again, and
     * onLoadStart arms the retry timer.
     */
    private boolean initLoaded = false;
    /**
     * Starts true, so the one-column planet grid is the first one shown once files arrive.
     */
    private boolean planetMode = true;
    /**
     * True from deleteSelectedFiles until onDeleteFinished, SD-card removal or disconnection.
     * While it is true, the delete callbacks end the batch once selectedItems becomes empty.
     */
    private boolean deleting;
    /**
     * Incremented by onDeleteFailed and reported in a toast by onDeleteFinished, which then resets
     * it. Card removal and disconnection also drop it.
     */
    private int deleteFailCount = 0;
    /**
     * refreshTask is posted on this handler and removed from it. The handler is bound to the
     * thread that constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * When set, the empty and not-connected states use their *_FROM_PREVIEW variants. Nothing in
     * this class clears it.
     */
    private boolean fromPreview = false;
    /**
     * The parameters of onCreate and onCreateView shadow this field. It is set when a restored
     * view in CameraAlbumActivity skips its load, so that onResume runs the deferred onSwitch
     * once.
     */
    private boolean savedInstanceState = false;
    private FileListListener fileListListener;
    /**
     * Null until the first completed load. After that, reloadFileList replaces it with
     * CameraFileControl's display list. Both adapters, the header ids and every click position
     * index into it.
     */
    private List<FileItem> fileList;
    /**
     * Keyed by HTTP path, so each member of a burst is a separate entry. A ConcurrentHashMap lets
     * the background delete loop iterate the values while UI-thread callbacks remove entries,
     * without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, FileItem> selectedItems = new ConcurrentHashMap<>();
    /**
     * Kept so that SD-card removal or disconnection can dismiss an open delete prompt.
     */
    CustomCenterDialogFragment deleteDialog;
    private StatusReceiver statusReceiver;
    /**
     * 30,000 ms. onLoadStart waits this long after a load begins before refreshTask gives up on
     * it.
     */
    private final int loadTimeout = 30 * 1000;
    /**
     * Posted only while initLoaded is false. If no load has finished 30 s later, it clears the
     * list and shows the REFRESH state, whose tap starts loading again. onLoadComplete,
     * refreshLoadingState, the FlagHolder event and onDestroy cancel it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            resetList(true);
            loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.REFRESH);
        }
    };

    /**
     * The host's listener for page emptiness, selection, select mode and bottom-bar visibility.
     * Every use checks it for null, so the fragment works without one.
     */
    private AlbumListener callback;

    public CameraAlbumFragment() {
        super();
    }

    /**
     * The receiver and the file listener are registered here and removed only in onDestroy. Their
     * lifetime is therefore longer than the view's, and they can deliver callbacks before
     * onCreateView or after onDestroyView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerStatusReceiver();
        if (fileListListener == null) {
            fileListListener = new FileListListener();
        }
        AppLogger.appendToLogFile("debug_album", "CameraAlbumFragment oncreate");
        // The same listener instance is registered with both CameraFileControl and
        // DownloadManager. unregisterListeners removes it from both.
        CameraFileControl.getInstance().registerController(fileListListener);
        DownloadManager.getInstance().addListener(fileListListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_album, container, false);
        // The bound view fields are null until this call, so every setup step below depends on it
        // coming first.
        ButterKnife.bind(this, rootView);
        // EventBus registration lasts for the view's lifetime and is undone in onDestroyView, so
        // FlagHolder and UpdateCameraAlbumEvent are handled only while the views exist.
        EventBus.getDefault().register(this);

        gvAlbum.setAreHeadersSticky(true);
        gvAlbum.setOnItemClickListener(this);
        gvAlbum.setOnItemLongClickListener(this);
        // Three columns for the thumbnail grid, one for the planet grid. Both stay hidden until
        // onLoadComplete finds files and shows the grid for the current mode.
        gvAlbum.setNumColumns(3);
        gvAlbum.setVisibility(View.GONE);

        gvAlbumPlanet.setAreHeadersSticky(true);
        gvAlbumPlanet.setOnItemClickListener(this);
        gvAlbumPlanet.setOnItemLongClickListener(this);
        gvAlbumPlanet.setNumColumns(1);
        gvAlbumPlanet.setVisibility(View.GONE);

        // Tapping the loading layout opens the connect screen with request 111, handled in
        // onActivityResult, when no camera is connected. Otherwise it asks CameraFileControl to
        // load again.
        loadingLayout.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.cameraConnected) {
                    Intent intent = new Intent(getActivity(), CameraConnectActivity.class);
                    startActivityForResult(intent, 111);
                    StatisticsFacade.onResult(getActivity(), "CameraAlbumEvent", "connectCamera");
                } else {
                    refreshLoadingState(true);
                    StatisticsFacade.onResult(getActivity(), "CameraAlbumEvent", "refresh");
                }
            }
        });

        // Only CameraAlbumActivity starts loading at view creation. In other hosts, loading starts
        // from onResume through onSwitch. After a state restore, the load is deferred to
        // onResume through the savedInstanceState field.
        if (AppConfig.cameraConnected && getActivity() instanceof CameraAlbumActivity) {
            if (savedInstanceState == null) {
                refreshLoadingState(true);
            } else {
                this.savedInstanceState = true;
            }
        }
        // The scroll listeners read callback and selectMode each time an event fires, so they can
        // be installed before a callback is set.
        setupScrollListeners();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // getParentFragment() is dereferenced here and in the check below, so this fragment must
        // be hosted as a child fragment.
        AppLogger.appendToLogFile("CameraAlbumFragment", "onResume parentFragment.visible " + this.getParentFragment().getUserVisibleHint() + " and self visible = " + this.getUserVisibleHint() + " and activity is CameraAlbumActivity: " + (getActivity() instanceof CameraAlbumActivity) + " and mSaveInstanceState = " + savedInstanceState + " and mInitLoaded = " + initLoaded + " and sessionStart  = " + AppConfig.cameraConnected);
        // The shared listener is marked paused in onPause and unpaused here.
        fileListListener.setPaused(false);
        // onSwitch runs only when both the parent fragment and this one are user-visible. Other
        // hosts always take this path. In CameraAlbumActivity it is taken only after a state
        // restore, because a fresh view there already loaded in onCreateView.
        if (this.getParentFragment().getUserVisibleHint() && getUserVisibleHint() && (!(getActivity() instanceof CameraAlbumActivity) || savedInstanceState)) {
            // Reset before onSwitch so later resumes in CameraAlbumActivity do not load again.
            savedInstanceState = false;
            onSwitch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        fileListListener.setPaused(true);
    }

    /**
     * The null check makes repeated calls register only one receiver. The receiver listens to two
     * app-prefixed actions, the SD-card status and the start of video recording.
     */
    private void registerStatusReceiver() {
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppPackageNames.withPrefix("sd_card_status"));
            filter.addAction(AppPackageNames.withPrefix("start_video_record"));
            getActivity().registerReceiver(statusReceiver, filter);
        }
    }

    /**
     * Nulling the field after unregistering lets a later registerStatusReceiver register again,
     * and stops a second call from unregistering twice.
     */
    private void unregisterStatusReceiver() {
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, the bound view fields are null until onCreateView runs again.
        ButterKnife.unbind(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.appendToLogFile("debug_album", "CameraAlbumFragment onDestroy");
        unregisterStatusReceiver();
        // Stops pending file tasks and the retry timer before the listener is detached, so no new
        // load is left running for a dead fragment.
        CameraFileControl.getInstance().cancelTasks();
        handler.removeCallbacks(refreshTask);
        unregisterListeners();
    }

    /**
     * Only the adapter for the current mode is created or notified. The other grid catches up when
     * switchToGridMode or switchToPlanetMode calls this after flipping planetMode.
     */
    private void refreshAdapter() {
        if (planetMode) {
            if (planetAdapter == null) {
                planetAdapter = new BigMediaAdapter(getActivity());
                gvAlbumPlanet.setAdapter(planetAdapter);
            }
            planetAdapter.notifyDataSetChanged();
        } else {
            if (albumAdapter == null) {
                albumAdapter = new MediaAdapter(getActivity());
                gvAlbum.setAdapter(albumAdapter);
            }
            albumAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Affects only the empty and not-connected states that are set after the call.
     */
    public void markFromPreview() {
        fromPreview = true;
    }

    public void setCallback(AlbumListener callback) {
        this.callback = callback;
    }

    /**
     * On a long-click entry the pressed item is already in selectedItems, so updateDeleteButton
     * enables the menu buttons at once.
     */
    private void enterSelectMode() {
        selectMode = true;
        bottomMenu.setVisibility(View.VISIBLE);
        updateDeleteButton();
    }

    /**
     * Flags are cleared before the map, because the adapters and bindSelectionState read
     * item.isSelected(). Cells are redrawn only when something had been selected and no delete is
     * running, since a running delete refreshes the grid from its own callbacks.
     */
    public void exitSelectMode() {
        bottomMenu.setVisibility(View.GONE);

        for (FileItem item : selectedItems.values())
            item.setSelected(false);
        selectMode = false;
        boolean hasSelected = selectedItems.size() > 0;
        selectedItems.clear();
        if (callback != null) {
            callback.onSelectionChanged(false, 0);
        }
        if (!deleting && hasSelected) {
            refreshAdapter();
        }
        // The scroll listeners report nothing while in select mode, so leaving select mode on an
        // empty list restores the host's bottom bar directly.
        if ((fileList == null || fileList.isEmpty()) && callback != null) {
            callback.onVisibilityChanged(true);
        }
    }

    /**
     * The button is disabled before the prompt opens, so a second tap cannot stack a second
     * dialog. The prompt's left button, or onDeleteFinished after a delete, enables it again. An
     * empty selection does nothing.
     */
    @OnClick(R.id.leftButtonText)
    void onLeftMenuClick() {
        if (selectedItems.size() != 0) {
            bottomMenu.setButtonEnable(false);
            deleteSelected();
            StatisticsFacade.onEventWithKey(getActivity(), "CameraAlbumEvent", "delete", "delete");
        }
    }

    /**
     * Goes through the storage-permission check first. With an empty selection,
     * downloadSelectedFiles does nothing.
     */
    @OnClick(R.id.rightButtonText)
    void onRightMenuClick() {
        downloadSelected();
        StatisticsFacade.onEventWithKey(getActivity(), "CameraAlbumEvent", "download", "download");
    }


    /**
     * Back is consumed only to leave select mode. Otherwise the host handles it.
     */
    @Override
    public boolean handleBackPressed() {
        if (selectMode) {
            toggleSelectMode();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The broadcast only brings this method in for a "remove" param, but it acts on the status
     * stored in SettingsManager. If that status is not yet "remove", it clears the selection,
     * cancels tasks and re-checks state without starting a load.
     */
    private void onSdCardRemoved() {
        if (TextUtils.equals(SettingsManager.getInstance().getString("sd_card_status"), "remove")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Select mode is left first, while selectedItems still matches the list that
                    // is about to be emptied.
                    onLeave();
                    if (fileList != null) {
                        fileList.clear();
                    }
                    refreshAdapter();
                    // A delete in progress is abandoned. The progress dialog closes and the
                    // failure count is dropped, so no failure toast follows.
                    if (deleting) {
                        deleting = false;
                        deleteFailCount = 0;
                        ((BaseActivity) getActivity()).dismissProgress();
                    }
                    if (deleteDialog != null && deleteDialog.isVisible()) {
                        deleteDialog.dismissAllowingStateLoss();
                    }
                    loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NO_SDCARD);
                    notifyCallback();
                }
            });
        } else {
            resetList(false);
            refreshLoadingState(false);
        }
    }

    /**
     * When not attached, only the retry timer is stopped. With no card, NO_SDCARD is shown. A load
     * is started only when startLoad is true, so startLoad false just checks state.
     */
    private void refreshLoadingState(boolean startLoad) {
        //Camera相册的loading 当没有sd卡的时候可以置为无SD卡状态，只有在有SD卡的时候 才会去查询列表停止查询等动作 startLoad是否是发命令 view本身需要检查的内容
        if (!isAdded()) {
            handler.removeCallbacks(refreshTask);
        } else if (TextUtils.equals(SettingsManager.getInstance().getString("sd_card_status"), "remove")) {
            loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NO_SDCARD);
            handler.removeCallbacks(refreshTask);
        } else if (startLoad) {
            // The outcome comes back through FileListListener.onLoadStart and onLoadComplete.
            CameraFileControl.getInstance().startLoading();
        }
    }

    /**
     * Empties the selection map and cancels pending file tasks. With clearItems, it also
     * empties the list, cancels every download and reports the empty state to the callback.
     */
    public void resetList(boolean clearItems) {
        if (selectedItems != null) {
            selectedItems.clear();
        }
        // Runs even when clearItems is false, so any reset stops in-flight file tasks.
        CameraFileControl.getInstance().cancelTasks();
        if (clearItems) {
            if (fileList != null) {
                fileList.clear();
            }
            refreshAdapter();
            if (DownloadManager.getInstance().hasItems()) {
                DownloadManager.getInstance().cancelAll();
            }
            notifyCallback();
        }
    }

    /**
     * Each singleton is null-checked before the shared listener is removed from it.
     */
    public void unregisterListeners() {
        if (CameraFileControl.getInstance() != null) {
            CameraFileControl.getInstance().unregisterController(fileListListener);
        }
        if (DownloadManager.getInstance() != null) {
            DownloadManager.getInstance().removeListener(fileListListener);
        }
    }

    public void deleteSelected() {
        showDeleteDialog();
    }

    /**
     * Set when a single card is deleted from its own delete icon outside select mode.
     * onDeleteFinished then calls toggleSelectMode, and this flag sends that call down the exit
     * path, which clears the selection instead of entering select mode. Every toggle clears it
     * again.
     */
    private boolean skipNextToggle = false;

    /**
     * position was captured when the cell was bound. It is checked against fileList again when the
     * user confirms, because the list can change while the dialog is open.
     */
    public void showDeleteConfirm(final int position) {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.delete_ensure));
        bundle.putString("right_button", getString(R.string.prompt_photo_delete_button));
        CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(getActivity(), CustomCenterDialogFragment.class.getName(), bundle);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                if (position < 0 || position >= fileList.size()) return;
                FileItem item = fileList.get(position);

                // For a burst, every file sharing the unique id is added, so the whole group is
                // deleted. The per-item flags are left off. bindSelectionState still treats these
                // entries as selected through the map.
                if (item.isBurstPhoto()) {
                    List<FileItem> list = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());

                    for (FileItem i : list) {
                        selectedItems.put(i.getHttpPath(), i);
                    }
                } else {
                    selectedItems.put(item.getHttpPath(), item);
                }

                // Example: outside select mode, confirm on a single photo. It is queued, deleting
                // goes true, onDeleteSuccess empties the map, onDeleteFinished toggles, and this
                // flag makes that toggle an exit.
                skipNextToggle = true;
                deleteSelectedFiles();
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
            }

            @Override
            public void onCancelled(DialogFragment dialog) {

            }
        });
        dialog.showIn(getActivity());

    }

    /**
     * When connected but never loaded, the app_status reply decides whether to load or to show
     * RECORDING. Once loaded, a reload happens only while CameraFileControl reports a pending
     * photo. The callback is told the current emptiness either way.
     */
    @Override
    public void onSwitch() {
        if (AppConfig.cameraConnected) {
            if (!initLoaded) {
                registerAppStatusListener();
            } else if (CameraFileControl.getInstance().isPhotoPending()) {
                refreshLoadingState(true);
            }
            notifyCallback();
        } else {
            showNotConnected();
        }
    }

    @Override
    public void onLeave() {
        // Leaving the page drops any selection by exiting select mode.
        if (selectMode) {
            toggleSelectMode();
        }
    }


    @Override
    public void toggleSelectAll() {
        if (selectMode && !fileList.isEmpty()) {
            // The all-selected test compares map entries with getFileCount(), which counts every
            // file, burst members included. Example: two single photos and a burst of three give 5
            // entries after select-all. If getFileCount() is 5, the next call deselects.
            if (selectedItems.size() == CameraFileControl.getInstance().getFileCount()) {
                // Deselect walks every file from getFileItems, but selecting walks the display
                // list and expands each burst through getFilesByUniqueId.
                for (FileItem item : CameraFileControl.getInstance().getFileItems()) {
                    item.setSelected(false);
                }
                selectedItems.clear();
            } else {

                for (FileItem i : fileList) {
                    if (i.isBurstPhoto()) {
                        List<FileItem> list = CameraFileControl.getInstance().getFilesByUniqueId(i.getUniqueId());
                        for (FileItem j : list) {
                            if (!j.isSelected()) {
                                j.setSelected(true);
                                selectedItems.put(j.getHttpPath(), j);
                            }
                        }
                    } else {
                        if (!i.isSelected()) {
                            i.setSelected(true);
                            selectedItems.put(i.getHttpPath(), i);
                        }
                    }
                }
            }
            updateDeleteButton();
            if (callback != null) {
                callback.onSelectionChanged(
                        selectedItems.size() == CameraFileControl.getInstance().getFileCount(),
                        selectedItems.size());
            }
            // Only cells currently attached to the grid are redrawn here. Others pick up their
            // flags when getView binds them.
            updateAllSelection();
        }
    }

    private void updateDeleteButton() {
        if (selectedItems.size() == 0) {
            bottomMenu.setButtonEnable(false);
        } else {
            bottomMenu.setButtonEnable(true);
        }
    }

    public void showDeleteDialog() {
        AppLogger.appendToLogFile("debug_album", "showDeleteDialog");
        // The prompt is shown only while resumed. Its message count is selectedItems.size(), so a
        // selected burst of three counts as three.
        if (isResumed()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.prompt_photo_delete_message, selectedItems.size()));
            deleteDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(getActivity(), CustomCenterDialogFragment.class.getName(), bundle);
            // Not cancelable, so the dialog ends only through the right button, which deletes, or
            // the left button, which re-enables the menu.
            deleteDialog.setCancelable(false);
            deleteDialog.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onRightClick(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    deleteSelectedFiles();
                }

                @Override
                public void onLeftClick(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    bottomMenu.setButtonEnable(true);
                }

                @Override
                public void onCancelled(DialogFragment dialog) {
                }
            });
            deleteDialog.showIn(getActivity());
        }
    }

    public void deleteSelectedFiles() {
        // deleting is set before any delete is issued, so that each onDeleteSuccess or
        // onDeleteFailed can find the batch finished once the map is empty.
        deleting = true;
        ((BaseActivity) getActivity()).showProgress(getContext().getString(R.string.process_delete));
        // One deleteFile call is made per selected entry, on a background thread. Entries are
        // removed from the map by the callbacks, not by this loop.
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                for (FileItem item : selectedItems.values()) {
                    CameraFileControl.getInstance().deleteFile(item);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        if (position < 0 || position >= fileList.size()) return;
        FileItem item = fileList.get(position);
        // Outside select mode, a burst opens the burst viewer with request 136, whose result
        // reloads the list. A single item opens the detail screen with request 1 and entrance
        // value 2.
        if (!selectMode) {
            if (item.isBurstPhoto()) {
                Intent intent = new Intent(getActivity(), BurstAlbumActivity.class);
                intent.putExtra("extra_file_item", item);
                startActivityForResult(intent, 136);
            } else {
                Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
                intent.putExtra("file_item", item);
                intent.putExtra("album_entrance", 2);
                startActivityForResult(intent, 1);
            }

            StatisticsFacade.onResult(getActivity().getApplicationContext(), "CameraAlbumEvent", "clickDetail");
        } else {
            // In select mode a tap toggles the item, and a burst toggles all members with the same
            // unique id together.
            if (item.isSelected()) {
                if (item.isBurstPhoto()) {
                    List<FileItem> list = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());
                    for (FileItem i : list) {
                        i.setSelected(false);
                        // The two-argument remove deletes an entry only if it still maps to this
                        // same FileItem.
                        selectedItems.remove(i.getHttpPath(), i);
                    }

                } else {
                    item.setSelected(false);
                    selectedItems.remove(item.getHttpPath());
                }
            } else {
                if (item.isBurstPhoto()) {
                    List<FileItem> list = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());
                    for (FileItem i : list) {
                        i.setSelected(true);
                        selectedItems.put(i.getHttpPath(), i);
                    }
                } else {
                    item.setSelected(true);
                    selectedItems.put(item.getHttpPath(), item);
                }
            }

            updateDeleteButton();

            if (callback != null) {
                callback.onSelectionChanged(
                        selectedItems.size() == CameraFileControl.getInstance().getFileCount(),
                        selectedItems.size());
            }
            // Only the tapped cell is redrawn, found among the grid's attached children.
            updateSelectionView(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            // The listener is registered here only in CameraAlbumActivity. Other hosts reach
            // registerAppStatusListener through onResume and onSwitch once the connect screen
            // closes.
            if (resultCode == Activity.RESULT_OK && AppConfig.cameraConnected && getActivity() instanceof CameraAlbumActivity) {
                registerAppStatusListener();
            }
        } else if (requestCode == 136) {
            // After the burst viewer, the list is rebuilt from CameraFileControl and the page
            // state is reported again.
            reloadFileList();
            refreshAdapter();
            notifyCallback();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
        // In select mode a long press behaves like a tap. The method always returns true, so the
        // press is consumed.
        if (selectMode) {
            onItemClick(adapterView, view, position, l);
        } else {
            //long click item
            FileItem item = fileList.get(position);
            if (item.isSelected()) {
                if (item.isBurstPhoto()) {
                    List<FileItem> list = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());
                    for (FileItem i : list) {
                        i.setSelected(false);
                        selectedItems.remove(i.getHttpPath(), i);
                    }

                } else {
                    item.setSelected(false);
                    selectedItems.remove(item.getHttpPath());
                }
            } else {
                if (item.isBurstPhoto()) {
                    List<FileItem> list = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());
                    for (FileItem i : list) {
                        i.setSelected(true);
                        selectedItems.put(i.getHttpPath(), i);
                    }
                } else {
                    item.setSelected(true);
                    selectedItems.put(item.getHttpPath(), item);
                }
            }
            toggleSelectMode();
            if (callback != null) {
                callback.onSelectionChanged(
                        selectedItems.size() == CameraFileControl.getInstance().getFileCount(),
                        selectedItems.size());
            }
            // Redraws just the pressed cell. findItemView returns null when the cell is not
            // attached.
            bindSelectionState(findItemView(item), item);
            StatisticsFacade.onResult(getActivity(), "CameraAlbumEvent", "longClickToSelect");
        }
        return true;
    }

    @Override
    public void toggleSelectMode() {
        // Entry is refused on an empty or null list. skipNextToggle forces the exit path even when
        // select mode is off.
        if (!selectMode && !skipNextToggle) {
            if (fileList == null || fileList.size() == 0) return;
            enterSelectMode();
        } else {

            exitSelectMode();
        }

        skipNextToggle = false;

        // The host learns the mode after it has changed, including when the entry was refused.
        if (callback != null) {
            callback.onSelectModeChanged(selectMode);
        }
    }

    /**
     * A no-op when already in grid mode. Otherwise the grids swap visibility and the grid adapter
     * is created or notified.
     */
    public void switchToGridMode() {
        if (planetMode) {
            planetMode = false;
            gvAlbumPlanet.setVisibility(View.GONE);
            gvAlbum.setVisibility(View.VISIBLE);
            refreshAdapter();
        }
    }

    /**
     * A no-op when already in planet mode. Otherwise the grids swap back and the planet adapter is
     * created or notified.
     */
    public void switchToPlanetMode() {
        if (!planetMode) {
            planetMode = true;
            gvAlbum.setVisibility(View.GONE);
            gvAlbumPlanet.setVisibility(View.VISIBLE);
            refreshAdapter();
        }
    }

    @Override
    public boolean isListEmpty() {
        return fileList == null || fileList.size() == 0;
    }

    private void registerAppStatusListener() {
        SettingsManager.getInstance().registerListener("app_status", new CameraMessageListener() {
            @Override
            public void onReply(CameraMessage message, JSONObject resultJson) {
                // optString gives an empty string for a missing param, which matches no branch
                // here and counts as "not recording" below.
                final String param = resultJson.optString("param");
                // The stored operation model is 0 for "record", -1 for "idle" and 1 for "capture".
                // Other params leave the stored value unchanged.
                if ("record".equals(param)) {
                    ProfilePrefs.getInstance().putInt("current_operation_model", 0);
                } else if ("idle".equals(param)) {
                    ProfilePrefs.getInstance().putInt("current_operation_model", -1);
                } else if ("capture".equals(param)) {
                    ProfilePrefs.getInstance().putInt("current_operation_model", 1);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A recording camera shows RECORDING instead of files and marks the
                            // page loaded, so later replies do not start a load. Any other reply
                            // loads only if nothing has loaded yet.
                            if ("record".equals(param)) {
                                initLoaded = true;
                                resetList(true);
                                onLeave();
                                loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.RECORDING);
                            } else {
                                if (!initLoaded) {
                                    refreshLoadingState(true);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(CameraMessage message, JSONObject resultJson) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An error reply still leads to a load attempt, gated only by
                            // attachment and SD-card status.
                            refreshLoadingState(true);
                        }
                    });
                }
            }
        });
    }

    private void onDeleteFinished() {
        deleting = false;
        // In a normal batch selectMode is true, so this toggle exits select mode. For a
        // single-card delete, skipNextToggle makes it exit instead of entering.
        toggleSelectMode();
        bottomMenu.setButtonEnable(true);
        ((BaseActivity) getActivity()).dismissProgress();
        // Example: 5 files queued and 2 fail. The toast shows 2, and the counter returns to 0 for
        // the next batch.
        if (deleteFailCount > 0) {
            ToastUtils.showToast(getActivity(), getString(R.string.delete_fail_count, deleteFailCount));
            deleteFailCount = 0;
            StatisticsFacade.onEventWithKey(getActivity(), "CameraAlbumEvent", "delete", "deleteFailed");
        }
    }

    private void notifyCallback() {
        if (callback != null) {
            // The page counts as empty when fileList is null or has no entries.
            callback.onPageStateChanged(fileList == null || fileList.size() == 0, this);
        }
    }

    private void refreshItem(final FileItem item) {
        if (item != null) {
            // The download callbacks that call this method may not run on the UI thread, so the
            // redraw is posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyCallback();
                    updateItemState(item);
                }
            });
        }
    }

    /**
     * Searches only the children currently attached to the active grid, so an off-screen item
     * returns null and is drawn when getView binds it. A cell matches when its thumbnail tag
     * equals the item's stable id or its burst counter tag equals the item's unique-id hash, and
     * the first match wins.
     */
    private LayoutBaseAdapter.ViewHolder findItemView(FileItem item) {
        LayoutBaseAdapter.ViewHolder holder = null;

        if (gvAlbum == null && gvAlbumPlanet == null) {
            return null;
        }

        if (gvAlbum == null && !planetMode) {
            return null;
        }

        if (gvAlbumPlanet == null && planetMode) {
            return null;
        }

        int num = planetMode ? gvAlbumPlanet.getChildCount() : gvAlbum.getChildCount();

        for (int i = 0; i < num; i++) {
            View itemView;
            if (planetMode) {
                itemView = gvAlbumPlanet.getChildAt(i);
            } else {
                itemView = gvAlbum.getChildAt(i);
            }
            if (itemView != null && itemView.getTag() instanceof LayoutBaseAdapter.ViewHolder) {
                holder = (LayoutBaseAdapter.ViewHolder) itemView.getTag();
                if (holder != null) {
                    ImageView imageView = (ImageView) holder.findView(R.id.ivMediaThumbnail);
                    TextView burstNumber = (TextView) holder.findView(R.id.burst_number);

                    if (imageView.getTag(R.integer.camera_imageview_key).equals(item.getStableId()) || burstNumber.getTag(R.integer.burst_textview_key).equals(item.getUniqueIdHash())) {
                        return holder;
                    }
                }
            }
        }

        return null;
    }

    private void updateItemState(FileItem item) {
        LayoutBaseAdapter.ViewHolder holder = findItemView(item);

        if (holder != null) {
            bindDownloadState(holder, item.getDownloadState(), item);
        }
    }

    /**
     * WAIT and DOWNLOADING dim the cell and show the progress view. FAILED and SAVED show a corner
     * icon, and any other state clears the overlay. On a burst, the counter shows
     * item.getGroupCount(). In the last three states it is hidden only once the count is already 1,
     * and the count is then reset to 1. A burst counter therefore survives one more bind.
     */
    private void bindDownloadState(LayoutBaseAdapter.ViewHolder holder, FileItem.DownLoadState state, FileItem item) {
        ImageView flTag = (ImageView) holder.findView(R.id.flDownloadTag);
        FrameLayout flayoutMarker = (FrameLayout) holder.findView(R.id.flDownloadMarker);
        ProgressView downloadProgress = (ProgressView) holder.findView(R.id.download_progress);
        TextView tvDownLoadCount = (TextView) holder.findView(R.id.download_count);
        ImageView ivDownLoadBurst = (ImageView) holder.findView(R.id.iv_burst_download);

        if (state == FileItem.DownLoadState.WAIT) {
            flTag.setVisibility(View.GONE);
            flayoutMarker.setBackgroundColor(getResources().getColor(R.color.half_transparent));
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setState(4);


            if (item.isBurstPhoto()) {
                tvDownLoadCount.setText(String.valueOf(item.getGroupCount()));
                tvDownLoadCount.setVisibility(View.VISIBLE);
                ivDownLoadBurst.setVisibility(View.VISIBLE);
            } else {
                tvDownLoadCount.setVisibility(View.GONE);
                ivDownLoadBurst.setVisibility(View.GONE);
            }
        } else if (state == FileItem.DownLoadState.DOWNLOADING) {
            flTag.setVisibility(View.GONE);
            flayoutMarker.setBackgroundColor(getResources().getColor(R.color.half_transparent));
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setState(1);
            // Multiplying by 100 before dividing keeps integer precision. Example: 500,000 of
            // 2,000,000 bytes gives 100 × 500,000 / 2,000,000 = 25. A size of 0 shows 0, which
            // avoids dividing by zero.
            long progress = item.getFileSize() > 0L ? 100L * item.getDownloadedSize() / item.getFileSize() : 0L;
            downloadProgress.setProgress(progress);

            if (item.isBurstPhoto()) {
                tvDownLoadCount.setText(String.valueOf(item.getGroupCount()));
                tvDownLoadCount.setVisibility(View.VISIBLE);
                ivDownLoadBurst.setVisibility(View.VISIBLE);
            } else {
                tvDownLoadCount.setVisibility(View.GONE);
                ivDownLoadBurst.setVisibility(View.GONE);
            }
        } else if (state == FileItem.DownLoadState.FAILED) {
            flayoutMarker.setBackgroundColor(getResources().getColor(R.color.transparent));
            downloadProgress.setVisibility(View.GONE);
            flTag.setVisibility(View.VISIBLE);
            flTag.setImageResource(R.drawable.album_download_failed);

            if (!item.isBurstPhoto() || item.getGroupCount() == 1) {
                tvDownLoadCount.setVisibility(View.GONE);
                ivDownLoadBurst.setVisibility(View.GONE);
            }
            item.setGroupCount(1);
        } else if (state == FileItem.DownLoadState.SAVED) {
            flayoutMarker.setBackgroundColor(getResources().getColor(R.color.transparent));
            downloadProgress.setVisibility(View.GONE);
            flTag.setVisibility(View.VISIBLE);
            flTag.setImageResource(R.drawable.album_downloaded);

            if (!item.isBurstPhoto() || item.getGroupCount() == 1) {
                tvDownLoadCount.setVisibility(View.GONE);
                ivDownLoadBurst.setVisibility(View.GONE);
            }
            item.setGroupCount(1);
        } else {
            flayoutMarker.setBackgroundColor(getResources().getColor(R.color.transparent));
            downloadProgress.setVisibility(View.GONE);
            flTag.setVisibility(View.GONE);


            if (!item.isBurstPhoto() || item.getGroupCount() == 1) {
                tvDownLoadCount.setVisibility(View.GONE);
                ivDownLoadBurst.setVisibility(View.GONE);
            }
            item.setGroupCount(1);
        }
    }

    private void updateSelectionView(FileItem item) {
        LayoutBaseAdapter.ViewHolder holder = findItemView(item);

        if (holder != null) {
            bindSelectionState(holder, item);
        }
    }

    private void updateAllSelection() {
        for (FileItem item : fileList) {
            updateSelectionView(item);
        }
    }

    /**
     * In select mode the per-cell delete and share icons stop taking clicks. Outside select mode
     * the check mark is always hidden.
     */
    private void bindSelectionState(LayoutBaseAdapter.ViewHolder holder, final FileItem item) {
        View ivChecked = holder.findView(R.id.flChecked);

        View ivDelete = holder.findView(R.id.ivItemDelete);
        if (ivDelete != null) {
            ivDelete.setClickable(!selectMode);
        }
        View ivShare = holder.findView(R.id.ivItemShare);
        if (ivShare != null) {
            ivShare.setClickable(!selectMode);
        }
        if (selectMode) {
            if (item.isSelected()) {
                ivChecked.setVisibility(View.VISIBLE);
            } else if (selectedItems.containsKey(item.getHttpPath())) {
                item.setSelected(true);
                ivChecked.setVisibility(View.VISIBLE);
            } else {
                ivChecked.setVisibility(View.GONE);
            }
        } else {
            ivChecked.setVisibility(View.GONE);
        }
    }

    /**
     * A one-column card that is full screen width and half as tall. Unlike the grid cell, it adds
     * its own delete and download buttons.
     */
    class BigMediaAdapter extends MediaAdapter {
        protected BigMediaAdapter(Context context) {
            super(R.layout.album_media_big_item, context);
        }


        @Override
        protected void initSize(Context context) {
            // The super constructor calls this, and it only writes inherited fields. Example: a
            // 1080 px wide screen gives 1080 × 540 cards.
            itemWidth = DisplayUtils.getScreenWidth(context);
            itemHeight = itemWidth / 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FileItem item = fileList.get(position);
            LayoutBaseAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
                holder = new LayoutBaseAdapter.ViewHolder(convertView);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
                holder.getRootView().setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (LayoutBaseAdapter.ViewHolder) convertView.getTag();
            }
            TextView mediaNumber = (TextView) holder.findView(R.id.burst_number);
            // The counter tag and, further down, the thumbnail tag are what findItemView matches
            // on. Both are rewritten on every bind because the views are recycled.
            mediaNumber.setTag(R.integer.burst_textview_key, item.getUniqueIdHash());
            TextView videoDuration = (TextView) holder.findView(R.id.video_duration);
            ImageView mediaThumbnail = (ImageView) holder.findView(R.id.ivMediaThumbnail);
            // The listener is replaced on each bind, so it confirms deletion for the position this
            // cell now shows.
            holder.findView(R.id.ivItemDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirm(position);
                }
            });

            ImageView img = (ImageView) holder.findView(R.id.ivItemShare);
            img.setImageResource(R.drawable.album_item_download);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppConfig.cameraConnected) {//没有连接相机
                        ToastUtils.showToast(getActivity(), R.string.wifi_connect_failed_desc_default);
                    } else {
                        // For a burst, hasDown stays true only when every member is complete, and
                        // hasDowning is set if any member is waiting. A fully downloaded group
                        // stops with a toast. A partly waiting group shows a toast but is still
                        // queued in full.
                        if (item.isBurstPhoto()) {
                            List<FileItem> list = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());
                            boolean hasDown = true;
                            boolean hasDowning = false;

                            for (FileItem i : list) {
                                if (!i.isComplete()) {
                                    hasDown = false;
                                }

                                if (i.isWaiting()) {
                                    hasDowning = true;
                                }
                            }

                            if (hasDown) {
                                ToastUtils.showToast(getActivity(), R.string.media_has_downloaded);
                                return;
                            } else if (hasDowning) {
                                ToastUtils.showToast(getActivity(), R.string.media_has_downloading);
                            }

                            DownloadManager.getInstance().addItems(list);
                        } else {
                            // A single item is queued only when it is neither complete nor
                            // waiting.
                            if (item.isComplete()) {
                                ToastUtils.showToast(getActivity(), R.string.media_has_downloaded);
                                return;
                            } else if (item.isWaiting()) {
                                ToastUtils.showToast(getActivity(), R.string.media_has_downloading);
                                return;
                            }

                            DownloadManager.getInstance().addItem(item);
                        }
                        // Redraws this card at once, so the queued state shows before any download
                        // callback arrives.
                        updateItemState(item);
                    }
                }
            });
            // Both buttons are disabled while in select mode.
            holder.findView(R.id.ivItemShare).setEnabled(!selectMode);
            holder.findView(R.id.ivItemDelete).setEnabled(!selectMode);
            bindSelectionState(holder, item);
            bindDownloadState(holder, item.getDownloadState(), item);
            mediaThumbnail.setTag(R.integer.camera_imageview_key, item.getStableId());
            videoDuration.setTag(R.integer.video_duration_textview_key, item.getStableId());
            // The counter is hidden first and shown again only for bursts, with the member count
            // from CameraFileControl.
            mediaNumber.setVisibility(View.GONE);
            if (item.isPhoto()) {
                videoDuration.setVisibility(View.GONE);
                if (item.isBurstPhoto()) {
                    List<FileItem> burstList = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());
                    mediaNumber.setText(String.valueOf(burstList.size()));
                    mediaNumber.setVisibility(View.VISIBLE);
                    AppLogger.appendToLogFile("debug_burst", "burstList: " + burstList);
                }
                // This adapter is the thumbnail listener, so onThumbLoaded applies the planet
                // effect before the image is shown.
                ThumbnailCache.loadThumbnail(item.getStableId(), item.getThumbUrl(), mediaThumbnail, R.drawable.album_list_big_photo, true, this);
            } else {
                videoDuration.setVisibility(View.VISIBLE);
                ThumbnailCache.loadThumbnail(item.getStableId(), item.getThumbUrl(), mediaThumbnail, R.drawable.album_list_big_video, true, this);
                VideoMetadataLoader.getInstance().loadMetadata(item, videoDuration, new VideoMetadataLoader.MetadataListener() {
                    @Override
                    public void onMetadataLoaded(long tag, final View view, final VideoMetadataLoader.VideoMetadata metadata) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        // A result is applied only if the duration view still carries this item's
                        // stable id, which drops results for views recycled in the meantime.
                        if (view != null && view.getTag(R.integer.video_duration_textview_key).equals(item.getStableId())) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setVisibility(View.VISIBLE);
                                    // Without metadata, the duration text shows formatDuration(1).
                                    if (metadata == null) {
                                        ((TextView) view).setText(TimeUtil.formatDuration(1));
                                    } else {
                                        item.setDuration(metadata.duration);
                                        item.setRotation(metadata.height);
                                        ((TextView) view).setText(TimeUtil.formatDuration(metadata.duration));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadStarted(long tag, View view) {
                    }

                    @Override
                    public void onLoadFailed(long tag, View view) {
                    }
                });
            }
            return convertView;
        }
    }

    class FileListListener extends FileItemCallback {

        public FileListListener() {
            locked = true;
        }

        @Override
        public void onLoadStart() {
            // Nothing is shown while the stored SD-card status is "remove".
            if (getActivity() != null && !TextUtils.equals(SettingsManager.getInstance().getString("sd_card_status"), "remove")) {
                AppLogger.appendToLogFile("debug_album", "start load file list.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.hide();
                        // With files already listed, the grid stays visible, a small loading label
                        // appears and the grid scrolls to the top. Otherwise the full-page LOADING
                        // state is shown.
                        if (fileList != null && fileList.size() != 0) {
                            tvAlbumLoading.setVisibility(View.VISIBLE);
                            (planetMode ? gvAlbumPlanet : gvAlbum).smoothScrollToPosition(0);
                        } else {
                            loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.LOADING);
                        }
                        // The retry timer is armed only before the first successful load.
                        if (!initLoaded) {
                            handler.postDelayed(refreshTask, loadTimeout);
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadComplete() {
            super.onLoadComplete();
            if (getActivity() != null && !getActivity().isDestroyed()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may be gone by the time this runs. A null bound field means the
                        // view was unbound.
                        if (loadingLayout == null) {
                            return;
                        }
                        loadingLayout.hide();
                        tvAlbumLoading.setVisibility(View.GONE);
                        handler.removeCallbacks(refreshTask);
                        initLoaded = true;
                        AppLogger.logDebugWithTag("debug_album", "listsize = " + CameraFileControl.getInstance().getFileCount(), new Object[0]);
                        // Zero files hides both grids, empties the list, shows the empty-album
                        // state and reports zero photos and zero videos.
                        if (CameraFileControl.getInstance().getFileCount() == 0) {
                            gvAlbum.setVisibility(View.GONE);
                            gvAlbumPlanet.setVisibility(View.GONE);
                            if (fileList != null) {
                                fileList.clear();
                            }
                            if (fromPreview) {
                                loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NO_PHOTO_FROM_PREVIEW);
                            } else {
                                loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NO_PHOTO);
                            }

                            refreshAdapter();
                            StatisticsFacade.onResultWithValue(getActivity().getApplicationContext(), "CameraAlbumPhotoFiles", 0);
                            StatisticsFacade.onResultWithValue(getActivity().getApplicationContext(), "CameraAlbumVideoFiles", 0);
                        } else {
                            if (planetMode) {
                                gvAlbumPlanet.setVisibility(View.VISIBLE);
                            } else {
                                gvAlbum.setVisibility(View.VISIBLE);
                            }
                            // The list is rebuilt, and a selection that survived the reload is
                            // reported to the host and the menu again.
                            reloadFileList();
                            if (selectedItems.size() > 0) {
                                updateDeleteButton();
                                if (callback != null) {
                                    callback.onSelectionChanged(
                                            selectedItems.size() == CameraFileControl.getInstance().getFileCount(),
                                            selectedItems.size());
                                }
                            }
                            refreshAdapter();
                            // Normal and burst entries count as photos, and every other entry as a
                            // video. Example: 10 display entries with 7 photos report 7 photos and
                            // 3 videos.
                            int cameraPhotoNum = 0;
                            for (FileItem item : fileList) {
                                if (FileItem.MediaType.NORMAL_PHOTO.equals(item.getMediaType()) || FileItem.MediaType.BURST_PHOTO.equals(item.getMediaType())) {
                                    cameraPhotoNum++;
                                }
                            }
                            StatisticsFacade.onResultWithValue(getActivity().getApplicationContext(), "CameraAlbumPhotoFiles", cameraPhotoNum);
                            StatisticsFacade.onResultWithValue(getActivity().getApplicationContext(), "CameraAlbumVideoFiles", fileList.size() - cameraPhotoNum);
                        }
                        notifyCallback();
                    }
                });
            } else {
                AppLogger.appendToLogFile("debug_album", "CameraAlbumFragment initFileListComplete getActivity() = null");
            }
        }

        @Override
        public void onDownloadStart(FileItem item) {
            super.onDownloadStart(item);
            AppLogger.appendToLogFile("debug_file", "startDownLoad item:" + item + " activity:" + getActivity() + " cameraFileList:" + fileList);
            if (fileList != null) {
                int index = fileList.indexOf(item);
                if (index != -1) {
                    FileItem fileItem = fileList.get(index);
                    fileItem.setDownloadState(FileItem.DownLoadState.DOWNLOADING);
                    refreshItem(fileItem);
                }
            }
        }

        @Override
        public void onDownloadProgress(FileItem item, String extra) {
            super.onDownloadProgress(item, extra);

            if (fileList != null) {
                int index = fileList.indexOf(item);
                if (index != -1) {
                    FileItem fileItem = fileList.get(index);
                    if (fileItem.getDownloadedSize() != item.getDownloadedSize()) {
                        fileItem.setDownloadedSize(item.getDownloadedSize());
                    }
                }
                refreshItem(item);
            }
        }

        @Override
        public void onDownloadCanceled(FileItem item) {
            super.onDownloadCanceled(item);
            AppLogger.appendToLogFile("debug_file", "downloadCanceled item:" + item + " activity:" + getActivity() + " cameraFileList:" + fileList);
            if (fileList == null || fileList.size() == 0) {
                return;
            }
            if (item == null) {//全部取消
                if (getActivity() == null) return;

                for (FileItem i : fileList) {
                    if (i.getDownloadState() == FileItem.DownLoadState.DOWNLOADING || i.getDownloadState() == FileItem.DownLoadState.WAIT) {
                        i.setDownloadState(FileItem.DownLoadState.NONE);
                    }
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAdapter();
                        notifyCallback();
                    }
                });
                return;
            }

            int index = fileList.indexOf(item);
            // A single cancel resets just that entry's state and size before redrawing its cell.
            if (index != -1) {
                FileItem fileItem = fileList.get(index);
                fileItem.setDownloadState(FileItem.DownLoadState.NONE);
                fileItem.setDownloadedSize(0L);
                item = fileItem;
            }
            refreshItem(item);
        }

        @Override
        public void onDownloadFailed(FileItem item, int errorCode) {
            super.onDownloadFailed(item, errorCode);
            AppLogger.appendToLogFile("debug_file", "downloadFailed item:" + item + " activity:" + getActivity() + " cameraFileList:" + fileList);
            if (fileList != null && item != null) {
                int index = fileList.indexOf(item);
                if (index != -1) {
                    FileItem fileItem = fileList.get(index);
                    fileItem.setDownloadState(FileItem.DownLoadState.FAILED);
                    fileItem.setDownloadedSize(0L);
                    item = fileItem;
                }
            }
            refreshItem(item);
        }

        @Override
        public void onDownloadSuccess(FileItem item) {
            super.onDownloadSuccess(item);
            AppLogger.appendToLogFile("debug_file", "downloadSuccess item:" + item + " activity:" + getActivity() + " cameraFileList:" + fileList);
            if (getActivity() == null || fileList == null) return;

            int index = fileList.indexOf(item);
            if (index != -1) {
                FileItem fileItem = fileList.get(index);
                fileItem.setDownloadedSize(item.getDownloadedSize());
                fileItem.setSavedPath(item.getSavedPath());
                fileItem.setDownloadState(FileItem.DownLoadState.SAVED);
            }
            refreshItem(item);
        }

        @Override
        public void onDeleteSuccess(final FileItem file) {
            super.onDeleteSuccess(file);
            AppLogger.appendToLogFile("debug_file", "deleteSuccess item:" + file + " activity:" + getActivity() + " selectList:" + selectedItems.size());
            if (file == null || getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fileList != null) {
                        fileList.remove(file);
                    }
                    if (selectedItems.containsKey(file.getHttpPath())) {
                        selectedItems.remove(file.getHttpPath());
                    }
                    refreshAdapter();
                    if (deleting && selectedItems.size() == 0) {
                        onDeleteFinished();
                    }
                    // An emptied list shows the no-photo state unless the RECORDING state is
                    // already showing.
                    if ((fileList == null || fileList.size() == 0) && loadingLayout.getLoadingType() != AlbumLoadingLayout.TYPE.RECORDING) {
                        if (fromPreview) {
                            loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NO_PHOTO_FROM_PREVIEW);
                        } else {
                            loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NO_PHOTO);
                        }
                    }
                    notifyCallback();
                }
            });
        }

        @Override
        public void onDeleteFailed(final FileItem file) {
            super.onDeleteFailed(file);
            AppLogger.appendToLogFile("debug_file", "deleteFailed item:" + file + " activity:" + getActivity() + " selectList:" + selectedItems.size());
            if (BaseActivity.isActivityFinishing(getActivity())) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    file.setSelected(false);
                    if (selectedItems.containsKey(file.getHttpPath())) {
                        selectedItems.remove(file.getHttpPath());
                    }
                    deleteFailCount++;
                    // If the card was removed in the meantime, the count and the remaining
                    // selection are dropped and the batch is not finished here. onSdCardRemoved
                    // ends the batch.
                    if (TextUtils.equals(SettingsManager.getInstance().getString("sd_card_status"), "remove")) {
                        deleteFailCount = 0;
                        selectedItems.clear();
                    } else {
                        if (fileList == null || fileList.size() == 0) {
                            if (fromPreview) {
                                loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NO_PHOTO_FROM_PREVIEW);
                            } else {
                                loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NO_PHOTO);
                            }
                        }
                        if (deleting && selectedItems.size() == 0) {
                            onDeleteFinished();
                        }
                        notifyCallback();
                    }
                }
            });
        }
    }

    /**
     * Square grid cells with sticky date headers. The adapter also receives thumbnails and applies
     * the planet effect to them.
     */
    class MediaAdapter extends LayoutBaseAdapter implements ThumbnailCache.ThumbLoadListener, StickyHeaderAdapter {
        protected int itemWidth;
        protected int itemHeight;

        public MediaAdapter(Context context) {
            this(R.layout.album_media_item, context);
        }

        public MediaAdapter(int layoutId, Context context) {
            super(layoutId);
            initSize(context);
        }

        protected void initSize(Context context) {
            int margin = getResources().getDimensionPixelSize(R.dimen.album_divide_space);
            // Example: with a 1080 px screen and an 8 px divider, (1080 − 16) / 3 = 354 px per
            // side, using integer division.
            itemWidth = (DisplayUtils.getScreenWidth(context) - margin * 2) / 3;
            itemHeight = itemWidth;
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList == null ? null : fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, not a file id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FileItem item = fileList.get(position);
            LayoutBaseAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
                holder = new ViewHolder(convertView);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
                holder.getRootView().setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TextView mediaNumber = (TextView) holder.findView(R.id.burst_number);
            mediaNumber.setTag(R.integer.burst_textview_key, item.getUniqueIdHash());
            TextView videoDuration = (TextView) holder.findView(R.id.video_duration);
            ImageView mediaThumbnail = (ImageView) holder.findView(R.id.ivMediaThumbnail);
            bindSelectionState(holder, item);
            bindDownloadState(holder, item.getDownloadState(), item);
            mediaThumbnail.setTag(R.integer.camera_imageview_key, item.getStableId());
            videoDuration.setTag(R.integer.video_duration_textview_key, item.getStableId());
            mediaNumber.setVisibility(View.GONE);

            if (item.isPhoto()) {
                videoDuration.setVisibility(View.GONE);
                // Only burst entries show a counter, set from the number of files that share the
                // unique id.
                if (item.isBurstPhoto()) {
                    List<FileItem> burstList = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());
                    mediaNumber.setText(String.valueOf(burstList.size()));
                    mediaNumber.setVisibility(View.VISIBLE);
                }
                ThumbnailCache.loadThumbnail(item.getStableId(), item.getThumbUrl(), mediaThumbnail, R.drawable.album_list_photo, true, this);
            } else {
                videoDuration.setVisibility(View.VISIBLE);
                ThumbnailCache.loadThumbnail(item.getStableId(), item.getThumbUrl(), mediaThumbnail, R.drawable.album_list_video, true, this);
                VideoMetadataLoader.getInstance().loadMetadata(item, videoDuration, new VideoMetadataLoader.MetadataListener() {
                    @Override
                    public void onMetadataLoaded(long tag, final View view, final VideoMetadataLoader.VideoMetadata metadata) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (view != null && view.getTag(R.integer.video_duration_textview_key).equals(item.getStableId())) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setVisibility(View.VISIBLE);
                                    if (metadata == null) {
                                        ((TextView) view).setText(TimeUtil.formatDuration(1));
                                    } else {
                                        item.setDuration(metadata.duration);
                                        item.setRotation(metadata.height);
                                        ((TextView) view).setText(TimeUtil.formatDuration(metadata.duration));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadStarted(long tag, View view) {
                    }

                    @Override
                    public void onLoadFailed(long tag, View view) {
                    }
                });
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            FileItem item = fileList.get(position);
            return item.getModifiedTime();
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            LayoutBaseAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.album_item_header, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FileItem item = fileList.get(position);
            String str = "";
            // Items with no positive modified time get an empty header title.
            if (item.getModifiedTime() > 0) {
                str = TimeUtil.formatDate(getActivity(), item.getDate().getTime());
                holder.findTextView(R.id.albumTitle).setGravity(Gravity.CENTER_VERTICAL);
            }
            holder.findTextView(R.id.albumTitle).setText(str);
            return convertView;
        }

        /**
         * A null bitmap is counted as a failed video thumbnail when the path contains ".THM",
         * otherwise as a failed picture thumbnail. The image is dropped if the view's tag no longer
         * matches the id. The planet effect is applied next. When the effect returns null or
         * fails, the plain thumbnail is used.
         */
        @Override
        public void onThumbLoaded(final Bitmap thumbnail, final long id, final String path, final ImageView imageView) {
            if (BaseActivity.isActivityFinishing(getActivity())) {
                AppLogger.appendToLogFile("debug_file", "camera load thumbnail complete but activity destroyed.");
                return;
            }
            if (thumbnail == null) {
                AppLogger.appendToLogFile("debug_file", "camera load thumbnail complete but bitmap null.");
                StatisticsFacade.onResult(getActivity().getApplicationContext(), "CameraAlbumEvent", path.contains(".THM") ? "loadVideoThumbFailed" : "loadPictureThumbFailed");
                return;
            }

            if (imageView == null || !imageView.getTag(R.integer.camera_imageview_key).equals(id)) {
                AppLogger.appendToLogFile("debug_file", "camera load thumbnail complete but wrong, imageView:" + imageView);
                return;
            }
            // The planet effect is requested on the UI thread, and its result is posted back to
            // the UI thread before it is set.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    PicEditHelper.getPlanetEffect(getActivity(), thumbnail, new PicEditHelper.IGetPlanetListener() {
                        @Override
                        public void onSuccess(final Bitmap planetBitmap) {
                            if (BaseActivity.isActivityFinishing(getActivity())) {
                                AppLogger.appendToLogFile("debug_file", "camera load thumbnail planet complete but activity destroyed.");
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (planetBitmap == null) {
                                        imageView.setImageBitmap(thumbnail);
                                    } else {
                                        imageView.setImageBitmap(planetBitmap);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            AppLogger.appendToLogFile("debug_file", "camera load thumbnail complete and transform planet fail.");
                            if (BaseActivity.isActivityFinishing(getActivity())) {
                                AppLogger.appendToLogFile("debug_file", "camera load thumbnail planet complete but activity destroyed.");
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(thumbnail);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Registered on the activity from onCreate until onDestroy. An SD-card status other than
     * "remove" is ignored here.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String param = intent.getStringExtra("param");
            AppLogger.logDebugWithTag("debug_controller", "action: " + action, new Object[0]);
            if (TextUtils.equals(AppPackageNames.withPrefix("sd_card_status"), action)) {
                if (TextUtils.equals(param, "remove")) {
                    onSdCardRemoved();
                }
            } else if (TextUtils.equals(AppPackageNames.withPrefix("start_video_record"), action)) {
                // Starting a video recording clears the list, stops downloads, leaves select mode
                // and shows the RECORDING state.
                resetList(true);
                onLeave();
                loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.RECORDING);
            }

        }
    }

    /**
     * Always true for the thumbnail grid, and for the planet grid unless it shows its last item.
     * It is false only when the last child's bottom lies above viewBottom + 28 dp and below
     * viewBottom − 74 dp. Example: at 3 px per dp with viewBottom 2000, that band is 1778 to 2084
     * px, both ends exclusive.
     */
    public boolean shouldShowBottomBar(AbsListView view) {
        if (view.getLastVisiblePosition() != view.getCount() - 1 || view == gvAlbum) {
            return true;
        } else {
            int itemTotalHeight = view.getChildAt(view.getLastVisiblePosition() - view.getFirstVisiblePosition()).getBottom();
            // A last child without a tag is not an item cell, so the bar stays shown.
            if (view.getChildAt(view.getLastVisiblePosition() - view.getFirstVisiblePosition()).getTag() == null)
                return true;

            int listBottm = view.getBottom() - DisplayUtils.dpToPx(getActivity(), 74.0F);
            if (itemTotalHeight - DisplayUtils.dpToPx(getActivity(), 28.0F) < view.getBottom() && itemTotalHeight > listBottm) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Events are ignored without a callback or in select mode. The work is posted to the grid so
     * that it runs after the grid's next layout pass.
     */
    private void setupScrollListeners() {
        gvAlbumPlanet.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (callback != null && !selectMode) {
                    gvAlbumPlanet.post(new Runnable() {
                        @Override
                        public void run() {
                            // When scrolling stops, the bar follows shouldShowBottomBar. While
                            // scrolling, it is hidden once the first child's top differs from the
                            // grid's top.
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                callback.onVisibilityChanged(shouldShowBottomBar(view));
                            } else {
                                if (gvAlbumPlanet.getTop() != gvAlbumPlanet.getChildAt(0).getTop()) {
                                    callback.onVisibilityChanged(false);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        gvAlbum.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (callback != null && !selectMode) {
                    gvAlbum.post(new Runnable() {
                        @Override
                        public void run() {

                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//是否反馈给TAB隐藏底部栏
                                callback.onVisibilityChanged(shouldShowBottomBar(view));
                            } else {
                                if (gvAlbum.getTop() != gvAlbum.getChildAt(0).getTop()) {
                                    callback.onVisibilityChanged(false);
                                }
                            }

                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    /**
     * The old list is emptied in place before the field points at the display list from
     * CameraFileControl.
     */
    private void reloadFileList() {
        if (fileList != null) {
            fileList.clear();
        }

        fileList = CameraFileControl.getInstance().getDisplayFileItems();
    }

    /**
     * Request code 123 is also the code of the settings dialog opened from onPermissionsDenied.
     */
    @PermissionRequest(requestCode = 123)
    private void downloadSelected() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            downloadSelectedFiles();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage),
                    123, permissions);
        }
    }

    public void downloadSelectedFiles() {
        if (selectedItems.size() > 0) {
            // The values are copied into a new list because toggleSelectMode clears selectedItems
            // right after.
            DownloadManager.getInstance().addItems(new ArrayList<>(selectedItems.values()));
            toggleSelectMode();
            notifyCallback();
        }
    }

    /**
     * A full reset for a lost connection. The list and downloads are cleared, the not-connected
     * state is shown, and any open prompt, running delete or selection is ended.
     */
    private void showNotConnected() {
        if (isDetached() || BaseActivity.isActivityFinishing(getActivity())) {
            return;
        }

        resetList(true);
        tvAlbumLoading.setVisibility(View.GONE);
        if (fromPreview) {
            loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NOT_CONNECT_FROM_PREVIEW);
        } else {
            loadingLayout.setLoadingType(AlbumLoadingLayout.TYPE.NOT_CONNECT);
        }
        if (deleteDialog != null && deleteDialog.isVisible()) {
            deleteDialog.dismissAllowingStateLoss();
        }
        if (deleting) {
            ((BaseActivity) getActivity()).dismissProgress();
            deleting = false;
        }
        if (selectMode) {
            toggleSelectMode();
        }
    }

    @Subscribe
    public void onEvent(FlagHolder eventArgs) {
        AppLogger.logDebug("handle camerastop session event in CameraAlbumFragment");
        // Cleared before the activity check, so the next onSwitch after reconnecting registers the
        // app_status listener again.
        initLoaded = false;

        if (getActivity() == null || getActivity().isDestroyed()) return;

        handler.removeCallbacks(refreshTask);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotConnected();
            }
        });
    }

    @Subscribe
    public void onEvent(UpdateCameraAlbumEvent eventArgs) {
        if (eventArgs.getFile() == null) return;

        // Looked up by equals in the full file list, so burst members are found too. Only
        // DELETE_LOCAL is handled. It resets the download state so the cell no longer shows as
        // saved.
        List<FileItem> cameraFileList = CameraFileControl.getInstance().getFileItems();
        int position = cameraFileList.indexOf(eventArgs.getFile());

        if (position == -1) return;
        FileItem item = cameraFileList.get(position);

        if (eventArgs.getOperation() == UpdateCameraAlbumEvent.UpdateOperation.DELETE_LOCAL) {
            item.setDownloadedSize(0L);
            item.setSavedPath("");
            item.setDownloadState(FileItem.DownLoadState.NONE);
            refreshItem(item);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // The settings dialog appears only when a permission was permanently denied. A plain
        // denial adds nothing beyond super.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveText(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(123)
                    .build()
                    .show();
        }

    }

}

/*
 * Shows the photos and videos found under the DCIM directory in one of two sticky-header grids: a
 * one-column list of wide items ("planet" mode, the starting mode) or a three-column grid. Both
 * adapters read the shared mediaItems list. checkPermissionAndLoad starts a background scan that
 * sorts newest first and hands its results through tempMediaItems to applyLoadedMedia on the UI
 * thread. Select mode tracks choices by media id in selectedIds. Deletes run off the UI thread,
 * then trim mediaItems on it and post an AlbumEventExtra tagged with this fragment's hashCode.
 * Events from other senders trigger a reload now, or set needRefresh for later.
 */
package com.briralin.camera.ui.album.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.statistic.StatisticsFacade;
import com.pd.PicEditHelper;
import com.priberex.common.utils.ListUtils;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.cache2.AlbumDownloadStore;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.community.errors.ShareErrorMessages;
import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.CommonUtils;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.album.activity.AlbumDetailActivity;
import com.briralin.camera.ui.album.activity.AlbumImportActivity;
import com.briralin.camera.ui.album.event.AlbumEventExtra;
import com.briralin.camera.ui.album.event.UpdateCameraAlbumEvent;
import com.briralin.camera.ui.album.model.AlbumListener;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.album.share.AlbumShareHelper;
import com.briralin.camera.ui.camera.connect.adapter.LayoutBaseAdapter;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.community.CommunityLoginUtils;
import com.briralin.camera.ui.community.activity.login.LoginActivity;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.SingleButtonMenu;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.main.widget.sticky.StickyGridHeadersGridView;
import com.briralin.camera.ui.main.widget.sticky.StickyHeaderAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocalAlbumFragment extends AlbumBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Request code for AlbumDetailActivity. A PERMISSION_LOSE_RESULT result code with a
     * media_position extra makes onActivityResult delete that item.
     */
    private static final int INTENT_ACTION_IMPORT = 130;
    private static final int PERMISSION_LOSE_RESULT = 1008;
    /**
     * Storage permission request code. It also tags checkPermissionAndLoad and is passed to the
     * settings dialog in onPermissionsDenied.
     */
    private static final int RC_STORAGE = 123;
    /**
     * Request code for the login screen opened by shareItem. A RESULT_OK result shares the item at
     * pendingSharePosition.
     */
    private static final int RC_ALBUM_LOGIN = 134;
    /**
     * Three-column grid, shown while planetMode is false.
     */
    @Bind(R.id.gvPhotoList)
    StickyGridHeadersGridView gvAlbum;
    /**
     * One-column list of wide items. It starts visible because planetMode starts true.
     */
    @Bind(R.id.gvPhotoListPlanet)
    StickyGridHeadersGridView gvAlbumPlanet;

    /**
     * Loading overlay, shown in onPreExecute of a scan and hidden in onLoadFinished.
     */
    @Bind(R.id.cpvAlbumLoading)
    RelativeLayout mAlbumLoading;
    /**
     * Bottom delete bar. enterSelectMode shows it and exitSelectMode hides it. Its button is
     * enabled while selectedIds is non-empty.
     */
    @Bind(R.id.bottomMenu)
    SingleButtonMenu mDeleteMenu;
    /**
     * Import entry. It is hidden while select mode is on.
     */
    @Bind(R.id.flOpen)
    FrameLayout mFlOpen;
    /**
     * Empty-state panel, which updateEmptyState shows in place of both grids.
     */
    @Bind(R.id.rlEmpty)
    RelativeLayout mRlEmpty;

    /**
     * Created on the first share that passes the network and login checks, then reused. onPause
     * cancels its task and onDestroyView releases it.
     */
    protected AlbumShareHelper albumController;
    /**
     * Built lazily by notifyDataChanged, and only for the mode that is active. A null adapter
     * while its grid is bound makes onSwitch start a load.
     */
    private MediaGridAdapter mediaAdapter;
    private BigItemAdapter planetAdapter;
    /**
     * Receives select-mode, selection, header-visibility and empty-page changes. Every call site
     * checks it for null first.
     */
    private AlbumListener albumStateListener;
    /**
     * Gates how taps and long presses behave, how rows draw their check marks, and whether the
     * per-row buttons work.
     */
    private boolean selectMode = false;
    /**
     * The list both adapters read. It is cleared and refilled by applyLoadedMedia and trimmed
     * after deletes, and these happen on the UI thread.
     */
    private List<LocalMediaInfo> mediaItems = new ArrayList<>();
    /**
     * Hand-off buffer between a finished scan and applyLoadedMedia. It is filled in onLoadFinished
     * and emptied as soon as its contents are copied.
     */
    private List<LocalMediaInfo> tempMediaItems = new ArrayList<>();
    /**
     * Photo count of the last finished scan. The video count for statistics is mediaItems.size()
     * minus this value.
     */
    private int photoCount = 0;
    /**
     * Holds each selected item's `mediaId`, which toLocalMediaInfo fills from the FileInfo id.
     * It outlives a reload, while the LocalMediaInfo objects, and so their selected flags, are
     * rebuilt every time.
     */
    private Set<Integer> selectedIds;
    /**
     * True shows gvAlbumPlanet and false shows gvAlbum. It also picks which adapter
     * notifyDataChanged builds and refreshes.
     */
    private boolean planetMode = true;
    /**
     * Set when another sender changed local media while this page was not visible. onResume or
     * onSwitch acts on it, and applyLoadedMedia clears it.
     */
    private boolean needRefresh = false;
    /**
     * Position saved before the login screen opens, so the share can continue after login returns.
     */
    private int pendingSharePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.appendToLogFile("debug_album", "LocalAlbumFragment onCreate " + "savedInstanceState = " + savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View curView = View.inflate(getActivity(), R.layout.fragment_local_album,
                null);
        // Fields must be bound before initGridViews touches them. The EventBus registration is
        // undone in onDestroyView.
        ButterKnife.bind(this, curView);
        EventBus.getDefault().register(this);
        // A new set for every created view, so a rebuilt view starts with no selection.
        selectedIds = new HashSet<>();
        initGridViews();
        // Deleting from the bottom bar asks for confirmation first, in deleteSelected.
        mDeleteMenu.setMenuClickListener(new SingleButtonMenu.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                deleteSelected();
                StatisticsFacade.onResult(getActivity(), "LocalAlbumEvent", "delete");
            }
        });
        // A fresh start is loaded by onSwitch, which sees no adapter yet. Only a restored
        // instance loads from here.
        if (savedInstanceState != null) {
            checkPermissionAndLoad();
        }
        return curView;
    }

    /**
     * Both grids share the same tap and long-press handling. The planet list starts visible and
     * the three-column grid hidden, matching the initial value of planetMode.
     */
    private void initGridViews() {
        AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a long press acts as a tap and toggles the item. Otherwise it
                // marks the pressed item and adds its id before toggleSelectMode, so
                // enterSelectMode enables the delete button and the redraw shows the check. A
                // position outside mediaItems returns false.
                boolean handled = true;
                if (selectMode) {
                    onItemClick(parent, view, position, id);
                } else if (position >= 0 && position < mediaItems.size()) {
                    LocalMediaInfo mediaInfo = mediaItems.get(position);
                    mediaInfo.selected = true;
                    selectedIds.add(mediaInfo.mediaId);
                    toggleSelectMode();
                    if (albumStateListener != null) {
                        // The first argument is whether everything is selected. For example, 1
                        // selected of 1 item gives true, and 1 of 5 gives false.
                        albumStateListener
                                .onSelectionChanged(selectedIds.size() == mediaItems.size(), selectedIds.size());
                    }
                    StatisticsFacade.onResult(getActivity(), "LocalAlbumEvent", "longClickToSelect");
                } else {
                    handled = false;
                }
                return handled;
            }
        };
        gvAlbum.setAreHeadersSticky(true);
        gvAlbum.setOnItemClickListener(this);
        gvAlbum.setOnItemLongClickListener(longClickListener);
        gvAlbum.setNumColumns(3);
        gvAlbum.setVisibility(View.GONE);

        gvAlbumPlanet.setAreHeadersSticky(true);
        gvAlbumPlanet.setOnItemClickListener(this);
        gvAlbumPlanet.setOnItemLongClickListener(longClickListener);
        gvAlbumPlanet.setNumColumns(1);
        gvAlbumPlanet.setVisibility(View.VISIBLE);
        initScrollListeners();
    }

    /**
     * Each listener reports to albumStateListener whether the header should be shown, and does
     * nothing in select mode or when no listener is set. The check is posted to the grid's queue,
     * so it runs after the scroll-state callback returns.
     */
    private void initScrollListeners() {
        gvAlbumPlanet.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (albumStateListener == null || selectMode) return;
                gvAlbumPlanet.post(new Runnable() {
                    @Override
                    public void run() {
                        // When scrolling stops, isHeaderVisible decides. While moving, false is
                        // reported whenever the grid's top differs from its first visible child's
                        // top.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            albumStateListener.onVisibilityChanged(isHeaderVisible(view));
                        }
                        else {
                            if (gvAlbumPlanet.getTop() != gvAlbumPlanet.getChildAt(0).getTop()) {
                                albumStateListener.onVisibilityChanged(false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Same logic for the three-column grid. isHeaderVisible returns true for gvAlbum, so a
        // stop here always reports the header visible.
        gvAlbum.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (albumStateListener == null || selectMode) return;
                gvAlbum.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            albumStateListener.onVisibilityChanged(isHeaderVisible(view));
                        }
                        else {
                            if (gvAlbum.getTop() != gvAlbum.getChildAt(0).getTop()) {
                                albumStateListener.onVisibilityChanged(false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Returns false only for the planet list scrolled to its last item, when that item's bottom
     * edge lies between view.bottom - dpNav and view.bottom + dpHeaderHalf. For example, at
     * density 2 with a 96 px navigation bar, dpHeaderHalf is 56 and dpNav is 148 - 96 = 52, so
     * with view.bottom 1000 a bottom edge from 949 to 1055 hides the header.
     */
    public boolean isHeaderVisible(AbsListView view) {
        if (view.getLastVisiblePosition() != view.getCount() -1 || view == gvAlbum) {
            //有多屏，不隐藏
            return true;
        }
        // The last visible child's index within the view's children is its adapter position minus
        // the first visible position.
        View bottomChild = view.getChildAt(view.getLastVisiblePosition() - view.getFirstVisiblePosition());
        // A last child without a tag keeps the header shown.
        if (bottomChild.getTag() == null) {
            return true;
        }
        int dpHeaderHalf = DisplayUtils.dpToPx(getActivity(), 28);
        int dpNav = DisplayUtils.dpToPx(getActivity(), 74) - DisplayUtils.getNavigationBarHeight(getActivity());
        if (bottomChild.getBottom() - dpHeaderHalf < view.getBottom() && bottomChild.getBottom() > view.getBottom() - dpNav) {
            return false;
        }
        return true;
    }

    /**
     * Undoes onCreateView: the bound fields are nulled, the EventBus subscription is dropped, and
     * any share helper is released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
        EventBus.getDefault().unregister(this);
        if (albumController != null) {
            albumController.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.appendToLogFile("debug_album",
                "LocalAlbumFragment onResume parentFragment.visible " + getParentFragment().getUserVisibleHint() + " and self visible = " + getUserVisibleHint() + " and mNeedRefresh = " + needRefresh);
        // A pending reload runs only while this page is user-visible. Otherwise needRefresh stays
        // set and onSwitch picks it up.
        if (needRefresh && getUserVisibleHint()) {
            //在其他页面进行的本地删除、编辑导致的修改，需要刷新本地
            checkPermissionAndLoad();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A share in progress is cancelled when the page pauses.
        if (albumController != null) {
            albumController.cancelShareTask();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two flows return here: the detail screen, which can ask for its item to be removed, and
        // the login screen started by shareItem.
        if (requestCode == INTENT_ACTION_IMPORT) {
            if (resultCode == PERMISSION_LOSE_RESULT) {
                // The default of -1 fails the range check, so a missing extra deletes nothing.
                int displayPosition = data.getIntExtra("media_position", -1);
                // The range is checked again because mediaItems can be reloaded or trimmed while
                // the detail screen is open.
                if (displayPosition >= 0 && displayPosition < mediaItems.size()) {
                    deleteItemAt(displayPosition);
                }
            }
        } else if (requestCode == RC_ALBUM_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                shareItem(pendingSharePosition);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 设置状态监听
     */
    public void setCallback(AlbumListener listener) {
        this.albumStateListener = listener;
    }

    @Override
    public boolean handleBackPressed() {
        if (selectMode) {
            toggleSelectMode();
            return true;
        }
        return false;
    }

    @OnClick(R.id.tvOpen)
    public void onImportClick() {
        startActivity(new Intent(getActivity(), AlbumImportActivity.class));
    }

    /**
     * Called by toggleSelectMode, which then redraws the active grid and reports the new mode.
     */
    private void enterSelectMode() {
        selectMode = true;
        mDeleteMenu.setVisibility(View.VISIBLE);
        mFlOpen.setVisibility(View.GONE);
        updateDeleteButton();
    }

    /**
     * Also called directly from outside. In that case the grids are not redrawn and
     * onSelectModeChanged is not sent; toggleSelectMode does both after calling it.
     */
    public void exitSelectMode() {
        selectMode = false;
        mDeleteMenu.setVisibility(View.GONE);
        mFlOpen.setVisibility(View.VISIBLE);
        // Both the per-item flags and the id set are cleared, because updateItemState treats
        // either one as selected.
        for (int i = 0; i < mediaItems.size(); i++) {
            LocalMediaInfo item = mediaItems.get(i);
            item.selected = false;
        }
        selectedIds.clear();
        if (albumStateListener != null) albumStateListener.onSelectionChanged(false, 0);
        if ((mediaItems == null || mediaItems.isEmpty()) && albumStateListener != null) {
            albumStateListener.onVisibilityChanged(true);
        }

    }

    /**
     * Deletes one item's files off the UI thread. Back on the UI thread, it removes the entry at
     * the same index, redraws, updates the empty state, and posts AlbumEventExtra with this
     * fragment's hashCode, which onEvent here then ignores.
     */
    private void deleteItemAt(final int position) {
        deleteItemAsync(position, new FinishCallback() {
            @Override
            public void onFinished() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The index is checked again because the list can change between
                        // scheduling the delete and this callback.
                        if (ListUtils.isValidIndex(mediaItems, position)) {
                            mediaItems.remove(position);
                        }

                        notifyDataChanged();
                        updateEmptyState(mediaItems.size() == 0);
                        EventBus.getDefault().post(new AlbumEventExtra(LocalAlbumFragment.this.hashCode()));
                    }
                });
            }
        });
    }

    /**
     * When not empty, only the grid matching planetMode is shown again. The listener is told on
     * every call, empty or not.
     */
    private void updateEmptyState(boolean empty) {
        if (empty) {
            gvAlbum.setVisibility(View.GONE);
            gvAlbumPlanet.setVisibility(View.GONE);
            mRlEmpty.setVisibility(View.VISIBLE);
        } else {
            mRlEmpty.setVisibility(View.GONE);
            if (planetMode) {
                gvAlbumPlanet.setVisibility(View.VISIBLE);
            } else {
                gvAlbum.setVisibility(View.VISIBLE);
            }
        }
        if (albumStateListener != null) {
            albumStateListener.onPageStateChanged(empty, this);
        }
    }

    @Override
    public void toggleSelectMode() {
        if (selectMode) {
            exitSelectMode();
        } else {
            // Entering select mode is refused on an empty list. Nothing is then redrawn or
            // reported.
            if (mediaItems == null || mediaItems.size() == 0) {
                return;
            }
            enterSelectMode();
        }
        // The redraw makes each row's updateItemState show or hide its check mark and switch its
        // delete and share buttons.
        notifyDataChanged();
        if (albumStateListener != null) {
            // The listener receives the new select-mode state through onSelectModeChanged.
            albumStateListener.onSelectModeChanged(selectMode);
        }
    }

    @Override
    public void onLeave() {
        // Leaving the page drops select mode along with any selection.
        if (selectMode) toggleSelectMode();
    }

    /**
     * Selects everything unless everything is already selected, in which case it clears. For
     * example, with 3 of 5 selected, the 2 others are added to give 5 of 5, and a second call
     * clears to 0. Only rows on screen are refreshed; off-screen rows pick up their state in
     * getView.
     */
    @Override
    public void toggleSelectAll() {
        if (!selectMode || mediaItems.isEmpty()) {
            return;
        }

        // The counts are compared, which holds while selectedIds contains only ids present in
        // mediaItems.
        if (selectedIds.size() == mediaItems.size()) {
            for (LocalMediaInfo info : mediaItems) {
                info.selected = false;
            }
            selectedIds.clear();
        } else {
            for (LocalMediaInfo info : mediaItems) {
                if (!info.selected) {
                    info.selected = true;
                    selectedIds.add(info.mediaId);
                }
            }
        }
        updateDeleteButton();
        if (albumStateListener != null)
            albumStateListener.onSelectionChanged(selectedIds.size() == mediaItems.size(), selectedIds.size());
        refreshAllThumbnails();
    }

    /**
     * Switching does not reload. notifyDataChanged builds this grid's adapter the first time the
     * mode is used.
     */
    public void switchToGridMode() {
        if (planetMode) {
            planetMode = false;
            gvAlbumPlanet.setVisibility(View.GONE);
            gvAlbum.setVisibility(View.VISIBLE);
            notifyDataChanged();
        }
    }

    /**
     * Mirror of switchToGridMode. Neither method consults the empty state when it makes a grid
     * visible.
     */
    public void switchToPlanetMode() {
        if (!planetMode) {
            planetMode = true;
            gvAlbum.setVisibility(View.GONE);
            gvAlbumPlanet.setVisibility(View.VISIBLE);
            notifyDataChanged();
        }
    }


    @Override
    public boolean isListEmpty() {
        return  mediaItems == null || mediaItems.size() == 0;
    }

    private void updateDeleteButton() {
        if (selectedIds.isEmpty()) {
            mDeleteMenu.setButtonEnable(false);
        } else {
            mDeleteMenu.setButtonEnable(true);
        }
    }

    /**
     * Updates the check state of the visible row that shows itemInfo, found by the key getView
     * stored on its thumbnail. Rows off screen are left for getView. The guard returns when the
     * active grid's field is null, for example after unbind.
     */
    private void refreshThumbnail(LocalMediaInfo itemInfo) {
        if ((gvAlbum == null && gvAlbumPlanet == null) || (gvAlbum == null && !planetMode) || (gvAlbumPlanet == null && planetMode)) {
            return;
        }
        int visibleCount = planetMode ? gvAlbumPlanet.getChildCount() : gvAlbum.getChildCount();
        for (int i = 0; i < visibleCount; i++) {
            View view = planetMode ? gvAlbumPlanet.getChildAt(i) : gvAlbum.getChildAt(i);
            if (view != null && view.getTag() instanceof LayoutBaseAdapter.ViewHolder) {
                LayoutBaseAdapter.ViewHolder vh = (LayoutBaseAdapter.ViewHolder) view.getTag();
                if (vh != null) {
                    ImageView ivThumb = (ImageView) vh.findView(R.id.ivMediaThumbnail);
                    // getView sets this key before each thumbnail load, so it tells which item a
                    // recycled row currently shows.
                    Object tag = ivThumb.getTag(R.integer.camera_imageview_key);
                    if (tag.equals(itemInfo.getKey())) {
                        updateItemState(vh, itemInfo);
                    }
                }
            }
        }
    }

    /**
     * Every item scans every visible child, so the cost is the number of items times the number of
     * visible rows.
     */
    private void refreshAllThumbnails() {
        for (LocalMediaInfo itemInfo : mediaItems) {
            refreshThumbnail(itemInfo);
        }
    }

    /**
     * Shared by both adapters and by refreshThumbnail. A row's delete and share icons stop
     * responding to clicks while selecting.
     */
    private void updateItemState(LayoutBaseAdapter.ViewHolder vh, LocalMediaInfo itemInfo) {
        View checkLayout = (View) vh.findView(R.id.flChecked);
        View delete = (View)vh.findView(R.id.ivItemDelete);
        if (delete != null) {
            delete.setClickable(!selectMode);
        }
        View share = (View)vh.findView(R.id.ivItemShare);
        if (share != null) {
            share.setClickable(!selectMode);
        }
        // A row counts as selected if its flag is set or its id is in selectedIds. In the second
        // case the flag is copied onto the rebuilt object, so later taps and select-all see it.
        if (selectMode) {
            if (itemInfo.selected) {
                checkLayout.setVisibility(View.VISIBLE);
            }
            else if (selectedIds.contains(itemInfo.mediaId)) {
                itemInfo.selected = true;
                checkLayout.setVisibility(View.VISIBLE);
            }
            else {
                checkLayout.setVisibility(View.GONE);
            }
        } else {
            checkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= mediaItems.size()) {
            return;
        }
        LocalMediaInfo mediaInfo = mediaItems.get(position);
        if (selectMode) {
            if (mediaInfo.selected) {
                mediaInfo.selected = false;
                selectedIds.remove(mediaInfo.mediaId);
            } else {
                mediaInfo.selected = true;
                selectedIds.add(mediaInfo.mediaId);
            }
            updateDeleteButton();
            if (albumStateListener != null)
                albumStateListener.onSelectionChanged(selectedIds.size() == mediaItems.size(), selectedIds.size());
            refreshThumbnail(mediaInfo);
        } else {
            Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
            // onActivityResult reads this back to know which entry to remove.
            intent.putExtra("media_position", position);
            intent.putExtra("extra_local", mediaInfo);
            intent.putExtra("album_entrance", 1);
            startActivityForResult(intent, INTENT_ACTION_IMPORT);
            StatisticsFacade.onResult(getActivity().getApplicationContext(), "LocalAlbumEvent", "clickDetail");
        }
    }

    @PermissionRequest(requestCode = RC_STORAGE)
    private void checkPermissionAndLoad() {
        if (EasyPermissions.hasPermissions(getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            loadLocalMedia();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage),
                    RC_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * 加载local下的相册List
     */
    private void loadLocalMedia() {
        // Runs on THREAD_POOL_EXECUTOR instead of the default serial executor. Each task keeps its
        // own results until onPostExecute on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            private final List<LocalMediaInfo> loadedItems = new ArrayList<>();
            private int loadedPhotoCount = 0;

            @Override
            protected Void doInBackground(Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                onLoadFinished(result);
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the scan, so the overlay is up while the background
                // work runs.
                mAlbumLoading.setVisibility(View.VISIBLE);
            }

            // Runs off the UI thread and fills only this task's own list. mediaItems, which the
            // adapters read, is replaced later on the UI thread.
            protected Void loadInBackground(Void... params) {
                scanDirectory(StoragePaths.dcimDir);
                sortTempMediaItems();
                return null;
            }

            //按时间倒序
            private void sortTempMediaItems() {
                // Newest first. t2 - t1 in milliseconds is divided down to seconds: t1 at 5,000
                // and t2 at 9,000 gives 4, so t2 sorts ahead. Nulls go last, and items added in
                // the same second compare equal.
                Collections.sort(loadedItems, new Comparator<LocalMediaInfo>() {
                    @Override
                    public int compare(LocalMediaInfo t1, LocalMediaInfo t2) {
                        return compareDates(t1, t2);
                    }

                    public int compareDates(LocalMediaInfo t1, LocalMediaInfo t2) {
                        if (t1 == null) {
                            return 1;
                        } else if (t2 == null) {
                            return -1;
                        } else {
                            return (int) ((t2.dateAdded - t1.dateAdded) / 1000);
                        }
                    }
                });
            }

            // Results are copied into fragment state before the activity check. applyLoadedMedia
            // then moves them into mediaItems, and the statistics are taken after that. For
            // example, 12 items with 9 photos reports 3 videos.
            protected void onLoadFinished(Void data) {
                tempMediaItems.clear();
                tempMediaItems.addAll(loadedItems);
                photoCount = loadedPhotoCount;
                // A finishing activity leaves the overlay shown and mediaItems untouched. The
                // copied results stay in tempMediaItems.
                if (BaseActivity.isActivityFinishing(getActivity())) {
                    AppLogger.appendToLogFile("debug_album", "local load finished but activity destroyed.");
                    return;
                } else {
                    AppLogger.appendToLogFile("debug_album",
                            "mediaItemsSize = " + mediaItems.size() + " tempMediaItemsSize = " + tempMediaItems.size());
                }
                mAlbumLoading.setVisibility(View.GONE);
                applyLoadedMedia();
                StatisticsFacade.onResultWithValue(getActivity().getApplicationContext(),
                        "LocalAlbumPhotoFiles",
                        photoCount);
                StatisticsFacade.onResultWithValue(getActivity().getApplicationContext(),
                        "LocalAlbumVideoFiles",
                        mediaItems.size() - photoCount);

            }

            /**
             * 扫描路径path，将加载所有Media文件，并放入loadedItems
             */
            private void scanDirectory(String path) {
                // Entries without a path, entries inside the share, screenshot or video-edit
                // directories, and entries whose type is -1 are skipped. Photos, type 1, are
                // counted.
                File rootDir = new File(path);
                if (TextUtils.isEmpty(path) || getActivity() == null) {
                    return;
                }
                if (!rootDir.exists()) {
                    // A missing root directory is created before the media query.
                    rootDir.mkdir();
                }
                loadedItems.clear();
                loadedPhotoCount = 0;
                List<MediaInfoUtil.FileInfo> listFileInfos = MediaInfoUtil.
                        listVideosAndImagesByPathPrefix(getActivity(), rootDir.getAbsolutePath());
                for (MediaInfoUtil.FileInfo fileInfo : listFileInfos) {
                    if (TextUtils.isEmpty(fileInfo.path)) {
                        continue;
                    }
                    // black list
                    if (fileInfo.path.contains(StoragePaths.shareDir)
                            || fileInfo.path.contains(StoragePaths.screenShotDir)
                            || fileInfo.path.contains(StoragePaths.videoEditDir)) {
                        continue;
                    }
                    LocalMediaInfo item = toLocalMediaInfo(fileInfo);
                    // -1 marks a type to skip. Elsewhere in this class, 0 is handled as video and
                    // 1 as photo.
                    if (item.mediaType == -1)
                        continue;
                    loadedItems.add(item);
                    if (item.mediaType == 1) {
                        loadedPhotoCount++;
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Swaps in the loaded list and clears needRefresh. A selection kept from before the reload is
     * reported against the new list; for example, 2 kept ids and 2 new items report all selected.
     */
    private void applyLoadedMedia() {
        if (getActivity() == null) {
            AppLogger.appendToLogFile("debug_album", "init local album but activity null");
            return;
        }
        needRefresh = false;
        mediaItems.clear();
        mediaItems.addAll(tempMediaItems);
        tempMediaItems.clear();
        if (!selectedIds.isEmpty()) {
            updateDeleteButton();
            if (albumStateListener != null) {
                albumStateListener
                        .onSelectionChanged(selectedIds.size() == mediaItems.size(), selectedIds.size());
            }
        }
        updateEmptyState(mediaItems.size() == 0);
        notifyDataChanged();
    }

    /**
     * Only the adapter for the current mode is built or notified. The hidden grid is refreshed
     * when a switch method calls this again after changing planetMode.
     */
    private void notifyDataChanged() {
        AppLogger.appendToLogFile("debug_file", "LocalAlbumFragment notifyDataChange and isPlanetMode = " + planetMode + " and count = " + mediaItems.size());
        if (planetMode) {
            if (planetAdapter == null) {
                planetAdapter = new BigItemAdapter(getActivity());
                gvAlbumPlanet.setAdapter(planetAdapter);
            }
            planetAdapter.notifyDataSetChanged();
        } else {
            if (mediaAdapter == null) {
                mediaAdapter = new MediaGridAdapter(getActivity());
                gvAlbum.setAdapter(mediaAdapter);
            }
            mediaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * FileInfo转换为LocalMediaInfo
     */
    private LocalMediaInfo toLocalMediaInfo(MediaInfoUtil.FileInfo fileInfo) {
        LocalMediaInfo mediaInfo = new LocalMediaInfo();
        // Deletion, sharing and the black list all go by the full path in filePath.
        mediaInfo.displayName = fileInfo.displayName;
        mediaInfo.filePath = fileInfo.path;
        mediaInfo.mediaType = LocalMediaInfo.typeOfFileName(fileInfo.displayName);
        // dateAdded comes in seconds and is stored in milliseconds, so 1,000 becomes 1,000,000.
        // The sort comparator divides back by 1000.
        mediaInfo.dateAdded = fileInfo.dateAdded * 1000L;
        mediaInfo.mediaId = fileInfo.id;
        mediaInfo.size = fileInfo.size;
        // Integer division, so 65,400 becomes 65.
        mediaInfo.duration = fileInfo.duration / 1000;
        mediaInfo.dimensions[0] = fileInfo.width;
        mediaInfo.dimensions[1] = fileInfo.height;
        // The start of dateAdded's day, which the adapters use as the header id, so items from one
        // day share a header.
        mediaInfo.dateModified = TimeUtil.getStartOfDay(mediaInfo.dateAdded);

        return mediaInfo;
    }

    /**
     * Asks for confirmation showing the selected count. It then deletes off the UI thread behind a
     * progress dialog, and back on the UI thread removes the matching items, leaves select mode,
     * and updates the empty state.
     */
    public void deleteSelected() {
        if (selectedIds.size() > 0) {
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.prompt_photo_delete_message,
                    selectedIds.size()));
            args.putString("right_button", getString(R.string.prompt_photo_delete_button));
            CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment
                    .instantiate(getActivity(), CustomCenterDialogFragment.class.getName(), args);
            fragment.setCallback(new DimPanelFragment.PanelCallback() {

                @Override
                public void onRightClick(DialogFragment fragment) {
                    fragment.dismissAllowingStateLoss();
                    ((BaseActivity) getActivity()).showProgress(getContext().getString(R.string.process_delete));
                    deleteSelectedAsync(new FinishCallback() {
                        @Override
                        public void onFinished() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The index steps back after each removal so the shifted
                                    // element is checked. For example, removing index 2 moves the
                                    // old index 3 to 2, which is checked next.
                                    for (int i = 0; i < mediaItems.size(); i++) {
                                        if (selectedIds.contains(mediaItems.get(i).mediaId)) {
                                            mediaItems.remove(i);
                                            i--;
                                        }
                                    }
                                    // This must come after the removal loop, because leaving
                                    // select mode clears the selectedIds that the loop reads.
                                    toggleSelectMode();
                                    ((BaseActivity) getActivity()).dismissProgress();
                                    updateEmptyState(mediaItems.size() == 0);
                                    EventBus.getDefault().post(new AlbumEventExtra(LocalAlbumFragment.this.hashCode()));
                                }
                            });
                        }
                    });
                }

                @Override
                public void onLeftClick(DialogFragment fragment) {
                }

                @Override
                public void onCancelled(DialogFragment fragment) {
                }
            });
            fragment.showIn(getActivity());
        }
    }

    /**
     * Called from a row's delete icon with the position captured when the row was drawn. The
     * position is checked again when the user confirms.
     */
    private void confirmDeleteItem(final int position) {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.delete_ensure));
        args.putString("right_button", getString(R.string.prompt_photo_delete_button));
        CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment
                .instantiate(getActivity(), CustomCenterDialogFragment.class.getName(), args);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {

            @Override
            public void onRightClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
                if (position >= 0 && position < mediaItems.size()) {
                    deleteItemAt(position);
                }
            }

            @Override
            public void onLeftClick(DialogFragment fragment) {
            }

            @Override
            public void onCancelled(DialogFragment fragment) {
            }
        });
        fragment.showIn(getActivity());
    }


    private void shareItem(int position) {
        // Three outcomes: no connection shows a dialog. A non-international region without a login
        // opens LoginActivity and saves the position for onActivityResult. Otherwise the share
        // helper is created once and shares the item.
        if (!WifiUtils.hasAnyConnection(getActivity())) {
            CommonUtils.showNoNetworkDialog(getActivity(), false);
        } else if (!RegionChecker.isInternational(getActivity()) && !CommunityLoginUtils.isLoggedIn()) {
            pendingSharePosition = position;
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("login_to_share", true);
            startActivityForResult(intent, RC_ALBUM_LOGIN);
        } else {
            if (albumController == null) {
                albumController = new AlbumShareHelper(getActivity());
                // The listener is attached once, when the helper is created. The completion and
                // error callbacks post their UI work with runOnUiThread.
                albumController.setListener(new AlbumShareHelper.ShareCallback() {
                    @Override
                    public void onShareProgress(int progress) {

                    }

                    @Override
                    public void onShareCompleted() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) getActivity()).dismissProgress();
                            }
                        });
                    }

                    @Override
                    public void onShareStatus(final int errorCode) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(getActivity(),
                                        ShareErrorMessages.getErrorMessage(getActivity(), errorCode));
                                ((BaseActivity) getActivity()).dismissProgress();
                            }
                        });
                    }

                    @Override
                    public void onSharePaused() {
                        // A paused share asks whether to continue on mobile data. The right button
                        // resumes and the left button closes the share dialog. The dialog cannot
                        // be cancelled otherwise.
                        Bundle args = new Bundle();
                        args.putString("message", getActivity().getString(R.string.play_video_with_mobile_data));
                        args.putString("right_button", getActivity().getString(R.string.play_video_with_mobile_data_button_right));
                        CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment
                                .instantiate(getActivity(), CustomCenterDialogFragment.class.getName(), args);
                        fragment.setCancelable(false);
                        fragment.setCallback(new DimPanelFragment.PanelCallback() {

                            @Override
                            public void onRightClick(DialogFragment fragment) {
                                fragment.dismissAllowingStateLoss();
                                albumController.resumeShare();
                            }

                            @Override
                            public void onLeftClick(DialogFragment fragment) {
                                fragment.dismissAllowingStateLoss();
                                albumController.dismissShareDialog();
                            }

                            @Override
                            public void onCancelled(DialogFragment fragment) {

                            }
                        });
                        fragment.showIn(getActivity());
                    }
                });
            }
            // A position that no longer fits mediaItems shares nothing.
            if (ListUtils.isValidIndex(mediaItems, position)) {
                albumController.shareWithChooser(false, mediaItems.get(position), null);
            }
        }
    }

    /**
     * When the phone is on the camera's network, by the AppConfig flag or the Wi-Fi check, the
     * user is first asked to switch. The share goes ahead on confirm and also when the switch
     * fails, but not on cancel.
     */
    private void shareWithNetworkCheck(final int position) {
        if (!AppConfig.cameraConnected && !WifiUtils.isConnectedToCamera(getActivity())) {
            shareItem(position);
        } else {
            CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {
                @Override
                public void onConfirm() {
                    shareItem(position);
                }

                @Override
                public void onSwitchFailed() {
                    ToastUtils.showToast(getActivity(), R.string.network_switch_failed);
                    shareItem(position);
                }

                @Override
                public void onCancel() {

                }
            }, getActivity(), false);
        }
    }

    @Override
    public void onSwitch() {
        // notifyDataChanged builds only the active mode's adapter, so one of the two stays null
        // until both modes have been shown, and each switch reloads until then. For example, in
        // planet mode mediaAdapter is null while gvAlbum is bound, which starts a load.
        if ((mediaAdapter == null && gvAlbum != null)|| (planetAdapter == null && gvAlbumPlanet != null)|| needRefresh) {
            checkPermissionAndLoad();
        }
        if (albumStateListener != null) {
            albumStateListener.onPageStateChanged(mediaItems == null || mediaItems.size() == 0, this);
        }
    }

    /**
     * The callback runs on the background thread. Callers post their UI work themselves.
     */
    private void deleteSelectedAsync(final FinishCallback callback) {
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                deleteSelectedFiles();
                if (null != callback) {
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * Deletes the files of the items whose id is selected. mediaItems itself is trimmed later, on
     * the UI thread.
     */
    private void deleteSelectedFiles() {
        for (int i = 0; i < mediaItems.size(); i++) {
            if (selectedIds.contains(mediaItems.get(i).mediaId)) {
                deleteItemFiles(i);
            }
        }
    }

    private void deleteItemAsync(final int position, final FinishCallback callback) {
        // The item is read on the calling thread before scheduling, so the background step deletes
        // the entry shown at that moment even if positions shift afterwards.
        final LocalMediaInfo target = mediaItems.get(position);
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                deleteItemFiles(target);
                if (null != callback) {
                    callback.onFinished();
                }
            }
        });
    }

    private void deleteItemFiles(int position) {
        deleteItemFiles(mediaItems.get(position));
    }

    /**
     * Only entries whose upper-cased path contains dcimSubPath are touched. It removes the media
     * store row by type, the file, any sibling ".imu" file, and any download record. When a record
     * exists, it then posts an UpdateCameraAlbumEvent carrying the record's HTTP path.
     */
    private void deleteItemFiles(LocalMediaInfo mediaInfo) {
        if (null != mediaInfo && mediaInfo.filePath.toUpperCase().contains(StoragePaths.dcimSubPath)) {
            FileItem fileItem = new FileItem();
            if (mediaInfo.mediaType == 0) {
                // 删除视频
                fileItem.setMediaType(FileItem.MediaType.NORMAL_VIDEO);
                MediaInfoUtil.deleteVideoByPath(getActivity(), mediaInfo.filePath);
            } else {
                // 删除图片
                fileItem.setMediaType(FileItem.MediaType.NORMAL_PHOTO);
                MediaInfoUtil.deleteImageByPath(getActivity(), mediaInfo.filePath);
            }
            File outputFile = new File(mediaInfo.filePath);
            boolean myResult = outputFile.delete();
            // A failed file delete only logs a statistic, and the remaining cleanup still runs.
            if (!myResult) {
                StatisticsFacade.onResult(getActivity(), "LocalAlbumEvent", "deleteFailed");
            }
            File imuFile = new File(mediaInfo.filePath + ".imu");
            if (imuFile.exists()) {
                imuFile.delete();
            }

            AlbumDownloadInfo downloadInfo = AlbumDownloadStore.getInstance().findByLocalPath(mediaInfo.filePath);
            if (null != downloadInfo) {
                fileItem.setHttpPath(downloadInfo.getHttpPath());
                AlbumDownloadStore.getInstance().deleteById(downloadInfo.getKey());
                // 将下载到本地的云端删除
                EventBus.getDefault().post(new UpdateCameraAlbumEvent(fileItem, UpdateCameraAlbumEvent.UpdateOperation.DELETE_LOCAL));
            }

        }
    }

    /**
     * Signals the end of a background delete. The implementations in this class switch to the UI
     * thread themselves.
     */
    interface FinishCallback {
        void onFinished();
    }

    /**
     * Reads mediaItems directly instead of holding a copy, so any change to that list needs
     * notifyDataSetChanged. Rows are grouped under sticky day headers, and loaded thumbnails pass
     * through the planet effect before display.
     */
    protected class MediaGridAdapter extends LayoutBaseAdapter implements ThumbnailCache.ThumbLoadListener, StickyHeaderAdapter {

        protected int itemWidth;
        protected int itemHeight;

        protected MediaGridAdapter(Context c) {
            this(R.layout.album_media_item, c);
        }

        protected MediaGridAdapter(int layoutId, Context c) {
            super(layoutId);
            initItemSize(c);
        }

        /**
         * Three square columns: the screen width minus two dividers, divided by 3. For example,
         * 1080 px with 6 px dividers gives (1080 - 12) / 3 = 356.
         */
        protected void initItemSize(Context c) {
            int divider = getResources().getDimensionPixelSize(R.dimen.album_divide_space);
            itemWidth = DisplayUtils.getScreenWidth(c) - divider * 2;
            itemWidth = itemWidth / 3;
            itemHeight = itemWidth;
        }

        @Override
        public int getCount() {
            AppLogger.logDebugWithTag("debug_file", "LocalMediaAdapter getCount = " + mediaItems.size());
            return mediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Items with the same start-of-day value share a header. Positions past the end map to 0.
         */
        @Override
        public long getHeaderId(int position) {
            return mediaItems != null && mediaItems.size() > position ?
                    (long)mediaItems.get(position).dateModified : 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            LayoutBaseAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.album_item_header, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LayoutBaseAdapter.ViewHolder) convertView.getTag();
            }
            LocalMediaInfo mediaInfo = mediaItems.get(position);
            String headerText;
            // A positive day value shows the formatted dateAdded. Zero or less leaves the title
            // blank.
            if (mediaInfo.dateModified > 0) {
                headerText = TimeUtil.formatDate(getActivity(), mediaInfo.dateAdded);
                holder.findTextView(R.id.albumTitle).setGravity(Gravity.CENTER_VERTICAL);
            } else {
                headerText = "";
            }
            holder.findTextView(R.id.albumTitle).setText(headerText);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, then given explicit AbsListView params so each cell
                // has the computed size.
                View result = LayoutInflater.from(parent.getContext()).inflate(layoutId,
                        null);
                holder = new ViewHolder(result);
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
                holder.getRootView().setLayoutParams(param);
                result.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LocalMediaInfo mediaInfo = mediaItems.get(position);
            TextView tvDuration = (TextView) holder.findView(R.id.video_duration);
            ImageView ivThumb = (ImageView) holder.findView(R.id.ivMediaThumbnail);
            // The selection state is applied on every bind, so a recycled row shows its new item's
            // state.
            updateItemState(holder, mediaInfo);

            tvDuration.setVisibility(View.GONE);
            // The key is set before the asynchronous load, so onThumbLoaded can tell whether the
            // row has moved on to another item meanwhile.
            ivThumb.setTag(R.integer.camera_imageview_key, mediaInfo.getKey());
            if (mediaInfo.mediaType == 0) {
                tvDuration.setText(TimeUtil.formatDuration(mediaInfo.duration));
                tvDuration.setVisibility(View.VISIBLE);
                
                // Thumbnails are loaded by the media content URI built from the item's `mediaId`
                // value, not by file path.
                String mediaUri = Uri.withAppendedPath(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaInfo.mediaId)).toString();

                ThumbnailCache.loadThumbnail(mediaInfo.getKey(), mediaUri, ivThumb,
                        R.drawable.album_list_video, true,
                        this);
            } else if (mediaInfo.mediaType == 1) {
                String mediaUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaInfo.mediaId)).toString();
                ThumbnailCache.loadThumbnail(mediaInfo.getKey(), mediaUri, ivThumb,
                        R.drawable.album_list_photo, true,
                        this);
            }

            return holder.getRootView();
        }

        /**
         * Skips a null bitmap, a finishing activity, or an ImageView that now carries another
         * item's key. Otherwise it runs the planet effect on the UI thread and shows the result,
         * falling back to the plain bitmap when the effect gives null or fails.
         */
        @Override
        public void onThumbLoaded(final Bitmap bitmap, final long itemKey, final String uri, final ImageView ivThumb) {
            if (bitmap == null || BaseActivity.isActivityFinishing(getActivity())) {
                AppLogger.appendToLogFile("debug_file", "local load thumbnail complete but bitmap null or destroyed. bitmap \uff1a" + bitmap);
                return;
            }
            if (ivThumb == null || !ivThumb.getTag(R.integer.camera_imageview_key).equals(itemKey)) {
                AppLogger.appendToLogFile("debug_file", "local load thumbnail complete but wrong, imageView:" + ivThumb);
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PicEditHelper.getPlanetEffect(getActivity(), bitmap, new PicEditHelper.IGetPlanetListener() {
                        @Override
                        public void onSuccess(final Bitmap planetBitmap) {
                            if (BaseActivity.isActivityFinishing(getActivity())) {
                                AppLogger.appendToLogFile("debug_file", "local load thumbnail planet complete but activity destroyed.");
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (planetBitmap == null) {
                                        ivThumb.setImageBitmap(bitmap);
                                    } else {
                                        ivThumb.setImageBitmap(planetBitmap);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            AppLogger.appendToLogFile("debug_file", "local load thumbnail complete and transform planet fail.");
                            if (BaseActivity.isActivityFinishing(getActivity())) {
                                AppLogger.appendToLogFile("debug_file", "local load thumbnail planet complete but activity destroyed.");
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivThumb.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Full-width rows whose height is half the width, for example 1080 × 540, each with its own
     * delete and share icons.
     */
    protected class BigItemAdapter extends MediaGridAdapter {

        private BigItemAdapter(Context c) {
            super(R.layout.album_media_big_item,c);
        }

        @Override
        protected void initItemSize(Context c) {
            itemWidth = DisplayUtils.getScreenWidth(c);
            itemHeight = itemWidth/2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                View result = LayoutInflater.from(parent.getContext()).inflate(layoutId,
                        null);
                holder = new ViewHolder(result);
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
                holder.getRootView().setLayoutParams(param);
                result.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LocalMediaInfo mediaInfo = mediaItems.get(position);
            TextView tvDuration = (TextView) holder.findView(R.id.video_duration);
            ImageView ivThumb = (ImageView) holder.findView(R.id.ivMediaThumbnail);
            // Listeners are set again on each bind with the current position, because rows are
            // recycled across positions.
            holder.findView(R.id.ivItemDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeleteItem(position);
                }
            });
            holder.findView(R.id.ivItemShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareWithNetworkCheck(position);
                }
            });
            // Disabled while selecting, on top of the clickable switch in updateItemState.
            holder.findView(R.id.ivItemShare).setEnabled(!selectMode);
            holder.findView(R.id.ivItemDelete).setEnabled(!selectMode);
            updateItemState(holder, mediaInfo);

            tvDuration.setVisibility(View.GONE);
            ivThumb.setTag(R.integer.camera_imageview_key, mediaInfo.getKey());
            if (mediaInfo.mediaType == 0) {
                tvDuration.setText(TimeUtil.formatDuration(mediaInfo.duration));
                tvDuration.setVisibility(View.VISIBLE);

                String mediaUri = Uri.withAppendedPath(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaInfo.mediaId)).toString();

                ThumbnailCache.loadThumbnail(mediaInfo.getKey(), mediaUri, ivThumb,
                        R.drawable.album_list_big_video, true,
                        this);
            } else if (mediaInfo.mediaType == 1) {
                String mediaUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaInfo.mediaId)).toString();
                ThumbnailCache.loadThumbnail(mediaInfo.getKey(), mediaUri, ivThumb,
                        R.drawable.album_list_big_photo, true,
                        this);
            }
            return holder.getRootView();
        }
    }

    @Subscribe
    public void onEvent(final AlbumEventExtra event) {
        if (event.position == hashCode()) {
            AppLogger.logDebug("It's my event and discard");
        } else {
            if (!TextUtils.isEmpty(event.text)) {
                AppLogger.logDebug("It's edit result");
                MediaInfoUtil.applyPanoramaMetadataFromFile(event.text);
                String ext = MimeTypeMap.getFileExtensionFromUrl(event.text);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                MediaScannerConnection.scanFile(getContext(), new String[]{event.text},
                        new String[]{type},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                handleOtherUpdate();
                            }
                        });
            } else {
                handleOtherUpdate();
            }
        }
    }

    private void handleOtherUpdate() {
        AppLogger.logDebug("It's other's event and handle");
        // Reload now only if both this page and its parent are visible. Otherwise needRefresh is
        // set, and onResume or onSwitch picks it up later.
        if (getParentFragment().getUserVisibleHint() && getUserVisibleHint()) {
            // Posted because this can be reached from the scan-completed callback, and the load
            // touches views in onPreExecute.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPermissionAndLoad();
                }
            });
        } else {
            needRefresh = true;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveText(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(RC_STORAGE)
                    .build()
                    .show();
        }
    }

}

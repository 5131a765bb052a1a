/*
 * Shows every file that shares one unique id in a three-column grid and lets the user select,
 * delete or download them. The FileItem passed in the intent picks the list from
 * CameraFileControl; AlbumAdapter draws each cell from that list, and DownloadListener receives
 * download and delete results, updates the listed items and redraws only the visible cell that
 * shows them. The selectedItems map, keyed by HTTP path, serves both as the user's selection and,
 * after a download or delete starts, as the set of items still pending. Callbacks remove entries,
 * and an empty map ends the run. Callback work that touches views is posted with runOnUiThread.
 */
package com.briralin.camera.ui.album.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pd.PicEditHelper;
import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.cache2.CameraFileControl;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.FileItemCallback;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.camera.connect.adapter.LayoutBaseAdapter;
import com.briralin.camera.ui.camera.connect.adapter.LayoutBaseAdapter.ViewHolder;
import com.briralin.camera.ui.community.widget.CustomGridView;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.DoubleButtonMenu;
import com.briralin.camera.ui.main.widget.ProgressView;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own item-click and long-click listener for the grid; both handlers branch on
 * selectionMode.
 */
public class BurstAlbumActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    @Bind(R.id.grid_view)
    CustomGridView mGridView;
    @Bind(R.id.title_bar)
    CustomTitleBar mTitleBar;
    @Bind(R.id.chosen_title_layout)
    RelativeLayout mLlChosenTitle;
    @Bind(R.id.tv_selected)
    TextView mTvSelected;
    @Bind(R.id.select_all)
    TextView mTvSelectAll;
    @Bind(R.id.bottom_menu)
    DoubleButtonMenu mBottomMenu;

    private AlbumAdapter adapter;
    private List<FileItem> fileItems;
    private DownloadListener downloadListener;

    /**
     * True while the selection header and bottom menu are shown. Item clicks then toggle selection
     * instead of opening the detail screen, and cell delete and share views are made
     * non-clickable.
     */
    private boolean selectionMode;
    /**
     * Keyed by getHttpPath, so two items with the same path share one entry. Leaving selection
     * mode clears the items' selected flags but not the map, because downloads and deletes reuse
     * it to track what is still pending. ConcurrentHashMap lets the background delete loop iterate
     * it while UI-thread callbacks remove entries.
     */
    private ConcurrentHashMap<String, FileItem> selectedItems = new ConcurrentHashMap<>();

    /**
     * Set when a delete run starts and cleared in onDeleteFinished. Delete callbacks check it so
     * that an emptied map ends only a delete run, not a download.
     */
    private boolean deleting;
    /**
     * Counts onDeleteFailed callbacks during one delete run. It is reset after the toast, or when
     * the card is reported removed.
     */
    private int deleteFailCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_burst_album);
        ButterKnife.bind(this);
        // Registers for the FlagHolder event handled in onEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);

        initData();
    }

    /**
     * Loads the burst, seeds the map with items already downloading or waiting, and wires the
     * grid, title bar and listeners. With no item in the intent the activity finishes at once and
     * nothing else is set up.
     */
    private void initData() {
        FileItem item = getIntent().getParcelableExtra("extra_file_item");
        if (item == null) {
            finish();
            return;
        }
        // The adapter reads this list directly, so it is loaded before the adapter is set; later
        // deletes remove from it in place.
        fileItems = CameraFileControl.getInstance().getFilesByUniqueId(item.getUniqueId());
        // Items already queued or downloading go into the map and switch the title's right button
        // to cancel-download, so that button can cancel them without a fresh selection.
        for (FileItem ele : fileItems) {
            if (ele.isDownloading() || ele.isWaiting()) {
                mTitleBar.setRightTitle(R.string.cancel_download);
                selectedItems.put(ele.getHttpPath(), ele);
            }
        }
        adapter = new AlbumAdapter(getApplicationContext());
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mTitleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onMiddleClick() { }

            @Override
            public void onRightClick() {
                // The right button's label decides its role. The select label enters selection
                // mode; any other label (cancel-download) removes every mapped item from the
                // download queue and restores the select label.
                if (mTitleBar.getRightText().getText().toString().equals(getString(R.string.select))) {
                    enterSelectionMode();
                } else {
                    for (FileItem item : selectedItems.values()) {
                        DownloadManager.getInstance().removeItem(item);
                    }
                    mTitleBar.setRightTitle(R.string.select);
                }
            }
        });

        if (downloadListener == null) {
            downloadListener = new DownloadListener();
        }
        // The same listener is registered with CameraFileControl, which performs deleteFile, and
        // with DownloadManager, which queues downloads. onDestroy removes it from both.
        CameraFileControl.getInstance().registerController(downloadListener);
        DownloadManager.getInstance().addListener(downloadListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
        EventBus.getDefault().unregister(this);
        if (CameraFileControl.getInstance() != null) {
            CameraFileControl.getInstance().unregisterController(downloadListener);
        }
        if (DownloadManager.getInstance() != null) {
            DownloadManager.getInstance().removeListener(downloadListener);
        }
    }


    /**
     * Delete button. It disables the menu buttons while the confirm dialog is up, so a second tap
     * cannot open another dialog; the dialog's left button or onDeleteFinished enables them again.
     * With an empty selection nothing happens.
     */
    @OnClick(R.id.leftButtonText)
    void onLeftMenuClick() {
        if (selectedItems.size() != 0) {
            mBottomMenu.setButtonEnable(false);
            confirmDelete();
        }
    }

    /**
     * Download button; storage permissions are checked before anything is queued.
     */
    @OnClick(R.id.rightButtonText)
    void onRightMenuClick() {
        checkPermissionAndDownload();
    }

    /**
     * exitSelectionMode keeps the map, so cancelling clears it here to drop the selection
     * entirely.
     */
    @OnClick(R.id.cancel_choose)
    void onCancelChoose() {
        exitSelectionMode();
        selectedItems.clear();
    }

    /**
     * Toggles between all and none. When the map holds as many entries as the list (4 of 4), every
     * flag is cleared and the map emptied; otherwise only unselected items are added, so 2 of 4
     * becomes 4 of 4. Does nothing outside selection mode or on an empty list.
     */
    @OnClick(R.id.select_all)
    void onSelectAll() {
        if (selectionMode && !fileItems.isEmpty()) {
            if (selectedItems.size() == fileItems.size()) {
                for (FileItem ele : fileItems) {
                    ele.setSelected(false);
                }
                selectedItems.clear();
            } else {
                for (FileItem ele : fileItems) {
                    if (!ele.isSelected()) {
                        ele.setSelected(true);
                        selectedItems.put(ele.getHttpPath(), ele);
                    }
                }
            }
            updateSelectionUi();
            // refreshAllItems touches only visible cells; the others pick up their flag when
            // getView binds them.
            refreshAllItems();
        }
    }

    /**
     * Swaps the title bar for the selection header and bottom menu. The map is not cleared, so a
     * long-pressed item or mapped downloads stay selected.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        mTitleBar.setVisibility(View.GONE);
        mBottomMenu.setVisibility(View.VISIBLE);
        mLlChosenTitle.setVisibility(View.VISIBLE);
        updateSelectionUi();
    }

    /**
     * Clears each mapped item's selected flag and redraws all cells, but leaves the map for the
     * caller to clear or reuse.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        mBottomMenu.setVisibility(View.GONE);
        mLlChosenTitle.setVisibility(View.GONE);
        mTitleBar.setVisibility(View.VISIBLE);
        for (FileItem ele : selectedItems.values()) {
            ele.setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With 6 items and 6 selected, the toggle reads unselect-all. With 2 selected, it reads
     * select-all, the header shows the selected label followed by " : 2", and the menu buttons are
     * enabled. With none selected, the buttons are disabled.
     */
    private void updateSelectionUi() {
        int selectedSize = selectedItems.size();
        if (fileItems.size() == selectedSize) {
            mTvSelectAll.setText(R.string.unselect_all);
        } else {
            mTvSelectAll.setText(R.string.select_all);
        }
        if (selectedSize == 0) {
            mTvSelected.setText(R.string.selected);
            mBottomMenu.setButtonEnable(false);
        } else {
            mTvSelected.setText(getString(R.string.selected) + " : " + selectedSize);
            mBottomMenu.setButtonEnable(true);
        }
    }

    /**
     * Runs on the UI thread. When the last pending item leaves the map, the title's right button
     * goes back to select and ends its cancel-download role.
     */
    private void removeFromSelection(final FileItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectedItems.remove(item.getHttpPath());
                if (selectedItems.size() == 0) {
                    mTitleBar.setRightTitle(R.string.select);
                }
            }
        });
    }

    public void confirmDelete() {
        showDeleteDialog();
    }

    CustomCenterDialogFragment deleteDialog;
    /**
     * Shows a non-cancelable confirm dialog whose message includes the selected count, and only
     * while the activity is resumed. The right button starts the delete; the left one only enables
     * the menu again.
     */
    public void showDeleteDialog() {
        AppLogger.appendToLogFile("debug_album", "showDeleteDialog");
        if (isActivityResumed()) {
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.prompt_photo_delete_message, selectedItems.size()));
            deleteDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(getApplicationContext(), CustomCenterDialogFragment.class.getName(), args);
            deleteDialog.setCancelable(false);
            deleteDialog.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onRightClick(DialogFragment dialogFragment) {
                    // dismissAllowingStateLoss does not throw if the activity's state has already
                    // been saved.
                    dialogFragment.dismissAllowingStateLoss();
                    deleteSelected();
                }

                @Override
                public void onLeftClick(DialogFragment dialogFragment) {
                    dialogFragment.dismissAllowingStateLoss();
                    mBottomMenu.setButtonEnable(true);
                }

                @Override
                public void onCancelled(DialogFragment dialogFragment) {

                }
            });
            deleteDialog.showIn(this);
        }
    }

    /**
     * Leaves selection mode but keeps the map, then deletes on a background thread. Completion is
     * detected in onDeleteSuccess/onDeleteFailed once callbacks have emptied the map. Those removals
     * may happen while this loop is still running.
     */
    public void deleteSelected() {
        deleting = true;
        exitSelectionMode();
        // The progress shown here is dismissed in onDeleteFinished.
        showProgress(getString(R.string.process_delete));
        // deleteFile is called per item off the UI thread; each result arrives through
        // DownloadListener.
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                for (FileItem item : selectedItems.values()) {
                    CameraFileControl.getInstance().deleteFile(item);
                }
            }
        });
    }

    /**
     * Outside selection mode, opens AlbumDetailActivity with the item and an entrance value.
     * Inside it, toggles the item's flag and map entry and redraws only that cell. Positions
     * outside the list are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= fileItems.size()) {
            return;
        }
        FileItem item = fileItems.get(position);
        if (!selectionMode) {
            // normal mode
            Intent intent = new Intent(getApplicationContext(), AlbumDetailActivity.class);
            intent.putExtra("file_item", item);
            intent.putExtra("album_entrance", 2);
            startActivity(intent);
        } else {
            if (item.isSelected()) {
                item.setSelected(false);
                selectedItems.remove(item.getHttpPath());
            } else {
                item.setSelected(true);
                selectedItems.put(item.getHttpPath(), item);
            }
            refreshItemView(item);
            updateSelectionUi();
        }
    }

    /**
     * In selection mode this behaves like a click. Otherwise it toggles the pressed item, enters
     * selection mode and redraws every cell so all show their check state. Returning true consumes
     * the long press, so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (selectionMode) {
            onItemClick(parent, view, position, id);
        } else {
            FileItem item = fileItems.get(position);
            if (item.isSelected()) {
                item.setSelected(false);
                selectedItems.remove(item.getHttpPath());
            } else {
                item.setSelected(true);
                selectedItems.put(item.getHttpPath(), item);
            }
            enterSelectionMode();
            updateSelectionUi();
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Ends a delete run. If every item of the burst was deleted there is nothing left to show, so
     * the activity finishes. Otherwise it clears deleting, enables the menu, hides the progress
     * and reports failures: a count of 2 gives one toast showing 2, then the counter resets.
     */
    private void onDeleteFinished() {
        if (fileItems == null || fileItems.size() == 0) {
            finish();
            return;
        }
        deleting = false;
        mBottomMenu.setButtonEnable(true);
        dismissProgress();
        if (deleteFailCount > 0) {
            ToastUtils.showToast(getApplicationContext(), getString(R.string.delete_fail_count, deleteFailCount));
            deleteFailCount = 0;
        }
    }

    /**
     * Posts the cell update to the UI thread; null items are ignored.
     */
    private void scheduleItemRefresh(final FileItem item) {
        if (item != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateItemProgress(item);
                }
            });
        }
    }

    /**
     * Searches only the grid's attached children, comparing the thumbnail view's tag set in
     * getView with the item's stable id. Returns null when the item is scrolled out of view;
     * getView binds its state when it scrolls back in.
     */
    private ViewHolder findItemHolder(FileItem item) {
        ViewHolder holder;
        int count = mGridView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mGridView.getChildAt(i);
            if (view == null || !(view.getTag() instanceof ViewHolder)) {
                continue;
            }
            holder = (ViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ImageView ivThumb = (ImageView) holder.findView(R.id.ivMediaThumbnail);
            if (ivThumb.getTag(R.integer.camera_imageview_key).equals(item.getStableId())) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Progress is a whole percentage: 1536 of 4096 bytes gives 100 * 1536 / 4096 = 37 after
     * integer division. A file size of 0 or less leaves it at 0 and avoids dividing by zero.
     */
    private void updateItemProgress(FileItem item) {
        ViewHolder holder = findItemHolder(item);
        if (holder != null) {
            long progress = 0;
            if (item.getFileSize() > 0) {
                progress = 100 * item.getDownloadedSize() / item.getFileSize();
            }
            bindDownloadState(holder, item.getDownloadState(), progress);
        }
    }

    /**
     * Maps the download state onto the cell's overlay. Waiting and downloading dim the marker and
     * show the progress view, and downloading also sets the percentage. Failed and saved clear the
     * dim and show a status icon. Any other state hides both.
     */
    private void bindDownloadState(ViewHolder holder, FileItem.DownLoadState state, long progress) {
        ImageView downloadTag = (ImageView) holder.findView(R.id.flDownloadTag);
        FrameLayout downloadMarker = (FrameLayout) holder.findView(R.id.flDownloadMarker);
        ProgressView progressView = (ProgressView) holder.findView(R.id.download_progress);
        if (state == FileItem.DownLoadState.WAIT) {
            downloadTag.setVisibility(View.GONE);
            downloadMarker.setBackgroundColor(getResources().getColor(R.color.half_transparent));
            progressView.setVisibility(View.VISIBLE);
            progressView.setState(4);
        } else if (state == FileItem.DownLoadState.DOWNLOADING) {
            downloadTag.setVisibility(View.GONE);
            downloadMarker.setBackgroundColor(getResources().getColor(R.color.half_transparent));
            progressView.setVisibility(View.VISIBLE);
            progressView.setState(1);
            progressView.setProgress(progress);
        } else if (state == FileItem.DownLoadState.FAILED) {
            downloadMarker.setBackgroundColor(getResources().getColor(R.color.transparent));
            progressView.setVisibility(View.GONE);
            downloadTag.setVisibility(View.VISIBLE);
            downloadTag.setImageResource(R.drawable.album_download_failed);
        } else if (state == FileItem.DownLoadState.SAVED) {
            downloadMarker.setBackgroundColor(getResources().getColor(R.color.transparent));
            progressView.setVisibility(View.GONE);
            downloadTag.setVisibility(View.VISIBLE);
            downloadTag.setImageResource(R.drawable.album_downloaded);
        } else {
            downloadMarker.setBackgroundColor(getResources().getColor(R.color.transparent));
            progressView.setVisibility(View.GONE);
            downloadTag.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds only the check mark; download state is left as it is.
     */
    private void refreshItemView(FileItem item) {
        ViewHolder holder = findItemHolder(item);
        if (holder != null) {
            bindSelectionState(holder, item);
        }
    }

    private void refreshAllItems() {
        for (FileItem item : fileItems) {
            refreshItemView(item);
        }
    }

    /**
     * Delete and share views, where the layout has them, stop being clickable in selection mode
     * and become clickable again outside it. In selection mode the map wins over the item's own
     * flag. An item whose flag is off but whose path is mapped, such as one seeded in initData
     * from an in-progress download, gets flagged and checked.
     */
    private void bindSelectionState(ViewHolder holder, FileItem item) {
        View ivSelected = holder.findView(R.id.flChecked);
        View ivDelete = holder.findView(R.id.ivItemDelete);
        if (ivDelete != null) {
            ivDelete.setClickable(!selectionMode);
        }
        View ivShare = holder.findView(R.id.ivItemShare);
        if (ivShare != null) {
            ivShare.setClickable(!selectionMode);
        }
        if (selectionMode) {
            if (item.isSelected()) {
                ivSelected.setVisibility(View.VISIBLE);
            } else if (selectedItems.containsKey(item.getHttpPath())) {
                item.setSelected(true);
                ivSelected.setVisibility(View.VISIBLE);
            } else {
                ivSelected.setVisibility(View.GONE);
            }
        } else {
            ivSelected.setVisibility(View.GONE);
        }
    }

    @PermissionRequest(requestCode = 123)
    private void checkPermissionAndDownload() {
        // Without both storage permissions, a request is made under code 123, matching the
        // annotation's request code. With them, the download starts at once.
        if (!EasyPermissions.hasPermissions(getApplicationContext(),
                new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage),
                    123, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"});
        } else {
            downloadSelected();
        }
    }

    /**
     * Starts downloads for the selection and keeps the map as the set of pending downloads.
     * Returns early on an empty selection. Items already complete are unflagged and dropped from
     * the map during the loop, which ConcurrentHashMap iteration permits. Any remaining item
     * switches the title to cancel-download, and the queue receives a copy of what is left.
     */
    public void downloadSelected() {
        if (selectedItems.size() > 0) {
            exitSelectionMode();
        } else {
            return;
        }
        for (FileItem item : selectedItems.values()) {
            if (item.isComplete()) {
                item.setSelected(false);
                selectedItems.remove(item.getHttpPath());
            } else {
                mTitleBar.setRightTitle(R.string.cancel_download);
            }
        }
        DownloadManager.getInstance().addItems(new ArrayList<>(selectedItems.values()));
    }

    /**
     * Grid adapter over fileItems that also receives thumbnail load results.
     */
    class AlbumAdapter extends LayoutBaseAdapter implements ThumbnailCache.ThumbLoadListener {
        private int itemSize;

        private AlbumAdapter(Context context) {
            this(R.layout.album_media_item, context);
        }

        private AlbumAdapter(int layoutId, Context context) {
            super(layoutId);
            calculateItemSize(context);
        }

        /**
         * Three equal columns share the screen width minus two gaps. A 1080-pixel screen with
         * 12-pixel spacing gives (1080 - 24) / 3 = 352 pixels per square cell.
         */
        protected void calculateItemSize(Context context) {
            final int numColumns = 3;
            int imageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.album_divide_space);
            itemSize = (DisplayUtils.getScreenWidth(context) - imageThumbSpacing * 2) / numColumns;
        }

        @Override
        public int getCount() {
            return fileItems == null ? 0 : fileItems.size();
        }

        @Override
        public Object getItem(int position) {
            return fileItems == null ? null : fileItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a cell and fixes it to an itemSize square only on first use; recycled cells
         * reuse the ViewHolder stored as their tag. Every call rebinds selection and download
         * state, because a recycled cell may still show another item's.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItem item = fileItems.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(layoutId, parent, false);
                holder = new ViewHolder(convertView);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemSize, itemSize);
                holder.getRootView().setLayoutParams(lp);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TextView videoDurationTv = (TextView) holder.findView(R.id.video_duration);
            ImageView ivMediaThumbnail = (ImageView) holder.findView(R.id.ivMediaThumbnail);

            bindSelectionState(holder, item);
            long progress = 0;
            if (item.getFileSize() > 0) {
                progress = 100 * item.getDownloadedSize() / item.getFileSize();
            }
            bindDownloadState(holder, item.getDownloadState(), progress);

            // These tags record which item the cell now shows. findItemHolder and onThumbLoaded
            // compare against them to skip cells that have moved on.
            ivMediaThumbnail.setTag(R.integer.camera_imageview_key, item.getStableId());
            videoDurationTv.setTag(R.integer.video_duration_textview_key, item.getStableId());
            // Only photos hide the duration text and request a thumbnail, passing this adapter as
            // the listener.
            if (item.isPhoto()) {
                videoDurationTv.setVisibility(View.GONE);

                ThumbnailCache.loadThumbnail(item.getStableId(), item.getThumbUrl(),
                        ivMediaThumbnail, R.drawable.album_list_photo, true, this);
            }

            return convertView;
        }

        /**
         * Drops the result in three cases: the activity is finishing, the bitmap is null, or the
         * image view's tag no longer equals the id handed back, as when a recycled cell now shows
         * another item. Otherwise the bitmap goes through PicEditHelper.getPlanetEffect on the UI
         * thread and the result is set. The plain bitmap is used when the effect yields null or
         * fails.
         */
        @Override
        public void onThumbLoaded(final Bitmap bitmap, long threadId, String name, final ImageView ivThumbnail) {
            if (isActivityFinishing(BurstAlbumActivity.this)) {
                AppLogger.appendToLogFile("debug_file", "camera load thumbnail complete but activity destroyed.");
                return;
            }

            if (bitmap == null) {
                AppLogger.appendToLogFile("debug_file", "camera load thumbnail complete but bitmap null.");
                return;
            }
            if (ivThumbnail != null && ivThumbnail.getTag(R.integer.camera_imageview_key).equals(threadId)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PicEditHelper.getPlanetEffect(getApplicationContext(), bitmap, new PicEditHelper.IGetPlanetListener() {
                            @Override
                            public void onSuccess(final Bitmap planetBitmap) {
                                if (isActivityFinishing(BurstAlbumActivity.this)) {
                                    AppLogger.appendToLogFile("debug_file", "camera load thumbnail planet complete but activity destroyed.");
                                    return;
                                }
                                // The effect's callback checks again whether the activity is
                                // finishing and posts to the UI thread before touching the view.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (planetBitmap == null) {
                                            ivThumbnail.setImageBitmap(bitmap);
                                        } else {
                                            ivThumbnail.setImageBitmap(planetBitmap);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFail() {
                                AppLogger.appendToLogFile("debug_file", "camera load thumbnail complete and transform planet fail.");
                                if (isActivityFinishing(BurstAlbumActivity.this)) {
                                    AppLogger.appendToLogFile("debug_file", "camera load thumbnail planet complete but activity destroyed.");
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivThumbnail.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        });

                    }
                });
            } else {
                AppLogger.appendToLogFile("debug_file", "camera load thumbnail complete but wrong, imageView:" + ivThumbnail);
            }
        }
    }

    /**
     * Receives download and delete results. Each handler calls super and ignores events once the
     * activity is finishing. It uses indexOf, which relies on FileItem.equals, to find the listed
     * instance, since the callback's item may be a different object.
     */
    class DownloadListener extends FileItemCallback {
        @Override
        public void onDownloadStart(FileItem item) {
            super.onDownloadStart(item);
            if (!isActivityFinishing(BurstAlbumActivity.this)) {
                if (fileItems == null || fileItems.size() == 0) {
                    return;
                }
                int index = fileItems.indexOf(item);
                if (index != -1) {
                    item = fileItems.get(index);
                    // The listed instance is marked downloading so that later getView calls draw
                    // it the same way as the refreshed cell.
                    item.setDownloadState(FileItem.DownLoadState.DOWNLOADING);
                    scheduleItemRefresh(item);
                }
            }
        }

        @Override
        public void onDownloadProgress(FileItem fileItem, String oldFilePath) {
            super.onDownloadProgress(fileItem, oldFilePath);
            if (!isActivityFinishing(BurstAlbumActivity.this)) {
                if (fileItems == null || fileItems.size() == 0) {
                    return;
                }
                // Copies the new downloaded size onto the listed instance, then refreshes the cell
                // found by the callback item's stable id.
                int index = fileItems.indexOf(fileItem);
                if (index != -1) {
                    FileItem item = fileItems.get(index);
                    if (item.getDownloadedSize() != fileItem.getDownloadedSize()) {
                        item.setDownloadedSize(fileItem.getDownloadedSize());
                    }
                }
                scheduleItemRefresh(fileItem);
            }
        }

        @Override
        public void onDownloadCanceled(FileItem item) {
            super.onDownloadCanceled(item);
            if (!isActivityFinishing(BurstAlbumActivity.this)) {
                if (fileItems == null || fileItems.size() == 0) {
                    return;
                }
                // A null item means the whole queue was cancelled. Every downloading or waiting
                // item returns to NONE, the title goes back to select and the grid is redrawn.
                if (item == null) {
                    for (FileItem ele : fileItems) {
                        if (ele.getDownloadState() == FileItem.DownLoadState.DOWNLOADING ||
                                ele.getDownloadState() == FileItem.DownLoadState.WAIT) {
                            ele.setDownloadState(FileItem.DownLoadState.NONE);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTitleBar.setRightTitle(R.string.select);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    int index = fileItems.indexOf(item);
                    if (index != -1) {
                        item = fileItems.get(index);
                        item.setDownloadState(FileItem.DownLoadState.NONE);
                        item.setDownloadedSize(0);
                    }
                    // Whether or not the item is listed, it is unflagged and dropped from the map;
                    // removeFromSelection then resets the title once the map is empty.
                    item.setSelected(false);
                    item.setGroupCount(1);
                    selectedItems.remove(item.getHttpPath());
                    scheduleItemRefresh(item);
                    removeFromSelection(item);
                }
            }
        }

        @Override
        public void onDownloadFailed(FileItem item, int progress) {
            super.onDownloadFailed(item, progress);
            if (!isActivityFinishing(BurstAlbumActivity.this)) {
                if (fileItems == null || fileItems.size() == 0) {
                    return;
                }
                if (item == null) {
                    return;
                }
                if (fileItems != null) {
                    int index = fileItems.indexOf(item);
                    if (index != -1) {
                        item = fileItems.get(index);
                        item.setDownloadState(FileItem.DownLoadState.FAILED);
                        item.setDownloadedSize(0);
                    }
                }
                item.setGroupCount(1);
                scheduleItemRefresh(item);
                removeFromSelection(item);
            }
        }

        @Override
        public void onDownloadSuccess(FileItem fileItem) {
            super.onDownloadSuccess(fileItem);
            if (!isActivityFinishing(BurstAlbumActivity.this)) {
                if (fileItems == null || fileItems.size() == 0) {
                    return;
                }
                if (fileItem == null) {
                    return;
                }
                int index = fileItems.indexOf(fileItem);
                if (index != -1) {
                    // Size, saved path and SAVED state are copied onto the listed instance.
                    FileItem item = fileItems.get(index);
                    item.setDownloadedSize(fileItem.getDownloadedSize());
                    item.setSavedPath(fileItem.getSavedPath());
                    item.setDownloadState(FileItem.DownLoadState.SAVED);
                    scheduleItemRefresh(fileItem);
                }
                fileItem.setGroupCount(1);
                removeFromSelection(fileItem);
            }
        }
        @Override
        public void onDeleteSuccess(final FileItem fileItem) {
            super.onDeleteSuccess(fileItem);
            if (!isActivityFinishing(BurstAlbumActivity.this)) {
                if (fileItems == null || fileItems.size() == 0) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fileItems != null) {
                            fileItems.remove(fileItem);
                        }
                        if (selectedItems.containsKey(fileItem.getHttpPath())) {
                            selectedItems.remove(fileItem.getHttpPath());
                        }
                        adapter.notifyDataSetChanged();

                        if (deleting && selectedItems.size() == 0) {
                            onDeleteFinished();
                        }
                    }
                });
            }
        }

        @Override
        public void onDeleteFailed(final FileItem item) {
            super.onDeleteFailed(item);
            if (!isActivityFinishing(BurstAlbumActivity.this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setSelected(false);
                        if (selectedItems.containsKey(item.getHttpPath())) {
                            selectedItems.remove(item.getHttpPath());
                        }

                        deleteFailCount ++;
                        if (SettingsManager.getInstance().getString("sd_card_status").equals("remove")) {
                            deleteFailCount = 0;
                            selectedItems.clear();
                            finish();
                            return;
                        }

                        if (deleting && selectedItems.size() == 0) {
                            onDeleteFinished();
                        }
                    }
                });
            }
        }
    }

    /**
     * Any FlagHolder posted on the default EventBus closes this screen unless it is already
     * finishing; the flag's contents are not read.
     */
    @Subscribe
    public void onEvent(FlagHolder flag) {
        AppLogger.logDebug("handle camerastop session event in BurstAlbumActivity");
        if (!BaseActivity.isActivityFinishing(this)) {
            finish();
        }
    }
}

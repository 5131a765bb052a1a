/*
 * Shows the phone's photos and videos that lie outside the app's DCIM folder in a three-column
 * grid, grouped under sticky day headers, and opens a detail screen when one is tapped. Once
 * storage permission is granted, a background task queries MediaStore, filters and sorts the
 * entries newest first, then hands them to mediaList on the UI thread. MediaGridAdapter reads
 * mediaList directly, so every change to it is followed by refreshGrid. A detail screen result can
 * delete an entry, and an EventBus event triggers a reload, either at once or at the next onResume
 * when the fragment is hidden.
 */
package com.briralin.camera.ui.album.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.PicEditHelper;
import com.briralin.camera.R;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.ui.album.activity.AlbumDetailActivity;
import com.briralin.camera.ui.album.event.AlbumEventExtra;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.camera.connect.adapter.LayoutBaseAdapter;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;
import com.briralin.camera.ui.main.widget.sticky.StickyGridHeadersGridView;
import com.briralin.camera.ui.main.widget.sticky.StickyHeaderAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 读取手机文件列表
 *
 */

public class AlbumImportFragment extends BaseTrackFragment implements AdapterView.OnItemClickListener {

    private StickyGridHeadersGridView photoGrid;
    private LinearLayout loadingView;
    private TextView progressText;
    private RelativeLayout emptyView;
    /**
     * Created lazily by refreshGrid on the first successful load, so it stays null until then.
     */
    private MediaGridAdapter adapter;

    /**
     * Single backing list read by the adapter, item clicks, result handling and deletion; it is
     * replaced only in onLoadFinished and shrunk only in removeAt, both on the UI thread.
     */
    private List<LocalMediaInfo> mediaList = new ArrayList<>();
    private List<LocalMediaInfo> pendingList = new ArrayList<>();
    private CustomTitleBar titleBar;
    /**
     * Set by reloadIfVisible when an event arrives while the fragment is not visible, so onResume
     * can run the deferred reload.
     */
    private boolean updateImmediately;
    /**
     * Request code for the detail activity; onActivityResult only acts on results carrying this
     * code.
     */
    private static final int RESULT_IMPORT = 130;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_import, container, false);
        // Registered here and unregistered in onDestroyView, so events are received only while the
        // view exists.
        EventBus.getDefault().register(this);
        initView(rootView);
        // The views must be bound first, because a load immediately calls showLoading and later
        // touches the grid.
        checkPermissionAndLoadAlbum();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches up on a reload that onEvent deferred while the fragment was hidden.
        if(updateImmediately && getUserVisibleHint()){
            checkPermissionAndLoadAlbum();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void initView(View rootView) {
        titleBar = (CustomTitleBar) rootView.findViewById(R.id.titleBar);
        photoGrid = (StickyGridHeadersGridView) rootView.findViewById(R.id.gvPhotoList);
        loadingView = (LinearLayout) rootView.findViewById(R.id.llLoading);
        progressText = (TextView) rootView.findViewById(R.id.tvProgress);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.rlEmpty);
        // The grid uses three columns, which must match columnNumber in
        // MediaGridAdapter.computeItemSize or the items will not fill a row.
        photoGrid.setAreHeadersSticky(true);
        photoGrid.setOnItemClickListener(this);
        photoGrid.setNumColumns(3);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {
            }
        });
    }

    /**
     * 检测权限，如果有权限读取相册中的数据，再加载，否则申请权限
     */
    @PermissionRequest(requestCode = 123)
    private void checkPermissionAndLoadAlbum() {
        // Loading starts only when write storage permission is held; otherwise the request uses
        // code 123, the same code as this method's annotation and the settings dialog.
        if (EasyPermissions.hasPermissions(getContext(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            loadMediaInBackground();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage),
                    123, "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    /**
     * 加载后台数据
     */
    private void loadMediaInBackground() {
        new AsyncTask<Void, Void, Void>() {
            // Each load fills its own list, so parallel loads do not share one.
            private final List<LocalMediaInfo> pendingList = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, so the loading view is visible
                // while MediaStore is queried.
                showLoading(R.string.album_first_loading);
            }

            @Override
            protected Void doInBackground(Void... params) {
                loadMediaList(params);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLoadFinished(aVoid);
            }

            /**
             * 后台加载数据
             * @param params
             */
            protected void loadMediaList(Void... params) {
                // Videos are gathered before images; because Collections.sort is stable, a video
                // and an image with equal dateAdded keep that order after sorting.
                List<MediaInfoUtil.FileInfo> fileInfos = new ArrayList<>();
                //获取所有视频文件信息
                fileInfos.addAll(MediaInfoUtil.listVideosExcludingPathPrefix(getContext(), StoragePaths.dcimDir));
                //获取所有图片文件信息
                fileInfos.addAll(MediaInfoUtil.listImagesExcludingPathPrefix(getContext(), StoragePaths.dcimDir));
                for (MediaInfoUtil.FileInfo fileInfo : fileInfos) {
                    LocalMediaInfo mediainfo = toLocalMediaInfo(fileInfo);
                    // 如果-1 视频或图片存在, 过滤
                    if (mediainfo.mediaType == -1) {
                        continue;
                    }
                    // Only entries not already present in the DCIM folder reach the task's list;
                    // everything else was marked -1 by toLocalMediaInfo.
                    pendingList.add(mediainfo);
                }
                //排序
                sortPending();
            }

            /**
             * 排序
             */
            private void sortPending() {
                // Sorts newest first, with null entries placed last.
                Collections.sort(pendingList, new Comparator<LocalMediaInfo>() {
                    @Override
                    public int compare(LocalMediaInfo obj1, LocalMediaInfo obj2) {
                        return compareByTime(obj1, obj2);
                    }

                    public int compareByTime(LocalMediaInfo obj1, LocalMediaInfo obj2) {
                        if (obj1 == null) {
                            return 1;
                        }
                        if (obj2 == null) {
                            return -1;
                        }

                        // dateAdded is in milliseconds, so the difference is turned into seconds
                        // before the int cast; for example obj1 at 100000 and obj2 at 160000 give
                        // 60, a positive result that puts obj2 before obj1.
                        return (int) ((obj2.dateAdded - obj1.dateAdded) / 1000L);
                    }
                });
            }

            /**
             * 加载完成，更新UI
             * @param aVoid
             */
            protected void onLoadFinished(Void aVoid) {
                // Skips touching views if the activity is finishing, since the load can end after
                // the screen is gone.
                if (!BaseActivity.isActivityFinishing(getActivity())) {
                    loadingView.setVisibility(View.GONE);
                    mediaList.clear();
                    // Copies the task's private list into mediaList on the UI thread, then clears
                    // it, so the adapter never sees a partly filled list.
                    mediaList.addAll(pendingList);
                    pendingList.clear();

                    boolean isEmpty = mediaList.isEmpty();
                    updateEmptyState(isEmpty);
                    refreshGrid();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 将媒体播放信息对象转换
     *
     * @param file
     * @return LocalMediaInfo
     */
    private LocalMediaInfo toLocalMediaInfo(MediaInfoUtil.FileInfo file) {
        LocalMediaInfo mediainfo = new LocalMediaInfo();
        mediainfo.displayName = file.displayName;
        mediainfo.filePath = file.path;
        // The type comes from the file name; elsewhere 0 is handled as a video and any other value
        // as an image.
        mediainfo.mediaType = LocalMediaInfo.typeOfFileName(file.displayName);
        // MediaStore reports dateAdded in seconds, so it is scaled to milliseconds here; the
        // comparator and date formatting rely on that unit.
        mediainfo.dateAdded = file.dateAdded * 1000L;

        // mediaId carries the MediaStore row id. getView appends it to
        // the content Uri for thumbnails, and the DCIM existence check uses it as the name suffix.
        mediainfo.mediaId = file.id;
        mediainfo.size = file.size;
        // Stored divided by 1000; this is the value getView passes to TimeUtil.formatDuration.
        mediainfo.duration = file.duration / 1000;
        mediainfo.dimensions[0] = file.width;
        mediainfo.dimensions[1] = file.height;

        // Items added on the same day share this value, and getHeaderId returns it, so each day
        // gets one sticky header.
        mediainfo.dateModified = TimeUtil.getStartOfDay(mediainfo.dateAdded);

        // Every dot in the name is replaced, so IMG.jpg with id 42 becomes IMG_42.jpg, and a.b.jpg
        // becomes a_42.b_42.jpg.
        String newPath = mediainfo.displayName.replace(".", "_" + mediainfo.mediaId + ".");

        // 判断DCIM目录是否已经存在
        File newFile = new File(StoragePaths.dcimDir + newPath);
        // The name is appended to dcimDir as is, with no separator added; if such a file exists
        // the entry is marked -1 so loadMediaList drops it.
        if (newFile.exists()) {
            mediainfo.mediaType = -1;
        }

        return mediainfo;
    }

    /**
     * 显示加载数据的视图
     *
     * @param resourceId 字符串的id
     */
    private void showLoading(int resourceId) {
        progressText.setText(resourceId);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新表格
     */
    private void refreshGrid() {
        // Every later call only notifies the adapter, which always reads the current mediaList.
        if (adapter == null) {
            adapter = new MediaGridAdapter(getContext());
            photoGrid.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 权限回调，如果所有权限都永久被拒绝，展示对话框，让用户手动进入应用系统设置
     *
     * @param requestCode 请求码
     * @param perms       权限集合
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // The settings dialog appears only when a denial is permanent; a plain denial leaves the
        // screen unloaded until the next attempt.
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

    /**
     * item点击事件
     *
     * @param parent   父布局
     * @param view     对应的view
     * @param position 对应的位置
     * @param id       id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Guards against header or stale positions, since the grid's positions index mediaList
        // directly.
        if (position < 0 || position >= mediaList.size())return;
        LocalMediaInfo localMediaInfo = mediaList.get(position);
        // goto to detail
        Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
        // The position is sent along so the detail screen can return it in onActivityResult for
        // deletion.
        intent.putExtra("media_position", position);
        intent.putExtra("extra_local", localMediaInfo);
        intent.putExtra("album_entrance", 1);
        startActivityForResult(intent, RESULT_IMPORT);
    }

    /**
     * 从详情activity返回时处理业务逻辑
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        数据传递
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1008 from the detail screen requests deletion of the item at the returned
        // position; the bounds check drops a missing or stale position.
        if (requestCode == RESULT_IMPORT && resultCode == 1008) {
            int position = data.getIntExtra("media_position", -1);
            if (position < 0 || position >= mediaList.size())return;
            removeAt(position);
        }
    }

    /**
     * 删除文件并更新ui
     *
     * @param position 对应列表的位置
     */
    private void removeAt(final int position) {
        // The file is deleted in the background and the list is updated only after the callback,
        // so the grid keeps the entry until the file is gone.
        deleteMediaFile(position, new LocalAlbumFragment.FinishCallback() {
            @Override
            public void onFinished() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback arrives on a worker thread, so the list is changed and the
                        // grid refreshed inside runOnUiThread.
                        mediaList.remove(position);

                        boolean isEmpty = mediaList.isEmpty();
                        updateEmptyState(isEmpty);
                        refreshGrid();
                    }
                });
            }
        });
    }

    /**
     * 检测文件夹是否为空
     *
     * @param isEmpty 是否为空
     */
    private void updateEmptyState(boolean isEmpty) {
        // The empty view and the grid are always shown in opposite states.
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            photoGrid.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            photoGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 删除文件
     *
     * @param position 位置
     * @param callback
     */
    private void deleteMediaFile(final int position, final LocalAlbumFragment.FinishCallback callback) {
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                // Reads mediaList off the UI thread by the index given, so the entry must still be
                // at that position when this runs.
                LocalMediaInfo mediaInfo = mediaList.get(position);
                // Type 0 removes the MediaStore video row; any other type removes an image row;
                // the file itself is then deleted in either case.
                if (mediaInfo.mediaType == 0) {
                    MediaInfoUtil.deleteVideoByPath(getActivity(), mediaInfo.filePath);
                } else {
                    MediaInfoUtil.deleteImageByPath(getActivity(), mediaInfo.filePath);
                }
                new File(mediaInfo.filePath).delete();

                // Called after both deletions whether or not they succeeded, since neither result
                // is checked.
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    @Subscribe
    public void onEvent(AlbumEventExtra eventExtra) {
        // An event whose position equals this fragment's hashCode came from this same instance, so
        // it is ignored to avoid reloading itself.
        if (eventExtra.position == hashCode()) {
            AppLogger.logDebug("Import: It's my event and discard");
            return;
        }

        //重新加载文件列表
        if (!TextUtils.isEmpty(eventExtra.text)) {
            AppLogger.logDebug("Import: It's edit result");
            // A non-empty text is treated as the path of an edited file; its metadata is applied
            // and it is scanned before the reload, so the MediaStore query can see it.
            MediaInfoUtil.applyPanoramaMetadataFromFile(eventExtra.text);

            // media scanner scan this file
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(eventExtra.text);
            // The MIME type is derived from the path's extension; it can be null for an unknown
            // extension.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            String[] paths = {eventExtra.text};
            String[] mimeTypes = {mimeType};

            // The reload waits for the scan callback; that callback may arrive off the UI thread,
            // which is why reloadIfVisible posts to it.
            MediaScannerConnection.scanFile(getContext(), paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String s, Uri uri) {
                    reloadIfVisible();
                }
            });
        } else {
            reloadIfVisible();
        }
    }

    private void reloadIfVisible() {
        AppLogger.logDebug("Import: It's other's event and handle");
        // EventBus delivers on the posting thread by default, so a visible reload is posted to the
        // UI thread; a hidden fragment only sets the flag for onResume.
        if (!getUserVisibleHint()) {
            updateImmediately = true;
        } else {
            // reload list
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPermissionAndLoadAlbum();
                }
            });
        }
    }

    /**
     * 表格的适配器，需要实现StickyHeaderAdapter接口，提供每个item的辅助信息
     */
    private class MediaGridAdapter extends LayoutBaseAdapter implements ThumbnailCache.ThumbLoadListener, StickyHeaderAdapter {

        /**
         * Width and height in pixels of each square cell, fixed when the adapter is created.
         */
        private int itemSize;

        public MediaGridAdapter(Context context) {
            this(R.layout.album_media_item, context);
        }

        private MediaGridAdapter(int layoutId, Context context) {
            super(layoutId);
            computeItemSize(context);
        }

        /**
         * 计算表格item的大小
         *
         * @param context 上下文对象
         */
        private void computeItemSize(Context context) {
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            final Resources res = AlbumImportFragment.this.getResources();
            final int horizontalSpacing = res.getDimensionPixelSize(R.dimen.album_divide_space);
            final int columnNumber = 3;
            // Splits the screen width among three columns after removing two gaps; for example a
            // width of 1080 and a spacing of 6 give (1080 - 12) / 3 = 356.
            itemSize = (screenWidth - (horizontalSpacing * (columnNumber - 1))) / columnNumber;
        }

        @Override
        public int getCount() {
            return mediaList.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View rootView;
            // A recycled view is reused only if its tag is a ViewHolder; otherwise a new cell is
            // inflated and sized to itemSize.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                viewHolder = (ViewHolder) convertView.getTag();
                rootView = viewHolder.getRootView();
            } else {
                final Context context = parent.getContext();
                rootView = LayoutInflater.from(context).inflate(layoutId, null);
                viewHolder = new ViewHolder(rootView);
                AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(itemSize, itemSize);
                viewHolder.getRootView().setLayoutParams(itemParams);
                rootView.setTag(viewHolder);
            }

            //展示图片或视频
            LocalMediaInfo mediaInfo = mediaList.get(position);
            TextView duration = (TextView) viewHolder.findView(R.id.video_duration);
            ImageView thumbnail = (ImageView) viewHolder.findView(R.id.ivMediaThumbnail);
            duration.setVisibility(View.GONE);

            // Tags the image with the item's key so onThumbLoaded can tell whether this view still
            // shows the same item when the thumbnail arrives.
            thumbnail.setTag(R.integer.camera_imageview_key, mediaInfo.getKey());
            // Videos show their duration and fall back to a video placeholder; other types hide it
            // and use a photo placeholder.
            if (mediaInfo.mediaType == 0) {
                duration.setText(TimeUtil.formatDuration(mediaInfo.duration));
                duration.setVisibility(View.VISIBLE);

                final Uri contentUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaInfo.mediaId));
                // The thumbnail source is the MediaStore content Uri built from mediaId, and this
                // adapter receives the result in onThumbLoaded.
                ThumbnailCache.loadThumbnail(mediaInfo.getKey(), contentUri.toString(), thumbnail, R.drawable.album_list_video, true, this);
            } else {
                final Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaInfo.mediaId));
                ThumbnailCache.loadThumbnail(mediaInfo.getKey(), contentUri.toString(), thumbnail, R.drawable.album_list_photo, true, this);
            }

            return rootView;
        }

        @Override
        public long getHeaderId(int position) {
            // Returns the start-of-day value so items from the same day share a header, or 0 when
            // the position is out of range.
            if (mediaList != null && mediaList.size() > position)
                return mediaList.get(position).dateModified;
            return 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String headerTitle = "";
            // A new header view is inflated only when none is offered for reuse, and its holder is
            // kept in the tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(AlbumImportFragment.this.getContext()).inflate(R.layout.album_item_header, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LocalMediaInfo mediainfo = mediaList.get(position);
            // The title stays empty unless a positive day value exists; the date shown is
            // formatted from dateAdded.
            if (mediainfo.dateModified > 0) {
                headerTitle = TimeUtil.formatDate(AlbumImportFragment.this.getContext(), mediainfo.dateAdded);
                holder.findTextView(R.id.albumTitle).setGravity(Gravity.CENTER_VERTICAL);
            }
            holder.findTextView(R.id.albumTitle).setText(headerTitle);

            return convertView;
        }

        /**
         * 加载完成缓存图片时回调
         *
         * @param thumbnail 生成的缩略图bitmap对象
         * @param key       key
         * @param path      图片地址
         * @param imageView 图片控件
         */
        @Override
        public void onThumbLoaded(final Bitmap thumbnail, final long key, String path, final ImageView imageView) {
            // Drops the result if the bitmap is null, the activity is finishing, or the view's tag
            // no longer equals the key, meaning it was recycled for another item.
            if (thumbnail != null && !BaseActivity.isActivityFinishing(getActivity()) && imageView != null
                    && imageView.getTag(R.integer.camera_imageview_key).equals(key)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the thumbnail through PicEditHelper.getPlanetEffect; both callbacks
                        // check the activity again and set the image on the UI thread.
                        PicEditHelper.getPlanetEffect(AlbumImportFragment.this.getContext(), thumbnail, new PicEditHelper.IGetPlanetListener() {
                            @Override
                            public void onSuccess(final Bitmap transform) {
                                AppLogger.appendToLogFile("debug_file", "local load thumbnail complete and transform planet fail.");
                                if (BaseActivity.isActivityFinishing(getActivity())) {
                                    AppLogger.appendToLogFile("debug_file", "local load thumbnail planet complete but activity destroyed.");
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null result from onSuccess falls back to the
                                        // untransformed thumbnail, just as onFail does.
                                        if (transform == null) {
                                            imageView.setImageBitmap(thumbnail);
                                        } else {
                                            imageView.setImageBitmap(transform);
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
                                        imageView.setImageBitmap(thumbnail);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }
}

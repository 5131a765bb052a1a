/*
 * Lists shared media items as full-width images sized from each item's aspect ratio, with memo
 * text, a play icon for odd media types and an operation button. Tapping the image opens the album
 * detail screen, and the operation button opens a bottom dialog offering share or delete. Delete
 * asks for confirmation and sends a request. On success it removes the model from the adapter's
 * list, clears its local download record on a background executor and posts an event with its
 * media id. Sharing goes through one lazily created helper, which release cancels and drops.
 */
package com.briralin.camera.ui.community.adapter;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.priberex.common.imageloader.ImageLoader;
import com.briralin.camera.R;
import com.briralin.camera.common.cache2.AlbumDownloadStore;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.data.Payload;
import com.briralin.camera.common.community.errors.ShareErrorMessages;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.CommonUtils;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.album.activity.AlbumDetailActivity;
import com.briralin.camera.ui.album.share.AlbumShareHelper;
import com.briralin.camera.ui.main.widget.fragment.CustomBottomDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyShareListAdapter extends RecyclerView.Adapter {
    /**
     * Holds the adapter's fully qualified class name.
     */
    public static final String TAG = MyShareListAdapter.class.getName();
    private Activity activity;
    private View headerView = null;
    private int mode;
    private boolean isEditable;
    /**
     * Read once when the adapter is built; it is each image's width and the base for its height,
     * so a later change in screen width is not picked up.
     */
    private int screenWidth;

    private List<CommunityModel> models;
    MyShareViewHolder lastHolder;
    String lastImageUrl;
    /**
     * Created on the first share request and reused for later ones until release clears it.
     */
    private AlbumShareHelper shareManager;

    public MyShareListAdapter(Activity activity, int mode, boolean isEditable) {
        super();
        this.activity = activity;
        this.mode = mode;
        this.isEditable = isEditable;
        initScreenWidth();
    }

    private void initScreenWidth() {
        screenWidth = DisplayUtils.getScreenWidth(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MyShareViewHolder)holder, position);

    }

    /**
     * With a header and view type 0 the header is wrapped; any other type inflates a list item,
     * left unattached because the RecyclerView attaches it.
     */
    public MyShareViewHolder createItemHolder(ViewGroup parent, int viewType){
        if((headerView != null) && (viewType == 0)) {
            return new MyShareViewHolder(headerView);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_home_community_list_item, parent, false);
        lastHolder = new MyShareViewHolder(view);
        return lastHolder;
    }

    public void bindItem(final MyShareViewHolder holder, int position) {
        // Header rows are left unbound.
        if(getItemViewType(position) == 0){
            return;
        }
        // The data index comes from the holder's layout position, shifted by one when a header
        // exists, and the holder also keeps the model it shows.
        final int dataPosition = getDataPosition(holder);
        final CommunityModel model = models.get(dataPosition);
        holder.bindModel(model);

        if(holder instanceof MyShareViewHolder){

            lastImageUrl = model.getThumbnailUrl();
            // These params only carry the computed size; their width and height are copied into
            // the image's existing params, so the params type chosen by the item layout is kept.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    screenWidth, computeItemHeight(model.getWidth(), model.getHeight()));
            ViewGroup.LayoutParams imageParams = holder.imageView.getLayoutParams();
            imageParams.width = lp.width;
            imageParams.height = lp.height;
            holder.imageView.setLayoutParams(imageParams);
            // Clearing to transparent first keeps a recycled holder from showing the previous
            // row's picture while the new one loads; the loader is given the same size as the
            // view.
            holder.imageView.setImageResource(R.color.transparent);
            ImageLoader.display(activity, lastImageUrl, holder.imageView,
                                R.color.transparent, ImageLoader.ImageLoadOptions
                                        .create().setSize(lp.width, lp.height));

            // Odd media types, such as 1 or 3, show the play icon; even ones hide it.
            if (model.getMediaType() % 2 == 1) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            holder.contentText.setText(model.getMediaMemo());
            holder.operationButton.setVisibility(View.VISIBLE);

            // The listener captures this bind's holder, model and data index, and the next bind of
            // the same holder replaces it.
            holder.operationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model bound here is the one a delete removes.
                    showItemActionsDialog(holder, model, dataPosition);
                }
            });

            // The image accepts plain clicks and focus but not long clicks.
            holder.imageView.setClickable(true);
            holder.imageView.setFocusable(true);
            holder.imageView.setLongClickable(false);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen receives the model and entrance code 5, and the event is
                    // logged after the activity is started.
                    Intent intent = new Intent(activity, AlbumDetailActivity.class);
                    intent.putExtra("extra_model", model);
                    intent.putExtra("album_entrance", 5);
                    activity.startActivity(intent);
                    StatisticsFacade.onResult(activity.getApplicationContext(), "MyShareEvent", "watchItem");
                }
            });
        }
    }

    /**
     * Builds a bottom dialog with share on the left and delete on the right. Each callback
     * dismisses it with dismissAllowingStateLoss, which does not throw if the activity's state was
     * already saved. Delete opens the confirmation before dismissing this dialog.
     */
    private void showItemActionsDialog(final MyShareViewHolder holder, final CommunityModel model, final int position) {
        final Bundle args = new Bundle();
        args.putString("left_button", activity.getString(R.string.tvShare));
        args.putString("right_button", activity.getString(R.string.delete));
        final CustomBottomDialogFragment fragment = (CustomBottomDialogFragment) CustomBottomDialogFragment
                .instantiate(activity, CustomBottomDialogFragment.class.getName(), args);

        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                showDeleteDialog(holder, model, position);
                dialog.dismissAllowingStateLoss();
                StatisticsFacade.onResult(activity.getApplicationContext(), "MyShareEvent", "deleteItem");
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                shareItem(model);
                dialog.dismissAllowingStateLoss();
                StatisticsFacade.onResult(activity.getApplicationContext(), "MyShareEvent", "shareItem");
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }
        });
        fragment.showIn(activity);
    }

    private void showDeleteDialog(final MyShareViewHolder holder, final CommunityModel model, final int position) {
        // With no network connection only the no-network dialog appears, so no confirmation is
        // shown and nothing is deleted.
        if (!WifiUtils.hasAnyConnection(activity.getApplicationContext())) {
            CommonUtils.showNoNetworkDialog(activity, false);
        } else {
            final Bundle args = new Bundle();
            args.putString("message", activity.getString(R.string.delete_ensure));
            args.putString("right_button", activity.getString(R.string.prompt_photo_delete_button));
            final CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment
                    .instantiate(activity, CustomCenterDialogFragment.class.getName(), args);
            fragment.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onRightClick(DialogFragment dialog) {
                    // Confirming builds a new client and sends the delete by media id; the dialog
                    // is dismissed at once, without waiting for the response.
                    CommunityHttpClient communityHttpClient = new CommunityHttpClient();
                    communityHttpClient.deleteMedia(model.getMediaId(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            CommunityHttpClient.logSuccess("deleteMediaShare", statusCode, headers, response);
                            // The list may have changed since the dialog opened, so the deleted
                            // model itself is removed, not the position it was bound at.
                            if (models.remove(model)) {
                                // Database cleanup and the redraw run only when the model was
                                // still in the list, so a repeated success for the same model
                                // removes nothing more. Because the list is held by reference, the
                                // removal also changes the list passed to setModels.
                                deleteFromDatabase(model.getMediaId());
                                notifyDataSetChanged();
                            }
                            // Posted on every successful response, with the deleted model's id.
                            EventBus.getDefault().post(new Payload(model.getMediaId()));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            CommunityHttpClient.logFailure("deleteMediaShare", statusCode, headers, responseString, throwable);
                            ToastUtils.showToast(activity.getApplicationContext(), R.string.media_delete_failed);
                        }
                    });
                    dialog.dismissAllowingStateLoss();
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
            fragment.showIn(activity);
        }
    }

    /**
     * Sharing makes the same network check as delete before anything is created.
     */
    private void shareItem(CommunityModel model) {
        if (!WifiUtils.hasAnyConnection(activity.getApplicationContext())) {
            CommonUtils.showNoNetworkDialog(activity, false);
        } else {
            if (shareManager == null) {
                shareManager = new AlbumShareHelper(activity);
                // Of these callbacks only the status one acts: it turns the status code into a
                // message and shows it as a toast.
                shareManager.setListener(new AlbumShareHelper.ShareCallback() {
                    @Override
                    public void onShareCompleted() {

                    }

                    @Override
                    public void onShareStatus(int status) {
                        String msg = ShareErrorMessages.getErrorMessage(activity, status);
                        ToastUtils.showToast(activity, msg);
                    }

                    @Override
                    public void onSharePaused() {

                    }

                    @Override
                    public void onShareProgress(int progress) {

                    }
                });
            }
            shareManager.shareWithChooser(true, null, model);
        }
    }

    /**
     * Runs on a background executor, so the lookup and delete do not block the caller. The record
     * is found by the share URL built from the template with each "###" replaced by the media id.
     * It is deleted only if it exists and has a non-empty share URL.
     */
    private void deleteFromDatabase(final String mediaId) {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String shareUrl = WebUrls.getVrShareUrl().replace("###", mediaId);
                AlbumDownloadInfo downloadInfo = AlbumDownloadStore.getInstance().findByUrl(shareUrl);
                if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getShareUrl())) {
                    AlbumDownloadStore.getInstance().deleteById(downloadInfo.getKey());
                }
            }
        });
    }

    /**
     * Keeps the given list itself, which later deletes modify, and redraws every row.
     */
    public void setModels(List<CommunityModel> models){
        this.models = models;
        notifyDataSetChanged();
    }

    /**
     * With a header, layout position 4 maps to data index 3; without one the position is used as
     * is.
     */
    public int getDataPosition(MyShareViewHolder holder) {
        int position = holder.getLayoutPosition();
        return (headerView != null) ? position - 1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 with a header set is type 0; every other row is type 1.
        return (headerView != null && position == 0) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows; otherwise the count is the list size.
        return (models == null) ? 0 : models.size();
    }

    public class MyShareViewHolder extends RecyclerView.ViewHolder {

        public TextView contentText;
        public ImageView imageView;
        public ImageView playIcon;
        public ImageView operationButton;
        /**
         * Set by bindModel on each bind, so it always holds the model this holder currently shows.
         */
        public CommunityModel model;

        public MyShareViewHolder(View itemView) {
            super(itemView);
            // Child views are looked up only for non-header views; the header's holder keeps null
            // fields.
            if (itemView != headerView) {
                imageView = (ImageView) itemView.findViewById(R.id.ivShowImage);
                playIcon = (ImageView) itemView.findViewById(R.id.ivPlayIcon);
                operationButton = (ImageView) itemView.findViewById(R.id.operation);
                contentText = (TextView) itemView.findViewById(R.id.tvContent);
            }
        }

        public void bindModel(CommunityModel model) {
            this.model = model;
        }
    }
    /**
     * compute image height by image width and height
     */
    private int computeItemHeight(int origWidth, int origHeight) {
        // Either dimension at zero falls back to a 16:9 height: a 1080 width gives 607.
        if ((origWidth == 0) || (origHeight == 0)) {
            return screenWidth * 9 / 16;
        }

        // The height-to-width ratio uses integer division, so it keeps two decimals and cuts off
        // the rest: 1080 by 1920 gives 56 and then 0.56.
        double r = (double) (Math.round(origHeight * 100 / origWidth)) / 100;
        int itemHeight;
        // Ratios above 1.33 cap the height at 4:3 of the screen width (1440 for a 1080 width),
        // ratios below 0.56 floor it at 16:9, and ratios in between scale directly: 0.56 with a
        // 1080 width gives 604.
        if (r > 1.33) {
            itemHeight = screenWidth * 4 / 3;
        } else if (r < 0.56) {
            itemHeight = screenWidth * 9 / 16;
        } else {
            itemHeight = (int) (r * screenWidth);
        }
        return itemHeight;
    }
    /**
     * Cancels any running share task and drops the helper, so the next share builds a new one.
     */
    public void release() {
        if (shareManager != null) {
            shareManager.cancelShareTask();
            shareManager = null;
        }
    }
}

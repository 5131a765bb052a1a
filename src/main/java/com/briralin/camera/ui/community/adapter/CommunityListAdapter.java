/*
 * Shows community items in a RecyclerView, each with memo text, a thumbnail, a play icon for odd
 * media types and a divider. The list given to setModels drives the row count and every bind. When
 * a header view is present, row 0 uses view type 0 and wraps that header, and data indexes shift
 * down by one. Tapping a row logs an event and opens the album detail screen with that row's
 * model.
 */
package com.briralin.camera.ui.community.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.priberex.common.imageloader.ImageLoader;
import com.briralin.camera.R;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.ui.album.activity.AlbumDetailActivity;

import java.util.List;

public class CommunityListAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private View headerView = null;

    private List<CommunityModel> models;
    /**
     * Hold the most recently created holder and the most recently bound thumbnail URL; each create
     * or bind overwrites them.
     */
    CommunityViewHolder lastHolder;
    String lastImageUrl;

    public CommunityListAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CommunityViewHolder)holder, position);

    }

    /**
     * The inflated item view is not attached to the parent here, since the RecyclerView attaches
     * it itself.
     */
    public CommunityViewHolder createItemHolder(ViewGroup parent, int viewType){
        if((headerView != null) && (viewType == 0)) {
            return new CommunityViewHolder(headerView);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_home_community_list_item, parent, false);
        lastHolder = new CommunityViewHolder(view);
        return lastHolder;
    }

    public void bindItem(CommunityViewHolder holder, int position) {
        // Header rows carry no model and get no binding.
        if(getItemViewType(position) == 0){
            return;
        }

        // The model index comes from the holder's layout position, not the position argument,
        // minus one when a header exists.
        final int dataPosition = getDataPosition(holder);
        final CommunityModel model = models.get(dataPosition);

        if(holder instanceof CommunityViewHolder){
            String contentText = model.getMediaMemo();
            holder.contentText.setText(contentText);

            lastImageUrl = model.getThumbnailUrl();
            ImageLoader.display(activity, lastImageUrl, holder.imageView, R.drawable.default_bg_white);

            // Odd media types show the play icon: 3 gives 1 and shows it, 2 gives 0 and hides it,
            // and a negative odd type gives -1 in Java and hides it.
            if (model.getMediaType() % 2 == 1) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }

            // Both visibility states are set on each bind because holders are recycled between
            // rows.
            if(position == 0){
                holder.dividerLine.setVisibility(View.GONE);
            }else{
                holder.dividerLine.setVisibility(View.VISIBLE);
            }
        }
        // A fresh listener is set on each bind, replacing the one left from the holder's previous
        // row and capturing this row's model; the detail screen gets the model and entrance code
        // 4.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsFacade.onResult(activity, "MainPageEvent", "watchCommunity");

                Intent intent = new Intent(activity, AlbumDetailActivity.class);
                intent.putExtra("extra_model", model);
                intent.putExtra("album_entrance", 4);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The list is kept by reference, not copied, and every row is redrawn.
     */
    public void setModels(List<CommunityModel> models){
        this.models = models;
        notifyDataSetChanged();
    }

    /**
     * With a header, layout position 3 maps to data index 2; without one the position is used as
     * is.
     */
    public int getDataPosition(CommunityViewHolder holder) {
        int position = holder.getLayoutPosition();
        return (headerView != null) ? position - 1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        return (headerView != null && position == 0) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows.
        return (models == null) ? 0 : models.size();
    }

    public class CommunityViewHolder extends RecyclerView.ViewHolder {
        public View dividerLine;

        public LinearLayout itemLayout;
        public ImageView imageView;
        public ImageView playIcon;
        public TextView contentText;

        public CommunityViewHolder(View itemView) {
            super(itemView);
            // Child views are looked up only for non-header views; for the header every field
            // stays null.
            if (itemView != headerView) {
                itemLayout = (LinearLayout) itemView.findViewById(R.id.item);
                contentText = (TextView) itemView.findViewById(R.id.tvContent);
                imageView = (ImageView) itemView.findViewById(R.id.ivShowImage);
                playIcon = (ImageView) itemView.findViewById(R.id.ivPlayIcon);
                dividerLine = itemView.findViewById(R.id.dividerLine);
            }
        }
    }

}

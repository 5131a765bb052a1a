/*
 * Shows the NONE type and the four MY filter types as RecyclerView items, each with a template
 * thumbnail, a name and colors taken from MagicFilterHelper. The adapter keeps one selectedIndex,
 * seeded from the MediaConfig filter type, and binding highlights the row at that index. A click
 * either reports a repeat tap, or moves the selection, rebinds the old and new rows and reports
 * the new type. onAttachedToRecyclerView must run before any click, because onClick scrolls the
 * RecyclerView stored there.
 */
package com.elvilin.videofilter.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvilin.videofilter.R;
import com.elvilin.videofilter.filter.helper.MagicFilterHelper;
import com.elvilin.videofilter.filter.helper.MagicFilterType;
import com.elvilin.videofilter.media.MediaConfig;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {//保存了所有的滤镜效果枚举类型
    /**
     * Only five of the nine types are offered; filters points at this same array, so indices found
     * in allFilters are valid in filters.
     */
    private final MagicFilterType[] allFilters = {MagicFilterType.NONE,
		 MagicFilterType.MY,MagicFilterType.MY1,MagicFilterType.MY2,MagicFilterType.MY3};
    private MagicFilterType[] filters = allFilters;//定义我们需要选取的相机滤镜效果列表

    private Context context;
    private RecyclerView recyclerView;
    private int selectedIndex = 0;

    private OnFilterSelectListener listener;

    public FilterAdapter(Context context) {
        this.context = context;
        // If the configured type is not in the list, for example HEART, selectedIndex stays 0 and
        // NONE is shown as selected; with MY2 it becomes 3.
        for (int i = 0; i < allFilters.length; i++) {
            if (allFilters[i] == MediaConfig.getInstance().getFilterType()) {
                selectedIndex = i;
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.libfilter_item_layout, parent, false);
        FilterViewHolder holder = new FilterViewHolder(view);
        holder.thumbImage = (ImageView) view.findViewById(R.id.filter_thumb_image);
        holder.nameText = (TextView) view.findViewById(R.id.filter_thumb_name);
        holder.rootLayout = (RelativeLayout) view.findViewById(R.id.filter_root);
		holder.background = (View) view.findViewById(R.id.filterbg);
        holder.backLayout = (RelativeLayout) view.findViewById(R.id.rlback);
        return holder;
    }

    @Override
    public int getItemCount() {
        return filters == null ? 0 : filters.length;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        // The position argument is not used; bind reads getAdapterPosition itself.
        holder.bind();
    }


    /**
     * ViewHolder
     */
    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView thumbImage;
        TextView nameText;
        RelativeLayout rootLayout;
        View background;
        RelativeLayout backLayout;

        public FilterViewHolder(View itemView) {
            super(itemView);
        }

        void bind() {
            int pos = getAdapterPosition();
            thumbImage.setImageResource(MagicFilterHelper.getTemplateRes(filters[pos]));
            nameText.setText(MagicFilterHelper.getNameRes(filters[pos]));
			//设置背景色
            nameText.setBackgroundColor(context.getResources()
                    .getColor(MagicFilterHelper.getBackgroundRes(filters[pos])));
			//是不是当前选中了的，如果当前选中了，我们加入边框即可


            if (pos == selectedIndex) {
                // Opaque ARGB color, used for both the selected name text and the back layout
                // around it.
                nameText.setTextColor(0xFFFFCC00);
                backLayout.setBackgroundColor(0xFFFFCC00);
            } else {
                backLayout.setBackgroundColor(context.getResources()
                        .getColor(MagicFilterHelper.getBackgroundRes(filters[pos])));
                nameText.setTextColor(0xFFFFFFFF);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            recyclerView.smoothScrollToPosition(getAdapterPosition());
            int position = getAdapterPosition();
            // A second tap on the selected item only reports the index and triggers no rebind.
            if (selectedIndex == position) {
                if (listener != null) {
                    listener.onIndexSelected(position);
                }
            } else {
                // Example: the selection is at 0 and row 2 is tapped. old is 0, rows 0 and 2
                // rebind so the highlight moves, and then the listener receives filters[2], which
                // is MY1.
                int old = selectedIndex;
                selectedIndex = position;
                notifyItemChanged(old);
                notifyItemChanged(position);
                if (listener != null) {
                    listener.onFilterSelected(filters[position]);
                }
            }

        }

    }


    /**
     * onFilterSelected fires when the selection changes; onIndexSelected fires when the already
     * selected item is tapped again.
     */
    public interface OnFilterSelectListener {
		
        void onFilterSelected(MagicFilterType filterType);
        void onIndexSelected(int index);
    }

    public void setOnFilterSelectListener(OnFilterSelectListener listener) {
    	//当前的listener，实现了2个接口的方法，当用户选择和触发的时候自动完成回调
        this.listener = listener;
    }

}

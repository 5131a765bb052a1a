/*
 * Base for lists that use one item layout. onCreateViewHolder inflates that layout, and
 * onBindViewHolder wires the item click and then hands the holder to the subclass's
 * onBindViewData. The ViewHolder looks each view up by id once and caches it. Subclasses still
 * supply getItemCount.
 */
package com.pd.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * RecyclerView adapter over one item layout: subclasses bind by view id through the ViewHolder,
 * a click on an item goes to the OnItemClickListener with its position.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final int layoutResId;
    private OnItemClickListener itemClickListener;

    public BaseRecyclerAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public abstract void onBindViewData(ViewHolder holder, int position);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The click listener is set again on every bind. The listener field and the position are
        // read at click time, so a listener set later still applies and a moved item reports its
        // current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the item was removed or the list is being laid out again, so
                // the click is dropped.
                if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(v, pos);
                }
            }
        });
        onBindViewData(holder, position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Maps view id to view; it is filled on first lookup and reused across binds of this
         * holder.
         */
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public View getView(int id) {
            View view = views.get(id);
            // A null lookup is stored, but the check cannot tell it from a miss, so it is searched
            // again on the next call.
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }

        public ImageView getImageView(int id) {
            // The typed getters only cast; an id that belongs to another view type throws
            // ClassCastException.
            return (ImageView) getView(id);
        }

        public TextView getTextView(int id) {
            return (TextView) getView(id);
        }

        public RelativeLayout getRelativeLayout(int id) {
            return (RelativeLayout) getView(id);
        }
    }
}

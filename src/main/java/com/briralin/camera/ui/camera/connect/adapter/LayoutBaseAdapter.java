package com.briralin.camera.ui.camera.connect.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 类描述：BaseAdapter封装，通过此类可以更方便迅速地编写adapter，
 * 只需要一个layout文件以及数据源即可。
 */
public class LayoutBaseAdapter extends BaseAdapter {

    /**
     * Item layout resource id; subclasses inflate it when they create a row.
     */
    protected int layoutId;

    /**
     * Instantiates a new adapter
     *
     * @param layoutId layout resource id of a list item
     */
    public LayoutBaseAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Subclasses override these methods to supply their data
     */
    @Override
    public int getCount() {
        // The base adapter reports no rows, so getView is never asked for a position unless a
        // subclass overrides getCount.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    /**
     * Caches the child views of an item's root view
     */
    public static final class ViewHolder {
        private SparseArray<View> views;
        private View rootView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findView(int viewId) {
            // Unchecked cast: the type the caller expects must match the view's real class, or a
            // ClassCastException is thrown at the call site.
            return (V) findCachedView(viewId);
        }

        /**
         * find TextView
         * @param viewId  view id
         * @return TextView type
         */
        public TextView findTextView(int viewId){
            return findView(viewId);
        }

        /**
         * find RelativeLayout
         * @param viewId  view id
         * @return RelativeLayout type
         */
        public RelativeLayout findRelativeLayout(int viewId){
            return findView(viewId);
        }

        /**
         * Each id is looked up once per root view and later calls return the cached child. An id
         * that is not found caches null, so it is looked up again on the next call.
         */
        private View findCachedView(int viewId) {
            if (views == null) {
                views = new SparseArray<View>();
            }

            View childView = views.get(viewId);
            if (childView == null) {
                childView = rootView.findViewById(viewId);
                views.put(viewId, childView);
            }

            return childView;
        }

        public View getRootView() {
            return rootView;
        }
    }
}

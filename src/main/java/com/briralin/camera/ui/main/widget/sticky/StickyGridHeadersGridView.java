/*
 * Wraps a StickyHeaderAdapter in SectionAdapter, which flattens it into grid cells of three kinds.
 * A section starts with a header cell plus invisible fillers so the header takes a whole row, then
 * comes the section's items, then fillers that complete its last row. kinds and refs are parallel
 * lists that map each grid position to its kind and to a position in the caller's adapter;
 * getItemPosition and the click wrappers translate through them. dispatchDraw paints the first
 * visible section's header over the top of the grid, pushed up by the next header as it scrolls
 * in. The flat layout is rebuilt when the column count changes or the inner adapter reports a
 * change.
 */
package com.briralin.camera.ui.main.widget.sticky;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that puts a full-width header row before each section of a StickyHeaderAdapter and,
 * when sticky, keeps the current section's header drawn at the top. Click listeners get the
 * position in the caller's adapter; header rows are not clickable.
 */
public class StickyGridHeadersGridView extends GridView {

    /**
     * Cell kinds stored in SectionAdapter.kinds.
     */
    private static final int ITEM = 0;
    private static final int HEADER = 1;
    private static final int FILLER = 2;

    private boolean areHeadersSticky = true;
    /**
     * Column count that SectionAdapter uses to align sections to rows; setNumColumns clamps it to
     * at least 1, so a negative value such as auto-fit counts as one column here.
     */
    private int numColumns;
    private SectionAdapter sectionAdapter;
    /**
     * Header view reused across dispatchDraw calls as the convertView passed to getHeaderView.
     */
    private View stickyHeader;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // a header cell draws across the whole row, beyond its own column
        setClipChildren(false);
    }

    public void setAreHeadersSticky(boolean sticky) {
        areHeadersSticky = sticky;
        invalidate();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = Math.max(1, numColumns);
        if (sectionAdapter != null) {
            sectionAdapter.rebuild();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Stops the old wrapper from receiving the previous adapter's changes before it is
        // dropped.
        if (sectionAdapter != null) {
            sectionAdapter.inner.unregisterDataSetObserver(sectionAdapter.observer);
            sectionAdapter = null;
        }
        // Other adapters go to GridView unchanged, and getItemPosition then returns grid positions
        // as they are.
        if (adapter instanceof StickyHeaderAdapter) {
            sectionAdapter = new SectionAdapter((StickyHeaderAdapter) adapter);
            adapter = sectionAdapter;
        }
        super.setAdapter(adapter);
    }

    /** Position in the caller's adapter of the grid position, or -1 for a header or filler cell. */
    public int getItemPosition(int gridPosition) {
        if (sectionAdapter == null) {
            return gridPosition;
        }
        // With 3 columns and sections of 2 items and 1 item, the kinds are H F F I I F H F F I F
        // F, so grid position 3 maps to item 0 and position 9 maps to item 2.
        return sectionAdapter.kinds.get(gridPosition) == ITEM ? sectionAdapter.refs.get(gridPosition) : -1;
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Taps on header and filler cells never reach the listener. Item taps arrive with the
        // caller's adapter position, and the id already comes from the inner adapter through
        // SectionAdapter.getItemId.
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int item = getItemPosition(position);
                if (item >= 0) {
                    listener.onItemClick(parent, view, item, id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int item = getItemPosition(position);
                // Returns false for header and filler cells, so the long press is not consumed.
                return item >= 0 && listener.onItemLongClick(parent, view, item, id);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after the children are drawn, so the sticky header covers the first row.
        if (!areHeadersSticky || sectionAdapter == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        View firstChild = getChildAt(0);
        // Skips the sticky header while a real header cell sits fully at the top, since that cell
        // already shows the right header.
        if (first >= sectionAdapter.getCount()
                || (sectionAdapter.kinds.get(first) == HEADER && firstChild.getTop() >= getPaddingTop())) {
            return;
        }
        // Every cell's ref lies in its own section (headers and fillers keep the header position
        // or the section start), so getHeaderView receives a position from the current section.
        stickyHeader = sectionAdapter.inner.getHeaderView(sectionAdapter.refs.get(first), stickyHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Measured and laid out here because this view is never added to the grid, only drawn onto
        // its canvas.
        stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = stickyHeader.getMeasuredHeight();
        stickyHeader.layout(0, 0, width, height);
        // the next section's header pushes the sticky one up
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            // Only a header below the top padding can push. With no padding and a 50-pixel sticky
            // header, a next header at 80 leaves top at 0, while one at 40 gives -10 and slides
            // the sticky header partly off the top.
            if (sectionAdapter.kinds.get(first + i) == HEADER && getChildAt(i).getTop() > getPaddingTop()) {
                top = Math.min(top, getChildAt(i).getTop() - height);
                break;
            }
        }
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), top);
        stickyHeader.draw(canvas);
        canvas.restoreToCount(save);
    }

    /** Header cell: lays its header view out over the grid's full width. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
        }

        /**
         * Measures the header at the grid's full inner width, while the cell keeps its column's
         * width and takes the header's height; the overflow stays visible because child clipping
         * is off.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View header = getChildAt(0);
            int width = StickyGridHeadersGridView.this.getWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
                    - StickyGridHeadersGridView.this.getPaddingRight();
            header.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View header = getChildAt(0);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
    }

    /** The caller's adapter with header and filler cells laid in so each section starts a row. */
    private class SectionAdapter extends BaseAdapter {
        final StickyHeaderAdapter inner;
        /**
         * kinds and refs only grow together in add, so one index addresses both lists.
         */
        final List<Integer> kinds = new ArrayList<>();
        final List<Integer> refs = new ArrayList<>();
        /**
         * Any change in the inner adapter rebuilds the whole layout and then notifies the grid.
         */
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }

            @Override
            public void onInvalidated() {
                rebuild();
            }
        };

        SectionAdapter(StickyHeaderAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(observer);
            build();
        }

        private void add(int kind, int ref) {
            kinds.add(kind);
            refs.add(ref);
        }

        private void build() {
            kinds.clear();
            refs.clear();
            int count = inner.getCount();
            // p advances only in the item loop; each pass of the outer loop handles one run of
            // equal header ids.
            for (int p = 0; p < count; ) {
                long id = inner.getHeaderId(p);
                add(HEADER, p);
                for (int c = 1; c < numColumns; c++) {
                    add(FILLER, p);
                }
                int start = p;
                while (p < count && inner.getHeaderId(p) == id) {
                    add(ITEM, p++);
                }
                // Pads the section's last row: 5 items in 3 columns leave 5 % 3 = 2, so c runs
                // from 2 to 2 and adds one filler. A full last row gives 0 and adds none.
                for (int c = (p - start) % numColumns; c != 0 && c < numColumns; c++) {
                    add(FILLER, start);
                }
            }
        }

        void rebuild() {
            build();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return kinds.size();
        }

        @Override
        public Object getItem(int position) {
            return kinds.get(position) == ITEM ? inner.getItem(refs.get(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            return kinds.get(position) == ITEM ? inner.getItemId(refs.get(position)) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return kinds.get(position) == ITEM && inner.isEnabled(refs.get(position));
        }

        @Override
        public int getViewTypeCount() {
            // Adds two view types after the inner adapter's own: one for header cells and one for
            // fillers.
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int kind = kinds.get(position);
            if (kind == ITEM) {
                return inner.getItemViewType(refs.get(position));
            }
            return inner.getViewTypeCount() + (kind == HEADER ? 0 : 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int kind = kinds.get(position);
            int ref = refs.get(position);
            if (kind == ITEM) {
                return inner.getView(ref, convertView, parent);
            }
            if (kind == FILLER) {
                // The view type keeps fillers apart from other cells, so any convertView here was
                // a filler and is reused as it is.
                View filler = convertView != null ? convertView : new View(getContext());
                filler.setVisibility(INVISIBLE);
                return filler;
            }
            // Reuses the cell and passes its old header to getHeaderView; the header is swapped
            // only when the adapter returns a different view.
            HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView : new HeaderCell(getContext());
            View old = cell.getChildAt(0);
            View header = inner.getHeaderView(ref, old, cell);
            if (header != old) {
                cell.removeAllViews();
                cell.addView(header);
            }
            return cell;
        }
    }
}

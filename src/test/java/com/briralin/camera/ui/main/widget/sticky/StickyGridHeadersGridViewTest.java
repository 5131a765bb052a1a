/*
 * Checks how StickyGridHeadersGridView wraps a StickyHeaderAdapter. Consecutive items that share a
 * header id form a section. Each section begins with a full header row, and its last row is padded
 * with filler cells up to the column count. The wrapped adapter returned by getAdapter counts
 * these extra cells, and getItemPosition maps a grid position back to the original adapter
 * position. Item clicks are reported with that original position, while a click on a header cell
 * is not passed on.
 */
package com.briralin.camera.ui.main.widget.sticky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickyGridHeadersGridViewTest {

    /** Items with the header ids (days) of an album, as the album fragments give them. */
    private static class DayAdapter extends BaseAdapter implements StickyHeaderAdapter {
        /**
         * Header id of each item by position; equal adjacent values put those items in the same
         * section.
         */
        final long[] days;

        DayAdapter(long... days) {
            this.days = days;
        }

        public int getCount() { return days.length; }
        /**
         * Item and id are both the position, so reported click positions can be compared directly
         * with adapter indexes.
         */
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }
        /**
         * A new TextView is returned every time and convertView is ignored, which is enough for
         * counting and clicking.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }
        public long getHeaderId(int position) { return days[position]; }
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView header = new TextView(parent.getContext());
            header.setText("day " + days[position]);
            return header;
        }
    }

    @Test
    public void sectionsStartRowsUnderTheirHeaderAndClicksReportAdapterPositions() {
        StickyGridHeadersGridView grid = new StickyGridHeadersGridView(RuntimeEnvironment.getApplication(), null);
        // With three columns, every header occupies a full row of three cells.
        grid.setNumColumns(3);
        // Three items carry the first id and two the second, giving two sections.
        DayAdapter adapter = new DayAdapter(20261201, 20261201, 20261201, 20261215, 20261215);
        grid.setAdapter(adapter);
        final List<Integer> clicked = new ArrayList<>();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        });

        // header row, 3 items, header row, 2 items + 1 filler
        assertEquals(12, grid.getAdapter().getCount());
        // Header cells are disabled in the wrapped adapter, while grid position 3, the first real
        // item, is enabled.
        assertFalse(grid.getAdapter().isEnabled(0));
        assertTrue(grid.getAdapter().isEnabled(3));
        // Grid positions 6 to 8 are the second header row, so 9 is original item 3. Position 11 is
        // the filler that completes the 2-item row, which maps to -1.
        assertEquals(3, grid.getItemPosition(9));
        assertEquals(-1, grid.getItemPosition(11));

        // The click at 9 reports original position 3. The click at 6 hits the second header and is
        // dropped, so exactly one click is recorded.
        grid.performItemClick(null, 9, 9);
        grid.performItemClick(null, 6, 6);
        assertEquals(1, clicked.size());
        assertEquals(3, (int) clicked.get(0));

        // a changed list is regrouped: one day less
        adapter = new DayAdapter(20261215, 20261215);
        // A new adapter is regrouped from scratch: one section of two items gives 3 header cells,
        // 2 items and 1 filler, which is 6.
        grid.setAdapter(adapter);
        assertEquals(6, grid.getAdapter().getCount());
    }
}

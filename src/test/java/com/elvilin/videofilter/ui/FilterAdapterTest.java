/*
 * Places FilterAdapter in a horizontal RecyclerView inside a real activity and forces a 2000 x 200
 * measure and layout so item views are bound. It then taps position 2 twice. The first tap, on a
 * filter other than the current one, reports the filter type; the second tap, on the now-selected
 * item, reports only its index.
 */
package com.elvilin.videofilter.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvilin.videofilter.filter.helper.MagicFilterType;
import com.elvilin.videofilter.media.MediaConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterAdapterTest {

    @Test
    public void tappingAnotherFilterSelectsItAndTappingItAgainOnlyReportsTheIndex() {
        // Resets the shared MediaConfig to NONE so that position 2 counts as a different filter
        // from the current one.
        MediaConfig.getInstance().setFilterType(MagicFilterType.NONE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        FilterAdapter adapter = new FilterAdapter(activity);
        final List<String> events = new ArrayList<>();
        adapter.setOnFilterSelectListener(new FilterAdapter.OnFilterSelectListener() {
            @Override
            public void onFilterSelected(MagicFilterType filterType) {
                events.add("filter " + filterType);
            }

            @Override
            public void onIndexSelected(int index) {
                events.add("index " + index);
            }
        });
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Without this explicit measure and layout no view holders are bound, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        assertEquals(2, events.size());
        // Position 2 in the adapter's list is MY1, and selecting it must produce exactly one
        // filter event before the index event.
        assertEquals("filter MY1", events.get(0));
        assertEquals("index 2", events.get(1));
    }
}

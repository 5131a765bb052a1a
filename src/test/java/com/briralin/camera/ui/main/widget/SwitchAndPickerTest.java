/*
 * Exercises two custom widgets under Robolectric. SwitchButton must report each checked-state
 * change through the standard CompoundButton listener. CustomHorizontalPickerView must turn raw
 * touch sequences into scroll-started, selected and scroll-stopped callbacks, and stay silent both
 * on programmatic selection and while disabled. The picker is given a 300 px wide layout so its
 * three values sit 100 px apart. Synthetic MotionEvents are then fed straight into onTouchEvent
 * through the touch helper.
 */
package com.briralin.camera.ui.main.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.briralin.camera.ui.main.widget.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitchAndPickerTest {

    @Test
    public void switchToggleReportsTheNewState() {
        SwitchButton button = new SwitchButton(RuntimeEnvironment.getApplication());
        final List<Boolean> reported = new ArrayList<>();
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reported.add(isChecked);
            }
        });
        // toggle(true) and then performClick each flip the state once from unchecked, so the
        // listener sees true and then false.
        button.toggle(true);
        button.performClick();
        assertEquals("[true, false]", reported.toString());
    }

    /**
     * Builds a single-pointer event at height 10 with meta state 0 and sends it to onTouchEvent
     * directly, bypassing dispatch. The event is recycled afterwards because MotionEvent.obtain
     * takes it from a shared pool.
     */
    private static void touch(CustomHorizontalPickerView picker, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
        picker.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pickerReportsOnlyTheUsersChoice() {
        // The explicit layout gives the picker its width before values are set; the touch x
        // positions below assume 100 px per item.
        CustomHorizontalPickerView picker = new CustomHorizontalPickerView(RuntimeEnvironment.getApplication(), null);
        picker.layout(0, 0, 300, 40);
        picker.setValues(new String[]{"Photo", "Video", "Timelapse"});
        final List<String> events = new ArrayList<>();
        picker.setOnItemSelectedListener(new CustomHorizontalPickerView.OnItemSelectedListener() {
            public void onItemSelected(CustomHorizontalPickerView pickerView, int index) { events.add("selected " + index); }
            public void onScrollStopped(int index) { events.add("stopped " + index); }
            public void onScrollStarted() { events.add("started"); }
        });
        // Programmatic selection of index 1 must not fire any callback; only user touches report.
        picker.setSelectedItem(1);
        assertTrue(events.isEmpty());

        // drag one item (100 px) to the left: the next value
        touch(picker, MotionEvent.ACTION_DOWN, 150);
        // Moving from x 150 to 50 shifts the strip by exactly one item width, so on release the
        // selection lands on index 2 and the picker reports started, then selected 2.
        touch(picker, MotionEvent.ACTION_MOVE, 50);
        touch(picker, MotionEvent.ACTION_UP, 50);
        // a short drag snaps back
        touch(picker, MotionEvent.ACTION_DOWN, 150);
        // A 30 px move is under half an item, so the strip settles back on index 2: started, then
        // stopped 2, with no new selection.
        touch(picker, MotionEvent.ACTION_MOVE, 120);
        touch(picker, MotionEvent.ACTION_UP, 120);
        // tap on the left neighbour; a disabled picker ignores touches
        touch(picker, MotionEvent.ACTION_DOWN, 40);
        touch(picker, MotionEvent.ACTION_UP, 40);
        // Once disabled, the same tap must add nothing, which the final list confirms by ending at
        // selected 1.
        picker.setEnabled(false);
        touch(picker, MotionEvent.ACTION_DOWN, 40);
        touch(picker, MotionEvent.ACTION_UP, 40);
        assertEquals("[started, selected 2, started, stopped 2, selected 1]", events.toString());
    }
}

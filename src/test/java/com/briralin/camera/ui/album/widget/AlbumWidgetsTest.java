/*
 * Tests two album widgets directly, with no activity. The first checks that the detail "more" menu
 * reports each switch change to its listener, both from row clicks and from its setters. The
 * second checks that the loading layout shows its refresh action only in REFRESH mode, forwards
 * the click on it, and hides itself on request.
 */
package com.briralin.camera.ui.album.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.briralin.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumWidgetsTest {

    @Test
    public void moreMenuRowsFlipTheirSwitches() {
        Context context = RuntimeEnvironment.getApplication();
        AlbumDetailMoreMenuView menu = new AlbumDetailMoreMenuView(context);
        // Callbacks append in order, so one string comparison at the end checks both the values
        // and the order of the reports.
        final List<String> reported = new ArrayList<>();
        menu.setMenuChangedListener(new AlbumDetailMoreMenuView.OnMenuChangedListener() {
            @Override
            public void onSensorCheckedChanged(boolean isChecked) {
                reported.add("gyro " + isChecked);
            }

            @Override
            public void onVRModeCheckedChanged(boolean isChecked) {
                reported.add("vr " + isChecked);
            }

            @Override
            public void onIMUModeCheckedChanged(boolean isChecked) {
                reported.add("imu " + isChecked);
            }
        });
        menu.findViewById(R.id.llSensor).performClick();
        menu.findViewById(R.id.llVRMode).performClick();
        menu.setVRModeChecked(false);
        menu.setIMUModeChecked(true);
        // Traced: the sensor row click gives "gyro true", the VR row click gives "vr true",
        // setVRModeChecked(false) gives "vr false" and setIMUModeChecked(true) gives "imu true".
        // The setters notify the listener just as clicks do.
        assertEquals("[gyro true, vr true, vr false, imu true]", reported.toString());
    }

    @Test
    public void loadingLayoutOffersRefreshOnlyWhenAskedTo() {
        AlbumLoadingLayout layout = new AlbumLoadingLayout(RuntimeEnvironment.getApplication(), null);
        // A one-element array lets the anonymous listener increment a count that the test then
        // reads.
        final int[] clicks = new int[1];
        layout.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        View refresh = layout.findViewById(R.id.tvRefresh);
        // Refresh starts hidden and becomes visible only after the REFRESH type is set.
        assertEquals(View.GONE, refresh.getVisibility());
        layout.setLoadingType(AlbumLoadingLayout.TYPE.REFRESH);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        assertEquals(1, clicks[0]);
        layout.hide();
        assertEquals(View.GONE, layout.getVisibility());
    }
}

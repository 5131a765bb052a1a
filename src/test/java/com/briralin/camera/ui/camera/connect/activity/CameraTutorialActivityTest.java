/*
 * Tests the connection tutorial, which has three pages. The finish button stays hidden on the
 * first page; the test jumps to the last page, clicks the finish button shown there, and checks
 * that the activity finishes.
 */
package com.briralin.camera.ui.camera.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.briralin.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The connection tutorial: three pages, the last one closes it. */
@RunWith(RobolectricTestRunner.class)
public class CameraTutorialActivityTest {

    @Test
    public void lastPageFinishesTheTutorial() {
        CameraTutorialActivity tutorial = Robolectric.buildActivity(CameraTutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Child 0 is the first page right after setup, and its finish button is hidden.
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.tvFinish).getVisibility());
        // Jumps straight to the third page without smooth scrolling; the looper pass then lays out
        // the new pages.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        View finish = null;
        // The pager's children are not indexed by page and can include neighbouring pages, so the
        // visible finish button is searched for among all of them.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i).findViewById(R.id.tvFinish);
            if (page.getVisibility() == View.VISIBLE) {
                finish = page;
            }
        }
        finish.performClick();
        assertTrue(tutorial.isFinishing());
    }
}

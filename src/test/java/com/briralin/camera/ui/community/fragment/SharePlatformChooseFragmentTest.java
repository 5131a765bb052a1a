/*
 * Robolectric test that SharePlatformChooseFragment lists share targets by region and by media
 * kind, and reports taps to its listener. setRegion writes RegionChecker's static cache by
 * reflection, and tearDown resets it. choose opens the chooser in a BaseActivity, reads each
 * entry's tvPlatformName label, then taps the second-to-last and last entries. The listener
 * records each selected platform in picked, which builds up over all four calls and is checked at
 * the end.
 */
package com.briralin.camera.ui.community.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.main.activity.BaseActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePlatformChooseFragmentTest {
    private final List<Argument.Platform> picked = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // regionState is static, so resetting it after each test keeps the forced region from
        // reaching other tests run in the same process.
        setRegion(-1);
    }

    /** RegionChecker caches the manifest's answer: 1 international, 0 domestic, -1 read again. */
    private static void setRegion(int state) throws Exception {
        Field field = RegionChecker.class.getDeclaredField("regionState");
        field.setAccessible(true);
        field.set(null, state);
    }

    /** Opens the chooser, taps the last entry and returns the names it listed. */
    private List<String> choose(boolean video, boolean url) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putBoolean("isMediaVideo", video);
        // The isMediaVideo and isUrl flags choose which list the fragment builds. The test covers
        // video without a URL, video with a URL, and non-video without a URL.
        args.putBoolean("isUrl", url);
        SharePlatformChooseFragment chooser = (SharePlatformChooseFragment) SharePlatformChooseFragment
                .instantiate(activity, SharePlatformChooseFragment.class.getName(), args);
        chooser.setPlatformListener(new SharePlatformChooseFragment.PlatformChooseListener() {
            @Override
            public void onPlatformSelected(Argument.Platform platform) {
                picked.add(platform);
            }

            @Override
            public void onCancel() {
            }
        });
        chooser.showIn(activity);
        // Idling the main looper lets the dialog show and its platformGrid fill before the adapter
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = chooser.platformGrid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, chooser.platformGrid)
                    .findViewById(R.id.tvPlatformName)).getText().toString());
        }
        // Each call taps two entries, so the four calls add eight platforms to picked.
        chooser.platformGrid.performItemClick(null, adapter.getCount() - 2, 0);
        chooser.platformGrid.performItemClick(null, adapter.getCount() - 1, 0);
        return names;
    }

    @Test
    public void domesticAndInternationalListsMapTapsToTheirPlatforms() throws Exception {
        setRegion(0);
        assertEquals(Arrays.asList("WeChat", "Moments", "QQ", "Veer", "Weibo", "Facebook", "YouTube", "More"),
                choose(true, false));
        assertEquals(Arrays.asList("WeChat", "Moments", "QQ", "Weibo", "More"), choose(true, true));
        setRegion(1);
        assertEquals(Arrays.asList("Facebook", "YouTube", "Veer", "More"), choose(true, false));
        assertEquals(Arrays.asList("Facebook", "More"), choose(false, false));
        // Each pair is the second-to-last and last entry of one call. YouTube/More and Weibo/More
        // come from the domestic lists, Veer/More and Facebook/More from the international ones,
        // each mapped to its Argument.Platform constant.
        assertEquals(Arrays.asList(Argument.Platform.YOUTUBE, Argument.Platform.MORE,
                Argument.Platform.WEIBO, Argument.Platform.MORE,
                Argument.Platform.VEER, Argument.Platform.MORE,
                Argument.Platform.FACEBOOK, Argument.Platform.MORE), picked);
    }
}

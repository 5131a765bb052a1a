/*
 * Robolectric tests of HomeCommunityFragment's feed against a per-test CommunityServer. Each test
 * hosts the fragment in a plain FragmentActivity under android.R.id.content and advances the main
 * looper by 600 ms for delayed work. It then awaits the list_view adapter count. The first test
 * lays the list out and checks the order of items and the play icon. The second detaches and
 * reattaches the fragment, which gives it a new view, and checks that the new list fills again.
 */
package com.briralin.camera.ui.community.fragment;

import static com.briralin.camera.ui.community.CommunityTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.ui.community.CommunityTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeCommunityFragmentTest {
    private CommunityServer server;

    @Before
    public void setUp() throws Exception {
        server = CommunityTestSupport.startServer();
    }

    @After
    public void tearDown() {
        CommunityTestSupport.stopServer(server);
    }

    @Test
    public void feedShowsThePostedMediaNewestFirst() throws Exception {
        CommunityServer.User user = server.addAccount("13800000001", "hash", "alice");
        server.postMedia(user.userId, 2, "first", new byte[]{1});
        // The two posts differ in their second argument. The item for this post is the one checked
        // for a visible ivPlayIcon.
        server.postMedia(user.userId, 1, "second", new byte[]{2});

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        HomeCommunityFragment fragment = new HomeCommunityFragment();
        // commitNow attaches the fragment synchronously, so getView returns its view right after
        // this line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // idleFor moves the main looper clock forward 600 ms, so work posted with a delay up to
        // that length runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Measuring and laying out at 1080x1920 makes the RecyclerView create the child rows that
        // getChildAt reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // "second" was posted last, so finding it at index 0 shows the feed is newest first.
        assertEquals("second", ((TextView) list.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivPlayIcon).getVisibility());
        assertEquals("first", ((TextView) list.getChildAt(1).findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void feedShowsAgainWhenItsViewIsRecreated() throws Exception {
        CommunityServer.User user = server.addAccount("13800000001", "hash", "alice");
        server.postMedia(user.userId, 2, "first", new byte[]{1});

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final HomeCommunityFragment fragment = new HomeCommunityFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        await(() -> ((RecyclerView) fragment.getView().findViewById(R.id.list_view)).getAdapter().getItemCount() == 1);

        // Detaching destroys the fragment's view, and attaching it again creates a new one.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The list is looked up again after the reattach, because the earlier RecyclerView
        // belonged to the destroyed view.
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }
}

/*
 * Robolectric tests that drive CommunityMyShareActivity against a CommunityServer that setUp
 * starts and tearDown stops for each test. Each test adds accounts and media on the server and
 * signs one account in through CommunityTestSupport. It then opens the activity and uses await to
 * poll until the mrecycler adapter reaches the expected count. One test deletes a share through
 * its item's operation button and two dialog confirmations, then checks the list, the server and
 * the fragment's models. The other posts a share after the first load and calls the
 * pull-to-refresh listener directly.
 */
package com.briralin.camera.ui.community.activity;

import static com.briralin.camera.ui.community.CommunityTestSupport.await;
import static com.briralin.camera.ui.community.CommunityTestSupport.clickDialogButton;
import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.briralin.camera.R;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.ui.community.CommunityTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CommunityMyShareActivityTest {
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
    public void deleteRemovesTheShareFromTheListAndTheServer() throws Exception {
        CommunityServer.User me = server.addAccount("13800000002", "hash", "bob");
        CommunityServer.User other = server.addAccount("13800000003", "hash", "carol");
        // The id returned by postMedia is kept so the test can later check that this share
        // survived the delete.
        int kept = server.postMedia(me.userId, 2, "kept", new byte[]{1});
        server.postMedia(me.userId, 2, "deleted", new byte[]{2});
        // This share belongs to another account, so the wait for exactly two items shows that only
        // the signed-in user's shares are listed.
        server.postMedia(other.userId, 2, "not mine", new byte[]{3});
        CommunityTestSupport.signIn(me);

        CommunityMyShareActivity activity = Robolectric.setupActivity(CommunityMyShareActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.mrecycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The list is measured and laid out at 1080x4000 by hand so that the RecyclerView creates
        // child views for getChildAt to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);

        list.getChildAt(0).findViewById(R.id.operation).performClick(); // newest first: "deleted"
        clickDialogButton(activity, R.id.right_button); // Delete
        clickDialogButton(activity, R.id.right_button); // confirm
        // The second tap on right_button starts the delete, and the adapter dropping to one item
        // marks that it has finished.
        await(() -> list.getAdapter().getItemCount() == 1);

        // Three shares were posted and one was deleted, which leaves two on the server: kept and
        // the other account's share.
        assertEquals(2, server.mediaIds().size());
        assertEquals(true, server.mediaIds().contains(kept));
        // The fragment's backing models list must shrink along with the adapter, not just the
        // visible rows.
        assertEquals(1, activity.profileFragment.models.size());
    }

    @Test
    public void pullToRefreshShowsANewShare() throws Exception {
        CommunityServer.User me = server.addAccount("13800000006", "hash", "fay");
        server.postMedia(me.userId, 2, "old", new byte[]{1});
        CommunityTestSupport.signIn(me);
        CommunityMyShareActivity activity = Robolectric.setupActivity(CommunityMyShareActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.mrecycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        server.postMedia(me.userId, 2, "new", new byte[]{2});
        // No swipe gesture is simulated, so the listener is read from SwipeRefreshLayout's private
        // mListener field and invoked the way a pull would invoke it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // Two items after the refresh shows that the share posted after the first load was
        // fetched.
        await(() -> list.getAdapter().getItemCount() == 2);
    }
}

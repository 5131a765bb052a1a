/*
 * Shows a paged recommendation feed in a swipe-to-refresh RecyclerView. On view creation the
 * cached first-page JSON from ProfilePrefs is shown at once, and 500 ms later page currentPage is
 * requested from findMedias. Each successful response goes through showData, which drops media ids
 * already in loadedIds, puts page 0 items at the front or later pages at the end, and advances
 * currentPage. Pull-to-refresh resets the paging counters to fetch page 0 again, and the scroll
 * listener asks for the next page near the end of the list. On failure the user sees a toast when
 * items are already shown, or the full-screen error view when the list is empty.
 */
package com.briralin.camera.ui.community.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.community.adapter.CommunityListAdapter;
import com.briralin.camera.ui.community.animator.ListItemAnimator;
import com.briralin.camera.ui.community.widget.BaseSwipeRefreshLayout;
import com.briralin.camera.ui.main.crash.CrashHelper;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 社区首页，推荐列表
 */
public class HomeCommunityFragment extends BaseTrackFragment {

    private View rootView;
    private BaseSwipeRefreshLayout refreshLayout;
    private TextView errorView;
    public RecyclerView recyclerView;
    private CommunityListAdapter adapter;
    private LinearLayoutManager layoutManager;

    private int currentPage = 0;//可以加载的数据页序号，首次是0，下次是1。。。
    private Set<String> loadedIds = new HashSet<>();//当前已经加载的记录Id，不重复加载
    /**
     * Compared with currentPage in onScrolled. Once a request for page N starts, this is set to N,
     * so further scroll events skip paging until a success increments currentPage; -1 matches no
     * page.
     */
    private int lastRequestPage = -1;//上一次请求记录序号，可以避免重复加载，第0页，第1页。。。的序号
    /**
     * The queryType sent to findMedias.
     */
    private int queryType = 3;
    /**
     * Starts at a full page so paging is allowed before any response arrives. Any response shorter
     * than defaultPageSize stops onScrolled from paging until a later full page raises it again.
     */
    private int lastLoadCount = CommunityUrls.defaultPageSize;//上一次返回result个数
    /**
     * Written in onScrolled and read in onScrollStateChanged, so it holds the position from the
     * most recent scroll event.
     */
    private int firstVisibleItem;//可视列表最后一个位置，用来判断要不要加载分页数据

    private String cachedJson;//本地缓存的记录信息
    /**
     * Only grows: items are inserted or appended, never removed, and the same list object is
     * passed to the adapter on every showData call.
     */
    private List<CommunityModel> communityList;//当前列表数据


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recommend_layout, container, false);
        initViews();
        loadInitialData();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 初始化界面
     */
    public void initViews() {
        refreshLayout = (BaseSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
        errorView = (TextView) rootView.findViewById(R.id.tvError);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setHasFixedSize(true);

        // The list is allocated only when absent, so a rebuilt view keeps the items loaded
        // earlier, just as loadedIds keeps their ids.
        if (communityList == null)
            communityList = new ArrayList<>();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting both counters lets page 0 be requested even while a load-more is
                // pending. Page 0 results are inserted at the front of the existing list, minus
                // known ids, rather than replacing it.
                currentPage = 0;
                lastRequestPage = -1;
                StatisticsFacade.onResult(getActivity(), "MainPageEvent", "pullRefresh");
                requestPage();
            }
        });

        // Read once here. loadCachedData parses this string, so initViews must run before
        // loadInitialData, as onCreateView does.
        cachedJson = ProfilePrefs.getInstance().getRecommendJson();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When a drag starts while the last item is already on screen, lastRequestPage is
                // cleared. The next downward scroll may then request the current page again, for
                // example after a load-more that failed and so left currentPage unchanged.
                if (!refreshLayout.isRefreshing() && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (adapter != null && (firstVisibleItem + 1) == adapter.getItemCount()) {
                        lastRequestPage = -1;
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A page with fewer than defaultPageSize items is treated as the end of the feed,
                // and no further pages are requested from scrolling.
                if (lastLoadCount < CommunityUrls.defaultPageSize) {
                    return;
                }

                StatisticsFacade.onResult(getActivity(), "MainPageEvent", "pushLoadMore");
                firstVisibleItem = layoutManager.findLastVisibleItemPosition();
                // lastVisibleItem receives the layout's total item count, not a position.
                int lastVisibleItem = layoutManager.getItemCount();
                if (!refreshLayout.isRefreshing() && lastRequestPage != currentPage) {
                    // Loads when the last visible position is within five of the end while
                    // scrolling down. For example, with 20 items, position 15 or later triggers
                    // the request.
                    if (firstVisibleItem >= lastVisibleItem - 5 && dy > 0) {
                        requestPage();
                        // Recorded right after the request starts, so scroll events for the same
                        // page are ignored while it is in flight.
                        lastRequestPage = currentPage;
                    }
                }
            }
        });

    }

    /**
     * 加载首次数据
     */
    public void loadInitialData() {
        // Cached items are shown with isLocal true, so currentPage stays 0 and the network request
        // below still fetches page 0.
        loadCachedData();
        // The Handler is created on the thread running onCreateView, the main thread, so
        // requestPage runs there 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPage();
            }
        }, 500);
    }

    /**
     * 当前page没有请求过，请求当前page的数据返回之后currentPage会++
     */
    private void requestPage() {
        // Without any connection no request is made and the spinner is stopped, with currentPage
        // and lastRequestPage left unchanged.
        if (!WifiUtils.hasAnyConnection(getActivity())) {
            showNetworkError();
            refreshLayout.setRefreshing(false);
            return;
        }
        refreshLayout.setRefreshing(true);
        hideErrorView();
        // The page number sent is fixed when the call is made. The log tag and the page-0 cache
        // check below read currentPage again when the response arrives.
        new CommunityHttpClient().findMedias(queryType, currentPage,
                CommunityUrls.defaultPageSize, null, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (response == null) {
                            onRequestFailed();
                            return;
                        }
                        CommunityHttpClient.logSuccess("getRecommendData_" + currentPage, statusCode, headers, response);
                        // Only page 0 is written to the cache, so the next launch's loadCachedData
                        // shows the first page before the network answers.
                        if (currentPage == 0) {
                            ProfilePrefs.getInstance().setRecommendJson(String.valueOf(response));
                        }
                        List<CommunityModel> list = new CommunityModel().parseList(String.valueOf(response));

                        // Stored before showData so that the next onScrolled sees whether this
                        // page was full.
                        lastLoadCount = list.size();

                        // isLocal false makes showData stop the spinner, advance currentPage on a
                        // non-empty page, and show the empty state if nothing is listed.
                        showData(list, false);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        CommunityHttpClient.logFailure("getRecommendData_" + currentPage, statusCode, headers, responseString, throwable);
                        CrashHelper.logInfo("community_request", "request fail");
                        CrashHelper.reportException(throwable);
                        onRequestFailed();
                    }

                    // This variant gets a JSON error body and reports to CrashHelper without the
                    // logFailure call made by the string variant.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        CrashHelper.logInfo("community_request", "request fail");
                        CrashHelper.reportException(throwable);
                        onRequestFailed();
                    }
                });
    }


    /**
     * 请求失败
     */
    private void onRequestFailed() {
        // Nothing is changed when BaseActivity.isActivityFinishing reports the host as finishing,
        // so views are not touched after the activity ends.
        if (!BaseActivity.isActivityFinishing(getActivity())) {
            StatisticsFacade.onResult(getActivity(), "MainPageEvent", "refreshFail");
            refreshLayout.setRefreshing(false);
            if (communityList != null && communityList.size() > 0) {
                //已经有数据时
                ToastUtils.showToast(getActivity(), R.string.community_load_failed);
            } else {
                showNetworkError();
            }
        }
    }

    /**
     * Merges one parsed page into communityList and binds the adapter. isLocal marks cached data,
     * which never stops the spinner, advances currentPage or shows the empty state. Example: with
     * loadedIds {a, b} and a page [b, c], only c is added, at index 0 when currentPage is 0 and at
     * the end otherwise.
     */
    private void showData(List<CommunityModel> list, boolean isLocal) {
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        if (!isLocal) {
            refreshLayout.setRefreshing(false);
        }

        if (list != null && list.size() > 0) {
            List<CommunityModel> listToAdd = new ArrayList<>();
            for (CommunityModel item : list) {
                if (!loadedIds.contains(item.getMediaId())) {
                    loadedIds.add(item.getMediaId());
                    listToAdd.add(item);
                }
            }
            // Page 0 goes to the front, so a refresh places new items above the ones already
            // shown.
            if (currentPage == 0) {
                communityList.addAll(0, listToAdd);
            } else {
                communityList.addAll(listToAdd);
            }
            if (!isLocal) {
                currentPage++;
            }
        } else {
            // An empty network page shows the empty state only when nothing at all is listed. An
            // empty cache does nothing here.
            if (!isLocal && communityList.isEmpty()) {
                showEmptyState();
            }
        }

        // The adapter is created lazily and reattached if the RecyclerView was rebuilt, then
        // handed the whole list each time.
        if (adapter == null) {
            adapter = new CommunityListAdapter(getActivity());
        }
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
        adapter.setModels(communityList);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 从SharePrefs读取本地持久化数据
     */
    private void loadCachedData() {
        showData(new CommunityModel().parseList(cachedJson), true);
    }


    /**
     * 当前界面没有数据时，显示空界面
     */
    private void showEmptyState() {
        if (!BaseActivity.isActivityFinishing(getActivity())) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.profile_share_no_content);
            Drawable topDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.default_no_media);
            errorView.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
        }
    }

    /**
     * 隐藏空界面或者网络错误界面
     */
    private void hideErrorView() {
        if (errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }


    /**
     * 网络错误显示的界面
     */
    private void showNetworkError() {
        if (!BaseActivity.isActivityFinishing(getActivity())) {
            ToastUtils.showToast(getActivity(), R.string.profile_share_no_network);

            // The full-screen error only replaces an empty list. With items present, the toast
            // above is the only feedback.
            if (communityList == null || communityList.size() == 0) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(R.string.profile_share_no_network);
                Drawable topDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.default_no_network);
                errorView.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
            }
        }
    }


}

/*
 * Shows a user's community media in a pull-to-refresh list, loading shares when listType is 0 or
 * likes when it is 1, one page of 24 items at a time. loadData checks for a connection, shows the
 * spinner and starts the request, and each request takes a new requestSeq so only the latest
 * response reaches onDataLoaded. Results merge into a map keyed by media id, and a copy of its
 * values goes to the adapter. pageIndex and removedCount are shared: refresh resets both, each
 * non-empty page advances pageIndex, and removeModel counts deletions so the next share load steps
 * pageIndex back. With listType left at -1, loadData sends no request.
 */
package com.briralin.camera.ui.community.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.community.adapter.MyShareListAdapter;
import com.briralin.camera.ui.community.widget.BaseSwipeRefreshLayout;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.crash.CrashHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 社区：分享关注
 */
public class ProfileShareMediasFragment extends BasePageFragment {

    /**
     * Set in onScrolled from the layout manager; onScrollStateChanged compares it with the item
     * count to tell that the end of the list is shown.
     */
    private int                  lastVisiblePosition;
    /**
     * Zero-based page that the next request fetches; when a response arrives while it is 0,
     * onDataLoaded clears models first, so page 0 replaces the list instead of extending it.
     */
    private int                  pageIndex    = 0;
    private RecyclerView         recyclerView;
    private LinearLayoutManager  layoutManager;
    public MyShareListAdapter    adapter;
    /**
     * Insertion order keeps the order pages arrived in, and keying by media id means an item seen
     * on two pages is stored once.
     */
    public LinkedHashMap<String, CommunityModel> models;
    private RelativeLayout       errorLayout;
    private TextView             errorText;
    private ImageView            errorImage;
    BaseSwipeRefreshLayout       swipeRefreshLayout;
    private String               userId;
    private boolean              isMyself;
    View                         rootView;
    /**
     * 0 loads shares and 1 loads likes; any other value, including the default, makes loadData
     * only toggle the spinner.
     */
    private int                  listType     = -1;
    /**
     * Stays -1 until onCreate, and onDestroyView skips the residence statistic while it is -1.
     */
    private long                 createTimeMillis = -1;

    // 已删除的条目数，下次加载分享数据时据此回退页码
    private int removedCount = 0;
    // 最近一次请求的序号，只处理最新请求的响应
    private int requestSeq = 0;
    /**
     * Application context taken in onCreate; the layout manager and the residence statistic use it
     * instead of the activity.
     */
    Context appContext;

    /**
     * 加载更多数据
     */
    @Override
    public void loadData() {
        // Offline: the toast always shows, the error layer only if nothing is listed yet, and the
        // spinner stops because no request will end it.
        if (!WifiUtils.hasAnyConnection(getActivity())) {
            showNoNetwork();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            hideErrorLayer();
            swipeRefreshLayout.setRefreshing(true);
            if (listType == 0) {
                loadShareData();
            } else if (listType == 1) {
                loadLikeData();
            }
        }
    }

    /**
     * Needs to be called before the first loadData, since it picks which endpoint loadData calls.
     */
    public void setListType(int type) {
        this.listType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them userId stays null and isMyself false.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.userId = bundle.getString("userId");
            this.isMyself = bundle.getBoolean("isMyself", false);
        }

        createTimeMillis = System.currentTimeMillis();
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.share_medias_layout, container, false);
        initViews();
        return rootView;
    }

    /**
     * Finds the views and wires refresh and scroll-end loading; models is created only when null,
     * so a recreated view keeps the items already loaded.
     */
    private void initViews() {
        swipeRefreshLayout = (BaseSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // a refresh reloads from the first page
                pageIndex = 0;
                // Clearing the deletion count keeps loadShareData from stepping a page back from
                // the reset page.
                removedCount = 0;
                loadData();
                StatisticsFacade.onResult(getActivity().getApplicationContext(), "MyShareEvent", "pullRefresh");
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mrecycler);
        layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        errorText = (TextView) rootView.findViewById(R.id.tvError);
        errorImage = (ImageView) rootView.findViewById(R.id.ivError);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.rlError);

        // 初始化成员数据
        if (models == null) {
            models = new LinkedHashMap<String, CommunityModel>();
        }

        recyclerView.addOnScrollListener(new  RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads only when scrolling stops with the last item shown. A repeated request
                // supersedes the earlier one, whose response is then dropped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter != null
                        && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    loadData();
                    StatisticsFacade.onResult(getActivity().getApplicationContext(), "MyShareEvent", "pushLoadMore");
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updated on every scroll step so the idle check sees the final position.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only after the first non-empty page, so a fragment that never loaded
        // data has nothing to release.
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Steps pageIndex back by removedCount / 24 rounded up, so pages affected by deletions are
     * fetched again and items already held are skipped by the media-id check. Example: pageIndex 3
     * with 5 removed gives 3 - 0 - 1 = 2; with 24 removed, 3 - 1 = 2; with 30 removed, 3 - 1 - 1 =
     * 1.
     */
    public void loadShareData() {
        if (removedCount % 24 == 0) {
            pageIndex = pageIndex - removedCount / 24;
        } else {
            pageIndex = pageIndex - removedCount / 24 - 1;
        }
        removedCount = 0;

        // Clamped because more removals than fetched items would go below page 0; landing on 0
        // also makes the next response replace the whole list.
        if (pageIndex < 0) {
            pageIndex = 0;
        }

        // Captured per request; a newer loadData bumps requestSeq, so this response fails the
        // check below.
        final int seq = ++requestSeq;
        new CommunityHttpClient().getMediaPage(userId, pageIndex, 24, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("getUserShareData", statusCode, headers, response);
                // Stale responses are still logged but never touch models or pageIndex.
                if (seq != requestSeq) {
                    return;
                }
                List<CommunityModel> data = new CommunityModel().parseList(String.valueOf(response));
                onDataLoaded(data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                CommunityHttpClient.logFailure("getUserShareData", statusCode, headers, res, t);
                CrashHelper.logInfo("community_request", "request fail");
                CrashHelper.reportException(t);
                swipeRefreshLayout.setRefreshing(false);
                // A failure keeps any list already shown and swaps in the empty state only when
                // nothing is loaded.
                if (models == null || models.size() == 0) {
                    showNoContent();
                }
            }
        });
    }

    /**
     * Uses pageIndex as it stands: removedCount is applied only by the share path, and a failure
     * here only stops the spinner.
     */
    private void loadLikeData() {
        final int seq = ++requestSeq;
        new CommunityHttpClient().getLikes(userId, pageIndex, 24, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("getUserLikeData" + pageIndex, statusCode, headers, response);
                if (seq != requestSeq) {
                    return;
                }
                List<CommunityModel> data = new CommunityModel().parseList(String.valueOf(response));
                onDataLoaded(data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                CommunityHttpClient.logFailure("getUserLikeData", statusCode, headers, res, t);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Skips everything if the activity is finishing. An empty page leaves pageIndex unchanged, so
     * the next end-of-list scroll asks for the same page again.
     */
    private void onDataLoaded(List<CommunityModel> data) {
        if (!BaseActivity.isActivityFinishing(getActivity())) {
            swipeRefreshLayout.setRefreshing(false);
            if (data != null && data.size() > 0) {
                errorLayout.setVisibility(View.GONE);

                if (pageIndex == 0) {
                    models.clear();
                }

                for (CommunityModel model : data) {
                    // Keeps the first copy of a duplicate media id, so a page re-fetched after
                    // deletions adds only items not yet held.
                    if (!models.containsKey(model.getMediaId())) {
                        models.put(model.getMediaId(), model);
                    }
                }
                // Advances only after a non-empty page has been merged.
                pageIndex++;

                if (models == null || models.size() == 0) {
                    showNoContent();
                } else {
                    // Created lazily on the first non-empty page with the list type and ownership
                    // flag, then reused for later pages.
                    if (adapter == null) {
                        adapter = new MyShareListAdapter(getActivity(), listType, isMyself);
                        recyclerView.setAdapter(adapter);
                    }
                    // The adapter gets a fresh list copy, so later changes to models reach it only
                    // through another setModels call.
                    adapter.setModels(new ArrayList<CommunityModel>(models.values()));
                    StatisticsFacade.onResultWithValue(getActivity().getApplicationContext(), "MyShareCountEvent", models.size());
                }
            } else if (models == null || models.size() == 0) {
                showNoContent();
            }
        }
    }

    /**
     * Changes only the map and the deletion count; the adapter keeps the list from the last
     * setModels, and removedCount is applied on the next share load.
     */
    public void removeModel(String mediaId) {
        removedCount++;
        models.remove(mediaId);
        if (models.size() == 0) {
            showNoContent();
        }
    }

    private void hideErrorLayer() {
        if (errorLayout.getVisibility() == View.VISIBLE) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The toast always shows, but the full-screen error replaces nothing already listed.
     */
    private void showNoNetwork() {
        if (!BaseActivity.isActivityFinishing(getActivity())) {
            ToastUtils.showToast(getActivity(), R.string.profile_share_no_network);
            if (models == null || models.size() == 0) {
                errorText.setText(R.string.profile_share_no_network);
                errorImage.setImageResource(R.drawable.default_no_network);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shown regardless of the current list, so callers check for an empty models first.
     */
    private void showNoContent() {
        if (!BaseActivity.isActivityFinishing(getActivity())) {
            errorText.setText(R.string.profile_share_no_content);
            errorImage.setImageResource(R.drawable.default_no_media);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Time from onCreate to view destruction in milliseconds, sent as an int; for example, a
        // view created 90 seconds earlier reports 90000.
        long destroyTime = System.currentTimeMillis();
        // 统计分享关注停留时间
        if (createTimeMillis != -1 && destroyTime > createTimeMillis) {
            long residenceTime = (destroyTime - createTimeMillis);
            StatisticsFacade.onResultWithValue(appContext, "MyShareResidenceTime", (int)residenceTime);
        }
    }
}

/*
 * Defers the subclass's loadData() until the page is both visible to the user and past
 * onActivityCreated, whichever of the two happens last. Each of those two callbacks sets its flag
 * and then calls loadIfVisible. By default the load runs once, because dataLoaded blocks later
 * triggers. Calling loadIfReady(true) reloads while the page is visible and created.
 */
package com.briralin.camera.ui.community.fragment;

import android.os.Bundle;

import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;

public abstract class BasePageFragment extends BaseTrackFragment {

    protected boolean userVisible; //当前Fragment是否对用户可见
    protected boolean viewCreated; //View是否初始化完毕
    protected boolean dataLoaded; //数据加载完毕

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewCreated = true;
        loadIfVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        loadIfVisible();
    }


    /**
     * 是否需要加载数据
     * 默认是加载一次
     * 如果要加载多次，在需要加载数据的时候调用loadIfReady(true)，
     * 里面会回调loadData()
     *
     * @return 是否触发了加载
     */
    public boolean loadIfVisible() {
        return loadIfReady(false);
    }


    /**
     * 是否需要加载数据
     *
     * @param isForced 是否强制加载
     * @return 是否触发了加载
     */
    public boolean loadIfReady(boolean isForced) {
        // All three guards must hold. For example, a visible hint of true that arrives before the
        // view exists returns false here, and the later onActivityCreated call then performs the
        // load.
        if (userVisible && viewCreated && (!dataLoaded || isForced)) {
            loadData();
            dataLoaded = true;
            return true;
        }
        return false;
    }


    /**
     * 数据加载
     */
    public abstract void loadData();

}

/*
 * Shows the signed-in user's own shared media in a one-page ViewPager whose only page is a
 * ProfileShareMediasFragment set up for the current account. The activity keeps a reference to
 * that fragment. While registered on the EventBus, between onCreate and onDestroy, it removes an
 * item from the fragment for each Payload event that arrives.
 */
package com.briralin.camera.ui.community.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.briralin.camera.R;
import com.briralin.camera.common.community.data.Payload;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.community.fragment.ProfileShareMediasFragment;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * CommunityMyShareActivity
 */
public class CommunityMyShareActivity extends BaseActivity {
    ViewPager viewPager;
    ProfileShareMediasFragment profileFragment;

    MediaPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_my_share);

        initTitleBar();
        initViewPager();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Initialize TitleBar
     */
    private void initTitleBar() {
        CustomTitleBar titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onMiddleClick() {
                // NOTHING
            }

            @Override
            public void onRightClick() {
                // NOTHING
            }
        });
    }

    /**
     * Initialize ProfileShareMediasFragment
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(null);
    }

    /**
     * Get profileFragment instance and init its list type, and userId
     */
    private Fragment getProfileFragment() {
        // Creates the fragment once, with the account's server id and isMyself set to true; the
        // list type is reset to 0 on every call, including for a fragment the pager restored.
        if (profileFragment == null) {
            profileFragment = new ProfileShareMediasFragment();
            Bundle args = new Bundle();
            args.putString("userId", ProfilePrefs.getInstance().getAccountServerId());
            args.putBoolean("isMyself", true);

            profileFragment.setArguments(args);
        }
        profileFragment.setListType(0);
        return profileFragment;
    }

    @Subscribe
    public void onEvent(Payload payload) {
        // Ignores events until the fragment exists and has both its models and its adapter, then
        // passes the payload value to removeModel.
        if (payload != null && profileFragment != null && profileFragment.models != null
                && profileFragment.adapter != null) {
            profileFragment.removeModel(payload.getValue());
        }
    }

    public class MediaPagerAdapter extends FragmentPagerAdapter {
        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a configuration change, FragmentPagerAdapter can return a restored fragment
            // without calling getItem. Adopting that fragment here keeps profileFragment pointing
            // at the page on screen, and getProfileFragment then resets its list type.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment != null) {
                if (fragment instanceof ProfileShareMediasFragment
                        && profileFragment != fragment) {
                    profileFragment = (ProfileShareMediasFragment) fragment;
                    getProfileFragment();
                }
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int index) {
            return getProfileFragment();
        }

        @Override
        public int getCount() {
            // There is exactly one page, so getItem is only asked for index 0.
            return 1;
        }
    }
}

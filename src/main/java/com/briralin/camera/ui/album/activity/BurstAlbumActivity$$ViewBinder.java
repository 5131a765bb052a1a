/*
 * Connects the burst album screen's layout to its activity. bind looks up six views by id, casts
 * them into the activity's fields and attaches click listeners that forward to four handler
 * methods; unbind clears the fields again.
 */
package com.briralin.camera.ui.album.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.briralin.camera.R;
import com.briralin.camera.ui.community.widget.CustomGridView;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.DoubleButtonMenu;

/**
 * ButterKnife.bind(this) and ButterKnife.unbind(this) in the activity call into this binder. It
 * writes the target's fields directly, so those fields must stay visible to this package.
 */
public class BurstAlbumActivity$$ViewBinder<T extends BurstAlbumActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted text names the field in the error raised when the id is absent from the
        // layout or the view cannot be cast to the field's type.
        view = finder.findRequiredView(source, R.id.grid_view, "field 'mGridView'");
        target.mGridView = (CustomGridView) finder.castView(view, R.id.grid_view, "field 'mGridView'");
        view = finder.findRequiredView(source, R.id.title_bar, "field 'mTitleBar'");
        target.mTitleBar = (CustomTitleBar) finder.castView(view, R.id.title_bar, "field 'mTitleBar'");
        view = finder.findRequiredView(source, R.id.chosen_title_layout, "field 'mLlChosenTitle'");
        target.mLlChosenTitle = (RelativeLayout) finder.castView(view, R.id.chosen_title_layout, "field 'mLlChosenTitle'");
        view = finder.findRequiredView(source, R.id.tv_selected, "field 'mTvSelected'");
        target.mTvSelected = (TextView) finder.castView(view, R.id.tv_selected, "field 'mTvSelected'");
        // The select-all view is both stored in a field and wired to onSelectAll, so its
        // description names both uses.
        view = finder.findRequiredView(source, R.id.select_all, "field 'mTvSelectAll' and method 'onSelectAll'");
        target.mTvSelectAll = (TextView) finder.castView(view, R.id.select_all, "field 'mTvSelectAll'");
        // DebouncingOnClickListener drops a second click posted before the first has been handled,
        // so a fast double tap invokes the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectAll();
            }
        });
        view = finder.findRequiredView(source, R.id.bottom_menu, "field 'mBottomMenu'");
        target.mBottomMenu = (DoubleButtonMenu) finder.castView(view, R.id.bottom_menu, "field 'mBottomMenu'");
        // The two bottom-menu buttons and the cancel view are looked up only to attach listeners;
        // no field keeps them.
        view = finder.findRequiredView(source, R.id.leftButtonText, "method 'onLeftMenuClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLeftMenuClick();
            }
        });
        view = finder.findRequiredView(source, R.id.rightButtonText, "method 'onRightMenuClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRightMenuClick();
            }
        });
        view = finder.findRequiredView(source, R.id.cancel_choose, "method 'onCancelChoose'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelChoose();
            }
        });
    }

    /**
     * Only the six fields are nulled; the click listeners set in bind stay on their views.
     */
    @Override
    public void unbind(T target) {
        target.mGridView = null;
        target.mTitleBar = null;
        target.mLlChosenTitle = null;
        target.mTvSelected = null;
        target.mTvSelectAll = null;
        target.mBottomMenu = null;
    }
}

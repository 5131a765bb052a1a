/*
 * Connects the album fragment's views and its two bottom-menu clicks from an inflated layout to
 * the target's fields and methods, and clears those fields again. bind looks each view up by id,
 * fails when a required view is missing, and casts it to the field's type. unbind is meant to
 * follow bind, since it only nulls the five view fields that bind filled.
 */
package com.briralin.camera.ui.album.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.briralin.camera.R;

public class CameraAlbumFragment$$ViewBinder<T extends CameraAlbumFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.gvPhotoList, "field 'gvAlbum'");
        target.gvAlbum = finder.castView(view, R.id.gvPhotoList, "field 'gvAlbum'");
        view = finder.findRequiredView(source, R.id.gvPhotoListPlanet, "field 'gvAlbumPlanet'");
        target.gvAlbumPlanet = finder.castView(view, R.id.gvPhotoListPlanet, "field 'gvAlbumPlanet'");
        view = finder.findRequiredView(source, R.id.tvAlbumLoading, "field 'tvAlbumLoading'");
        target.tvAlbumLoading = finder.castView(view, R.id.tvAlbumLoading, "field 'tvAlbumLoading'");
        view = finder.findRequiredView(source, R.id.bottomMenu, "field 'bottomMenu'");
        target.bottomMenu = finder.castView(view, R.id.bottomMenu, "field 'bottomMenu'");
        view = finder.findRequiredView(source, R.id.loadingLayout, "field 'loadingLayout'");
        target.loadingLayout = finder.castView(view, R.id.loadingLayout, "field 'loadingLayout'");
        // The left and right menu texts get no fields of their own. Their debounced listeners hold
        // the target and forward each tap to onLeftMenuClick or onRightMenuClick.
        view = finder.findRequiredView(source, R.id.leftButtonText, "method 'onLeftMenuClick'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onLeftMenuClick();
                }
            });
        view = finder.findRequiredView(source, R.id.rightButtonText, "method 'onRightMenuClick'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onRightMenuClick();
                }
            });
    }

    /**
     * Only the view fields are cleared here. The click listeners set in bind stay on their views.
     */
    @Override public void unbind(T target) {
        target.gvAlbum = null;
        target.gvAlbumPlanet = null;
        target.tvAlbumLoading = null;
        target.bottomMenu = null;
        target.loadingLayout = null;
    }
}

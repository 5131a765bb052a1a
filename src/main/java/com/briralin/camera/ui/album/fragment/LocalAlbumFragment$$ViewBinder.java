/*
 * Connects LocalAlbumFragment's view fields to the views in its inflated layout and wires the
 * import button's tap. bind looks up each required view by id, casts it and stores it on the
 * target. unbind nulls the same six fields, so bind must run before any of those fields is read.
 */
package com.briralin.camera.ui.album.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.briralin.camera.R;

public class LocalAlbumFragment$$ViewBinder<T extends LocalAlbumFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gvPhotoList, "field 'gvAlbum'");
    target.gvAlbum = finder.castView(view, R.id.gvPhotoList, "field 'gvAlbum'");
    view = finder.findRequiredView(source, R.id.gvPhotoListPlanet, "field 'gvAlbumPlanet'");
    target.gvAlbumPlanet = finder.castView(view, R.id.gvPhotoListPlanet, "field 'gvAlbumPlanet'");
    view = finder.findRequiredView(source, R.id.cpvAlbumLoading, "field 'mAlbumLoading'");
    target.mAlbumLoading = finder.castView(view, R.id.cpvAlbumLoading, "field 'mAlbumLoading'");
    view = finder.findRequiredView(source, R.id.bottomMenu, "field 'mDeleteMenu'");
    target.mDeleteMenu = finder.castView(view, R.id.bottomMenu, "field 'mDeleteMenu'");
    view = finder.findRequiredView(source, R.id.rlEmpty, "field 'mRlEmpty'");
    target.mRlEmpty = finder.castView(view, R.id.rlEmpty, "field 'mRlEmpty'");
    view = finder.findRequiredView(source, R.id.flOpen, "field 'mFlOpen'");
    target.mFlOpen = finder.castView(view, R.id.flOpen, "field 'mFlOpen'");
    // The import button gets no field. Its debounced listener forwards taps to onImportClick.
    view = finder.findRequiredView(source, R.id.tvOpen, "method 'onImportClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImportClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the fields are cleared here. The listener set on the import button in bind stays
    // attached to its view.
    target.gvAlbum = null;
    target.gvAlbumPlanet = null;
    target.mAlbumLoading = null;
    target.mDeleteMenu = null;
    target.mRlEmpty = null;
    target.mFlOpen = null;
  }
}

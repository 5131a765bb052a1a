/*
 * Connects the home page fragment to its layout. Each id is looked up in the source, cast to its
 * field type and stored on the target, and four of the views also get click handlers that call the
 * fragment's methods. unbind clears the six view fields so the fragment holds no views once they
 * are gone.
 */
package com.briralin.camera.ui.main.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.briralin.camera.R;

@SuppressWarnings("unchecked")
public class HomePageFragment$$ViewBinder<T extends HomePageFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the layout, and the description string
    // names the field and method in that error.
    view = finder.findRequiredView(source, R.id.ivUserIcon, "field 'userIcon' and method 'onClickUserIcon'");
    target.userIcon = finder.castView(view, R.id.ivUserIcon, "field 'userIcon'");
    // DebouncingOnClickListener ignores a click that arrives while an earlier click is still
    // pending, so a quick double tap opens only one screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUserIcon();
      }
    });
    view = finder.findRequiredView(source, R.id.title_layout, "field 'titleLayout'");
    target.titleLayout = finder.castView(view, R.id.title_layout, "field 'titleLayout'");
    view = finder.findRequiredView(source, R.id.ivLive, "field 'ivLive' and method 'onLiveClick'");
    target.ivLive = finder.castView(view, R.id.ivLive, "field 'ivLive'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLiveClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvLiving, "field 'tvLiving' and method 'onLivingClick'");
    target.tvLiving = finder.castView(view, R.id.tvLiving, "field 'tvLiving'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLivingClick();
      }
    });
    view = finder.findRequiredView(source, R.id.rlCameraConnected, "field 'rlCameraConnected'");
    target.rlCameraConnected = finder.castView(view, R.id.rlCameraConnected, "field 'rlCameraConnected'");
    view = finder.findRequiredView(source, R.id.tvConnected, "field 'tvConnected'");
    target.tvConnected = finder.castView(view, R.id.tvConnected, "field 'tvConnected'");
    // tvDisconnect is bound only for its click, so there is no field to set here or to clear in
    // unbind.
    view = finder.findRequiredView(source, R.id.tvDisconnect, "method 'onDisconnectClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDisconnectClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.userIcon = null;
    target.titleLayout = null;
    target.ivLive = null;
    target.tvLiving = null;
    target.rlCameraConnected = null;
    target.tvConnected = null;
  }
}

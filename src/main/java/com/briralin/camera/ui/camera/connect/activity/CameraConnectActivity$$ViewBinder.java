/*
 * Binds the views of CameraConnectActivity to its fields by resource id and wires three of them to
 * its click handlers. bind looks up each required view in the given source, casts it to the
 * field's type and stores it on the target. For the tutorial text, the next button and the close
 * icon, it also installs a debouncing listener that calls the matching activity method. unbind
 * later drops every field reference, and it is reached through ButterKnife.unbind in the
 * activity's onDestroy.
 */
package com.briralin.camera.ui.camera.connect.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.briralin.camera.R;

public class CameraConnectActivity$$ViewBinder<T extends CameraConnectActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws if the id is missing from the layout, so bind fails fast; the quoted
   * description names the field or method in that error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rlDesc, "field 'mRlDesc'");
    target.mRlDesc = finder.castView(view, R.id.rlDesc, "field 'mRlDesc'");
    view = finder.findRequiredView(source, R.id.lvCameraList, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.lvCameraList, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.tvConnectTutorial, "field 'tvTutorial' and method 'onTutorialClick'");
    target.tvTutorial = finder.castView(view, R.id.tvConnectTutorial, "field 'tvTutorial'");
    // The debouncing listener ignores a second click that arrives before the first has been
    // handled, so a quick double tap opens the tutorial only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onTutorialClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvSubTitle, "field 'mTvSubTitle'");
    target.mTvSubTitle = finder.castView(view, R.id.tvSubTitle, "field 'mTvSubTitle'");
    view = finder.findRequiredView(source, R.id.btnNext, "field 'mBtnNext' and method 'onRetryClick'");
    target.mBtnNext = finder.castView(view, R.id.btnNext, "field 'mBtnNext'");
    // Routes btnNext to onRetryClick, which either rescans or opens the system Wi-Fi settings,
    // depending on the button's current text.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onRetryClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tvTitle, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.tvSelectCameraHeader, "field 'mTvCamerasHeader'");
    target.mTvCamerasHeader = finder.castView(view, R.id.tvSelectCameraHeader, "field 'mTvCamerasHeader'");
    view = finder.findRequiredView(source, R.id.connect_close, "field 'connectClose' and method 'onClick'");
    target.connectClose = finder.castView(view, R.id.connect_close, "field 'connectClose'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ivCircle, "field 'mIvCircle'");
    target.mIvCircle = finder.castView(view, R.id.ivCircle, "field 'mIvCircle'");
    view = finder.findRequiredView(source, R.id.ivCenter, "field 'mIvCenter'");
    target.mIvCenter = finder.castView(view, R.id.ivCenter, "field 'mIvCenter'");
  }

  /**
   * Only the field references are cleared; the click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.mRlDesc = null;
    target.mListView = null;
    target.tvTutorial = null;
    target.mTvSubTitle = null;
    target.mBtnNext = null;
    target.mTvTitle = null;
    target.mTvCamerasHeader = null;
    target.connectClose = null;
    target.mIvCircle = null;
    target.mIvCenter = null;
  }
}

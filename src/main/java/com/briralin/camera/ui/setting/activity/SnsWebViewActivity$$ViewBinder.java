/*
 * Binds and releases the titleBar and progressBar fields of a SnsWebViewActivity for ButterKnife.
 * bind looks up each required view by id and casts it, failing if the view is absent, and unbind
 * sets both fields to null.
 */
package com.briralin.camera.ui.setting.activity;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

public class SnsWebViewActivity$$ViewBinder<T extends SnsWebViewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = (CustomTitleBar) finder.castView(view, R.id.titleBar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.titleBar = null;
    target.progressBar = null;
  }
}

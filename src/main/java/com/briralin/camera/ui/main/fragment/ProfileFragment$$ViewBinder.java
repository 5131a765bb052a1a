/*
 * Wires the profile fragment to its layout: nine views are stored in fields, and five more are
 * looked up only so click handlers can call the fragment's navigation methods. unbind clears
 * exactly those nine fields; the click-only views have no field to clear.
 */
package com.briralin.camera.ui.main.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.briralin.camera.R;

/**
 * Binds views by id. findRequiredView throws when an id is missing from the layout, naming the
 * field or method from the description string. R.id.my_share fills myShare and also triggers
 * onMyShareClick.
 */
@SuppressWarnings("unchecked")
public class ProfileFragment$$ViewBinder<T extends ProfileFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.my_share, "field 'myShare' and method 'onMyShareClick'");
    target.myShare = finder.castView(view, R.id.my_share, "field 'myShare'");
    // Debounced so that a click arriving while a previous one is still pending is ignored, which
    // keeps a double tap from opening two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMyShareClick();
      }
    });
    // Field names differ from the ids, e.g. head_show to headImage and user_name to tvUserName;
    // the description strings use the field names so errors point at the fragment's code.
    view = finder.findRequiredView(source, R.id.head_show, "field 'headImage'");
    target.headImage = finder.castView(view, R.id.head_show, "field 'headImage'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.user_name, "field 'tvUserName'");
    view = finder.findRequiredView(source, R.id.red_dot, "field 'redDot'");
    target.redDot = finder.castView(view, R.id.red_dot, "field 'redDot'");
    view = finder.findRequiredView(source, R.id.v, "field 'ivIsV'");
    target.ivIsV = finder.castView(view, R.id.v, "field 'ivIsV'");
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.tvLogin, "field 'tvLogin'");
    target.tvLogin = finder.castView(view, R.id.tvLogin, "field 'tvLogin'");
    view = finder.findRequiredView(source, R.id.flMine, "field 'flMine'");
    target.flMine = finder.castView(view, R.id.flMine, "field 'flMine'");
    view = finder.findRequiredView(source, R.id.vShareSplitLine, "field 'vShareSplitLine'");
    // vShareSplitLine is declared as a plain View, so no castView is needed.
    target.vShareSplitLine = view;
    // From here on the ids have no field, only a click handler, so their description strings name
    // just the method.
    view = finder.findRequiredView(source, R.id.mine, "method 'onMineClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMineClick();
      }
    });
    view = finder.findRequiredView(source, R.id.llForum, "method 'onClickForum'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickForum();
      }
    });
    view = finder.findRequiredView(source, R.id.llFAQ, "method 'onFAQClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFAQClick();
      }
    });
    view = finder.findRequiredView(source, R.id.llAbout, "method 'onAboutClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAboutClick();
      }
    });
    view = finder.findRequiredView(source, R.id.llHelp, "method 'onHelpClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelpClick();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Clearing the fields lets the fragment drop its views after onDestroyView; the fragment
    // checks tvUserName for null to tell whether a late network reply may still touch the UI.
    target.myShare = null;
    target.headImage = null;
    target.tvUserName = null;
    target.redDot = null;
    target.ivIsV = null;
    target.titleBar = null;
    target.tvLogin = null;
    target.flMine = null;
    target.vShareSplitLine = null;
  }
}

/*
 * Binds XYLoginActivity's layout to its fields for ButterKnife. bind looks up each view by id in
 * source, casts it into the matching field of target, and gives each of the six clickable views a
 * listener that calls the target's handler. unbind sets all ten bound fields back to null but
 * leaves the listeners on the views. bind has to run before any field or handler is used.
 */
package com.briralin.camera.ui.community.activity.login;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.briralin.camera.R;
import com.briralin.camera.ui.community.widget.EditTextLayout;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

public class XYLoginActivity$$ViewBinder<T extends XYLoginActivity> implements ButterKnife.ViewBinder<T> {
	@Override 
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// findRequiredView fails with the given description text if the layout lacks the id, so a
		// missing view stops binding instead of leaving a null field.
		view = finder.findRequiredView(source, R.id.login_mi, "field 'tvMi' and method 'onMiLoginClick'");
		target.tvMi = finder.castView(view, R.id.login_mi, "field 'tvMi'");
		// DebouncingOnClickListener drops a click that follows too closely on another, so a double
		// tap cannot start the same login twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onMiLoginClick();
			}
		});
		view = finder.findRequiredView(source, R.id.login_wechat, "field 'tvWechat' and method 'onWechatLoginClick'");
		target.tvWechat = finder.castView(view, R.id.login_wechat, "field 'tvWechat'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onWechatLoginClick();
			}
		});
		view = finder.findRequiredView(source, R.id.login_weibo, "field 'tvWeibo' and method 'onWeiboLoginClick'");
		target.tvWeibo = finder.castView(view, R.id.login_weibo, "field 'tvWeibo'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onWeiboLoginClick();
			}
		});
		view = finder.findRequiredView(source, R.id.tvFacebookLogin, "field 'tvFacebookLogin' and method 'onFacebookLoginClick'");
		target.tvFacebookLogin = finder.castView(view, R.id.tvFacebookLogin, "field 'tvFacebookLogin'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onFacebookLoginClick();
			}
		});
		// These three views and titleBar get only a field and no click handler; the activity sets
		// them up itself.
		target.rlBlock = finder.castView((View) finder.findRequiredView(source, R.id.rlBlock, "field 'rlBlock'"), R.id.rlBlock, "field 'rlBlock'");
		target.etPhone = finder.castView((View) finder.findRequiredView(source, R.id.etPhone, "field 'etPhone'"), R.id.etPhone, "field 'etPhone'");
		target.etPassword = finder.castView((View) finder.findRequiredView(source, R.id.etPassWord, "field 'etPassword'"), R.id.etPassWord, "field 'etPassword'");
		view = finder.findRequiredView(source, R.id.tvForget, "field 'tvForget' and method 'onClickForget'");
		target.tvForget = finder.castView(view, R.id.tvForget, "field 'tvForget'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onClickForget();
			}
		});
		view = finder.findRequiredView(source, R.id.tvLogin, "field 'tvLogin' and method 'onClickLogin'");
		target.tvLogin = finder.castView(view, R.id.tvLogin, "field 'tvLogin'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onClickLogin();
			}
		});
		target.titleBar = finder.castView((View) finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'"), R.id.titleBar, "field 'titleBar'");
	}

	/**
	 * Once this runs the activity's fields are null, which is why its late callbacks check tvMi
	 * and rlBlock first.
	 */
	@Override public void unbind(T target) {
		target.tvMi = null;
		target.tvWechat = null;
		target.tvWeibo = null;
		target.tvFacebookLogin = null;
		target.rlBlock = null;
		target.etPhone = null;
		target.etPassword = null;
		target.tvForget = null;
		target.tvLogin = null;
		target.titleBar = null;
	}
}

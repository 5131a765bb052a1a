/*
 * Binds the live platform screen's views and click handlers to an activity instance.
 * ButterKnife.bind in the activity's onCreate reaches this binder, and bind looks up each view by
 * resource id in the source, casts it to the field's type and stores it on the target. Four rows
 * also get click listeners that forward to the activity's handler methods. unbind later clears the
 * same fields so the activity no longer holds its views.
 */
package com.briralin.camera.ui.live.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.briralin.camera.R;

/**
 * The bound type must be the activity or a subclass, so the field writes and handler calls below
 * refer to members declared there.
 */
public class LivePlatformActivity$$ViewBinder<T extends LivePlatformActivity> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(
		final ButterKnife.Finder finder,
		final T target,
		Object source) {
		// A single local is reused for every lookup, so each castView or setOnClickListener acts
		// on the view found just before it.
		View view;
		// findRequiredView fails with the quoted description when the id is absent from the
		// layout, so every id bound here must exist in the inflated layout.
		view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
		target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
		// One lookup serves both the field and the click method, which is why the description
		// names both.
		view = finder.findRequiredView(source, R.id.llWeibo, "field 'llWeibo' and method 'onWeiboClick'");
		target.llWeibo = finder.castView(view, R.id.llWeibo, "field 'llWeibo'");
		// DebouncingOnClickListener filters rapid repeated clicks before doClick runs, so a double
		// tap does not start two Weibo logins.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
				View p0) {
				target.onWeiboClick();
			}
		});
		view = finder.findRequiredView(source, R.id.weiboDivide, "field 'weiboDivide'");
		// The field's declared type is plain View, so the found view is stored without a cast.
		target.weiboDivide = view;
		view = finder.findRequiredView(source, R.id.ivWeibo, "field 'ivWeibo'");
		target.ivWeibo = finder.castView(view, R.id.ivWeibo, "field 'ivWeibo'");
		view = finder.findRequiredView(source, R.id.ivFacebook, "field 'ivFacebook'");
		target.ivFacebook = finder.castView(view, R.id.ivFacebook, "field 'ivFacebook'");
		view = finder.findRequiredView(source, R.id.tvWeiboAuth, "field 'tvWeiboAuth'");
		target.tvWeiboAuth = finder.castView(view, R.id.tvWeiboAuth, "field 'tvWeiboAuth'");
		view = finder.findRequiredView(source, R.id.tvFacebookAuth, "field 'tvFacebookAuth'");
		target.tvFacebookAuth = finder.castView(view, R.id.tvFacebookAuth, "field 'tvFacebookAuth'");
		view = finder.findRequiredView(source, R.id.ivCustom, "field 'ivCustom'");
		target.ivCustom = finder.castView(view, R.id.ivCustom, "field 'ivCustom'");
		// Like the Weibo row, this one lookup supplies both the field and the handler for the
		// custom push URL row.
		view = finder.findRequiredView(source, R.id.customUrlLayout, "field 'customUrlLayout' and method 'onCustormClick'");
		target.customUrlLayout = finder.castView(view, R.id.customUrlLayout, "field 'customUrlLayout'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
				View p0) {
				target.onCustormClick();
			}
		});
		view = finder.findRequiredView(source, R.id.ivYouTube, "field 'ivYouTube'");
		target.ivYouTube = finder.castView(view, R.id.ivYouTube, "field 'ivYouTube'");
		view = finder.findRequiredView(source, R.id.tvYouTubeAuth, "field 'tvYouTubeAuth'");
		target.tvYouTubeAuth = finder.castView(view, R.id.tvYouTubeAuth, "field 'tvYouTubeAuth'");
		view = finder.findRequiredView(source, R.id.llPrivacy, "field 'llPrivacy'");
		target.llPrivacy = finder.castView(view, R.id.llPrivacy, "field 'llPrivacy'");
		view = finder.findRequiredView(source, R.id.tvPrivacyPublic, "field 'tvPrivacyPublic'");
		target.tvPrivacyPublic = finder.castView(view, R.id.tvPrivacyPublic, "field 'tvPrivacyPublic'");
		view = finder.findRequiredView(source, R.id.tvPrivacyFacebookFriend, "field 'tvPrivacyFacebookFriend'");
		target.tvPrivacyFacebookFriend = finder.castView(view, R.id.tvPrivacyFacebookFriend, "field 'tvPrivacyFacebookFriend'");
		view = finder.findRequiredView(source, R.id.tvPrivacyYoutubeFriend, "field 'tvPrivacyYoutubeFriend'");
		target.tvPrivacyYoutubeFriend = finder.castView(view, R.id.tvPrivacyYoutubeFriend, "field 'tvPrivacyYoutubeFriend'");
		view = finder.findRequiredView(source, R.id.tvPrivacyPrivate, "field 'tvPrivacyPrivate'");
		target.tvPrivacyPrivate = finder.castView(view, R.id.tvPrivacyPrivate, "field 'tvPrivacyPrivate'");
		view = finder.findRequiredView(source, R.id.flAddCover, "field 'flAddCover'");
		target.flAddCover = finder.castView(view, R.id.flAddCover, "field 'flAddCover'");
		view = finder.findRequiredView(source, R.id.ivCover, "field 'ivCover'");
		target.ivCover = finder.castView(view, R.id.ivCover, "field 'ivCover'");
		view = finder.findRequiredView(source, R.id.tvAddCover, "field 'tvAddCover'");
		target.tvAddCover = finder.castView(view, R.id.tvAddCover, "field 'tvAddCover'");
		// The Facebook and YouTube rows have no fields, so these lookups only attach click
		// handlers.
		view = finder.findRequiredView(source, R.id.llFacebook, "method 'onFacebookClick'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
				View p0) {
				target.onFacebookClick();
			}
		});
		view = finder.findRequiredView(source, R.id.llYouTube, "method 'onYouTubeClick'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
				View p0) {
				target.onYouTubeClick();
			}
		});
	}
	/**
	 * Only fields are cleared; the click listeners set in bind stay on their views.
	 */
	@Override
	public void unbind(
		final T target) {
		target.titleBar = null;
		target.llWeibo = null;
		target.weiboDivide = null;
		target.ivWeibo = null;
		target.ivFacebook = null;
		target.tvWeiboAuth = null;
		target.tvFacebookAuth = null;
		target.ivCustom = null;
		target.customUrlLayout = null;
		target.ivYouTube = null;
		target.tvYouTubeAuth = null;
		target.llPrivacy = null;
		target.tvPrivacyPublic = null;
		target.tvPrivacyFacebookFriend = null;
		target.tvPrivacyYoutubeFriend = null;
		target.tvPrivacyPrivate = null;
		target.flAddCover = null;
		target.ivCover = null;
		target.tvAddCover = null;
	}
}

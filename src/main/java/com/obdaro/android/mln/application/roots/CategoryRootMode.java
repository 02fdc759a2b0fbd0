/*
 * Treats one fixed category as the app's home screen. It opens ViewCategoryActivity for that
 * category, optionally stacks an article screen and an ad on top, and answers the RootMode feature
 * questions with fixed values. Both launch methods end in launchActivityStack, which takes a
 * bottom-to-top back stack from getLaunchIntentStack and starts it. The only exception is the
 * ad-free root launch, which starts a single activity.
 */
package com.obdaro.android.mln.application.roots;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.google.common.base.Optional;

public class CategoryRootMode implements RootMode {
	private final String mRootCategoryId;

	public CategoryRootMode(final String categoryId) {
		this.mRootCategoryId = categoryId;
	}

	@Override
	public MlnUri launchRootActivityStack(final Context context, final Optional<AdagogoAd> adagogoAd) {
		final MlnUri target = MlnUri.create(mRootCategoryId);
		// With an ad, the category screen must sit beneath the ad so that backing out of the ad
		// lands on it, hence the full stack. Without an ad, a plain startActivity is enough.
		if ( adagogoAd.isPresent()) {
			launchActivityStack(context, target, adagogoAd);
		} else {
			final Intent catIntent = new Intent(context, ViewCategoryActivity.class);
			catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, target);
			context.startActivity(catIntent);
		}
		return target;
	}

	@Override
	public MlnUri launchPushActivityStack(final Context context, final MlnUri target, final Optional<AdagogoAd> adagogoAd) {
		// The push path always builds a stack, even without an ad, so deep-linked articles get the
		// category screen beneath them.
		launchActivityStack(context, target, adagogoAd);
		return target;
	}

	private void launchActivityStack(final Context context, final MlnUri target, final Optional<AdagogoAd> adagogoAd) {
		final TaskStackBuilder stackBuilder = getLaunchIntentStack(context, target, adagogoAd);
		stackBuilder.startActivities();
	}

	private MlnUri getDefaultLaunchUri() {
		return MlnUri.create(mRootCategoryId);
	}

	private TaskStackBuilder getLaunchIntentStack(final Context context, final MlnUri target, final Optional<AdagogoAd> adagogoAd) {
		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The category screen is always the bottom entry, so Back from an article or an ad returns
		// to it.
		final Intent catIntent = new Intent(context, ViewCategoryActivity.class);
		catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, target);

		stackBuilder.addNextIntent(catIntent);

		// add additional view articles from the address if necessary
		final Optional<String> oSubcatId = target.getSubcategoryId();
		// An article screen is added only when the target has both a subcategory id and an article
		// guid. A guid without a subcategory adds nothing.
		if ( oSubcatId.isPresent() ) {
			final Optional<String> oArticleGuid = target.getArticleGuid();
			if (oArticleGuid.isPresent()) {
				final Intent articleIntent = new Intent(context, ViewArticleStreamSetActivity.class);
				articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, target);
				articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, oArticleGuid.get());
				stackBuilder.addNextIntent(articleIntent);
			}
		}

		// add the ad on the top
		if ( adagogoAd.isPresent()) {
			// Added last, so it is the screen shown first. The extra key is the literal "EXTRA_AD"
			// rather than a shared constant.
			final Intent adIntent = new Intent(context, AppOpenAdActivity.class);
			adIntent.putExtra("EXTRA_AD",  adagogoAd.get());
			stackBuilder.addNextIntent(adIntent);
		}

		return stackBuilder;
	}

	/**
	 * All eight flags here are constants, and each is the opposite of the matching value in
	 * FrontPageRootMode.
	 */
	@Override
	public boolean hasSubcategorySelectionSlider() {
		return false;
	}

	@Override
	public boolean doesViewingCategoryDisplaysAllSubcategories() {
		return false;
	}

	@Override
	public boolean hasCategoryViewNotifications() {
		return true;
	}

	@Override
	public boolean allowsFrontPageFromCategoryView() {
		return false;
	}

	@Override
	public boolean doesCategoryViewLaunchUserPopups() {
		return true;
	}

	@Override
	public boolean doesOverScrollOpenDrawer() {
		return true;
	}

	@Override
	public boolean shouldOpenDrawerOnFirstLoad() {
		return true;
	}

	@Override
	public boolean shouldFinishOnFailure() {
		return false;
	}

	public String getmRootCategoryId() {
		return mRootCategoryId;
	}

}

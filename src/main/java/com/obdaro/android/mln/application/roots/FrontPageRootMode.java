/*
 * Root mode for the front page. It starts FrontPageActivity, and when a target or ad is involved
 * it builds a back stack with the front page at the bottom. On top come the category screen, an
 * article screen and the ad, each only when the target or ad supplies it. Both launch methods go
 * through launchActivityStack, except the ad-free root launch, which starts the front page alone.
 * The feature flags are fixed constants, each the opposite of CategoryRootMode's.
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
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.google.common.base.Optional;

public class FrontPageRootMode implements RootMode {

	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	private static FrontPageRootMode instance;

	public static FrontPageRootMode getInstance() {
		if ( instance == null ) {
			instance = new FrontPageRootMode();
		}
		return instance;
	}

	@Override
	public MlnUri launchPushActivityStack(final Context context, final MlnUri target, final Optional<AdagogoAd> adagogoAd) {
		launchActivityStack(context, target, adagogoAd);
		return target;
	}

	@Override
	public MlnUri launchRootActivityStack(final Context context, final Optional<AdagogoAd> adagogoAd) {
		final MlnUri target = MlnUri.createFrontPageUri();
		// Without an ad, the front page would be the whole stack, so a single startActivity gives
		// the same screen as building one.
		if ( adagogoAd.isPresent()) {
			launchActivityStack(context, target, adagogoAd);
		} else {
			final Intent fpIntent = new Intent(context, FrontPageActivity.class);
			context.startActivity(fpIntent);
		}
		return target;
	}

	private void launchActivityStack(final Context context, final MlnUri target, final Optional<AdagogoAd> adagogoAd) {
		final TaskStackBuilder stackBuilder = getLaunchIntentStack(context, target, adagogoAd);
		stackBuilder.startActivities();
	}

	private TaskStackBuilder getLaunchIntentStack(final Context context, final MlnUri target, final Optional<AdagogoAd> adagogoAd) {
		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// the front page is always at the bottom; if the uri includes a category/taplet or article
		// the corresponding views are pushed on top of it
		// add the base Front Page screen
		final Intent fpIntent = new Intent(context, FrontPageActivity.class);
		stackBuilder.addNextIntent(fpIntent);


		// A null target is accepted here and yields only the front page, plus the ad if present.
		if ( target != null ) {
			final Optional<String> oCatId = target.getCategoryId();
			// Nothing beyond the front page is added unless the target has a category id.
			// Subcategory and article are read only inside this branch, so an article without a
			// category is dropped.
			if ( oCatId.isPresent() ) {

				// add additional view categories and taplets from the address if necessary
				final Intent catIntent = new Intent(context, ViewCategoryActivity.class);
				catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, target);

				stackBuilder.addNextIntent(catIntent);

				// add additional view articles from the address if necessary
				final Optional<String> oSubcatId = target.getSubcategoryId();
				// Example: a target with a category, subcategory and article guid gives front
				// page, category, then article, plus the ad if present. That makes up to four
				// screens, with the last one shown.
				if ( oSubcatId.isPresent() ) {
					final Optional<String> oArticleGuid = target.getArticleGuid();
					if (oArticleGuid.isPresent()) {
						final Intent articleIntent = new Intent(context, ViewArticleStreamSetActivity.class);
						articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, target);
						articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, oArticleGuid.get());
						stackBuilder.addNextIntent(articleIntent);
					}
				}
			}
		}

		// add the ad on the top
		if ( adagogoAd.isPresent()) {
			// The ad goes on top so it is the first screen seen, and Back from it reveals the
			// deep-linked content beneath.
			final Intent adIntent = new Intent(context, AppOpenAdActivity.class);
			adIntent.putExtra("EXTRA_AD", adagogoAd.get());
			stackBuilder.addNextIntent(adIntent);
		}
		return stackBuilder;
	}

	@Override
	public boolean hasSubcategorySelectionSlider() {
		return true;
	}

	@Override
	public boolean doesViewingCategoryDisplaysAllSubcategories() {
		return true;
	}

	@Override
	public boolean hasCategoryViewNotifications() {
		return false;
	}

	@Override
	public boolean allowsFrontPageFromCategoryView() {
		return true;
	}

	@Override
	public boolean doesCategoryViewLaunchUserPopups() {
		return false;
	}

	@Override
	public boolean doesOverScrollOpenDrawer() {
		return false;
	}


	@Override
	public boolean shouldFinishOnFailure() {
		return true;
	}

	@Override
	public boolean shouldOpenDrawerOnFirstLoad() {
		return false;
	}
}

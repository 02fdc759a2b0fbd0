package com.obdaro.android.mln.application.roots;

import android.content.Context;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.google.common.base.Optional;

/**
 * Decides which screen forms the bottom of the back stack, and answers fixed UI questions. Both
 * implementations here return constants from every boolean query.
 */
public interface RootMode {

	/**
	 * Launches the activity stack corresponding to the uri: the root screen first,
	 * then categories, taplets and articles that correspond to the target.
	 *
	 * @param context		source context
	 * @param target		target to deep link towards
	 * @param adagogoAd	if present the corresponding view ad activity will be added as the landing in the stack
	 *
	 * @return	the target that was launched
	 */
	MlnUri launchPushActivityStack(Context context, MlnUri target, Optional<AdagogoAd> adagogoAd);

	/**
	 * Launches the root mode activity stack.
	 *
	 * @return	the uri of the launched root
	 */
	MlnUri launchRootActivityStack(Context context, Optional<AdagogoAd> adagogoAd);

	boolean hasSubcategorySelectionSlider();

	/**
	 * Used to determine if swiping right from a a category view should display all categories or only child taplets
	 *
	 * @return {@code true} if sliding should show all categories
	 */
	boolean doesViewingCategoryDisplaysAllSubcategories();

	/**
	 * Used to display a notification count on the category view activity if application mode wants us do display it
	 *
	 * @return {@code true} if category view should show a notification count
	 */
	boolean hasCategoryViewNotifications();

	/**
	 * Can front page be one of the items clicked on the list of navigation drawer items in a category view
	 *
	 * @return {@code true} if front page should be one of the items clickable on the drawer in category view
	 */
	boolean allowsFrontPageFromCategoryView();


	/**
	 * Used to check if we should launch popups that explain features to users
	 *
	 * @return {@code true} if the category view should trigger user popups
	 */
	boolean doesCategoryViewLaunchUserPopups();

	boolean doesOverScrollOpenDrawer();

	
	/**
	 * The front page mode returns true, and the category mode returns false.
	 */
	boolean shouldFinishOnFailure();

	/**
	 * The category mode returns true, and the front page mode returns false.
	 */
	boolean shouldOpenDrawerOnFirstLoad();

}

/*
 * Base type for a served Adagogo ad. It holds the identifying fields and call-to-action list
 * parsed from the server, chooses a display mode from those actions, and records impressions once.
 * Subclasses supply the creative. getClickIntent hands the whole serialized ad to
 * LauncherActivity, and shown logs through AdagogoMetricServiceUtils before setting the impression
 * flag.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.List;

public abstract class AdagogoAd implements Serializable {
	private static final long serialVersionUID = 8636532572758319811L;
	private static final String TAG = AdagogoAd.class.getSimpleName();

	/**
	 * Display modes returned by getDisplayMode, ordered from no call-to-action to full.
	 */
	public static int NO_CTA_MODE = 0;
	public static int WEB_CTA_ONLY_MODE = 1;
	public static int FULL_CTA_MODE = 2;

	private final String id;
	private final AdagogoAdType type;
	private final ImmutableList<CallToActionDefinition> clickActions;
	private final String company;
	private final String adTypeId;
	private final String subcatId;
	private final String catId;
	private final boolean national;

	/**
	 * The only mutable state; it is serialized with the ad, so a copy passed in an Intent keeps
	 * the flag as it was when the copy was made.
	 */
	private boolean impressionSent = false;

	/**
	 * All reference arguments must be non-null. clickActions is copied into an ImmutableList,
	 * which also rejects null elements, so later changes to the caller's list have no effect.
	 */
	protected AdagogoAd(String id, String company, AdagogoAdType type, String adTypeId, List<CallToActionDefinition> clickActions, String catId, String subcatId, boolean national) {
		Preconditions.checkNotNull(id);
		Preconditions.checkNotNull(company);
		Preconditions.checkNotNull(type);
		Preconditions.checkNotNull(adTypeId);
		Preconditions.checkNotNull(clickActions);
		Preconditions.checkNotNull(catId);
		Preconditions.checkNotNull(subcatId);

		this.id = id;
		this.company = company;
		this.type = type;
		this.adTypeId = adTypeId;
		this.clickActions = ImmutableList.copyOf(clickActions);
		this.catId = catId;
		this.subcatId = subcatId;
		this.national = national;
	}

	public abstract PositionableAdCreative getCreative();

	public String getAdTypeId() {
		return adTypeId;
	}

	public String getCatId() {
		return catId;
	}

	public List<CallToActionDefinition> getClickActions() {
		return clickActions;
	}

	public Intent getClickIntent(Context context, String launchUrl) {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName(context, LauncherActivity.class);
		intent.setComponent(comp);
		intent.putExtra(LauncherActivity.EXTRA_AD_DATA, this);
		intent.putExtra(LauncherActivity.EXTRA_LAUNCHED_BY_URL, launchUrl);
		return intent;
	}

	public String getCompany() {
		return company;
	}

	/**
	 * A single action of type WEB gives WEB_CTA_ONLY_MODE. A single action of another type, or two
	 * or more actions of any type, give FULL_CTA_MODE. An empty list gives NO_CTA_MODE.
	 */
	public int getDisplayMode() {
		int result = NO_CTA_MODE;
		int clickActionCount = this.clickActions.size();
		if (clickActionCount > 0) {
			CallToActionDefinition def = Iterables.getFirst(clickActions, null);
			if (clickActionCount == 1 && AdagogoCallToActionType.WEB.equals(def.getType())) {
				result = WEB_CTA_ONLY_MODE;
			} else {
				result = FULL_CTA_MODE;
			}
		}
		return result;
	}

	public String getId() {
		return id;
	}

	public String getSubcatId() {
		return subcatId;
	}

	public AdagogoAdType getType() {
		return type;
	}

	public boolean hasImpressionBeenSent() {
		return this.impressionSent;
	}

	public boolean isNational() {
		return this.national;
	}

	public void setImpressionSent(boolean sent) {
		this.impressionSent = sent;
	}

	/**
	 * Logs only while the flag is false and sets it afterwards, so repeated calls on the same
	 * instance log once.
	 */
	public void shown(Context context) {
		if (!hasImpressionBeenSent()) {
			AdagogoMetricServiceUtils.logAdagogoImpression(context, this);
			setImpressionSent(true);
		}
	}

}

/*
 * An ad whose creative is HTML. It passes its common fields to AdagogoAd and keeps the
 * HTMLAdCreative for rendering.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.google.common.base.Preconditions;

import java.util.List;

public class HTMLAdagogoAd extends AdagogoAd
{
	private static final long serialVersionUID = 3638199340361758716L;

	public static HTMLAdagogoAd create(String id, String company,
			AdagogoAdType adType, String adTypeId,
			List<CallToActionDefinition> ctaDefinitions, String catId,
			String subcatId, boolean nationwide, HTMLAdCreative creative)
	{
		HTMLAdagogoAd result = new HTMLAdagogoAd(id, company, adType, adTypeId,
				ctaDefinitions, catId, subcatId, nationwide, creative);
		return result;
	}

	private HTMLAdCreative mCreative = null;

	protected HTMLAdagogoAd(String id, String company, AdagogoAdType adType,
			String adTypeId, List<CallToActionDefinition> ctaDefinitions,
			String catId, String subcatId, boolean nationwide,
			HTMLAdCreative creative)
	{
		super(id, company, adType, adTypeId, ctaDefinitions, catId, subcatId,
				nationwide);
		// A null creative throws NullPointerException at construction, so getCreative never
		// returns null for an ad built here.
		Preconditions.checkNotNull(creative);
		mCreative = creative;
	}

	@Override
	public HTMLAdCreative getCreative()
	{
		return mCreative;
	}
}

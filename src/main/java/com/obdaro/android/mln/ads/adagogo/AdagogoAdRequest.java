/*
 * Describes one ad request by type, category, subcategory and optional location. It fetches the
 * response lazily through an AdagogoRequestProcessor and caches the result until clearResponse is
 * called.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.location.Location;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class AdagogoAdRequest {

    public static final String NUMBER_ID = "number";
    public static final String DEFAULT_SUBCATEGORY = "0";
    public static final String DEFAULT_CATEGORY = "0";

	/**
	 * Category comes from the advice entry "catId" and subcategory from "feedId"; missing entries
	 * stay null and later read back as "0".
	 */
	public static AdagogoAdRequest createRequest(AdagogoAdType type, @SuppressWarnings("MismatchedQueryAndUpdateOfCollection") Map<String, String> advice, Location currentLocation ) {
		Preconditions.checkNotNull(type);
		Preconditions.checkNotNull(advice);

		String catId = advice.get("catId");
		String subcatId = advice.get("feedId");
		return new AdagogoAdRequest(type, catId, subcatId, currentLocation);
	}

	private AdagogoRequestProcessor mRequestProcessor = null;

	/**
	 * Cached result of the last processor call; null means no request has completed or the cache
	 * was cleared.
	 */
	private AdagogoAdResponse mResponse = null;

	private String mRequestSubcategory = null;
	private String mRequestCategory = null;
	private AdagogoAdType mRequestAdType = null;
	private Location mRequestLocation = null;

	/**
	 * Package-private so a different processor can be supplied; null falls back to
	 * DefaultAdagogoRequestProcessor.
	 */
	AdagogoAdRequest(AdagogoAdType type, String requestCategory, String requestSubcategory, Location requestLocation, AdagogoRequestProcessor processor) {
		Preconditions.checkNotNull(type);
		mRequestAdType = type;
		mRequestCategory = requestCategory;
		mRequestSubcategory = requestSubcategory;
		mRequestLocation = requestLocation;
		mRequestProcessor = processor != null ? processor : new DefaultAdagogoRequestProcessor();
	}

	public AdagogoAdRequest(AdagogoAdType type, String requestCategory, String requestSubcategory, Location requestLocation) {
		this(type, requestCategory, requestSubcategory, requestLocation, new DefaultAdagogoRequestProcessor());
	}

	public void clearResponse(){
		mResponse = null;
	}

	/**
	 * @return the number of Ads to be fetched
	 */
	public int getNumberOfSpots() {
		return 1;
	}


	public AdagogoAdType getRequestedAdType() {
		return mRequestAdType;
	}

	/**
	 * A null category reads as DEFAULT_CATEGORY, so callers never get null here; the subcategory
	 * getter below works the same way.
	 */
	public String getRequestedCategory() {
		return Objects.firstNonNull(mRequestCategory, DEFAULT_CATEGORY);
	}

	public Optional<Location> getRequestedLocation() {
		return Optional.fromNullable(mRequestLocation);
	}

	public String getRequestedSubcategory() {
		return Objects.firstNonNull(mRequestSubcategory, DEFAULT_SUBCATEGORY);
	}

	/**
	 * Calls the processor only while no response is cached; if the processor returns null, the
	 * next call asks it again.
	 */
	public AdagogoAdResponse getResponse(Context context) {
		Preconditions.checkNotNull(context);
		if( mResponse == null ){
			mResponse = mRequestProcessor.request(context, this);
		}
		return mResponse;
	}

	public boolean hasResponse() {
		return mResponse != null;
	}
}

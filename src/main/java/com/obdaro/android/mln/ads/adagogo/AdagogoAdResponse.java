/*
 * Holds the outcome of one ad request: the ads returned, the category, subcategory and type that
 * were asked for, and a response code of NO_INVENTORY, ERROR or FILLED. Instances come from the
 * static factory, which copies each argument into its field without checks, so any of them may be
 * null. The nested ErrorAdResponse is used when there is no parsed response. It keeps only the
 * request's category and subcategory, and its ads, link id, app id, response code and fill getters
 * return fixed values.
 */
package com.obdaro.android.mln.ads.adagogo;

import java.util.Collections;
import java.util.List;

public class AdagogoAdResponse
{
	private List<AdagogoAd> ads;
	private String linkId;
	private String mlnAppId;

	private String requestedCategory;
	private String requestedSubcategory;

	private AdagogoAdType requestedType;

	private ResponseCode responseCode;

	public static enum ResponseCode
	{
		NO_INVENTORY, ERROR, FILLED;
	}

	public static AdagogoAdResponse create(String linkId,
			String mlnAppId, String requestedCategory,
			String requestedSubcategory, AdagogoAdType requestedAdType,
			ResponseCode responseCode, List<AdagogoAd> ads)
	{
		AdagogoAdResponse result = new AdagogoAdResponse();
		result.linkId = linkId;
		result.mlnAppId = mlnAppId;

		result.requestedCategory = requestedCategory;
		result.requestedSubcategory = requestedSubcategory;
		result.requestedType = requestedAdType;

		result.responseCode = responseCode;

		result.ads = ads;
		return result;
	}

	private AdagogoAdResponse()
	{

	}

	public List<AdagogoAd> getAds()
	{
		return ads;
	}

	String getLinkId()
	{
		return linkId;
	}

	String getMlnAppId()
	{
		return mlnAppId;
	}

	public String getRequestedCategory()
	{
		return requestedCategory;
	}

	public String getRequestedSubcategory()
	{
		return requestedSubcategory;
	}

	public AdagogoAdType getRequestedType()
	{
		return this.requestedType;
	}

	public ResponseCode getResponseCode()
	{
		return responseCode;
	}

	/**
	 * Compares from the constant side, so a null response code gives false instead of throwing.
	 */
	public boolean wasFilled()
	{
		return ResponseCode.FILLED.equals(responseCode);
	}

	public static class ErrorAdResponse extends AdagogoAdResponse
	{
		private String mRequestedCategory;
		private String mRequestedSubcategory;

		/**
		 * Only the category and subcategory are read from the request. The outer class's fields
		 * stay unset, which is why the getters below are overridden.
		 */
		public ErrorAdResponse(AdagogoAdRequest request)
		{
			this.mRequestedCategory = request.getRequestedCategory();
			this.mRequestedSubcategory = request.getRequestedSubcategory();
		}

		@Override
		public List<AdagogoAd> getAds()
		{
			// Returns an empty list, never null, so callers can loop over it without a check. The
			// list is immutable and must not be modified.
			return Collections.emptyList();
		}

		@Override
		String getLinkId()
		{
			return "UNKNOWN_LINKID";
		}

		@Override
		String getMlnAppId()
		{
			return "UNKNOWN_APPID";
		}

		@Override
		public String getRequestedCategory()
		{
			return this.mRequestedCategory;
		}

		@Override
		public String getRequestedSubcategory()
		{
			return this.mRequestedSubcategory;
		}

		@Override
		public ResponseCode getResponseCode()
		{
			return ResponseCode.ERROR;
		}

		@Override
		public boolean wasFilled()
		{
			return false;
		}
	}

}

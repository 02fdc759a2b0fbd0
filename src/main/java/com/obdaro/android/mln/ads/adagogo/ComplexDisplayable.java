/*
 * Holds one place shown by a call to action: a title, an address, and a latitude and longitude.
 * The coordinates are kept as strings exactly as given, with no parsing or range check. The
 * private constructor leaves the factory as the only way to build one.
 */
package com.obdaro.android.mln.ads.adagogo;

import java.io.Serializable;

public class ComplexDisplayable implements Serializable
{
	private static final long serialVersionUID = 8825866060887325594L;
	private String title;
	private String latitude;
	private String longitude;
	private String address;

	public static ComplexDisplayable create(String title, String latitude,
			String longitude, String address)
	{
		ComplexDisplayable result = new ComplexDisplayable();
		result.title = title;
		result.latitude = latitude;
		result.longitude = longitude;
		result.address = address;

		return result;
	}

	private ComplexDisplayable()
	{

	}

	public String getAddress()
	{
		return this.address;
	}

	public String getLatitude()
	{
		return this.latitude;
	}

	public String getLongitude()
	{
		return this.longitude;
	}

	public String getTitle()
	{
		return this.title;
	}
}

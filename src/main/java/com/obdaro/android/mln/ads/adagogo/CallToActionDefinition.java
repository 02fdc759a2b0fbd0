/*
 * Describes one call to action attached to an ad: its title, icon, type, value and what it
 * displays. One factory sets a list of complex displayables and leaves the simple string null. The
 * other sets the string and leaves the list null. So at most one of getComplexDisplayables and
 * getSimpleDisplayable returns a value. All fields are fixed once the factory returns, because the
 * constructor is private and there are no setters.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;

import java.io.Serializable;
import java.util.List;

public class CallToActionDefinition implements Serializable
{
	private static final long serialVersionUID = 2733203297814849707L;
	private String title;
	private String icon;
	private AdagogoCallToActionType type;

	private String value;

	// complex data
	private List<ComplexDisplayable> complexDisplayables;

	// simple data
	private String displayable;

	public static CallToActionDefinition create(String title, String icon,
			AdagogoCallToActionType type, String value,
			List<ComplexDisplayable> displayables)
	{
		CallToActionDefinition result = new CallToActionDefinition();
		result.title = title;
		result.icon = icon;
		result.type = type;
		result.complexDisplayables = displayables;

		result.value = value;

		return result;
	}

	public static CallToActionDefinition create(String title, String icon,
			AdagogoCallToActionType type, String value, String displayable)
	{
		CallToActionDefinition result = new CallToActionDefinition();
		result.title = title;
		result.icon = icon;
		result.type = type;

		result.displayable = displayable;

		result.value = value;

		return result;
	}

	private CallToActionDefinition()
	{

	}

	public List<ComplexDisplayable> getComplexDisplayables()
	{
		return this.complexDisplayables;
	}

	public String getIcon()
	{
		return this.icon;
	}

	public String getSimpleDisplayable()
	{
		return this.displayable;
	}

	public String getTitle()
	{
		return this.title;
	}

	public AdagogoCallToActionType getType()
	{
		return this.type;
	}

	public String getValue()
	{
		return this.value;
	}
}

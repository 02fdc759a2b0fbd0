/*
 * Builds an HTML ad from a template by putting head and body script values in place of two marker
 * comments. The factory requires a non-empty template and accepts null for either value; a null
 * value leaves its marker in the output. getRenderedValue composes the result on first use and
 * caches it, since the parts cannot change after creation.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Serializable;

public class HTMLAdCreative extends PositionableAdCreative implements
		Serializable
{

	private static final String HTML_HEAD_REPLACE_TOKEN = "<!--MLN_AD-HEAD-->";
	private static final String HTML_BODY_REPLACE_TOKEN = "<!--MLN_AD-BODY-->";

	private static final long serialVersionUID = -7856129366988743712L;

	public static HTMLAdCreative create(String htmlTemplate,
			String headScriptValue, String bodyScriptValue, int position)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(htmlTemplate));

		HTMLAdCreative creative = new HTMLAdCreative(position);

		creative.mHtmlTemplate = htmlTemplate;
		creative.mHtmlHeadValue = Optional.fromNullable(headScriptValue);
		creative.mHtmlBodyValue = Optional.fromNullable(bodyScriptValue);

		return creative;
	}

	private String mHtmlTemplate;
	private Optional<String> mHtmlHeadValue;
	private Optional<String> mHtmlBodyValue;
	private Optional<String> mHtmlComposedValue = Optional.absent();

	private HTMLAdCreative(int position)
	{
		super(position);
	}

	public String getRenderedValue()
	{
		if (!this.mHtmlComposedValue.isPresent())
		{
			String result = this.mHtmlTemplate;

			if (mHtmlHeadValue.isPresent())
			{
				// String.replace swaps every occurrence of the marker. The head is replaced first,
				// so a head value that itself contains the body marker also has that marker filled
				// by the body value.
				result = result.replace(HTML_HEAD_REPLACE_TOKEN,
						mHtmlHeadValue.get());
			}

			if (mHtmlBodyValue.isPresent())
			{
				result = result.replace(HTML_BODY_REPLACE_TOKEN,
						mHtmlBodyValue.get());
			}

			this.mHtmlComposedValue = Optional.of(result);
		}

		return mHtmlComposedValue.get();
	}
}

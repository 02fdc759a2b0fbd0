/*
 * Builds the description string for navigation events by joining a category name with an optional
 * subcategory and item URL, separated by '|'.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class MLNEventUtils {
	private static final char SEPARATOR = '|';
	
	/**
	 * The category is required. The URL is appended only after a subcategory, so
	 * ("News","Local","u") gives "News|Local|u" and ("News",null,"u") gives "News".
	 */
	static String buildDescription(String categoryName, String subcategoryName, String itemUrl) {
		Preconditions.checkNotNull(categoryName);
		StringBuilder builder = new StringBuilder(categoryName);
		if (!Strings.isNullOrEmpty(subcategoryName)) {
			builder.append(SEPARATOR);
			builder.append(subcategoryName);
			if (!Strings.isNullOrEmpty(itemUrl)) {
				builder.append(SEPARATOR);
				builder.append(itemUrl);
			}
		}
		
		return builder.toString();
	}
}

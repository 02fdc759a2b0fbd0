/*
 * Declares the title and link an item offers when it is shared.
 */
package com.obdaro.android.mln.content;

public interface Shareable {
	public String getShareTitle();
	public String getShareLink();
}

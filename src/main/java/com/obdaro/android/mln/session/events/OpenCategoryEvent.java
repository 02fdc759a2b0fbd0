/*
 * Event for selecting a top-level category. It labels and describes itself by category name alone
 * and fills the subcategory-related URL placeholders with fixed values.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.ModifiableURL;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

public class OpenCategoryEvent extends BaseMLNEvent {
	/**
	 * Sent as the subcategory id, since a category selection carries none.
	 */
	private static final String UNKNOWN_SUBCAT_ID = "0";


	public OpenCategoryEvent(String catId, String catName, String sessionId, long timestamp) {
		super(catId, catName, sessionId, timestamp);
	}

	@Override
	public void applyToUrl(ModifiableURL url) {
		// The base class fills its placeholders first. _SELECTED_CATEGORY_ is "1" here, while
		// OpenSubcategoryEvent sends "0", and the article title is set to empty.
		super.applyToUrl(url);
		url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", UNKNOWN_SUBCAT_ID);
		url.replaceFirstMatchingValue("_SELECTED_CATEGORY_", "1");
		url.replaceFirstMatchingValue("_ARTICLE_TITLE_", "");
	}

	@Override
	public String getEventAction() {
		return "Category Selected";
	}

	@Override
	public String getEventCategory() {
		return "Navigation";
	}

	@Override
	public String getEventDescription() {
		// With a null subcategory, the description is just the category name. buildDescription
		// throws if that name is null.
		return MLNEventUtils.buildDescription(mCatName, null, null);
	}

	@Override
	public String getEventLabel() {
		return Objects.firstNonNull(mCatName, "Unknown");
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("Category", mCatId).add("timestamp", mTimestamp).toString();
	}

}

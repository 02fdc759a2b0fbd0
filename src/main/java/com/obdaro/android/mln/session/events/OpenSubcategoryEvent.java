/*
 * Event for selecting a subcategory within a category. It requires a subcategory id and name,
 * fills the subcategory placeholders of a metrics URL, and builds its label and description from
 * both the category and subcategory names.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.ModifiableURL;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class OpenSubcategoryEvent extends BaseMLNEvent {
	private static final String LABEL_FORMAT = "%s - %s";

	private String mSubcatId;
	private String mSubcatName;

	public OpenSubcategoryEvent(String catId, String catName, String subcatId, String subcategoryName, String sessionId, long timestamp) {
		super(catId, catName, sessionId, timestamp);
		// A null id or name throws NullPointerException at construction, so the later methods use
		// both without checks.
		mSubcatId = Preconditions.checkNotNull(subcatId);
		mSubcatName = Preconditions.checkNotNull(subcategoryName);
	}

	@Override
	public void applyToUrl(ModifiableURL url) {
		super.applyToUrl(url);
		url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", mSubcatId);
		// "0" marks a subcategory selection, while OpenCategoryEvent sends "1". The article title
		// placeholder is set to empty.
		url.replaceFirstMatchingValue("_SELECTED_CATEGORY_", "0");
		url.replaceFirstMatchingValue("_ARTICLE_TITLE_", "");
	}

	@Override
	public String getEventAction() {
		return "Subcategory Selected";
	}

	@Override
	public String getEventCategory() {
		return "Navigation";
	}

	@Override
	public String getEventDescription() {
		// Gives "category|subcategory", for example "News|Local". The item URL part is never added
		// because null is passed.
		return MLNEventUtils.buildDescription(mCatName, mSubcatName, null);
	}

	@Override
	public String getEventLabel() {
		// "News" and "Local" give "News - Local". A null category name is shown as "Unknown".
		String label = String.format(LABEL_FORMAT,
				                            Objects.firstNonNull(mCatName, "Unknown"),
				                            Objects.firstNonNull(mSubcatName, "Unknown"));
		return label;
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("Category", mCatId).add("Subcategory", mSubcatId).add("timestamp", mTimestamp).toString();
	}
}

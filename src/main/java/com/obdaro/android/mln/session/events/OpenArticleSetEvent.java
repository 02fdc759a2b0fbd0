/*
 * Analytics-only event for opening an article set. It has no session id or URL substitution, and
 * reports category "Content" with no value.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Optional;

public class OpenArticleSetEvent extends BaseEvent implements RecordableEvent {
	private String categoryName;
	private String subcategoryName;

	public OpenArticleSetEvent(long timestamp, String catName, String subcatName) {
		super(timestamp);
		categoryName = catName;
		subcategoryName = subcatName;
	}

	@Override
	public String getEventAction() {
		return "Article Set Open";
	}


	@Override
	public String getEventCategory() {
		return "Content";
	}

	@Override
	public String getEventLabel() {
		// Plain concatenation turns a null part into "null", so ("News", null) gives "News/null".
		return categoryName + "/" + subcategoryName;
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}
}

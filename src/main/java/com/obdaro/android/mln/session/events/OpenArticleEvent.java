/*
 * Content event for an opened article. It adds an article title to the shared content fields and
 * uses it as a fallback label.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;

public class OpenArticleEvent extends BaseMLNContentEvent {
	private String mArticleTitle;

	public OpenArticleEvent(String catId, String catName, String subcatId, String subcatName, String articleLink,
							String articleTitle, String sessionId, long timestamp) {
		super(catId, catName, subcatId, subcatName, articleLink, sessionId, timestamp);
		mArticleTitle = articleTitle;
	}

	@Override
	public String getContentLink() {
		return getEventLabel();
	}

	@Override
	public String getEventAction() {
		return "Article Viewed";
	}

	@Override
	public String getEventLabel() {
		// Prefers the link, then the title, then "Unknown". getContentLink returns this same
		// label, so with a null link it yields the title.
		return Objects.firstNonNull(Objects.firstNonNull(mLink, mArticleTitle), "Unknown");
	}
}

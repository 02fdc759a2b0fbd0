/*
 * Content event for a viewed web page, labelled with the page URL itself.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class WebPageViewedEvent extends BaseEvent implements RecordableEvent {
	private final String mUrl;

	public WebPageViewedEvent(String url, long timestamp) {
		super(timestamp);
		// A null URL throws NullPointerException here, so getEventLabel never returns null.
		mUrl = Preconditions.checkNotNull(url);
	}

	@Override
	public String getEventAction() {
		return "Web Page Viewed";
	}

	@Override
	public String getEventCategory() {
		return "Content";
	}

	@Override
	public String getEventLabel() {
		return mUrl;
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}

}

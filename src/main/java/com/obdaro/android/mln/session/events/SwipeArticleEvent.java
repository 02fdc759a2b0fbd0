/*
 * Fixed-text event for swiping between articles: action "Swipe", category "Navigation", label
 * "Article", and no value. Only the timestamp differs between instances.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

public class SwipeArticleEvent extends BaseEvent implements RecordableEvent {

	public SwipeArticleEvent(long timestamp) {
		super(timestamp);
	}

	@Override
	public String getEventAction() {
		return "Swipe";
	}

	@Override
	public String getEventCategory() {
		return "Navigation";
	}

	@Override
	public String getEventLabel() {
		return "Article";
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}

	@Override
	public String toString() {
		// Shows only the timestamp, since it is the event's only variable field.
		return Objects.toStringHelper(this).add("timestamp", mTimestamp).toString();
	}
}

/*
 * Event for a tap on the weather widget. Every reported field is a constant, so only the timestamp
 * tells instances apart.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Optional;

public class WeatherWidgetClickEvent extends BaseEvent implements RecordableEvent {
	public WeatherWidgetClickEvent(long timestamp) {
		super(timestamp);
	}

	@Override
	public String getEventAction() {
		return "Weather Widget Clicked";
	}

	@Override
	public String getEventCategory() {
		return "Navigation";
	}

	@Override
	public String getEventLabel() {
		return "Unknown";
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}
}

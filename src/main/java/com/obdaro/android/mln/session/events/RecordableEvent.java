package com.obdaro.android.mln.session.events;

import com.google.common.base.Optional;

/**
 * Describes one event by action, category, label and an optional value. Every getEventValue
 * override shown in this package returns absent.
 */
public interface RecordableEvent extends Event {

	/**
	 * Returns the action of the event.
	 * @return The action of the event
	 */
	public String getEventAction();

	/**
	 * Returns the category name for the event.
	 * @return The category of the event
	 */
	public String getEventCategory();

	/**
	 * Returns the label for the event.
	 * @return The label for the event
	 */
	public String getEventLabel();

	/**
	 * Returns the value for the event.
	 * @return The value for the event
	 */
	public Optional<Long> getEventValue();
}

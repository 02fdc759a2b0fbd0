/*
 * Records a change of push-notification option, labelled "old > new". Each side is the text
 * PushUtils.getOptionString gives for the stored option code.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.push.PushUtils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

public class PushOptEvent extends BaseEvent implements RecordableEvent {

	/**
	 * These are raw option codes; their text comes only from PushUtils.
	 */
	private int mNewPushOption;
	private int mOriginalPushOption;

	public PushOptEvent(long timestamp, int originalPushOption, int newPushOption) {
		super(timestamp);
		mOriginalPushOption = originalPushOption;
		mNewPushOption = newPushOption;
	}

	@Override
	public String getEventAction() {
		return "Push Open";
	}

	@Override
	public String getEventCategory() {
		return "Application";
	}

	@Override
	public String getEventLabel() {
		return PushUtils.getOptionString(mOriginalPushOption) + " > " + PushUtils.getOptionString(mNewPushOption);
	}

	@Override
	public Optional<Long> getEventValue() {
		return Optional.absent();
	}

	@Override
	public String toString() {
		// Only the timestamp is shown; the two option codes are left out.
		return Objects.toStringHelper(this).add("timestamp", mTimestamp).toString();
	}
}

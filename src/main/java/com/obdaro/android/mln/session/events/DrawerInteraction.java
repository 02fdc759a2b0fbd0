/*
 * Navigation event for one use of the drawer. It records either the destination chosen or that the
 * drawer was dismissed, and carries no value.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

public class DrawerInteraction
    extends BaseEvent
    implements RecordableEvent
{
    /**
     * An absent value means the drawer was dismissed. The Optional itself must be non-null because
     * getEventLabel and toString call it.
     */
    private final Optional<String> mDestionation;
    public DrawerInteraction(long timestamp, Optional<String> destination) {
        super(timestamp);
        mDestionation = destination;
    }

    @Override
    public String getEventAction() {
        return "Drawer Open";
    }

    @Override
    public String getEventCategory() {
        return "Navigation";
    }

    @Override
    public String getEventLabel() {
        // For example, Optional.of("Sports") gives "Selected Sports" and an absent value gives
        // "<Dismissed>".
        return mDestionation.isPresent()? "Selected " + mDestionation.get() : "<Dismissed>";
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp",mTimestamp)
                .add("destination",mDestionation.orNull())
                .toString();
    }
}

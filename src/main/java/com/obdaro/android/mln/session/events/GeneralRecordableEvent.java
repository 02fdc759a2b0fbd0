/*
 * Free-form recordable event whose category, action and label are set by create, for cases without
 * their own event class. Its value is always absent.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Optional;

public class GeneralRecordableEvent
    extends BaseEvent
    implements RecordableEvent
{
    /**
     * Fields are set after construction with no null checks, so a null argument is returned as-is
     * by its getter.
     */
    public static GeneralRecordableEvent create(long timestamp,
                                                String eventCategory,
                                                String eventAction,
                                                String eventLabel)
    {
        GeneralRecordableEvent result = new GeneralRecordableEvent(timestamp);
        result.category = eventCategory;
        result.action = eventAction;
        result.label = eventLabel;
        return result;
    }

    private String action;
    private String category;
    private String label;

    /**
     * Private, so create is the only way to build one.
     */
    private GeneralRecordableEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public String getEventAction() {
        return action;
    }
    @Override
    public String getEventCategory() {
        return category;
    }
    @Override
    public String getEventLabel() {
        return label;
    }
    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }
}

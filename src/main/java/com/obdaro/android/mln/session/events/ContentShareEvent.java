/*
 * Event for sharing content through Android's share action. It is filed under "Application",
 * labelled with the shared URL, and carries no value. The URL must be non-null.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class ContentShareEvent
    extends BaseEvent
    implements RecordableEvent
{
    private final String mUrl;
    public ContentShareEvent(String url, long timestamp) {
        super(timestamp);
        mUrl = Preconditions.checkNotNull(url);
    }

    @Override
    public String getEventAction() {
        return "Share via Android";
    }

    @Override
    public String getEventCategory() {
        return "Application";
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

package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.ModifiableURL;

/**
 * Recordable event bound to a session and category that can fill article URL placeholders.
 */
public interface MLNEvent extends RecordableEvent
{
    String CONTEXT_SEPARATOR = "|";

    String getSessionId();
    String getCategoryId();
    String getCategoryName();
    /**
     * @param url the Modifiable article Url to apply the event to.
     */
    void applyToUrl(ModifiableURL url);
    String getEventDescription();
}

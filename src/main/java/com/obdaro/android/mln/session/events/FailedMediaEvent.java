/*
 * Content event logged when media at a link fails, with action "Media Failed". Labelling,
 * description and URL filling all come from BaseMLNContentEvent.
 */
package com.obdaro.android.mln.session.events;

public class FailedMediaEvent
    extends BaseMLNContentEvent
{
    public FailedMediaEvent(String catId, String catName,
                            String subcatId, String subcatName,
                            String mediaLink, String sessionId, long timestamp)
    {
        super(catId,catName,subcatId,subcatName,mediaLink,sessionId,timestamp);
    }

    @Override
    public String getEventAction() {
        return "Media Failed";
    }
}

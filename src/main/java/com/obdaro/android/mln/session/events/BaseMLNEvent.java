/*
 * Base for events tied to a news category and a session. It keeps their ids and the category name,
 * and applyToUrl writes the session and category ids into an article URL's placeholders.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.ModifiableURL;
import com.google.common.base.Preconditions;

public abstract class BaseMLNEvent
    extends BaseEvent
    implements MLNEvent
{
    protected final String mSessionId;
    protected final String mCatId;
    protected final String mCatName;

    /**
     * The category id, category name and session id must all be non-null, or a
     * NullPointerException is thrown.
     */
    public BaseMLNEvent(String categoryId, String categoryName,
                        String sessionId, long timestamp) {
        super(timestamp);
        mCatId = Preconditions.checkNotNull(categoryId);
        mCatName = Preconditions.checkNotNull(categoryName);
        mSessionId = Preconditions.checkNotNull(sessionId);
    }

    @Override
    public void applyToUrl(ModifiableURL url) {
        // The session id fills the "_RUN_ID_" placeholder.
        url.replaceFirstMatchingValue("_RUN_ID_",
                mSessionId);
        url.replaceFirstMatchingValue("_CATEGORY_ID_",
                mCatId);
    }

    @Override
    public final String getCategoryId() {
        return mCatId;
    }

    @Override
    public final String getCategoryName() {
        return mCatName;
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }
}

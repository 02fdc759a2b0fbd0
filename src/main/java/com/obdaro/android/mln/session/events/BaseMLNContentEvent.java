/*
 * Base for content events. It adds a subcategory and a content link to the category and session
 * that BaseMLNEvent holds. Each one is filed under category "Content", labelled with its link, and
 * carries no value. Subclasses still supply the action.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.ModifiableURL;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public abstract class BaseMLNContentEvent
    extends BaseMLNEvent
    implements MLNContentEvent {

    protected final String mLink;
    protected final String mSubcatId;
    protected final String mSubcatName;

    /**
     * The link and the subcategory id and name must be non-null, on top of the category and
     * session checks in super. Any null throws NullPointerException.
     */
    public BaseMLNContentEvent(String catId, String catName,
                               String subcatId, String subcatName,
                               String contentLink, String sessionId, long timestamp) {
        super(catId, catName, sessionId, timestamp);
        mLink = Preconditions.checkNotNull(contentLink);
        mSubcatId = Preconditions.checkNotNull(subcatId);
        mSubcatName = Preconditions.checkNotNull(subcatName);
    }

    @Override
    public void applyToUrl(ModifiableURL url) {
        // super fills the run id and category id first. Then the subcategory id goes in, the
        // selected-category slot gets a fixed "0", and the content link fills the article-title
        // slot.
        super.applyToUrl(url);
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", mSubcatId);
        url.replaceFirstMatchingValue("_SELECTED_CATEGORY_", "0");
        url.replaceFirstMatchingValue("_ARTICLE_TITLE_", getContentLink());
    }

    @Override
    public String getContentLink() {
        // Goes through getEventLabel, so a subclass that overrides the label also changes what
        // applyToUrl writes.
        return getEventLabel();
    }

    @Override
    public final String getEventCategory() {
        return "Content";
    }

    @Override
    public String getEventDescription() {
        // Joins the category name, subcategory name and link through MLNEventUtils.
        return MLNEventUtils.buildDescription(mCatName, mSubcatName, mLink);
    }

    @Override
    public String getEventLabel() {
        return Objects.firstNonNull(mLink, "Unknown");
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("Category", mCatId)
                .add("Article", mLink)
                .add("timestamp", mTimestamp)
                .toString();
    }
}

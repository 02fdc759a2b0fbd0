/*
 * Builds each kind of session event. Every event is stamped with the time from the session's
 * clock, and category and content events also get the session id; both are read once in the
 * constructor. Callers pass either content objects or raw ids and names, and each method hands
 * them to the matching event constructor. Article links fall back to the title and then to
 * "Unknown". Subcategory events take their category from the subcategory's parent.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class MLNEventFactory {
    private final Clock mClock;
    private final String mSessionId;
    /**
     * The session, its clock and its id must be non-null. The id is captured here, so events from
     * this factory keep that id; a different session id needs a new factory.
     */
    public MLNEventFactory(MLNSession session) {
        Preconditions.checkNotNull(session);
        mClock = Preconditions.checkNotNull(session.getClock(), "Cannot use session with null clock");
        mSessionId = Preconditions.checkNotNull(session.getSessionId(), "Cannot use session with null session id");
    }

    /**
     * All three arguments must be non-null.
     */
    public MLNEvent createArticleEvent(Category category, Subcategory subcategory, Article article) {
        Preconditions.checkNotNull(category);
        Preconditions.checkNotNull(subcategory);
        Preconditions.checkNotNull(article);
        String link = article.getLink();
        // The link must not be null because BaseMLNContentEvent rejects a null link. For example,
        // a null link with title "Storm" becomes "Storm", and a null link with a null title
        // becomes "Unknown".
        if (link == null) {
            link = Objects.firstNonNull(article.getTitle(),
                    "Unknown");
        }

        return new OpenArticleEvent(category.getId(), category.getName(),
                subcategory.getId(), subcategory.getName(),
                link, article.getTitle(),
                mSessionId, mClock.timestamp());
    }

    public Event createSwipeArticleEvent() {
        return new SwipeArticleEvent(mClock.timestamp());
    }

    /**
     * The category is not checked, so null fails when getId is called.
     */
    public MLNEvent createCategoryEvent(Category category) {
        return new OpenCategoryEvent(category.getId(), category.getName(),
                mSessionId, mClock.timestamp());
    }

    public Event createContentShareEvent(String url) {
        return new ContentShareEvent(url, mClock.timestamp());
    }

    /**
     * The image URL becomes the event's content link.
     */
    public MLNEvent createImageViewedEvent(Category category, Subcategory subcategory,
                                           Article article, String imageUrl) {
        return new OpenImageEvent(category.getId(), category.getName(),
                subcategory.getId(), subcategory.getName(),
                imageUrl,
                mSessionId, mClock.timestamp());
    }

    public Event createInternalEvent(String activityName, String action) {
        return new InternalActivityEvent(activityName, action, mClock.timestamp());
    }

    /**
     * Overload that takes raw ids and names. Any null among them or the URL is rejected by the
     * BaseMLNContentEvent constructor.
     */
    public MLNEvent createMediaPlayedEvent(String catId, String catName,
                                           String subCatId, String subCatName,
                                           String mediaUrl) {
        return new OpenMediaEvent(catId,catName,subCatId,subCatName,
                mediaUrl,
                mSessionId, mClock.timestamp());
    }

    public MLNEvent createMediaFailedEvent(String catId, String catName,
                                           String subCatId, String subCatName,
                                           String mediaUrl) {
        return new FailedMediaEvent(catId, catName,subCatId, subCatName,
                mediaUrl, mSessionId, mClock.timestamp());
    }

    public MLNEvent createMediaPlayedEvent(Category category, Subcategory subcategory,
                                           Article article, String mediaUrl) {
        return new OpenMediaEvent(
                category.getId(), category.getName(),
                subcategory.getId(), subcategory.getName(),
                mediaUrl,
                mSessionId, mClock.timestamp());
    }

    public MLNEvent createSubcategoryEvent(Subcategory subcategory) {
        // The subcategory must have a parent. The event's category id and name come from that
        // parent.
        Category cat = Preconditions.checkNotNull(subcategory.getParent());
        return new OpenSubcategoryEvent(cat.getId(), cat.getName(),
                subcategory.getId(), subcategory.getName(), mSessionId, mClock.timestamp());
    }

    public Event createWeatherWidgetClickedEvent() {
        return new WeatherWidgetClickEvent(mClock.timestamp());
    }

    public Event createWebPageViewedEvent(String url) {
        return new WebPageViewedEvent(url, mClock.timestamp());
    }

    /**
     * Both push options are passed through unchanged, the original first.
     */
    public Event createPushOptEvent(int originalPushOption, int newPushOption) {
        return new PushOptEvent(mClock.timestamp(), originalPushOption, newPushOption);
    }

    /**
     * An absent target records a dismissed drawer.
     */
    public Event createDrawerInteractionEvent(Optional<String> target) {
        return new DrawerInteraction(mClock.timestamp(),target);
    }

    /**
     * The push title becomes the event label.
     */
    public Event createPushAppOpenEvent(final String pushTitle) {
        return AppOpenEvent.fromPush(mClock.timestamp(), pushTitle);
    }

    /**
     * The label becomes "Root Category: " followed by the name.
     */
    public Event createCatRootAppOpenEvent(final String categoryName) {
        return AppOpenEvent.fromLauncherToCategory(mClock.timestamp(), categoryName);
    }

    public Event createFrontPageAppOpenEvent() {
        return AppOpenEvent.fromLauncherToFrontPage(mClock.timestamp());
    }

    /**
     * Records the time along with the category and subcategory names.
     */
    public Event createArticleSetOpenEvent(final String categoryName, final String subcategoryName)
    {
        return new OpenArticleSetEvent(mClock.timestamp(), categoryName, subcategoryName);
    }
}

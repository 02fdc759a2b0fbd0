/*
 * Base activity for screens that show the articles of one category and subcategory. onCreate takes
 * the two ids from the launching intent's target URI or, when re-created, from saved state, and
 * wraps them in a NotifyingContentContainer whose callbacks come back to this activity. A
 * ContentBusWatcher over that container is on the content bus only between onResume and onPause. A
 * one-time "first content pass" is armed by content callbacks once articles exist, and the next
 * update-finish runs onFirstSubcategoryContentUpdate once per instance. Article views and shares
 * are recorded as session events.
 */
package com.obdaro.android.mln.articles;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NotifyingContentContainer;
import com.obdaro.android.mln.content.Shareable;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.google.common.base.Preconditions;

public abstract class ArticleViewBaseActivity extends
        AdExpirableActivity implements NotifyingContentContainer.ContentDelegate {
    private static final String TAG = ArticleViewBaseActivity.class
            .getSimpleName();

    /**
     * Extra holding the MlnUri to open. It is required when the activity starts without saved
     * state.
     */
    public static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";
    public static final String EXTRA_START_ARTICLE_ID = TAG
            + ".EXTRA_START_ARTICLE_ID";

    /**
     * Bundle keys that let onCreate restore the ids without reading the intent.
     */
    private static final String SS_CAT_ID_KEY = TAG + ".SS_CAT_ID_KEY";
    private static final String SS_SUBCAT_ID_KEY = TAG + ".SS_SUBCAT_ID_KEY";

    private NotifyingContentContainer mContentContainer;
    /**
     * The in-progress flag is set by checkFirstPass; onSubcategoryContentUpdateFinish clears it
     * and sets the done flag, so the pass happens at most once.
     */
    private boolean mFirstContentPassDone, mFirstPassInProgress;
    private ContentBusWatcher mWatcher;

    /**
     * Tags the event with the container's current category and subcategory, so it needs onCreate
     * to have run.
     */
    public void fireArticleMetric(Article article) {
        MLNSession session = getSession();
        MLNEvent eventArticleView = session.getEventFactory()
                .createArticleEvent(getCategory(), getSubcategory(), article);
        session.recordEvent(eventArticleView);
    }

    protected Category getCategory() {
        return mContentContainer.getCategory();
    }

    @Override
    public String getCategoryId() {
        return mContentContainer.getCategoryId();
    }

    @Override
    public String getCategoryName() {
        return getCategory().getName();
    }

    protected Subcategory getSubcategory() {
        return mContentContainer.getSubcategory();
    }

    @Override
    public String getSubcategoryId() {
        return mContentContainer.getSubcategoryId();
    }

    @Override
    public String getSubcategoryName() {
        return getSubcategory().getName();
    }

    protected VersionedSubcategoryContent getContent() {
        return mContentContainer.getContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String categoryId, subcategoryId;

        if (savedInstanceState == null) {
            Intent sourceIntent = getIntent();

            /*
             * Extract the target URI.
             */
            MlnUri targetUri = Preconditions.checkNotNull((MlnUri) sourceIntent
                    .getSerializableExtra(EXTRA_TARGET_URI));

            // The URI must carry both ids; Optional.get throws if either is absent.
            categoryId = targetUri.getCategoryId().get();
            subcategoryId = targetUri.getSubcategoryId().get();
        } else {
            // On re-creation the ids come from the bundle written by onSaveInstanceState, not from
            // the intent.
            categoryId = Preconditions.checkNotNull(savedInstanceState
                    .getString(SS_CAT_ID_KEY));
            subcategoryId = Preconditions.checkNotNull(savedInstanceState
                    .getString(SS_SUBCAT_ID_KEY));
        }

        /*
         * Set up the category and subcategory.
         */

        mFirstContentPassDone = false;
        mFirstPassInProgress = false;
        // Passing this activity as the delegate routes the container's notifications to the
        // callback methods below.
        mContentContainer = new NotifyingContentContainer(categoryId,
                subcategoryId, this);

        mWatcher = new ContentBusWatcher(mContentContainer);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the register in onResume, so content events never reach a paused activity.
        getContentBus().unregister(mWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getContentBus().register(mWatcher);

        // If the container already knows its location, content is fetched now instead of waiting
        // for the navigation callback.
        if (mContentContainer.isNavigationalLocationSet()) {
            onNavigationPresent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These values feed the saved-state branch of onCreate.
        outState.putString(SS_CAT_ID_KEY, getCategoryId());
        outState.putString(SS_SUBCAT_ID_KEY, getSubcategoryId());

        super.onSaveInstanceState(outState);
    }

    protected void requestSubcategory() {
        getContentWarden().requestSubcategory(mContentContainer.getSubcategory());
    }

    protected void requestSubcategoryUpdate() {
        getContentWarden().requestSubcategoryUpdate(mContentContainer.getSubcategory());
    }

    @Override
    public void onSubcategoryContentUnchanged() {
        checkFirstPass();
    }

    @Override
    public void onSubcategoryContentUpdated() {
        checkFirstPass();
    }

    @Override
    public void onSubcategoryContentUpdateFailed() {
    }

    /**
     * Arms the pass once, and only when the content has at least one article. Empty content leaves
     * it unarmed, so a later update can still arm it.
     */
    private void checkFirstPass() {
        if (!mFirstContentPassDone && !mFirstPassInProgress
                && !getContent().getArticles().isEmpty()) {
            mFirstPassInProgress = true;
        }
    }

    @Override
    public void onNavigationPresent() {
        // Content is requested only if the container does not already hold it, so resuming does
        // not fetch it again.
        if (!mContentContainer.hasSubcategoryContent()) {
            requestSubcategory();
        } else {
            Log.d(TAG, "already have subcat content!");
        }
    }

    @Override
    public void onNavigationNoLongerValid() {
        finish();
    }

    @Override
    public void onSubcategoryContentUpdateStart() {
        // no op
    }

    @Override
    public void onSubcategoryContentUpdateFinish() {
        // Runs only after checkFirstPass armed the pass and before it completed; the flags set
        // below stop any repeat.
        if (!mFirstContentPassDone && mFirstPassInProgress) {
            onFirstSubcategoryContentUpdate();

            mFirstPassInProgress = false;
            mFirstContentPassDone = true;
        }
    }

    protected void onFirstSubcategoryContentUpdate() {
        // no default implementation
    }

    /**
     * Records a share event for the item's link, then builds a plain-text send intent. Its body
     * comes from a string resource filled with the share title, app name and link, and the title
     * also fills the subject and title extras. The send intent is wrapped in a chooser titled from
     * resources.
     */
    protected Intent getShareIntent(Shareable item) {
        MLNSession session = getSession();
        Event shareEvent = session.getEventFactory().createContentShareEvent(
                item.getShareLink());
        session.recordEvent(shareEvent);

        String bodyText = getString(R.string.share_article_body, item.getShareTitle(), MobileLocalNews.getAppName(),
                item.getShareLink());

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, bodyText);
        share.putExtra(Intent.EXTRA_SUBJECT, item.getShareTitle());
        share.putExtra(Intent.EXTRA_TITLE, item.getShareTitle());

        return Intent.createChooser(share, getResources().getString(
                R.string.share));
    }
}

package com.obdaro.android.mln.bus.content;

import android.util.Log;

import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.Subcategories;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Tracks a category and subcategory pair from bus events and forwards navigation and content
 * changes to a ContentDelegate.
 */
public class NotifyingContentContainer implements ContentBusWatcher.ContentBusWatcherDelegate {
    private static final String TAG = NotifyingContentContainer.class.getSimpleName();
    private final WeakReference<ContentDelegate> wDelegate;
    private Category mCategory;
    private VersionedSubcategoryContent mContent = VersionedSubcategoryContent.EMPTY_CONTENT;
    private Subcategory mSubcategory;
    private final String mCatId;
    private final String mSubcatId;

    public NotifyingContentContainer(String catId, String subcatId, ContentDelegate delegate) {
        mCatId = Preconditions.checkNotNull(catId);
        mSubcatId = Preconditions.checkNotNull(subcatId);
        wDelegate = new WeakReference<ContentDelegate>(Preconditions.checkNotNull(delegate));
    }

    public Category getCategory() {
        return this.mCategory;
    }

    public String getCategoryId() {
        return this.mCatId;
    }

    public Subcategory getSubcategory() {
        return this.mSubcategory;
    }

    public String getSubcategoryId() {
        return this.mSubcatId;
    }

    public VersionedSubcategoryContent getContent() {
        return this.mContent;
    }

    @Override
    public void processNavigationUpdateEvent(NavigationUpdateEvent event) {
        Preconditions.checkState(!Strings.isNullOrEmpty(this.mCatId), "Had null or empty category id");
        Preconditions.checkState(!Strings.isNullOrEmpty(this.mSubcatId), "Had null or empty subcategory id");
        List<Category> categories = event.getCategories();
        ContentDelegate delegator = wDelegate.get();
        if (delegator != null && !categories.isEmpty() && !isNavigationalLocationSet()) {
            //try to find the category and subcategory pair
            Category category = null;
            Subcategory subcategory = null;

            Optional<Category> optCat = Iterables.tryFind(categories, Categories.getIdPredicate(mCatId));
            if (optCat.isPresent()) {
                category = optCat.get();
                Optional<Subcategory> optSubcat = Iterables.tryFind(category.getSubcategories(),
                        Subcategories.getIdPredicate(this.mSubcatId));
                if (optSubcat.isPresent()) {
                    subcategory = optSubcat.get();
                }
            }

            if (category != null && subcategory != null) {
                setInternalNavigationalLocation(category, subcategory);
                delegator.onNavigationPresent();
            } else {
                delegator.onNavigationNoLongerValid();
            }
        } else {
            Log.d(TAG, "Ignoring navigation update: isEmpty:" + categories.isEmpty());
        }
    }

    private void setInternalNavigationalLocation(Category category, Subcategory subcategory) {
        this.mCategory = Preconditions.checkNotNull(category);
        this.mSubcategory = Preconditions.checkNotNull(subcategory);
        Log.d(TAG, "Setting navigation location cat:"+ category + " subcat:" + subcategory);
    }


    public boolean isNavigationalLocationSet() {
        return this.mCategory != null && this.mSubcategory != null;
    }

    public boolean hasSubcategoryContent() {
        return !this.mContent.isEmpty();
    }

    @Override
    public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent event) {
        Subcategory target = event.getTarget();

        ContentDelegate delegate = wDelegate.get();
        if (delegate != null && Objects.equal(target.getId(), this.mSubcatId)) {
            Preconditions.checkState(isNavigationalLocationSet(), "Received subcategory content event before navigation set");
            delegate.onSubcategoryContentUpdateStart();

            if (event.hadError()) {
                delegate.onSubcategoryContentUpdateFailed();
            } else {
                processSubcategoryUpdate(delegate, target, event.getContent());
            }

            delegate.onSubcategoryContentUpdateFinish();
        }
    }

    @Override
    public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
        // visibility events are ignored
    }

    private final void processSubcategoryUpdate(ContentDelegate delegate, Subcategory target, VersionedSubcategoryContent content){
        if (Objects.equal(content.getChecksum(), this.mContent.getChecksum())) {
            delegate.onSubcategoryContentUnchanged();
        } else {
            this.mContent = content;
            delegate.onSubcategoryContentUpdated();
        }
    }

    /**
     * Receives navigation and content updates for the tracked category and subcategory.
     * <p/>
     * A content update is reported as:
     * onSubcategoryContentUpdateStart -> [onSubcategoryContentUpdated | onSubcategoryContentUnchanged
     * | onSubcategoryContentUpdateFailed] -> onSubcategoryContentUpdateFinish
     * <p/>
     * Content changes are detected by comparing checksums.
     */
    public static interface ContentDelegate {
        /**
         * Called when both the Category and the Subcategory were found
         */
        void onNavigationPresent();

        /**
         * Called when either the Category or the Subcategory could not be found in a navigation update
         */
        void onNavigationNoLongerValid();

        /**
         * Marks the start of a transaction for the content event stream
         */
        void onSubcategoryContentUpdateStart();

        /**
         * Marks the end of a transaction for the content event stream
         */
        void onSubcategoryContentUpdateFinish();

        /**
         * Called when the new content has a different checksum than the existing content
         */
        void onSubcategoryContentUpdated();

        /**
         * Called when the new content has the same checksum as the existing content
         */
        void onSubcategoryContentUnchanged();

        /**
         * Called if the content update reported an error
         */
        void onSubcategoryContentUpdateFailed();
    }
}

/*
 * Bus event that identifies a subcategory by its category id, its own id and its SubcategoryType.
 * Values are supplied through the nested Builder. build() copies whatever was set into a new event
 * and leaves unset fields null, so any of the three getters can return null.
 */
package com.obdaro.android.mln.bus.subcategory;

import com.obdaro.android.mln.content.data.Subcategory;

public class SubcategoryVisibleEvent {

    private String mCategoryId;
    private String mSubcatId;
    private Subcategory.SubcategoryType mSubcatType;

    public String getCategoryId() {
        return mCategoryId;
    }
    public String getSubcatId() {
        return mSubcatId;
    }

    public Subcategory.SubcategoryType getSubcatType() {
        return mSubcatType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String mCategoryId;
        private String mSubcatId;
        private Subcategory.SubcategoryType mSubcatType;

        public Builder categoryId(String categoryId) {
            mCategoryId = categoryId;
            return this;
        }

        public Builder subcatId(String subcatId) {
            mSubcatId = subcatId;
            return this;
        }

        public Builder subcatType(Subcategory.SubcategoryType subcatType) {
            mSubcatType = subcatType;
            return this;
        }

        /**
         * Builds a fresh event on every call, so one builder can produce several events, each
         * holding the builder's values at the moment it was built.
         */
        public SubcategoryVisibleEvent build() {
            SubcategoryVisibleEvent subcatVisiableEvent = new SubcategoryVisibleEvent();
            subcatVisiableEvent.mCategoryId = mCategoryId;
            subcatVisiableEvent.mSubcatId = mSubcatId;
            subcatVisiableEvent.mSubcatType = mSubcatType;
            return subcatVisiableEvent;
        }
    }

    @Override
    public String toString() {
        return "SubcategoryVisibleEvent ["
                + "mCategoryId=" + mCategoryId
                + ", mSubcatId=" + mSubcatId
                + ", mSubcatType=" + mSubcatType
                + "]";
    }
}

package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Static helpers for merging, finding and flattening categories.
 */
public class Categories {

    /**
     * Merge two lists of categories where the primary source of truth
     * will be the first list {@param primary}, any additional data from
     * the categories in the {@param update} list will be merged into
     * the categories in {@param primary} list.
     *
     * @param primary primary source of truth for category list
     * @param update  additional data to be merged into the primary list
     * @return merged list of categories
     */
    public static List<Category> merge(List<Category> primary,
                                       List<Category> update) {

        Preconditions.checkNotNull(primary);
        Preconditions.checkNotNull(update);

        // Mutates and returns the same primary list. If either list is empty, primary comes back
        // untouched.
        if (!primary.isEmpty() && !update.isEmpty()) {

            for (final Category cat : primary) {
                // Matching relies on Category.equals. Only the first equal entry in update is
                // merged in. Categories that exist only in update are never added, and primary
                // keeps its order.
                final int index = update.indexOf(cat);
                if (index >= 0) {
                    cat.merge(update.get(index));
                }
            }

        }

        return primary;

    }

    /**
     * Retrieves a predicate for {@link Iterables#tryFind(Iterable, com.google.common.base.Predicate)} to
     * check if a category matches the specified {@param type} constant.
     *
     * @param type category type constant used for comparison
     * @return predicate function checking category types
     */
    public static Predicate<Category> getTypePredicate(final int type) {
        return new Predicate<Category>() {
            @Override
            public boolean apply(@Nullable final Category input) {
                // Null entries never match. If several categories share a type, tryFind yields the
                // first.
                return input != null && input.getType() == type;
            }
        };
    }

    /**
     * Retrieves a predicate function usable through {@link Iterables} that
     * compare a category's id to the provided value {@param id}.
     *
     * @param id string id used for comparison
     * @return predicate function checking category ids
     */
    public static Predicate<Category> getIdPredicate(final String id) {
        return new Predicate<Category>() {
            @Override
            public boolean apply(@Nullable final Category input) {
                return input != null && input.getId().equals(id);
            }
        };
    }

    public static List<Subcategory> accumulateSubcategories(final List<Category> categories) {

        final ImmutableList.Builder<Subcategory> subcatBuilder = ImmutableList.builder();
        for (final Category cat : categories) {
            // Keeps category order, then subcategory order within each category. Duplicates are
            // kept, and the result is immutable.
            subcatBuilder.addAll(cat.getSubcategories());
        }
        return subcatBuilder.build();

    }

    /**
     * Lets a category lookup be chained onto a future list of categories. The lookup itself is
     * synchronous, so the returned future is already complete.
     */
    public static AsyncFunction<List<Category>, Optional<Category>> getFilterByIdFunction(
            final String id) {
        return new FilterCategoriesByIdFunction(id);
    }

    public static AsyncFunction<List<Category>, Optional<Category>> getFilterByTypeFunction(
            final int type) {
        return new FilterCategoriesByTypeFunction(type);
    }

    private static class FilterCategoriesByIdFunction
            implements AsyncFunction<List<Category>, Optional<Category>> {

        String mId;

        public FilterCategoriesByIdFunction(String id) {
            // A null id is rejected here at construction, not later inside apply.
            mId = Preconditions.checkNotNull(id);
        }

        @Override
        public ListenableFuture<Optional<Category>> apply(final List<Category> categories)
                throws Exception {
            // The Optional is absent when no category has this id.
            return Futures.immediateFuture(Iterables.tryFind(categories, getIdPredicate(mId)));
        }
    }

    private static class FilterCategoriesByTypeFunction
            implements AsyncFunction<List<Category>, Optional<Category>> {

        int mType;

        public FilterCategoriesByTypeFunction(int type) {
            mType = type;
        }

        @Override
        public ListenableFuture<Optional<Category>> apply(List<Category> categories) throws Exception {
            return Futures.immediateFuture(Iterables.tryFind(categories, getTypePredicate(mType)));
        }
    }

}

/*
 * Static helpers for finding one subcategory in a list, by type or by id. The predicates reject
 * null entries and compare with equals. The AsyncFunction wrappers run Iterables.tryFind on the
 * list at once and return an already completed future, so they fit where an AsyncFunction over a
 * list of subcategories is expected without needing another thread.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import javax.annotation.Nullable;

public class Subcategories {

	public static Predicate<Subcategory> getTypePredicate(
			final Subcategory.SubcategoryType type) {
		return new Predicate<Subcategory>() {
			@Override public boolean apply(@Nullable Subcategory input) {
				return (input != null) && (input.getType().equals(type));
			}
		};
	}
	public static Predicate<Subcategory> getIdPredicate(final String id) {
		return new Predicate<Subcategory>() {
			@Override public boolean apply(@Nullable Subcategory input) {
				return (input != null) && (input.getId().equals(id));
			}
		};
	}
	
	public static AsyncFunction<List<Subcategory>, Optional<Subcategory>> getFilterByIdFunction(
			String id) {
		return new FilterSubcategoriesByIdFunction(id);
	}
	
	public static AsyncFunction<List<Subcategory>, Optional<Subcategory>> getFilterByTypeFunction(
			Subcategory.SubcategoryType type) {
		return new FilterSubcategoriesByTypeFunction(type);
	}
	private static class FilterSubcategoriesByTypeFunction implements
			AsyncFunction<List<Subcategory>, Optional<Subcategory>> {
		private Subcategory.SubcategoryType mType;
		public FilterSubcategoriesByTypeFunction(Subcategory.SubcategoryType type) {
			this.mType = type;
		}
		@Override
		public ListenableFuture<Optional<Subcategory>> apply(
				List<Subcategory> input) throws Exception {
			// tryFind returns the first matching entry in list order, or absent when none match or
			// the list is empty.
			return Futures.immediateFuture(Iterables.tryFind(input, getTypePredicate(mType)));
		}
	}
	private static class FilterSubcategoriesByIdFunction implements
			AsyncFunction<List<Subcategory>, Optional<Subcategory>> {
		String mId;
		public FilterSubcategoriesByIdFunction(String id) {
			// The id is checked here, so a null id fails when the function is created rather than
			// when it is applied.
			mId = Preconditions.checkNotNull(id);
		}
		@Override public ListenableFuture<Optional<Subcategory>> apply(
				List<Subcategory> input) throws Exception {
			return Futures.immediateFuture(Iterables.tryFind(input, getIdPredicate(mId)));
		}
	}
}

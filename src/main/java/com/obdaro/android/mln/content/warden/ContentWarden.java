/*
 * Holds the app's category list and a small cache of subcategory content, and serves both to
 * callers and to an Otto bus. One sync thread runs every category read, navigation commit and
 * subcategory load in submission order. The first of these is a local navigation sync queued in
 * the constructor, so later queries see the synced categories. A commit swaps in a new immutable
 * category list, while subcategory loads go through a Guava cache. Each result is posted as a bus
 * event through a Handler on the thread that built the warden.
 */
package com.obdaro.android.mln.content.warden;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NavigationUpdateEvent;
import com.obdaro.android.mln.bus.content.SubcategoryUpdateEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.ContentProcessor;
import com.obdaro.android.mln.content.ContentProcessorException;
import com.obdaro.android.mln.content.Subcategories;
import com.obdaro.android.mln.content.SubcategoryLoadingCallable;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ContentWarden implements ContentBusWatcher.ContentBusWatcherDelegate {

	private static final String TAG = ContentWarden.class.getSimpleName();

	private static ThreadFactory workerThreadFactory = new ThreadFactoryBuilder().setNameFormat(
			"warden-worker-%d").build();
	private static ThreadFactory syncThreadFactory = new ThreadFactoryBuilder().setNameFormat("warden-sync-%d")
	                                                                            .build();

	/**
	 * Held weakly so the warden does not keep the Context alive; each user checks for null and
	 * either skips its work or throws.
	 */
	private final WeakReference<Context> wAppContext;
	private final ResourceManager mResourceMgr;
	private final Bus mContentBus;
	/**
	 * Created without a Looper argument, so it posts to the Looper of the constructing thread; the
	 * constructor must therefore run on a thread that has one.
	 */
	private final Handler mUiHandler;
	/**
	 * Keyed by Subcategory, whose equals and hashCode use only the ID, so any instance with the
	 * same ID hits the same entry; the cache holds at most 10 entries.
	 */
	private final Cache<Subcategory, VersionedSubcategoryContent> mSubcategoryContentCache;
	/**
	 * Cached pool handed to NavigationModelUpdater for the work inside a navigation commit, kept
	 * separate from the sync thread that runs the commit itself.
	 */
	private final ListeningExecutorService nonsynchronizerExecutorService;
	/**
	 * Has one thread, so its tasks run one at a time in submission order, and every read and swap
	 * of mCategories outside the bus producer happens here.
	 */
	private final ListeningExecutorService synchronizerExecutorService;

	/**
	 * Replaced as a whole with a new immutable list on each commit and never mutated; it stays
	 * empty until the first commit.
	 */
	private List<Category> mCategories = ImmutableList.of();

	private ContentBusWatcher mWatcher;

	public ContentWarden(Context appContext, ResourceManager resourceMgr, Bus contentBus) {
		this.wAppContext = new WeakReference<>(appContext.getApplicationContext());
		this.nonsynchronizerExecutorService =
				MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(workerThreadFactory));
		this.synchronizerExecutorService =
				MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1, syncThreadFactory));
		this.mResourceMgr = resourceMgr;
		this.mContentBus = contentBus;
		this.mUiHandler = new Handler();
		mContentBus.register(this);
		mSubcategoryContentCache = CacheBuilder.newBuilder()
		                                       .maximumSize(10)
		                                       .recordStats().build();
		// Queued before any other task can be submitted, so every request made after construction
		// waits until the local sync has finished or failed.
		synchronizerExecutorService.submit(new SyncRunner());
		mWatcher = new ContentBusWatcher(this);
		mContentBus.register(mWatcher);
	}

	//region content producers
	@Produce
	public NavigationUpdateEvent produceNavigationUpdateEvent() {
		// Otto calls this as a producer to hand the current list to NavigationUpdateEvent
		// subscribers. The committer also calls it to build the event it posts after a swap.
		NavigationUpdateEvent updateEvent = new NavigationUpdateEvent();
		updateEvent.setCategories(mCategories);
		return updateEvent;
	}
	//endregion

	//region content request methods
	/**
	 * Queries for all the categories
	 *
	 * @return a listenable future to be attached to
	 */
	public ListenableFuture<List<Category>> getCategories() {
		return synchronizerExecutorService.submit(new NavigationCategoryRequestCallable());
	}

	/**
	 * Queries for a category by ID
	 *
	 * @param id the ID to query by
	 *
	 * @return a listenable future to be attached to
	 */
	public ListenableFuture<Optional<Category>> getCategoryById(String id) {
		Preconditions.checkNotNull(id);
		// The filter function is applied to the snapshot list once the sync thread delivers it.
		return Futures.transform(getCategories(), Categories.getFilterByIdFunction(id));
	}

	/**
	 * Queries for the first category by a supported type
	 *
	 * @param type the category type to query by
	 *
	 * @return a listenable future to be attached to
	 */
	public ListenableFuture<Optional<Category>> getCategoryByType(int type) {
		return Futures.transform(getCategories(), Categories.getFilterByTypeFunction(type));
	}

	/**
	 * Queries for all the subcategories in the content model
	 *
	 * @return a listenable future to be attached to
	 */
	public ListenableFuture<List<Subcategory>> getSubcategories() {
		return synchronizerExecutorService.submit(new NavigationSubcategoryRequestCallable());
	}

	/**
	 * Queries for a subcategory by ID
	 *
	 * @param id the ID to query by
	 *
	 * @return a listenable future to be attached to
	 */
	public ListenableFuture<Optional<Subcategory>> getSubcategoryById(String id) {
		Preconditions.checkNotNull(id);
		return Futures.transform(getSubcategories(), Subcategories.getFilterByIdFunction(id));
	}

	/**
	 * Queries for the first subcategory by a supported type
	 *
	 * @param type the subcategory type to query by
	 *
	 * @return a listenable future to be attached to
	 */
	public ListenableFuture<Optional<Subcategory>> getFirstSubcategoryByType(Subcategory.SubcategoryType type) {
		Preconditions.checkNotNull(type);
		return Futures.transform(getSubcategories(), Subcategories.getFilterByTypeFunction(type));
	}
	//endregion

	//region last accessed methods
	private void setLastAccessedTimeFor(String subcategoryId) {
		// Does nothing once the context has been collected; commit writes the value synchronously.
		Context appContext = wAppContext.get();
		if(appContext != null) {
			String key = getLastAccessedKeyFor(subcategoryId);
			Long value = MobileLocalNews.getClock().timestamp();
			SharedPreferences prefs = MobileLocalNews.getSharedPreferences(appContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}

	/**
	 * Clears all the saved last accessed times by setting them to -1
	 *
	 * @param context the app context
	 */
	public static void clearAllLastAccesssedPrefs(Context context) {
		// Uses the key prefix from an empty ID to find every stored access time and sets each one
		// to -1, which getLastAccessedTimeFor reads as absent; other preferences are left
		// untouched.
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		Map<String, ?> prefMap = prefs.getAll();
		String subcatString = getLastAccessedKeyFor("");
		for(String key : prefMap.keySet()) {
			if(key.startsWith(subcatString)) {
				editor.putLong(key, -1L);
			}
		}
		editor.commit();
	}

	private Optional<Long> getLastAccessedTimeFor(String subcategoryId) {
		Long ret = null;
		Context appContext = wAppContext.get();
		if(appContext != null) {
			String key = getLastAccessedKeyFor(subcategoryId);
			SharedPreferences prefs = MobileLocalNews.getSharedPreferences(appContext);
			ret = prefs.getLong(key, -1);
		}
		// A collected context, a missing key or a cleared -1 value each give absent.
		return ret == null || ret == -1 ? Optional.<Long>absent() : Optional.fromNullable(ret);
	}

	private static String getLastAccessedKeyFor(String subcategory) {
		// Example: ID 203 gives the key subcat_acccess_s203.
		return "subcat_acccess_s" + subcategory;
	}
	//endregion

	//region bus event handling
	@Override
	public void processNavigationUpdateEvent(NavigationUpdateEvent theEvent) {
		// The warden isn't interested in this
	}

	@Override
	public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent theEvent) {
		// The warden isn't interested in this
	}

	@Override
	public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent theEvent) {
		// Stamps the current clock time for the shown subcategory, and later requests for it pass
		// that time to the loader.
		setLastAccessedTimeFor(theEvent.getSubcatId());
	}
	//endregion

	//region update methods
	public Future<Void> submitNavigationUpdate(NavigationUpdate update) throws ContentProcessorException {
		return submitNavigationUpdate(update, synchronizerExecutorService);
	}

	/**
	 * The executor decides where the commit runs. The public overload queues it on the sync
	 * thread, while syncFromLocal passes a same-thread executor.
	 */
	private Future<Void> submitNavigationUpdate(NavigationUpdate update, ExecutorService executorService)
			throws ContentProcessorException {
		Log.d(TAG, ">>SUBMIT submitNavigationUpdate: " + update);
		return executorService.submit(new NavigationUpdateCommitter(this, update));
	}

	/**
	 * Submits a {@link com.obdaro.android.mln.content.warden.ContentWarden.SubcategoryUpdater} that always
	 * reloads the content, bypassing the subcategory cache.
	 *
	 * @param subcategory Subcategory to update.
	 */
	public void requestSubcategoryUpdate(Subcategory subcategory) {
		Preconditions.checkNotNull(subcategory);
		Log.d(TAG, ">>SUBMIT requestSubcategoryUpdate: " + subcategory);
		// The last-accessed time is read here, on the caller's thread, not when the task runs.
		synchronizerExecutorService
				.submit(new SubcategoryUpdater(this, mSubcategoryContentCache, subcategory, false,
						getLastAccessedTimeFor(subcategory.getId())));
	}

	/**
	 * Submits a {@link com.obdaro.android.mln.content.warden.ContentWarden.SubcategoryUpdater} that allows the
	 * use of the subcategory cache.
	 *
	 * @param subcategory Subcategory to update.
	 */
	public void requestSubcategory(Subcategory subcategory) {
		Preconditions.checkNotNull(subcategory);
		Log.d(TAG, ">>SUBMIT requestSubcategory: " + subcategory);
		// Unlike requestSubcategoryUpdate, this passes true, so an existing cache entry is reused
		// without a load.
		synchronizerExecutorService
				.submit(new SubcategoryUpdater(this, mSubcategoryContentCache, subcategory, true,
						getLastAccessedTimeFor(subcategory.getId())));
	}

	/**
	 * Runs on the sync thread, and the commit executes inline through sameThreadExecutor. Queuing
	 * it on the single sync thread would put it behind requests already waiting, and those
	 * requests would then read the empty list.
	 */
	private void syncFromLocal() throws Exception {
		Context appContext = wAppContext.get();
		if(appContext == null) {
			throw new RuntimeException("Could not sync with null app context");
		}
		NavigationUpdate update = ContentProcessor.requestLocalNavigationUpdate(appContext, mResourceMgr);
		submitNavigationUpdate(update, MoreExecutors.sameThreadExecutor());
	}
	//endregion

	//region private class caller helpers
	private class NavigationCategoryRequestCallable implements Callable<List<Category>> {
		@Override
		public List<Category> call() throws Exception {
			// The snapshot is taken on the sync thread, so it reflects every commit queued before
			// this request.
			return ImmutableList.copyOf(mCategories);
		}
	}

	private class NavigationSubcategoryRequestCallable implements Callable<List<Subcategory>> {
		@Override
		public List<Subcategory> call() throws Exception {
			// Flattens the subcategories of every category in the current list.
			return ImmutableList.copyOf(Categories.accumulateSubcategories(mCategories));
		}
	}

	/**
	 * Helper class that handles warden updating calls in an async manner.
	 */
	private static class NavigationUpdateCommitter implements Callable<Void> {

		private ContentWarden mWarden;
		private NavigationUpdate mUpdate;

		public NavigationUpdateCommitter(ContentWarden warden, NavigationUpdate update) {
			this.mWarden = Preconditions.checkNotNull(warden);
			this.mUpdate = Preconditions.checkNotNull(update);
		}

		@Override
		public Void call() throws Exception {
			Log.d(TAG, ">>START submitNavigationUpdate: " + mUpdate);
			NavigationModelUpdateResult result =
					NavigationModelUpdater.processNavigationalUpdate(mUpdate, mWarden.nonsynchronizerExecutorService);

			// On error this throws IllegalStateException into the task's Future and leaves
			// mCategories unchanged.
			Preconditions.checkState(!result.hadError(),
					"there was an error when attempting to retrieve navigation");
			List<Category> navigationCategories = Preconditions.checkNotNull(result.getCategories());
			ImmutableList.Builder<Category> categoriesBuilder = ImmutableList.builder();
			categoriesBuilder.addAll(navigationCategories);
			mWarden.mCategories = categoriesBuilder.build();
			// Built after the swap, so the event carries the new list.
			final NavigationUpdateEvent event = mWarden.produceNavigationUpdateEvent();
			// Posted through the Handler so bus subscribers receive it on the warden's Looper
			// thread rather than the sync thread.
			mWarden.mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mWarden.mContentBus.post(event);
				}
			});
			Log.d(TAG, ">>FINISH submitNavigationUpdate: " + mUpdate);
			return null;
		}
	}

	/**
	 * Helper class that handles subcategory updating calls in an async manner.
	 */
	private static class SubcategoryUpdater implements Callable<Void> {

		private ContentWarden mWarden;
		private Subcategory mSubcategory;
		private Cache<Subcategory, VersionedSubcategoryContent> mSubcategoryContentCache;
		/**
		 * When true, a cached entry is reused without a load; it has no effect when nothing is
		 * cached for the subcategory.
		 */
		private boolean mAllowCache;
		private Optional<Long> mLastAccessed;

		public SubcategoryUpdater(ContentWarden warden,
		                          Cache<Subcategory, VersionedSubcategoryContent> subcategoryContentCache,
		                          Subcategory subcategory, boolean skipUpdateIfPossible, Optional<Long> lastAccessed) {
			this.mWarden = Preconditions.checkNotNull(warden);
			this.mSubcategory = Preconditions.checkNotNull(subcategory);
			this.mSubcategoryContentCache = Preconditions.checkNotNull(subcategoryContentCache);
			mAllowCache = skipUpdateIfPossible;
			mLastAccessed = lastAccessed;
		}

		@Override
		public Void call() throws Exception {
			Log.d(TAG, ">>START subcategoryUpdate: " + mSubcategory + " allowCache:" + mAllowCache);
			VersionedSubcategoryContent updatedContent = null;
			// There are three paths. Cached and allowed reuses the entry with the fresh
			// last-accessed time. Cached but not allowed invalidates the entry and reloads,
			// handing the old content to the loader. Not cached loads without it. Cache.get stores
			// whatever the loader returns under this subcategory.
			VersionedSubcategoryContent existingContent = mSubcategoryContentCache.getIfPresent(mSubcategory);
			try {
				if(existingContent != null) {
					// Existing cached version
					if(mAllowCache) {
						// Accept it for the updated version
						Log.d(TAG, "SubcategoryUpdater is using allowed cache version");
						updatedContent = VersionedSubcategoryContent.buildFromExisting(existingContent,
								mLastAccessed);
					} else {
						Log.d(TAG, "SubcategoryUpdater is invalidating cache but sending existingContent to update");
						// Drop the cache; the version is dirty
						mSubcategoryContentCache.invalidate(mSubcategory);
						// Request
						updatedContent = mSubcategoryContentCache
								.get(mSubcategory, new SubcategoryLoadingCallable(mSubcategory,
										existingContent, mWarden.mResourceMgr, mLastAccessed));
					}
				} else {
					Log.d(TAG, "SubcategoryUpdater is updating without existing content");
					// Request without reference
					updatedContent = mSubcategoryContentCache
							.get(mSubcategory, new SubcategoryLoadingCallable(mSubcategory,
									mWarden.mResourceMgr, mLastAccessed));
				}
			} catch(Exception e) {
				// Any load failure, which Cache.get raises wrapped in an exception, leaves
				// updatedContent null; this yields an error event instead of a failed Future.
				e.printStackTrace();
			}
			final SubcategoryUpdateEvent event = new SubcategoryUpdateEvent();
			if(updatedContent != null) {
				// success
				event.setHadError(false);
				event.setContent(updatedContent);
				event.setTarget(mSubcategory);
			} else {
				// fail
				event.setHadError(true);
				event.setTarget(mSubcategory);
			}
			// Like navigation events, this one is delivered on the warden's Looper thread.
			mWarden.mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mWarden.mContentBus.post(event);
				}
			});
			Log.d(TAG, ">>END subcategoryUpdate: " + mSubcategory + " allowCache:" + mAllowCache);
			return null;
		}
	}

	private class SyncRunner implements Callable<Void> {

		private static final String TAG = "WardenSyncer";

		public SyncRunner() {
		}

		@Override
		public Void call() throws Exception {
			Stopwatch stopwatch = new Stopwatch();
			stopwatch.start();
			// Throws when the app context is gone; the exception ends up in the Future returned by
			// the constructor's submit.
			syncFromLocal();
			return null;
		}
	}
	//endregion
}

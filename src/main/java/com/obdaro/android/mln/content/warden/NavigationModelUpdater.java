/*
 * Turns a NavigationUpdate into a NavigationModelUpdateResult, as a Callable meant to run off the
 * main thread. call hands the update and executor to processNavigationalUpdate. That method parses
 * the navigation stream and the images stream as two tasks on the executor and waits for both. It
 * then filters the navigation categories and merges them with the image categories. A remote-check
 * failure or any parse error is reported through the result's error flag rather than an exception,
 * but a successful check with missing streams throws.
 */
package com.obdaro.android.mln.content.warden;

import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.ContentFilter;
import com.obdaro.android.mln.content.ContentParser;
import com.obdaro.android.mln.content.ContentProcessorException;
import com.obdaro.android.mln.content.data.Category;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

/**
 * Process a {@link com.obdaro.android.mln.content.warden.NavigationUpdate} into a {@link
 * com.obdaro.android.mln.content.warden.NavigationModelUpdateResult}.
 */
public class NavigationModelUpdater implements Callable<NavigationModelUpdateResult> {

    private final static String TAG = NavigationModelUpdater.class.getSimpleName();

    private final NavigationUpdate mUpdate;
    private final ExecutorService mExecutor;

    private static void dumpUpdateLog(NavigationUpdate update) {
        Log.d(TAG, "***********CONTENT & IMAGES.GZ UPDATE************");
        Log.d(TAG, "\tUpdate has Navigation:" + update.hasNavigation());
        Log.d(TAG, "----------------------------------------");
        Log.d(TAG, "\tUpdate has images:" + update.hasImages());
        Log.d(TAG, "****************************************");
    }

    /**
     * Both arguments must be non-null; the executor runs the two parse tasks while call blocks its
     * own thread waiting for them.
     */
    public NavigationModelUpdater(NavigationUpdate update, ExecutorService executorService) {
        mUpdate = Preconditions.checkNotNull(update);
        mExecutor = Preconditions.checkNotNull(executorService);
    }

    @Override
    public NavigationModelUpdateResult call() throws Exception {
        return processNavigationalUpdate(mUpdate, mExecutor);
    }

    private static List<Category> mergeAndFilterNavigation(
            final List<Category> contentCategories,
            final List<Category> imagesCategories) throws ContentProcessorException {
        Log.d(TAG, "Merging " + contentCategories.size() + " new cats with " + imagesCategories.size() + "images");

        // In test mode dead categories and subcategories are kept so they stay visible; empty
        // categories, other device types and unknown subcategory types are dropped in every mode.
        final boolean debug = MobileLocalNews.isInTestMode();

        ContentFilter filter = ContentFilter.create()
                .filterDeadCategories(!debug)
                .filterDeadSubcategories(!debug)
                .filterEmptyCategories(true)
                .filterForDeviceType("android")
                .filterUnknownSubcategoryTypes(true);

        // Only the navigation categories pass through the filter; the image categories are merged
        // as parsed.
        List<Category> resultingCategories =
                Categories.merge(
                        filter.apply(contentCategories),
                        imagesCategories);

        Log.d(TAG, "Result has " + resultingCategories.size() + " cats");
        return resultingCategories;
    }

    /**
     * Returns at once; parsing runs on the executor, and the task closes its stream when it ends.
     */
    private static Future<List<Category>> parseStreamToCategories(InputStream contentInputStream, ExecutorService workExecutor) throws Exception {
        ParseCategoryCallable callable = new ParseCategoryCallable(contentInputStream);
        return workExecutor.submit(callable);
    }

    static NavigationModelUpdateResult processNavigationalUpdate(NavigationUpdate update, ExecutorService workExecutor) throws Exception {
        NavigationModelUpdateResult result = new NavigationModelUpdateResult();
        dumpUpdateLog(update);

        // A failed remote check skips parsing and returns the empty list with the error flag set.
        if (update.remoteCheckFailed()) {
            result.setHadError(true);
        } else {

            // These checks sit outside the try, so a successful check without both streams throws
            // IllegalStateException out of call instead of setting the error flag.
            Preconditions.checkState(update.hasImages(), "Update did not contain images!");
            Preconditions.checkState(update.hasNavigation(), "Update did not contain navigation!");

            try {
                // Submit the parsing steps on a bgd thread.
                Future<List<Category>> contentFuture = parseStreamToCategories(update.getNavigationInputStream(), workExecutor);
                // Both tasks are submitted before either get, so with more than one executor
                // thread the two streams parse at the same time.
                Future<List<Category>> imagesFuture = parseStreamToCategories(update.getImagesInputStream(), workExecutor);

                // get waits for each task; a failure inside a task comes out of get as an
                // ExecutionException and is caught below like any other exception.
                result.setCategories(mergeAndFilterNavigation(contentFuture.get(), imagesFuture.get()));
                result.setHadError(false);

            } catch (Exception e) {
                // On any error the categories stay the empty list the result started with.
                Log.d(TAG, "Error reading content files:" + e);
                result.setHadError(true);
            }
        }


        return result;
    }


    private static class CategoryGroup {
    }


    /**
     * Use {@link com.obdaro.android.mln.content.ContentParser#parseCategories(java.io.InputStream)}
     * to parse out Categories and subcategories.
     */
    private static class ParseCategoryCallable implements Callable<List<Category>> {
        private final InputStream mStream;

        public ParseCategoryCallable(InputStream stream) {
            mStream = stream;
        }

        @Override
        public List<Category> call() throws Exception {
            // The stream is closed in finally whether parsing succeeds or fails, so each stream
            // can be parsed only once.
            try {
                Log.d(TAG, "Parsing category and subcategory layout!");
                List<Category> categories = ContentParser.parseCategories(mStream);
                Log.d(TAG, "Finished parsing category and subcategory layout!");
                return categories;

            } catch (Exception e) {
                e.printStackTrace();
                // Wraps any parse error with a message; the executor hands it on to the waiting
                // get.
                throw new Exception("Unable to parse categories", e);
            } finally {
                IOUtils.closeQuietly(mStream);
            }
        }
    }
}

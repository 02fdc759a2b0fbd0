/*
 * Loads one subcategory's feed and returns it as versioned content. It requests the subcategory
 * path and compares the response checksum with that of the content it was given. If they are
 * equal, it returns a fresh copy of that content with the new access time instead of parsing.
 * Otherwise it parses the JSON feed with Gson and builds new content stamped with the checksum and
 * the current time. An empty path, a request error or a parse error each end in
 * ContentProcessorException.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.content.data.Feed;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.joda.time.LocalDateTime;

public class SubcategoryLoadingCallable implements Callable<VersionedSubcategoryContent> {
	private final ResourceManager mResourceManager;
	private final Subcategory mSubcategory;
	private final VersionedSubcategoryContent mExisting;
	private final Optional<Long> mLastAccessedTime;

	/**
	 * Uses EMPTY_CONTENT as the content to compare against when nothing has been loaded before.
	 */
	public SubcategoryLoadingCallable(Subcategory subcat,
			ResourceManager resMan, Optional<Long> lastAccessedTime) {
		mResourceManager = Preconditions.checkNotNull(resMan);
		mSubcategory = Preconditions.checkNotNull(subcat);
		mExisting = VersionedSubcategoryContent.EMPTY_CONTENT;
		mLastAccessedTime = lastAccessedTime;
	}

	public SubcategoryLoadingCallable(Subcategory subcat,
			VersionedSubcategoryContent existing, ResourceManager resMan,
			Optional<Long> lastAccessedTime) {
		mResourceManager = Preconditions.checkNotNull(resMan);
		mSubcategory = Preconditions.checkNotNull(subcat);
		mExisting = Preconditions.checkNotNull(existing);
		mLastAccessedTime = lastAccessedTime;
	}

	@Override
	public VersionedSubcategoryContent call() throws Exception {

		if (Strings.isNullOrEmpty(mSubcategory.getPath())) {
			throw new ContentProcessorException(
					"cannot updated content for empty subcat path");
		}
		ResourceResponse response = preformResourceRequest(mResourceManager,
				mSubcategory.getPath());
		if (response.hadError()) {
			throw new ContentProcessorException(
					"Error making subcategory request!");
		}
		// Matching checksums mean the feed is unchanged. Rebuilding from the existing content
		// keeps its articles and update time, but gives callers a new object carrying the latest
		// access time.
		if ((mExisting != null)
				&& mExisting.getChecksum().equals(response.getChecksum())) {
			/*
			 * We should build a subcategory content from the previous content,
			 * and make a new object. this will allow clients to refresh with
			 * new data with the same data
			 */
			return VersionedSubcategoryContent.buildFromExisting(mExisting,
					mLastAccessedTime);
		}

		FeedParsingResult result = parseSubcategoryFile(response
				.getInputStream());
		if (result.hadError()) {
			throw new ContentProcessorException(
					"Error parsing subcategory request!");
		}

		return buildSubcatContent(response, result, mLastAccessedTime);

	}

	private VersionedSubcategoryContent buildSubcatContent(
			ResourceResponse response, FeedParsingResult result,
			Optional<Long> lastAccessedTime) {
		VersionedSubcategoryContent.Builder builder = VersionedSubcategoryContent
				.builder();
		builder.addArticles(result.getArticles());

		if (result.hasFirstDescription()) {
			builder.setFirstDescription(result.getFirstDescription());

		}
		if (result.hasFirstImage()) {
			builder.setFirstImage(result.getFirstImage());
		}
		builder.setLastAccessTime(lastAccessedTime);
		builder.setChecksum(response.getChecksum());
		// Fresh content records the time it was parsed, unlike buildFromExisting, which keeps the
		// older time.
		builder.setUpdateTime(LocalDateTime.now());
		return builder.build();
	}

	/**
	 * Waits at most 8000 ms for the resource. A timeout or any other failure from the future
	 * becomes ERROR_RESPONSE, so callers only need to check hadError.
	 */
	static ResourceResponse preformResourceRequest(ResourceManager rm,
			String path) throws ContentProcessorException {
		Future<ResourceResponse> future = rm.requestResource(path);
		ResourceResponse response;
		try {
			response = future.get(8000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			response = ResourceResponse.ERROR_RESPONSE;
		}
		return response;
	}

	
	/**
	 * Starts from ERROR_RESULT, so any exception while reading or mapping the JSON yields the
	 * error result. The stream is closed in every case.
	 */
	private static FeedParsingResult parseSubcategoryFile(InputStream subcatStream) {
		Gson gson = DataUtils.gson();
		FeedParsingResult result = FeedParsingResult.ERROR_RESULT;
		try {
			Stopwatch watch = new Stopwatch().start();
			Feed feed = gson.fromJson(new InputStreamReader(subcatStream), Feed.class);
			result = new FeedParsingResult(feed.getFirstImage(), feed.getFirstDescription(), feed.getItems());
			watch.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(subcatStream);
		}
		return result;
	}
}

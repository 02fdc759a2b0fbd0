package com.obdaro.android.mln.content.navigation;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

/**
 * <p/>
 * URI Breakdown:
 * <p/>
 * Full URI:	mln://local/nav/CATEGORY_ID/SUBCATEGORY_ID/ARTICLE_GUID/MEDIA_ITEM_INDEX/MEDIA_ENTRY_INDEX
 * <p/>
 * Examples:
 * mln://local/nav/6									- Top level category 6
 * mln://local/nav/6/203								- Category 6, subcategory 203
 * mln://local/nav/6/203/article-guid-goes-here			- Category 6, subcategory 203, and article with a guid 'article-guid-goes-here'
 * mln://local/nav/6/203/article-guid-goes-here/1/2		- Category 6, subcategory 203, article guid 'article-guid-goes-here', media item 1, and media entry 2
 */
public class MlnUri implements Serializable {

	public static final String TAG = MlnUri.class.getSimpleName();

	/**
	 * The key to use when passing an MlnUri in an android.content.Intent extra
	 */
	public static final String MLN_OPEN_URI_KEY = TAG + ".mln_open_uri_key";

	/**
	 * Every parsed or printed URI starts with this prefix, and parse returns absent for any other
	 * string.
	 */
	private static String URI_BEGIN = "mln://local/nav/";
	private String category = null;
	private String subcategory = null;
	private String article = null;
	/**
	 * -1 marks an index that parse did not set. The getters report both -1 and null as absent.
	 */
	private Integer mediaItem = -1;
	private Integer mediaEntry = -1;

	/**
	 * returns the category ID if it exists
	 *
	 * @return an optional containing the category ID if it exists
	 */
	public Optional<String> getCategoryId() {
		return Optional.fromNullable(category);
	}

	/**
	 * returns the subcategory ID if it exists
	 *
	 * @return an optional containing the subcategory ID if it exists
	 */
	public Optional<String> getSubcategoryId() {
		return Optional.fromNullable(subcategory);
	}

	/**
	 * returns the article GUID if it exists
	 *
	 * @return an optional containing the article guid if it exists
	 */
	public Optional<String> getArticleGuid() {
		return Optional.fromNullable(article);
	}

	/**
	 * returns the media item index if it exists
	 *
	 * @return an optional containing the media item index if it exists
	 */
	public Optional<Integer> getMediaItemIndex() {
		return mediaItem == null || mediaItem == -1 ? Optional.<Integer>absent() : Optional.of(mediaItem);
	}

	/**
	 * returns the media entry index if it exists
	 *
	 * @return an optional containing the media entry index of it exists
	 */
	public Optional<Integer> getMediaEntryIndex() {
		return mediaEntry == null || mediaEntry == -1 ? Optional.<Integer>absent() : Optional.of(mediaEntry);
	}

	/**
	 * Converts the MlnUri into a URI string
	 *
	 * @return the URI string
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(URI_BEGIN);
		if(category != null) {
			sb.append(category);
			sb.append('/');
			if(subcategory != null) {
				sb.append(subcategory);
				sb.append('/');
				if(article != null) {
					sb.append(article);
					sb.append('/');
					if(mediaItem != null) {
						sb.append(mediaItem.toString());
						sb.append('/');
						if(mediaEntry != null) {
							sb.append(mediaEntry.toString());
						}
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Parses a URL and attempts to extract IDs or indexes
	 *
	 * @param urlString the url string to attempt to parse
	 *
	 * @return an optional containing the MlnUri
	 */
	public static Optional<MlnUri> parse(String urlString) {
		MlnUri result = null;
		// A null input throws here. A string without this exact prefix gives absent rather than an
		// error.
		if(urlString.startsWith(URI_BEGIN)) {
			result = new MlnUri();
			// split drops trailing empty strings, so "6/" yields one element, "6". The bare prefix
			// yields one empty element, which becomes a null category.
			List<String> navElements = Arrays.asList(urlString.substring(URI_BEGIN.length(), urlString.length())
					.split("/"));
			// Iterables.get returns the null default when the path is shorter. emptyToNull also
			// treats an empty segment as missing.
			result.category = Strings.emptyToNull(Iterables.get(navElements, 0, null));
			if(result.category != null) {
				result.subcategory = Strings.emptyToNull(Iterables.get(navElements, 1, null));
				if(result.subcategory != null) {
					// Only the article segment is URL-decoded. Ids and indexes are used as
					// written.
					String tArticleId = Iterables.get(navElements, 2, null);
					if(tArticleId != null) {
						// A decode failure or a non-numeric index stops parsing at that step.
						// Fields set before it are kept, and the URI is still returned.
						try {
							result.article = URLDecoder.decode(tArticleId, "UTF-8");
							String tMediaItem = Iterables.get(navElements, 3, null);
							if(tMediaItem != null) {
								result.mediaItem = Integer.valueOf(tMediaItem);
								String tMediaEntry = Iterables.get(navElements, 4, null);
								if(tMediaEntry != null) {
									result.mediaEntry = Integer.valueOf(tMediaEntry);
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
							Log.d(TAG, "Unable to parse article guid, media item or media entry index");
						}
					}
				}
			}
		}
		// Absent only when the prefix did not match.
		return Optional.fromNullable(result);
	}

	/**
	 * Builds the MlnUri with the front page
	 *
	 * @return an MlnUri to the front page
	 */
	public static MlnUri createFrontPageUri() {
		return create(null, null, null, null, null);
	}

	/**
	 * Builds the MlnUri with category ID
	 *
	 * @param categoryId the category ID
	 *
	 * @return an MlnUri to the category
	 */
	public static MlnUri create(String categoryId) {
		return create(categoryId, null, null, null, null);
	}

	/**
	 * Builds the MlnUri with category ID and subcategory ID
	 *
	 * @param categoryId    the category ID
	 * @param subcategoryId the subcategory ID
	 *
	 * @return an MlnUri to the subcategory
	 */
	public static MlnUri create(String categoryId, String subcategoryId) {
		return create(categoryId, subcategoryId, null, null, null);
	}

	/**
	 * Builds the MlnUri with category ID, subcategory ID, and article GUID
	 *
	 * @param categoryId    the category ID
	 * @param subcategoryId the subcategory ID
	 * @param articleGuid   the article GUID
	 *
	 * @return an MlnUri to the article
	 */
	public static MlnUri create(String categoryId, String subcategoryId, String articleGuid) {
		return create(categoryId, subcategoryId, articleGuid, null, null);
	}

	/**
	 * Builds the MlnUri with category ID, subcategory ID, article GUID and media item index
	 *
	 * @param categoryId    the category ID
	 * @param subcategoryId the subcategory ID
	 * @param articleGuid   the article GUID
	 * @param mediaItem     the media item index
	 *
	 * @return an MlnUri to the media item
	 */
	public static MlnUri create(String categoryId, String subcategoryId, String articleGuid, Integer mediaItem) {
		return create(categoryId, subcategoryId, articleGuid, mediaItem, null);
	}

	/**
	 * Builds the MlnUri with category ID, subcategory ID, article GUID, media item, and media entry index
	 *
	 * @param categoryId    the category ID
	 * @param subcategoryId the subcategory ID
	 * @param articleGuid   the article GUID
	 * @param mediaItem     the media item index
	 * @param mediaEntry    the media entry index
	 *
	 * @return an MlnUri to the media entry
	 */
	public static MlnUri create(String categoryId, String subcategoryId, String articleGuid, Integer mediaItem,
			Integer mediaEntry) {
		MlnUri result = new MlnUri();
		// Empty strings become null so they count as missing, as in parse. Indexes are stored as
		// given, and null is allowed.
		result.category = Strings.emptyToNull(categoryId);
		result.subcategory = Strings.emptyToNull(subcategoryId);
		result.article = Strings.emptyToNull(articleGuid);
		result.mediaItem = mediaItem;
		result.mediaEntry = mediaEntry;
		return result;
	}
}

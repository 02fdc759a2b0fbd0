/*
 * Holds a subcategory's articles together with the checksum, update time, first description and
 * image, and the last local access time. Instances come only from the Builder or from
 * EMPTY_CONTENT. buildFromExisting copies one while replacing its access time.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Article;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.LocalDateTime;

public class VersionedSubcategoryContent {
	private String mChecksum;
	private List<Article> mArticles = ImmutableList.of();
	private LocalDateTime mUpdateTime;
	private String mFirstDescription;
	private String mFirstImage;
	private Optional<Long> mLastLocalAccess = Optional.absent();

	/**
	 * Overrides every getter, so its own fields are never read. getUpdateTime returns the current
	 * time on each call, and isEmpty is always true.
	 */
	public static VersionedSubcategoryContent EMPTY_CONTENT = new VersionedSubcategoryContent() { 
		@Override public String getChecksum() {
			return "";
		}
		@Override public List<Article> getArticles() {
			return ImmutableList.of();
		}
		@Override public LocalDateTime getUpdateTime() {
			return LocalDateTime.now();
		}
		@Override public String getFirstDescription() {
			return "";
		}
		@Override public String getFirstImage() {
			return "";
		}
		@Override public boolean isEmpty() {
			return true;
		}
		@Override public com.google.common.base.Optional<Long> getLastLocalAccess() {
			return Optional.absent();
		}
	};
	
	private VersionedSubcategoryContent() {
	}
	public static VersionedSubcategoryContent buildFromExisting(
			VersionedSubcategoryContent existing,
			Optional<Long> lastLocalAccess) {
		// Keeps the existing update time, so a copy made for unchanged content still shows when it
		// was last parsed.
		return builder().addArticles(existing.getArticles())
				.setChecksum(existing.getChecksum())
				.setFirstDescription(existing.getFirstDescription())
				.setFirstImage(existing.getFirstImage())
				.setUpdateTime(existing.getUpdateTime())
				.setLastAccessTime(lastLocalAccess).build();
	}
	
	public String getChecksum() {
		return mChecksum;
	}
	
	/**
	 * True when the article list is empty. The list starts as an empty immutable list, so content
	 * built without articles counts as empty.
	 */
	public boolean isEmpty() {
		return mArticles.isEmpty();
	}

	public List<Article> getArticles() {
		return mArticles;
	}

	public LocalDateTime getUpdateTime() {
		return mUpdateTime;
	}

	public String getFirstDescription() {
		return mFirstDescription;
	}

	public String getFirstImage() {
		return mFirstImage;
	}
	public Optional<Long> getLastLocalAccess() {
		return mLastLocalAccess;
	}
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		VersionedSubcategoryContent result;

		private Builder() {
			result = new VersionedSubcategoryContent();
		}

		/**
		 * Stores an immutable copy, so later changes to the caller's list are not seen.
		 */
		public Builder addArticles(List<Article> articles) {
			Preconditions.checkNotNull(articles);
			result.mArticles = ImmutableList.copyOf(articles);
			return this;
		}
		public Builder setChecksum(String checksum) {
			result.mChecksum = Preconditions.checkNotNull(checksum);
			return this;
		}
		public Builder setFirstDescription(String desc) {
			result.mFirstDescription = desc;
			return this;
		}

		public Builder setFirstImage(String image) {
			result.mFirstImage = image;
			return this;
		}

		public Builder setUpdateTime(LocalDateTime updateTime) {
			result.mUpdateTime = updateTime;
			return this;
		}

		public Builder setLastAccessTime(Optional<Long> epoch) {
			result.mLastLocalAccess = epoch;
			return this;
		}
		
		/**
		 * Returns the instance being filled rather than a copy, so setter calls made on this
		 * builder afterwards also change the returned content.
		 */
		public VersionedSubcategoryContent build() {
			return result;
		}
	}
}

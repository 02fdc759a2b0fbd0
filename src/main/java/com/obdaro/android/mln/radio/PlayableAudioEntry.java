/*
 * Carries the metadata of one audio item to play (its stream and image URLs, author, title, and
 * the category and subcategory it belongs to) and moves it between components through Android's
 * Parcel mechanism. Both constructors fill the same eight fields, one by pulling the category data
 * from a Subcategory and its parent, the other from plain strings. The parcel creator uses the
 * string form to rebuild an entry from exactly what writeToParcel wrote.
 */
package com.obdaro.android.mln.radio;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;

import javax.annotation.Nonnull;

/**
 * Information about an audio entry to be played.
 */
public class PlayableAudioEntry implements Parcelable {
    public final String audioUrl;
    public final String imageUrl;
    public final String author;
    public final String title;
    public final String categoryId;
    public final String categoryName;
    public final String subCatId;
    public final String subCatName;

    public PlayableAudioEntry(final String audioUrl, final String imageUrl, final String author, final String title,
                              @Nonnull final Subcategory subcat) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.title = title;
        // The category id and name come from the subcategory's parent, so if getParent returns
        // null the next line throws a NullPointerException.
        final Category category = subcat.getParent();
        this.categoryId = category.getId();
        this.categoryName = category.getName();
        this.subCatId = subcat.getId();
        this.subCatName = subcat.getName();
    }

    /**
     * Used when the category data is already held as strings, as when an entry is rebuilt from a
     * parcel; no argument is checked for null.
     */
    public PlayableAudioEntry(final String audioUrl, final String imageUrl, final String author, final String title,
                              final String categoryId, final String categoryName, final String subCatId, final String subCatName) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.title = title;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.subCatId = subCatId;
        this.subCatName = subCatName;
    }

    /**
     * Two entries are equal when audioUrl, imageUrl and title all match, with null matching only
     * null. Author and the category and subcategory fields take no part, so entries from different
     * subcategories with the same URLs and title compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlayableAudioEntry)) return false;
        final PlayableAudioEntry PlayableAudioEntry = (PlayableAudioEntry) o;
        return (audioUrl == null ? PlayableAudioEntry.audioUrl == null : audioUrl.equals(PlayableAudioEntry.audioUrl)) &&
               (imageUrl == null ? PlayableAudioEntry.imageUrl == null : imageUrl.equals(PlayableAudioEntry.imageUrl)) &&
               (title == null ? PlayableAudioEntry.title == null : title.equals(PlayableAudioEntry.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eight strings in a fixed order. createFromParcel reads them back by position, so
     * a field added, removed or reordered here must change there in the same way.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(audioUrl);
        dest.writeString(imageUrl);
        dest.writeString(author);
        dest.writeString(title);

        dest.writeString(categoryId);
        dest.writeString(categoryName);
        dest.writeString(subCatId);
        dest.writeString(subCatName);
    }

    public static final Creator<PlayableAudioEntry> CREATOR = new Creator<PlayableAudioEntry>() {
        @Override
        public PlayableAudioEntry createFromParcel(final Parcel source) {
            final String audioUrl = source.readString();
            final String imageUrl = source.readString();
            final String author = source.readString();
            final String title = source.readString();
            final String catId = source.readString();
            final String catName = source.readString();
            final String subCatId = source.readString();
            final String subCatName = source.readString();

            // The arguments follow the read order, which mirrors the write order in writeToParcel.
            return new PlayableAudioEntry(audioUrl, imageUrl, author, title, catId, catName, subCatId, subCatName);
        }

        @Override
        public PlayableAudioEntry[] newArray(final int size) {
            return new PlayableAudioEntry[size];
        }
    };
}

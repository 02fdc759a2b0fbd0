/*
 * Models a news article parsed from JSON by Gson, together with its grouped media. An Article
 * holds a list of MediaItem groups, and each group is an ArrayList of MediaEntry objects. A
 * group's type comes from its first entry's "class" value, and the article's media queries filter
 * the groups through MediaItemOfTypePredicate on that type. The thumbnail url and the tag-stripped
 * content are computed on first request and cached in fields. MediaEntry and MediaItem can be
 * written to and rebuilt from an Android Parcel, and both Article and MediaEntry expose a share
 * link and title through Shareable.
 */
package com.obdaro.android.mln.content.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdaro.android.mln.content.Shareable;
import com.obdaro.android.mln.web.browser.WebBrowserActivity;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A generic representation of news content, no matter the content format.
 */
@SuppressWarnings("serial")
public class Article implements Serializable, Shareable {

    /**
     * Sharing uses the article's link as is, so a null link gives a null share link.
     */
    @Override
    public String getShareLink() {
        return getLink();
    }

    /**
     * The share title is the raw article title, with no tag stripping.
     */
    @Override
    public String getShareTitle() {
        return getTitle();
    }

    /**
     * One media file inside a MediaItem group; its fields come from JSON and are carried across
     * Parcels by writeToParcel and CREATOR.
     */
    public static class MediaEntry implements Parcelable, Shareable {
        private String url;
        private String type;
        private String description;
        private String videoId;
        private String bitrate;
        /**
         * Because the field is transient, Java serialization drops it, but writeToParcel still
         * writes it with writeValue and createFromParcel reads it back.
         */
        private transient Location location;
        private String credit;
        /**
         * The media title
         */
        private String title;

        /**
         * The width of the media item
         */
        private Integer width;
        /**
         * The height of the media item
         */
        private Integer height;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Exposes the type field under a MIME-type name; it is separate from getMediaClass, which
         * reads the "class" field instead.
         */
        public String getMimeType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getCredit() {
            return credit;
        }

        public void setCredit(String credit) {
            this.credit = credit;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getTitle() {
            return title;
        }
        /**
         * Raw JSON "class" value, kept as a string so any value parses without error;
         * getMediaClass maps it to the enum.
         */
        @SerializedName("class")
        private String mediaClass;
        /**
         * Matches mediaClass against the enum names ignoring case, so "Video" yields VIDEO; a null
         * or unrecognized value falls back to IMAGE, so every entry reports some type.
         */
        public MediaItem.MediaType getMediaClass() {
            MediaItem.MediaType thisType = MediaItem.MediaType.IMAGE;

            for (MediaItem.MediaType t : MediaItem.MediaType.values()) {
                if (t.name().equalsIgnoreCase(mediaClass)) {
                    thisType = t;
                    break;
                }
            }

            return thisType;
        }


        /**
         * Stores the enum name, e.g. "AUDIO", which getMediaClass matches back case-insensitively.
         */
        public void setMediaClass(MediaItem.MediaType mediaClass) {
            this.mediaClass = mediaClass.name();
        }


        /**
         * Media entries carry no share data of their own, so callers get null for both link and
         * title.
         */
        @Override
        public String getShareLink() {
            return null;
        }

        @Override
        public String getShareTitle() {
            return null;
        }

        /**
         * Builds an intent for the entry's video. It first tries a vnd.youtube URI built from the
         * video id; when no activity handles that URI, it opens the entry's url in
         * WebBrowserActivity instead. Throws NullPointerException when videoId is null.
         */
        public static Intent getYouTubeIntent(Context context, MediaEntry entry) {
            Preconditions.checkNotNull(entry.videoId);
            final String videoId = entry.getVideoId();
            Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId) );
            // resolveActivity returns null when no installed activity accepts the vnd.youtube
            // scheme, which triggers the browser fallback below.
            ResolveInfo info = context.getPackageManager().resolveActivity(i, 0);

            if (info == null) {
                String url = entry.url;
                i = new Intent(context, WebBrowserActivity.class);
                i.setData( Uri.parse( url ) );
            }
            return i;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes every field in a fixed order with writeValue, which also records each value's
         * kind and accepts nulls. createFromParcel must read the fields back in exactly this
         * order, or values land in the wrong fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(url);
            dest.writeValue(type);
            dest.writeValue(credit);
            dest.writeValue(description);
            dest.writeValue(mediaClass);
            dest.writeValue(bitrate);
            dest.writeValue(location);
            dest.writeValue(title);
            dest.writeValue(width);
            dest.writeValue(height);
            dest.writeValue(videoId);
        }

        /**
         * Rebuilds an entry by reading the values in the order writeToParcel wrote them; each cast
         * matches the type written at that position.
         */
        public static final Parcelable.Creator<MediaEntry> CREATOR
                = new Parcelable.Creator<MediaEntry>(){

            @Override
            public MediaEntry createFromParcel(Parcel source) {
                MediaEntry entry = new MediaEntry();
                entry.url = (String)source.readValue(null);
                entry.type = (String)source.readValue(null);
                entry.credit = (String)source.readValue(null);
                entry.description = (String)source.readValue(null);
                entry.mediaClass = (String)source.readValue(null);
                entry.bitrate = (String)source.readValue(null);
                entry.location = (Location)source.readValue(null);
                entry.title = (String)source.readValue(null);
                entry.width = (Integer)source.readValue(null);
                entry.height = (Integer)source.readValue(null);
                entry.videoId =  (String)source.readValue(null);
                return entry;
            }

            @Override
            public MediaEntry[] newArray(int size) {
                return new MediaEntry[size];
            }
        };
    }

    /**
     * A MediaItem represents a grouping of MediaEntries
     */
    public static class MediaItem extends ArrayList<MediaEntry> implements Parcelable {

        /**
         * Position of the group; it is read by getOrder and carried through the Parcel round trip.
         */
        private int order;

        /**
         * Cached group type. getType overwrites it from the first entry whenever the group is
         * non-empty, so the stored value only shows for empty groups.
         */
        private MediaType type;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the entries, then a 0/1 flag for whether type is set, followed by its enum name,
         * then order; the flag lets a null type survive the round trip.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this);
            if (type == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                dest.writeString(type.name());
            }
            dest.writeInt(order);
        }

        public static final Parcelable.Creator<MediaItem> CREATOR
                = new Parcelable.Creator<MediaItem>() {
            // Reads in the same sequence as writeToParcel: the entries through MediaEntry.CREATOR,
            // the flag and the optional type name, then order. valueOf throws
            // IllegalArgumentException if the name is not a MediaType constant.
            @Override
            public MediaItem createFromParcel(Parcel source) {
                MediaItem item = new MediaItem();
                source.readTypedList(item, MediaEntry.CREATOR);
                if (source.readInt() == 1) {
                    item.type = MediaType.valueOf(source.readString());
                } else {
                    item.type = null;
                }
                item.order = source.readInt();
                return item;
            }

            @Override
            public MediaItem[] newArray(int size) {
                return new MediaItem[size];
            }
        };

        /**
         * @return an empty list or containing at least one entry if present
         */
        public List<MediaEntry> getEntries() {
            // Returns an immutable snapshot, so later changes to the group do not show in it and
            // callers cannot change the group through it; a null element makes copyOf throw
            // NullPointerException.
            return ImmutableList.copyOf(this);
        }

        /**
         * @return the first entry or null if none present
         */
        public MediaEntry getEntry() {
            return Iterables.getFirst(this, null);
        }

        public enum MediaType {
            IMAGE,
            VIDEO,
            AUDIO
        }

        public int getOrder() {
            return order;
        }

        /**
         * Derives the type from the first entry's media class on every call and stores it in the
         * type field. Since getMediaClass defaults to IMAGE, a non-empty group never returns null,
         * while an empty group returns whatever type was last stored or read from a Parcel.
         */
        public MediaType getType() {
            MediaEntry entry = getEntry();
            if (entry != null) {
                type = entry.getMediaClass();
            }
            return type;
        }

    }

    /**
     * Non-greedy pattern that removes each "<...>" tag separately; for "<p>Hi <b>there</b></p>" it
     * leaves "Hi there".
     */
    private static final String HTML_STRIP_REGEX = "\\<.*?>";
    private static AtomicInteger idGenerator = new AtomicInteger(1);

    /**
     * An Atom feed may have an author
     */
    private String author;

    /**
     * An article sometimes has an uniquely identifying string
     */
    private String guid;

    private String title;

    private String pubDate;

    /**
     * A url to access the article
     */
    private String link;

    /**
     * The content of the article
     */
    private String content;

    /**
     * Lazily resolved url of the thumbnail image
     */
    private String thumbnail = null;
    /**
     * content without html tags
     */
    private String nonHTMLContent = null;
    /**
     * Media groups as parsed; this may be null, which getMedia treats as having no media.
     */
    private List<MediaItem> media;
    /**
     * Publication time in epoch milliseconds from the JSON key pubDateEpochMs; it is null when
     * absent, which getPubEpoch returns as Optional.absent().
     */
    @SerializedName("pubDateEpochMs")
    private Long pubEpoch;

    private String pushId;

    public String getAuthor() {
        return author;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<MediaItem> getMedia() {
        return media;
    }

    public void setMedia(List<MediaItem> media) {
        this.media = media;
    }


    public Optional<Long> getPubEpoch() {
        return Optional.fromNullable(this.pubEpoch);
    }

    /**
     * This is the url to the thumbnail of the item.
     * @return the thumbnail url, or null if there is no image
     */
    public String getThumbnailImage() {
        // A null result from resolveThumbnailUrl is not remembered, so an article without an image
        // repeats the lookup on every call.
        if (thumbnail == null) {
            thumbnail = resolveThumbnailUrl();
        }
        return thumbnail;
    }


    /**
     * Two articles are equal only when their guids are equal, including when both are null; every
     * other field is ignored.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == this) {
            result = true;
        } else if (o instanceof Article) {
            Article that = (Article) o;
            result = Objects.equal(guid, that.guid);
        }

        return result;
    }

    /**
     * Strips the tags once and caches the trimmed result; null or empty content returns "" and
     * caches nothing.
     */
    public String getContentWithoutHTML(){
        if(nonHTMLContent == null && !Strings.isNullOrEmpty(content))
        {
            // For example, "  <p>Hello</p>\n" becomes "Hello" after the trim below.
            String htmlLessContent = content.replaceAll(HTML_STRIP_REGEX, "");
            if (htmlLessContent != null) {
                nonHTMLContent = htmlLessContent.trim();
            }
        }
        return nonHTMLContent == null ? "" : nonHTMLContent;
    }

    /**
     * @return the url of the thumbnail
     */
    private String resolveThumbnailUrl() {
        // Takes the first IMAGE group and returns its first entry's url. The result is null when
        // there is no media list, no image group, or only an empty group.
        String result = null;
        MediaItem img = Iterables.getFirst(getMedia(MediaItem.MediaType.IMAGE), null);
        if (img != null) {
            MediaEntry entry = img.getEntry();
            if (entry != null) {
                result = entry.getUrl();
            }
        }
        return result;
    }

    /**
     * @return the media items of any of the given types, possibly empty
     */
    @Nonnull
    public Iterable<MediaItem> getMedia(MediaItem.MediaType... types) {
        // Starts empty so that a null media list yields an empty iterable rather than null.
        Iterable<MediaItem> result = ImmutableList.of();
        if (media != null) {
            // Starts from alwaysFalse and ORs in one type predicate per argument, so a call with
            // no types matches nothing, while IMAGE plus VIDEO matches groups of either type.
            Predicate<MediaItem> predicate = Predicates.alwaysFalse();
            for (MediaItem.MediaType type : types) {
                predicate = Predicates.or(new MediaItemOfTypePredicate(type), predicate);
            }
            // Iterables.filter returns a lazy view of media, so each pass over the result calls
            // getType again and reflects later changes to the list.
            result = Iterables.filter(media, predicate);

        }
        return result;
    }


    /**
     * @return one of the MediaType enums
     */
    public MediaItem.MediaType getPrimaryMediaType() {
        // Checks video before audio, so an article with both reports VIDEO; with neither it
        // reports IMAGE, even when it has no images at all.
        return (hasVideoMedia()) ? MediaItem.MediaType.VIDEO : (hasAudioMedia()) ? MediaItem.MediaType.AUDIO : MediaItem.MediaType
                .IMAGE;
    }

    /**
     * determine if this article contains audio
     *
     * @return true if it does
     */
    public boolean hasAudioMedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.AUDIO));
    }

    /**
     * determine if this article contains images
     *
     * @return true if it does
     */
    public boolean hasImage() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.IMAGE));
    }

    /**
     * determine if this article contains multimedia
     *
     * @return true if any of the multimedia payloads exist
     */
    public boolean hasMultimedia() {
        // Images alone do not count; only a VIDEO or AUDIO group makes this true.
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.VIDEO)) || !Iterables.isEmpty(getMedia(MediaItem.MediaType.AUDIO));
    }

    /**
     * determines if this article has more than two images included
     *
     * @return true if more than two, else false
     */
    public boolean hasMultipleImages() {
        // Counts IMAGE groups, not entries, and needs at least three, so two image groups return
        // false.
        return Iterables.size(getMedia(MediaItem.MediaType.IMAGE)) > 2;
    }

    /**
     * determine if this article contains video.
     *
     * @return true if it does
     */
    public boolean hasVideoMedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.VIDEO));
    }

    /**
     * Matches a group whose derived getType equals the given type; null groups never match.
     */
    private static class MediaItemOfTypePredicate implements Predicate<MediaItem> {
        private final MediaItem.MediaType type;

        /**
         * Rejects a null type at construction with NullPointerException, so apply can call
         * type.equals without a null check.
         */
        private MediaItemOfTypePredicate(@Nonnull MediaItem.MediaType type) {
            Preconditions.checkNotNull(type);
            this.type = type;
        }

        @Override
        public boolean apply(@Nullable MediaItem input) {
            return input != null && type.equals(input.getType());
        }
    }
}

/*
 * Holds the display fields of a stream item as immutable Optionals and serves as the delegate of
 * the ad and article wrappers. Both constructors are private, so outside code creates instances
 * only through Builder. Builder maps null and empty strings to absent, so callers test isPresent
 * instead of checking for empty text. The click and visibility callbacks do nothing here; the
 * wrappers supply their own behaviour.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.items;

import android.view.View;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

public class StreamItemContainer implements StreamItem {

    private final Optional<String> borderMessage;
    private final Optional<String> decorationMessage;
    private final Optional<String> title;
    private final Optional<String> description;
    private final Optional<String> imageUrl;
    private final Optional<Integer> decorationIconId;
    /**
     * Unlike the other fields, the id is a plain, non-final string, and it stays null when the
     * builder's id is never set.
     */
    private String id;

    private StreamItemContainer(String id, Optional<String> borderMessage,
                                Optional<String> decorationMessage,
                                Optional<Integer> decorationIconId,
                                Optional<String> title,
                                Optional<String> description,
                                Optional<String> imageUrl) {
        this.id = id;
        this.borderMessage = borderMessage;
        this.decorationMessage = decorationMessage;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.decorationIconId = decorationIconId;
    }

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * an item already built.
     */
    private StreamItemContainer(Builder builder) {
        this.id = builder.id;
        this.borderMessage = builder.borderMessage;
        this.decorationMessage = builder.decorationMessage;
        this.decorationIconId = builder.decorationIconId;
        this.title = builder.title;
        this.description = builder.description;
        this.imageUrl = builder.imageUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Optional<String> getBorderMessage() {
        return borderMessage;
    }

    @Override
    public Optional<String> getDecorationMessage() {
        return decorationMessage;
    }

    @Override
    public Optional<String> getTitle() {
        return title;
    }

    @Override
    public Optional<String> getDescription() {
        return description;
    }

    @Override
    public Optional<String> getImageUrl() {
        return imageUrl;
    }

    @Override
    public Optional<Integer> getDecorationIconId() {
        return decorationIconId;
    }

    @Override
    public void onClicked(View sourceView, String catId, String subcatId, int position) {

    }

    @Override
    public void onVisible(View sourceView, String catId, String subcatId, int position) {

    }

    public static final class Builder {
        private String id;
        /**
         * Every optional field starts absent, so a field whose setter is never called reads as
         * absent rather than null.
         */
        private Optional<String> borderMessage = Optional.absent();
        private Optional<String> decorationMessage = Optional.absent();
        private Optional<Integer> decorationIconId = Optional.absent();
        private Optional<String> title = Optional.absent();
        private Optional<String> description = Optional.absent();
        private Optional<String> imageUrl = Optional.absent();

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder borderMessage(String borderMessage) {
            this.borderMessage = sanitizeAndOptionalString(borderMessage);
            return this;
        }

        public Builder decorationMessage(String decorationMessage) {
            this.decorationMessage = sanitizeAndOptionalString(decorationMessage);
            return this;
        }

        public Builder decorationIconId(Integer decorationIconResId) {
            // Only null becomes absent here. An icon id such as -1 stays present, because no empty
            // check applies to integers.
            this.decorationIconId = Optional.fromNullable(decorationIconResId);
            return this;
        }

        public Builder title(String title) {
            this.title = sanitizeAndOptionalString(title);
            return this;
        }

        public Builder description(String description) {
            this.description = sanitizeAndOptionalString(description);
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = sanitizeAndOptionalString(imageUrl);
            return this;
        }

        /**
         * Example: null and "" both give absent, while " " stays present because only the empty
         * string is converted.
         */
        private Optional<String> sanitizeAndOptionalString(String arg) {
            return Optional.fromNullable(Strings.emptyToNull(arg));
        }

        /**
         * Nothing is required before build. An item built with no setters called has a null id and
         * every Optional absent.
         */
        public StreamItemContainer build() {
            return new StreamItemContainer(this);
        }
    }
}

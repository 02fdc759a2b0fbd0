/*
 * Carries the input of one navigation update: a remote-check failure flag and up to two streams,
 * one for navigation and one for images. Instances come from Builder, or from merge, which
 * combines two updates with the first taking priority. The has methods only test whether a stream
 * is set. The streams are handed out by reference, so reading one consumes it for every update
 * that holds it.
 */
package com.obdaro.android.mln.content.warden;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.InputStream;

public class NavigationUpdate {

    // By default, a nav update is assumed to be a failure.
    private boolean remoteCheckFailed = true;

    private InputStream mNavigationInputStream = null;
    private InputStream mImagesInputStream = null;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Failure in either input marks the merged update failed, and each stream comes from primary
     * when it has one, otherwise from secondary. Example: primary with navigation only and
     * secondary with both yields primary's navigation and secondary's images.
     */
    public static NavigationUpdate merge(NavigationUpdate primary, NavigationUpdate secondary) {

        NavigationUpdate update = new NavigationUpdate();

        update.remoteCheckFailed = primary.remoteCheckFailed || secondary.remoteCheckFailed;

        if (primary.hasNavigation()) {
            setUpdateNavigation(primary, update);
        } else if (secondary.hasNavigation()) {
            setUpdateNavigation(secondary, update);
        }

        if (primary.hasImages()) {
            setUpdateImages(primary, update);
        } else if (secondary.hasImages()) {
            setUpdateImages(secondary, update);
        }

        return update;
    }

    private static void setUpdateImages(NavigationUpdate selected, NavigationUpdate update) {
        // Put in images
        update.mImagesInputStream = selected.mImagesInputStream;
    }

    private static void setUpdateNavigation(NavigationUpdate selected, NavigationUpdate update) {
        // Put in navigation
        update.mNavigationInputStream = selected.mNavigationInputStream;
    }

    /**
     * Private so that instances come only from builder or merge.
     */
    private NavigationUpdate() {
    }

    /**
     * Throws IllegalStateException when no images stream is set, unlike the navigation getter,
     * which returns null.
     */
    public InputStream getImagesInputStream() {
        Preconditions.checkState(hasImages());
        return mImagesInputStream;
    }

    public InputStream getNavigationInputStream() {
        return mNavigationInputStream;
    }

    public boolean hasImages() {
        return mImagesInputStream != null;
    }

    public boolean hasNavigation() {
        return mNavigationInputStream != null;
    }

    public boolean remoteCheckFailed() {
        return remoteCheckFailed;
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects
                .toStringHelper(getClass())
                .add("RemoteCheckFailed", remoteCheckFailed)
                .add("HasNavigation", hasNavigation());

        if (hasNavigation()) {
            helper.add("NavigationStreamIsPresent", mNavigationInputStream != null);
        }

        helper.add("HasImages", hasImages());
        if (hasImages()) {
            helper.add("ImagesStreamIsPresent", mImagesInputStream != null);
        }

        return helper.toString();
    }

    public static class Builder {

        /**
         * build hands back this same instance, so builder calls made after build still change the
         * update.
         */
        NavigationUpdate result = new NavigationUpdate();

        private Builder() {
        }

        public Builder addImagesStream(InputStream imagesInputStream) {
            result.mImagesInputStream = Preconditions.checkNotNull(imagesInputStream);
            return this;
        }

        public Builder addNavigationStream(InputStream navigationInputStream) {
            result.mNavigationInputStream = Preconditions.checkNotNull(navigationInputStream);
            return this;
        }

        public NavigationUpdate build() {
            return result;
        }

        /**
         * Must be called with false for a successful update, because a new update starts as
         * failed.
         */
        public Builder remoteCheckFailed(boolean didFail) {
            result.remoteCheckFailed = didFail;
            return this;
        }

    }
}

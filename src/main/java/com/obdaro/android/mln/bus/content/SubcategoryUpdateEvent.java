/*
 * Carries one subcategory update result: the target subcategory, its content and an error flag,
 * all filled in through setters.
 */
package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Objects;

public class SubcategoryUpdateEvent {
    /**
     * Null until setTarget is called; NotifyingContentContainer reads target.getId(), so the
     * target must be set first.
     */
    private Subcategory target;
    /**
     * Defaults to the empty content, so an event with no content set still has a checksum to
     * compare.
     */
    private VersionedSubcategoryContent content = VersionedSubcategoryContent.EMPTY_CONTENT;
    private boolean hadError = false;

    public Subcategory getTarget() {
        return target;
    }

    public VersionedSubcategoryContent getContent() {
        return content;
    }

    public boolean hadError() {
        return hadError;
    }

    public void setHadError(boolean hadError) {
        this.hadError = hadError;
    }

    public void setTarget(Subcategory target) {
        this.target = target;
    }

    public void setContent(VersionedSubcategoryContent content) {
        this.content = content;
    }

    /**
     * Content is left out of the string; only the target and the error flag are shown.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this.getClass())
                .add("Target", target)
                .add("HadError", hadError)
                .toString();
    }
}

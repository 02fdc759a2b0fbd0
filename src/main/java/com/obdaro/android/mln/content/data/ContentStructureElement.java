/*
 * Provides the shared base for content structure nodes, keeping the JSON values as strings and
 * converting them on read, with ordering by numeric order and then id. Subclasses supply merge to
 * combine two copies of the same node.
 */
package com.obdaro.android.mln.content.data;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;

public abstract class ContentStructureElement<T extends ContentStructureElement> implements Serializable, Comparable<T> {

    protected String id;
    protected String name;
    protected String live;
    protected String order;
    protected String image;

    public abstract T merge(T subordinate);

    public String getName() {
        return name;
    }

    public int getOrder() {
        // A missing order yields -1; a non-numeric string makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(Objects.firstNonNull(order, "-1"));
    }

    public String getId() {
        return id;
    }

    public boolean isLive() {
        return isLive(live);
    }

    public String getImageUrl() {
        return image;
    }

    private static boolean isLive(String live) {
        // Only the exact string "1" means live; null, "0" and "true" all count as not live.
        return "1".equals(live);
    }

    @Override
    public int compareTo(T another) {
        // Sorts by numeric order, then by id as a tie-breaker; for example, orders 2 and 10 put 2
        // first, where a string comparison would not.
        return ComparisonChain.start()
                              .compare(getOrder(), another.getOrder())
                              .compare(getId(), another.getId())
                              .result();
    }
}

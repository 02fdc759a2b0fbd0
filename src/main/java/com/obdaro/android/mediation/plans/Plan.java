/*
 * Result of resolving a plan template for a requested tag: the tag plus an ordered, immutable list
 * of configurations. Only same-package code can create or fill it; the list starts empty, so
 * isPopulated is false until configurations are set.
 */
package com.obdaro.android.mediation.plans;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class Plan {

    private String tag;
    private ImmutableList<Configuration> configurations = ImmutableList.of();

    Plan() {
        super();
    }

    public String getRequestedTag() {
        return tag;
    }

    void setRequestedTag(String tag) {
        Preconditions.checkNotNull(tag);
        this.tag = tag;
    }

    public List<Configuration> getConfigurations() {
        return configurations;
    }

    void setConfigurations(List<Configuration> configurations) {
        Preconditions.checkNotNull(configurations);
        this.configurations = ImmutableList.copyOf(configurations);
    }

    public boolean isPopulated() {
        return !configurations.isEmpty();
    }
}

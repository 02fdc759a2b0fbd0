/*
 * Records, for a fixed list of adapters, what happened to each adapter during one selection and
 * which adapter, if any, was chosen. Reasons are kept in a list parallel to the adapter list and
 * are looked up by the index that indexOf returns, so equal adapters share the first matching
 * slot. Every slot starts as UNUSED. rejectAdapter overwrites a slot, rejectAdapterIfUnused writes
 * only an untouched slot, and selectAdapter marks the slot SELECTED and remembers that adapter.
 */
package com.obdaro.android.mediation.selector;

import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class SelectionResult {
    private List<BaseClientAdapter> mAdapters;
    /**
     * Same size and order as mAdapters; this list is mutable so that slots can be replaced with
     * set.
     */
    private List<Reason> mAdapterReasons;
    private BaseClientAdapter mSelectedAdapter = null;

    public enum Reason {
        UNUSED(), NO_FILL, ON_COOLDOWN, TIMEOUT, FAILURE, BUSY, SELECTED, NOT_READY
    }

    public SelectionResult(List<BaseClientAdapter> adapters) {
        Preconditions.checkNotNull(adapters);
        // ImmutableList.copyOf rejects null elements, so no adapter in the list can be null.
        mAdapters = ImmutableList.copyOf(adapters);
        mAdapterReasons = Lists.newArrayList(Collections.nCopies(adapters.size(), Reason.UNUSED));
    }

    public boolean wasAdapterSelected() {
        return mSelectedAdapter != null;
    }

    /**
     * Example: a slot already holding NO_FILL stays NO_FILL when this is called with TIMEOUT,
     * while an UNUSED slot would become TIMEOUT.
     */
    public void rejectAdapterIfUnused(BaseClientAdapter adapter, Reason rejectionReason) {
        Preconditions.checkNotNull(adapter);
        Preconditions.checkNotNull(rejectionReason);
        Preconditions.checkArgument(!Reason.SELECTED.equals(rejectionReason), "Can't reject adapter with reason: " + rejectionReason);
        Preconditions.checkArgument(mAdapters.contains(adapter), "Can't reject adapter that isn't in list");

        int adapterIndex = mAdapters.indexOf(adapter);
        if (Reason.UNUSED.equals(mAdapterReasons.get(adapterIndex))) {
            rejectAdapter(adapter, rejectionReason);
        }
    }

    /**
     * Replaces whatever reason the slot held; SELECTED cannot be used as a rejection reason, so
     * selection goes only through selectAdapter.
     */
    public void rejectAdapter(BaseClientAdapter adapter, Reason rejectionReason) {
        Preconditions.checkNotNull(adapter);
        Preconditions.checkNotNull(rejectionReason);
        Preconditions.checkArgument(!Reason.SELECTED.equals(rejectionReason), "Can't reject adapter with reason: " + rejectionReason);
        Preconditions.checkArgument(mAdapters.contains(adapter), "Can't reject adapter that isn't in list");

        int adapterIndex = mAdapters.indexOf(adapter);
        mAdapterReasons.set(adapterIndex, rejectionReason);
    }

    /**
     * Also sets the adapter that wasAdapterSelected and getSelectedAdapter report; a later call
     * replaces that adapter.
     */
    public void selectAdapter(BaseClientAdapter adapter) {
        Preconditions.checkNotNull(adapter);
        Preconditions.checkArgument(mAdapters.contains(adapter), "Can't select adapter that isn't in list");

        int adapterIndex = mAdapters.indexOf(adapter);
        mAdapterReasons.set(adapterIndex, Reason.SELECTED);

        mSelectedAdapter = adapter;
    }

    /**
     * @return the selectedAdapter
     */
    public BaseClientAdapter getSelectedAdapter() {
        return mSelectedAdapter;
    }

    /**
     * @return the list of adapters in this result, as an immutable list.
     */
    public Iterable<BaseClientAdapter> getAdapters() {
        return mAdapters;
    }

    /**
     * returns the reason rejected for a given adapter
     *
     * @param adapter The adapter to query
     */
    public Reason getRejectionReason(BaseClientAdapter adapter) {
        // Returns UNUSED for an adapter that was never touched and SELECTED for the chosen one,
        // not only rejection reasons.
        Preconditions.checkNotNull(adapter);
        Preconditions.checkArgument(mAdapters.contains(adapter), "Can't get reject reason for adapter that isn't in list");
        int adapterIndex = mAdapters.indexOf(adapter);
        return mAdapterReasons.get(adapterIndex);
    }
}

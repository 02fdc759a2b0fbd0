/*
 * Pools views of one type for reuse within a single Context, identified only by that context's
 * hashCode. registerNewView records newly created views as active, and resets the pool when a view
 * from another context arrives. recycleView moves a view from the active list into a FIFO queue,
 * and getRecycledView hands the oldest queued view back as active. Active views are held weakly,
 * so collected ones drop out. Queued views are held strongly until they are reused or a context
 * change clears them. Calls from any other context are refused and only logged.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RecycleBin<T extends View> {
    private static final String TAG = "RecycleBin";

    /**
     * Weak references to handed-out views; entries whose view was collected are pruned by clean
     * and recycleView.
     */
    private List<WeakReference<T>> sActiveRefs = new ArrayList<>();
    /**
     * Strongly held FIFO of views waiting for reuse.
     */
    private Queue<T> sUnusedRefs = new LinkedList<>();
    /**
     * hashCode of the owning Context; 0 until the first registerNewView, and compared by equality
     * only.
     */
    private long mOwningContextHash = 0;

    /**
     * Drops cleared weak references and null queue entries, so the dump below shows only live
     * views.
     */
    private void clean () {
         Iterator<WeakReference<T>> activeItr = sActiveRefs.iterator();
        while (activeItr.hasNext()) {
            WeakReference<T> ref = activeItr.next();
            T v = ref.get();
            if (v == null) {
                activeItr.remove();
            }
        }

        Iterator<T> unusedItr = sUnusedRefs.iterator();
        while (unusedItr.hasNext()) {
            T v = unusedItr.next();
            if (v == null) {
                unusedItr.remove();
            }
        }
    }

    public void dumpViewList() {
        clean();
        List<String> views = Lists.newArrayList();

        Log.d(TAG, "Owned by context:" + mOwningContextHash);
        for (WeakReference<T> ref : sActiveRefs) {
            views.add(ref.get() == null ? "null" : ref.get().toString());
        }
        Log.d(TAG, "Active views:" + Arrays.toString(views.toArray()));
        views.clear();
        for (T ref : sUnusedRefs) {
            views.add(ref == null ? "null" : ref.toString());
        }
        Log.d(TAG, "Recycled views:" + Arrays.toString(views.toArray()));
    }

    /**
     * Call this in {@link Fragment#onDestroyView()} or wherever else SafeViews are no longer potentially needed.
     *
     * @param view the View to place in the recycle bin.
     */
    public void recycleView(T view){
        // The view's context must hash the same as the owner; otherwise the view is neither queued
        // nor removed from the active list.
        long contextOwningViewHash = view.getContext().hashCode();
        if(mOwningContextHash == contextOwningViewHash) {
            Iterator<WeakReference<T>> itr = sActiveRefs.iterator();
            while (itr.hasNext()) {
                WeakReference<T> ref = itr.next();
                T v = ref.get();
                // Removes this view's active entry and, in passing, any cleared references;
                // recycling the same view twice queues it twice.
                if (v == null || view == v) {
                    itr.remove();
                }
            }
            Log.d(TAG, "onDestroyView scrapping: " + view);

            sUnusedRefs.add(view);
        } else {
            Log.d(TAG, "onDestroyView could not recycle view because of wrong context: owner:" +
                    mOwningContextHash + " view's:" + contextOwningViewHash);
        }
    }

    /**
     * Returns null when the context does not match or the queue holds no usable view; the caller
     * must then create a view and pass it to registerNewView.
     */
    public T getRecycledView(Context context) {
        T result = null;
        long requestContextHash = context.hashCode();
        if(mOwningContextHash == requestContextHash) {
            boolean theVeryUncommonCaseOfFindingUsedRecycledElements = false;
            while (!sUnusedRefs.isEmpty() && !theVeryUncommonCaseOfFindingUsedRecycledElements) {
                T v = sUnusedRefs.poll();
                if (v != null) {
                    result = v;
                    break;
                }
            }

            if (result != null) {
                // Tracked as active again so a later recycleView can find and remove it.
                sActiveRefs.add(new WeakReference<>(result));

                Log.d(TAG, "getRecycledView using scrap: " + result);
            } else {
                Log.d(TAG, "getRecycledView no usuable scrap");
            }
        } else {
            Log.d(TAG, "getRecycledView could not get recycled view because of wrong context: owner:" +
                    mOwningContextHash + " requester's:" + requestContextHash);
        }
        return result;
    }

    public void registerNewView(T view) {
        long contextOwningViewHash = view.getContext().hashCode();
        // A view from a new context discards both collections before ownership moves, so views
        // built for the old context are never handed to the new one. Example: owner A, then a view
        // from B registers, so both lists are emptied and B becomes the owner.
        if (contextOwningViewHash != mOwningContextHash) {
            Log.d(TAG, "registerNewView changing ownership: current owner:" + mOwningContextHash + " new owner:" + contextOwningViewHash);
            sActiveRefs.clear();
            sUnusedRefs.clear();
            mOwningContextHash = contextOwningViewHash;
        }
        sActiveRefs.add(new WeakReference<>(view));
        Log.d(TAG, "registerNewView registering: " + view);
    }
}

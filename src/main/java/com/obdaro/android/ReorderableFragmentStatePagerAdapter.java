/*
 * Creates each page's fragment on demand through getItem, removes it when the pager destroys the
 * page, and keeps the saved instance state of removed pages. Live fragments and saved states share
 * one key, getItemId, so a page follows its item rather than its position. The pager brackets each
 * pass with startUpdate and finishUpdate: instantiateItem and destroyItem queue adds and removes
 * on one shared transaction, which finishUpdate commits and runs at once. saveState and
 * restoreState carry both maps through a Bundle.
 */
package com.obdaro.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A pager adapter over android.app fragments that, like FragmentStatePagerAdapter, removes pages
 * that leave the pager and keeps their saved state, but keys pages and states by
 * {@link #getItemId(int)} instead of by position, so pages keep their fragment and state when
 * items are inserted, removed or reordered (with {@link #getItemPosition(Object)} telling where
 * each page went). Subclasses call {@link #init()} at the end of their constructor.
 */
public abstract class ReorderableFragmentStatePagerAdapter extends PagerAdapter {

    /**
     * Bundle keys: the id list, plus per-id prefixes with the id appended, e.g. the state of id 42
     * goes under "state42".
     */
    private static final String KEY_IDS = "ids";
    private static final String KEY_STATE_PREFIX = "state";
    private static final String KEY_FRAGMENT_PREFIX = "fragment";

    private final FragmentManager mFragmentManager;
    /**
     * Transaction shared by one startUpdate/finishUpdate pass; null between passes and opened by
     * the first add or remove.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * Saved states of destroyed pages, by item id; pruned to the current ids on init and on each
     * notifyDataSetChanged.
     */
    private final Map<Long, Fragment.SavedState> mSavedState = new HashMap<Long, Fragment.SavedState>();
    /**
     * Fragments currently added, by item id; instantiateItem reuses an entry instead of adding a
     * second fragment for the same id.
     */
    private final Map<Long, Fragment> mFragments = new HashMap<Long, Fragment>();
    /**
     * The page last made visible, so setPrimaryItem can hide it when another page becomes primary.
     */
    private Fragment mCurrentPrimaryItem = null;

    public ReorderableFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Starts the adapter once the subclass can answer getCount and getItemId.
     */
    protected void init() {
        dropStatesOfRemovedItems();
    }

    /**
     * @return the fragment for the item at position
     */
    public abstract Fragment getItem(int position);

    /**
     * @return a stable id of the item at position; by default the position itself
     */
    public long getItemId(int position) {
        // With this default, ids follow positions, so a saved state stays with a position, not
        // with an item; subclasses that reorder must return ids that stay with each item.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Pruning runs before the pager is told to refresh, so pages it creates next find no state
        // left by a removed item.
        dropStatesOfRemovedItems();
        super.notifyDataSetChanged();
    }

    /**
     * Collects the ids of positions 0..getCount()-1 and keeps only saved states among them, e.g.
     * ids {1,2,3} with states for {2,5} keeps only 2. It calls subclass methods, which is why it
     * runs from init and not the constructor.
     */
    private void dropStatesOfRemovedItems() {
        final Set<Long> ids = new HashSet<Long>();
        for (int i = 0; i < getCount(); i++) {
            ids.add(getItemId(i));
        }
        mSavedState.keySet().retainAll(ids);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final long id = getItemId(position);
        final Fragment existing = mFragments.get(id);
        // A page that changed position but kept its id is returned as it is, not added twice.
        if (existing != null) {
            return existing;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final Fragment fragment = getItem(position);
        // A state saved when this id's page was destroyed is set before the fragment is added, so
        // the fragment is restored from it.
        final Fragment.SavedState state = mSavedState.get(id);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        // New pages start hidden; setPrimaryItem makes the current page visible.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // The id comes from the map, not from position, because after a reorder the item at
        // position may be a different one.
        final Long id = idOf(fragment);
        if (id != null) {
            mFragments.remove(id);
            // Only a fragment still attached to the manager can have its state saved; otherwise
            // any older state for this id stays.
            if (fragment.isAdded()) {
                mSavedState.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
            }
        }
        mCurTransaction.remove(fragment);
    }

    /**
     * Identity search over the live fragments; null when the fragment is not tracked.
     */
    private Long idOf(Fragment fragment) {
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            if (entry.getValue() == fragment) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // State loss is allowed so a pass ending after the activity saved its state does not
            // fail; executePendingTransactions applies the adds and removes before this call
            // returns.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        final Bundle state = new Bundle();
        // Each state goes under its own key, and the ids are stored as a long array so
        // restoreState can find those keys.
        final ArrayList<Long> ids = new ArrayList<Long>(mSavedState.keySet());
        final long[] savedIds = new long[ids.size()];
        for (int i = 0; i < savedIds.length; i++) {
            savedIds[i] = ids.get(i);
            state.putParcelable(KEY_STATE_PREFIX + savedIds[i], mSavedState.get(savedIds[i]));
        }
        state.putLongArray(KEY_IDS, savedIds);
        // Only attached fragments are stored, each as a reference the manager resolves again in
        // restoreState.
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            if (entry.getValue().isAdded()) {
                mFragmentManager.putFragment(state, KEY_FRAGMENT_PREFIX + entry.getKey(), entry.getValue());
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        final Bundle bundle = (Bundle) state;
        // The class loader lets the saved states be unparcelled; both maps are cleared so nothing
        // from before the restore remains.
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        final long[] savedIds = bundle.getLongArray(KEY_IDS);
        if (savedIds != null) {
            for (long id : savedIds) {
                mSavedState.put(id, (Fragment.SavedState) bundle.getParcelable(KEY_STATE_PREFIX + id));
            }
        }
        for (String key : bundle.keySet()) {
            // The rest of the key is the id, e.g. "fragment42" gives 42. Restored fragments keep
            // their menus hidden until setPrimaryItem picks one.
            if (key.startsWith(KEY_FRAGMENT_PREFIX)) {
                final long id = Long.parseLong(key.substring(KEY_FRAGMENT_PREFIX.length()));
                final Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    fragment.setMenuVisibility(false);
                    mFragments.put(id, fragment);
                }
            }
        }
    }
}

/*
 * Feeds a ViewPager one fragment per subcategory of a category; the fragments are created by
 * SubcategoryFragmentFactory and cached by position. Before each update pass it also sets how many
 * neighbouring pages the pager keeps loaded, based on the types of the pages on either side of the
 * current one.
 */
package com.obdaro.android.mln.categoryviewer;

import static com.obdaro.android.mln.content.data.Subcategory.SubcategoryType.TRAFFIC;
import static com.obdaro.android.mln.content.data.Subcategory.SubcategoryType.WEB_VIEW;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.View;

import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.data.Subcategory.SubcategoryType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {

    private List<Subcategory> mSubcategories;
    /**
     * Weak references let fragments the framework has dropped be collected; getItem then creates a
     * fresh one for that position.
     */
    private HashMap<Integer, WeakReference<Fragment>> existingFragments = new HashMap<Integer, WeakReference<Fragment>>();

    private String mCatId;
    /**
     * Held weakly so the adapter does not keep the context alive. Once the context is gone,
     * getItem can only return cached fragments and returns null otherwise.
     */
    private WeakReference<Context> wContext;

    public SubcategoryPagerAdapter(Context context, FragmentManager fm, String catId, List<Subcategory> subcategories) {
        super(fm);
        mSubcategories = subcategories;
        mCatId = catId;
        wContext = new WeakReference<Context>(context);
    }

    @Override
    public int getCount() {
        return mSubcategories.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        WeakReference<Fragment> wFragment = existingFragments.get(position);
        if (wFragment != null)
            fragment = wFragment.get();

        Context context = wContext.get();
        if (fragment == null && context != null) {
            Subcategory subcat = mSubcategories.get(position);
            fragment = SubcategoryFragmentFactory.createSubcategoryView(context, mCatId, subcat);

            existingFragments.put(position, new WeakReference<Fragment>(fragment));
        }
        return fragment;
    }

    public Subcategory getSubcategory(int position) {
        return mSubcategories.get(position);
    }

    public SubcategoryType getSubcategoryType(int position) {
        Subcategory subcat = mSubcategories.get(position);
        return subcat.getType();
    }

    @Override
    public void startUpdate(View parent) {
        // The adapter must be attached to a SubcategoryViewPager; any other parent fails this
        // cast.
        SubcategoryViewPager pager = (SubcategoryViewPager)parent;

        int subcat_index = pager.getCurrentItem();

        // Clamping at both ends makes a missing neighbour equal the current index, and the checks
        // below then skip it. For example, at index 0 of three pages next is 1 and prev is 0, so
        // only page 1 is examined.
        int subcat_next_index = Math.min(subcat_index + 1, mSubcategories.size() - 1);
        int subcat_prev_index = Math.max(subcat_index - 1, 0);

        // The limit is 1 unless a neighbour is a WEB_VIEW or TRAFFIC page, in which case it
        // becomes 0.
        int preloadValue = 1;
        if (subcat_next_index != subcat_index) {
            SubcategoryType subcat_type = getSubcategoryType(subcat_next_index);
            if (subcat_type.equals(WEB_VIEW) || subcat_type.equals(TRAFFIC)) {
                preloadValue = 0;
            }
        }

        if (subcat_prev_index != subcat_index) {
            SubcategoryType subcat_type = getSubcategoryType(subcat_prev_index);
            if (subcat_type.equals(WEB_VIEW) || subcat_type.equals(TRAFFIC)) {
                preloadValue = 0;
            }
        }
        pager.setOffscreenPageLimit(preloadValue);
    }

}

/*
 * ViewPager for subcategory pages that stops swiping between pages while the current page is a web
 * view, traffic or radar page, so touches there reach the page itself. Other adapters keep the
 * standard behaviour.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaro.android.mln.content.data.Subcategory.SubcategoryType;

public class SubcategoryViewPager extends ViewPager {

	public SubcategoryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubcategoryViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean forward_event = false;
		PagerAdapter adapter = getAdapter();
        int current_item_index = getCurrentItem();
		if (adapter instanceof SubcategoryPagerAdapter) {
			SubcategoryType type = 
					((SubcategoryPagerAdapter)adapter).getSubcategoryType(current_item_index);
			// Returning false leaves the gesture to the child view, so on these pages horizontal
			// drags act on the embedded content instead of changing pages.
			if (!SubcategoryType.WEB_VIEW.equals(type) && !SubcategoryType.TRAFFIC.equals(type) &&
                    !SubcategoryType.RADAR.equals(type)) {
				forward_event = super.onInterceptTouchEvent(ev);
			}
		}
		else {  //If we aren't showing subcategories just do the default stuff.
			forward_event = super.onInterceptTouchEvent(ev);
		}
		return forward_event;
	}

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Marks the pager to be laid out again on the next layout pass after the adapter changes.
        forceLayout();
    }
}

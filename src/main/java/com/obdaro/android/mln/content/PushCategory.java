/*
 * Wraps a single subcategory in a category of its own, with a fixed order, type and live flag and
 * no image.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class PushCategory extends Category {
	private static final long serialVersionUID = 3362466992648284331L;
	private String mName;
	private Subcategory mSubcategory;
	
	/**
	 * This is the only way to build one, since the constructor is private. It also points the
	 * subcategory back at the new category as its parent.
	 */
	public static PushCategory create(String name, Subcategory subcat) {
		PushCategory cat = new PushCategory(name, subcat);
		subcat.setParent(cat);
		return cat;
	}
	
	private PushCategory(String name, Subcategory subcat) {
		mName = name;
		mSubcategory = subcat;
	}
	@Override public String getImageUrl() {
		return null;
	}

	@Override public String getName() {
		return mName;
	}

	@Override public int getOrder() {
		return 0;
	}

	/**
	 * Copies the subcategory into a new one-element immutable list on each call.
	 */
	@Override public List<Subcategory> getSubcategories() {
		return ImmutableList.copyOf(Lists.newArrayList(mSubcategory));
	}

	@Override public int getType() {
		return 5;
	}

	@Override public boolean isLive() {
		return true;
	}

}

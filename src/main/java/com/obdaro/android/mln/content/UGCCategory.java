/*
 * A category built only from a name and an image URL, with no subcategories and a fixed id, order,
 * type and live flag.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class UGCCategory extends Category {
	public static final String UGC_CAT_ID = "-10000";
	private static final long serialVersionUID = -5695290280160269087L;
	private String mName;
	private String mImageUrl;
	
	public static UGCCategory create(String name, String image) {
		UGCCategory cat = new UGCCategory(name,image);
		return cat;
	}
	
	private UGCCategory(String name, String url) {
		mName = name;
		mImageUrl = url;
	}

	/**
	 * Every instance reports the same id, UGC_CAT_ID, whatever name it was created with.
	 */
	@Override public String getId() {
		return UGC_CAT_ID;
	}
	@Override public String getImageUrl() {
		return mImageUrl;
	}

	@Override public String getName() {
		return mName;
	}

	@Override public int getOrder() {
		return 0;
	}

	@Override public List<Subcategory> getSubcategories() {
		// Always empty, since the category carries no subcategories.
		return ImmutableList.of();
	}

	@Override public int getType() {
		return -1;
	}

	@Override public boolean isLive() {
		return true;
	}
}

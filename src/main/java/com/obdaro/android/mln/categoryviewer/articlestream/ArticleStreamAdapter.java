/*
 * Feeds a list of StreamItems to an AdapterView, with one ArticleStreamItemView per row. The
 * adapter keeps an immutable copy of the list, taken in the constructor and replaced by update,
 * which then tells attached views to redraw. The public three-argument getView looks up the item
 * and hands it to an overload that inflates or reuses the row view.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ArticleStreamAdapter extends BaseAdapter {
	private List<StreamItem> streamItems;
	private Subcategory mSubcategory;

	public ArticleStreamAdapter(Subcategory subcategory,
			List<StreamItem> items) {
		super();
		this.mSubcategory = Preconditions.checkNotNull(subcategory);
		// Copying into an ImmutableList means later changes to the caller's list are not seen
		// until update is called.
		streamItems = ImmutableList.copyOf(items);
	}

	/**
	 * A recycled convertView is cast to ArticleStreamItemView without checks, so every row view
	 * must come from this layout.
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent, final StreamItem item) {
		ArticleStreamItemView view;
		if (convertView == null) {
			view = (ArticleStreamItemView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.categoryviewer_article_stream_item, parent, false);
		} else {
			view = (ArticleStreamItemView) convertView;
		}
		view.setItem(item);
		return view;
	}

	@Override
	public int getCount() {
		return streamItems.size();
	}

	@Override
	public Object getItem(final int index) {
		return streamItems.get(index);
	}

	@Override
	public long getItemId(final int position) {
		// The row id is the hash of the item's id. Two items whose ids hash alike share a row id,
		// which fits with hasStableIds returning false.
		return streamItems.get(position).getId().hashCode();
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final StreamItem item = streamItems.get(position);
		return getView(position, convertView, parent, item);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return streamItems.isEmpty();
	}

	public void update(final List<StreamItem> streamItems) {
		this.streamItems = ImmutableList.copyOf(streamItems);
		notifyDataSetChanged();
	}

    public Subcategory getSubcategory() {
        return mSubcategory;
    }
}

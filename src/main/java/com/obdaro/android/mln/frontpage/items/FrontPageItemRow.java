/*
 * Holds an ordered row of front-page items and builds or refreshes one horizontal LinearLayout
 * with one child view per item. Each addItem replaces the list with a new immutable copy and
 * recomputes a check value from the item types.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class FrontPageItemRow
{
	private List<FrontPageItem> mItems = ImmutableList.<FrontPageItem> of();
	private int mCurrentChecksum;

	public void addItem( FrontPageItem item )
	{
		// The list is rebuilt instead of mutated, so the list the row holds stays immutable.
		ImmutableList.Builder<FrontPageItem> builder = ImmutableList.builder();
		builder.addAll( mItems ).add( item );
		mItems = builder.build();
		mCurrentChecksum = updateCheck();
	}

	public List<AdagogoAd> getAds()
	{
		ImmutableList.Builder<AdagogoAd> ads = ImmutableList.builder();
		for( FrontPageItem item : mItems )
		{
			if( item instanceof AdagogoClickableItem )
			{
				ads.add( ( (AdagogoClickableItem)item ).getAd() );
			}
		}
		return ads.build();
	}

	public int getCurrentContentCheck()
	{
		return mCurrentChecksum;
	}

	private int updateCheck()
	{
		// Each item's type becomes a decimal digit weighted by its position: types 1 then 3 give
		// 1*1 + 3*10 = 31. Rows with the same types in the same order get the same value; a type
		// of 10 or more carries into the next digit.
		int value = 0;
		for( int i = 0; i < mItems.size(); i++ )
		{
			FrontPageItem item = mItems.get( i );
			value += item.getItemType() * Math.pow( 10, i );
		}
		return value;
	}

	public View getView( Context context, View existing )
	{
		// A non-null existing view must be a LinearLayout built for a row with the same number of
		// items, or updateViews throws.
		LinearLayout result = (LinearLayout)existing;
		if( result == null )
		{
			result = createViewsForRow( context );
		}
		updateViews( result );
		return result;
	}

	private void updateViews( LinearLayout parent )
	{
		int childCount = parent.getChildCount();
		if( childCount != mItems.size() )
		{
			// A child count that differs from the item count means the view belongs to a different
			// row shape, so binding stops here.
			throw new RuntimeException( "Cannot update row with " + childCount + " children with " + mItems.size() + " items." );
		}
		for( int i = 0; i < childCount; i++ )
		{
			View child = parent.getChildAt( i );
			FrontPageItem item = mItems.get( i );
			item.updateViewForItem( child );
		}
	}

	public LinearLayout createViewsForRow( Context context )
	{
		LinearLayout parent = new LinearLayout( context );
		// One params object is shared by every child, and the equal weight of 1 splits spare width
		// evenly among them.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.gravity = Gravity.CENTER;
		for( FrontPageItem item : mItems )
		{
			View child = item.createViewForItem( context );
			child.setLayoutParams( params );
			parent.addView( child );
		}
		return parent;
	}

}

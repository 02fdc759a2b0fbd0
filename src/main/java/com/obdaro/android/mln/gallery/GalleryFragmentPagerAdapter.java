/*
 * Pager adapter for an image gallery with ads mixed in. An InterstitialItemMixer built from the
 * category, subcategory and media items owns the page sequence, and this adapter forwards count,
 * item and id lookups to it. Two binder functions tell the mixer how to turn a media item or an ad
 * into a fragment. When the mixer reports a change, the ad placement and pager refresh are posted
 * to run later on the handler's thread.
 */
package com.obdaro.android.mln.gallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.android.mln.articles.web.InterstitialAdFragment;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Function;

import java.util.List;

import javax.annotation.Nullable;

public class GalleryFragmentPagerAdapter //
		extends ReorderableFragmentStatePagerAdapter //
		implements InterstitialItemMixer.MixUpdateCallback
{
	private InterstitialItemMixer<Article.MediaItem> mMix;
	private Handler mHandler;

	@SuppressWarnings( "unused" )
	private int mStartPosition;

	public GalleryFragmentPagerAdapter( FragmentManager fm, //
			Context context, //
			Category category, //
			Subcategory current, //
			List<Article.MediaItem> items, int startingPosition )
	{
		super( fm );

		// Each media item reaches its fragment serialized in the fragment's arguments, and
		// ImageGalleryFragment reads it back in onCreateView.
		final Function<Object, Fragment> itemFragmentBinder = new Function<Object, Fragment>()
		{
			@Nullable
			@Override
			public Fragment apply( @Nullable Object input )
			{
				ImageGalleryFragment fragment = new ImageGalleryFragment();
				Bundle args = new Bundle();
				args.putSerializable( ImageGalleryFragment.ARG_MEDIA_ITEM, (Article.MediaItem)input );
				fragment.setArguments( args );
				return fragment;
			}
		};
		final Function<AdagogoAd, Fragment> adFragmentBinder = new Function<AdagogoAd, Fragment>()
		{
			@Nullable
			@Override
			public Fragment apply( @Nullable AdagogoAd input )
			{
				AdagogoAd ad = input;
				return InterstitialAdFragment.newInstance( ad );
			}
		};

		mMix = new InterstitialItemMixer<Article.MediaItem>( context, //
				category.getId(), //
				category.getName(), //
				current.getId(), //
				current.getName(), //
				items, //
				this, //
				itemFragmentBinder, //
				adFragmentBinder //
		);
		// Created on the constructing thread, so later posts run on that thread's looper.
		mHandler = new Handler();
		mStartPosition = startingPosition;
		// Called only after mMix is assigned, because the overridden lookups below all read it.
		super.init();
	}

	@Override
	public void beforeMixUpdate()
	{
		// nothing
	}

	@Override
	public void onMixUpdated()
	{
		// Posted rather than run directly, so the ad placement and notifyDataSetChanged happen on
		// the handler's thread whichever thread reports the update.
		mHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				mMix.placeOnDeckAd();
				notifyDataSetChanged();
			}
		} );
	}

	@Override
	public Fragment getItem( int position )
	{
		return mMix.getItem( position );
	}

	@Override
	public long getItemId( int position )
	{
		return mMix.getItemId( position );
	}

	@Override
	public int getItemPosition( Object object )
	{
		// POSITION_NONE tells the pager to remove the fragment; it is the answer for any fragment
		// type other than the two the binders produce.
		int result = POSITION_NONE;
		if( object instanceof ImageGalleryFragment )
		{
			ImageGalleryFragment imageFragment = (ImageGalleryFragment)object;
			Article.MediaItem mediaItem = imageFragment.getMediaItem();
			result = mMix.getItemPosition( mediaItem );
		}
		else if( object instanceof InterstitialAdFragment )
		{
			InterstitialAdFragment adFragment = (InterstitialAdFragment)object;
			AdagogoAd ad = adFragment.getAd();
			result = mMix.getItemPosition( ad );
		}
		return result;
	}

	@Override
	public int getCount()
	{
		return mMix.getCount();
	}
}

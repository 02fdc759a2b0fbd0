package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager holding PhotoView pages: a pinch-zoom in a page can make the pager's touch handling
 * throw on a pointer index it no longer knows, which is caught here.
 */
public class ZoomableImageViewPager extends ViewPager
{
	private static final String TAG = ZoomableImageViewPager.class.getSimpleName();

	public ZoomableImageViewPager( Context context )
	{
		super( context );
	}

	public ZoomableImageViewPager( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	/**
	 * Returning false on the event that threw leaves the gesture with the page, and later events
	 * reach the pager as usual.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		try
		{
			return super.onInterceptTouchEvent( ev );
		}
		catch( IllegalArgumentException e )
		{
			Log.d( TAG, "Ignored a zoom gesture's touch event", e );
			return false;
		}
	}
}

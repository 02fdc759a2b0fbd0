/*
 * Fragment for one gallery page: a zoomable image with a footer that holds a title and a
 * description, and the description can carry a credit. The media item comes from the fragment
 * arguments. onCreateView loads the image, fills the footer and hides the footer when there is
 * nothing to show. Tapping the photo slides the footer in or out, and isAnimating blocks new taps
 * while an animation is running.
 */
package com.obdaro.android.mln.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Article;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryFragment extends Fragment
{
	private static final String TAG = ImageGalleryFragment.class.getSimpleName();

	/**
	 * Key for the serialized media item in the fragment arguments, prefixed with the class name.
	 */
	public static final String ARG_MEDIA_ITEM = TAG + ".ARG_MEDIA_ITEM";

	private Article.MediaItem mMediaItem;
	private boolean mDescriptionVisible = false;
	private Integer mImageOrder;
	/**
	 * Set just before an animation starts. It is cleared at the start of a slide-in but only at
	 * the end of a slide-out.
	 */
	private boolean isAnimating = false;

	private LinearLayout mFooterLayout;
	public static final int HIDE_FOOTER = 1;
	public static final int SHOW_FOOTER = 2;
	public static final int HIDE_DELAY = 7500;
	private static final DisplayImageOptions mDefaultDisplayOptions = new DisplayImageOptions.Builder() //
			.cacheInMemory( true ).showStubImage( R.drawable.tile_noimage ) //
			.cacheOnDisc( true ).imageScaleType( ImageScaleType.EXACTLY ) //
			.bitmapConfig( Bitmap.Config.RGB_565 ).build();;

	/**
	 * Blank line placed between the description and the credit appended to it.
	 */
	private static final String CREDIT_SPACING = "\n\n";

	public ImageGalleryFragment()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Get the layout that the fragment should use
		View v;
		Bundle argslocal = getArguments();
		mMediaItem = (Article.MediaItem)argslocal.getSerializable( ARG_MEDIA_ITEM );
		// An item with no media finishes the hosting activity and returns no view.
		if( mMediaItem.size() == 0 )
		{
			Log.i( TAG, "ImageGallery loaded with no media items to display" );
			Activity activity = getActivity();
			if( activity != null )
			{
				activity.finish();
			}
			v = null;
		}
		else
		{
            v = inflater.inflate( R.layout.gallery_item, container, false );
            PhotoView photoView = (PhotoView)v.findViewById( R.id.image );
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The placeholder shows until the image arrives; the photo view handles zooming
            // itself.
            imageLoader.displayImage( mMediaItem.getEntry().getUrl(), photoView, mDefaultDisplayOptions );
            photoView.setOnPhotoTapListener( new PhotoViewAttacher.OnPhotoTapListener()
            {
                public void onPhotoTap( View photoView, float x, float y )
                {
                    toggleFooter();
                }
            } );
			mFooterLayout = (LinearLayout)v.findViewById( R.id.footerLayout );
            FrameLayout descriptionLayout = (FrameLayout)v.findViewById( R.id.descriptionLayout );
            TextView descriptionTitle = (TextView)v.findViewById( R.id.descriptionTitle );
            TextView descriptionContent = (TextView)v.findViewById( R.id.descriptionContent );
			Article.MediaEntry mediaItem = mMediaItem.getEntry();
            String title = null;
            String desc = null;
            String credit = null;
			if( mediaItem != null )
			{
				title = mediaItem.getTitle();
				desc = mediaItem.getDescription();
                credit = mediaItem.getCredit();
			}

            // An empty credit is ignored. With a description, the credit follows after a blank
            // line, so description A and credit B become A, an empty line, then B. With no
            // description, the credit alone becomes the description.
            if ( credit != null && credit.length() > 0 )
            {
                if ( desc != null )
                {
                    desc = desc.concat( CREDIT_SPACING ).concat( credit );
                }
                else
                {
                    desc = credit;
                }
            }

			if( descriptionLayout != null && descriptionLayout.getVisibility() != View.VISIBLE )
			{
				descriptionLayout.setVisibility( View.VISIBLE );
			}
			boolean show = false;
				// Title and description are each shown only when non-empty. If neither is shown,
				// show stays false and the whole footer is hidden.
				if( title != null && title.length() != 0 )
				{
					show = true;
					descriptionTitle.setText( title );
					descriptionTitle.setVisibility( View.VISIBLE );
				}
				else
				{
					descriptionTitle.setVisibility( View.GONE );
				}

				if( desc != null && desc.length() != 0 )
				{
					show = true;
					descriptionContent.setText( desc );
					descriptionContent.setVisibility( View.VISIBLE );
				}
				else
				{
					descriptionContent.setVisibility( View.GONE );
				}
			mDescriptionVisible = show;
			if( !show )
			{
				mFooterLayout.setVisibility( View.GONE );
			}
		}
        return v;
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d( TAG, "onPause" );
		mMediaItem.getOrder();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.d( TAG, "onPause" );
		mMediaItem.getOrder();
	}

	/**
	 * Used to find this page in the pager. It stays null until onCreateView has run.
	 */
	public Article.MediaItem getMediaItem()
	{
		return mMediaItem;
	}

	private void toggleFooter()
	{
		// Taps during an animation are ignored rather than queued.
		if( isAnimating )
			return;
		if( mFooterLayout.getVisibility() == View.VISIBLE )
		{
			hideFooter();
		}
		else
		{
			showFooter();
		}
	}

	private void showFooter()
	{
		try
		{
			// getActivity() returns null when the fragment is detached. The exception is caught
			// below before isAnimating is set, so the flag and the footer stay as they were.
			Animation animation = AnimationUtils.loadAnimation( getActivity().getApplicationContext(), R.anim.gallery_footer_slidein );
			animation.setAnimationListener( new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart( Animation animation )
				{
					// The footer is made visible as the slide-in starts so it can be seen sliding
					// in. The flag clears here, so a tap during the slide-in can start hiding it.
					mFooterLayout.setVisibility( View.VISIBLE );
					isAnimating = false;
				}

				@Override
				public void onAnimationRepeat( Animation animation )
				{

				}

				@Override
				public void onAnimationEnd( Animation animation )
				{

				}
			} );
			isAnimating = true;
			mFooterLayout.startAnimation( animation );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void hideFooter()
	{
		try
		{
			Animation animation = AnimationUtils.loadAnimation( getActivity().getApplicationContext(), R.anim.gallery_footer_slideout );
			animation.setAnimationListener( new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart( Animation animation )
				{

				}

				@Override
				public void onAnimationRepeat( Animation animation )
				{

				}

				@Override
				public void onAnimationEnd( Animation animation )
				{
					// The footer is hidden only once the slide-out finishes, so it stays visible
					// while it moves out, and taps are ignored until then.
					mFooterLayout.setVisibility( View.GONE );
					isAnimating = false;
				}
			} );
			isAnimating = true;
			mFooterLayout.startAnimation( animation );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

}

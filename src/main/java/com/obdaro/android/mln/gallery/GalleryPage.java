/*
 * ImageView that shows one gallery media item's image, loaded by URL through the shared image
 * loader. It attaches a photo view attacher to make the image pinch-zoomable.
 */
package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Article;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryPage //
		extends ImageView
{
	@SuppressWarnings( "unused" )
	private static final String TAG = GalleryPage.class.getSimpleName();
	/**
	 * Shared by all pages: a placeholder while loading, memory and disk caching, exact scaling,
	 * and RGB_565 bitmaps at two bytes per pixel with no alpha.
	 */
	private static final DisplayImageOptions mDefaultDisplayOptions = new DisplayImageOptions.Builder() //
			.cacheInMemory( true ) //
			.showStubImage( R.drawable.tile_noimage ) //
			.cacheOnDisc( true ) //
			.imageScaleType( ImageScaleType.EXACTLY ) //
			.bitmapConfig( Bitmap.Config.RGB_565 ) //
			.build();
	private String mImageUrl = null;

	public GalleryPage( Context context, Article.MediaItem item )
	{
		super( context );

		Article.MediaEntry media = item.getEntry();
		mImageUrl = media.getUrl();
		// Makes the page fill its parent in both directions.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

		this.setLayoutParams( params );

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage( mImageUrl, this, mDefaultDisplayOptions );

		PhotoViewAttacher photoAttacher = new PhotoViewAttacher( this );
		photoAttacher.setOnPhotoTapListener( new PhotoTapListener() );
	}

	private class PhotoTapListener//
			implements PhotoViewAttacher.OnPhotoTapListener
	{
		@Override
		public void onPhotoTap( View v, float x, float y )
		{
			// x and y arrive as fractions of the photo's size; multiplying by 100 turns them into
			// percentages, which stay in these local variables.
			x *= 100;
			y *= 100;
		}
	}

}

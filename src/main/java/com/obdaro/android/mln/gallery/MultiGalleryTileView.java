/*
 * Gallery tile that shows an article's title and thumbnail and remembers which article it shows,
 * so rebinding the same article does no work.
 */
package com.obdaro.android.mln.gallery;

import android.content.Context;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.images.FitWidthImageTileView;

public class MultiGalleryTileView extends FitWidthImageTileView
{
    private String mId;

    public MultiGalleryTileView( Context context )
    {
        super( context, R.layout.item_cell, R.id.itemTitle, R.id.itemImage );
    }

    public String getArticleId()
    {
	    return mId;
    }

    public void setArticle( Article article )
    {
	    // Compared by guid, so only a first bind or a different article updates the title and
	    // starts an image load.
	    if ( mId == null || !mId.equals( article.getGuid() ))
	    {
		    mId = article.getGuid();
		    setTitle( article.getTitle() );
		    loadImageUrl( article.getThumbnailImage() );
	    }
    }
}

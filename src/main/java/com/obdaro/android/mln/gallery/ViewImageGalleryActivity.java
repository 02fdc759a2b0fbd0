/*
 * Shows one article's images in a swipeable, zoomable pager, starting at a requested page.
 * onCreate reads the article id and start index from the launching intent, lets a saved index
 * override that index, and wires up the pager. The pager gets no adapter until the base class
 * reports subcategory content through one of the two subcategory callbacks. Those callbacks find
 * the article by id and pass its image media to setupMediaItems, which builds the adapter and
 * jumps to the start index. onSaveInstanceState stores the current page so that a recreated
 * activity resumes on it.
 */
package com.obdaro.android.mln.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.data.Article;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ViewImageGalleryActivity extends ArticleViewBaseActivity implements ViewPager.OnPageChangeListener
{
	private static final String TAG = ViewImageGalleryActivity.class.getSimpleName();

	public static final String EXTRA_ARTICLE_ID = TAG + ".EXTRA_ARTICLE_ID";
	public static final String EXTRA_ITEM_POSITION = TAG + ".EXTRA_ITEM_POSITION";

	private static final String SS_CURRENT_POSITION = TAG + ".SS_CURRENT_POSITION";
	private static final String CREDIT_SPACING = "\n\n";

	private ZoomableImageViewPager mGalleryPager;
	private GalleryFragmentPagerAdapter mGalleryPagerAdapter;
    /**
     * Page to show first; stays zero when the intent carries no position, and is replaced by the
     * saved page after recreation.
     */
    private int initialPosition = 0;

	private String mArticleId = null;
	private Article mArticle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent sourceIntent = getIntent();
		if (sourceIntent == null) {
			finish();
		} else {
			mArticleId = sourceIntent.getStringExtra(EXTRA_ARTICLE_ID);
			initialPosition = sourceIntent.getIntExtra(EXTRA_ITEM_POSITION, 0);
		}

		// This runs after the intent is read so a saved page wins, e.g. the intent asked for page
		// 2, the user swiped to 5 and rotated, and 5 is restored.
		if (savedInstanceState != null && savedInstanceState.containsKey(SS_CURRENT_POSITION))
		{
			initialPosition = savedInstanceState.getInt(SS_CURRENT_POSITION);
		}

		if (Strings.isNullOrEmpty(mArticleId)) {
			finish();
		}

		setContentView(R.layout.gallery_pager);

		mGalleryPager = (ZoomableImageViewPager) findViewById(R.id.galleryPager);
		mGalleryPager.setOnPageChangeListener(this);
	}

	@Override
    protected void onResume() {
	    super.onResume();
	    if (!isExpiring()) { // Don't write any records if we are closing when resuming
	        getSession().recordScreenChange("Image Viewer Screen");
	    }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The current page is saved only once the pager exists.
		if (mGalleryPager != null) {
			outState.putInt(SS_CURRENT_POSITION, mGalleryPager.getCurrentItem());
		}
	}
	
	@Override
	public void onSubcategoryContentUpdated() {
		// Both outcomes lead to the same rebuild, because the pager needs an adapter either way.
		subcategoryReady();
	}

	@Override
	public void onSubcategoryContentUnchanged() {
		subcategoryReady();
	}

	private void subcategoryReady() {
		List<Article> articles = getContent().getArticles();
		// There is no early exit, so if several articles share the id, the last one with an image
		// is kept.
		for (Article article : articles) {
			if (Objects.equal(article.getGuid(), mArticleId) && article.hasImage()) {
				mArticle = article;
			}
		}

		if (mArticle != null && mArticle.hasImage()) {
			setupMediaItems(mArticle.getMedia(Article.MediaItem.MediaType.IMAGE));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	protected void setupMediaItems(final Iterable<Article.MediaItem> items) {
	    preparedForAds();
		mGalleryPagerAdapter = new GalleryFragmentPagerAdapter(
				getFragmentManager(), this, getCategory(), getSubcategory(), ImmutableList.copyOf(items), initialPosition
		);

		// The adapter must be attached before setCurrentItem, otherwise there are no pages to
		// select.
		mGalleryPager.setAdapter(mGalleryPagerAdapter);
		mGalleryPager.setCurrentItem(initialPosition);
	}
}

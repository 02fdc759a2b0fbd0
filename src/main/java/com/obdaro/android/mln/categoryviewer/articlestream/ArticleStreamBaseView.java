/*
 * Base for article stream cells, built as a ViewGroup that places each child at a fixed x/y offset
 * held in its own LayoutParams. Subclasses find their child views in findChildViews. init calls it
 * once, lazily, from whichever comes first of setItem, onMeasure or onLayout. The class also holds
 * shared image loader display options, a set of placeholder colour drawables, and FadeListener,
 * which cross-fades a loaded bitmap over whatever the ImageView showed before.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public abstract class ArticleStreamBaseView extends ViewGroup {
	/**
	 * Both option sets scale to the exact target size and use RGB_565, which takes half the memory
	 * per pixel of ARGB_8888. This set caches only in memory.
	 */
	static final DisplayImageOptions MEM_ONLY_DISPLAY_OPTS = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true).build();
	/**
	 * Same as above, but results are also cached on disk, so they survive the memory cache being
	 * cleared.
	 */
	static final DisplayImageOptions DEFAULT_DISPLAY_OPTS = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
			.cacheOnDisc(true).build();
	protected static final int[] STUB_COLORS = { R.drawable.blue,
			R.drawable.brown, R.drawable.green };
	private boolean inited = false;
	private int itemId;

	public ArticleStreamBaseView(final Context context) {
		super(context);
	}

	public ArticleStreamBaseView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
	}

	public ArticleStreamBaseView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	protected int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	/**
	 * Picks one of the three placeholder colours from this view's hash. For example, a hash of -7
	 * gives abs 7, and 7 % 3 = 1, which is brown.
	 */
	public int getStubImageId() {
		return STUB_COLORS[Math.abs(hashCode()) % 3];
	}

	/**
	 * The inited flag makes findChildViews run once per view, whichever entry point calls first.
	 */
	public void init() {
		if (!inited) {
			findChildViews();
			inited = true;
		}
	}

	void setItem(final StreamItem item) {
		init();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		init();
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// Each child is placed at its LayoutParams x/y with its measured size. The bounds passed
		// in to this method are not used.
		init();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.layout(lp.x, lp.y,
					lp.x + child.getMeasuredWidth(),
					lp.y + child.getMeasuredHeight());
		}

	}

	@Override
	protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Copies only width and height from foreign params, so such children start at x = 0 and y = 0
	 * until setXY is called.
	 */
	@Override
	protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}

	protected abstract void findChildViews();

	public static class LayoutParams extends ViewGroup.LayoutParams {
		int x;
		int y;

		public LayoutParams(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(final int w, final int h) {
			super(w, h);
		}

		public void setXY(final int x, final int y) {
			this.x = x;
			this.y = y;
		}
	}

	protected static class FadeListener implements ImageLoadingListener {

		public FadeListener() {
		}

		@Override
		public void onLoadingCancelled(final String imageUri, final View view) {

		}

		@Override
		public void onLoadingComplete(final String url, final View view, final Bitmap bitmap) {
			// Only ImageViews get a bitmap. With an existing drawable (such as a placeholder), the
			// two are cross-faded over 250 ms. With none, the bitmap is set directly with no fade.
			if (view instanceof ImageView) {
				final Resources resources = view.getResources();
				final Drawable currentDrawable = ((ImageView) view).getDrawable();
				if (currentDrawable != null) {
					final Drawable[] arrayDrawable = new Drawable[2];
					arrayDrawable[0] = currentDrawable;
					arrayDrawable[1] = new BitmapDrawable(resources, bitmap);
					final TransitionDrawable transitionDrawable = new TransitionDrawable(
							arrayDrawable);
					transitionDrawable.setCrossFadeEnabled(true);
					((ImageView) view).setImageDrawable(transitionDrawable);
					transitionDrawable.startTransition(250);
				} else {
					((ImageView) view).setImageBitmap(bitmap);
				}
			}

		}

		@Override
		public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {

		}

		@Override
		public void onLoadingStarted(final String imageUri, final View view) {

		}

	}

}

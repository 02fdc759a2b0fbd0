/*
 * Lays out one article-stream row as a vertical stack and binds a StreamItem to it. setItem
 * chooses between an image header mode (image with an overlaid title and decoration text) and a
 * text-only mode with a plain title. It then fills the summary and the optional border text, and
 * skips all of this when the item id equals the one last bound. onMeasure reads the visibilities
 * that binding left on the children, measures each visible one, and writes its x/y position into
 * the child's LayoutParams while summing heights. findChildViews must have filled the child fields
 * before measuring or binding, since both dereference them.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.StringUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

public class ArticleStreamItemView extends ArticleStreamBaseView {

    private ImageView headerImage;
    /**
     * Optional banner shown above everything else; when visible it is placed at y 0, and its
     * height pushes every later child down.
     */
    private TextView mBorderText;
    private TextView headerImageTitle;
    private TextView headerDecorationText;
    private TextView articleSummaryTitle;
    private TextView articleSummary;
    /**
     * Id of the last item bound by setItem; null until the first bind, and compared on each later
     * bind to skip rebinding a row that receives the same item again.
     */
    private String itemId;

    public ArticleStreamItemView(Context context) {
        super(context);
    }

    public ArticleStreamItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleStreamItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // setMeasuredDimension at the end replaces the size the super call recorded, so only the
        // children it measures keep its results.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentSpecHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Running total of stacked height; each visible child is placed at the current total and
        // then adds its measured height.
        int placedVerticalHeight = 0;
        if (mBorderText.getVisibility() == View.VISIBLE) {
            // The banner's height is unconstrained so long text can wrap to as many lines as it
            // needs.
            measureChild(mBorderText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(parentSpecHeight, MeasureSpec.UNSPECIFIED));
            placedVerticalHeight = mBorderText.getMeasuredHeight();
            LayoutParams borderTextLayoutParams = (LayoutParams) mBorderText.getLayoutParams();
            borderTextLayoutParams.x = 0;
            borderTextLayoutParams.y = 0;
        }
        final Resources resources = getResources();
        resources.getDisplayMetrics();
        // Image height is the content width times a resource fraction: with a 1080 px spec width,
        // zero padding offsets and a ratio of 0.5, imageHeight is 540.
        float ratio = resources.getFraction(R.dimen.stream_image_width_to_height_ratio, 1, 1);
        int imageHeight = Math.round(((float) parentSpecWidth - getLeftPaddingOffset() - getRightPaddingOffset()) * ratio);
        if (headerImage.getVisibility() == View.VISIBLE) {
            // The image is forced to exactly the full width and the ratio-derived height, so every
            // image row gets the same header size whatever the bitmap's size.
            measureChild(headerImage,
                    MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

            LayoutParams titleTextLayoutParams = (LayoutParams) headerImage.getLayoutParams();
            titleTextLayoutParams.x = 0;
            titleTextLayoutParams.y = placedVerticalHeight;

            if (headerDecorationText.getVisibility() == View.VISIBLE) {
                // Decoration text is bounded by the image area and offset by resource margins from
                // the image's top-left corner, so it overlays the image.
                measureChild(headerDecorationText,
                        MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST));
                LayoutParams layoutParams = (LayoutParams) headerDecorationText.getLayoutParams();
                layoutParams.setXY(
                        resources.getDimensionPixelOffset(R.dimen.stream_decoration_left_margin),
                        resources.getDimensionPixelSize(R.dimen.stream_decoration_top_margin) + placedVerticalHeight);
            }
            if (headerImageTitle.getVisibility() == View.VISIBLE) {
                // The title overlays the bottom edge of the image: its y is image height minus
                // title height plus the banner height, e.g. 540 - 120 + 0 = 420 with no banner.
                measureChild(headerImageTitle,
                        MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST));
                LayoutParams layoutParams = (LayoutParams) headerImageTitle.getLayoutParams();
                layoutParams.setXY(
                        0,
                        headerImage.getMeasuredHeight() - headerImageTitle.getMeasuredHeight() + placedVerticalHeight);
            }
            // Only the image height advances the stack; decoration and title sit inside the image
            // area.
            placedVerticalHeight += headerImage.getMeasuredHeight();
        } else {
            // Without a header image the plain title takes the image's place in the stack.
            measureChild(articleSummaryTitle,
                    MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentSpecHeight, MeasureSpec.UNSPECIFIED));
            LayoutParams layoutParams = (LayoutParams) articleSummaryTitle.getLayoutParams();
            layoutParams.x=0;
            layoutParams.y = placedVerticalHeight;
            placedVerticalHeight += articleSummaryTitle.getMeasuredHeight();
        }
        if (articleSummary.getVisibility() == View.VISIBLE) {
            measureChild(articleSummary,
                    MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentSpecHeight, MeasureSpec.UNSPECIFIED)
            );
            LayoutParams layoutParams = (LayoutParams) articleSummary.getLayoutParams();
            layoutParams.setXY(0, placedVerticalHeight);
            placedVerticalHeight += articleSummary.getMeasuredHeight();
        }
        // Height is the sum of the stacked children plus bottom padding; width is the parent's
        // spec size in both modes.
        setMeasuredDimension(parentSpecWidth, getPaddingBottom() + placedVerticalHeight);
    }

    public String getExistingItemId() {
        return itemId;
    }

    /**
     * Switches to image header mode: shows the image, hides the plain title, shows the overlay
     * title only when the item has one, and starts loading the image.
     */
    private void enableImageTitleMode(StreamItem item) {
        headerImage.setVisibility(View.VISIBLE);
        articleSummaryTitle.setVisibility(View.GONE);
        if (item.getTitle().isPresent()) {
            headerImageTitle.setVisibility(View.VISIBLE);
            headerImageTitle.setText(item.getTitle().get());
        } else {
            headerImageTitle.setVisibility(GONE);
        }
        if (item.getImageUrl().isPresent()) {
            String url = item.getImageUrl().get();
            // A stub colour is shown until the image arrives, picked by URL length mod 3; a
            // 47-character URL selects index 2.
            headerImage.setImageResource(STUB_COLORS[url.length() % 3]);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // If the URL already has entries in the image loader's memory cache, it is shown with
            // the memory-only options and no FadeListener; otherwise it is loaded with the default
            // options and a FadeListener.
            List<String> memoryKeys = MemoryCacheUtils.findCacheKeysForImageUri(url, imageLoader.getMemoryCache());
            if (memoryKeys.isEmpty()) {
                imageLoader.displayImage(url, headerImage, DEFAULT_DISPLAY_OPTS, new FadeListener());
            } else {
                imageLoader.displayImage(url, headerImage, MEM_ONLY_DISPLAY_OPTS);
            }
        } else {
            // setItem only calls this method when an image URL is present, so this branch is not
            // taken from there.
            headerImage.setImageResource(getStubImageId());
        }
        Resources resources = getResources();
        // Image rows use their own summary line limit and a top padding, both read from resources.
        articleSummary.setMaxLines(resources.getInteger(R.integer.stream_w_img_summary_max_lines));
        articleSummary.setPadding(
                resources.getDimensionPixelSize(R.dimen.stream_summary_left_padding),
                resources.getDimensionPixelSize(R.dimen.stream_summary_top_padding),
                resources.getDimensionPixelSize(R.dimen.stream_summary_right_padding),
                resources.getDimensionPixelSize(R.dimen.stream_summary_bottom_padding));
    }

    /**
     * Switches to text-only mode: hides the image, overlay title and decoration, and shows the
     * plain title only if the item has one.
     */
    private void enableSummaryTitleMode(StreamItem item) {
        headerImage.setVisibility(View.GONE);
        headerImageTitle.setVisibility(View.GONE);
        headerDecorationText.setVisibility(View.GONE);
        if (item.getTitle().isPresent()) {
            articleSummaryTitle.setVisibility(View.VISIBLE);
            articleSummaryTitle.setText(item.getTitle().get());
        } else {
            articleSummaryTitle.setVisibility(View.GONE);
        }
        Resources resources = getResources();
        // Text-only rows allow a different number of summary lines and set the summary's top
        // padding to zero.
        articleSummary.setMaxLines(resources.getInteger(R.integer.stream_wo_img_summary_max_lines));
        articleSummary.setPadding(
                resources.getDimensionPixelSize(R.dimen.stream_summary_left_padding),
                0,
                resources.getDimensionPixelSize(R.dimen.stream_summary_right_padding),
                resources.getDimensionPixelSize(R.dimen.stream_summary_bottom_padding));
    }

    @Override
    protected void findChildViews() {
        // Sets the row background and caches the child views; the other methods assume these
        // fields are non-null.
        setBackgroundResource(R.drawable.articlestream_item_background);
        mBorderText = (TextView) findViewById(R.id.borderText);
        headerImage = (ImageView) findViewById(R.id.headerImage);
        headerImageTitle = (TextView) findViewById(R.id.headerImageTitle);
        articleSummaryTitle = (TextView) findViewById(R.id.articleSummaryTitle);
        articleSummary = (TextView) findViewById(R.id.articleSummary);
        headerDecorationText = (TextView) findViewById(R.id.decorationText);
    }

    @Override
    public void setItem(StreamItem item) {
        super.setItem(item);
        Preconditions.checkNotNull(item);
        // Rebinding is skipped when the id matches the last bound item, which avoids resetting
        // text and restarting image loads for an unchanged row; Objects.equal treats two null ids
        // as equal.
        if (!Objects.equal(itemId, item.getId())) {
            if (item.getImageUrl().isPresent()) {
                enableImageTitleMode(item);
                // Decoration text only applies in image mode; in text-only mode
                // enableSummaryTitleMode has already hidden it.
                setDecorationText(item);
            } else {
                enableSummaryTitleMode(item);
            }
            Resources resources = getContext().getResources();
            setSummary(item, resources);
            setBorderText(item);
            // The id is recorded only after every binding step completes, so an exception midway
            // leaves the row to be bound again next time.
            itemId = item.getId();
        }
    }

    private void setSummary(StreamItem item, Resources resources) {
        if (item.getDescription().isPresent()) {
            String description = item.getDescription().get();
            articleSummary.setVisibility(View.VISIBLE);
            // The description is cut to at most 800 characters before cleanup, so a 1200-character
            // description keeps its first 800; runs of two or more characters from
            // StringUtils.WHITESPACE_CHARCLASS then become a single space.
            int max = Math.min(description.length(), 800);
            String cleanedSummary = description.substring(0, max).replaceAll(StringUtils.WHITESPACE_CHARCLASS + "{2,}", " ");
            articleSummary.setText(cleanedSummary);
        } else {
            articleSummary.setVisibility(View.GONE);
        }
    }

    private void setDecorationText(StreamItem item) {
        if (item.getDecorationMessage().isPresent()) {
            headerDecorationText.setVisibility(View.VISIBLE);
            headerDecorationText.setText(item.getDecorationMessage().get());
            // Without an icon id the compound drawables are left as they were.
            if (item.getDecorationIconId().isPresent()) {
                headerDecorationText.setCompoundDrawablesWithIntrinsicBounds(item.getDecorationIconId().get(), 0, 0, 0);
            }
        } else {
            headerDecorationText.setVisibility(View.GONE);
        }
    }
    private void setBorderText(StreamItem item){
        // The banner is shown only when the item has a border message and is hidden otherwise, so
        // a recycled row drops a previous item's banner.
        if(item.getBorderMessage().isPresent()){
            mBorderText.setVisibility(View.VISIBLE);
            mBorderText.setText(item.getBorderMessage().get());
        }else {
            mBorderText.setVisibility(View.GONE);
        }
    }
}

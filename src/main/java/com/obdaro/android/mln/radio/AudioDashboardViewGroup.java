/*
 * Lays out an audio player dashboard as stacked rows: an optional spacer, then a row with the
 * station image beside the title and decoration text, then an optional progress row (elapsed time,
 * seek bar, remaining time), then a control row (previous, play or loading spinner, next). Child
 * views are found by id once in initializeChildViews, and the public setters use those fields, so
 * that call has to run before the setters. onMeasure works out every child's position and
 * centering offsets and stores them in the custom LayoutParams, and onLayout only reads them back.
 * The play-mode setters switch between the play button and the spinner, and refreshInteractions
 * enables or dims previous and next from that visibility and the stored flags.
 */
package com.obdaro.android.mln.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import javax.annotation.Nullable;

public class AudioDashboardViewGroup extends ViewGroup {
    public static final int PLAY_MODE_PLAYING = 0;
    public static final int PLAY_MODE_PAUSED = 1;
    public static final int PLAY_MODE_LOADING = 2;
    private static final String TAG = AudioDashboardViewGroup.class.getSimpleName();
    /**
     * Shared by every instance: images are scaled exactly to the requested size, decoded as
     * RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), cached on disc, and reset before
     * loading.
     */
    private static final DisplayImageOptions mDefaultImageOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheOnDisc(true)
            .resetViewBeforeLoading().build();
    /**
     * Makes initializeChildViews do its id lookups only once, although onMeasure calls it on every
     * pass.
     */
    private boolean mChildViewsFound = false;
    /**
     * While false, updatePosition ignores updates and onMeasure leaves out the progress row and
     * the gap after it.
     */
    private boolean mPositionEnabled = false;
    /**
     * Kept so refreshInteractions can restore the previous and next button state after the loading
     * spinner is hidden.
     */
    private boolean mHasNext = false;
    private boolean mHasPrev = false;
    private int mPlayMode;

    private View mActionBarSpacer = null;
    private ImageView mImageView = null;
    private TextView mAudioTitle = null;
    private TextView mDecorationText = null;

    private TextView mTimeElapsed = null;
    private SeekBar mSeekBar = null;
    private TextView mTimeRemaining = null;

    private ImageView mPrevButton = null;
    private ImageView mNextButton = null;
    private ImageView mPlayButton = null;
    private ProgressBar mProgressSpinner = null;

    public AudioDashboardViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioDashboardViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The spacer's measured height pushes every row down in onMeasure while it is not GONE.
     */
    public void setActionBarSpacer(boolean useSpacer) {
        int visibility = useSpacer ? View.VISIBLE : View.GONE;
        if (visibility != mActionBarSpacer.getVisibility()) {
            mActionBarSpacer.setVisibility(visibility);
        }
    }

    public void setTitle(String title) {
        setStreamInfo(mAudioTitle, title);
    }

    public void setAuthor(String author) {
        setStreamInfo(mDecorationText, author);
    }

    /**
     * Null or empty text sets the view to GONE, so measureStreamInfoRow gives it no space; the
     * decoration text is only placed while the title is visible.
     */
    private void setStreamInfo(TextView view, String info) {
        if (Strings.isNullOrEmpty(info)) {
            view.setVisibility(GONE);
        } else {
            view.setVisibility(VISIBLE);
            view.setText(info);
        }
    }

    /**
     * The direct call comes after refreshInteractions, so the next button follows hasNext even
     * while the loading spinner has disabled both buttons.
     */
    public void setHasNext(boolean hasNext) {
        mHasNext = hasNext;
        refreshInteractions();
        setInteractable(hasNext, mNextButton);
    }

    public void setHasPrevious(boolean hasPrevious) {
        mHasPrev = hasPrevious;
        refreshInteractions();
        setInteractable(hasPrevious, mPrevButton);
    }

    /**
     * Null hides the image column. Otherwise the placeholder is shown at once and the bitmap is
     * requested asynchronously, sized to the view's size from the last measure pass.
     * StationImageLoader then swaps in the bitmap, or hides the view on failure or cancellation.
     */
    public void setStationImage(@Nullable String imgUrl) {
        if (imgUrl == null) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setImageResource(R.drawable.audio_station_image_placeholder);
            mImageView.setVisibility(VISIBLE);
            final ImageLoader loader = ImageLoader.getInstance();
            ImageSize size = new ImageSize(mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight());
            loader.loadImage(imgUrl, size, mDefaultImageOptions, new StationImageLoader());
        }
    }

    /**
     * All three buttons share one listener; the click callback receives the clicked view, which is
     * what lets it tell them apart.
     */
    public void setControlListener(OnClickListener controlListener) {
        mPrevButton.setOnClickListener(controlListener);
        mPlayButton.setOnClickListener(controlListener);
        mNextButton.setOnClickListener(controlListener);
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener seekBarListener) {
        // A null listener throws NullPointerException here instead of silently clearing the seek
        // bar listener.
        Preconditions.checkNotNull(seekBarListener, "Unable to set seek bar listener to a null listener");
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Times are in milliseconds, and the seek bar max is reset to the duration on every call.
     * Example: position 65000 and duration 200000 show "1:05" elapsed and "2:15" remaining (135000
     * ms).
     */
    public void updatePosition(int position, int duration) {
        if (mPositionEnabled) {
            int remain = duration - position;
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);
            mTimeElapsed.setText(getTimeString(position));
            mTimeRemaining.setText(getTimeString(remain));
        }
    }

    /**
     * Seconds and minutes are truncated by integer division. Below one hour it prints minutes and
     * zero-padded seconds, so 65000 ms becomes 65 s, 1 min, and "1:05". From one hour up it prints
     * hours and zero-padded minutes, so 3900000 ms becomes "1:05".
     */
    private String getTimeString(int milliseconds) {
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        String result = "%01d:%02d";
        seconds = seconds % 60;
        if ( hours > 0) {
            minutes = minutes % 60;
            result = String.format(result, hours, minutes);
        } else {
            result = String.format(result, minutes, seconds);
        }
        return result;
    }

    /**
     * Acts only on a real change; requestLayout is needed because onMeasure includes the progress
     * row based on this flag.
     */
    public void setPositionEnabled(boolean enabled) {
        if (mPositionEnabled != enabled) {
            mPositionEnabled = enabled;
            int visibility = enabled ? VISIBLE : GONE;
            mTimeElapsed.setVisibility(visibility);
            mSeekBar.setVisibility(visibility);
            mTimeRemaining.setVisibility(visibility);
            requestLayout();
        }
    }

    /**
     * Shows the pause icon, brings the play button back in place of the spinner, and re-applies
     * the previous and next flags.
     */
    public void setPlayModePlaying() {
        mPlayButton.setImageResource(R.drawable.pause);
        useLoadingSpinner(false);
        refreshInteractions();
    }

    public void setPlayModePaused() {
        mPlayButton.setImageResource(R.drawable.play);
        useLoadingSpinner(false);
        refreshInteractions();
    }

    /**
     * Only swaps in the spinner and leaves the play button's icon as it was; refreshInteractions
     * then disables previous and next because the play button is now GONE.
     */
    public void setPlayModeLoading() {
        useLoadingSpinner(true);
        refreshInteractions();
    }

    /**
     * Relayout is required because measureStreamControl measures and places whichever of the play
     * button and spinner is visible.
     */
    public void useLoadingSpinner(boolean useSpinner) {
        if (useSpinner) {
            mProgressSpinner.setVisibility(VISIBLE);
            mPlayButton.setVisibility(GONE);
        } else {
            mProgressSpinner.setVisibility(GONE);
            mPlayButton.setVisibility(VISIBLE);
        }
        requestLayout();
    }

    /**
     * The play button's visibility stands in for the loading state: GONE means the spinner is
     * showing, so both navigation buttons are disabled.
     */
    private void refreshInteractions() {
        if (mPlayButton.getVisibility() == GONE) {
            setInteractable(false, mPrevButton, mNextButton);
        } else {
            setInteractable(mHasNext, mNextButton);
            setInteractable(mHasPrev, mPrevButton);
        }
    }

    /**
     * Disabled views are dimmed to 30% alpha and are no longer enabled, so they stop delivering
     * clicks.
     */
    private void setInteractable(boolean interactable, View... views) {
        for (View view: views) {
            view.setAlpha(interactable ? 1.0f : 0.3f);
            view.setEnabled(interactable);
        }
    }

    /**
     * The casts throw ClassCastException if an id belongs to a view of a different type.
     */
    public void initializeChildViews() {
        if (!mChildViewsFound) {
            mActionBarSpacer = findViewById(R.id.actionBarSpacer);
            mImageView = (ImageView) findViewById(R.id.stationImage);
            mAudioTitle = (TextView) findViewById(R.id.audioTitle);
            mDecorationText = (TextView) findViewById(R.id.decorationText);
            mTimeElapsed = (TextView) findViewById(R.id.videoElapsedTime);
            mSeekBar = (SeekBar) findViewById(R.id.seekBar);
            mTimeRemaining = (TextView) findViewById(R.id.videoRemainingTime);
            mPrevButton = (ImageView) findViewById(R.id.prevButton);
            mNextButton = (ImageView) findViewById(R.id.nextButton);
            mPlayButton = (ImageView) findViewById(R.id.playButton);
            mProgressSpinner = (ProgressBar) findViewById(R.id.audioLoadingSpinner);
            mChildViewsFound = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must come first, because the measure helpers below dereference the child fields.
        initializeChildViews();
        if (getVisibility() == GONE) {
            setMeasuredDimension(0, 0);
        } else {
            // x and y act as a cursor starting inside the padding; rowPad is the gap placed
            // between rows.
            int x=getPaddingLeft(), y=getPaddingTop(),
                rowPad = (int) getResources().getDimension(R.dimen.audio_dashboard_row_margin);

            if (mActionBarSpacer.getVisibility() != GONE) {
                measureChild(mActionBarSpacer, widthMeasureSpec, heightMeasureSpec);
                y += mActionBarSpacer.getMeasuredHeight();
            }
            y += measureStreamInfoRow(x, y, widthMeasureSpec, heightMeasureSpec);
            // only add the padding to avoid overlap if the last row actually drew stuff
            y += y == getPaddingTop() ? 0 : rowPad;
            // The progress row and the gap after it are added only while position display is
            // enabled.
            if (mPositionEnabled) {
                y += measureStreamProgress(x, y, widthMeasureSpec, heightMeasureSpec) + rowPad;
            }
            y += measureStreamControl(x, y, widthMeasureSpec, heightMeasureSpec);
            // The width is always the full size from the spec, whatever its mode; the height is
            // the stacked rows plus bottom padding.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getPaddingBottom() + y);
        }
    }

    /**
     * Places the image at the left and stacks the title and then the decoration text to its right.
     * It returns the taller of the two columns: an 80 px image beside a 30 px title and 20 px
     * decoration gives 80. Changes to x and y stay local to this method.
     */
    private int measureStreamInfoRow(int x, int y, int widthSpec, int heightSpec) {
        int cursorWidth = 0, imageHeight = 0, titleHeight = 0;
        if (mImageView.getVisibility() != View.GONE) {
            measureChild(mImageView, widthSpec, heightSpec);
            imageHeight = LayoutParams.getFullHeight(mImageView);
            cursorWidth = LayoutParams.getFullWidth(mImageView);
            LayoutParams.setXY(mImageView, x, y);
            x += cursorWidth;
        }
        if (mAudioTitle.getVisibility() != View.GONE) {
            // Passing the image's full width as width used leaves the title only the space to the
            // right of the image.
            measureChildWithMargins(mAudioTitle, widthSpec, cursorWidth, heightSpec, 0);
            titleHeight = LayoutParams.getFullHeight(mAudioTitle);
            LayoutParams.setXY(mAudioTitle, x, y);
            y += titleHeight;
            if (mDecorationText.getVisibility() != View.GONE) {
                // The title height counts as height used, so the decoration text is measured
                // against what remains below the title.
                measureChildWithMargins(mDecorationText, widthSpec, cursorWidth, heightSpec, titleHeight);
                LayoutParams.setXY(mDecorationText, x, y);
                titleHeight += LayoutParams.getFullHeight(mDecorationText);
            }
        }
        return Math.max(imageHeight, titleHeight);
    }

    /**
     * Both time labels share a cell as wide as the wider one, and the narrower one is shifted by
     * half the difference: widths 40 and 50 give a 5 px offset for the 40 px label. The seek bar
     * gets the width left after both labels' full widths, then all three are vertically centered
     * and placed from left to right.
     */
    private int measureStreamProgress(int x, int y, int widthSpec, int heightSpec) {
        measureChild(mTimeElapsed, widthSpec, heightSpec);
        measureChild(mTimeRemaining, widthSpec, heightSpec);

        int cellSize = Math.max(mTimeElapsed.getMeasuredWidth(), mTimeRemaining.getMeasuredWidth());
        centerHorizontal(cellSize, mTimeElapsed, mTimeRemaining);

        int width = LayoutParams.getFullWidth(mTimeElapsed) +
                    LayoutParams.getFullWidth(mTimeRemaining);
        measureChildWithMargins(mSeekBar, widthSpec, width, heightSpec, 0);
        int height = centerVertical(mTimeElapsed, mSeekBar, mTimeRemaining);
        completeRow(x, y, mTimeElapsed, mSeekBar, mTimeRemaining);
        return height;
    }

    /**
     * Splits the inner width into three equal cells; the remainder is dropped, so 1000 px gives
     * cells of 333 px. A view wider than its cell is measured again at exactly the cell width,
     * with height at most its previous height, and is then centered in its cell.
     */
    private int measureStreamControl(int x, int y, int widthSpec, int heightSpec) {
        // Only the visible one of the play button and the spinner is measured and placed; onLayout
        // skips the GONE one.
        View playOrStatus = mPlayButton.getVisibility() != View.GONE ? mPlayButton : mProgressSpinner,
                controlList[] = { mPrevButton, playOrStatus, mNextButton };
        int realWidth = MeasureSpec.getSize(widthSpec)- getPaddingLeft() - getPaddingRight(),
            cellSize = realWidth / controlList.length,
            height;
        for (View view: controlList) {
            measureChild(view, widthSpec, heightSpec);
            if (view.getMeasuredWidth() > cellSize) {
                view.measure(MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY),
                             MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
        }
        height = centerVertical(controlList);
        centerHorizontal(cellSize, controlList);
        for (View view: controlList) {
            LayoutParams.setXY(view, x, y);
            x += cellSize;
        }
        return height;
    }

    /**
     * Advances by each view's full width including margins, ignoring any centering offset.
     */
    private void completeRow(int x, int y, View... views) {
        for (View view: views) {
            LayoutParams.setXY(view, x, y);
            x += LayoutParams.getFullWidth(view);
        }
    }

    /**
     * Takes two passes: first the tallest measured height, then half the leftover space for each
     * view, so heights 48 and 20 give the shorter view an offset of 14. Callers add the returned
     * height to their y cursor.
     */
    private int centerVertical(View... views) {
        int pad, height = 0;
        for (View view: views) {
            height = Math.max(height, view.getMeasuredHeight());
        }
        for (View view: views) {
            pad = (height - view.getMeasuredHeight()) / 2;
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.centerOffsetY = pad;
        }
        return height;
    }

    /**
     * The offset is negative for a view wider than the cell; the control row avoids this by
     * measuring wide views again at the cell width.
     */
    private void centerHorizontal(int cellSize, View... views) {
        int pad;
        for (View view: views) {
            pad = (cellSize - view.getMeasuredWidth()) / 2;
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.centerOffsetX = pad;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Ignores the bounds passed in and places each visible child at its stored x and y plus
        // its top or left margin plus its centering offset, at its measured size.
        if (getVisibility() != GONE) {
            int childCount = getChildCount();
            for (int i=0; i<childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    int childLeft = lp.x + lp.leftMargin + lp.centerOffsetX,
                            childTop = lp.y + lp.topMargin + lp.centerOffsetY;
                    child.layout(childLeft, childTop,
                            childLeft + child.getMeasuredWidth(),
                            childTop + child.getMeasuredHeight());
                }
            }
        }
    }

    /**
     * Children inflated from XML get this group's params, so their margins are read and the x, y
     * and offset fields exist.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * -1 is MATCH_PARENT for both width and height.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(-1, -1);
    }

    /**
     * Rejecting other params makes ViewGroup convert them through generateLayoutParams, so the
     * casts in this class succeed for children.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * x and y hold the row position set during measuring and the center offsets hold the centering
     * inside a cell; onLayout adds the inherited margins to both.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public int x=0, y=0, centerOffsetX=0, centerOffsetY=0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
        public void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }
        public static void setXY(View view, int x, int y) {
            LayoutParams layout = (LayoutParams) view.getLayoutParams();
            layout.setXY(x, y);
        }
        /**
         * Includes both horizontal margins, so rows advance past a child's margins as well as its
         * content.
         */
        public static int getFullWidth(View view) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            return layoutParams.leftMargin + layoutParams.rightMargin + view.getMeasuredWidth();
        }
        public static int getFullHeight(View view) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            return layoutParams.topMargin + layoutParams.bottomMargin + view.getMeasuredHeight();
        }
    }

    /**
     * Not static, so it can reach mImageView directly; failure or cancellation hides the image so
     * the info row measures without it.
     */
    private class StationImageLoader implements ImageLoadingListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            mImageView.setVisibility(GONE);
        }
        @Override
        public void onLoadingComplete(String imageUri, android.view.View view, Bitmap bitmap) {
            mImageView.setImageBitmap(bitmap);
        }
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            mImageView.setVisibility(GONE);
        }
    }
}

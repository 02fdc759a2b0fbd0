/*
 * Implements the overscroll controller's callbacks for the category screen. initializeBoundaries
 * looks up the action views, caches their heights and derives the pixel distance per animation
 * frame. onOverScroll and onOverScrollRelease then read that cached state, so they rely on
 * initializeBoundaries having run first. Each drag update moves the action container and picks a
 * frame and label; on release, the label's current text decides whether to open the drawer or
 * finish the activity.
 */
package com.obdaro.android.mln.categoryviewer;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

/**
 * Manages the over scroll actions for the ViewCategoryActivity.  This includes
 * the up and down animation and if the content is released it will open the slide
 * out drawer, or close the activity when not in drawer mode
 */
public class OverScrollDrawerLauncher implements OverScrollController.Listener {

    public static final String TAG = OverScrollDrawerLauncher.class.getSimpleName();

    /**
     * Fraction of the travel beyond the container's height that is spread across the animation
     * frames. Past that distance the label switches to the fully scrolled text.
     */
    private static final float ACTION_RATIO = .4f;

    private WeakReference<ViewCategoryActivity> wActivity = new WeakReference<>(null);

    private final AnimationDrawable mDrawable;
    private final boolean mDrawerMode;
    private final String mInOverScrollText;
    private final String mOverScrolledText;
    private View mActionBackground = null;
    private View mActionContainer = null;
    private TextView mActionText = null;
    private ImageView mActionImage = null;
    private int mFrameStep = -1;
    private int mBackgroundHeight = -1;
    private int mContainerHeight = -1;

    public OverScrollDrawerLauncher(ViewCategoryActivity activity, boolean drawerMode) {
        wActivity = new WeakReference<>(activity);
        mDrawerMode = drawerMode;
        mDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.category_over_scroll_animation);
        if (drawerMode) {
            mInOverScrollText = activity.getString(R.string.category_w_drawer_overscroll);
            mOverScrolledText = activity.getString(R.string.category_w_drawer_overscrolled);
        } else {
            mInOverScrollText = activity.getString(R.string.category_overscroll);
            mOverScrolledText = activity.getString(R.string.category_overscrolled);
        }
    }

    @Override
    @Nullable
    public OverScrollController.Boundaries initializeBoundaries() {
        OverScrollController.Boundaries boundaries = null;
        ViewCategoryActivity activity = wActivity.get();
        if (activity != null) {
            mActionBackground = activity.findViewById(R.id.overScrollActionBackground);
            mActionContainer = activity.findViewById(R.id.overScrollActionContainer);
            mActionText = (TextView) activity.findViewById(R.id.overScrollActionText);
            mActionImage = (ImageView) activity.findViewById(R.id.overScrollActionImage);
            final int maxHeight = mActionBackground.getHeight();
            // X is pinned at 0, and Y may range from minus the background height up to 0, so the
            // content can only be dragged upward, and at most by the background's height.
            boundaries = new OverScrollController.Boundaries(0, maxHeight * -1, 0, 0);
            mBackgroundHeight = mActionBackground.getHeight();
            mContainerHeight = mActionContainer.getHeight();
            // Integer division, for example: maxHeight 300 and mContainerHeight 100 give 0.4 * 200
            // = 80, which over a 4-frame animation is 20 px per frame. If the ratio part is
            // smaller than the frame count, the result is 0.
            mFrameStep = ((int) (ACTION_RATIO * (maxHeight - mContainerHeight))) / mDrawable.getNumberOfFrames();

            if (mFrameStep == 0) {
                String s = String.format("mFrameStep is 0 which means the heights are wrong: maxHeight=%d mContainerHeight=%d", maxHeight, mContainerHeight);
                Log.w(TAG, s);
            }
        }
        return boundaries;
    }

    @Override
    public void onOverScroll(View view, int overScrollX, int overScrollY) {
        // Pixel position of the action background's bottom edge within its parent.
        int y = (int) (mBackgroundHeight + mActionBackground.getY());
        // Upward drags produce negative Y, so negating it gives the distance dragged.
        int actualPosition = overScrollY * -1;
        int cik = 0;
        // Up to the container's height, the container rises with the drag. Beyond it, the
        // container stays pinned one container height above the bottom, and the excess in cik
        // drives the frame choice.
        if (actualPosition > mContainerHeight) {
            cik = actualPosition - mContainerHeight;
            y -= mContainerHeight;
        } else {
            y -= actualPosition;
        }
        String text = mInOverScrollText;
        int step = mDrawable.getNumberOfFrames();
        if (mFrameStep != 0) {
            // For example, cik 45 with mFrameStep 20 gives frame 2.
            step = cik / mFrameStep;
        }
        // Once the frames run out, or when no frame step could be computed, the last frame and the
        // fully scrolled text are shown. That text is what onOverScrollRelease checks for.
        if (mFrameStep == 0 || step >= mDrawable.getNumberOfFrames()) {
            text = mOverScrolledText;
            step = mDrawable.getNumberOfFrames() - 1;
        }
        mActionContainer.setY(y);
        mActionText.setText(text);
        mActionImage.setImageDrawable(mDrawable.getFrame(step));
        mActionContainer.invalidate();
    }

    @Override
    public void onOverScrollRelease(View view, int overScrollX, int overScrollY) {
        ViewCategoryActivity activity = wActivity.get();
        //if you have the text matching then our drawer has fully scrolled to continue the action
        if (activity != null && mOverScrolledText.equals(mActionText.getText())) {
            if (mDrawerMode) {
                activity.openDrawer();
            } else {
                activity.finish();
                //We actually want to run the out animation to swipe out the items here
                activity.overridePendingTransition(0, R.anim.gallery_footer_slideout);
            }
        }
    }
}

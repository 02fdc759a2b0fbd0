package com.obdaro.android.mln.categoryviewer;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

/**
 * Touch listener that moves the whole attached view with setX/setY while its content is
 * overscrolled. It keeps the view inside Boundaries and animates it back to 0,0 on release.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class OverScrollController implements View.OnTouchListener {

    public static final String TAG = OverScrollController.class.getSimpleName();
    public static final int INVALID = -1;
    public static final int REVERSE_TIME_IN_MS = 300;

    // Weak reference, so the controller does not keep its listener alive. Once the listener is
    // collected, callbacks are skipped and there are no boundaries.
    private WeakReference<Listener> wListener = new WeakReference<>(null);

    private Boundaries mBoundaries = null;
    private ViewPropertyAnimator mAnimator = null;

    private float mLastX = -1f;
    private float mLastY = -1f;
    private float mBufferX = 0;
    private float mBufferY = 0;

    public void setListener(Listener listener) {
        wListener = new WeakReference<>(listener);
    }

    // A non-null result is cached and never asked for again. A null result is asked for again on
    // every call.
    public Boundaries getBoundaries() {
        if (mBoundaries == null) {
            final Listener listener = wListener.get();
            if (listener != null) {
                mBoundaries = listener.initializeBoundaries();
            }
        }
        return mBoundaries;
    }

    // Only touch-driven overscroll is handled here, and every such event returns true so the host
    // skips its default overscroll. Non-touch calls return false.
    public boolean overScrollBy(View view, int deltaX, int deltaY, boolean isTouchEvent) {
        boolean result = false;
        if (isTouchEvent) {
            // A drag stops a running return animation so the two don't fight over the position.
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            final int oldX = (int) view.getX();
            final int oldY = (int) view.getY();
            // A positive delta moves the view the opposite way. For example, oldY 0 and deltaY 12
            // give newY -12, which is then clamped to minY.
            int newX = oldX - (deltaX);
            int newY = oldY - (deltaY);
            final Boundaries boundaries = getBoundaries();
            // Null boundaries mean the view is not clamped on either axis.
            if (boundaries != null) {
                if (newX < boundaries.minX) {
                    newX = boundaries.minX;
                }
                if (newX > boundaries.maxX) {
                    newX = boundaries.maxX;
                }
                if (newY < boundaries.minY) {
                    newY = boundaries.minY;
                }
                if (newY > boundaries.maxY) {
                    newY = boundaries.maxY;
                }
            }

            boolean viewUpdated = false;
            if (newX != oldX) {
                view.setX(newX);
                viewUpdated = true;
            }
            if (newY != oldY) {
                view.setY(newY);
                viewUpdated = true;
            }
            // The listener is only told when at least one coordinate actually changed.
            if (viewUpdated) {
                view.invalidate();
                final Listener listener = wListener.get();
                if (listener != null) {
                    listener.onOverScroll(view, newX, newY);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        int x = (int) view.getX();
        int y = (int) view.getY();
        boolean reverseAnimationRunning = false;
        // Only acts while the view is away from 0,0. Until then, the host's overScrollBy moves it
        // through this controller.
        if (x != 0 || y != 0) {
            final Listener listener = wListener.get();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP) {
                reverseOverScroll(view);
                if (listener != null) {
                    listener.onOverScrollRelease(view, x, y);
                }
                // True is returned only on up or cancel, which consumes the release while the view
                // is offset.
                reverseAnimationRunning = true;
                mLastX = -1;
                mLastY = -1;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                reverseOverScroll(view);
                reverseAnimationRunning = true;
            } else if (action == MotionEvent.ACTION_DOWN) {
                mLastX = event.getX();
                mLastY = event.getY();
            } else if (action == MotionEvent.ACTION_MOVE) {
                // In a batched move, the delta is measured from the first historical sample rather
                // than the previous event.
                if (event.getHistorySize() > 0) {
                    mLastX = event.getHistoricalX(0);
                    mLastY = event.getHistoricalY(0);
                }
                // Negated so the value has the same sign convention as the deltas passed to
                // overScrollBy.
                float cumulativeX = mBufferX + (-1f * (event.getX() - mLastX));
                float cumulativeY = mBufferY + (-1f * (event.getY() - mLastY));
                mLastX = event.getX();
                mLastY = event.getY();

                boolean updateBoundary = false;
                // An axis is kept only when the drag shrinks its offset. For example, y = -40 with
                // cumulativeY = -5 gives a product of 200 >= 0, so overScrollBy moves the view to
                // -35.
                if (isUnderScroll(x, cumulativeX)) {
                    updateBoundary = true;
                } else {
                    cumulativeX = 0;
                }
                if (isUnderScroll(y, cumulativeY)) {
                    updateBoundary = true;
                } else {
                    cumulativeY = 0;
                }

                if (updateBoundary) {
                    // movements smaller than a pixel are buffered until they add up
                    if (Math.abs(cumulativeX) < 1) {
                        mBufferX = cumulativeX;
                        cumulativeX = 0;
                    } else {
                        mBufferX = 0;
                    }

                    // cumulativeY is not zeroed here, but the int cast below truncates a sub-pixel
                    // value to 0 anyway.
                    if (Math.abs(cumulativeY) < 1) {
                        mBufferY = cumulativeY;
                    } else {
                        mBufferY = 0;
                    }

                    overScrollBy(view, (int) cumulativeX, (int) cumulativeY, true);
                }
            }
        }
        return reverseAnimationRunning;
    }

    private boolean isUnderScroll(int overscroll, float dir) {
        return (overscroll != 0) & (overscroll * dir >= 0);
    }

    private void reverseOverScroll(final View view) {
        // The animator is kept so the next drag in overScrollBy can cancel it.
        mAnimator = view.animate()
                .setDuration(REVERSE_TIME_IN_MS)
                .y(0)
                .x(0);
        mAnimator.start();
    }

    // Allowed range for the view's x and y. By the Listener contract, min <= 0 <= max.
    public static class Boundaries {

        public final int minX;
        public final int minY;
        public final int maxX;
        public final int maxY;

        public Boundaries(int minX, int minY, int maxX, int maxY) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }
    }

    public interface Listener {

        /**
         * Called by the controller when if needs the boundaries that the view should scroll within.  Boundaries
         * are generally defined by a left and top boundary less then zero and a bottom and right boundary greater
         * then 0.  Return null if you do not want overscroll functionality.
         *
         * @return boundaries so the controller will only scroll within a certain range
         */
        @Nullable
        Boundaries initializeBoundaries();

        /**
         * Called by the controller every time the view attached to this listener is scrolled or moved.
         *
         * @param view the view being scrolled
         * @param newX the new x position of the view
         * @param newY the new y position of the view
         */
        void onOverScroll(final View view, final int newX, final int newY);

        /**
         * Called by the controller after the user stops touching the over scrolled view.  Generally this method
         * would be used to close an activity the user has scrolled a certain distance away.
         *
         * @param view the view being scrolled
         * @param newX the x position of the view when released
         * @param newY the y position of the view when released
         */
        void onOverScrollRelease(View view, final int newX, final int newY);
    }

    /**
     * Allows wrappers to easily add setOverScrollListener to their api with javadoc all pointing to here
     */
    public interface Scrollable {

        /**
         * Sets the listener that will be triggered every time the view is over scrolled.
         */
        void setOverScrollListener(Listener listener);
    }
}

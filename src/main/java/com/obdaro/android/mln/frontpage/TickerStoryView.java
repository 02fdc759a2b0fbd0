/*
 * A horizontal list that scrolls itself one pixel every 30 ms through a runnable that reposts
 * itself on the view's handler. A touch or pause() stops scrolling. A touch pause ends on release,
 * or once more than 200 ms have passed since the last down or move. pause() holds until resume().
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.obdaro.android.mln.views.HorizontalListView;

import java.lang.ref.WeakReference;

public class TickerStoryView extends HorizontalListView {

    private static final int ANIMATION_DELAY = 30;
    private static final int PAUSE_DELAY = 250;

    int lastEvent = -1;
    /**
     * Time of the latest touch or pause() call, compared in the runnable to decide when a touch
     * pause expires.
     */
    long lastPauseTime = -1;
    private boolean isPaused = false;
    private boolean isExternalPause = false;
    private Handler mHandler = new Handler();

    public TickerStoryView(Context context) {
        super(context);
        // The scroll loop starts at construction and keeps itself going by reposting.
        Runnable mUpdateTimeTask = new UpdateRunnable(this);
        mHandler.post(mUpdateTimeTask);
    }

    public TickerStoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Runnable mUpdateTimeTask = new UpdateRunnable(this);
        mHandler.post(mUpdateTimeTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event != null) {
            // Down and move both refresh the pause time, so a continuous drag keeps the ticker
            // paused.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isPaused = true;
                lastPauseTime = System.currentTimeMillis();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                isPaused = true;
                lastPauseTime = System.currentTimeMillis();

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Releasing the touch resumes scrolling on the next run.
                isPaused = false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void pause() {
        isPaused = true;
        isExternalPause = true;
        lastPauseTime = System.currentTimeMillis();
    }

    public void resume() {
        isExternalPause = false;
        isPaused = false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * Holds the view only weakly. Once the view has been collected, run does nothing and stops
     * reposting, which ends the loop.
     */
    private static class UpdateRunnable implements Runnable {
        WeakReference<TickerStoryView> wView = null;

        public UpdateRunnable(TickerStoryView view) {
            wView = new WeakReference<>(view);
        }

        @Override
        public void run() {
            TickerStoryView v = wView.get();
            if (v != null) {
                // While paused it rechecks every 250 ms. Example: a touch pause at time t is
                // checked at t+250, which is more than 200, so it unpauses and scrolls in that
                // same run.
                if (v.isPaused) {
                    long now = System.currentTimeMillis();
                    // a touch pause ends by itself after a short while, an external pause does not
                    if (!v.isExternalPause && (now - v.lastPauseTime) > 200) {
                        v.isPaused = false;
                    } else {
                        v.mHandler.postDelayed(this, PAUSE_DELAY);
                        return;
                    }
                }
                if (!v.isPaused) {
                    // Shifts the content by one pixel per tick, about 33 pixels a second at a 30
                    // ms delay.
                    v.scrollBy(1, 0);
                    v.mHandler.postDelayed(this, ANIMATION_DELAY);
                }
            }
        }
    }
}

// Stand-in for ActionBar-PullToRefresh 0.7's PullToRefreshLayout (Chris Banes' library; Central serves
// it only as an aar with resources). A frame holding the refreshable view (its first child) and
// any other children; a downward drag that starts with that view scrolled to its top and goes
// past a third of the layout's height starts a refresh through the attacher.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Watches for a downward drag that begins while the first child (or the layout itself when empty)
 * is at its top, intercepts the touch stream once the finger moves below the start point, and on
 * release after at least a third of the layout's height asks the attacher to start a refresh; this
 * stub draws nothing while pulling, unlike the library, which shows a header view with progress
 * over the action bar.
 */
public class PullToRefreshLayout extends FrameLayout {
    private static final float REFRESH_DISTANCE_RATIO = 1f / 3f;

    private PullToRefreshAttacher mAttacher;
    private float mDownY = -1f;
    private boolean mPulling;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, PullToRefreshAttacher.OnRefreshListener listener) {
        if (mAttacher != null) {
            mAttacher.removeRefreshableView(getRefreshableView());
        }
        mAttacher = attacher;
        if (attacher != null) {
            attacher.addRefreshableView(getRefreshableView(), listener);
        }
    }

    private View getRefreshableView() {
        return getChildCount() > 0 ? getChildAt(0) : this;
    }

    private boolean isRefreshableViewAtTop() {
        final View view = getRefreshableView();
        if (view instanceof AbsListView) {
            final AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return view.getScrollY() <= 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAttacher == null || mAttacher.isRefreshing()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isRefreshableViewAtTop() ? ev.getY() : -1f;
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mPulling = mDownY >= 0 && ev.getY() > mDownY && isRefreshableViewAtTop();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1f;
                mPulling = false;
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            final boolean farEnough = ev.getY() - mDownY >= getHeight() * REFRESH_DISTANCE_RATIO;
            mPulling = false;
            mDownY = -1f;
            if (farEnough && mAttacher != null) {
                mAttacher.onPullCompleted(getRefreshableView());
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mPulling = false;
            mDownY = -1f;
        }
        return true;
    }
}

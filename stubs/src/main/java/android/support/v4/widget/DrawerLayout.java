// Stand-in for android.support.v4.widget.DrawerLayout (support library r13+, not served by Maven Central).
// A frame whose first child is the content and whose children laid out with a horizontal
// layout_gravity are drawers: openDrawer/closeDrawer show and hide them, a tap on the content
// closes an open drawer, and the DrawerListener hears every change.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener mListener;
    private int mLockMode = LOCK_MODE_UNLOCKED;
    private Drawable mShadow;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawerView(child)) {
                child.setVisibility(View.GONE);
            }
        }
    }

    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public void setDrawerShadow(int resId, int gravity) {
        // The gravity argument is ignored, and the one shadow is drawn beside every visible drawer
        // on either side. The support library keeps a separate shadow for each side.
        mShadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setDrawerLockMode(int lockMode) {
        mLockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (isDrawerView(child)) {
                    hide(child);
                }
            }
        }
    }

    public void openDrawer(int gravity) {
        final View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        // A drawer locked closed cannot be opened from code here. The support library's
        // DrawerLayout still obeys openDrawer and closeDrawer when locked; its lock only stops the
        // user.
        if (mLockMode == LOCK_MODE_LOCKED_CLOSED || drawer.getVisibility() == View.VISIBLE) {
            return;
        }
        // The drawer appears at once, and the listener hears a single slide at 1, then opened,
        // then idle. The support library animates the drawer, reporting offsets between 0 and 1
        // and a settling state.
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
        if (mListener != null) {
            mListener.onDrawerSlide(drawer, 1f);
            mListener.onDrawerOpened(drawer);
            mListener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    public void closeDrawer(int gravity) {
        final View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        hide(drawer);
    }

    public boolean isDrawerOpen(int gravity) {
        final View drawer = findDrawerWithGravity(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    private void hide(View drawer) {
        if (drawer.getVisibility() != View.VISIBLE) {
            return;
        }
        drawer.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onDrawerSlide(drawer, 0f);
            mListener.onDrawerClosed(drawer);
            mListener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    private View findDrawerWithGravity(int gravity) {
        final int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawerView(child) && childSide(child) == side) {
                return child;
            }
        }
        return null;
    }

    private int childSide(View child) {
        final int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawerView(View child) {
        final int side = childSide(child);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    private View findOpenDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawerView(child) && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final View open = findOpenDrawer();
        if (open != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && (ev.getX() < open.getLeft() || ev.getX() > open.getRight())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final View open = findOpenDrawer();
        if (open != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                hide(open);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean result = super.drawChild(canvas, child, drawingTime);
        if (mShadow != null && isDrawerView(child) && child.getVisibility() == View.VISIBLE) {
            final int width = mShadow.getIntrinsicWidth() > 0 ? mShadow.getIntrinsicWidth() : 0;
            if (childSide(child) == Gravity.LEFT) {
                mShadow.setBounds(child.getRight(), child.getTop(), child.getRight() + width, child.getBottom());
            } else {
                mShadow.setBounds(child.getLeft() - width, child.getTop(), child.getLeft(), child.getBottom());
            }
            mShadow.draw(canvas);
        }
        return result;
    }
}

/*
 * A GridView that pairs with an OverScrollController. The controller receives the view's touch
 * events and is offered every overscroll first. Any listener passed to setOverScrollListener
 * receives the controller's callbacks.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class OverScrollGridView extends GridView implements OverScrollController.Scrollable {

    private final OverScrollController mOverScroll = new OverScrollController();

    public OverScrollGridView(Context context) {
        super(context);
        initialize();
    }

    public OverScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public OverScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public void initialize() {
        // onTouch returns true only for an up or cancel while the grid is displaced, so other
        // touches still reach normal grid scrolling.
        setOnTouchListener(mOverScroll);
    }

    @Override
    public void setOverScrollListener(OverScrollController.Listener listener) {
        mOverScroll.setListener(listener);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The controller returns true for every touch-driven call, even if nothing moved. The
        // default handling therefore runs only when isTouchEvent is false.
        boolean result = mOverScroll.overScrollBy(this, deltaX, deltaY, isTouchEvent);
        if (!result) {
            result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return result;
    }
}

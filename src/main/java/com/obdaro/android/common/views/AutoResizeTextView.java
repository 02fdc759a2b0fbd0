/*
 * Shrinks the text one pixel at a time, starting from the size the view had when built, until a
 * StaticLayout of the text fits the space inside the compound padding. The minimum is 8sp unless
 * set. Text changes, size changes and a new minimum only mark the view, and the next layout pass
 * does the resize.
 */
package com.obdaro.android.common.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, down to a minimum, until the text fits its bounds.
 */
public class AutoResizeTextView extends TextView {

    /**
     * Step between tries, so a resize makes at most (max - min) tries.
     */
    private static final float STEP_PX = 1f;

    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mNeedsResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    /** @param minTextSize the smallest text size in scaled pixels (sp) */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize, getResources().getDisplayMetrics());
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mNeedsResize) {
            // Available space is the view's size less compound padding, the box the text is drawn
            // in.
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void resizeText(int width, int height) {
        final CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
            return;
        }
        // Cleared only once there is text and space to measure; otherwise the flag stays set and a
        // later layout tries again.
        mNeedsResize = false;
        final TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // E.g. max 20px, min 12px, text fits at 17px: tries 20, 19, 18, 17. If nothing fits, the
        // minimum is used anyway.
        while (size > mMinTextSize && !fits(text, paint, size, width, height)) {
            size = Math.max(mMinTextSize, size - STEP_PX);
        }
        // setTextSize requests another layout, so it is skipped when the size is unchanged.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            mNeedsResize = false;
        }
    }

    /**
     * Measures with a copy of the view's paint set to the candidate size, wrapping at width, with
     * the view's own line spacing and font padding settings.
     */
    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        final StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height && layout.getWidth() <= width;
    }
}

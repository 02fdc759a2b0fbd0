package com.obdaro.android.mln.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

/**
 * Draws text with a white outline around it.
 */
public class OutlineSpan extends ReplacementSpan {

    /**
     * Turns a simple text string into outlined spanned text, one span per space-separated word.
     *
     * @param titleText The plain text to outline
     * @return The text with outline spans applied.
     */
    public static Spanned outlineTitle(String titleText) {
        // A null title gives an empty result with no spans.
        SpannableStringBuilder builder = new SpannableStringBuilder(titleText == null ? "" : titleText);
        if (titleText != null) {
            int lastIndex = 0;
            int nextIndex = 0;
            int length = titleText.length();
            // Each space-separated word gets its own span and the spaces get none: "Top News"
            // yields spans 0-3 and 4-8. Two spaces in a row give an empty span, and a trailing
            // space adds no span after it.
            while (lastIndex < length) {
                nextIndex = titleText.indexOf(' ', lastIndex);

                if (nextIndex >= 0) {
                    OutlineSpan ddSpan = new OutlineSpan();
                    builder.setSpan(ddSpan, lastIndex, nextIndex, 0);
                    lastIndex = nextIndex + 1;
                } else if (nextIndex == -1) {
                    OutlineSpan ddSpan = new OutlineSpan();
                    builder.setSpan(ddSpan, lastIndex, length, 0);
                    // Moving past length ends the loop.
                    lastIndex = length + 1;
                }
            }
        }
        return builder;
    }




    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        // Make a new Paint for the outlining so we can separate it
        // from the main text color and have separate control.
        final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Make the outline paint be fully white for now.
        // TODO: Use Resources in the c'tor so this isn't hard-coded.
        outlinePaint.setARGB(255, 255, 255, 255);
        // Make the outline paint have the same alignment as the
        // main text paint.
        outlinePaint.setTextAlign(paint.getTextAlign());
        // Make the outline paint be the same size as the main text
        // paint, but stroked.
        outlinePaint.setTextSize(paint.getTextSize());
        // The typeface is copied so the stroke follows the same glyph shapes as the text drawn
        // over it.
        outlinePaint.setTypeface(paint.getTypeface());
        // The stroke is centred on the glyph edges. The main text is drawn second, over the
        // outline, so only the outer half of the stroke stays visible.
        outlinePaint.setStyle(Paint.Style.STROKE);
        //TODO: This needs to be sized based on . . . Char length? Color scheme? Window size?
        // It almost certianly needs to be resolution-independent.
        outlinePaint.setStrokeWidth(1);

        // Draw the outline paint with the passed characters, in
        // the passed area, with the given cursor and the outline
        // paint.
        canvas.drawText(text, start, end, x, y, outlinePaint);


        // Draw the main text with the passed characters, in the
        // passed area, with the given cursor and the main text
        // paint.
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // fm is null when the caller only wants the width, so the metrics are filled in only when
        // asked for.
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        if (fm != null) {
            fm.ascent = fmi.ascent;
            fm.descent = fmi.descent;
            // Top is placed one text size above the baseline: 20px text gives top -20.
            fm.top = -(int) paint.getTextSize();
            fm.bottom = fm.descent;
        }


        float advance = paint.measureText(text, start, end);
        // Truncated rather than rounded, so a 42.7 advance reports 42.
        return (int) advance;
    }
}

/*
 * Draws a rounded count badge with an optional small triangle, meant to sit over another drawable.
 * setText trims and measures the text to fix the intrinsic size, and draw anchors the badge at the
 * centre of the canvas clip. drawTextWithinBounds paints the outline, fill, optional triangle and
 * label in that order with one shared Paint. Sizes given in dp are converted to pixels once in the
 * constructor from the context's display metrics.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.google.common.base.Optional;

/**
 * A drawable that displays a count badge suitable for overlaying
 * on another drawable
 *
 */
public class NotificationCountDrawable extends Drawable {
    private static final int UNREAD_TEXT_COLOR = Color.WHITE;
    private static final int UNREAD_BOX_OUTLINE_COLOR = Color.rgb(233, 233, 233);
    private static final int UNREAD_BOX_COLOR = Color.rgb(219, 0, 0);

    /**
     * Raw pixels, not dp, added above and below the measured text height in setText.
     */
    private static final int paddingTop = 6;
    private static final int paddingBottom = 6;


    private static final int UNREAD_TEXT_SHADOW_COLOR = Color.argb(64, 0, 0, 0);
    /**
     * Absent whenever the given text is missing or blank; draw then paints nothing.
     */
    private Optional<String> text;

    private int paddingX = 0;
    private int paddingY = 0;
    private float radius = 0;

    private int width = 0;
    private int minWidth = 0;
    private int height = 0;
    private Rect textRect = new Rect();
    /**
     * Shared by every shape and the label, so each drawing step sets its own colour first, and
     * setAlpha and setColorFilter affect the whole badge.
     */
    private Paint textPaint = new Paint();

    private float density;

    private boolean alertEnabled;



    /**
     * Stays 0 when the theme does not resolve actionBarSize; only the triangle's clip uses it.
     */
    private int actionBarHeight;

    public NotificationCountDrawable(Context context, Optional<String> text, boolean alertEnabled) {
        this.textPaint.setColor(UNREAD_TEXT_COLOR);
        // At density 2.0 the 12dp text size becomes 24px, the 1dp paddings 2px, the 2dp radius 4px
        // and the 16dp minimum width 32px.
        this.textPaint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
        this.textPaint.setAntiAlias(true);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.paddingX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        this.paddingY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        // minimum is 16dp wide
        this.minWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        density = context.getResources().getDisplayMetrics().density;

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
        }

        setText(text);

        setAlertEnabled(alertEnabled);
    }

    public void setAlertEnabled(boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {

        if(text.isPresent()) {
            String textToDraw = text.get();

            Rect canvasBounds = canvas.getClipBounds();
            int midX = canvasBounds.left + (canvasBounds.width() / 2);
            int midY = canvasBounds.top + (canvasBounds.height() / 2);
            Rect bounds = new Rect();
            // The badge's bottom-left corner sits at the clip centre; with a 100x100 clip at the
            // origin, width 32 and height 40, the bounds span 50..82 across and 10..50 down.
            bounds.top = midY - height;
            bounds.bottom = midY;
            bounds.left = midX;
            bounds.right = midX + width;
            drawTextWithinBounds(canvas,bounds,textToDraw);

      }
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void drawTextWithinBounds(Canvas canvas, Rect bounds, String text) {


            if(text.length()!=0) {

                // draw the outline for the badge box
                textPaint.setColor(UNREAD_BOX_OUTLINE_COLOR);
                // The outline box reaches 2*paddingY above the badge, and the fill is shifted
                // right by paddingX and up by paddingY, so the outline shows along the fill's top,
                // left and bottom.
                RectF bgBox = new RectF(bounds.left, bounds.top - (2 * paddingY), bounds.right, bounds.bottom);
                canvas.drawRoundRect(bgBox,radius,radius,textPaint);

                // draw the foreground of the badge box
                textPaint.setColor(UNREAD_BOX_COLOR);
                RectF fgBox = new RectF(bounds.left + paddingX, bounds.top - paddingY, bounds.right + paddingX, bounds.bottom - paddingY);
                canvas.drawRoundRect(fgBox,radius,radius,textPaint);


                // draw the alert triangle if enabled
                if(this.alertEnabled) {
                   drawTriangle(canvas,bounds.left,bounds.bottom);
                }

                //draw the text

                int x = (int) fgBox.centerX();
                // Adding half the measured text height to the fill's centre sets the baseline so
                // the glyphs sit vertically centred.
                int y = (int) fgBox.centerY() + (textRect.height() / 2);
                textPaint.setColor(UNREAD_TEXT_COLOR);
                canvas.drawText(text, x, y, textPaint);
            }
    }

    /**
     * Enlarges the clip by union with a rectangle from its top down to half its height plus half
     * the action bar height. The triangle then fills the bottom 20% of the new clip, with its apex
     * at 50% width and 80% height and its base from 35% to 65% width.
     */
    private void drawTriangle(Canvas canvas, int centerX, int centerY) {

       textPaint.setStyle(Paint.Style.FILL);

       Rect cb = canvas.getClipBounds();
       // With a clip 100 high and an action bar of 56, this is ceil(50.0) + ceil(28.0) = 78 pixels
       // from the top.
       int newBottomClip = pctOf(cb.height(), .5f) + pctOf(actionBarHeight,.5f);
       Rect clipBoundAdjust = new Rect(cb.left, cb.top, cb.right, cb.top + newBottomClip);
       canvas.clipRect(clipBoundAdjust, Region.Op.UNION);

       cb = canvas.getClipBounds();
       int boundedHeight = cb.height();
       int boundedWidth = cb.width();
       Point r1 = new Point(cb.left + pctOf(boundedWidth,.5f),cb.top + pctOf(boundedHeight,.8f));
       Point r2 = new Point(cb.left + pctOf(boundedWidth,.65f),cb.top + boundedHeight);
       Point r3 = new Point(cb.left + pctOf(boundedWidth,.35f),cb.top + boundedHeight);

       Path triangle = new Path();
       triangle.reset();
       triangle.moveTo(r1.x,r1.y);
       triangle.lineTo(r2.x,r2.y);
       triangle.lineTo(r3.x,r3.y);
       triangle.lineTo(r1.x,r1.y);
       canvas.drawPath(triangle,textPaint);

   }

    /**
     * Rounds up, so pctOf(45, .5f) is ceil(22.5) = 23.
     */
    private int pctOf (int measure, float percent) {
        return (int) Math.ceil(measure*percent);
    }

    public void setText(Optional<String> iText) {
        if(iText.isPresent()) {
            final String trimmedText = iText.get().trim();
            if (trimmedText.length() > 0) {
                this.text = Optional.fromNullable(trimmedText);
                textPaint.getTextBounds(trimmedText, 0, trimmedText.length(), textRect);
                // With text 14px wide and paddingX 2, 14 + 2 + 2 = 18 is below a 32px minimum, so
                // the width becomes 32; the height is the text height plus 12.
                width = Math.max(textRect.width() + paddingX + paddingX, minWidth);
                height = textRect.height() + paddingTop + paddingBottom;
            } else {
                // Blank text clears the text but leaves width and height at their last values.
                this.text = Optional.absent();
            }
        } else {
            this.text = Optional.absent();
        }
    }

}

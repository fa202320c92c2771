/*
 * Draws a filled accent circle in the top right corner of its bounds, with the count centred in
 * bold white text. Counts above 99 show as "99+", and zero or negative counts draw nothing.
 * setCount stores the count and has the drawable's callback redraw it.
 */
package it.tgs.facesmash.layout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import it.tgs.facesmash.R;

/**
 * A count in a circle at the top right corner of its bounds; nothing is drawn for 0.
 */
public class BadgeDrawable extends Drawable {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private int count;

    public BadgeDrawable(Context context) {
        badgePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Uses scaled density, so the 10 sp text follows the user's font size setting.
        textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (count <= 0) return;
        Rect bounds = getBounds();
        // The radius is a quarter of the shorter side, so the circle spans half of it. For 48 x 40
        // bounds the radius is 10, and the centre is 10 px left of the right edge and 10 px below
        // the top.
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);
        String text = count > 99 ? "99+" : String.valueOf(count);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Text is drawn from its baseline, so adding half the measured text height centres the
        // glyphs roughly on the circle's centre.
        canvas.drawText(text, centerX, centerY + textBounds.height() / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle takes the filter; the text stays white.
        badgePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because most of the bounds are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}

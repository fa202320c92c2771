/*
 * Draws a 270-degree stroked arc, inset so the stroke fits inside the view. While spinning, each
 * draw moves the arc's start angle on by 8 degrees and asks for the next animation frame, so the
 * speed follows the frame rate. stopSpinning stops further frames and freezes the arc where it is.
 */
package it.tgs.facesmash.layout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.tgs.facesmash.R;

/**
 * An arc that turns while the wheel is spinning.
 */
public class ProgressWheel extends View {

    private static final float DEGREES_PER_FRAME = 8f;
    private static final float ARC = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean spinning = true;
    private float angle;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.colorAccent));
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so insetting by the full stroke width keeps
        // all of it inside the view.
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, angle, ARC, false, paint);
        if (spinning) {
            // The modulo keeps the angle in [0, 360): for example 356 + 8 = 364 becomes 4.
            angle = (angle + DEGREES_PER_FRAME) % 360;
            postInvalidateOnAnimation();
        }
    }
}

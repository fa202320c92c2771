/*
 * Previews the current brush as a single dot at the centre of the view. Each draw clears an
 * offscreen bitmap, stamps one point with the brush paint and copies the bitmap to the screen, so
 * size and blur changes show on the next draw. The offscreen bitmap and the centre are set in
 * onSizeChanged, and nothing is drawn before that.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import it.tgs.library.util.Log;

public class BrushView extends View {

    private Bitmap drawingBitmap;
    private Canvas drawingCanvas;

    private Paint eraserPaint;
    int mx, my;

    public BrushView(Context context) {
        super(context);
        setup(context);
    }

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public BrushView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BrushView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    public void setup(Context context) {
        eraserPaint = new Paint();
        // SRC_OUT keeps the source only where the destination is transparent. Because onDraw
        // clears the bitmap first, the dot comes out solid white. The round cap and join make the
        // point a disc.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        eraserPaint.setColor(Color.WHITE);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setBrushSize(int size) {
        // The stroke width is the dot's diameter in pixels, because a point is drawn as a
        // round-capped stroke of zero length. Neither setter requests a redraw.
        eraserPaint.setStrokeWidth(size);
    }

    public void setBrushBlur(int radius) {
        // The blur softens the dot's edge by the given radius in pixels. The platform filter
        // requires a radius above zero.
        eraserPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d("BrushView.onSizeChanged", "Size = " + w + "," + h);
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer halves: a 101x50 view centres the dot at (50,25).
        mx = w / 2;
        my = h / 2;

        drawingBitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawingBitmap);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawingCanvas != null) {
            // CLEAR wipes the previous dot, so only one dot is ever shown.
            drawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawingCanvas.drawPoint(mx, my, eraserPaint);

            canvas.drawBitmap(drawingBitmap, 0, 0, null);
        }
    }
}

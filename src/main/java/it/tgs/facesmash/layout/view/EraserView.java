/*
 * EraserView shows a bitmap unscaled at the top-left corner and lets the caller erase parts of it
 * with brush strokes. Each stroke keeps its own paint, built from the brush size and blur in
 * effect when the stroke started. Optional rings are drawn to preview the brush. Every draw
 * rebuilds the offscreen buffer from the bitmap, the strokes and the rings, and getMaskBitmap
 * returns that buffer.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import it.tgs.facesmash.R;

import java.util.ArrayList;

public class EraserView extends View {

    private Bitmap originalBitmap;

    private Bitmap drawingBitmap;
    private Canvas drawingCanvas;

    /**
     * The two lists are paired by index: onDraw takes the paint for path i from position i. Every
     * add, remove and clear therefore changes both lists together.
     */
    private ArrayList<Path> erasePathList = new ArrayList<>();
    private ArrayList<Paint> erasePaintList = new ArrayList<>();

    private Paint basePaint;
    private Paint circlePaint;

    int strokeWidth = 1;
    int blurRadius = 1;
    /**
     * Starts at the origin, so the rings are drawn there until hideCircle is called.
     */
    PointF circleCenter = new PointF();

    public EraserView(Context context) {
        super(context);
        setup();
    }

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public EraserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @TargetApi(21)
    public EraserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public void setup() {
        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.purple));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2f);

        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_OUT with a transparent colour clears whatever each stroke covers, revealing what
        // lies under the view.
        basePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        basePaint.setColor(Color.TRANSPARENT);
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setStrokeJoin(Paint.Join.ROUND);
        basePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Only strokes started after this call use the new size; existing strokes keep the paint they
     * were given.
     */
    public void setBrushSize(int brushSize) {
        strokeWidth = brushSize;
    }

    public void setBrushBlur(int brushBlur) {
        blurRadius = brushBlur;
    }

    public void setMaskBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
    }

    /**
     * Returns the live buffer, which is overwritten on each draw and is null before sizing or
     * after detaching. While the rings are shown, it contains them too.
     */
    public Bitmap getMaskBitmap() {
        return drawingBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawingBitmap);
    }

    public Path addPath() {
        Path eraserPath = new Path();
        erasePathList.add(eraserPath);

        // A copy of basePaint, so each stroke keeps the blur and width it started with.
        Paint eraserPaint = new Paint(basePaint);
        eraserPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        eraserPaint.setStrokeWidth(strokeWidth);

        erasePaintList.add(eraserPaint);
        return eraserPath;
    }

    /**
     * Undoes the most recent stroke; with no strokes it does nothing.
     */
    public void removeLastPath() {
        if (!erasePathList.isEmpty()) {
            erasePathList.remove(erasePathList.size() - 1);
        }

        if (!erasePaintList.isEmpty()) {
            erasePaintList.remove(erasePaintList.size() - 1);
        }
    }

    public void reset() {
        erasePathList.clear();
        erasePaintList.clear();
    }

    /**
     * Only updates the position; the caller must invalidate for the rings to move.
     */
    public void showCircle(float x, float y) {
        if (circleCenter == null) {
            circleCenter = new PointF();
        }
        circleCenter.x = x;
        circleCenter.y = y;
    }

    public void hideCircle() {
        circleCenter = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawingCanvas != null && originalBitmap != null) {
            drawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawingCanvas.drawBitmap(originalBitmap, 0, 0, null);

            for (int i = 0; i < erasePathList.size(); ++i) {
                Path path = erasePathList.get(i);
                Paint paint = erasePaintList.get(i);
                drawingCanvas.drawPath(path, paint);
            }

            if (circleCenter != null) {
                // The inner ring traces the brush edge and the outer ring sits 15 pixels further
                // out than the full width. With strokeWidth 40, the radii are 20 and 55; integer
                // division rounds an odd width down.
                drawingCanvas.drawCircle(circleCenter.x, circleCenter.y, strokeWidth / 2, circlePaint);
                drawingCanvas.drawCircle(circleCenter.x, circleCenter.y, strokeWidth + 15, circlePaint);
            }

            canvas.drawBitmap(drawingBitmap, 0, 0, null);

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBitmap();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again at its old size gets no size change, so its buffer is made again
        // here.
        if (drawingBitmap == null && getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    /**
     * Also used by detach. onAttachedToWindow creates the buffer again if the view still has a
     * size.
     */
    void recycleBitmap() {
        if (drawingBitmap != null) {
            drawingBitmap.recycle();
            drawingBitmap = null;
            drawingCanvas = null;
        }
    }
}

/*
 * CutterView shows a movable image with a cutter mask layered on top of it, and can export that
 * image clipped by the mask. setMaskBitmap and the translate, rotate and scale setters change the
 * image and its transform, which is held in matrixValues. setCutterMask stretches a mask to the
 * view's size. Each draw is built in an offscreen buffer: first the transformed image, then the
 * mask drawn with cutterPaint. The view must be measured before the buffer, the stretched mask and
 * any pending fit exist, so onSizeChanged and onAttachedToWindow redo this work.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import it.tgs.facesmash.bean.MatrixValues;
import it.tgs.library.graphics.Point2F;

public class CutterView extends View {

    /**
     * The image the user moves; matrixValues maps it onto the view.
     */
    private Bitmap maskBitmap;
    /**
     * Once the view has a size, this is a view-sized ALPHA_8 copy of the mask passed to
     * setCutterMask; before that, it is the caller's bitmap as given.
     */
    private Bitmap cutterMask;

    /**
     * Offscreen buffer the size of the view. Composing here means cutterPaint's transfer mode
     * blends only with the image, not with whatever lies behind the view.
     */
    private Bitmap drawingBitmap;
    private Canvas drawingCanvas;
    private Paint cutterPaint;
    private MatrixValues matrixValues = new MatrixValues();

    /**
     * Set while a fit has been asked for but could not run yet because the view had no size.
     */
    private boolean fitImage = false;

    public CutterView(Context context) {
        super(context);
        // The paint must exist before setup runs, because setup sets its alpha.
        cutterPaint = new Paint();
        setup(context);
    }

    public CutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cutterPaint = new Paint();
        setup(context);
    }

    public CutterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cutterPaint = new Paint();
        setup(context);
    }

    @TargetApi(21)
    public CutterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        cutterPaint = new Paint();
        setup(context);
    }

    public void setup(Context context) {
        // 0x55 is 85 of 255, so the cutter mask is drawn at about one third opacity.
        cutterPaint.setAlpha(0x55);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawingBitmap);
        // Stretches the current mask to the new size. A mask stored while the view had no size
        // gets scaled here for the first time.
        setCutterMask(cutterMask);
        // Re-runs the fit if it was requested while the view still had no size; otherwise the
        // user's transform is kept.
        if (fitImage) setMaskBitmap(maskBitmap, true);
    }

    /**
     * Any non-null bitmap resets the transform and pivots it on the image centre, even when
     * fitImage is false. A null bitmap leaves the transform as it is and only triggers a redraw.
     */
    public void setMaskBitmap(Bitmap bitmap, boolean fitImage) {
        maskBitmap = bitmap;
        this.fitImage = fitImage;
        if(bitmap != null) {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            matrixValues.reset();
            matrixValues.pivot(imageWidth / 2, imageHeight / 2);

            if (fitImage) {
                int viewWidth = getWidth();
                int viewHeight = getHeight();

                // Fitting is postponed until the view has been measured
                if (viewWidth > 0 && viewHeight > 0) {
                    // Picks the smaller ratio so the whole image fits. For a 1080x1920 view and a
                    // 540x540 image, scaleX is 2, scaleY is about 3.56, and the scale is 2.
                    float scaleX = (float)viewWidth / imageWidth;
                    float scaleY = (float)viewHeight / imageHeight;
                    float scale = Math.min(scaleX, scaleY);
                    // Integer arithmetic centres the unscaled image. In the 1080x1920 example this
                    // gives (270, 690); an odd difference drops the half pixel.
                    float translateX = (viewWidth - imageWidth) / 2;
                    float translateY = (viewHeight - imageHeight) / 2;

                    matrixValues.scale = scale;
                    matrixValues.translation(translateX, translateY);

                    // Cleared only after a fit has actually run, so onSizeChanged does not fit
                    // again and undo later user changes.
                    this.fitImage = false;
                }
            }
        }
        invalidate();
    }

    /**
     * Returns a new bitmap the size of the view. The view must already be measured, since
     * createBitmap rejects a zero width or height, and maskBitmap must be set.
     */
    public Bitmap getMaskBitmap() {
        Bitmap maskedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskedCanvas = new Canvas(maskedBitmap);

        maskedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Matrix matrix = matrixValues.getMatrix();
        maskedCanvas.drawBitmap(maskBitmap, matrix, null);

        if(cutterMask != null ) {
            Paint cutterPaint = new Paint();
            // Unlike onDraw, the export ignores setPorterDuffMode and the alpha of cutterPaint,
            // and always draws the mask with CLEAR.
            cutterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            maskedCanvas.drawBitmap(cutterMask, 0, 0, cutterPaint);
        }

        return maskedBitmap;
    }

    /**
     * The result has the original's size and holds the original drawn through the current user
     * transform. Everything outside a circle of radius 200, centred on that bitmap, is cleared.
     * For an 800x600 original, the pixels kept are those within 200 of (400, 300).
     */
    public Bitmap cutMask(Bitmap originalBitmap, Point2F[] contourPoints) {
        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();

        Bitmap maskedImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas maskedCanvas = new Canvas(maskedImage);
        maskedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Matrix matrix = matrixValues.getMatrix();
        maskedCanvas.drawBitmap(originalBitmap, matrix, null);

        // Clears everything outside a centered circle
        Paint cutterPaint = new Paint();
        cutterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cutterPaint.setAntiAlias(true);

        Path maskPath = new Path();
        // The inverse fill type makes the path cover everything outside the circle, so the CLEAR
        // paint erases the outside and keeps the disc.
        maskPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        int newRadius = 200;
        maskPath.addCircle(w / 2, h / 2, newRadius, Path.Direction.CW);
        maskedCanvas.drawPath(maskPath, cutterPaint);

        return maskedImage;
    }

    /**
     * With a measured view and a non-null bitmap, the mask is stretched without keeping its aspect
     * ratio: a 512x512 mask fills a 1080x1920 view. Drawing into ALPHA_8 keeps only its alpha
     * channel.
     */
    public void setCutterMask(Bitmap cutterBitmap) {

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (cutterBitmap != null && viewWidth > 0 && viewHeight > 0) {

            Rect src = new Rect(0, 0, cutterBitmap.getWidth(), cutterBitmap.getHeight());
            Rect dst = new Rect(0, 0, viewWidth, viewHeight);

            cutterMask = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ALPHA_8);
            Canvas cutterCanvas = new Canvas(cutterMask);
            cutterCanvas.drawBitmap(cutterBitmap, src, dst, null);

        }else{
            // Stores the bitmap unscaled, or null. onSizeChanged scales it once the view has a
            // size.
            cutterMask = cutterBitmap;
        }

        invalidate();
    }

    /**
     * The transform setters do not invalidate, so the caller must request a redraw for a change to
     * show.
     */
    public void setTranslate(float dx, float dy) {
        matrixValues.translation(dx, dy);
    }

    public void setRotate(float degrees) {
        matrixValues.rotation = degrees;
    }

    public void setScale(float scale) {
        matrixValues.scale = scale;
    }

    public float getScale() {
        return matrixValues.scale;
    }

    public float getRotate() {
        return matrixValues.rotation;
    }

    public PointF getTranslate() {
        return matrixValues.translation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until the view has been sized, or after it is detached, there is no buffer and nothing
        // is drawn.
        if (drawingCanvas != null) {
            drawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if(maskBitmap != null) {
                Matrix matrix = matrixValues.getMatrix();
                drawingCanvas.drawBitmap(maskBitmap, matrix, null);
            }

            if(cutterMask != null ) {
                // Uses the alpha set in setup and whatever transfer mode setPorterDuffMode last
                // set.
                drawingCanvas.drawBitmap(cutterMask, 0, 0, cutterPaint);
            }

            canvas.drawBitmap(drawingBitmap, 0, 0, null);
        }
    }

    /**
     * Null removes the transfer mode, so the mask is then painted normally over the image at the
     * paint's reduced alpha.
     */
    public void setPorterDuffMode(PorterDuff.Mode mode) {
        if(mode != null)
            cutterPaint.setXfermode(new PorterDuffXfermode(mode));
        else
            cutterPaint.setXfermode(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(drawingBitmap != null) {
            drawingBitmap.recycle();
            // Both are cleared so onDraw skips drawing until onAttachedToWindow or onSizeChanged
            // builds a new buffer.
            drawingBitmap = null;
            drawingCanvas = null;
        }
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
}

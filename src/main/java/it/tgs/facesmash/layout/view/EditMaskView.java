/*
 * EditMaskView draws one bitmap through a rotate, scale and translate transform, erases it along
 * user-drawn paths, and then blends a cutter mask over the result. The setters store the transform
 * values and rebuild matrix from them at once. The mask is loaded from a drawable resource id and
 * stretched to the view's size each time the id or the size changes. onDraw composes everything in
 * an offscreen buffer, and getDrawingBitmap exposes that buffer.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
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

import it.tgs.library.util.Log;

import java.io.File;
import java.util.ArrayList;

public class EditMaskView extends View {

    private Bitmap originalBitmap;
    /**
     * Paths are kept live: points a caller adds to a returned path later appear on the next draw.
     */
    private ArrayList<Path> erasePathList = new ArrayList<>();

    private Bitmap drawingBitmap;
    private Canvas drawingCanvas;
    private Bitmap cutterMask;
    private Paint eraserPaint;
    /**
     * Zero means no cutter mask; any positive value is treated as a drawable resource id.
     */
    private int cutterMaskId;

    private Matrix matrix = new Matrix();
    /**
     * These fields are package-visible. Writing them directly skips updateMatrix, so matrix keeps
     * the old values until a setter runs.
     */
    PointF translate = new PointF(0f, 0f);
    float rotate = 0;
    float scale = 1.0f;
    /**
     * Null means the mask is drawn with the default blending.
     */
    PorterDuff.Mode porterDuffMode;

    public EditMaskView(Context context) {
        super(context);
        setup(context);
    }

    public EditMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public EditMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    @TargetApi(21)
    public EditMaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    public void setPorterDuffMode(PorterDuff.Mode mode) {
        Log.d("EditMaskView.setPorterDuffMode", "porterDuffMode = " + mode);
        porterDuffMode = mode;
    }

    public void setup(Context context) {
        eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_OUT with a transparent colour leaves zero wherever the stroke lands, so each path
        // erases the image along a 50-pixel round-capped line. The blur of 15 softens its edges.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeWidth(50f);

        // Starts with no cutter mask; at this point cutterMaskId is 0, so updateCutterMask sets
        // cutterMask to null.
        setCutterMask(0);
    }

    public void setBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawingBitmap);

        // Rebuilds the mask at the new size from the stored resource id.
        updateCutterMask();
    }

    public void setCutterMask(int resourceId) {
        Log.d("EditMaskView.setCutterMask","cutterMaskId = " + resourceId);
        cutterMaskId = resourceId;
        updateCutterMask();
    }

    public void clearCutter() {
        setCutterMask(0);
    }

    public void clearMatrix() {
        // Assigns a new point rather than changing the old one, so a point that earlier belonged
        // to translate is no longer tied to the view.
        translate = new PointF(0f, 0f);
        rotate = 0;
        scale = 1.0f;
        updateMatrix();
    }

    public void setTranslate(float tx, float ty) {
        translate.set(tx, ty);
        updateMatrix();
    }

    public void setRotate(float degrees) {
        rotate = degrees;
        updateMatrix();
    }

    public void setScale(float scaleFactor) {
        scale = scaleFactor;
        updateMatrix();
    }

    public float getScale() {
        return scale;
    }

    public float getRotate() {
        return rotate;
    }

    /**
     * Returns a copy, so a caller cannot change the translation without going through
     * setTranslate.
     */
    public PointF getTranslate() {
        return new PointF(translate.x, translate.y);
    }

    /**
     * Rotation and scale both pivot on the bitmap centre, and translation comes last. For a
     * 400x400 bitmap with any rotation, scale 2 and translate (10, 20), the centre (200, 200) ends
     * up at (210, 220). originalBitmap must be set before any setter calls this.
     */
    private void updateMatrix() {
        matrix.reset();
        matrix.postRotate(rotate, originalBitmap.getWidth() / 2, originalBitmap.getHeight() / 2);
        matrix.postScale(scale, scale, originalBitmap.getWidth() / 2, originalBitmap.getHeight() / 2);
        matrix.postTranslate(translate.x, translate.y);
    }

    private void updateCutterMask() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Log.d("EditMaskView.updateCutterMask","View size:" + viewWidth + ", " + viewHeight);
        if (cutterMaskId > 0 && viewWidth > 0 && viewHeight > 0) {
            // The resource is decoded again on every update, including each size change.
            Bitmap baseCutterMask = BitmapFactory.decodeResource(getResources(), cutterMaskId);
            Log.d("EditMaskView.updateCutterMask","Cutter size:" + baseCutterMask.getWidth() + ", " + baseCutterMask.getHeight());

            Rect src = new Rect(0, 0, baseCutterMask.getWidth(), baseCutterMask.getHeight());
            Rect dst = new Rect(0, 0, viewWidth, viewHeight);

            // ALPHA_8 keeps only the alpha of the decoded drawable; the stretch to the view's size
            // ignores aspect ratio.
            cutterMask = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ALPHA_8);

            Canvas cutterCanvas = new Canvas(cutterMask);
            cutterCanvas.drawBitmap(baseCutterMask, src, dst, null);
            Log.d("EditMaskView.updateCutterMask","Cutter size:" + cutterMask.getWidth() + ", " + cutterMask.getHeight());
        } else {
            cutterMask = null;
        }
    }

    public Path addEraserPath() {
        Path eraserPath = new Path();
        erasePathList.add(eraserPath);
        return eraserPath;
    }

    /**
     * Neither this nor the other setters invalidate; the change shows on the next draw.
     */
    public void clearEraser() {
        erasePathList.clear();
    }

    /**
     * Returns the live buffer, which each draw overwrites. It is null before the view is sized.
     */
    public Bitmap getDrawingBitmap() {
        return drawingBitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawingCanvas != null) {
            drawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Needs originalBitmap to be set once the view has a size, because the draw uses it
            // unconditionally.
            drawingCanvas.drawBitmap(originalBitmap, matrix, null);
            Log.d("EditMaskView.onDraw","cutterMask = " + cutterMask);

            for (int i = 0; i < erasePathList.size(); ++i) {
                Path path = erasePathList.get(i);
                // Paths are drawn in the order they were added, all with the same eraser paint.
                drawingCanvas.drawPath(path, eraserPaint);
            }

            if(cutterMask != null ) {
                Paint cutterPaint = new Paint();
                if(porterDuffMode != null)
                    cutterPaint.setXfermode(new PorterDuffXfermode(porterDuffMode));
                else
                    cutterPaint.setXfermode(null);
                drawingCanvas.drawBitmap(cutterMask, 0, 0, cutterPaint);
            }
            canvas.drawBitmap(drawingBitmap, 0, 0, null);
        }
    }

    /**
     * Flips each colour channel and keeps alpha, one pixel at a time. For example, (A 200, R 10, G
     * 0, B 255) becomes (200, 245, 255, 0). The output has the source's size and config.
     */
    public static Bitmap invert(Bitmap src)
    {
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        int A, R, G, B;
        int height = src.getHeight();
        int width = src.getWidth();

        for (int y = 0; y < height; y++){
            for (int x = 0; x < width; x++) {
                int pixel = src.getPixel(x, y);
                A = Color.alpha(pixel);
                R = 255 - Color.red(pixel);
                G = 255 - Color.green(pixel);
                B = 255 - Color.blue(pixel);
                output.setPixel(x, y, Color.argb(A, R, G, B));
            }
        }
        return output;
    }

    public void save(File imageFile) {
        Bitmap image = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(originalBitmap, matrix, null);
    }
}

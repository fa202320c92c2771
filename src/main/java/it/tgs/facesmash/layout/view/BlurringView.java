/*
 * Paints a blurred snapshot of blurredView behind this view's content, then the overlay colour
 * over everything. Each onDraw draws blurredView into a bitmap shrunk by downsampleFactor, blurs
 * it with boxBlur, scales it back up at blurredView's offset, and recycles it, so every frame does
 * the full work. The setters only store a value and call invalidate, so a change shows on the next
 * draw.
 */
package it.tgs.facesmash.layout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred copy of another view (the blurred view), seen through this view's bounds, with
 * an overlay colour on top. The copy is downsampled, then blurred with a box blur in plain Java.
 */
public class BlurringView extends View {

    private View blurredView;
    /**
     * Each side of the snapshot is divided by this; the bitmap then has its square fewer pixels to
     * blur.
     */
    private int downsampleFactor = 4;
    /**
     * In full-size pixels; onDraw divides it by downsampleFactor.
     */
    private int blurRadius = 8;
    private int overlayColor = Color.TRANSPARENT;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    public void setDownsampleFactor(int downsampleFactor) {
        // Clamped to at least 1, since onDraw divides by it.
        this.downsampleFactor = Math.max(1, downsampleFactor);
        invalidate();
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        invalidate();
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until blurredView has been laid out there is nothing to copy, and only the overlay is
        // drawn.
        if (blurredView != null && blurredView.getWidth() > 0 && blurredView.getHeight() > 0) {
            // Example: a 1080x1920 view with factor 4 gives a 270x480 bitmap; the max keeps each
            // side at least one pixel.
            int width = Math.max(1, blurredView.getWidth() / downsampleFactor);
            int height = Math.max(1, blurredView.getHeight() / downsampleFactor);
            Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas smallCanvas = new Canvas(small);
            smallCanvas.scale(1f / downsampleFactor, 1f / downsampleFactor);
            // Cancels blurredView's scroll, so the snapshot shows what is on screen.
            smallCanvas.translate(-blurredView.getScrollX(), -blurredView.getScrollY());
            blurredView.draw(smallCanvas);
            // Example: radius 8 with factor 4 gives 2, a 5-pixel window; the max keeps at least a
            // 3-pixel window.
            boxBlur(small, Math.max(1, blurRadius / downsampleFactor));
            int save = canvas.save();
            // getX and getY are positions within each view's parent, so the snapshot lines up when
            // both views share the same parent.
            canvas.translate(blurredView.getX() - getX(), blurredView.getY() - getY());
            // Undoes the downsampling; the bitmap is drawn back at full size, which also softens
            // it.
            canvas.scale(downsampleFactor, downsampleFactor);
            canvas.drawBitmap(small, 0, 0, null);
            // Restores the unscaled canvas, so the overlay below covers the whole view.
            canvas.restoreToCount(save);
            small.recycle();
        }
        canvas.drawColor(overlayColor);
    }

    /**
     * Two passes, horizontal then vertical, of a running average over 2 * radius + 1 pixels.
     */
    static void boxBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[pixels.length];
        // The horizontal pass: lines are rows (stride w) and pixels within one are adjacent (step
        // 1).
        blurPass(pixels, out, w, h, radius, 1, w);
        // The vertical pass reads the first pass's output: lines are columns (stride 1) and pixels
        // within one are w apart.
        blurPass(out, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Blurs each of the lines of length len (step between pixels, stride between lines).
     */
    private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step, int stride) {
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the line's ends; at i = 0 with radius 2 only pixels 0
                // to 2 are averaged, and n counts them.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int p = in[base + k * step];
                    // The unsigned shift keeps alpha in 0..255 even when its top bit makes the int
                    // negative.
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
                // Integer division rounds each channel down, so every average stays within 0..255.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}

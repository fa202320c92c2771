/*
 * Overlays movable bitmaps on the view and lets the user drag, pinch and twist them. Items are
 * drawn in list order, so later ones sit on top, and each is placed by a matrix built from its
 * translation, rotation and scale. A touch first picks the topmost item whose pixel under the
 * finger is not transparent, using a scratch bitmap sized in onSizeChanged. GestureTouchListener
 * then records that item's starting values and applies each move relative to them. The picked item
 * is drawn a second time with a translucent white paint as a highlight until the finger lifts.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.tgs.library.util.Log;

import java.util.ArrayList;

public class AccessoryView extends View {
    /**
     * Holds both draw order and hit order: index 0 is the bottom item and the last index is the
     * top.
     */
    private ArrayList<Item> itemList = new ArrayList<>();

    /**
     * Scratch surface the size of the view, used only for hit tests. It is null until the first
     * size change and again after detaching.
     */
    Bitmap drawingBitmap;
    Canvas drawingCanvas;
    int sizeWidth;
    int sizeHeight;
    /**
     * White at alpha 75 of 255, so the active item gets a faint white cast when it is drawn over
     * itself.
     */
    Paint selectedItemPaint;

    GestureData gestureData = new GestureData();
    GestureTouchListener gestureTouchListener = new GestureTouchListener();
    private Item activeItem;

    public AccessoryView(Context context) {
        super(context);
        setup(context);
    }

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public AccessoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        selectedItemPaint = new Paint();
        selectedItemPaint.setColor(Color.WHITE);
        selectedItemPaint.setAlpha(75);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        sizeWidth = w;
        sizeHeight = h;
        // Recreated on every size change; getItemAt does nothing until this has run once.
        drawingBitmap = Bitmap.createBitmap(sizeWidth, sizeHeight,
                Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawingBitmap);
    }

    public void addBitmap(Bitmap bitmap) {
        Log.d("AccessoryView.addBitmap", "bitmap = " + bitmap);
        // New items go to the end of the list, so they draw above all earlier ones and are hit
        // before them.
        itemList.add(new Item(bitmap));
    }

    public void removeItem(Item item) {
        Log.d("AccessoryView.removeItem", "item = " + item);
        // Clearing the selection first stops onDraw from highlighting an item that is no longer in
        // the list.
        if (item == activeItem) {
            activeItem = null;
        }
        itemList.remove(item);
    }

    public void clear() {
        Log.d("AccessoryView.clear", "ENTRY");
        activeItem = null;
        itemList.clear();
    }

    public Item getItemAt(int x, int y) {
        Log.d("AccessoryView.getItemAt", "getItemAt (" + x + ", " + y + ")");

        if (drawingCanvas != null) {
            // Walks from the top item down, so where items overlap, the one drawn last wins.
            for (int i = itemList.size() - 1; i >=0 ; i--) {
                Item item = itemList.get(i);
                if (item.bitmap != null) {
                    // The scratch bitmap is wiped before each item so only that item's pixels are
                    // tested. Each probe renders a whole item, so the cost grows with the number
                    // of items.
                    drawingBitmap.eraseColor(Color.TRANSPARENT);

                    drawingCanvas.drawBitmap(item.bitmap, item.getMatrix(), null);
                    int pixel = drawingBitmap.getPixel(x, y);
                    int alpha = Color.alpha(pixel);
                    // Any alpha above zero counts as a hit, so transparent padding in an item's
                    // bitmap is not a hit even inside its bounds.
                    if (alpha > 0) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("AccessoryView.onDraw", "ENTRY");
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        // Each item is drawn with its current matrix. The active item, already drawn in place, is
        // drawn again with the highlight paint, which also lifts it above any items covering it.
        for (Item item : itemList) {
            canvas.drawBitmap(item.bitmap, item.getMatrix(), null);
        }
        if (activeItem != null) {
            canvas.drawBitmap(activeItem.bitmap, activeItem.getMatrix(), selectedItemPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Bitmaps handed to addBitmap are recycled here along with the scratch bitmap, so callers
        // must not use them afterwards. Their items leave the list with them.
        if (drawingBitmap != null) {
            drawingBitmap.recycle();
            drawingBitmap = null;
            drawingCanvas = null;
        }

        if (itemList != null) {
            for (Item item : itemList) {
                if (item.bitmap != null) {
                    item.bitmap.recycle();
                    item.bitmap = null;
                }
            }
            clear();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again at its old size gets no size change, so its scratch bitmap is
        // made again here.
        if (drawingBitmap == null && sizeWidth > 0 && sizeHeight > 0) {
            onSizeChanged(sizeWidth, sizeHeight, sizeWidth, sizeHeight);
        }
    }

    public Item getActiveItem() {
        return activeItem;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the fixed origin for drag offsets; the item's starting values
                // are captured right after it is picked.
                gestureData.start.set(event.getX(), event.getY());
                gestureData.mode = GestureData.DRAG;
                gestureData.lastEvent = null;
                activeItem = getItemAt((int) event.getX(), (int) event.getY());
                gestureTouchListener.setItem(activeItem);
                gestureTouchListener.onStartGestures();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Two fingers closer than 10 px leave the mode as DRAG, so a pinch begins only
                // with a wider spread. The starting angle is recorded either way.
                gestureData.oldDist = spacing(event);
                if (gestureData.oldDist > 10f) {
                    midPoint(gestureData.mid, event);
                    gestureData.mode = GestureData.ZOOM;
                }

                gestureData.lastEvent = new float[4];
                gestureData.lastEvent[0] = event.getX(0);
                gestureData.lastEvent[1] = event.getX(1);
                gestureData.lastEvent[2] = event.getY(0);
                gestureData.lastEvent[3] = event.getY(1);
                gestureData.d = rotation(event);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the last finger drops the highlight and detaches the item from the
                // listener.
                activeItem = null;
                gestureTouchListener.onStopGestures();
                // falls through to reset the gesture state
            case MotionEvent.ACTION_POINTER_UP:
                // Once one of two fingers lifts, the mode is NONE, so the remaining finger moves
                // nothing until a new touch starts.
                gestureData.mode = GestureData.NONE;
                gestureData.lastEvent = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureData.mode == GestureData.DRAG) {
                    // Offsets are measured from the down point, not from the last move, and are
                    // added to the translation recorded at down. A drag from (100,100) to (130,90)
                    // moves the item by (30,-10).
                    gestureTouchListener.onTranslate(event.getX() - gestureData.start.x, event.getY() - gestureData.start.y);
                } else if (gestureData.mode == GestureData.ZOOM && event.getPointerCount() == 2) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // Scale is the ratio of the current finger spacing to the starting
                        // spacing, times the scale recorded at the first touch: spacing growing
                        // from 100 to 150 gives 1.5 times that scale.
                        float scale = newDist / gestureData.oldDist;
                        gestureTouchListener.onScale(scale);
                    }
                    if (gestureData.lastEvent != null) {
                        gestureData.newRot = rotation(event);
                        // Rotation is the change in angle of the line between the fingers since
                        // the second finger went down: 30° to 75° adds 45° to the starting
                        // rotation. Crossing atan2's ±180° boundary shifts the difference by 360°,
                        // which gives the same visible angle.
                        float r = gestureData.newRot - gestureData.d;
                        gestureTouchListener.onRotate(r);
                    }
                }
                break;
        }

        // Every event triggers a redraw, even when nothing moved.
        invalidate();

        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
        // indicate event was handled
    }

    /**
     * Determine the space between the first two fingers
     */
    @SuppressWarnings("deprecation")
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculate the degree to be rotated by.
     * 
     * @param event
     * @return Degrees
     */
    @SuppressWarnings("deprecation")
    private float rotation(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        // atan2 gives the angle of the line from the second finger to the first, which becomes
        // -180 to 180 degrees after conversion.
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    public class Item {
        private Bitmap bitmap = null;
        /**
         * Centre of the bitmap by integer division; a 201x100 bitmap gives (100,50). Rotation and
         * scale both happen about this point.
         */
        private final int pivotX;
        private final int pivotY;

        public float getTranslationX() {
            return translationX;
        }

        public void setTranslationX(float translationX) {
            this.translationX = translationX;
        }

        public float getTranslationY() {
            return translationY;
        }

        public void setTranslationY(float translationY) {
            this.translationY = translationY;
        }

        public float getRotation() {
            return rotation;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        private float translationX = 0f;
        private float translationY = 0f;
        private float rotation = 0f;
        private float scale = 1f;

        private final Matrix matrix = new Matrix();

        public Item(int pivotX, int pivotY) {
            this.pivotX = pivotX;
            this.pivotY = pivotY;
        }

        private Item(Bitmap bitmap) {
            Log.d("Item.Item", "ENTRY");

            this.bitmap = bitmap;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            pivotX = width / 2;
            pivotY = height / 2;
        }

        /**
         * Rotation and scale are applied about the pivot and translation comes last, so
         * translation moves the item in screen pixels whatever its scale or angle. The same Matrix
         * object is reset and returned on every call, so a caller must not hold it across calls.
         */
        public Matrix getMatrix() {
            matrix.reset();
            matrix.postRotate(rotation, pivotX, pivotY);
            matrix.postScale(scale, scale, pivotX, pivotY);
            matrix.postTranslate(translationX, translationY);
            return matrix;
        }
    }

    private class GestureData {
        /**
         * lastEvent holds both fingers' coordinates from the second finger's down and marks that a
         * rotation baseline exists; d is that baseline angle in degrees.
         */
        float[] lastEvent = null;
        float d = 0f;
        float newRot = 0f;

        // we can be in one of these 3 states
        final private static int NONE = 0;
        final private static int DRAG = 1;
        final private static int ZOOM = 2;
        private int mode = NONE;

        private PointF start = new PointF();
        private PointF mid = new PointF();
        /**
         * Finger spacing at the second finger's down. ZOOM is entered only when this exceeds 10,
         * which keeps the scale division well away from zero.
         */
        float oldDist = 1f;

    }

    /**
     * Receives gesture deltas from onTouchEvent and turns them into absolute values on the single
     * item given to setItem. Every delta is relative to the snapshot taken in onStartGestures, so
     * that call must follow setItem and precede any move. With no item, every callback does
     * nothing.
     */
    public class GestureTouchListener implements GestureView.OnGesturesListener {
        public float startTranslationX;
        public float startTranslationY;
        public float startRotation;
        public float startScale;

        private Item item;

        public void setItem(Item item) {
            Log.d("GestureTouchListener.setItem", "item = " + item);
            this.item = item;
        }

        @Override
        public void onStartGestures() {
            Log.d("GestureTouchListener.onStartGestures", "item = " + item);

            if (item != null) {
                startTranslationX = item.getTranslationX();
                startTranslationY = item.getTranslationY();
                startRotation = item.getRotation();
                startScale = item.getScale();
            }
        }

        @Override
        public void onStopGestures() {
            Log.d("GestureTouchListener.onStopGestures", "ENTRY");

            // Releasing the item turns later deltas into no-ops until the next touch picks one.
            item = null;
        }

        @Override
        public void onRotate(float rotate) {
            Log.d("GestureTouchListener.onRotate", "item = " + item + ", rotate = " + rotate);
            if (item != null) {
                item.setRotation(startRotation + rotate);
            }
        }

        @Override
        public void onScale(float scale) {
            Log.d("GestureTouchListener.onScale", "item = " + item + ", scale = " + scale);
            if (item != null) {
                item.setScale(startScale * scale);
            }
        }

        @Override
        public void onTranslate(float translationX, float translationY) {
            Log.d("GestureTouchListener.onTranslate", "item = " + item + ", translation = " + translationX + ", " + translationY);
            if (item != null) {
                item.setTranslationX(startTranslationX + translationX);
                item.setTranslationY(startTranslationY + translationY);
            }
        }

        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }
}

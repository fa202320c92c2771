package it.tgs.facesmash.layout.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A transparent overlay that turns touches into gestures for its listener: one finger
 * translates, two fingers scale and rotate. It reuses AccessoryView's touch handling, with no
 * stickers of its own, and hands each gesture on instead of applying it to a sticker.
 */
public class GestureView extends AccessoryView {

    public interface OnGesturesListener {
        void onStartGestures();

        void onStopGestures();

        void onRotate(float rotate);

        void onScale(float scale);

        void onTranslate(float translationX, float translationY);
    }

    public GestureView(Context context) {
        super(context);
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGesturesListener(final OnGesturesListener listener) {
        gestureTouchListener = new GestureTouchListener() {
            @Override
            public void onStartGestures() {
                listener.onStartGestures();
            }

            @Override
            public void onStopGestures() {
                listener.onStopGestures();
            }

            @Override
            public void onRotate(float rotate) {
                listener.onRotate(rotate);
            }

            @Override
            public void onScale(float scale) {
                listener.onScale(scale);
            }

            @Override
            public void onTranslate(float translationX, float translationY) {
                listener.onTranslate(translationX, translationY);
            }
        };
    }
}

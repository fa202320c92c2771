/*
 * Hosts a CutterView that shows a mask bitmap the user can rotate, scale and move with gestures,
 * plus a checkbox that shows or hides a second feature view. A bitmap or animated flag handed in
 * before the view is inflated is kept in a field and applied in onCreateView. Once the views
 * exist, the setters push values to them directly. The gesture listener records the view's
 * transform when a gesture starts and applies each callback's value relative to that record.
 */
package it.tgs.facesmash.layout.fragment;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.view.CutterView;
import it.tgs.facesmash.layout.view.GestureView;

public class AnimationFragment extends Fragment {

    private CutterView cutterView;
    private View featureView;
    private CheckBox checkBox;


    /**
     * Boxed so that null means "never set"; onCreateView only touches the checkbox when a value
     * was given, otherwise the layout's default checked state stays.
     */
    private Boolean isAnimated;
    private Bitmap maskBitmap;
    /**
     * Passed as the second argument of CutterView.setMaskBitmap and kept with the bitmap so
     * onCreateView can reapply both together.
     */
    private boolean fitImage = false;


    public static AnimationFragment newInstance() {
        return new AnimationFragment();
    }

    public AnimationFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_animation, container, false);

        cutterView = (CutterView) view.findViewById(R.id.image_view);
        featureView = view.findViewById(R.id.mouth_view);
        checkBox = (CheckBox) view.findViewById(R.id.animation_toggle);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE rather than INVISIBLE, so the hidden feature view also gives up its layout
                // space.
                featureView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        GestureView gestureView = (GestureView) view.findViewById(R.id.gesture_view);
        gestureView.setOnGesturesListener(gestureListener);


        // Replays a bitmap given through setMaskBitmap before inflation; the fields outlive the
        // view, so a recreated view gets it again.
        if (maskBitmap != null) {
            cutterView.setMaskBitmap(maskBitmap, fitImage);
        }
        if (isAnimated != null) {
            checkBox.setChecked(isAnimated);
        }

        return view;
    }

    /**
     * Always caches both values, and forwards them at once only if onCreateView has already
     * assigned cutterView.
     */
    public void setMaskBitmap(Bitmap image, boolean needCrop) {
        maskBitmap = image;
        fitImage = needCrop;
        if (cutterView != null) {
            cutterView.setMaskBitmap(image, needCrop);
        }
    }

    /**
     * Reads from cutterView rather than the cached field, so it needs onCreateView to have run.
     */
    public Bitmap getMaskBitmap() {
        return cutterView.getMaskBitmap();
    }

    public void setIsAnimated(boolean checked) {
        this.isAnimated = checked;
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }

    }

    /**
     * Reports the checkbox's live state, not the cached isAnimated, so it also needs the view to
     * exist.
     */
    public Boolean isAnimated() {
        return checkBox.isChecked();
    }

    /**
     * define an OnGesturesListener and apply callbacks to cutterView
     */
    GestureView.OnGesturesListener gestureListener = new GestureView.OnGesturesListener() {

        // Transform captured at gesture start; callbacks combine with it, e.g. start scale 2 and
        // scale 1.5 give 3, start rotation 30 plus 15 gives 45.
        private PointF translate;
        private float startRotation;
        private float startScale;

        @Override
        public void onStartGestures() {
            translate = cutterView.getTranslate();
            startRotation = cutterView.getRotate();
            startScale = cutterView.getScale();
        }

        @Override
        public void onStopGestures() {
        }

        @Override
        public void onRotate(float rotate) {
            cutterView.setRotate(startRotation + rotate);
            // Setting the transform alone does not redraw; invalidate schedules the new frame.
            cutterView.invalidate();
        }

        @Override
        public void onScale(float scale) {
            cutterView.setScale((startScale * scale));
            cutterView.invalidate();
        }

        @Override
        public void onTranslate(float translationX, float translationY) {
            cutterView.setTranslate(translate.x + translationX, translate.y + translationY);
            cutterView.invalidate();
        }

    };
}

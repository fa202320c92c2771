/*
 * Lets the user pick one of eight crop shapes from an icon tab bar and apply it to a mask bitmap
 * that can be rotated, scaled and moved with gestures. Optional cutting points travel in the
 * arguments. When present, the bitmap is first cut along them with CutterView.cutMask before it is
 * shown. A bitmap set before inflation is cached, then cut and applied in onCreateView. Once the
 * view exists, setMaskBitmap does this immediately. Selecting a tab decodes the matching crop
 * drawable and passes it to setCutterMask. Gestures adjust the view relative to its transform at
 * gesture start.
 */
package it.tgs.facesmash.layout.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;
import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.view.CutterView;
import it.tgs.facesmash.layout.view.GestureView;
import it.tgs.library.graphics.Point2F;
import it.tgs.library.util.Log;

public class CutterFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the Point2F cutting points.
     */
    public static String ARGS_CUTTING_POINTS = "args_cutting_points";


    private CutterView cutterView;
    private Bitmap maskBitmap;
    private boolean fitImage;

    public static CutterFragment newInstance(@Nullable Point2F[] cuttingPoints) {
        CutterFragment cutterFragment = new CutterFragment();
        // Without points no arguments are set, so getArguments() stays null and both cutting paths
        // skip cutMask.
        if (cuttingPoints != null) {
            Bundle args = new Bundle();
            args.putParcelableArray(ARGS_CUTTING_POINTS, cuttingPoints);
            cutterFragment.setArguments(args);
        }
        return cutterFragment;
    }


    public CutterFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cutter, container, false);

        MaterialTabHost cropMaskTab = (MaterialTabHost) view.findViewById(R.id.cutter_mask_tab);
        // Tabs are appended in call order, so tab position 0 to 7 matches crop_icon_0 to
        // crop_icon_7 and the listener's switch.
        addTab(cropMaskTab, R.drawable.crop_icon_0, cropMaskTabListener);
        addTab(cropMaskTab, R.drawable.crop_icon_1, cropMaskTabListener);
        addTab(cropMaskTab, R.drawable.crop_icon_2, cropMaskTabListener);
        addTab(cropMaskTab, R.drawable.crop_icon_3, cropMaskTabListener);
        addTab(cropMaskTab, R.drawable.crop_icon_4, cropMaskTabListener);
        addTab(cropMaskTab, R.drawable.crop_icon_5, cropMaskTabListener);
        addTab(cropMaskTab, R.drawable.crop_icon_6, cropMaskTabListener);
        addTab(cropMaskTab, R.drawable.crop_icon_7, cropMaskTabListener);

        cutterView = (CutterView) view.findViewById(R.id.cutter_view);
        GestureView gestureView = (GestureView) view.findViewById(R.id.gesture_view);
        gestureView.setOnGesturesListener(cutterGestureListener);


        // The field is replaced by the cut result before it is displayed.
        if (maskBitmap != null) {
            if (getArguments() != null) {
                // Turns the bundled Parcelable array back into a Point2F array for cutMask.
                Point2F[] points = FaceSmashApp.parseParcelableArray(Point2F.class, getArguments().getParcelableArray(ARGS_CUTTING_POINTS));
                maskBitmap = cutterView.cutMask(maskBitmap, points);
            }
            // Always passes true as the second argument, unlike AnimationFragment, which forwards
            // the caller's flag.
            cutterView.setMaskBitmap(maskBitmap, true);
        }

        return view;
    }

    /**
     * Needs the view to exist; invalidate redraws with the new blend mode.
     */
    public void setPorterDuffMode(PorterDuff.Mode porterDuffMode) {
        cutterView.setPorterDuffMode(porterDuffMode);
        cutterView.invalidate();
    }

    /**
     * The raw image is cached first; if the view and points exist, the cut result replaces it.
     */
    public void setMaskBitmap(Bitmap image) {
        maskBitmap = image;
        Point2F[] points = null;
        if (getArguments() != null) {
            points = FaceSmashApp.parseParcelableArray(Point2F.class, getArguments().getParcelableArray(ARGS_CUTTING_POINTS));
        }
        if (cutterView != null) {
            if (points != null) {
                // image and maskBitmap are the same bitmap here, so the cut is applied to the
                // caller's original.
                maskBitmap = cutterView.cutMask(image, points);
            }
            cutterView.setMaskBitmap(maskBitmap, true);
        }

    }

    /**
     * Reads from the view, so it needs onCreateView to have run.
     */
    public Bitmap getMaskBitmap() {
        return cutterView.getMaskBitmap();
    }


    /**
     * define a materialTabListener
     */
    private MaterialTabListener cropMaskTabListener = new MaterialTabListener() {
        @Override
        public void onTabSelected(MaterialTab tab) {
            int position = tab.getPosition();
            Log.d("EditMaskActivity.cropMaskTabListener.onTabSelected", "position = " + position);
            // Found through the activity, not this fragment's view, so the tab host must already
            // be attached to the activity's layout.
            MaterialTabHost tabHost = (MaterialTabHost) getActivity().findViewById(R.id.cutter_mask_tab);

            tabHost.setSelectedNavigationItem(position);
            // Positions 1 to 7 pick crop_mask_1 to crop_mask_7; position 0 matches no case and
            // keeps 0.
            int cutterMaskId = 0;
            switch (position) {
                case 1:
                    cutterMaskId = R.drawable.crop_mask_1;
                    break;
                case 2:
                    cutterMaskId = R.drawable.crop_mask_2;
                    break;
                case 3:
                    cutterMaskId = R.drawable.crop_mask_3;
                    break;
                case 4:
                    cutterMaskId = R.drawable.crop_mask_4;
                    break;
                case 5:
                    cutterMaskId = R.drawable.crop_mask_5;
                    break;
                case 6:
                    cutterMaskId = R.drawable.crop_mask_6;
                    break;
                case 7:
                    cutterMaskId = R.drawable.crop_mask_7;
                    break;

            }

            // Decoded afresh on each selection and handed straight to the view.
            cutterView.setCutterMask(BitmapFactory.decodeResource(getResources(),
                    cutterMaskId));
        }

        @Override
        public void onTabReselected(MaterialTab materialTab) {

        }

        @Override
        public void onTabUnselected(MaterialTab materialTab) {

        }
    };

    /**
     * Add an {@link it.neokree.materialtabs.MaterialTab} to a {@link MaterialTabHost}
     *
     * @param tabHost     the host receiving the tab
     * @param iconResId   drawable resource of the tab icon
     * @param tabListener listener attached to the tab
     */
    private void addTab(MaterialTabHost tabHost, int iconResId, MaterialTabListener tabListener) {

        // Builds the tab with its icon and listener before adding it, so it is complete when it
        // joins the host.
        tabHost.addTab(tabHost.newTab()
                .setIcon(getIcon(iconResId))
                .setTabListener(tabListener));
    }

    private Drawable getIcon(int iconResId) {
        Drawable icon;
        // From LOLLIPOP_MR1 on, the overload taking a theme is used, with null for no theme; older
        // releases use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            icon = getResources().getDrawable(iconResId, null);
        } else {
            icon = getResources().getDrawable(iconResId);
        }
        return icon;
    }

    /**
     * define an OnGesturesListener and apply callbacks to cutterView
     */
    GestureView.OnGesturesListener cutterGestureListener = new GestureView.OnGesturesListener() {

        // Snapshot for the current gesture; e.g. a start translate of (10, 20) moved by (5, -3)
        // becomes (15, 17).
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
            // Without invalidate the new rotation would not be drawn until something else redraws
            // the view.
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

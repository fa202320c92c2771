/*
 * Hosts an erasing screen. Strokes on the EraserView become smoothed paths that the view owns,
 * while a magnifier and a circle follow the finger. Two seek bars set brush size and blur on both
 * the BrushView preview and the EraserView. setImage works before or after the view exists, but
 * getImage reads back from the EraserView and so needs the view.
 */
package it.tgs.facesmash.layout.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.view.BrushView;
import it.tgs.facesmash.layout.view.EraserView;

public class EraserFragment extends Fragment
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener {

	private static final float TOUCH_TOLERANCE = 4f;

	private Bitmap image;
	private BrushView brushView;
	private EraserView eraserView;
	private View magnifyFrame;
	private ImageView magnifyView;

	private Path contourPath;
	private float mX;
	private float mY;

	/**
	 * Seek bar limits. onCreate scales all of them except minBlur by screen density, and it runs
	 * before onCreateView uses them for the bar ranges.
	 */
	int minSize = 1; //default 1
	int maxSize = 40;  //default 40
	int minBlur = 0; //default 0
	int maxBlur = 10;  //default 10

	/**
	 * A 300x300 source square around the touch point is drawn into a 450x450 target, so the
	 * magnifier enlarges 1.5 times.
	 */
	private Rect srcRect = new Rect(0, 0, 300, 300);
	private Rect dstRect = new Rect(0, 0, 450, 450);

		public static EraserFragment newInstance() {
		return new EraserFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		// Compound assignment truncates back to int: at density 1.5, minSize stays 1, maxSize
		// becomes 60 and maxBlur becomes 15.
		minSize *= density;
		maxSize *= density;
		maxBlur *= density;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_eraser, container, false);

        /* Init brushView and eraserView */
		brushView = (BrushView) view.findViewById(R.id.brush_view);
		eraserView = (EraserView) view.findViewById(R.id.eraser_view);
		eraserView.setOnTouchListener(this);

		/* Init magnifyFrame and magnifyView */
		magnifyFrame = view.findViewById(R.id.magnify_frame);
		magnifyView = (ImageView) view.findViewById(R.id.magnify_view);

		/* Init image to be eraser */
		if (image != null) {
			eraserView.setMaskBitmap(image);
		}
		eraserView.hideCircle();

		/* Init seek bars */
		SeekBar sizeSeekBar = (SeekBar) view.findViewById(R.id.size_seek_bar);
		// Progress runs from 0 to the span, and onProgressChanged adds one plus minSize. At
		// density 2 the max is 78, sizes run from 3 to 81, and the start value of 39 gives size
		// 42.
		sizeSeekBar.setMax(maxSize - minSize);

		SeekBar blurSeekBar = (SeekBar) view.findViewById(R.id.blur_seek_bar);
		blurSeekBar.setMax(maxBlur - minBlur);

		// Listeners are attached before the default progress is set, so the setProgress calls
		// below push the starting size and blur into both views.
		blurSeekBar.setOnSeekBarChangeListener(this);
		sizeSeekBar.setOnSeekBarChangeListener(this);

		/* Set default progress value */
		int sizeStart = sizeSeekBar.getMax() / 2;
		sizeSeekBar.setProgress(sizeStart);

		int blurStart = blurSeekBar.getMax() / 2;
		blurSeekBar.setProgress(blurStart);

		/* Set button listeners */
		view.findViewById(R.id.undo_btn).setOnClickListener(this);
		view.findViewById(R.id.reset_btn).setOnClickListener(this);

		return view;
	}

	public void setImage(Bitmap image) {
		this.image = image;
		// Before onCreateView the image is only kept in the field and applied when the view is
		// built. Afterwards it replaces the mask and resets the view at once.
		if (eraserView != null) {
			eraserView.setMaskBitmap(image);
			eraserView.reset();
			eraserView.invalidate();
		}
	}

	public Bitmap getImage() {
		return eraserView.getMaskBitmap();
	}

	private void magnify(float x, float y) {

		srcRect.offsetTo((int) x - srcRect.width() / 2, (int) y - srcRect.height() / 2);
		Bitmap magnifyingBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas magnifyingCanvas = new Canvas(magnifyingBitmap);
		Bitmap bitmap = eraserView.getMaskBitmap();
		magnifyingCanvas.drawBitmap(bitmap, srcRect, dstRect, null);
		magnifyView.setImageBitmap(magnifyingBitmap);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		/* Min size of progress bar; auto increase 1 depends min size value */
		progress++;
		switch (seekBar.getId()) {
			case R.id.size_seek_bar:
				progress += minSize;
				brushView.setBrushSize(progress);
				eraserView.setBrushSize(progress);
				brushView.invalidate();
				eraserView.invalidate();
				break;
			case R.id.blur_seek_bar:
				progress += minBlur;
				brushView.setBrushBlur(progress);
				eraserView.setBrushBlur(progress);
				brushView.invalidate();
				eraserView.invalidate();
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		/* Do nothing */
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		/* Do nothing */
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.undo_btn:
				eraserView.removeLastPath();
				eraserView.invalidate();
				break;
			case R.id.reset_btn:
				eraserView.reset();
				eraserView.invalidate();
				break;
		}
	}

	/**
	 * Returns true for every event so that the move and up events of a stroke keep arriving after
	 * its down event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each down event starts a new path held by the EraserView, and undo removes those
				// paths one at a time.
				contourPath = eraserView.addPath();
				contourPath.moveTo(x, y);
				mX = x;
				mY = y;

				eraserView.invalidate();

				magnifyFrame.setVisibility(View.VISIBLE);
				magnify(x, y);
				eraserView.showCircle(x, y);
				eraserView.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(x - mX);
				float dy = Math.abs(y - mY);

				// Moves under 4 pixels on both axes are ignored and the last point is kept, so
				// small jitters add up until one axis passes the tolerance.
				if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
					// The previous point is the control point and the midpoint is the end. For
					// example, going from (10,10) to (20,14) ends the curve at (15,12), which
					// smooths the stroke.
					contourPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
					mX = x;
					mY = y;

					magnify(x, y);
					eraserView.showCircle(x, y);
					eraserView.invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				magnifyFrame.setVisibility(View.GONE);
				eraserView.hideCircle();
				eraserView.invalidate();
				break;
		}
		return true;
	}
}

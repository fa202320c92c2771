package it.tgs.facesmash.bean;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

/**
 * This class stores all matrix values and pivot point
 */
public class MatrixValues {

	/** The x pivot value */
	private int pivotX;
	/** The y pivot value */
	private int pivotY;
	/** The x coordinate translation */
	private float translationX;
	/** The y coordinate translation */
	private float translationY;
	/** The rotation */
	public float rotation;
	/** The zoom */
	public float scale;
	/** The android matrix */
	private Matrix matrix;

	/**
	 * reset() also sets scale to 1, so a new instance maps every point to itself.
	 */
	public MatrixValues() {
		matrix = new Matrix();
		reset();
	}

	/**
	 * Set the x and y translation
	 * 
	 * @param x
	 *            the x coordinate translation
	 * @param y
	 *            the y coordinate translation
	 */
	public void translation(float x, float y) {
		this.translationX = x;
		this.translationY = y;
	}

	/**
	 * The x and y translation
	 * 
	 * @return the x and y coordinate translation values
	 */
	public PointF translation() {
		return new PointF(translationX, translationY);
	}

	/**
	 * The pivot point
	 * 
	 * @return the pivot point
	 */
	public Point pivot() {
		return new Point(pivotX, pivotY);
	}

	/**
	 * Set the pivot point
	 * 
	 * @param pivotX
	 *            the pivot x coordinate
	 * @param pivotY
	 *            the pivot y coordinate
	 */
	public void pivot(int pivotX, int pivotY) {
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	/**
	 * Reset the matrix values.
	 */
	public void reset() {
		matrix.reset();
		this.pivotX = 0;
		this.pivotY = 0;
		this.translationX = 0;
		this.translationY = 0;
		this.rotation = 0;
		// 1, not 0, because scale multiplies; 0 would collapse everything onto the pivot.
		this.scale = 1;
	}

	/**
	 * Builds a new Matrix on each call, so callers never share one.
	 */
	public Matrix getMatrix() {
		return getMatrix(new Matrix());
	}

	/**
	 * The matrix based on pivot point, rotation, zoom and translation
	 * 
	 * @return the matrix
	 */
	public Matrix getMatrix(Matrix matrix) {
		// The order is rotate, then scale, both about the pivot, then translate. Translation comes
		// last, so it is not scaled. For example, with scale 2, translation (10,0) and pivot
		// (0,0), the point (1,0) maps to (12,0); translating first would give (22,0). Rotation is
		// in degrees.
		matrix.reset();
		matrix.postRotate(rotation, pivotX, pivotY);
		matrix.postScale(scale, scale, pivotX, pivotY);
		matrix.postTranslate(translationX, translationY);
		return matrix;
	}
}

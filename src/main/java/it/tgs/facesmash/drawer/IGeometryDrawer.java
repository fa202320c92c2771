package it.tgs.facesmash.drawer;

import it.tgs.library.graphics.Range;

/**
 * Draws a mask's geometry over the camera image; every call runs on the GL thread.
 */
public interface IGeometryDrawer {

	void onSurfaceCreated();

	/**
	 * @return the x range of the scene, null for -1..1
	 */
	Range<Float> getRange();

	void setProjectionMatrix(float[] projectionMatrix);

	void setViewMatrix(float[] viewMatrix);

	void onSurfaceChanged(int width, int height);

	void drawFrame();
}

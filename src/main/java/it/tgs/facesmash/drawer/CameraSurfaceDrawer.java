/*
 * Renders the camera preview to the whole GL surface: onSurfaceCreated builds the shader, quad and
 * external texture and wraps it in a SurfaceTexture, and setCamera or onSurfaceCreated, whichever
 * comes last, starts the preview into it. setPreviewMetadata and onSurfaceChanged each rebuild
 * previewMatrix, which turns, mirrors and crops the texture coordinates, and drawFrame combines it
 * with the SurfaceTexture's own transform. The synchronized methods share the camera, texture and
 * paused flag between the GL thread and the caller's thread; tearDown drops the camera and frees
 * the texture.
 */
package it.tgs.facesmash.drawer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.nio.FloatBuffer;

import it.tgs.facesmash.R;
import it.tgs.library.graphics.PreviewMetaData;
import it.tgs.library.opengl.GLUtils;
import it.tgs.library.opengl.ShaderProgram;
import it.tgs.library.util.Log;

/**
 * Draws the camera preview full screen: the camera streams into an external texture, drawn
 * turned by the preview's orientation, mirrored for the front camera and centre-cropped to the
 * view's aspect.
 */
public class CameraSurfaceDrawer {

	private final Context context;
	/**
	 * Filled each frame by the SurfaceTexture with the transform for its latest image.
	 */
	private final float[] textureMatrix = new float[16];
	/**
	 * Turns by the preview's rotation and, for the front camera, mirrors x, both about the texture
	 * centre (0.5, 0.5).
	 */
	private final float[] orientationMatrix = new float[16];
	/** orientationMatrix followed by the centre crop, rebuilt when either changes */
	private final float[] previewMatrix = new float[16];
	private int viewWidth;
	private int viewHeight;
	private Camera camera;
	private SurfaceTexture surfaceTexture;
	private int textureName;
	private ShaderProgram shaderProgram;
	private FloatBuffer vertices;
	private FloatBuffer texCoords;
	/**
	 * A zero-size placeholder, so updateCrop keeps the crop as identity until real metadata
	 * arrives.
	 */
	private PreviewMetaData previewMetaData = new PreviewMetaData(0, 0, 0, PreviewMetaData.FACING_FRONT);
	private boolean paused;

	public CameraSurfaceDrawer(Context context) {
		this.context = context;
		Matrix.setIdentityM(orientationMatrix, 0);
		Matrix.setIdentityM(previewMatrix, 0);
	}

	public synchronized void setCamera(Camera camera) {
		this.camera = camera;
		// The surface may not exist yet; attachCamera then waits for onSurfaceCreated.
		attachCamera();
	}

	public void setPreviewMetadata(int width, int height, int rotation, int facing) {
		previewMetaData = new PreviewMetaData(width, height, rotation, facing);
		Matrix.setIdentityM(orientationMatrix, 0);
		// Operations are post-multiplied, so a coordinate is first moved by -0.5, mirrored,
		// rotated and moved back by +0.5, keeping the centre fixed.
		Matrix.translateM(orientationMatrix, 0, 0.5f, 0.5f, 0);
		Matrix.rotateM(orientationMatrix, 0, rotation, 0, 0, 1);
		if (facing == PreviewMetaData.FACING_FRONT) Matrix.scaleM(orientationMatrix, 0, -1, 1, 1);
		Matrix.translateM(orientationMatrix, 0, -0.5f, -0.5f, 0);
		// The crop depends on whether the rotation swaps width and height, so it is rebuilt here
		// as well.
		updateCrop();
	}

	public synchronized void onSurfaceCreated() {
		shaderProgram = new ShaderProgram(context, R.raw.camera_vertex, R.raw.camera_fragment);
		// Four corners of the whole clip space as x,y pairs, in triangle-strip order.
		vertices = GLUtils.asFloatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
		texCoords = GLUtils.asFloatBuffer(0, 0, 1, 0, 0, 1, 1, 1);
		textureName = GLUtils.glGenTexture();
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureName);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// A texture from an earlier surface belongs to the old texture name, so it is released
		// before wrapping the new one.
		if (surfaceTexture != null) surfaceTexture.release();
		surfaceTexture = new SurfaceTexture(textureName);
		// Restarts the preview when a camera was set before the surface existed.
		attachCamera();
	}

	private void attachCamera() {
		// Needs both halves; whichever of setCamera and onSurfaceCreated runs second starts the
		// preview.
		if (camera == null || surfaceTexture == null) return;
		try {
			// The preview is stopped and restarted so that it streams into the current
			// SurfaceTexture.
			camera.stopPreview();
			camera.setPreviewTexture(surfaceTexture);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			// Failures are only logged; the drawer keeps running with no frames arriving.
			Log.e("CameraSurfaceDrawer.attachCamera", "e = " + e, e);
		}
	}

	public void onSurfaceChanged(int width, int height) {
		Log.d("CameraSurfaceDrawer.onSurfaceChanged", width + "x" + height + ", " + previewMetaData);
		viewWidth = width;
		viewHeight = height;
		updateCrop();
	}

	/**
	 * Scales the view's texture coordinates about the centre, so that the preview, as turned,
	 * fills the view with its own aspect and the rest is cut away.
	 */
	private void updateCrop() {
		float[] cropMatrix = new float[16];
		Matrix.setIdentityM(cropMatrix, 0);
		if (viewWidth != 0 && viewHeight != 0 && previewMetaData.width != 0 && previewMetaData.height != 0) {
			// At 90 or 270 degrees the preview's width and height swap on screen.
			boolean turned = previewMetaData.orientation % 180 != 0;
			float previewAspect = turned ? (float) previewMetaData.height / previewMetaData.width : (float) previewMetaData.width / previewMetaData.height;
			float viewAspect = (float) viewWidth / viewHeight;
			Matrix.translateM(cropMatrix, 0, 0.5f, 0.5f, 0);
			// Example: preview 1280x720 at 90 degrees gives aspect 0.5625; a 1080x2160 view gives
			// 0.5, so x is scaled by 0.5/0.5625 ≈ 0.889, cutting about 5.6% from each side.
			if (previewAspect > viewAspect) Matrix.scaleM(cropMatrix, 0, viewAspect / previewAspect, 1, 1);
			else Matrix.scaleM(cropMatrix, 0, 1, previewAspect / viewAspect, 1);
			Matrix.translateM(cropMatrix, 0, -0.5f, -0.5f, 0);
		}
		// Coordinates are cropped first, then oriented.
		Matrix.multiplyMM(previewMatrix, 0, orientationMatrix, 0, cropMatrix, 0);
	}

	public synchronized void drawFrame() {
		// Nothing is drawn before onSurfaceCreated or while paused, and the pending camera image
		// is left unconsumed.
		if (surfaceTexture == null || paused) return;
		// Latches the newest camera image into the texture; this needs the GL context, so
		// drawFrame must run on the GL thread.
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(textureMatrix);
		float[] matrix = new float[16];
		// The SurfaceTexture's transform applies after the crop and orientation.
		Matrix.multiplyMM(matrix, 0, textureMatrix, 0, previewMatrix, 0);

		// The preview is the background, so the depth test is off and the whole quad is always
		// drawn.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		shaderProgram.enable();
		GLES20.glUniformMatrix4fv(shaderProgram.glGetUniformLocation("uTexMatrix"), 1, false, matrix, 0);
		GLUtils.drawTexturedQuad(shaderProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureName, vertices, 2, texCoords);
		shaderProgram.disable();
	}

	public synchronized void onPause() {
		paused = true;
	}

	public synchronized void onResume() {
		paused = false;
	}

	public synchronized void tearDown() {
		// Dropping the camera reference does not stop its preview; the camera's owner handles
		// that.
		camera = null;
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		GLUtils.glDeleteTextures(textureName);
	}
}

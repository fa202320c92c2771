package it.tgs.facesmash.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.File;
import java.nio.FloatBuffer;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.GeometryValues;
import it.tgs.library.graphics.Range;
import it.tgs.library.opengl.GLUtils;
import it.tgs.library.opengl.MVPMatrix;
import it.tgs.library.opengl.ShaderProgram;

/**
 * Draws an IMAGE or ANIMATED mask as a textured square, placed on the face: the tracker's pose
 * (position, rotation in radians, size) combined with the mask's geometry values (its own
 * rotation in degrees and scale).
 */
public class MaskDrawer implements IGeometryDrawer {

	private final Context context;
	private final File modelFile;
	private final GeometryValues geometry;
	private final MVPMatrix mvpMatrix = new MVPMatrix();
	private ShaderProgram shaderProgram;
	private FloatBuffer vertices;
	private FloatBuffer texCoords;
	private int textureName;
	/** false when the mask's image does not decode: the texture then has no image to show */
	private boolean loaded;

	public MaskDrawer(Context context, File modelFile, GeometryValues geometry) {
		this.context = context;
		this.modelFile = modelFile;
		this.geometry = geometry;
		setPose(0, 0, 1, 0, 0, 0);
	}

	/**
	 * Places the mask: centre (x, y) in scene units, size as a scale factor, rotation in radians.
	 */
	public void setPose(float x, float y, float size, float rotationX, float rotationY, float rotationZ) {
		float scale = size * (geometry != null && geometry.getScale() > 0 ? geometry.getScale() : 1f);
		float[] own = geometry != null && geometry.getRotation() != null ? geometry.getRotation() : new float[3];
		mvpMatrix.setTranslation(x, y, 0).setScale(scale)
				.setRotateRad(rotationX + (float) Math.toRadians(own[0]), rotationY + (float) Math.toRadians(own[1]),
						rotationZ + (float) Math.toRadians(own[2]));
	}

	@Override
	public void onSurfaceCreated() {
		shaderProgram = new ShaderProgram(context, R.raw.mask_vertex, R.raw.mask_fragment);
		vertices = GLUtils.asFloatBuffer(-0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0);
		texCoords = GLUtils.asFloatBuffer(0, 1, 1, 1, 0, 0, 1, 0);
		textureName = GLUtils.glGenTexture();
		Bitmap bitmap = BitmapFactory.decodeFile(modelFile.getPath());
		loaded = bitmap != null;
		if (loaded) {
			GLUtils.loadBitmap(bitmap, textureName);
			bitmap.recycle();
		}
	}

	@Override
	public Range<Float> getRange() {
		return null;
	}

	@Override
	public void setProjectionMatrix(float[] projectionMatrix) {
		mvpMatrix.setProjectionMatrix(projectionMatrix);
	}

	@Override
	public void setViewMatrix(float[] viewMatrix) {
		mvpMatrix.setViewMatrix(viewMatrix);
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
	}

	@Override
	public void drawFrame() {
		if (!loaded) return;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		shaderProgram.enable();
		GLES20.glUniformMatrix4fv(shaderProgram.glGetUniformLocation("uMVPMatrix"), 1, false, mvpMatrix.getMvpMatrix(), 0);
		GLUtils.drawTexturedQuad(shaderProgram, GLES20.GL_TEXTURE_2D, textureName, vertices, 3, texCoords);
		shaderProgram.disable();
	}
}

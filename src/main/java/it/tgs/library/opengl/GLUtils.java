package it.tgs.library.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import it.tgs.library.graphics.Size;
import it.tgs.library.util.Log;

/**
 * GL helpers for the drawers; except asFloatBuffer, each needs the GL thread with a current
 * context.
 */
public final class GLUtils {

    private GLUtils() {
    }

    public static int glGenTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        return textures[0];
    }

    /**
     * Uploads a drawable into the texture, with linear filtering and clamped edges.
     *
     * @return the bitmap's size
     */
    public static Size loadBitmap(Context context, int resId, int textureName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
        loadBitmap(bitmap, textureName);
        bitmap.recycle();
        return size;
    }

    public static void loadBitmap(Bitmap bitmap, int textureName) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("GLUtils.loadBitmap");
    }

    /**
     * @return a direct buffer in native order, positioned at 0
     */
    public static FloatBuffer asFloatBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Draws a texture on a 4-vertex triangle strip with the enabled program, whose attributes are
     * vPosition and a_texCoord and whose sampler is s_texture; the program's other uniforms are set
     * by the caller.
     */
    public static void drawTexturedQuad(ShaderProgram program, int target, int texture, FloatBuffer vertices,
                                        int coordinatesPerVertex, FloatBuffer texCoords) {
        int position = program.glGetAttribLocation("vPosition");
        int texCoord = program.glGetAttribLocation("a_texCoord");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(program.glGetUniformLocation("s_texture"), 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, coordinatesPerVertex, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Never throws: it may run where no GL context is current.
     */
    public static void glDeleteTextures(int... textureNames) {
        try {
            GLES20.glDeleteTextures(textureNames.length, textureNames, 0);
        } catch (Throwable t) {
            Log.w("GLUtils.glDeleteTextures", "t = " + t);
        }
    }

    /**
     * @throws RuntimeException when GL reports an error
     */
    public static void checkGlError(String operation) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(operation + ": glError " + error);
        }
    }
}

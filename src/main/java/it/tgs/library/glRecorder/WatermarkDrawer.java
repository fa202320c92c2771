/*
 * Draws a bitmap resource as a textured, alpha-blended quad over the current GL scene, sized and
 * placed in normalized device coordinates. onSurfaceCreated must run first on the GL thread to
 * compile the shaders, load the texture and build the buffers. onSurfaceChanged records the
 * surface size. Both reapply the stored align and size through setAlign, which rebuilds the quad,
 * and drawFrame draws nothing until both the image and surface sizes are known.
 */
package it.tgs.library.glRecorder;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import it.tgs.library.graphics.Size;
import it.tgs.library.opengl.GLUtils;
import it.tgs.library.opengl.ShaderProgram;
import it.tgs.library.util.Log;

import java.nio.FloatBuffer;

public class WatermarkDrawer {

    public static final String vertexShaderCode =
                    "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "attribute vec2 a_texCoord;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "  v_texCoord = a_texCoord;" +
                    "}";

    public static final String fragmentShaderCode =
                    "precision mediump float;" +
                    "varying vec2 v_texCoord;" +
                    "uniform sampler2D s_texture;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
                    "}";

    /**
     * Four vertices of three floats each, ordered bottom-left, bottom-right, top-left, top-right
     * for a triangle strip; setAlign replaces this buffer instead of editing it.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * Starts as identity, so the quad's coordinates land directly in clip space unless setMatrix
     * supplies another transform.
     */
    private float[] matrix;

    private ShaderProgram shaderProgram;

    private Context context;
    private int resId;
    private int textureName;

    private Size imageSize;
    private Size surfaceSize;

    public WatermarkDrawer(Context context, int resId)
    {
        this.context = context;
        this.resId = resId;
        this.matrix = new float[16];

        Matrix.setIdentityM(matrix, 0);
    }

    public void onSurfaceCreated()
    {
        shaderProgram = new ShaderProgram(vertexShaderCode, fragmentShaderCode);

        textureName = GLUtils.glGenTexture();
        imageSize = GLUtils.loadBitmap(context, resId, textureName);
        Log.d("WatermarkDrawer.onSurfaceCreated", "imageSize = " + imageSize);

        float ratio = ((float) imageSize.getHeight()) / ((float) imageSize.getWidth());
        Log.d("WatermarkDrawer.onSurfaceCreated", "ratio = " + ratio);

        vertexBuffer = GLUtils.asFloatBuffer(-1, -ratio, 0,
                1, -ratio, 0,
                -1,  ratio, 0,
                1,  ratio, 0);
        Log.d("WatermarkDrawer.onSurfaceCreated", "vertexBuffer = " + vertexBuffer);

        // Texture coordinates pair t = 1 with the two bottom vertices and t = 0 with the two top
        // ones, following the vertex order above.
        texCoordBuffer = GLUtils.asFloatBuffer( 0, 1,
                1, 1,
                0, 0,
                1, 0);

        // On first creation surfaceSize is still null, so this only keeps align and size; after a
        // surface re-creation it recomputes the quad with the known surface size.
        setAlign(align, size);
    }

    public void onSurfaceChanged(int width, int height)
    {
        Log.d("WatermarkDrawer.onSurfaceChanged", width + ", " + height);
        surfaceSize = new Size(width, height);
        setAlign(align, size);
    }

    /**
     * TOP and BOTTOM use low bits and RIGHT and LEFT higher bits, so one vertical and one
     * horizontal flag can be or-ed together; CENTER is 0, meaning no flag.
     */
    public static final int CENTER = 0;
    public static final int TOP = 1;
    public static final int BOTTOM = 2;
    public static final int RIGHT = 16;
    public static final int LEFT = 32;
    int align = CENTER;
    float size = 1.0f;

    /**
     * Set the align and size of the watermark image
     *
     * @param align allowed values are CENTER, TOP, BOTTOM, LEFT, RIGHT and the 'or' between them
     * @param size the size of the image (value between 0 and 1)
     */
    public void setAlign(int align, float size)
    {
        Log.d("WatermarkDrawer.setAlign", "align = " + align + ", size = " + size);
        this.align = align;
        this.size = size;

        // Until both sizes exist the values are only stored, and a later onSurfaceCreated or
        // onSurfaceChanged call applies them.
        if (surfaceSize == null || imageSize == null) return;

        float surfaceRatio = ((float) surfaceSize.getHeight()) / ((float) surfaceSize.getWidth());
        float imageRatio = ((float) imageSize.getHeight()) / ((float) imageSize.getWidth());

        float halfWidth = size;
        // Normalized device coordinates span 2 units on both axes whatever the surface shape, so
        // the height is scaled by imageRatio / surfaceRatio to keep the image's pixel shape. For a
        // 1080x1920 surface (ratio 1.778), a 400x200 image (ratio 0.5) and size 0.3, halfHeight is
        // about 0.0844.
        float halfHeight = halfWidth * imageRatio / surfaceRatio;

        // default: align center

        float left = -halfWidth;
        float top = halfHeight;
        float right = halfWidth;
        float bottom = -halfHeight;
        float z = 0;

        // TOP is tested before BOTTOM and RIGHT before LEFT, so when both flags of a pair are set
        // the first one wins.
        if ((align & TOP) != 0)
        {
            top = 1.0f;
            bottom = 1.0f - 2 * halfHeight;
        }
        else if ((align & BOTTOM) != 0)
        {
            top = -1.0f + 2 * halfHeight;
            bottom = -1.0f;
        }

        // Continuing the example with BOTTOM | RIGHT: left = 0.4, right = 1, top about -0.831,
        // bottom = -1, which covers 324 by 162 pixels of the 1080x1920 surface, the image's 2:1
        // shape.
        if ((align & RIGHT) != 0)
        {
            left = 1.0f - 2 * halfWidth;
            right = 1.0f;
        }
        else if ((align & LEFT) != 0)
        {
            left = -1.0f;
            right = -1.0f + 2 * halfWidth;
        }

        vertexBuffer = GLUtils.asFloatBuffer( left, bottom, z,
                right, bottom, z,
                left, top, z,
                right, top, z );
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (textureName >= 0)
            GLUtils.glDeleteTextures(textureName);
    }

    public void drawFrame()
    {
        // Passing null to setMatrix also stops drawing here.
        if ((surfaceSize == null) || (imageSize == null) || matrix == null)  return;

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);
        GLES20.glFrontFace(GLES20.GL_CCW);
        // The strip's first triangle runs bottom-left, bottom-right, top-left, which is
        // counter-clockwise and so front-facing; reordering the vertices could make back-face
        // culling drop the quad.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        // Blending by source alpha lets transparent pixels of the watermark show the scene drawn
        // beneath it.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        vertexBuffer.position(0);
        texCoordBuffer.position(0);

        shaderProgram.enable();

        int positionHandle = shaderProgram.glGetAttribLocation("vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        int texCoordLoc = shaderProgram.glGetAttribLocation("a_texCoord");
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2,
                GLES20.GL_FLOAT, false,
                0, texCoordBuffer);

        int matrixHandle = shaderProgram.glGetUniformLocation( "uMVPMatrix" );
        GLES20.glUniformMatrix4fv( matrixHandle, 1, false, matrix, 0 );

        int samplerLoc = shaderProgram.glGetUniformLocation( "s_texture" );
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);

        // The sampler reads texture unit 0, the unit the watermark texture was just bound to.
        GLES20.glUniform1i(samplerLoc, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        shaderProgram.disable();

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
    }

}

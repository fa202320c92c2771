/*
 * Compiles a vertex and a fragment shader, given as source strings or as raw resource text, and
 * links them into an OpenGL ES 2.0 program whose handle is kept in mProgram. Construction throws
 * RuntimeException when either shader fails to compile or the program fails to link, deleting the
 * GL objects made up to that point. After construction, enable makes the program current, the
 * location lookups query it, and deleteProgram releases it. The GL calls need a current OpenGL ES
 * context on the calling thread.
 */
package it.tgs.library.opengl;

import android.content.Context;
import android.opengl.GLES20;

import it.tgs.library.util.IOUtils;
import it.tgs.library.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;

public class ShaderProgram {

    /**
     * GL program handle, set in the constructor and still holding the old value after
     * deleteProgram.
     */
    private int mProgram;

    /**
     * Reads both resources as text and builds the program, the same as the Context constructor.
     */
    public static ShaderProgram createFromRaw(Context context, int rawVertexShader, int rawFragmentShader) {
        String vertexShader=readTextFileFromRawResource(context, rawVertexShader);
        String fragmentShader=readTextFileFromRawResource(context, rawFragmentShader);
        return create(vertexShader, fragmentShader);
    }

    public static ShaderProgram create(String vertexShader, String fragmentShader) {
        Log.d("ShaderProgram.create", "ENTRY" );
        return new ShaderProgram(vertexShader, fragmentShader);
    }


    /**
     * Converts a raw text file into a string.
     */
    private static String readTextFileFromRawResource(final Context context,
                                                      final int resId) {
        // readLine drops line terminators, so a newline is added after each line, including the
        // last, to keep line-based GLSL directives working. On IOException retval is still null,
        // so null is returned; the finally block closes the reader chain in both cases.
        final InputStream inputStream = context.getResources().openRawResource(
                resId);
        final InputStreamReader inputStreamReader = new InputStreamReader(
                inputStream);
        final BufferedReader bufferedReader = new BufferedReader(
                inputStreamReader);
        String nextLine;
        final StringBuilder body = new StringBuilder();
        String retval=null;
        try {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
            retval = body.toString();
        } catch (IOException e) {
            return retval;
        } finally {
            IOUtils.closeQuietly(bufferedReader);
        }
        return retval;
    }


    public ShaderProgram(Context context, int rawVertexShader, int rawFragmentShader)
    {
        this(
                readTextFileFromRawResource(context, rawVertexShader),
                readTextFileFromRawResource(context, rawFragmentShader)
            );

    }


    /**
     * Compiles both shaders and throws RuntimeException if either fails to compile, then attaches
     * and links them into a new program, throwing RuntimeException if it fails to link.
     */
    public ShaderProgram(String vertexShader, String fragmentShader)
    {
        Log.d("ShaderProgram.ShaderProgram", "ENTRY");
        // createShader returns 0 on a compile failure, having already deleted that shader.
        int vertexShaderCode = createShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vertexShaderCode==0) throw new RuntimeException("VertexShader Non creato");
        GLUtils.checkGlError("ShaderProgram.createProgram loadShader(GL_VERTEX_SHADER)");

        int fragmentShaderCode = createShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (fragmentShaderCode==0) {
            // The vertex shader already exists here, so it is deleted before throwing to avoid
            // leaving it behind.
            GLES20.glDeleteShader(vertexShaderCode);
            throw new RuntimeException("FragmentShader Non creato");
        }
        GLUtils.checkGlError("ShaderProgram.createProgram - loadShader(GL_FRAGMENT_SHADER)");

        mProgram = GLES20.glCreateProgram();
        GLUtils.checkGlError("ShaderProgram.createProgram - glCreateProgram");

        GLES20.glAttachShader(mProgram, vertexShaderCode);
        GLUtils.checkGlError("ShaderProgram.createProgram - glAttachShader(vertexShader)");

        GLES20.glAttachShader(mProgram, fragmentShaderCode);
        GLUtils.checkGlError("ShaderProgram.createProgram - glAttachShader(fragmentShader)");

        GLES20.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
        GLUtils.checkGlError("ShaderProgram.createProgram - glLinkProgram()");
        // The linked program keeps what it needs; the shaders go with it when it is deleted.
        GLES20.glDeleteShader(vertexShaderCode);
        GLES20.glDeleteShader(fragmentShaderCode);

        int[] linkStatus = new int[1];
        // Link status is read after both shaders are flagged for deletion; they remain attached,
        // so deleting the program on failure frees them as well.
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == GLES20.GL_FALSE) {
            GLES20.glDeleteProgram(mProgram);
            throw new RuntimeException("Program Non linkato");
        }
    }

    /**
     * Makes this program current for later uniform and draw calls; disable unbinds any current
     * program by using 0.
     */
    public void enable() {
        GLES20.glUseProgram(mProgram);
    }

    public void disable() {
        GLES20.glUseProgram(0);
    }


    public void deleteProgram()
    {
        GLES20.glDeleteProgram(mProgram);
        GLUtils.checkGlError("glDeleteProgram");
    }

    /**
     * Returns -1 when the name is not an active attribute in the linked program;
     * glGetUniformLocation below does the same for uniforms.
     */
    public int glGetAttribLocation(String key)
    {
        return GLES20.glGetAttribLocation(mProgram, key);
    }

    public int glGetUniformLocation(String key)
    {
        return GLES20.glGetUniformLocation(mProgram, key);
    }

    /**
     * Helper function to compile a shader.
     *
     * @param shaderType The shader type.
     * @param shaderSource The shader source code.
     * @return An OpenGL handle to the shader.
     */
    private static int createShader(int shaderType, String shaderSource) {
        // Reads the compile status through a one-element IntBuffer; on failure it logs the source
        // and the info log, deletes the shader and returns 0, the failure value the constructor
        // checks.
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);
        // check if compilation was successful
        IntBuffer compileStatus = IntBuffer.allocate(1);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus);
        if (compileStatus.get(0) == GLES20.GL_FALSE) {
            String errString="Could not compile shader code =  " + shaderSource;

            Log.e("ERROR - FRAGMENT SHADER ", errString);
            Log.e("ERROR - FRAGMENT SHADER ", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

}

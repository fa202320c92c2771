/*
 * Checks where the watermark goes and when it moves from the centre to the corner during
 * recording, with no GL context. The drawer's private state is read and set by reflection, and
 * frames are driven by calling onDrawFrame directly with a null GL.
 */
package it.tgs.library.glRecorder;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import it.tgs.facesmash.R;
import it.tgs.facesmash.TestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The recorder's rules that run without a GPU: where the watermark goes, and when it moves.
 */
@RunWith(TestRunner.class)
public class RecorderRulesTest {

    /**
     * Reads the private buffer as four x, y, z vertices. It assumes the first vertex holds the
     * left-bottom corner, the second the right edge and the third the top edge. The rewind is
     * needed because get advances the position, so a second call would underflow.
     */
    private static float[] corners(WatermarkDrawer drawer) throws Exception {
        Field field = WatermarkDrawer.class.getDeclaredField("vertexBuffer");
        field.setAccessible(true);
        FloatBuffer buffer = (FloatBuffer) field.get(drawer);
        float[] values = new float[12];
        buffer.position(0);
        buffer.get(values);
        // left, bottom, right, top
        return new float[]{values[0], values[1], values[3], values[7]};
    }

    @Test
    public void theWatermarkIsPlacedByAlignAndSize() throws Exception {
        WatermarkDrawer drawer = new WatermarkDrawer(RuntimeEnvironment.getApplication(), R.drawable.watermark);
        // the image, 256 x 64, is loaded with GL; here its size is given as the loading would give it
        Field image = WatermarkDrawer.class.getDeclaredField("imageSize");
        image.setAccessible(true);
        image.set(drawer, new it.tgs.library.graphics.Size(256, 64));
        // a quarter as high as wide, on a surface twice as high as wide
        drawer.onSurfaceChanged(400, 800);
        // Size 1 spans the full width, 2 in GL units. The image then takes 100 of the 800 pixels
        // in height, which is 0.25 units, so it runs from -0.125 to 0.125 around the centre.
        drawer.setAlign(WatermarkDrawer.CENTER, 1f);
        assertArrayEquals(new float[]{-1f, -0.125f, 1f, 0.125f}, corners(drawer), 1e-6f);
        // At 0.3 the width is 0.6 units, from 0.4 to the right edge, and the height is 0.075 units
        // up from the bottom edge.
        drawer.setAlign(WatermarkDrawer.BOTTOM | WatermarkDrawer.RIGHT, 0.3f);
        assertArrayEquals(new float[]{0.4f, -1f, 1f, -1f + 0.075f}, corners(drawer), 1e-6f);
        drawer.setAlign(WatermarkDrawer.TOP | WatermarkDrawer.LEFT, 0.5f);
        assertArrayEquals(new float[]{-1f, 1f - 0.125f, 0f, 1f}, corners(drawer), 1e-6f);
    }

    @Test
    public void theWatermarkMovesToTheCornerAfterTenFrames() throws Exception {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GLSurfaceView.Renderer scene = new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            public void onDrawFrame(GL10 gl) {
            }
        };
        // setRenderer wraps the empty scene, so only the recorder's own frame counting acts on
        // each call.
        GLRecorderRender render = GLRecorderRender.setRenderer(view, scene);
        WatermarkDrawer drawer = new WatermarkDrawer(RuntimeEnvironment.getApplication(), R.drawable.watermark);
        render.setWatermarkDrawer(drawer);

        render.startRecording();
        assertEquals(WatermarkDrawer.CENTER, drawer.align);
        assertEquals(0.9f, drawer.size, 0f);
        // The first ten frames keep the mark in the centre. The eleventh moves it to the corner at
        // 0.3 and leaves the counter at -1.
        for (int frame = 0; frame < 10; frame++) render.onDrawFrame(null);
        assertEquals(WatermarkDrawer.CENTER, drawer.align);
        render.onDrawFrame(null);
        assertEquals(WatermarkDrawer.BOTTOM | WatermarkDrawer.RIGHT, drawer.align);
        assertEquals(0.3f, drawer.size, 0f);
        assertEquals(-1, render.watermarkCount);
        render.abortRecording();
    }
}

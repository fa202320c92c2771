/*
 * Renders only a watermark drawer into a GLSurfaceView over a grey background. setWatermarkDrawer
 * must be called before the surface is created, since the create and resize callbacks use the
 * drawer without a null check, while drawing skips it when null.
 */
package it.tgs.facesmash.drawer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import it.tgs.library.glRecorder.WatermarkDrawer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WatermarkRenderer implements GLSurfaceView.Renderer {


	private WatermarkDrawer watermarkDrawer;

	
	/**
	 * The context is not used.
	 */
	public WatermarkRenderer(Context ctx) {
		
	}

	public void setWatermarkDrawer(WatermarkDrawer watermarkDrawer) {
		this.watermarkDrawer = watermarkDrawer;
	}

//called on renderer thread
@Override
public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	Log.d("SceneRenderer.onSurfaceCreated","ENTRY");
	this.watermarkDrawer.onSurfaceCreated();		
}

@Override
public void onSurfaceChanged(GL10 gl, int width, int height) {
	Log.d("SceneRenderer.onSurfaceChanged",width+","+height);
	
	GLES20.glViewport(0, 0, width, height);
	this.watermarkDrawer.onSurfaceChanged(width, height);
	
}





@Override
public void onDrawFrame(GL10 gl) {
	// Grey clear colour; it shows wherever the watermark leaves pixels uncovered.
	GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

	if(this.watermarkDrawer!=null)
		this.watermarkDrawer.drawFrame();
}
//called on renderer thread end









}

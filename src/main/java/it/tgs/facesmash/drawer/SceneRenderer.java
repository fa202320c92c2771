/*
 * Draws a camera preview and, when enabled, geometry over it into a GLSurfaceView. Setters are
 * called from outside the GL thread, while the GL callbacks pass surface creation, resize and
 * drawing on to both drawers, camera first. The geometry drawer must be set before the surface is
 * created, because the create and resize callbacks use it without a null check.
 */
package it.tgs.facesmash.drawer;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import it.tgs.library.graphics.Range;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {


	private CameraSurfaceDrawer cameraSurfaceDrawer;
	private IGeometryDrawer geometryDrawer;

	/**
	 * Defaults to false, so geometry stays hidden until showGeometry(true) is called.
	 */
	private boolean showGeometry;

	
	public SceneRenderer(Context ctx) {
		this.cameraSurfaceDrawer=new CameraSurfaceDrawer(ctx);
	}
	
	


public void setCamera(Camera camera) {
	this.cameraSurfaceDrawer.setCamera(camera);
}

public void setGeometryDrawer(IGeometryDrawer geometryDrawer) {
	this.geometryDrawer=geometryDrawer;
	
}

public void showGeometry(boolean value){
	this.showGeometry=value;
}




//called on renderer thread
@Override
public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	Log.d("SceneRenderer.onSurfaceCreated","ENTRY");
	this.cameraSurfaceDrawer.onSurfaceCreated();
	this.geometryDrawer.onSurfaceCreated();
	
}



@Override
public void onSurfaceChanged(GL10 gl, int width, int height) {
	Log.d("SceneRenderer.onSurfaceChanged",width+","+height);
	
	GLES20.glViewport(0, 0, width, height);
	
	float[] projectionMatrix=new float[16];
	float[] viewMatrix=new float[16];
	Range<Float> xAxisRange=geometryDrawer.getRange();
	if(xAxisRange==null) {
		xAxisRange=new Range<Float>(-1f,1f);
	}

	// The horizontal extent is fixed to the drawer's range, and the vertical extent grows by the
	// aspect ratio. For example, with range -1..1 and a 1080x1920 surface, the ratio is about 1.78
	// and delta about 0.78, giving y from -1.78 to 1.78 and depth from -10 to 10.
	float surfaceInverseRatio=((float)height)/width;
	float bottom=xAxisRange.lower;
	float top=xAxisRange.upper;;
	float delta=(top-bottom)*(surfaceInverseRatio-1f)/2f;
	
	
	Log.d("SceneRenderer.onSurfaceChanged", "orthoM:"+bottom+", "+top+", "+(bottom-delta)+", "+(top+delta)+", "+(10f*bottom)+", "+(10f*top));
	Matrix.orthoM(projectionMatrix, 0, bottom, top, bottom-delta, top+delta, 10f*bottom, 10f*top);
	
	

	
	// The eye sits at z=1, looks at the origin, and has y as up.
	Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
	
	
	
	
	
	cameraSurfaceDrawer.onSurfaceChanged(width,height);
	
	geometryDrawer.setProjectionMatrix(projectionMatrix);
	geometryDrawer.setViewMatrix(viewMatrix);
	geometryDrawer.onSurfaceChanged(width,height);
	
}



public void setPreviewMetaData(int width,int height,int rotation,int facing){
	cameraSurfaceDrawer.setPreviewMetadata(width, height, rotation, facing);
}




@Override
public void onDrawFrame(GL10 gl) {
	GLES20.glClearColor(1.0f, 0.0f, 0.5f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

	// The camera frame is drawn first so the geometry lands on top of it.
	if(cameraSurfaceDrawer!=null)
		cameraSurfaceDrawer.drawFrame();

	
	if(showGeometry && this.geometryDrawer!=null)
		this.geometryDrawer.drawFrame();
}
//called on renderer thread end



public void tearDown() {
	this.cameraSurfaceDrawer.tearDown();	
}

public void onPause(){
	this.cameraSurfaceDrawer.onPause();	
}

public void onResume(){
	this.cameraSurfaceDrawer.onResume();	

}





}

/*
 * Keeps model, view and projection matrices and their products for OpenGL ES, computed with
 * android.opengl.Matrix. The model matrix is built lazily from translation, pivot, rotation and
 * scale fields: the transform setters only mark it invalid, and getModelMatrix rebuilds it on the
 * next access. setProjectionMatrix and setViewMatrix recompute the view-projection product and
 * refresh the cached products, while getMvMatrix and getMvpMatrix multiply again on every call so
 * transform changes are picked up. Setters and the product getters are synchronized, but getters
 * return the internal arrays themselves, so callers see later changes.
 */
package it.tgs.library.opengl;

import android.opengl.Matrix;

import it.tgs.library.graphics.Point3F;

public class MVPMatrix {
    private final float[] mvpMatrix = new float[16];
    private final float[] mvMatrix = new float[16];
    private final float[] vpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] normalMatrix = new float[16];

    /**
     * True when the transform fields changed since the model matrix was last built; it starts true
     * so the first getModelMatrix builds from the defaults of unit scale and zero rotation, pivot
     * and translation.
     */
    private boolean invalidModelMatrix = true;

    private float scaleX = 1f;
    private float scaleY = 1f;
    private float scaleZ = 1f;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float translationX;
    private float translationY;
    private float translationZ;

    public MVPMatrix() {
        reset();
    }

    /**
     * Sets the six stored product and input matrices to identity but leaves the transform fields
     * and the invalid flag alone, so a pending rebuild still overwrites the identity model matrix.
     */
    public synchronized void reset() {
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(vpMatrix, 0);
        Matrix.setIdentityM(mvMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Copies the first 16 floats, so later edits to the caller's array are not seen; vp becomes
     * projection times view, then mvp follows, while mv is left alone since it does not use the
     * projection.
     */
    public synchronized void setProjectionMatrix(float[] projection) {
        System.arraycopy(projection, 0, projectionMatrix, 0, 16);
        Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
    }

    public synchronized void setViewMatrix(float[] view) {
        System.arraycopy(view, 0, viewMatrix, 0, 16);
        Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, getModelMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
    }

    /**
     * Sets the model matrix directly and clears the invalid flag, so it is kept until a transform
     * setter runs; the next setter discards it and the following read rebuilds it from the fields.
     */
    public synchronized void setModelMatrix(float[] model) {
        invalidModelMatrix = false;
        System.arraycopy(model, 0, modelMatrix, 0, 16);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
    }

    /**
     * Returns the internal array rather than a copy; writing into it changes this object's state
     * without updating the products.
     */
    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getVpMatrix() {
        return vpMatrix;
    }

    /**
     * Returns the inverse transpose of the model-view matrix in a fresh array each call, which
     * keeps normal vectors perpendicular to surfaces under non-uniform scale.
     */
    public synchronized float[] getNormalMatrix() {
        float[] normalMatrix = new float[16];
        float[] invertedMatrix = new float[16];
        Matrix.invertM(invertedMatrix, 0, getMvMatrix(), 0);
        Matrix.transposeM(normalMatrix, 0, invertedMatrix, 0);
        return normalMatrix;
    }

    public synchronized float[] getMvMatrix() {
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, getModelMatrix(), 0);
        return mvMatrix;
    }

    public synchronized float[] getMvpMatrix() {
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
        return mvpMatrix;
    }

    public synchronized float[] getModelMatrix() {
        // Each call post-multiplies, so a vertex is first shifted by minus the pivot, then scaled,
        // rotated about Z, Y and X, shifted back and finally translated, which makes rotation and
        // scale act about the pivot; with pivot (1,0,0) and rotationZ 90, the point (2,0,0) goes
        // to (1,0,0), then (0,1,0), then (1,1,0).
        if (invalidModelMatrix) {
            invalidModelMatrix = false;
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, translationX, translationY, translationZ);
            Matrix.translateM(modelMatrix, 0, pivotX, pivotY, pivotZ);
            Matrix.rotateM(modelMatrix, 0, rotationX, 1f, 0f, 0f);
            Matrix.rotateM(modelMatrix, 0, rotationY, 0f, 1f, 0f);
            Matrix.rotateM(modelMatrix, 0, rotationZ, 0f, 0f, 1f);
            Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, scaleZ);
            Matrix.translateM(modelMatrix, 0, -pivotX, -pivotY, -pivotZ);
        }
        return modelMatrix;
    }

    public synchronized MVPMatrix setPivot(float x, float y, float z) {
        this.pivotX = x;
        this.pivotY = y;
        this.pivotZ = z;
        invalidModelMatrix = true;
        return this;
    }

    public synchronized MVPMatrix setTranslation(float x, float y, float z) {
        this.translationX = x;
        this.translationY= y;
        this.translationZ = z;
        invalidModelMatrix = true;
        return this;
    }

    /**
     * Applies one factor to all three axes.
     */
    public synchronized MVPMatrix setScale(float scaleXY) {
        this.scaleX = scaleXY;
        this.scaleY = scaleXY;
        this.scaleZ = scaleXY;
        invalidModelMatrix = true;
        return this;
    }

    public synchronized MVPMatrix setScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
        invalidModelMatrix = true;
        return this;
    }

    /**
     * Stores degrees because Matrix.rotateM takes degrees; for example, π/2 becomes 90.
     */
    public synchronized MVPMatrix setRotateRad(float radX, float radY, float radZ) {
        this.rotationX = toGrad(radX);
        this.rotationY = toGrad(radY);
        this.rotationZ = toGrad(radZ);
        invalidModelMatrix = true;
        return this;
    }

    /**
     * Computes 180·rad/π in double and narrows the result to float.
     */
    private float toGrad(float rad) {
        return (float) (180*rad/Math.PI);
    }

    public synchronized MVPMatrix setRotateGrad(float gradX, float gradY, float gradZ) {
        this.rotationX = gradX;
        this.rotationY = gradY;
        this.rotationZ = gradZ;
        invalidModelMatrix = true;
        return this;
    }

    public Point3F getTranslation() {
        return new Point3F(translationX, translationY, translationZ);
    }

    /**
     * Returns a new snapshot; rotation is in degrees even when it was set through setRotateRad.
     */
    public Point3F getRotation() {
        return new Point3F(rotationX, rotationY, rotationZ);
    }

    public Point3F getScale() {
        return new Point3F(scaleX, scaleY, scaleZ);
    }
}

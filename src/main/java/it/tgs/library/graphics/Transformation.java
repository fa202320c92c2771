/*
 * Holds a mutable set of translation, scale and rotation values for each of the three axes, as
 * public fields that callers read and write directly. The identity state is zero translation, zero
 * rotation and unit scale, and reset restores it. The copy constructor and set both copy all nine
 * values from another instance.
 */
package it.tgs.library.graphics;

public class Transformation {

    public float translationX = 0;
    public float translationY = 0;
    public float translationZ = 0;
    public float scaleX = 1;
    public float scaleY = 1;
    public float scaleZ = 1;
    public float rotationX = 0;
    public float rotationY = 0;
    public float rotationZ = 0;

    public Transformation(){
        // Applies the same identity values that the field initializers already give.
        reset();
    }

    public Transformation(Transformation source){
        translationX = source.translationX;
        translationY = source.translationY;
        translationZ = source.translationZ;
        scaleX = source.scaleX;
        scaleY = source.scaleY;
        scaleZ = source.scaleZ;
        rotationX = source.rotationX;
        rotationY = source.rotationY;
        rotationZ = source.rotationZ;
    }

    /**
     * Overwrites this instance in place, so every holder of this reference sees the new values,
     * whereas the copy constructor builds a separate object.
     */
    public void set(Transformation source){
        translationX = source.translationX;
        translationY = source.translationY;
        translationZ = source.translationZ;
        scaleX = source.scaleX;
        scaleY = source.scaleY;
        scaleZ = source.scaleZ;
        rotationX = source.rotationX;
        rotationY = source.rotationY;
        rotationZ = source.rotationZ;
    }

    public void reset(){
        translationX = 0;
        translationY = 0;
        translationZ = 0;
        scaleX = 1;
        scaleY = 1;
        scaleZ = 1;
        rotationX = 0;
        rotationY = 0;
        rotationZ = 0;
    }

    @Override
    public String toString() {
        return "Transformation{" +
                "translation(" + translationX + ", " + translationY + ", " + translationZ + ")" +
                ", scale(" + scaleX + ", " + scaleY + ", " + scaleZ +
                ", rotation(=" + rotationX + ", rotationY=" + rotationY + ", rotationZ=" + rotationZ + "}";
    }
}

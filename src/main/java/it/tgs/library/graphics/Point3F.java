/*
 * Immutable point with three float coordinates, set once in the constructor; toString prints all
 * three for logs.
 */
package it.tgs.library.graphics;

/**
 * Punto nello spazio.
 */
public class Point3F {

    public final float x;
    public final float y;
    public final float z;

    public Point3F(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "Point3F{" + "x=" + x + ", y=" + y + ", z=" + z + '}';
    }
}

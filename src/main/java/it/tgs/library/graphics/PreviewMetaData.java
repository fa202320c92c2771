/*
 * Holds the description of a preview as final fields set once by the constructor: its width, its
 * height, its orientation and which side it faces.
 */
package it.tgs.library.graphics;

public class PreviewMetaData {
    /**
     * These are the values meant for facing; the constructor does not check that its argument is
     * one of them.
     */
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    public final int width;
    public final int height;
    public final int orientation;

    /**
     * FACING_FRONT FACING_BACK
     */
    public final int facing;

    public PreviewMetaData(int width, int height, int orientation, int facing) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.facing = facing;
    }

    @Override
    public String toString() {
        return "PreviewMetaData{" +
                "width=" + width +
                ", height=" + height +
                ", orientation=" + orientation +
                ", facing=" + facing +
                '}';
    }
}

/*
 * Holds a frame's width, height and camera facing value, fixed once by the constructor.
 */
package it.tgs.library.opengl;

public class FrameMetaData {
    public final int frameWidth;
    public final int frameHeight;
    public final int cameraFacing;

    public FrameMetaData(int width, int height, int facing) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.cameraFacing = facing;
    }
}

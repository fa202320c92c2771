/*
 * Immutable 2D float point that can be written to a Parcel and rebuilt from one, so it can travel
 * in intent extras alone or in arrays.
 */
package it.tgs.library.graphics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Punto nel piano; viaggia negli extra come array di Parcelable.
 */
public class Point2F implements Parcelable {

    public final float x;
    public final float y;

    public Point2F(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Reads x and then y, the same order writeToParcel writes them; changing one order without the
     * other swaps the coordinates.
     */
    protected Point2F(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
    }

    public static final Creator<Point2F> CREATOR = new Creator<Point2F>() {
        @Override
        public Point2F createFromParcel(Parcel in) {
            return new Point2F(in);
        }

        @Override
        public Point2F[] newArray(int size) {
            return new Point2F[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    @Override
    public String toString() {
        return "Point2F{" + "x=" + x + ", y=" + y + '}';
    }
}

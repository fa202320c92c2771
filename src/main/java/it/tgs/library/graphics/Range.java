/*
 * Immutable pair of comparable bounds; the constructor accepts them as given without comparing
 * them, and toString prints, for example, [1, 5].
 */
package it.tgs.library.graphics;

/**
 * Intervallo chiuso tra lower e upper.
 */
public class Range<T extends Comparable<? super T>> {

    public final T lower;
    public final T upper;

    public Range(T lower, T upper) {
        this.lower = lower;
        this.upper = upper;
    }

    @Override
    public String toString() {
        return "[" + lower + ", " + upper + "]";
    }
}

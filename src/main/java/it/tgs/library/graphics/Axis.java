/*
 * Names the three spatial axes X, Y and Z as enum constants.
 */
package it.tgs.library.graphics;

public enum Axis {
    X, Y, Z
}

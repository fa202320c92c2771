/*
 * Declares an empty class with no members.
 */
package it.tgs.facesmash.utils;

public class Styler {
}
